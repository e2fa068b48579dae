/*
 * Declares native entry points for an organization's mailboxes, users, groups, folders, servers
 * and stores, plus static helpers that read and write the persistence tables that such data is
 * stored in. getGCName resolves a domain's global catalog name through a join of Domains with
 * Organizations. setRow and setDeleted upsert rows into, and flag rows of, caller-supplied
 * DataObjects. The populate* and updateOrphanMailboxTable methods run aggregate SQL over a
 * separate JDBC connection, copy the counts into rows loaded through the persistence layer, and
 * commit each DataObject with update.
 */
package com.calvodex.erp.server.gathering.defaultgathering;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.Connector;
import com.calvodex.erp.server.gathering.Contact;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.gathering.MailEnabledUser;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.gathering.Organization;
import com.calvodex.erp.server.gathering.PublicFolder;
import com.calvodex.erp.server.gathering.VirtualServer;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;

/**
 * Holds no state; the instance method getDomainCredentials needs an instance, but every other
 * member is static.
 */
public class DefaultGatheringUtil {
	/**
	 * Each native method's body is supplied by a native library that must already be loaded before
	 * the first call, or the JVM throws UnsatisfiedLinkError; most take the organization name and
	 * a Properties bag of settings.
	 */
	static public native String getGC();

	static public native Properties validateOrg(String orgname, Properties prop);

	static public native Organization getDefaultGatheringInfo(String orgname, Properties prop);

	static public native List<Properties> getStoreSize(Properties prop, List<Properties> result);

	static public native Properties getVolumeSize(Properties prop, String server, String guid, String[] paths);

	static public native List<Mailbox> getMailboxes(String orgname, Properties prop);

	static public native List<Mailbox> searchMailboxes(String orgname, Properties prop, String serachText, NativeException e);

	static public native List<Mailbox> getExpirationDate(String orgname, Properties prop);

	static public native List<MailEnabledUser> getMailEnabledUsers(String orgname, Properties prop);

	static public native List<Contact> getContacts(String orgname, Properties prop);

	static public native List<DistributionGroup> getDistributionGroups(String orgname, Properties prop);

	static public native List<DistributionGroup> getDistributionMembers(String orgname, Properties prop);

	static public native List<PublicFolder> getPublicFolders(String orgname, Properties prop);

	static public native List<VirtualServer> getVirtualServers(String orgname, Properties prop);

	static public native List<Connector> getConnectors(String orgname, Properties prop);

	static public native List<Properties> getSystemObjects(String orgname, Properties prop);

	static public native List<Properties> getADUsers(String orgname, Properties prop);

	static public native List<Properties> getAllOUs(String orgname, Properties prop);

	static public native List<Properties> getRecipientPolicies(String orgname, Properties prop);

	static public native HashSet<String> getAllDepartments(String orgname, Properties prop);
	
	static public native ArrayList GetMailBoxRights(String orgName,String mailBoxDn, Properties prop);

