package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This is a utility class used to get list of Objects(Mailboxes/Groups/Domains/Users) present in the database.
 */
public class ObjectUtil {

    /**
     * This method returns count of objects
     *
     * @param orgId
     * @param objectType
     * @param searchPattern
     * @return count of objects
     */
    public static long getObjectCount(Long orgId, String objectType, String searchPattern) {

        // Starts at 0 and stays 0 if the query throws, since the catch only prints the trace, or
        // if no row comes back, so a failed query and zero matches return the same 0.
        long count = 0L;

        SelectQuery sq = null;

        // objectType is compared case-insensitively, so "group" and "GROUP" also take this branch.
        // A null objectType throws NullPointerException at this first comparison, before any
        // connection is taken, and a value matching no branch leaves sq null.
        if (objectType.equalsIgnoreCase("Group")) {
//Table
            sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
            // count(*) counts joined rows rather than a distinct key, so it equals the number of
            // groups only while each group's DOMAIN_ID matches a single Domains row.
            sq.addSelectColumn(Column.getColumn(null, "*").count()); //count(*)

            // The join condition itself carries the MAIL_NICK_NAME test, so groups whose nickname
            // is the string "-1" never enter the joined rows and are not counted.
            Criteria c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("DistributionGroups", "MAIL_NICK_NAME"), "-1", QueryConstants.NOT_EQUAL));

            Join join1 = new Join("DistributionGroups", "Domains", c, Join.INNER_JOIN);// DistGroups join Domains
            sq.addJoin(join1);

