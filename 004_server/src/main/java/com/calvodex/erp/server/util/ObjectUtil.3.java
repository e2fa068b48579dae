package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Query helpers for mailbox, permission and external-domain listings. Each call opens its own
 * connection and closes it in a finally block.
 */
public class ObjectUtil {

    /**
     * Returns one page of mailboxes for the organisation as maps with "Id", "Name" and "EmailID",
     * sorted by display name. A non-empty search pattern is matched against the display name or
     * the email address. objectType is not used.
     */
    public static List<Map<String, Object>> getTrafficObjectList(Long orgId, String objectType, String searchPattern, int fromIndex, int range) {
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
        Criteria crit = ObjectUtil.getDefaultCriteria(orgId, true);
        if ((searchPattern != null) && (searchPattern != "")) {
            Criteria c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, 12, false);
            c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchPattern, 12, false));
            crit = crit.and(c2);
        }
        sq.setCriteria(crit);
        // Paging with fromIndex and range relies on the sort on display name below to keep pages
        // stable between calls.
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
                objectMap.put("Name", dataSet.getValue(2));
                objectMap.put("EmailID", dataSet.getValue(3));
                objectList.add(objectMap);
            }
        } catch (Exception e) {
            // A failure is only printed. The caller receives whatever rows were read before it,
            // possibly none.
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }
        return objectList;
    }
    /**
     * Counts distinct mailboxes or distinct users holding permissions for the given filters,
     * across both permission tables. "inherit", "deny" and "rights" each accept the string "null"
     * to skip that filter. An objectType other than "Mailboxes" or "Users" leaves the result set
     * null; the resulting exception is caught and 0 is returned.
     */
    public static long getMailboxObjectCount(Long orgId, String mailboxId, String userName, String domainName, String rights, String objectType, String inherit, String deny) throws Exception {
        long count = 0;
        Long RightsID = 0L;
        String sqlQuery = "";

        // The literal string "null", not a Java null, means "no rights filter". Otherwise the name
        // is mapped to its RIGHTS_ID. If several rows match, the last one read wins. If none
        // match, RightsID stays 0 and the filter still runs with 0.
        if (!rights.equalsIgnoreCase("null")) {
            DataObject dataObject = DataAccess.get("MailboxRights", new Criteria(Column.getColumn("MailboxRights", "RIGHTS"), rights, 0));
            Iterator it1 = dataObject.getRows("MailboxRights");
            while (it1.hasNext()) {
                Row r = (Row) it1.next();
                RightsID = (Long) r.get("RIGHTS_ID");
            }
        }
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            if (objectType.equalsIgnoreCase("Mailboxes")) {
                // The loop below binds one value for each element of "data", so its length must
                // equal the number of placeholders in "sqlString".
                HashMap queryMap = CommonUtil.getPreparedStatementInQuery(mailboxId);
                String sqlParams = queryMap.get("sqlString").toString();
                String[] dataArray = (String[]) queryMap.get("data");
                // The UNION merges both permission tables and drops duplicate rows, so a
                // permission stored in both tables is counted once.
                StringBuffer sqlBuf = new StringBuffer("SELECT Count(DISTINCT Mailbox.MAILBOX_ALIAS_NAME) FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.RIGHTS_ID,MAILBOXPERMISSION.IS_INHERITED,MAILBOXPERMISSION.DENY,MAILBOXPERMISSION.ORG_ID,MAILBOXPERMISSION.SERVER_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.RIGHTS_ID,MAILBOXADPERMISSION.IS_INHERITED,MAILBOXADPERMISSION.DENY,MAILBOXADPERMISSION.ORG_ID,MAILBOXADPERMISSION.SERVER_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=? AND MailboxPermission.DOMAIN_NAME LIKE ? AND MailboxPermission.USER_MAILBOXPERMISSION LIKE ? AND MailboxPermission.MAILBOX_ID IN (" + sqlParams + ")");
                if (!inherit.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=?");
                }
                if (!deny.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=?");
                }
                if (!rights.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=?");
                }
                sqlQuery = sqlBuf.toString();
                String dbServer = CommonUtil.getDBServerName();
                if (dbServer.equals("mssql")) {
                    // SQL Server treats DENY as a reserved word, so every DENY column reference is
                    // bracketed before the statement is prepared.
                    sqlQuery = sqlQuery.replaceAll(".DENY", ".[DENY]");
                }
                preparedStatement = connection.prepareStatement(sqlQuery);
                preparedStatement.setLong(1, orgId);
                preparedStatement.setString(2, domainName);
                preparedStatement.setString(3, userName);
                // Binding order must follow the order the placeholders were appended: org, domain,
                // user, the IN values, then inherit, deny and rights only when each is present.
                // Reordering either side shifts every later value.
                int paramsIndex = 4;
                for (int i = 0; i < dataArray.length; i++) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(dataArray[i]));
                    paramsIndex++;
                }
                if (!inherit.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(inherit));
                    paramsIndex++;
                }
                if (!deny.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(deny));
                    paramsIndex++;
                }
                if (!rights.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, RightsID);
                    paramsIndex++;
                }
                resultSet = preparedStatement.executeQuery();
            } else if (objectType.equalsIgnoreCase("Users")) {
                HashMap queryMap = CommonUtil.getPreparedStatementInQuery(mailboxId);
                String sqlParams = queryMap.get("sqlString").toString();
                String[] checkedValues = (String[]) queryMap.get("data");
                StringBuffer sqlBuf = new StringBuffer("SELECT Count(DISTINCT MailboxPermission.USER_MAILBOXPERMISSION) FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.RIGHTS_ID,MAILBOXPERMISSION.IS_INHERITED,MAILBOXPERMISSION.DENY,MAILBOXPERMISSION.ORG_ID,MAILBOXPERMISSION.SERVER_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.RIGHTS_ID,MAILBOXADPERMISSION.IS_INHERITED,MAILBOXADPERMISSION.DENY,MAILBOXADPERMISSION.ORG_ID,MAILBOXADPERMISSION.SERVER_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=? AND MailboxPermission.DOMAIN_NAME LIKE ?  AND Mailbox.MAILBOX_ALIAS_NAME LIKE ? AND MailboxPermission.USER_MAILBOXPERMISSION IN (" + sqlParams + ")");
                if (!inherit.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=?");
                }
                if (!deny.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=?");
                }
                if (!rights.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=?");
                }
                sqlQuery = sqlBuf.toString();
                String dbServer = CommonUtil.getDBServerName();
                if (dbServer.equals("mssql")) {
                    // SQL Server treats DENY as a reserved word, so the column is bracketed.
                    sqlQuery = sqlQuery.replaceAll(".DENY", ".[DENY]");
                }
                preparedStatement = connection.prepareStatement(sqlQuery);
                preparedStatement.setLong(1, orgId);
                preparedStatement.setString(2, domainName);
                preparedStatement.setString(3, userName);
                // Binding order matches the placeholder order: org, domain, user, the IN values,
                // then the optional inherit, deny and rights filters.
                int paramsIndex = 4;
                for (int i = 0; i < checkedValues.length; i++) {
                    if (checkedValues[i].contains("'")) {
                        checkedValues[i] = checkedValues[i].replaceAll("'", "''");
                    }
                    preparedStatement.setString(paramsIndex, checkedValues[i]);
                    paramsIndex++;
                }
                if (!inherit.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(inherit));
                    paramsIndex++;
                }
                if (!deny.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, Long.parseLong(deny));
                    paramsIndex++;
                }
                if (!rights.equalsIgnoreCase("null")) {
                    preparedStatement.setLong(paramsIndex, RightsID);
                    paramsIndex++;
                }
                resultSet = preparedStatement.executeQuery();
            }
            // COUNT returns a single row, so the loop adds exactly one value. A query that fails
            // leaves the count at 0.
            while (resultSet.next()) {
                count = count + resultSet.getInt(1);
            }
            EmpUtil.emplog(2, "ObjectUtil : getObjectCount: SQL Count Query : " + sqlQuery);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(resultSet, preparedStatement, connection);
        }
        EmpUtil.emplog(2, "ObjectUtil : getObjectCount: Count : " + count);
        return count;
    }

    /**
     * Lists the distinct mailbox alias names or user names matching the same filters as
     * getMailboxObjectCount, sorted ascending. Each entry holds a single "Name" key. Any failure
     * after the connection is opened is printed, and the rows read so far are returned.
     */
    public static List<Map<String, Object>> getMailboxObjectList(Long orgId, String mailboxId, String userName, String domainName, String rights, String objectType, String inherit, String deny) throws Exception {
        List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        String sqlQuery = "";
        Long RightsID = 0L;
        // The connection is taken outside the try, so a failure to get one propagates to the
        // caller instead of being printed.
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        try {
            if (!rights.equalsIgnoreCase("null")) {
                DataObject dataObject = DataAccess.get("MailboxRights", new Criteria(Column.getColumn("MailboxRights", "RIGHTS"), rights, 0));
                Iterator it1 = dataObject.getRows("MailboxRights");
                while (it1.hasNext()) {
                    Row r = (Row) it1.next();
                    RightsID = (Long) r.get("RIGHTS_ID");
                }
            }
            if (objectType.equalsIgnoreCase("Mailboxes")) {
                // Any selection containing "All" is replaced by the id list from getMailboxIds
                // before placeholders are built.
                if (mailboxId.contains("All")) {
                    mailboxId = getMailboxIds(orgId, mailboxId, false);
                }
                StringBuffer sqlBuf = new StringBuffer("SELECT DISTINCT Mailbox.MAILBOX_ALIAS_NAME FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.RIGHTS_ID,MAILBOXPERMISSION.IS_INHERITED,MAILBOXPERMISSION.DENY,MAILBOXPERMISSION.ORG_ID,MAILBOXPERMISSION.SERVER_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.RIGHTS_ID,MAILBOXADPERMISSION.IS_INHERITED,MAILBOXADPERMISSION.DENY,MAILBOXADPERMISSION.ORG_ID,MAILBOXADPERMISSION.SERVER_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID= ?  AND MailboxPermission.DOMAIN_NAME LIKE ? AND MailboxPermission.USER_MAILBOXPERMISSION LIKE ? AND MailboxPermission.MAILBOX_ID IN (");
                // One placeholder per comma-separated id, so "3,7,9" becomes "IN (?,?,?)".
                String[] ids = mailboxId.split(",");
                int i = 0;
                for (i = 0; i < ids.length; i++) {
                    if (i != 0) {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append("?");
                }
                sqlBuf = sqlBuf.append(")");
                if (!inherit.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED=?");
                }
                if (!deny.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=?");
                }
                if (!rights.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=?");
                }
                sqlBuf = sqlBuf.append(" ORDER BY MAILBOX_ALIAS_NAME ASC");
                sqlQuery = sqlBuf.toString();
            } else if (objectType.equalsIgnoreCase("Users")) {
                // The values are joined back into one comma-separated string so that the shared
                // binding code below can split it the same way as the mailbox ids.
                String[] checkedValues = mailboxId.split(",");
                mailboxId = "";
                for (int i = 0; i < checkedValues.length; i++) {
                    if (checkedValues[i].contains("'")) {
                        checkedValues[i] = checkedValues[i].replaceAll("'", "''");
                    }
                    mailboxId = mailboxId + checkedValues[i];
                    if (i != checkedValues.length - 1) {
                        mailboxId = mailboxId + ",";
                    }
                }
                StringBuffer sqlBuf = new StringBuffer("SELECT DISTINCT MailboxPermission.USER_MAILBOXPERMISSION FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.DOMAIN_NAME,MAILBOXPERMISSION.USER_MAILBOXPERMISSION,MAILBOXPERMISSION.RIGHTS_ID,MAILBOXPERMISSION.IS_INHERITED,MAILBOXPERMISSION.DENY,MAILBOXPERMISSION.ORG_ID,MAILBOXPERMISSION.SERVER_ID FROM MAILBOXPERMISSION UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.DOMAIN_NAME,MAILBOXADPERMISSION.USER_MAILBOXPERMISSION,MAILBOXADPERMISSION.RIGHTS_ID,MAILBOXADPERMISSION.IS_INHERITED,MAILBOXADPERMISSION.DENY,MAILBOXADPERMISSION.ORG_ID,MAILBOXADPERMISSION.SERVER_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.ORG_ID=? AND MailboxPermission.DOMAIN_NAME LIKE ?  AND Mailbox.MAILBOX_ALIAS_NAME LIKE ? AND MailboxPermission.USER_MAILBOXPERMISSION IN ( ");
                String[] ids = mailboxId.split(",");
                int i = 0;
                for (i = 0; i < ids.length; i++) {
                    if (i != 0) {
                        sqlBuf.append(",");
                    }
                    sqlBuf.append("?");
                }
                sqlBuf = sqlBuf.append(")");
                if (!inherit.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.IS_INHERITED= ?");
                }
                if (!deny.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.DENY=?");
                }
                if (!rights.equalsIgnoreCase("null")) {
                    sqlBuf = sqlBuf.append(" AND MailboxPermission.RIGHTS_ID=?");
                }
                sqlBuf = sqlBuf.append(" ORDER BY USER_MAILBOXPERMISSION ASC");
                sqlQuery = sqlBuf.toString();
            }
            String dbServer = CommonUtil.getDBServerName();
            if (dbServer.equals("mssql")) {
                // SQL Server treats DENY as a reserved word, so the column is bracketed for both
                // query shapes.
                sqlQuery = sqlQuery.replaceAll(".DENY", ".[DENY]");
            }
            EmpUtil.emplog(2, "ObjectUtil : getObjectList: SQL Count Query : " + sqlQuery);
            preparedStatement = connection.prepareStatement(sqlQuery);
            int i = 1;
            // The ids are split again at binding time and must give the same count as the split
            // that built the placeholders. Otherwise the statement has unbound or extra
            // parameters.
            String[] ids = mailboxId.split(",");
            preparedStatement.setObject(i++, orgId);
            preparedStatement.setObject(i++, domainName);
            preparedStatement.setObject(i++, userName);
            for (int j = 0; j < ids.length; j++) {
                if (objectType.equalsIgnoreCase("Mailboxes")) {
                    // Mailbox ids must be numeric. A non-numeric id throws, the exception is
                    // caught, and an empty list is returned.
                    preparedStatement.setLong(i++, Long.parseLong(ids[j]));
                } else {
                    preparedStatement.setObject(i++, ids[j]);
                }
            }
            if (!inherit.equalsIgnoreCase("null")) {
                // Here inherit and deny must parse as int. The count method parses the same
                // strings as long.
                preparedStatement.setObject(i++, Integer.parseInt(inherit));
            }
            if (!deny.equalsIgnoreCase("null")) {
                preparedStatement.setObject(i++, Integer.parseInt(deny));
            }
            if (!rights.equalsIgnoreCase("null")) {
                // RightsID is 0 when no MailboxRights row matched the given name.
                preparedStatement.setObject(i++, Long.parseLong(String.valueOf(RightsID)));
            }
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Map<String, Object> objectMap = new HashMap<String, Object>();
                objectMap.put("Name", resultSet.getString(1));
                objectList.add(objectMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(resultSet, preparedStatement, connection);
        }
        return objectList;
    }

    /**
     * Returns the number of external domains, optionally filtered by a name pattern, or 0 if the
     * query fails.
     */
    public static long getExternalDomainListCount(String searchPattern) {
        Connection connection = null;
        DataSet dataSet = null;
        Long externalDomainCount = 0L;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));
            // The column name "*" with count() selects COUNT(*) over the table.
            sq.addSelectColumn(Column.getColumn(null, "*").count());
            if ((searchPattern != null) && (searchPattern != "")) {
                sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"), searchPattern, 12, false));
            }
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                // COUNT(*) yields one row, so this assignment runs once.
                externalDomainCount = Long.parseLong(dataSet.getValue(1).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }
        return externalDomainCount;
    }

}
