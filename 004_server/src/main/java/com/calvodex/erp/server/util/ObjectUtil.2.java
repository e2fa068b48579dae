package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectUtil {

    /**
     * Returns 0 for a null or empty pattern without touching the database. Returns null when
     * objectType matches neither branch, when no row comes back, or when anything throws, because
     * the exception is only printed. That includes a null objectType, which throws inside the try.
     * Callers must handle null as well as 0.
     */
    public static Long getUnamagedMailboxesCount(Long orgId, String objectType, String searchPattern) {
        if (searchPattern == null || searchPattern.equalsIgnoreCase("")) {
            return 0L;
        } else {
            Long isUnManagedMailboxCount = null;
            SelectQuery sq = null;
            Connection connection = null;
            DataSet dataSet = null;
            try {
                searchPattern = (searchPattern == null) ? "" : searchPattern;
                if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")) {
                    sq = new SelectQueryImpl(Table.getTable("Mailbox"));
                    sq.addSelectColumn(Column.getColumn(null, "*").count());
                    Criteria crit = getDefaultCriteria(orgId, false);
                    Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, 12, false);
                    c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, 12, false));
                    crit = crit.and(c2);
                    sq.setCriteria(crit);
                } else if (objectType.equalsIgnoreCase("MailboxList")) {
                    sq = new SelectQueryImpl(Table.getTable("Mailbox"));
                    sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL").count());
                    Criteria crit = getDefaultCriteria(orgId, false);
                    Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, 12, false);
                    c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, 12, false));
                    crit = crit.and(c2);
                    sq.setCriteria(crit);
                }
                if (sq != null) {
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    connection = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(sq, connection);
                    // The count query yields one row. The loop keeps the value of the last row
                    // read.
                    while (dataSet.next()) {
                        isUnManagedMailboxCount = Long.parseLong(dataSet.getValue(1).toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, so the connection opened above is always handed back.
                DBUtil.safeClose(dataSet, connection);
            }
            return isUnManagedMailboxCount;
        }
    }

    public static List<Map<String, Object>> getObjectList(Long orgId, String objectType, String searchPattern, int fromIndex, int range)
            throws Exception {
        return getObjectList(orgId, objectType, searchPattern, fromIndex, range, null);
    }

    /**
     * Each map holds "Id" (column 1) and "Name" (column 2, HTML-escaped). Most types also get
     * "CanonicalName" (column 3), which for MailboxList is the email and for UserList the domain.
     * RetentionPoliciesList gets "policyType" instead. Exceptions during execution are printed and
     * whatever rows were read so far are returned.
     */
    public static List<Map<String, Object>> getObjectList(Long orgId, String objectType, String searchPattern, int fromIndex, int range, Long mailboxId)
            throws Exception {
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        SelectQuery sq = null;
        UnionQuery uq = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        // The connection is taken before any query is built. The finally block below closes it
        // together with the statement and data set.
        Connection connection = relAPI.getConnection();
        PreparedStatement preparedStatement = null;
        ArrayList<Column> columnlist = new ArrayList<>();
        if (objectType.equalsIgnoreCase("Group")) {
            sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "DIST_GUID"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "DISPLAY_NAME"));
            sq.addSelectColumn(Column.getColumn("DistributionGroups", "CANONICAL_NAME"));
            Criteria c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), 0);
            c = c.and(new Criteria(Column.getColumn("DistributionGroups", "LEGACY_EXCHANGE_DN"), null, 1));
            Join join1 = new Join("DistributionGroups", "Domains", c, 2);
            sq.addJoin(join1);
            Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "DELETED"), false, 0);
            crit = crit.and(new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0));
            crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, 0));
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(
                        new Criteria(Column.getColumn("DistributionGroups", "DISPLAY_NAME"), searchPattern, 12, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("DistributionGroups", "DISPLAY_NAME"), true));
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("Mailbox")) {
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            // The join to MailboxFolders gives one row per folder. Results are grouped by
            // MAILBOX_ID, so the other columns must be aggregates. The aliases keep the original
            // column names on the result.
            Column col = Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME").maximum();
            col.setColumnAlias("MAILBOX_DISPLAY_NAME");
            sq.addSelectColumn(col);
            col = Column.getColumn("Mailbox", "CANONICAL_NAME").maximum();
            col.setColumnAlias("CANONICAL_NAME");
            sq.addSelectColumn(col);
            Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxFolders", "MAILBOX_ID"), 0);
            Join join1 = new Join("Mailbox", "MailboxFolders", c, 2);
            sq.addJoin(join1);
            Criteria c1 = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), 0);
            Join join2 = new Join("Mailbox", "Domains", c1, 2);
            sq.addJoin(join2);
            Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
            crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, 0));
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, 12, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, 12, false));
                crit = crit.and(c2);
            }
            sq.setCriteria(crit);
            sq.addGroupByColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            // Sorts on the same aggregate that is selected, because plain MAILBOX_DISPLAY_NAME is
            // not in the GROUP BY.
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME").maximum(), true));
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("MailboxList")) {
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
            Criteria crit = getDefaultCriteria(orgId, true);
            // When deleted mailboxes are allowed, this criteria replaces the default one entirely
            // rather than extending it.
            if (CommonUtil.allowDeletedMailbox()) {
                crit = getDefaultCriteriaIncludeDeleted(orgId);
            }
            if (searchPattern != null && searchPattern != "") {
                Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchPattern, 12, false);
                c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, 12, false));
                crit = crit.and(c2);
            }
            if (mailboxId != null) {
                crit = crit.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, 0));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), true));
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("PermissionMailboxList")) {
            // The columns must stay in the same order as the SELECT list of the raw query below.
            // The data set reads the result columns by position with these types.
            Column c = new Column("Mailbox", "MAILBOX_ID");
            c.setType(4);
            columnlist.add(c);
            c = new Column("Mailbox", "MAILBOX_ALIAS_NAME");
            c.setType(12);
            columnlist.add(c);
            c = new Column("Mailbox", "MAILBOX_EMAIL");
            c.setType(12);
            columnlist.add(c);
            // The union merges permission rows from both tables. DISTINCT then keeps each mailbox
            // once, even if it has several permission entries. The ${...} tokens must all be
            // replaced before the statement is prepared.
            String query =
                    "SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE  Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ORDER BY Mailbox.MAILBOX_ALIAS_NAME ${RANGE}";
            int index = 1;
            HashMap<Integer, Object> values = new HashMap<Integer, Object>();
            // Bind values are keyed by placeholder position starting at 1. Every "?" added to the
            // text needs exactly one put here, in the same order. orgId must be non-null here.
            values.put(index++, orgId.longValue());
            if (searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
                // Both LIKE placeholders get the same pattern wrapped in %, so it matches anywhere
                // in the alias or email.
                query = query.replace("${CRITERIA}", "AND (Mailbox.MAILBOX_ALIAS_NAME  like ?  OR Mailbox.MAILBOX_EMAIL  like ?)");
                values.put(index++, "%" + searchPattern + "%");
                values.put(index++, "%" + searchPattern + "%");
            } else {
                query = query.replace("${CRITERIA}", "");
            }
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            // Converts the start to an offset, so a fromIndex of 1 becomes OFFSET 0. With
            // fromIndex 11 and range 10, rows 11 to 20 are returned.
            fromIndex -= 1;
            // MSSQL gets 1/0 literals and OFFSET ... FETCH, which binds the offset before the
            // count. Other databases get true/false and LIMIT ... OFFSET, which binds the count
            // first. Swapping the put order would swap page size and start.
            if (dbServerName.equalsIgnoreCase("mssql")) {
                query = query.replace("${true}", "1");
                query = query.replace("${false}", "0");
                query = query.replace("${RANGE}", "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
                values.put(index++, (long) fromIndex);
                values.put(index++, (long) range);
            } else {
                query = query.replace("${true}", "true");
                query = query.replace("${false}", "false");
                query = query.replace("${RANGE}", " LIMIT ? OFFSET ?");
                values.put(index++, (long) range);
                values.put(index++, (long) fromIndex);
            }
            preparedStatement = connection.prepareStatement(query);
            // index now points one past the last placeholder. Only Long and String values are
            // bound. Any other type would leave its placeholder unset.
            for (int i = 1; i < index; i++) {
                if (values.get(i) instanceof Long) {
                    relAPI.setValue(preparedStatement, i, 4, values.get(i));
                } else if (values.get(i) instanceof String) {
                    relAPI.setValue(preparedStatement, i, 12, values.get(i));
                }
            }
        } else if (objectType.equalsIgnoreCase("UserList")) {
            // Each half groups by the permitted user. PERM_ID and DOMAIN_NAME are aggregated so
            // they can be selected under that grouping.
            SelectQuery sq1 = new SelectQueryImpl(Table.getTable("MailboxAdPermission"));
            Column c = Column.getColumn("MailboxAdPermission", "PERM_ID").maximum();
            c.setColumnAlias("PERM_ID");
            sq1.addSelectColumn(c);
            sq1.addSelectColumn(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION"));
            c = Column.getColumn("MailboxAdPermission", "DOMAIN_NAME").maximum();
            c.setColumnAlias("DOMAIN_NAME");
            sq1.addSelectColumn(c);
            sq1.addGroupByColumn(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION"));
            sq1.addSortColumn(new SortColumn(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION"), true));
            Criteria crit = new Criteria(Column.getColumn("MailboxAdPermission", "ORG_ID"), orgId, 0);
            if (searchPattern != null && !searchPattern.equals("")) {
                crit = crit.and(new Criteria(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION"), searchPattern, 12, false));
            }
            sq1.setCriteria(crit);
            SelectQuery sq2 = new SelectQueryImpl(Table.getTable("MailboxPermission"));
            c = Column.getColumn("MailboxPermission", "PERM_ID").maximum();
            c.setColumnAlias("PERM_ID");
            sq2.addSelectColumn(c);
            sq2.addSelectColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"));
            c = Column.getColumn("MailboxPermission", "DOMAIN_NAME").maximum();
            c.setColumnAlias("DOMAIN_NAME");
            sq2.addSelectColumn(c);
            sq2.addGroupByColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"));
            sq2.addSortColumn(new SortColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), true));
            crit = new Criteria(Column.getColumn("MailboxPermission", "ORG_ID"), orgId, 0);
            if (searchPattern != null && !searchPattern.equals("")) {
                crit = crit.and(new Criteria(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), searchPattern, 12, false));
            }
            sq2.setCriteria(crit);
            // The combined query is sorted and ranged as a whole. The per-query sorts only shape
            // each half.
            uq = new UnionQueryImpl(sq1, sq2, false);
            uq.addSortColumn(new SortColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION"), true));
            uq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("DepartmentList")) {
            sq = new SelectQueryImpl(Table.getTable("Departments"));
            sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_ID"));
            sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"));
            Criteria crit = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, 0);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("Departments", "DEPARTMENT_NAME"), searchPattern, 12, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"), true));
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("RetentionPoliciesList")) {
            sq = new SelectQueryImpl(Table.getTable("RetentionPolicies"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "POLICY_ID"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"));
            sq.addSelectColumn(Column.getColumn("RetentionPolicies", "VERSION"));
            Criteria crit = new Criteria(Column.getColumn("RetentionPolicies", "ORG_ID"), orgId, 0);
            if (searchPattern != null && searchPattern != "") {
                crit = crit.and(new Criteria(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"), searchPattern, 12, false));
            }
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"), true));
            sq.setRange(new Range(fromIndex, range));
        } else if (objectType.equalsIgnoreCase("SharedMailboxPermissionList")) {
            Column c = new Column("Mailbox", "MAILBOX_ID");
            c.setType(4);
            columnlist.add(c);
            c = new Column("Mailbox", "MAILBOX_ALIAS_NAME");
            c.setType(12);
            columnlist.add(c);
            c = new Column("Mailbox", "MAILBOX_EMAIL");
            c.setType(12);
            columnlist.add(c);
            // Same query as for PermissionMailboxList, with an extra filter on
            // RECIPIENT_TYPE_DETAILS. Binding and paging work identically.
            String query =
                    "SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.RECIPIENT_TYPE_DETAILS = 4 AND  Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ORDER BY Mailbox.MAILBOX_ALIAS_NAME ${RANGE}";
            int index = 1;
            HashMap<Integer, Object> values = new HashMap<Integer, Object>();
            values.put(index++, orgId.longValue());
            if (searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
                query = query.replace("${CRITERIA}", "AND (Mailbox.MAILBOX_ALIAS_NAME  like ?  OR Mailbox.MAILBOX_EMAIL  like ?)");
                values.put(index++, "%" + searchPattern + "%");
                values.put(index++, "%" + searchPattern + "%");
            } else {
                query = query.replace("${CRITERIA}", "");
            }
            // Requires the DBName configuration value to be present. Any value other than mssql
            // takes the LIMIT/OFFSET form.
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            fromIndex -= 1;
            if (dbServerName.equalsIgnoreCase("mssql")) {
                query = query.replace("${true}", "1");
                query = query.replace("${false}", "0");
                query = query.replace("${RANGE}", "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
                values.put(index++, (long) fromIndex);
                values.put(index++, (long) range);
            } else {
                query = query.replace("${true}", "true");
                query = query.replace("${false}", "false");
                query = query.replace("${RANGE}", " LIMIT ? OFFSET ?");
                values.put(index++, (long) range);
                values.put(index++, (long) fromIndex);
            }
            preparedStatement = connection.prepareStatement(query);
            for (int i = 1; i < index; i++) {
                if (values.get(i) instanceof Long) {
                    relAPI.setValue(preparedStatement, i, 4, values.get(i));
                } else if (values.get(i) instanceof String) {
                    relAPI.setValue(preparedStatement, i, 12, values.get(i));
                }
            }
        }
        DataSet dataSet = null;
        try {
            // A prepared statement exists only for the raw-SQL types. Its columns are described by
            // columnlist, not by a query object.
            if (preparedStatement != null) {
                dataSet = relAPI.executeQuery(preparedStatement, columnlist);
            } else if (objectType.equalsIgnoreCase("UserList")) {
                dataSet = relAPI.executeQuery(uq, connection);
            } else {
                dataSet = relAPI.executeQuery(sq, connection);
            }
            while (dataSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                objectMap.put("Id", dataSet.getValue(1));
                // Column 2 must be a String for every type. Only the name is HTML-escaped; the id
                // and third column are passed through as read.
                objectMap.put("Name", CommonUtil.htmlEscape((String) dataSet.getValue(2)));
                // Department and retention policy queries have no canonical name. The retention
                // policy's third column is its VERSION, stored as policyType.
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
            DBUtil.safeClose(dataSet, preparedStatement, connection);
        }
        return objectList;
    }

}