	/**
	 * Builds the domain match on the NetBIOS name column and hands it to getGCName(Criteria), so
	 * both overloads share one join query.
	 */
	public static String getGCNameForNetBiosName(String domainNetBiosName) {
		String GC = null;
		Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainNetBiosName, QueryConstants.EQUAL, false);
		GC = getGCName(crit);
		return GC;
	}

	public static String getGCName(String domainName) {
		String GC = null;
		Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		GC = getGCName(crit);
		return GC;
	}

	/**
	 * Returns the GLOBAL_CATALOG of the first Organizations row that joins a Domains row
	 * satisfying crit; any exception is printed and the method returns null.
	 */
	public static String getGCName(Criteria crit) {
		String GC = null;
		try {
			Table table = Table.getTable("Domains");
			SelectQuery sq = new SelectQueryImpl(table);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			// The caller's criteria is ANDed into the join condition itself, so only Organizations
			// rows linked to a matching domain are fetched.
			Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), Column.getColumn("Organizations", "ORG_ID"), QueryConstants.EQUAL);
			c = c.and(crit);
			Join join1 = new Join("Domains", "Organizations", c, Join.INNER_JOIN);
			sq.addJoin(join1);
			DataObject dao = CommonUtil.getPersistence().get(sq);
			Row rw = dao.getRow("Organizations");
			GC = (String) rw.get("GLOBAL_CATALOG");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return GC;
	}

	/**
	 * Returns DOMAIN_NAME always, and USER_NAME plus PASSWORD only when the stored user name is
	 * non-null; on any failure the Properties returned may be empty or partly filled.
	 */
	public Properties getDomainCredentials(Long credentialId) {
		Properties domainCredentials = new Properties();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("CREDENTIALS", new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
			Row credentialsRow = dataObject.getFirstRow("CREDENTIALS");
			domainCredentials.put("DOMAIN_NAME", (String) credentialsRow.get("DOMAIN_NAME"));
			// Properties rejects null values, so the user name is checked before both entries are
			// put; a null PASSWORD with a non-null user would still throw, and that exception is
			// caught below.
			if (credentialsRow.get("USER_NAME") != null) {
				domainCredentials.put("USER_NAME", (String) credentialsRow.get("USER_NAME"));
				domainCredentials.put("PASSWORD", (String) credentialsRow.get("PASSWORD"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainCredentials;
	}

	// Marks every row whose TIMESTAMP differs from the given date as deleted.
	public static DataObject setDeleted(DataObject dao, String tableName, java.sql.Timestamp date) throws Exception {
		Criteria c = new Criteria(Column.getColumn(tableName, "TIMESTAMP"), date, QueryConstants.NOT_EQUAL);
		Iterator<Row> it = dao.getRows(tableName, c);
		while (it.hasNext()) {
			Row r = it.next();
			r.set("DELETED", true);
			dao.updateRow(r);
		}
		return dao;
	}

	/**
	 * Upserts a row; columns and values are parallel arrays, and values must be at least as long
	 * as columns. The match key depends on tableName: an existing row is changed in dao with
	 * updateRow, while a new row is added to writableDao.
	 */
	public static Row setRow(DataObject writableDao, DataObject dao, String tableName, String[] columns, Object[] values) throws Exception {
		Row rw = null;
		// Daily private-store rows match on columns[1] and columns[2], then the loop picks the row
		// whose columns[0] timestamp equals values[0]; with rows at timestamps T1 and T2 and
		// values[0] equal to T2, the second row is chosen.
		if (tableName.equals("PrivateStoresDaily")) {
			Criteria c = new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL);
			Criteria c1 = new Criteria(Column.getColumn(tableName, columns[2]), values[2], QueryConstants.EQUAL);
			c = c.and(c1);
			Iterator<Row> it = dao.getRows(tableName, c);
			while (it.hasNext()) {
				rw = it.next();
				if (values[0].equals((java.sql.Timestamp) rw.get(columns[0]))) {
					break;
				}
				// Clearing rw after each non-match leaves it null when the loop ends without a
				// break, which sends control to the insert branch.
				rw = null;
			}
		} else if (tableName.equals("PublicStoresDaily")) {
			Criteria c = new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL);
			Iterator<Row> it = dao.getRows(tableName, c);
			while (it.hasNext()) {
				rw = it.next();
				if (values[0].equals((java.sql.Timestamp) rw.get(columns[0]))) {
					break;
				}
				rw = null;
			}
		} else if (tableName.equals("DistributionMembers")) {
			Criteria c1 = new Criteria(Column.getColumn(tableName, columns[0]), values[0], QueryConstants.EQUAL, false);
			Criteria c2 = new Criteria(Column.getColumn(tableName, columns[4]), values[4], QueryConstants.EQUAL, false);
			Criteria c = c1.and(c2);
			rw = dao.getRow(tableName, c);
		} else if (tableName.equals("PrivateStoreServerMap")) {
			Criteria c1 = new Criteria(Column.getColumn(tableName, columns[0]), values[0], QueryConstants.EQUAL, false);
			Criteria c2 = new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL, false);
			Criteria c = c1.and(c2);
			rw = dao.getRow(tableName, c);
		} else if (!tableName.equals("CREDENTIALS")) {
			Criteria c = new Criteria(Column.getColumn(tableName, columns[0]), values[0], QueryConstants.EQUAL, false);
			rw = dao.getRow(tableName, c);
		}
		// The new row gets every column/value pair before findRow, so the duplicate check compares
		// the fully built row against writableDao.
		if (rw == null) {
			rw = new Row(tableName);
			for (int i = 0; i < columns.length; i++) {
				rw.set(columns[i], values[i]);
			}
			// When an equal row already exists, nothing is added: only the table name and row are
			// logged at level 2, and the row, which is in neither DataObject, is returned.
			if (writableDao.findRow(rw) == null)
				writableDao.addRow(rw);
			else {
				EmpUtil.emplog(2, "Duplicate Entry found for Database Copies field for Mailbox Database");
				EmpUtil.emplog(2, "TableName :: " + tableName);
				EmpUtil.emplog(2, "Row ::" + rw);
			}
		} else {
			for (int i = 0; i < columns.length; i++) {
				rw.set(columns[i], values[i]);
			}
			// The update is staged in dao only; the caller must still pass dao to
			// Persistence.update to commit it.
			dao.updateRow(rw);
		}
		return rw;
	}

	/**
	 * Copies the pairs into rw without marking it updated in any DataObject, so the caller must
	 * call updateRow itself.
	 */
	public static void setColumn(Row rw, String[] columns, Object[] values) {
		for (int i = 0; i < columns.length; i++) {
			rw.set(columns[i], values[i]);
		}
	}

	/**
	 * Writes SERVER_COUNT into RoutingGroups and DatabaseAvailGroups rows from counts of
	 * non-deleted Servers. Groups absent from the count result keep whatever SERVER_COUNT they
	 * already had, since nothing is reset first.
	 */
	public static void populateServerCount() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		DataObject dao = null;

		Criteria c = null;

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			dao = per.get("RoutingGroups", c);
			// A null criteria passed to per.get above fetches RoutingGroups without a filter; each
			// result row then gives one group's count, for example three live servers with
			// ROUTE_ID 5 yield SERVER_COUNT 3 on that group.
			String sqlQuery = "SELECT COUNT(*) as SERVER_COUNT,ROUTE_ID FROM Servers WHERE DELETED = 0 GROUP BY ROUTE_ID";
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			while (resultSet.next()) {
				c = new Criteria(Column.getColumn("RoutingGroups", "ROUTE_ID"), resultSet.getObject("ROUTE_ID"), QueryConstants.EQUAL);
				Row r = dao.getRow("RoutingGroups", c);
				if (r != null) {
					r.set("SERVER_COUNT", resultSet.getObject("SERVER_COUNT"));
					dao.updateRow(r);
				}
			}

			per.update(dao);
			c = null;
			// Routing group counts are committed before DAG counts are computed, so a failure in
			// the DAG step leaves the routing counts saved.
			DataObject DAGDataObject = per.get("DatabaseAvailGroups", c);
			if (DAGDataObject != null) {
				sqlQuery = "SELECT COUNT(*) as SERVER_COUNT,DAG_ID FROM Servers WHERE DELETED = 0 GROUP BY DAG_ID";
				// Reusing the Statement closes the previous ResultSet under JDBC rules, so the
				// resultSet variable only ever holds one open result for the finally block.
				resultSet = statement.executeQuery(sqlQuery);
				while (resultSet.next()) {
					c = new Criteria(Column.getColumn("DatabaseAvailGroups", "DAG_ID"), resultSet.getObject("DAG_ID"), QueryConstants.EQUAL);
					Row r = DAGDataObject.getRow("DatabaseAvailGroups", c);
					if (r != null) {
						r.set("SERVER_COUNT", resultSet.getObject("SERVER_COUNT"));
						DAGDataObject.updateRow(r);
					}
				}
				per.update(DAGDataObject);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recomputes PRIVATE_STORE_COUNT and PUBLIC_STORE_COUNT on every Servers row from non-deleted
	 * PrivateStores and PublicStores, committing both in one update at the end.
	 */
	public static void populateStoresCount() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		DataObject dao = null;
		Criteria c = null;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			dao = per.get("Servers", c);
			// Both counts are cleared to null first, so a server with no live stores ends with
			// null instead of a stale value from an earlier run.
			Iterator<Row> it = dao.getRows("Servers", (Criteria) null);
			while (it.hasNext()) {
				Row r = it.next();
				r.set("PRIVATE_STORE_COUNT", null);
				r.set("PUBLIC_STORE_COUNT", null);
				dao.updateRow(r);
			}
			String sqlQuery = "SELECT COUNT(*) as PRIVATE_STORE_COUNT,SERVER_ID FROM PrivateStores WHERE DELETED = 0 GROUP BY SERVER_ID";
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			while (resultSet.next()) {
				c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), resultSet.getObject("SERVER_ID"), QueryConstants.EQUAL);
				Row r = dao.getRow("Servers", c);
				if (r != null) {
					// The cast requires the driver to return COUNT(*) as a Long; a zero count is
					// stored as null, the same as a server without stores, and others are narrowed
					// to int.
					Long count = (Long) resultSet.getObject("PRIVATE_STORE_COUNT");
					if (count == 0) {
						r.set("PRIVATE_STORE_COUNT", null);
					} else {
						r.set("PRIVATE_STORE_COUNT", count.intValue());
					}
					dao.updateRow(r);
				}
			}
			sqlQuery = "SELECT COUNT(*) as PUBLIC_STORE_COUNT,SERVER_ID FROM PublicStores WHERE DELETED = 0 GROUP BY SERVER_ID";
			resultSet = statement.executeQuery(sqlQuery);
			while (resultSet.next()) {
				// As with private stores, servers absent from this result keep the null
				// PUBLIC_STORE_COUNT set above.
				c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), resultSet.getObject("SERVER_ID"), QueryConstants.EQUAL);
				Row r = dao.getRow("Servers", c);
				if (r != null) {
					Long count = (Long) resultSet.getObject("PUBLIC_STORE_COUNT");
					if (count == 0) {
						r.set("PUBLIC_STORE_COUNT", null);
					} else {
						r.set("PUBLIC_STORE_COUNT", count.intValue());
					}
					dao.updateRow(r);
				}
			}
			per.update(dao);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * For each OrphanMailboxes row whose LEGACY_EXCHANGE_DN matches a non-deleted Mailbox, copies
	 * last-logon data onto the mailbox, writes COUNT and SIZE into that mailbox's MailboxDaily row
	 * for the day, then deletes the orphan rows.
	 */
	public static void updateOrphanMailboxTable() throws Exception {
		// The connection and statement are opened before the try, so an exception from these two
		// calls escapes before the finally block is set up.
		Connection connection = RelationalAPI.getInstance().getConnection();
		Statement statement = connection.createStatement();
		ResultSet rs = null;
		Persistence persistence = CommonUtil.getPersistence();
		try {
			rs = statement.executeQuery("select OrphanMailboxes.LEGACY_EXCHANGE_DN as LEGACY_EXCHANGE_DN, OrphanMailboxes.DISPLAY_NAME as DISPLAY_NAME, OrphanMailboxes.COUNT as COUNT, OrphanMailboxes.SIZE as SIZE, OrphanMailboxes.LAST_LOGON_USER as LAST_LOGON_USER, OrphanMailboxes.LAST_LOGON_TIME as LAST_LOGON_TIME, OrphanMailboxes.TIMESTAMP as TIMESTAMP, Mailbox.MAILBOX_ID as MAILBOX_ID from OrphanMailboxes inner join Mailbox on ((OrphanMailboxes.LEGACY_EXCHANGE_DN=Mailbox.LEGACY_EXCHANGE_DN) AND (Mailbox.DELETED=false))");
			SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// The digits in this pattern are literal text, so only the date part varies and the
			// result is midnight GMT of the orphan's TIMESTAMP; Timestamp.valueOf then reads that
			// text in the JVM default zone to key MailboxDaily.DATE.
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd 00:00:00.000");
			dateFormat1.setTimeZone(new SimpleTimeZone(0, "GMT"));
			dateFormat2.setTimeZone(new SimpleTimeZone(0, "GMT"));
			while (rs.next()) {
				java.sql.Timestamp temp = rs.getTimestamp("TIMESTAMP");
				// currentDate is used both to look up the existing daily row and to stamp a new
				// one, so both paths agree on the key.
				String currentDate = dateFormat2.format(temp);
				DataObject mailboxDO = persistence.get("Mailbox", new Criteria(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"), rs.getString("LEGACY_EXCHANGE_DN"), QueryConstants.EQUAL, false));
				Criteria criteria1 = new Criteria(Column.getColumn("MailboxDaily", "MAILBOX_ID"), rs.getLong("MAILBOX_ID"), QueryConstants.EQUAL);
				Criteria criteria2 = new Criteria(Column.getColumn("MailboxDaily", "DATE"), java.sql.Timestamp.valueOf(currentDate), QueryConstants.EQUAL);
				DataObject mailboxDailyDO = persistence.get("MailboxDaily", criteria1.and(criteria2));
				Row mailboxRow=null;
				// Only the first Mailbox row with that DN is updated; the lookup here does not
				// filter on DELETED.
				if (mailboxDO.size("Mailbox") > 0) {
					mailboxRow = mailboxDO.getFirstRow("Mailbox");
				}
				Row mailboxDailyRow = null;
				if (mailboxDailyDO.size("MailboxDaily") > 0) {
					mailboxDailyRow = mailboxDailyDO.getFirstRow("MailboxDaily");
				}
				if (mailboxRow != null) {
					// LAST_LOGON_TIME is formatted in GMT and parsed back, giving a Timestamp
					// whose wall-clock text is the GMT time.
					if(rs.getTimestamp("LAST_LOGON_TIME") != null && rs.getString("LAST_LOGON_USER") != null){
						String currentTimeStamp = dateFormat1.format(rs.getTimestamp("LAST_LOGON_TIME"));
						mailboxRow.set("LAST_LOGON_USER", rs.getString("LAST_LOGON_USER"));
						mailboxRow.set("LAST_LOGON_TIME", java.sql.Timestamp.valueOf(currentTimeStamp));
						mailboxDO.updateRow(mailboxRow);
					}
					else if(rs.getString("LAST_LOGON_USER") != null){
						mailboxRow.set("LAST_LOGON_USER", rs.getString("LAST_LOGON_USER"));
						mailboxDO.updateRow(mailboxRow);
					}
				}
				// Exactly one MailboxDaily row per mailbox and day results: an existing one is
				// overwritten, otherwise a new one is added.
				if (mailboxDailyRow != null) {
					mailboxDailyRow.set("COUNT", rs.getLong("COUNT"));
					mailboxDailyRow.set("SIZE", rs.getLong("SIZE"));
					mailboxDailyDO.updateRow(mailboxDailyRow);
				} else {
					Row mailboxDailyNewRow = new Row("MailboxDaily");
					mailboxDailyNewRow.set("DATE", java.sql.Timestamp.valueOf(currentDate));
					mailboxDailyNewRow.set("MAILBOX_ID", rs.getLong("MAILBOX_ID"));
					mailboxDailyNewRow.set("COUNT", rs.getLong("COUNT"));
					mailboxDailyNewRow.set("SIZE", rs.getLong("SIZE"));
					mailboxDailyDO.addRow(mailboxDailyNewRow);
				}
				// Each orphan is committed on its own, so an exception part way through leaves
				// earlier orphans already applied and removed before it is rethrown.
				persistence.update(mailboxDO);
				persistence.update(mailboxDailyDO);
				// Deleting every OrphanMailboxes row with this DN keeps a later run from applying
				// the same data again.
				persistence.delete( new Criteria(Column.getColumn("OrphanMailboxes", "LEGACY_EXCHANGE_DN"),rs.getString("LEGACY_EXCHANGE_DN"), QueryConstants.EQUAL));
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * Refreshes MAILBOX_COUNT on the organization's Servers rows, on the PrivateStoresDaily rows
	 * for date, and on its OrganizationSummary row, from counts of non-deleted Mailbox rows.
	 */
	public static void populateMailboxCount(Long orgId, java.sql.Timestamp date) throws Exception {
		Persistence per = CommonUtil.getPersistence();
		DataObject dao = null;
		Criteria c = null;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
			dao = per.get("Servers", c);
			// Each server of orgId starts at 0 so servers without mailboxes do not keep an old
			// count; the reset is staged in dao with the counts below.
			Iterator<Row> it = dao.getRows("Servers", (Criteria) null);
			while (it.hasNext()) {
				Row r = it.next();
				r.set("MAILBOX_COUNT", 0L);
				dao.updateRow(r);
			}
			// Counts are grouped over all servers, but only SERVER_IDs present in dao, those of
			// orgId, are matched and updated.
			String sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT,SERVER_ID FROM Mailbox WHERE DELETED = 0 GROUP BY SERVER_ID";
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			// per.update runs only if at least one server row got a count from the result set.
			boolean updateDao = false;
			while (resultSet.next()) {
				c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), resultSet.getObject("SERVER_ID"), QueryConstants.EQUAL);
				Row r = dao.getRow("Servers", c);
				if (r != null) {
					r.set("MAILBOX_COUNT", resultSet.getObject("MAILBOX_COUNT"));
					dao.updateRow(r);
					updateDao = true;
				}
			}
			if (updateDao)
				per.update(dao);
			// Daily store rows for date are cleared to null before counting, so stores without
			// live mailboxes end with null.
			c = new Criteria(Column.getColumn("PrivateStoresDaily", "DATE"), date, QueryConstants.EQUAL);
			dao = per.get("PrivateStoresDaily", c);
			Iterator<Row> it1 = dao.getRows("PrivateStoresDaily", (Criteria) null);
			while (it1.hasNext()) {
				Row r = it1.next();
				r.set("MAILBOX_COUNT", null);
				dao.updateRow(r);
			}
			updateDao = false;
			// Each count row carries its store and server ids; only the daily row matching both
			// for date receives the count.
			sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT,PRIVATE_STORE_ID,SERVER_ID FROM Mailbox WHERE DELETED = 0 GROUP BY PRIVATE_STORE_ID";
			resultSet = statement.executeQuery(sqlQuery);
			while (resultSet.next()) {
				c = new Criteria(Column.getColumn("PrivateStoresDaily", "PRIVATE_STORE_ID"), resultSet.getObject("PRIVATE_STORE_ID"), QueryConstants.EQUAL);
				Criteria c1 = new Criteria(Column.getColumn("PrivateStoresDaily", "SERVER_ID"), resultSet.getObject("SERVER_ID"), QueryConstants.EQUAL);
				c = c.and(c1);
				Row r = dao.getRow("PrivateStoresDaily", c);
				if (r != null) {
					r.set("MAILBOX_COUNT", resultSet.getObject("MAILBOX_COUNT"));
					dao.updateRow(r);
					updateDao = true;
				}
			}
			if (updateDao)
				per.update(dao);
			c = null;
			dao = per.get("OrganizationSummary", c);
			// COUNT without GROUP BY returns one row, so the loop below runs once, for the row
			// with ORG_ID equal to orgId.
			sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT FROM Mailbox INNER JOIN Servers ON Mailbox.SERVER_ID=Servers.SERVER_ID WHERE Mailbox.DELETED = 0 AND Servers.ORG_ID=" + orgId;
			resultSet = statement.executeQuery(sqlQuery);
			while (resultSet.next()) {
				c = new Criteria(Column.getColumn("OrganizationSummary", "ORG_ID"), orgId, QueryConstants.EQUAL);
				Row r = dao.getRow("OrganizationSummary", c);
				if (r != null) {
					r.set("MAILBOX_COUNT", resultSet.getObject("MAILBOX_COUNT"));
					dao.updateRow(r);
				}
			}
			per.update(dao);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