            // A kept row needs a non-deleted group whose domain belongs to orgId and is itself not
            // deleted. The org is reached only through Domains, so a group without a matching
            // domain row is not counted here.
            Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "DELETED"), false, QueryConstants.EQUAL); //WHERE
            crit = crit.and(new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));

            // A null pattern adds no filter. Otherwise DISPLAY_NAME must contain the pattern, and
            // that test is ANDed onto the three conditions above.
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("DistributionGroups", "DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);

        } else if (objectType.equalsIgnoreCase("Mailbox")) {

            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            // The inner join with MailboxFolders produces one row per folder, so MAILBOX_ID is
            // counted distinctly: a mailbox with three folders yields three joined rows but adds
            // 1. Mailboxes with no folder row drop out of the join and are not counted at all.
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID").distinct().count());
            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxFolders", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxFolders", c, Join.INNER_JOIN);//Mailbox join MailboxFolder
            sq.addJoin(join1);
            Criteria c1 = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("Mailbox", "Domains", c1, Join.INNER_JOIN);//Mailbox join Domains
            sq.addJoin(join2);

            // Here the organisation comes from the mailbox's domain (Domains.ORG_ID), and that
            // domain must not be deleted. Mailbox.ORG_ID, MANAGED and Mailbox.DELETED are not
            // consulted in this branch.
            Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            // The two CONTAINS tests are ORed inside their own criteria before being ANDed on, so
            // the OR stays grouped. A search for "ann" counts a mailbox whose email contains it
            // even when the display name does not, but it never lifts the org filter.
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

        } else if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")) {
            // Sender and receiver variants share one count: managed mailboxes from
            // getDefaultCriteria with no join, so count(*) counts Mailbox rows one for one.
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn(null, "*").count()); //count(*)
            Criteria crit = getDefaultCriteria(orgId, true);
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

        } else if (objectType.equalsIgnoreCase("MailboxList")) {

            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            // In SQL, COUNT on a column skips NULLs, so a mailbox with no MAILBOX_EMAIL passes the
            // criteria yet adds nothing to this count.
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL").count());

            Criteria crit = getDefaultCriteria(orgId, true);

            // This branch searches MAILBOX_ALIAS_NAME instead of the display name, matching the
            // alias column that getObjectList returns for "MailboxList".
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

        } else if (objectType.equalsIgnoreCase("PermissionMailboxList")) {

            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            // A mailbox can have many MailboxPermission rows, so the distinct MAILBOX_ID count
            // turns, for example, five permission rows on one mailbox into 1. Mailboxes with no
            // permission row are left out by the inner join.
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID").distinct().count());
            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxPermission", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxPermission", c, Join.INNER_JOIN);//Mailbox join MailboxPermission
            sq.addJoin(join1);

            // The org is taken from Mailbox.ORG_ID directly. Unlike getDefaultCriteria, there is
            // no MANAGED or DELETED test on the mailbox.
            Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

        } else if (objectType.equalsIgnoreCase("UserList")) {

            sq = new SelectQueryImpl(Table.getTable("MailboxPermission"));
            // Counts the distinct user names holding any permission in the org, read from
            // MailboxPermission alone with no join. The same name on two mailboxes counts once.
            sq.addSelectColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION").distinct().count());

            Criteria crit = new Criteria(Column.getColumn("MailboxPermission", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
        } else if (objectType.equalsIgnoreCase("DepartmentList")) {

            sq = new SelectQueryImpl(Table.getTable("Departments"));
            // Counts the distinct department ids of the org, optionally narrowed to names
            // containing the pattern.
            sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_ID").distinct().count());

            Criteria crit = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("Departments", "DEPARTMENT_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
        } else if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {

            sq = new SelectQueryImpl(Table.getTable("RetentionPolicies"));
            // Counts the distinct policy ids of the org; when a pattern is given, it is matched
            // against DISPLAY_NAME.
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "POLICY_ID").distinct().count());

            Criteria crit = new Criteria(Column.getColumn("RetentionPolicies", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
        } else if (objectType.equalsIgnoreCase("SharedMailboxPermissionList")) {
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID").distinct().count());
            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxPermission", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxPermission", c, Join.INNER_JOIN);//Mailbox join MailboxPermission
            sq.addJoin(join1);

            Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            // Same joined, distinct count as "PermissionMailboxList", further limited to mailboxes
            // whose RECIPIENT_TYPE_DETAILS equals the fixed value 4.
            crit = crit.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 4L, QueryConstants.EQUAL));
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }

            sq.setCriteria(crit);

        } else if (objectType.equalsIgnoreCase("ExternalDomainList")) {

            // External domains have no orgId test, so the count spans the whole
            // ExternalDomainTable. With a null pattern no criteria is set and every row is
            // counted.
            sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));
            sq.addSelectColumn(Column.getColumn(null, "*").count());

            if (searchPattern != null && searchPattern != "") {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
        } else if (objectType.equalsIgnoreCase("ExternalUserList")) {

            // Same shape as the external domain count, over ExternalUserTable, with the pattern
            // matched against EXTERNAL_USER_EMAIL.
            sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));
            sq.addSelectColumn(Column.getColumn(null, "*").count());

            if (searchPattern != null && searchPattern != "") {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
            }
        }


        Connection connection = null;
        DataSet dataSet = null;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            // The connection is taken inside the try, so a failure to obtain it is caught and
            // printed like a query failure and the count stays 0.
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next()) {
                // A COUNT query without grouping returns one row. Its value is read as an Object
                // and parsed from its text, so any whole-number type the driver returns converts:
                // an Integer 42 prints "42" and parses to 42L.
                count = Long.parseLong((dataSet.getValue(1)).toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the data set and connection are handed to DBUtil whether the
            // query succeeded or threw.
            DBUtil.safeClose(dataSet, connection);
        }

        // EmpUtil.emplog receives the final count, including the 0 left after a failure.
        EmpUtil.emplog(2, "ObjectUtil : getObjectCount: Count : " + count);
        return count;
    }

    /**
     * Counts mailboxes whose MANAGED flag is false, using the sender/receiver and "MailboxList"
     * filters of getObjectCount with getDefaultCriteria(orgId, false). It returns 0L without
     * touching the database when no pattern is given. It returns null when objectType matches
     * neither branch, the query throws, or no row comes back.
     */
    public static Long getUnamagedMailboxesCount(Long orgId, String objectType, String searchPattern) {

        // Only a non-null, non-empty pattern reaches the query. equalsIgnoreCase("") compares
        // contents, so an empty pattern falls through to the 0L return.
        if (searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
            Long isUnManagedMailboxCount = null;
            SelectQuery sq = null;
            Connection connection = null;
            DataSet dataSet = null;

            try {
                searchPattern = (searchPattern == null) ? "" : searchPattern;
                // Matches the display name or the email, as getObjectCount does for managed
                // mailboxes, but here the default criteria require MANAGED to be false.
                if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")) {
                    sq = new SelectQueryImpl(Table.getTable("Mailbox"));
                    sq.addSelectColumn(Column.getColumn(null, "*").count()); //count(*)
                    Criteria crit = getDefaultCriteria(orgId, false);
                    Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                    c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                    crit = crit.and(c2);
                    sq.setCriteria(crit);
                } else if (objectType.equalsIgnoreCase("MailboxList")) {
                    sq = new SelectQueryImpl(Table.getTable("Mailbox"));
                    sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL").count());
                    Criteria crit = getDefaultCriteria(orgId, false);
                    Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                    c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                    crit = crit.and(c2);
                    sq.setCriteria(crit);
                }

                // With no matching objectType, sq stays null and no connection is opened, so the
                // method returns the initial null.
                if (sq != null) {
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    connection = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(sq, connection);

                    while (dataSet.next()) {
                        isUnManagedMailboxCount = Long.parseLong((dataSet.getValue(1)).toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBUtil.safeClose(dataSet, connection);
            }
            // Returned as a boxed Long, so null can reach the caller; a caller unboxing it to long
            // would get a NullPointerException.
            return isUnManagedMailboxCount;
        }
        // A null or empty pattern returns 0 without building or running a query.
        return 0L;
    }

    /**
     * This method returns list of objects
     *
     * @param orgId
     * @param objectType
     * @param searchPattern
     * @param fromIndex
     * @param range
     * @return List of objects
     */
    public static List<Map<String, Object>> getObjectList(Long orgId, String objectType, String searchPattern, int fromIndex, int range) {
        // Passes a null mailboxId, so the "MailboxList" branch adds no single-mailbox filter;
        // every other branch behaves the same as in the six-argument form.
        return getObjectList(orgId, objectType, searchPattern, fromIndex, range, null);
    }

    /**
     * Builds one paged, ascending-sorted query per objectType, runs it, and maps each row into a
     * map. "Id" comes from column 1, an HTML-escaped "Name" from column 2, and the third column
     * goes under "CanonicalName" or "policyType". mailboxId narrows only the "MailboxList" branch;
     * the other branches ignore it.
     */
    public static List<Map<String, Object>> getObjectList(Long orgId, String objectType, String searchPattern, int fromIndex, int range, Long mailboxId) {

        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        SelectQuery sq = null;

        if (objectType.equalsIgnoreCase("Group")) {
//Table
            sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
            // The column order is the contract with the mapping loop: DIST_GUID becomes "Id",
            // DISPLAY_NAME becomes "Name" and CANONICAL_NAME becomes "CanonicalName".
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "DIST_GUID"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "DISPLAY_NAME"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "CANONICAL_NAME"));

            Criteria c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("DistributionGroups", "MAIL_NICK_NAME"), "-1", QueryConstants.NOT_EQUAL));

            Join join1 = new Join("DistributionGroups", "Domains", c, Join.INNER_JOIN);// DistGroups join Domains
            sq.addJoin(join1);

            // Same conditions as the group count in getObjectCount, so a page of this list is
            // drawn from the rows that count reports.
            Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "DELETED"), false, QueryConstants.EQUAL); //WHERE
            crit = crit.and(new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("DistributionGroups", "DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);

            // The ascending sort on display name gives the Range a defined order to slice, so
            // successive fromIndex values walk one ordering.
            sq.addSortColumn(new SortColumn(Column.getColumn("DistributionGroups", "DISPLAY_NAME"), true));
            // Range takes a start index and a number of rows. For example, fromIndex 11 and range
            // 10 asks for ten rows starting at position 11 of the sorted result.
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("Mailbox")) {

            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            // The folder join repeats each mailbox once per folder, so the query groups by
            // MAILBOX_ID and wraps the other columns in MAX. Since those values all come from the
            // same Mailbox row, MAX returns that row's value. The alias keeps the result column
            // named MAILBOX_DISPLAY_NAME.
            Column col = Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME").maximum();
            col.setColumnAlias("MAILBOX_DISPLAY_NAME");
            sq.addSelectColumn(col);
            col = Column.getColumn("Mailbox", "CANONICAL_NAME").maximum();
            col.setColumnAlias("CANONICAL_NAME");
            sq.addSelectColumn(col);

            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxFolders", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxFolders", c, Join.INNER_JOIN);//Mailbox join MailboxFolder
            sq.addJoin(join1);

            Criteria c1 = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("Mailbox", "Domains", c1, Join.INNER_JOIN);//Mailbox join Domains
            sq.addJoin(join2);

            Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

            sq.addGroupByColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            // Ordering repeats the MAX expression rather than using the raw column because, in a
            // grouped SQL query, only grouped columns and aggregates can be sorted on.
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME").maximum(), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("MailboxList")) {

            // There is no join, so each Mailbox row appears once and no grouping is needed. The
            // email, as column 3, goes out under "CanonicalName".
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));

            Criteria crit = getDefaultCriteria(orgId, true);

            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            // Only this branch reads mailboxId. When it is set, the result is at most the one
            // mailbox with that id, still subject to the default criteria and the pattern.
            if (mailboxId != null) {
                crit = crit.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
            }

            sq.setCriteria(crit);

            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("PermissionMailboxList")) {

            // Groups by MAILBOX_ID with MAX on alias and email because the permission join repeats
            // a mailbox once per permission row. For example, four permissions on one mailbox
            // collapse to one result row.
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            Column col = Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME").maximum();
            col.setColumnAlias("MAILBOX_ALIAS_NAME");
            sq.addSelectColumn(col);
            col = Column.getColumn("Mailbox", "MAILBOX_EMAIL").maximum();
            col.setColumnAlias("MAILBOX_EMAIL");
            sq.addSelectColumn(col);

            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxPermission", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxPermission", c, Join.INNER_JOIN);//Mailbox join MailboxPermission
            sq.addJoin(join1);

            // As in the count, the org comes from Mailbox.ORG_ID with no MANAGED or DELETED test.
            Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

            sq.addGroupByColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME").maximum(), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("UserList")) {

            sq = new SelectQueryImpl(Table.getTable("MailboxPermission"));
            // Returns one row per user name by grouping on USER_MAILBOXPERMISSION. MAX(PERM_ID)
            // serves as the id and MAX(DOMAIN_NAME) as the third column, so a user with permission
            // ids 3 and 9 appears once with Id 9.
            Column c = Column.getColumn("MailboxPermission", "PERM_ID").maximum();
            c.setColumnAlias("PERM_ID");
            sq.addSelectColumn(c);
            sq.addSelectColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"));
            c = Column.getColumn("MailboxPermission", "DOMAIN_NAME").maximum();
            c.setColumnAlias("DOMAIN_NAME");
            sq.addSelectColumn(c);

            // Sorting on the grouped column itself needs no aggregate, unlike the mailbox
            // branches.
            sq.addGroupByColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"));
            sq.addSortColumn(new SortColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), true));
            Criteria crit = new Criteria(Column.getColumn("MailboxPermission", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);

            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("DepartmentList")) {

            sq = new SelectQueryImpl(Table.getTable("Departments"));
            // Only two columns are selected, which is why the mapping loop skips column 3 for
            // "DepartmentList".
            sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_ID"));
            sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"));

            Criteria crit = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("Departments", "DEPARTMENT_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {

            sq = new SelectQueryImpl(Table.getTable("RetentionPolicies"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "POLICY_ID"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"));
            // VERSION is the third column and is stored under "policyType", not "CanonicalName".
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "VERSION"));

            Criteria crit = new Criteria(Column.getColumn("RetentionPolicies", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("SharedMailboxPermissionList")) {

            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            Column col = Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME").maximum();
            col.setColumnAlias("MAILBOX_ALIAS_NAME");
            sq.addSelectColumn(col);
            col = Column.getColumn("Mailbox", "MAILBOX_EMAIL").maximum();
            col.setColumnAlias("MAILBOX_EMAIL");
            sq.addSelectColumn(col);

            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxPermission", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxPermission", c, Join.INNER_JOIN);//Mailbox join MailboxPermission
            sq.addJoin(join1);

            Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            // Same as the permission branch plus the fixed RECIPIENT_TYPE_DETAILS value 4, with
            // the same grouping and the same MAX-based sort.
            crit = crit.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 4L, QueryConstants.EQUAL));
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }

            sq.setCriteria(crit);
            sq.addGroupByColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME").maximum(), true));
            sq.setRange(new Range(fromIndex, range));
        }

        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            // Any exception from here on, including one thrown partway through the loop, is caught
            // and printed, and the rows already added are still returned.
            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                // Every row gets a fresh map, so entries in the returned list never share a map.
                objectMap.put("Id", dataSet.getValue(1));

                // Column 2 is cast to String before CommonUtil.htmlEscape, so every branch must
                // put a text column second. A non-text value there would raise ClassCastException
                // and end the loop through the catch.
                objectMap.put("Name", CommonUtil.htmlEscape((String) dataSet.getValue(2)));
                // Departments select only two columns, so column 3 is not read for them. Retention
                // policies also skip it here because their third column goes under "policyType"
                // instead.
                if (!objectType.equalsIgnoreCase("DepartmentList") && !objectType.equalsIgnoreCase("RetentionPoliciesList")) {
                    objectMap.put("CanonicalName", dataSet.getValue(3));
                }

                if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {
                    objectMap.put("policyType", dataSet.getValue(3));
                }

                objectList.add(objectMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }

        // The list is empty when nothing matches or when the query fails before the first row.
        return objectList;
    }

    /**
     * Pages through the org's managed, non-deleted mailboxes from getDefaultCriteria, sorted by
     * display name, with the pattern matched against display name or email. Each row becomes a map
     * with "Id", "Name" and "EmailID".
     */
    public static List<Map<String, Object>> getTrafficObjectList(Long orgId, String objectType, String searchPattern, int fromIndex, int range) {
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
        Criteria crit = getDefaultCriteria(orgId, true);
        if (searchPattern != null && searchPattern != "") {
            Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
            c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
            crit = crit.and(c2);
        }
        sq.setCriteria(crit);
        sq.setRange(new Range(fromIndex, range));
        sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), true));

        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                objectMap.put("Id", dataSet.getValue(1));
                // Unlike getObjectList, the display name is stored as read, without
                // CommonUtil.htmlEscape.
                objectMap.put("Name", dataSet.getValue(2));
                objectMap.put("EmailID", dataSet.getValue(3));

                objectList.add(objectMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }

        return objectList;

    }

    /**
     * This method returns count of objects with details
     *
     * @param orgId
     * @param mailboxId
     * @param userName
     * @param domainName
     * @param rights
     * @param objectType
     * @param inherit
     * @param deny
     * @return count of objects
     */
    public static long getMailboxObjectCount(Long orgId, String mailboxId, String userName, String domainName, String rights, String objectType, String inherit, String deny) throws Exception {
        // Counts either distinct mailboxes or distinct users from MailboxPermission joined to
        // Mailbox, using hand-built SQL. The text "null" in rights, inherit or deny means that
        // filter is not applied. Value errors raised while the SQL is built, such as a non-numeric
        // id or flag, are thrown to the caller because they occur before the try block.
        long count = 0L;
        Iterator it1;
        Row r;
        // Holds the id looked up for rights. It stays 0 when no MailboxRights row has that RIGHTS
        // value, and the RIGHTS_ID filter is then still appended with 0.
        Long RightsID = 0L;
        DataObject dataObject;
        String sqlQuery = "";

        // The literal text "null", in any letter case, is the sentinel for no rights filter; a
        // Java null here throws NullPointerException instead.
        if (!rights.equalsIgnoreCase("null")) {
            // DataAccess.get fetches the MailboxRights rows whose RIGHTS equals the given text.
            // When several match, the loop keeps the RIGHTS_ID of the last row it sees.
            dataObject = DataAccess.get("MailboxRights", new Criteria(new Column("MailboxRights", "RIGHTS"), rights, QueryConstants.EQUAL));
            it1 = dataObject.getRows("MailboxRights");
            while (it1.hasNext()) {
                r = (Row) it1.next();
                RightsID = (Long) r.get("RIGHTS_ID");
            }
        }

        if (objectType.equalsIgnoreCase("Mailboxes")) {

            // Mailboxes mode counts distinct alias names, so two mailboxes sharing an alias count
            // once. domainName and userName go into LIKE with their quotes doubled by
            // escapeQuotes, so a % in them still acts as a wildcard. mailboxId must be
            // comma-separated numbers, rebuilt by toIdList: "12, 7" becomes IN (12,7).
            StringBuffer sqlBuf = new StringBuffer("SELECT Count(DISTINCT Mailbox.MAILBOX_ALIAS_NAME) FROM MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=" + orgId + " AND MailboxPermission.DOMAIN_NAME LIKE '" + escapeQuotes(domainName) + "' AND MailboxPermission.USER_MAILBOXPERMISSION LIKE '" + escapeQuotes(userName) + "' AND MailboxPermission.MAILBOX_ID IN (" + toIdList(mailboxId) + ")");

            if (!inherit.equalsIgnoreCase("null")) {
                // toFlagLiteral returns only true, false or a whole number, so the appended text
                // is one of those literals; for example, "TRUE" becomes IS_INHERITED=true.
                sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=" + toFlagLiteral(inherit));
            }
            if (!deny.equalsIgnoreCase("null")) {
                // DENY uses the same flag handling, so "0" becomes DENY=0.
                sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=" + toFlagLiteral(deny));
            }
            if (!rights.equalsIgnoreCase("null")) {
                // RightsID is a Long from the lookup, so it is appended as plain digits.
                sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=" + RightsID);
            }

            sqlQuery = sqlBuf.toString();
        } else if (objectType.equalsIgnoreCase("Users")) {

            // Users mode reuses mailboxId as a comma-separated list of user names, each quoted
            // with its single quotes doubled: "ann,o'neil" becomes 'ann','o''neil'. Names are not
            // trimmed, so a space after a comma stays part of the next name.
            String[] checkedValues = mailboxId.split(",");
            mailboxId = "";
            for (int i = 0; i < checkedValues.length; i++) {

                // replaceAll treats "'" as a regular expression, but a single quote has no special
                // meaning there, so it replaces like a plain string.
                if (checkedValues[i].contains("'")) {
                    checkedValues[i] = checkedValues[i].replaceAll("'", "''");
                }

                mailboxId += "'" + checkedValues[i] + "'";

                if (i != (checkedValues.length - 1)) {
                    mailboxId += ",";
                }
            }

            // In this mode userName is matched with LIKE against Mailbox.MAILBOX_ALIAS_NAME, while
            // the quoted names must equal USER_MAILBOXPERMISSION exactly. The count is of distinct
            // permission user names.
            StringBuffer sqlBuf = new StringBuffer("SELECT Count(DISTINCT MailboxPermission.USER_MAILBOXPERMISSION) FROM MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=" + orgId + " AND MailboxPermission.DOMAIN_NAME LIKE '" + escapeQuotes(domainName) + "'  AND Mailbox.MAILBOX_ALIAS_NAME LIKE '" + escapeQuotes(userName) + "' AND MailboxPermission.USER_MAILBOXPERMISSION IN (" + mailboxId + ")");

            if (!inherit.equalsIgnoreCase("null")) {
                sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=" + toFlagLiteral(inherit));
            }
            if (!deny.equalsIgnoreCase("null")) {
                sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=" + toFlagLiteral(deny));
            }
            if (!rights.equalsIgnoreCase("null")) {
                sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=" + RightsID);
            }

            sqlQuery = sqlBuf.toString();

        }

        // The finished SQL text is passed to EmpUtil.emplog before it runs.
        EmpUtil.emplog(2, "ObjectUtil : getObjectCount: SQL Count Query : " + sqlQuery);


        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            // A plain Statement runs the assembled text. Caller text reaches it only through
            // escapeQuotes, toIdList, toFlagLiteral or the quoting loop, and orgId and RightsID
            // are appended as numbers.
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlQuery);

            while (resultSet.next()) {
                // getInt reads the count column and the values are summed. A single COUNT query
                // yields one row, so the sum equals that row's value.
                count += (long) resultSet.getInt(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, the result set, statement and connection go to DBUtil whether or not the
            // query succeeded.
            DBUtil.safeClose(resultSet, statement, connection);
        }

        EmpUtil.emplog(2, "ObjectUtil : getObjectCount: Count : " + count);
        return count;
    }

    /**
     * This method returns list of objects with details
     *
     * @param orgId
     * @param mailboxId
     * @param userName
     * @param domainName
     * @param rights
     * @param objectType
     * @param inherit
     * @param deny
     * @return List of objects
     */
    public static List<Map<String, Object>> getMailboxObjectList(Long orgId, String mailboxId, String userName, String domainName, String rights, String objectType, String inherit, String deny) throws Exception {
        // Applies the same filters as getMailboxObjectCount but returns the distinct names
        // themselves, one map per name under "Name", sorted ascending. The same "null" sentinels
        // apply, and the same value errors reach the caller.
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        String sqlQuery = "";
        // Stays 0 when no MailboxRights row matches; the filter then compares RIGHTS_ID with 0.
        Long RightsID = 0L;
        if (!rights.equalsIgnoreCase("null")) {
            DataObject dataObject = DataAccess.get("MailboxRights", new Criteria(new Column("MailboxRights", "RIGHTS"), rights, QueryConstants.EQUAL));
            Iterator it1 = dataObject.getRows("MailboxRights");

            Row r;
            while (it1.hasNext()) {
                r = (Row) it1.next();
                RightsID = (Long) r.get("RIGHTS_ID");
            }
        }


        if (objectType.equalsIgnoreCase("Mailboxes")) {

            // Selects the distinct alias names instead of counting them. The WHERE clause must
            // stay in step with the count method's clause, or the count and the list disagree.
            StringBuffer sqlBuf = new StringBuffer("SELECT DISTINCT Mailbox.MAILBOX_ALIAS_NAME FROM MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=" + orgId + " AND MailboxPermission.DOMAIN_NAME LIKE '" + escapeQuotes(domainName) + "' AND MailboxPermission.USER_MAILBOXPERMISSION LIKE '" + escapeQuotes(userName) + "' AND MailboxPermission.MAILBOX_ID IN (" + toIdList(mailboxId) + ")");

            if (!inherit.equalsIgnoreCase("null")) {
                sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=" + toFlagLiteral(inherit));
            }
            if (!deny.equalsIgnoreCase("null")) {
                sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=" + toFlagLiteral(deny));
            }
            if (!rights.equalsIgnoreCase("null")) {
                sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=" + RightsID);
            }

            // ORDER BY names the bare column, which resolves to the single selected
            // Mailbox.MAILBOX_ALIAS_NAME.
            sqlBuf = sqlBuf.append(" ORDER BY MAILBOX_ALIAS_NAME ASC");

            sqlQuery = sqlBuf.toString();
        } else if (objectType.equalsIgnoreCase("Users")) {

            // Uses the same name quoting as the count method: "a,b" becomes 'a','b', with embedded
            // quotes doubled.
            String[] checkedValues = mailboxId.split(",");
            mailboxId = "";
            for (int i = 0; i < checkedValues.length; i++) {

                if (checkedValues[i].contains("'")) {
                    checkedValues[i] = checkedValues[i].replaceAll("'", "''");
                }

                mailboxId += "'" + checkedValues[i] + "'";

                if (i != (checkedValues.length - 1)) {
                    mailboxId += ",";
                }
            }

            StringBuffer sqlBuf = new StringBuffer("SELECT DISTINCT MailboxPermission.USER_MAILBOXPERMISSION FROM MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=" + orgId + " AND MailboxPermission.DOMAIN_NAME LIKE '" + escapeQuotes(domainName) + "'  AND Mailbox.MAILBOX_ALIAS_NAME LIKE '" + escapeQuotes(userName) + "' AND MailboxPermission.USER_MAILBOXPERMISSION IN (" + mailboxId + ")");

            if (!inherit.equalsIgnoreCase("null")) {
                sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=" + toFlagLiteral(inherit));
            }
            if (!deny.equalsIgnoreCase("null")) {
                sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=" + toFlagLiteral(deny));
            }
            if (!rights.equalsIgnoreCase("null")) {
                sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=" + RightsID);
            }

            // Sorts the distinct user names in ascending order.
            sqlBuf = sqlBuf.append(" ORDER BY USER_MAILBOXPERMISSION ASC");
            sqlQuery = sqlBuf.toString();

        }

        EmpUtil.emplog(2, "ObjectUtil : getObjectList: SQL Count Query : " + sqlQuery);


        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlQuery);

            while (resultSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                // Only the first column is read, as text, so each map carries just "Name".
                objectMap.put("Name", resultSet.getString(1));

                objectList.add(objectMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(resultSet, statement, connection);
        }

        // If a failure occurs partway through, the rows read so far are still returned.
        return objectList;
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal.
     *
     * @param value
     * @return escaped value, or null for null
     */
    private static String escapeQuotes(String value) {
        // Doubles every single quote so the text stays inside one SQL string literal: O'Brien
        // becomes O''Brien. A null stays null, and string concatenation then writes it as the four
        // letters null.
        return (value == null) ? null : value.replace("'", "''");
    }

    /**
     * Rebuilds a comma-separated list of numeric ids for use in an IN clause.
     *
     * @param ids
     * @return comma-separated numeric ids
     */
    private static String toIdList(String ids) {
        // Parses each comma-separated piece as a long after trimming and writes it back, so the IN
        // list receives only parsed numbers: " 12 ,007" becomes "12,7".
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // A non-numeric or empty piece, including an entirely empty input string, makes
            // parseLong throw NumberFormatException to the caller.
            sb.append(Long.parseLong(id.trim()));
        }
        return sb.toString();
    }

    /**
     * Returns a boolean or numeric flag as an SQL literal.
     *
     * @param value
     * @return true, false or a number
     */
    private static String toFlagLiteral(String value) {
        // Trims first, so " true " and " 1 " are accepted.
        String v = value.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
            // Either word, in any letter case, comes back lowercase: "False" becomes "false".
            return v.toLowerCase();
        }
        // Anything else must parse as a long: "1" stays "1", "01" becomes "1", and text such as
        // "yes" throws NumberFormatException. A null value throws NullPointerException at trim.
        return String.valueOf(Long.parseLong(v));
    }

    /**
     * This method returns count of External domains
     *
     * @param searchPattern
     * @return count of objects
     */
    public static long getExternalDomainListCount(String searchPattern) {

        // Counts all ExternalDomainTable rows, or only those whose EXTERNAL_DOMAIN_NAME contains
        // the pattern. There is no organisation filter.
        Connection connection = null;
        DataSet dataSet = null;
        // Returned as long through unboxing; it stays 0 when the query fails or returns no row.
        Long externalDomainCount = 0L;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));
            sq.addSelectColumn(Column.getColumn(null, "*").count()); //count(*)

            if (searchPattern != null && searchPattern != "") {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }

            // This is the same count as the "ExternalDomainList" branch of getObjectCount, built
            // separately here.
            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next()) {
                externalDomainCount = Long.parseLong((dataSet.getValue(1)).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }
        return externalDomainCount;
    }

    /**
     * This method returns list of external domains
     *
     * @param searchPattern
     * @param fromIndex
     * @param range
     * @return List of objects
     */
    public static List<Map<String, Object>> getExternalDomainList(String searchPattern, int fromIndex, int range) {

        // Pages external domains sorted by name, mapping EXTERNAL_DOMAIN_ID to "Id" and the name
        // to "Name" without HTML escaping.
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        Connection connection = null;
        DataSet dataSet = null;
        Long externalDomainCount = 0L;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));//Table
            sq.addSelectColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"));

            if (searchPattern != null && searchPattern != "") {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }

            // The Range applies to the sorted result, so fromIndex and range walk the domains in
            // name order.
            sq.setRange(new Range(fromIndex, range));
            sq.addSortColumn(new SortColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), true));

            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                objectMap.put("Id", dataSet.getValue(1));
                objectMap.put("Name", dataSet.getValue(2));

                objectList.add(objectMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }

        return objectList;
    }

    /**
     * This method returns default criteria
     *
     * @param orgId
     * @param isManaged
     * @return Criteria
     */
    private static Criteria getDefaultCriteria(Long orgId, boolean isManaged) {

        Criteria crit = new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 549755813888L, QueryConstants.NOT_EQUAL); // Excludes this recipient type; mailboxes without a type are kept
        // The IS NULL alternative is needed because, in SQL, comparing NULL with NOT_EQUAL is not
        // true, so untyped mailboxes would otherwise be dropped.
        crit = crit.or(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL));
        // Each and() joins the whole criteria built so far with the new term, so the OR pair stays
        // grouped: (type differs OR type is null) AND MANAGED = isManaged AND not deleted AND
        // ORG_ID = orgId.
        crit = crit.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), isManaged, QueryConstants.EQUAL));//where
        crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
        // Here the org comes from Mailbox.ORG_ID, unlike the "Mailbox" branches, which go through
        // Domains.
        crit = crit.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL));//filter based on orgid

        return crit;
    }

    /**
     * This method returns count of external Users
     *
     * @param searchPattern
     * @return count of external user
     */
    public static long getExternalUserListCount(String searchPattern) {

        // Counts ExternalUserTable rows, optionally only those whose EXTERNAL_USER_EMAIL contains
        // the pattern. Like the domain count, it has no organisation filter and returns 0 on
        // failure.
        Connection connection = null;
        DataSet dataSet = null;
        Long externalUserCount = 0L;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));//Table
            sq.addSelectColumn(Column.getColumn(null, "*").count()); //count(*)

            if (searchPattern != null && searchPattern != "") {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
            }

            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next()) {
                externalUserCount = Long.parseLong((dataSet.getValue(1)).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }
        return externalUserCount;
    }

    /**
     * This method returns list of external Users
     *
     * @param searchPattern
     * @param fromIndex
     * @param range
     * @return List of objects
     */
    public static List<Map<String, Object>> getExternalUserList(String searchPattern, int fromIndex, int range) {

        // Pages external users sorted by email, with EXTERNAL_USER_ID as "Id" and the email as
        // "Name".
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        Connection connection = null;
        DataSet dataSet = null;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));//Table
            sq.addSelectColumn(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_ID"));
            sq.addSelectColumn(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"));

            if (searchPattern != null && searchPattern != "") {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
            }

            sq.setRange(new Range(fromIndex, range));
            sq.addSortColumn(new SortColumn(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"), true));

            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                objectMap.put("Id", dataSet.getValue(1));
                objectMap.put("Name", dataSet.getValue(2));

                objectList.add(objectMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }

        return objectList;
    }

    /**
     * This method returns the ids of the organisation's managed mailboxes matching the default criteria
     *
     * @param orgId
     * @param val "All except - " followed by comma-separated mailbox ids to skip
     * @return Mailbox Ids in string
     */
    public static String getMailboxIds(Long orgId, String val) {
        // Builds a comma-joined string. It stays null until the first row, which is how the first
        // id avoids a leading comma.
        String mailboxIds = null;
        Connection connection = null;
        DataSet dataSet = null;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            // The base set is the org's managed, non-deleted mailboxes from getDefaultCriteria.
            Criteria c = getDefaultCriteria(orgId, true);
            // A null val throws NullPointerException here, which the catch absorbs, so the result
            // is "0". Any other prefix means no mailboxes are excluded.
            if (val.startsWith("All except - ")) {
                ArrayList<Long> sikpingMbxIds = new ArrayList<Long>();

                // The id list starts two characters after the first hyphen, skipping "- ". For
                // "All except - 5,9" the hyphen is at index 11, so substring(13) gives "5,9".
                String skipPingMbxs = val.substring((val.indexOf("-") + 2));
                // Pieces are not trimmed, so "5, 9" fails on " 9" with NumberFormatException. The
                // catch then leaves mailboxIds null and the method returns "0".
                for (String value : skipPingMbxs.split(",")) {
                    sikpingMbxIds.add(Long.parseLong(value));
                }
                // The parsed ids become a NOT_IN filter ANDed onto the default criteria.
                c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sikpingMbxIds.toArray(), QueryConstants.NOT_IN));
            }
            sq.setCriteria(c);
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                if (mailboxIds != null) {
                    // Appends each id after a comma: rows 3, 8 and 15 build "3", then "3,8", then
                    // "3,8,15".
                    mailboxIds += "," + dataSet.getValue(1);
                } else {
                    mailboxIds = (dataSet.getValue(1)).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }

        // Returns "0" when no mailbox matches or any step fails.
        return (mailboxIds != null) ? mailboxIds : "0"; //No I18N
    }

//This Method will use for Ember Collections List
    public static JSONObject getObjectListEmber(Long orgId, String objectType, int fromIndex, int range, String searchPattern) {
        // Produces a JSON object whose "objectList" holds one entry per row, with a string "Id", a
        // "name", and either "name2" or "policyType". "columnList" holds localized headings and
        // "isRadioBox" is a per-type flag. The bundle is fetched before the query, and headings
        // are looked up only after all rows are read.
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // The three keys are added only after the rows and headings are built, so any exception
        // leaves this object empty when it is returned.
        JSONObject objectList = new JSONObject();
        SelectQuery sq = null;

        if (objectType.equalsIgnoreCase("Group")) {
            //Table
            sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "DIST_GUID"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "DISPLAY_NAME"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "CANONICAL_NAME"));

            Criteria c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("DistributionGroups", "MAIL_NICK_NAME"), "-1", QueryConstants.NOT_EQUAL));

            Join join1 = new Join("DistributionGroups", "Domains", c, Join.INNER_JOIN);// DistGroups join Domains
            sq.addJoin(join1);

            // Unlike the group branch of getObjectList, Domains.DELETED is not part of this
            // criteria; groups are filtered only on their own DELETED flag, the org and the
            // pattern.
            Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "DELETED"), false, QueryConstants.EQUAL); //WHERE
            crit = crit.and(new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL));
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("DistributionGroups", "DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);

            sq.addSortColumn(new SortColumn(Column.getColumn("DistributionGroups", "DISPLAY_NAME"), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("Mailbox")) {

            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            Column col = Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME").maximum();
            col.setColumnAlias("MAILBOX_DISPLAY_NAME");
            sq.addSelectColumn(col);
            col = Column.getColumn("Mailbox", "CANONICAL_NAME").maximum();
            col.setColumnAlias("CANONICAL_NAME");
            sq.addSelectColumn(col);

            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxFolders", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxFolders", c, Join.INNER_JOIN);//Mailbox join MailboxFolder
            sq.addJoin(join1);

            Criteria c1 = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("Mailbox", "Domains", c1, Join.INNER_JOIN);//Mailbox join Domains
            sq.addJoin(join2);

            // Here too only the domain's ORG_ID and the pattern filter rows; Domains.DELETED is
            // not tested.
            Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

            sq.addGroupByColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME").maximum(), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("MailboxList")) {

            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));

            // Uses the same managed-mailbox base as the "MailboxList" branch of getObjectList,
            // without the mailboxId filter.
            Criteria crit = getDefaultCriteria(orgId, true);

            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("PermissionMailboxList")) {

            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            Column col = Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME").maximum();
            col.setColumnAlias("MAILBOX_ALIAS_NAME");
            sq.addSelectColumn(col);
            col = Column.getColumn("Mailbox", "MAILBOX_EMAIL").maximum();
            col.setColumnAlias("MAILBOX_EMAIL");
            sq.addSelectColumn(col);

            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxPermission", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxPermission", c, Join.INNER_JOIN);//Mailbox join MailboxPermission
            sq.addJoin(join1);

            Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

            sq.addGroupByColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME").maximum(), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("UserList")) {

            sq = new SelectQueryImpl(Table.getTable("MailboxPermission"));
            Column c = Column.getColumn("MailboxPermission", "PERM_ID").maximum();
            c.setColumnAlias("PERM_ID");
            sq.addSelectColumn(c);
            sq.addSelectColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"));
            c = Column.getColumn("MailboxPermission", "DOMAIN_NAME").maximum();
            c.setColumnAlias("DOMAIN_NAME");
            sq.addSelectColumn(c);

            sq.addGroupByColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"));
            // Sorts on the grouped user name, so the page order matches the grouping key.
            sq.addSortColumn(new SortColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), true));
            Criteria crit = new Criteria(Column.getColumn("MailboxPermission", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);

            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("DepartmentList")) {

            sq = new SelectQueryImpl(Table.getTable("Departments"));
            sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_ID"));
            sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"));

            Criteria crit = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("Departments", "DEPARTMENT_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {

            sq = new SelectQueryImpl(Table.getTable("RetentionPolicies"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "POLICY_ID"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "VERSION"));

            Criteria crit = new Criteria(Column.getColumn("RetentionPolicies", "ORG_ID"), orgId, QueryConstants.EQUAL);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"), true));
            sq.setRange(new Range(fromIndex, range));

        } else if (objectType.equalsIgnoreCase("ExternalDomainList")) {

            // Only two columns are selected, so the mapping loop stores no third value for this
            // type.
            sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));
            sq.addSelectColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"));

            if (searchPattern != null && searchPattern != "") {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), searchPattern, QueryConstants.CONTAINS, false));
            }

            sq.setRange(new Range(fromIndex, range));
            sq.addSortColumn(new SortColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), true));
        } else if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")) {

            // Managed mailboxes with no join, so no grouping is needed; the email, as column 3,
            // becomes "name2".
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));

            Criteria crit = getDefaultCriteria(orgId, true);
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);

            sq.setRange(new Range(fromIndex, range));
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), true));
        } else if (objectType.equalsIgnoreCase("ExternalUserList")) {

            sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));
            // Selects every column of ExternalUserTable. The mapping reads only the first two by
            // position, so "Id" and "name" depend on the table's column order.
            sq.addSelectColumn(Column.getColumn("ExternalUserTable", "*"));

            if (searchPattern != null && searchPattern != "") {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
            }

            sq.setRange(new Range(fromIndex, range));
            sq.addSortColumn(new SortColumn(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"), true));
        } else if (objectType.equalsIgnoreCase("SharedMailboxPermissionList")) {

            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            Column col = Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME").maximum();
            col.setColumnAlias("MAILBOX_ALIAS_NAME");
            sq.addSelectColumn(col);
            col = Column.getColumn("Mailbox", "MAILBOX_EMAIL").maximum();
            col.setColumnAlias("MAILBOX_EMAIL");
            sq.addSelectColumn(col);

            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxPermission", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Mailbox", "MailboxPermission", c, Join.INNER_JOIN);//Mailbox join MailboxPermission
            sq.addJoin(join1);

            Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL);//where
            // Same fixed RECIPIENT_TYPE_DETAILS value 4 and the same grouping as in getObjectList.
            crit = crit.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 4L, QueryConstants.EQUAL));
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, QueryConstants.CONTAINS, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, QueryConstants.CONTAINS, false));
                crit = crit.and(c2);
            }

            sq.setCriteria(crit);
            sq.addGroupByColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME").maximum(), true));
            sq.setRange(new Range(fromIndex, range));
        }

        Connection connection = null;
        DataSet dataSet = null;
        // Collects one JSON object per row; the array is attached to the result only at the end.
        JSONArray objNames = new JSONArray();
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next()) {
                JSONObject objectMap = new JSONObject();
                // String.valueOf turns the id into text, so a Long 42 becomes "42" and a null id
                // becomes the text "null".
                objectMap.put("Id", String.valueOf(dataSet.getValue(1)));
                objectMap.put("name", dataSet.getValue(2));
                // A third value is stored as "name2" except for departments, retention policies,
                // external domains and external users. Retention policies instead store their
                // VERSION as "policyType".
                if (!objectType.equalsIgnoreCase("DepartmentList") && !objectType.equalsIgnoreCase("RetentionPoliciesList") && !objectType.equalsIgnoreCase("ExternalDomainList") && !objectType.equalsIgnoreCase("ExternalUserList")) {
                    objectMap.put("name2", dataSet.getValue(3));
                } else if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {
                    objectMap.put("policyType", dataSet.getValue(3));
                }
                objNames.put(objectMap);
            }
            JSONArray colNames = new JSONArray();
            JSONObject colName = new JSONObject();

            // Heading sets per type: alias and email for the three permission-style lists; name
            // and email for sender/receiver; name and domain for users; name alone for retention
            // policies, external domains and departments; name and canonical name for groups;
            // email alone for external users. "Mailbox" gets no headings. isRadioBox becomes true
            // only for sender/receiver, retention policy, external domain and group types.
            boolean isRadioBox = false;
            if (objectType.equalsIgnoreCase("PermissionMailboxList") || objectType.equalsIgnoreCase("MailboxList") || objectType.equalsIgnoreCase("SharedMailboxPermissionList")) {
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_alias_name"));
                colNames.put(colName);
                // A new JSONObject is created for each heading, so the two array entries are
                // separate objects rather than one object put twice.
                colName = new JSONObject();
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_email_id"));
                colNames.put(colName);
            } else if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")) {
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
                colNames.put(colName);
                colName = new JSONObject();
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_email_id"));
                colNames.put(colName);
                isRadioBox = true; 
            } else if (objectType.equalsIgnoreCase("UserList")) {
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
                colNames.put(colName);
                colName = new JSONObject();
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_domain_name"));
                colNames.put(colName);
            } else if (objectType.equalsIgnoreCase("RetentionPoliciesList") || objectType.equalsIgnoreCase("ExternalDomainList")) {
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
                colNames.put(colName);
                isRadioBox = true;
            } else if (objectType.equalsIgnoreCase("DepartmentList")) {
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
                colNames.put(colName);
            } else if(objectType.equalsIgnoreCase("Group")){
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_name"));
                colNames.put(colName);
                colName = new JSONObject();
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_canonical_name"));
                colNames.put(colName);
                isRadioBox = true;
            }
            else if (objectType.equalsIgnoreCase("ExternalUserList")){
                colName.put("COLUMNNAME", rb.getString("erp.report.common.pop_up_column_heading_email_id"));
                colNames.put(colName);
            }
            // These keys are set only after every row and every heading lookup has succeeded.
            objectList.put("isRadioBox", isRadioBox);
            objectList.put("objectList", objNames);
            objectList.put("columnList", colNames);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, the data set and connection go to DBUtil even when a heading lookup or
            // the query threw.
            DBUtil.safeClose(dataSet, connection);
        }

        return objectList;
    }
}
