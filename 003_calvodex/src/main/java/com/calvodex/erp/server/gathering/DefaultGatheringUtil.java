/*
 * Collects directory and mail-server data through native methods and writes it into persistence
 * tables scoped to one organization. startGCDiscovery finds a global catalog with getGC, validates
 * and stores the organization through validateOrganization, and passes the instance to
 * EmpUtil.invokeDefaultGathering. defaultGathering runs organizationGathering and then a fixed
 * sequence of per-object gatherers. Each step loads the current rows into a DataObject and passes
 * every gathered item through setRow, which updates a matching row in place or queues a new row in
 * a separate WritableDataObject; most steps then call setDeleted with the run stamp and persist
 * both objects. Instance fields carry the state shared between steps: gc and domainCredentials
 * feed the native calls, orgId scopes the queries, and date and dateTime stamp the rows written.
 */
package com.calvodex.erp.server.gathering;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.SchedulerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SimpleTimeZone;

public class DefaultGatheringUtil
{
	/**
	 * Loads the native library when the class is first initialized. If the library cannot be
	 * found, the JVM throws UnsatisfiedLinkError at that point, so neither the static methods nor
	 * any instance can be used.
	 */
	static 
	{
		System.loadLibrary("CalvoDexExDataGathering");
	}
	
	/**
	 * Server name passed to the native gatherers. It is set by populatedomainDetails, getGCName or
	 * the result of getGC, and is written as GLOBAL_CATALOG when populateOrganizationDetails adds
	 * an organization.
	 */
	private String gc;
	/**
	 * Last DOMAIN_NAME read in accountExpirationDateGathering. That method passes it to the native
	 * expiration lookup one domain at a time.
	 */
	private String domainname;
	/**
	 * Day key for the daily tables (PrivateStoresDaily, PublicStoresDaily, ServersDaily).
	 * organizationGathering sets it once from the shifted clock passed through TimeUtil.setZero,
	 * so every daily row written in a run carries the same DATE value.
	 */
	private Timestamp date;
	/**
	 * Run stamp written into each upserted row's TIMESTAMP and then passed to setDeleted.
	 * organizationGathering sets it once for all its populate steps, and most later gatherers
	 * reset it before their own native call.
	 */
	private Timestamp dateTime;
	/**
	 * ORG_ID of the organization being gathered. populateOrganizations sets it and
	 * groupMembersGathering looks it up by gc. Queries and rows written afterwards are filtered by
	 * it, so it must be set before the other populate and gathering steps run.
	 */
	private long orgId;
	/**
	 * Holds the keys USER_NAME, PASSWORD and DOMAIN_NAME. The password is held here as decrypted
	 * text; populateOrganizationDetails encrypts it only when storing it. The object is passed
	 * unchanged to every native method.
	 */
	private Properties domainCredentials = new Properties();
	/**
	 * Tree returned by getDefaultGatheringInfo: domains, then administrative groups with their
	 * routing groups, DAGs, servers, storage groups, stores and directly attached databases. Every
	 * populate step of organizationGathering reads it, as does populateOrgSummary, which then sets
	 * it to null.
	 */
	private Organization organization;
	/**
	 * Scratch list shared by the mailbox steps. Each step fills it from its own native call and
	 * sets it to null after writing.
	 */
	private List<Mailbox> mailboxes;
	/**
	 * Distribution groups kept from groupGathering because populateOrgSummary counts them.
	 * populateOrgSummary and groupMembersGathering both set it to null afterwards.
	 */
	private List<DistributionGroup> groups;
	
	/**
	 * The Java side of these native methods only passes gc, domainCredentials or lists built from
	 * stored rows, and reads back Properties or model lists. The keys read later in this class
	 * (objectGUID, cn, distinguishedName, EDB_SIZE, TOTAL_VOLUME and so on) are the ones their
	 * results are expected to carry.
	 */
	public native String getGC();
	private native Properties validateOrg(String gc, Properties credentials);
	private native Organization getDefaultGatheringInfo(String gc, Properties credentials);
	/**
	 * Receives one Properties per store, as built in populateStoreSize. It returns entries from
	 * which the populate*StoreSize methods read STORE_ID, and for private stores also SERVER_ID,
	 * as Long values, plus EDB_SIZE and STM_SIZE as numeric strings.
	 */
	private native List<Properties> getStoreSize(Properties credentials, List<Properties> stores);
	/**
	 * Takes the distinct two-character drive prefixes of one server's store files.
	 * populateVolumeSize expects back either TOTAL_VOLUME and FREE_SPACE as numeric strings or an
	 * empty Properties.
	 */
	private native Properties getVolumeSize(Properties credentials, String serverName, String serverIp, String[] drives);
	private native List<Mailbox> getMailboxes(String gc, Properties credentials);
	private native List<Mailbox> getMailboxProps(String gc, Properties credentials);
	private native List<Mailbox> getExpirationDate(String domainName, Properties credentials);
	private native List<MailEnabledUser> getMailEnabledUsers(String gc, Properties credentials);
	private native List<Contact> getContacts(String gc, Properties credentials);
	private native List<DistributionGroup> getDistributionGroups(String gc, Properties credentials);
	private native List<DistributionGroup> getDistributionMembers(String gc, Properties credentials);
	private native List<PublicFolder> getPublicFolders(String gc, Properties credentials);
	private native List<VirtualServer> getVirtualServers(String gc, Properties credentials);
	private native List<Connector> getConnectors(String gc, Properties credentials);
	private native List<Properties> getSystemObjects(String gc, Properties credentials);
	public native List<Properties> getADUsers(String gc, Properties credentials);
	private native List<Properties> getAllOUs(String gc, Properties credentials);
	private native List<Properties> getRecipientPolicies(String gc, Properties credentials);
	
	/**
	 * Overwrites the three credential keys and gc on this instance, so every later native call
	 * uses them. Properties extends Hashtable, so a null userName, password or domainName throws
	 * NullPointerException here.
	 */
	public void populatedomainDetails(String userName, String password, String domainName, String globalCatalogServer) {
		domainCredentials.put("USER_NAME", userName);
		domainCredentials.put("PASSWORD", password);
		domainCredentials.put("DOMAIN_NAME", domainName);
		gc = globalCatalogServer;
	}
	
	/**
	 * Looks up the GLOBAL_CATALOG of the organization that owns domainName and caches it in gc.
	 */
	public String getGCName(String domainName) {
		try {			
			Table table = Table.getTable("Domains");
			SelectQuery sq = new SelectQueryImpl(table);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			// The criteria couples Domains.ORG_ID to Organizations.ORG_ID and filters on
			// DOMAIN_NAME. Fetching Organizations with it therefore selects the organization whose
			// domain carries that name.
			Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"),
					Column.getColumn("Organizations", "ORG_ID"),
					0);
			Criteria c1 = new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"),
					domainName, 0, false);
			c = c.and(c1);
			Join join1 = new Join("Domains", "Organizations", c,
					2);
			sq.addJoin(join1);
			DataObject dao = CommonUtil.getPersistence().get("Organizations", c);
			// If nothing matched, rw is null and the get call throws. The catch below prints the
			// error and leaves gc unchanged.
			Row rw = dao.getRow("Organizations");
			this.gc = (String) rw.get("GLOBAL_CATALOG");
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Returns gc even after a failure, so the caller receives whatever value the instance held
		// before, which may be null.
		return this.gc;
	}
	
	public long getOrganizationId() {		
		return orgId;
	}
	
	/**
	 * Fills domainCredentials from the CREDENTIALS row with the given id and decrypts the stored
	 * password. It returns the instance's own Properties, not a copy, so the native calls that
	 * follow use these values.
	 */
	public Properties getDomainCredentials(Long credentialId) {
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("CREDENTIALS",new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"),credentialId,0));
			// If no row has this id, the failure is caught below and the three keys keep whatever
			// values they held before.
			Row credentialsRow = dataObject.getFirstRow("CREDENTIALS");
			this.domainCredentials.put("DOMAIN_NAME", (String)credentialsRow.get("DOMAIN_NAME"));
			this.domainCredentials.put("USER_NAME", (String)credentialsRow.get("USER_NAME"));
			this.domainCredentials.put("PASSWORD", CommonUtil.getDecryptedString((String)credentialsRow.get("PASSWORD")));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainCredentials;
	}

	/**
	 * Runnable wrapper so discovery can run on its own thread. The boolean result of
	 * startGCDiscovery is dropped, so the outcome shows only in the log.
	 */
	public static class GetGC implements Runnable 
	{
		public void run() {
			EmpUtil.emplog(2, "Starting GC Discovery...");
			startGCDiscovery();
		}
	}
	
	
	
	/**
	 * Runs first-time setup: discovers the server through getGC, validates and stores the
	 * organization using the credentials held in EmpUtil's credential map, then runs the gathering
	 * through EmpUtil. On success it also creates the default schedules and records the collection
	 * time. Returns true only when invokeDefaultGathering reported success.
	 */
	public static boolean startGCDiscovery()
	{
		boolean status = false;
		try
		{
			DefaultGatheringUtil df = new DefaultGatheringUtil();
			EmpUtil.emplog(2, "Starting the native method to find GC...");
			// Writes the discovered name straight into the private field of the new instance;
			// every later native call made on df uses it.
			df.gc = df.getGC();
			EmpUtil.emplog(2, "Returning from the native method to find GC...");
			if (df.gc != null)
			{
				EmpUtil.emplog(2, "Global Catalog Server Discovered : " + df.gc);
				EmpUtil.emplog(2, "Successfully finished the GC Discovery...");
				Map<String,String> cred = EmpUtil.getInstance().getCredMap();
				// An empty map means no credentials were supplied, so validation is skipped and
				// the method returns false.
				if(!cred.isEmpty())
				{
					boolean ret = false;
					try
					{
						// With addOrganization set to true, a valid login also inserts the
						// CREDENTIALS and Organizations rows. The exceptions thrown for an invalid
						// or duplicate organization are only logged here, and ret stays false.
						ret = df.validateOrganization(cred.get("userName"), cred.get("pwd"), cred.get("domainName"), df.gc, true);
					}
					catch(Exception e)
					{
						EmpUtil.emplog(3,e.getMessage());
					}
					if(ret)
					{
						status = EmpUtil.getInstance().invokeDefaultGathering(df);
						
						if(status)
						{
							// getOrganizationId returns the orgId left on df by the gathering, so
							// the schedules and the collection time are recorded for that
							// organization.
							SchedulerUtil.createDefaultSchedules(df.getOrganizationId());
							Date today = new Date();
							Calendar cal = Calendar.getInstance();
							// Subtracting the zone and DST offsets turns the local clock into UTC
							// wall-clock fields. At UTC+05:30 the offset is 19,800,000 ms, so a
							// local 10:00:00 becomes 04:30:00. setNanos(0) then drops the fraction
							// of a second.
							int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
							Timestamp currentTime = new Timestamp(today.getTime() - offset);
							currentTime.setNanos(0);
							CommonUtil.setTaskCollectedTime("Essential Data Gathering", df.orgId, currentTime);
						}
					}
				}
				else
				{
					EmpUtil.emplog(3, "Unable to validate organization as credentials are empty...");
				}
			}
			else
			{
				EmpUtil.emplog(3, "Unable to Find a GC in the Forest");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// finally runs on every path. The stored credentials are cleared and the input file
			// under ..\conf, relative to the working directory, is removed whether discovery
			// succeeded, failed or threw.
			EmpUtil.getInstance().clearCredentialMap();
			File inputFile = new File("..\\conf\\erp_input.txt");
			if (inputFile.exists())
			{
				boolean success = inputFile.delete();
				if(success)
				{
					EmpUtil.emplog(2, "Input File Deleted.");
				}
				else
				{
					EmpUtil.emplog(3, "Unable to delete input file.");
				}
			}
		}
		return status;
	}

	/**
	 * Stores the credentials and gc on this instance and asks validateOrg for the organization
	 * object. Returns true when that object has an objectGUID; when addOrganization is set, the
	 * result of populateOrganizationDetails is returned instead. A null reply, or a reply without
	 * objectGUID, throws an Exception whose message is a dotted message key.
	 */
	public boolean validateOrganization(String userName, String pwd, String domainName, String gc,boolean addOrganization) throws Exception {
		EmpUtil.emplog(2, "Starting Organization Validation...");
		boolean status = false;
		// Must come first, because validateOrg and populateOrganizationDetails both read
		// domainCredentials, and populateOrganizationDetails also stores gc.
		populatedomainDetails(userName, pwd, domainName, gc);
		EmpUtil.emplog(2, "Starting Organization Validation native code...");
		Properties organizationProp = validateOrg(gc, domainCredentials);
		EmpUtil.emplog(2, "Returning from the native code to validate Organization...");
		if(organizationProp != null) {
			String guid = organizationProp.getProperty("objectGUID");
			String name = organizationProp.getProperty("cn");
			if(guid!= null) {
				EmpUtil.emplog(2, "Successfully Validated the Exchange Organization...");
				EmpUtil.emplog(1, "Organization GUID : " + guid);
				EmpUtil.emplog(1, "Organization Name : " + name);
				status = true;
				if(addOrganization) {
					status = populateOrganizationDetails(organizationProp);
				}
			}else {
				EmpUtil.emplog(3, "Unable to find an Exchange Organization...");	
				throw new Exception("erp.admin.orgSettings.addOrg.error_msg_invalid_gc_or_credentials");
			}
		} else {
			EmpUtil.emplog(3, "Credential does not have sufficient permission to access the Exchange Organization");	
			throw new Exception("erp.admin.orgSettings.addOrg.error_msg_unable_to_validate_exchange_organization_invalid_credentials");
		}
		return status;
	}
	
	/**
	 * Inserts a CREDENTIALS row holding the encrypted password and an Organizations row that
	 * points at it. If an organization with the same objectGUID already exists, it throws instead.
	 * The first organization ever stored gets IS_DEFAULT true.
	 */
	public boolean populateOrganizationDetails(Properties organizationProp) throws Exception
	{
		boolean status = false;
		EmpUtil.emplog(2, "Populating the Organization Details into DB...");
		Persistence per = CommonUtil.getPersistence();
		String[] tables = {"CREDENTIALS","Organizations"};
		String[] credColumns = {"USER_NAME", "PASSWORD", "DOMAIN_NAME"};
		String[] orgColumns = {"ORG_GUID", "ORG_NAME", "GLOBAL_CATALOG", "IS_DEFAULT", "CREDENTIAL_ID"};		
		DataObject writableDao = new WritableDataObject();
		DataObject dao = null;
		Row rw = null;
		
		Table table = Table.getTable("CREDENTIALS");
		SelectQuery sq = new SelectQueryImpl(table);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		// Credentials are loaded together with their Organizations rows, so one fetch serves both
		// the default check and the duplicate-GUID check below.
		Criteria c = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"),Column.getColumn("Organizations", "CREDENTIAL_ID"),0);
		Join join1 = new Join("CREDENTIALS", "Organizations", c, 2);
		sq.addJoin(join1);
		dao = per.get(sq);
		boolean isDefault = true;
		// Any Organizations row already present makes the new organization non-default; when there
		// is none, IS_DEFAULT is written as true.
		Iterator<Row> it = dao.getRows("Organizations");
		if (it.hasNext())
			isDefault = false;
		String organizationGuid = organizationProp.getProperty("objectGUID");
		String organizationName = organizationProp.getProperty("cn");
		c = new Criteria(Column.getColumn("Organizations", "ORG_GUID"),organizationGuid, 0);
		rw = dao.getRow("Organizations", c);
		if (rw == null) {
			Object[] credValues = { domainCredentials.get("USER_NAME"),CommonUtil.getEncryptedString((String) domainCredentials.get("PASSWORD")), 
							domainCredentials.get("DOMAIN_NAME") };
			// setRow never matches an existing CREDENTIALS row, so this always queues a new row in
			// writableDao. Its CREDENTIAL_ID is read right away for the organization row, before
			// anything is persisted.
			Row r = setRow(writableDao, dao, tables[0], credColumns, credValues);
			Object[] orgValues = { organizationGuid, organizationName, gc,
					 isDefault, r.get("CREDENTIAL_ID") };
			setRow(writableDao, dao, tables[1], orgColumns, orgValues);
			// New rows are saved through per.add and the fetched object through per.update. Every
			// populate method in this class ends with the same two-step save.
			per.add(writableDao);
			per.update(dao);
			status = true;
			EmpUtil.emplog(2, "Successfully populated the Organization Details...");
		} else {
			EmpUtil.emplog(2, "Exchange Organization already exists...");
			throw new Exception("erp.admin.orgSettings.addOrg.error_msg_exchange_organization_already_exists");
		}
		return status;
	}
	
	/**
	 * Runs the full gathering for the organization identified by gc and domainCredentials. The
	 * steps after organizationGathering run only when it returns true. The object gatherers catch
	 * and print errors raised while writing, so the remaining steps still run. The count steps,
	 * populateOrgSummary, updateOrphanMailboxTable, and native calls made outside a try throw
	 * instead and end the run.
	 */
	public boolean defaultGathering() throws Exception
	{
		boolean status = false;
		EmpUtil.emplog(2, "Default Gathering Started...");
		EmpUtil.emplog(1, "defaultGathering : GCName : "+gc);
		EmpUtil.emplog(1, "defaultGathering : Credentials : ");
		EmpUtil.emplog(1, "UserName: "+domainCredentials.get("USER_NAME"));
		EmpUtil.emplog(1, "DomainName: "+domainCredentials.get("DOMAIN_NAME"));
		status = organizationGathering();
		if(status)
		{
			// The counts are computed from stored rows, so they run after organizationGathering
			// has written servers and stores. They read whole tables, not only this organization's
			// rows.
			populateServerCount();
			populateStoresCount();				
			ouGathering();
			mailboxGathering();
			mailEnabledUsersGathering();
			contactsGathering();
			groupGathering();
			// populateOrgSummary reads organization and the groups list from groupGathering and
			// then sets both to null. It must therefore follow groupGathering, and no later step
			// may read organization. populateMailboxCount then fills MAILBOX_COUNT in the summary
			// row it writes.
			populateOrgSummary();
			populateMailboxCount();				
			pubFolderGathering();
			virtualServerGathering();
			connectorGathering();
			sysObjectsGathering();
			recipientPolicyGathering();
			EmpUtil.getInstance().setExchangeMaps();				
			mailboxPropGathering();
			// Runs after mailboxGathering because orphan entries are joined against the Mailbox
			// rows that step wrote.
			updateOrphanMailboxTable();
			LicenseUtil.updateServerLicenseStatus();
			LicenseUtil.licenseCheck();
			EmpUtil.emplog(2, "Default Gathering Ends...");
		}
		return status;
	}
	
	/**
	 * Moves each OrphanMailboxes entry whose LEGACY_EXCHANGE_DN matches a non-deleted Mailbox onto
	 * that mailbox. It copies the last logon data to the Mailbox row, writes COUNT and SIZE into
	 * the MailboxDaily row for the entry's GMT day, creating that row if needed, and then deletes
	 * the orphan row. Entries with no live mailbox stay in OrphanMailboxes.
	 */
	public void updateOrphanMailboxTable() throws Exception {
		Connection connection = RelationalAPI.getInstance().getConnection();
		Statement statement = connection.createStatement();
		// Prepared once and reused for each entry. The delete runs only after both updates for
		// that entry, so a failure before it leaves the orphan row in place for a later run.
		PreparedStatement statement1 = connection.prepareStatement("delete from OrphanMailboxes where LEGACY_EXCHANGE_DN=?");
		Persistence persistence = CommonUtil.getPersistence();
		try {
			String query = "select OrphanMailboxes.LEGACY_EXCHANGE_DN as LEGACY_EXCHANGE_DN, OrphanMailboxes.DISPLAY_NAME"
					+ " as DISPLAY_NAME, OrphanMailboxes.COUNT as COUNT, OrphanMailboxes.SIZE as SIZE, "
					+ "OrphanMailboxes.LAST_LOGON_USER as LAST_LOGON_USER, OrphanMailboxes.LAST_LOGON_TIME as LAST_LOGON_TIME, "
					+ "OrphanMailboxes.TIMESTAMP as TIMESTAMP, Mailbox.MAILBOX_ID as MAILBOX_ID from OrphanMailboxes inner join "
					+ "Mailbox on ((OrphanMailboxes.LEGACY_EXCHANGE_DN=Mailbox.LEGACY_EXCHANGE_DN) AND (Mailbox.DELETED=false))";

			ResultSet rs = statement.executeQuery(query);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// The time part of this pattern is literal text, so formatting truncates to the day: a
			// TIMESTAMP of 17:42:10.500 GMT formats as that day followed by 00:00:00.000.
			SimpleDateFormat dfo = new SimpleDateFormat("yyyy-MM-dd 00:00:00.000");
			// Both formatters use GMT. Timestamp.valueOf parses their output in the JVM default
			// zone, so the stored values carry GMT wall-clock fields, like the UTC-shifted stamps
			// used elsewhere in this class.
			df.setTimeZone(new SimpleTimeZone(0, "GMT"));
			dfo.setTimeZone(new SimpleTimeZone(0, "GMT"));
			while (rs.next()) {
				Timestamp temp = rs.getTimestamp("TIMESTAMP");
				String currentDate = dfo.format(temp);
				// The mailbox is fetched per entry by LEGACY_EXCHANGE_DN. If several mailboxes
				// share that DN, only the first is updated.
				DataObject mailboxDO = persistence.get("Mailbox", new Criteria(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"), rs.getString("LEGACY_EXCHANGE_DN"), 0, false));
				Criteria criteria1 = new Criteria(Column.getColumn("MailboxDaily", "MAILBOX_ID"), rs.getLong("MAILBOX_ID"), 0);
				// MailboxDaily is keyed here by mailbox id plus the day value derived above. Two
				// orphan entries for the same mailbox and day therefore both overwrite one row
				// instead of adding two.
				Criteria criteria2 = new Criteria(Column.getColumn("MailboxDaily", "DATE"), Timestamp.valueOf(currentDate), 0);
				DataObject mailboxDailyDO = persistence.get("MailboxDaily", criteria1.and(criteria2));
				Row mailboxRow = null;
				if (mailboxDO.size("Mailbox") > 0) {
					mailboxRow = mailboxDO.getFirstRow("Mailbox");
				}
				Row mailboxDailyRow = null;
				if (mailboxDailyDO.size("MailboxDaily") > 0) {
					mailboxDailyRow = mailboxDailyDO.getFirstRow("MailboxDaily");
				}
				if (mailboxRow != null) {
					// With both a time and a user present, both are copied. With only a user, just
					// LAST_LOGON_USER changes. With no user, the Mailbox row is left as it is.
					if (rs.getTimestamp("LAST_LOGON_TIME") != null && rs.getString("LAST_LOGON_USER") != null) {
						String currentTimeStamp = df.format(rs.getTimestamp("LAST_LOGON_TIME"));
						mailboxRow.set("LAST_LOGON_USER", rs.getString("LAST_LOGON_USER"));
						mailboxRow.set("LAST_LOGON_TIME", Timestamp.valueOf(currentTimeStamp));
						mailboxDO.updateRow(mailboxRow);
					} 
					else if (rs.getString("LAST_LOGON_USER") != null) {
						mailboxRow.set("LAST_LOGON_USER", rs.getString("LAST_LOGON_USER"));
						mailboxDO.updateRow(mailboxRow);
					}
				}
				// An existing daily row has COUNT and SIZE replaced, not added to.
				if (mailboxDailyRow != null) {
					mailboxDailyRow.set("COUNT", rs.getLong("COUNT"));
					mailboxDailyRow.set("SIZE", rs.getLong("SIZE"));
					mailboxDailyDO.updateRow(mailboxDailyRow);
				} 
				else {
					Row mailboxDailyNewRow = new Row("MailboxDaily");
					mailboxDailyNewRow.set("DATE", Timestamp.valueOf(currentDate));
					mailboxDailyNewRow.set("MAILBOX_ID", rs.getLong("MAILBOX_ID"));
					mailboxDailyNewRow.set("COUNT", rs.getLong("COUNT"));
					mailboxDailyNewRow.set("SIZE", rs.getLong("SIZE"));
					mailboxDailyDO.addRow(mailboxDailyNewRow);
				}
				persistence.update(mailboxDO);
				persistence.update(mailboxDailyDO);
				statement1.setString(1, rs.getString("LEGACY_EXCHANGE_DN"));
				statement1.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (statement1 != null) {
				statement1.close();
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
	 * Sets the run's date and dateTime, fetches the organization tree natively, and writes it
	 * top-down. Returns the result of populateAdminGroups, so an organization with no
	 * administrative groups returns false and skips servers, stores and sizes; a null tree also
	 * returns false.
	 */
	public boolean organizationGathering() throws Exception {
		EmpUtil.emplog(2, "Starting Organization Gathering...");
		boolean status = false;
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		// Same UTC shift as in startGCDiscovery. dateTime keeps the time to the second, while date
		// is the same instant passed through TimeUtil.setZero for the daily tables.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		date = new Timestamp(today.getTime() - offset);
		date = TimeUtil.setZero(date);
		EmpUtil.emplog(2, "Starting Organization Gathering Native Code...");
		try {
			// A native failure is printed and rethrown, which stops defaultGathering before any
			// row is written.
			organization = getDefaultGatheringInfo(gc, domainCredentials);
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		EmpUtil.emplog(2, "Returning from Organization Gathering Native Code...");
		if(organization != null) {
			EmpUtil.emplog(2, "Populating Default Gathering Datas into database...");
			// populateOrganizations sets orgId, which every following step filters on, so it must
			// stay first.
			populateOrganizations();
			status = populateAdminGroups();
			if(status) {
				EmpUtil.getInstance().setExchangeAdminRouteMaps();
				// Order matters here. DAGs come before servers because populateServers resolves
				// DAG_ID by DAG_DN. Servers come before stores because stores take SERVER_ID from
				// stored server rows. Stores come before sizes because populateStoreSize and
				// populateVolumeSize read the stored paths.
				populateDAGs();
				populateServers();
				EmpUtil.getInstance().setExchangeServerStorageMaps();
				populatePublicStores();
				populateDatabases();
				populateStoreSize();
				populateVolumeSize();
			}
			EmpUtil.emplog(2, "Finished Populating Default Gathering Datas into database...");
		} 
		else {
			EmpUtil.emplog(3, "Unable to fetch Exchange Organization...");	
		}
		EmpUtil.emplog(2, "Organization Gathering Completed...");
		return status;
	}
	
	/**
	 * Upserts the Organizations row by ORG_GUID and its Domains rows by DOMAIN_DN, and sets orgId
	 * from the returned row. Nothing is flagged deleted here, so a domain that disappears keeps
	 * its row.
	 */
	public void populateOrganizations() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		String[] tables = {"Organizations", "Domains"};
		String[] orgColumns = {"ORG_GUID", "ORG_NAME", "MESSAGE_SENDING_SIZE", "MESSAGE_RECEIVING_SIZE", "RECIPIENT_LIMIT"};
		String[] domainColumns = {"DOMAIN_DN", "DOMAIN_NAME", "DOMAIN_NETBIOS_NAME", "ORG_ID"};
		DataObject writableDao = new WritableDataObject();
		DataObject dao = null;
					
		// ********org table start*********
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		// The joined fetch has no ORG_ID filter, so it loads every organization with its domains,
		// and setRow matches against that whole set.
		c = new Criteria(Column.getColumn(tables[0], "ORG_ID"),Column.getColumn(tables[1], "ORG_ID"),0);
		Join join1 = new Join(tables[0], tables[1], c, 1);
		sq.addJoin(join1);
		dao = per.get(sq);
		
		EmpUtil.log(1, "Org GUID: " + organization.getGuid());
		EmpUtil.log(1, "Org Name: " + organization.getName());
		
		Object[] orgValues = {organization.getGuid(), organization.getName(), organization.getMsgSendingSize(), organization.getMsgReceivingSize(), organization.getRecipientLimit()};
		Row r = setRow(writableDao, dao, tables[0], orgColumns, orgValues);
		// For a first-time organization the row is new and only queued in writableDao, so ORG_ID
		// is read before anything is persisted. The domain rows below carry this value.
		orgId = (Long)r.get("ORG_ID");
		
		// ***********domain table start**************
		List<Domain> domains = organization.getDomains();
		Domain domain = null;
		for(Iterator<Domain> it = domains.iterator(); it.hasNext();) {
			domain = it.next();
			EmpUtil.log(1, "Domain DN: " + domain.getDN());
			EmpUtil.log(1, "Domain Name: " + domain.getDomainName());
			
			Object[] domainValues = {domain.getDN(), domain.getDomainName(), domain.getNetBiosName(), orgId};
			setRow(writableDao, dao, tables[1], domainColumns, domainValues);
		}		
		per.add(writableDao);
		per.update(dao);
	}

	/**
	 * Upserts AdministrativeGroups by ADMIN_GUID and their RoutingGroups by ROUTE_GUID for orgId,
	 * stamping each row with dateTime, then runs setDeleted on both tables. Returns true when the
	 * organization has at least one administrative group.
	 */
	public boolean populateAdminGroups() throws Exception {
		boolean status = false;
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		String[] tables = {"AdministrativeGroups", "RoutingGroups"};
		String[] adminColumns = {"ADMIN_GUID", "ADMIN_NAME", "CANONICAL_NAME", "ADMIN_DN", "ROUTING_GROUP_COUNT", "SERVER_COUNT", "DELETED", "TIMESTAMP", "ORG_ID"};
		String[] routeColumns = {"ROUTE_GUID", "ROUTE_NAME", "CANONICAL_NAME", "ROUTE_DN", "DELETED", "TIMESTAMP", "ADMIN_ID", "ORG_ID"};
		DataObject writableDao = new WritableDataObject();
		DataObject dao = null;
		Row r1 = null;
		
		
		// ********admin and route table start*********
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0], "ADMIN_ID"), Column.getColumn(tables[1], "ADMIN_ID"), 0);
		Join join1 = new Join(tables[0], tables[1], c, 1);
		sq.addJoin(join1);
		// Only this organization's administrative groups are loaded, so setDeleted below reaches
		// only them and their routing groups.
		c = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		sq.setCriteria(c);
		dao = per.get(sq);
		
		// ***********administrative group table start**************
		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
		AdministrativeGroup adminGroup = null;
		for(Iterator<AdministrativeGroup> it = adminGroups.iterator(); it.hasNext();) {
			status = true;
			adminGroup = it.next();
			EmpUtil.log(1, "Admin GUID: " + adminGroup.getGuid());
			EmpUtil.log(1, "Admin Name: " + adminGroup.getName());
			
			List<RoutingGroup> routeGroups = adminGroup.getRouteGroups();
			Integer routeGroupSize = routeGroups.size();
			// A zero count is stored as null rather than 0. The same rule applies to the server
			// count here and to the store counts in populateServers.
			if(routeGroupSize == 0) {
				routeGroupSize = null;
			}
			Integer serverSize = adminGroup.getServers().size();
			if(serverSize == 0) {
				serverSize = null;
			}
			
			Object[] adminValues = {adminGroup.getGuid(), adminGroup.getName(), adminGroup.getCanonicalName(), adminGroup.getDN(), routeGroupSize, serverSize, false, dateTime, orgId};
			r1 = setRow(writableDao, dao, tables[0], adminColumns, adminValues);
			
			// ***********routing group table start**************
			RoutingGroup routeGroup = null;
			for(Iterator<RoutingGroup> it1 = routeGroups.iterator(); it1.hasNext();) {
				routeGroup = it1.next();
				EmpUtil.log(1, "Route GUID: " + routeGroup.getGuid());
				EmpUtil.log(1, "Route Name: " + routeGroup.getName());
				EmpUtil.log(1, "Route DN: " + routeGroup.getDN());
				
				// The routing row takes ADMIN_ID from r1, which is either the existing row or the
				// one just queued, so a new administrative group and its routing groups are
				// inserted together.
				Object[] routeValues = {routeGroup.getGuid(), routeGroup.getName(), routeGroup.getCanonicalName(), routeGroup.getDN(), false, dateTime, r1.get("ADMIN_ID"), orgId};
				setRow(writableDao, dao, tables[1], routeColumns, routeValues);
			}
		}		
		// Runs after all the upserts, so every row written above already carries dateTime when
		// setDeleted compares timestamps.
		for(int i = 0; i<tables.length; i++) {
			setDeleted(dao, tables[i], dateTime);
		}
		per.add(writableDao);
		per.update(dao);
		return status;
	}
	
	/**
	 * Upserts DatabaseAvailGroups by DAG_GUID from each administrative group's DAG property sets,
	 * then applies setDeleted to this organization's DAG rows. It must run before populateServers,
	 * which links servers to DAGs by DAG_DN.
	 */
	public void populateDAGs() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		String[] dagColumns = {"DAG_GUID", "DAG_NAME", "DAG_DN", "DELETED", "TIMESTAMP", "ORG_ID"};
		DataObject writableDao = new WritableDataObject();
		Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, 0);
		DataObject dao = per.get("DatabaseAvailGroups", c);
		
		// **************DAG table start*********
		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
		AdministrativeGroup adminGroup = null;
		for(Iterator<AdministrativeGroup> it1 = adminGroups.iterator(); it1.hasNext();) {
			adminGroup = it1.next();
			EmpUtil.log(1, "Admin Name: " + adminGroup.getName());
			
			List<Properties> dags = adminGroup.getDAGs();
			Properties dag = null;
			for(Iterator<Properties> it2 = dags.iterator(); it2.hasNext();) {
				dag = it2.next();
				EmpUtil.log(1, "DAG GUID: " + dag.getProperty("objectGUID"));
				EmpUtil.log(1, "DAG Name: " + dag.getProperty("cn"));
				EmpUtil.log(1, "DAG DN: " + dag.getProperty("distinguishedName"));
				
				Object[] dagValues = {dag.getProperty("objectGUID"), dag.getProperty("cn"), dag.getProperty("distinguishedName"), false, dateTime, orgId};
				setRow(writableDao, dao, "DatabaseAvailGroups", dagColumns, dagValues);
			}
		}		
		setDeleted(dao, "DatabaseAvailGroups", dateTime);
		per.add(writableDao);
		per.update(dao);
	}
	
	/**
	 * Walks administrative group, server, storage group and private store, and upserts Servers,
	 * StorageGroups and PrivateStores. Any administrative group or server whose parent row cannot
	 * be found is skipped along with everything under it. Afterwards it runs setDeleted on those
	 * three tables and gives new Servers rows STATUS Processing.
	 */
	public void populateServers() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		String[] tables = {"AdministrativeGroups", "Servers", "StorageGroups", "PrivateStores"};
		String[] serverColumns = {"SERVER_GUID", "SERVER_NAME", "SERVER_DN", "CANONICAL_NAME", "SERVER_LEGACY_EXCH_DN", "SERVER_IP", "SERVER_VERSION", "SERVER_ROLE", "MSG_TRK_LOG_PATH", "IIS_LOG_PATH", "HAS_PUBLIC_FOLDER", "DELETED", "TIMESTAMP", "DAG_ID", "ADMIN_ID", "ROUTE_ID", "ORG_ID"};
		String[] storageColumns = {"STORAGE_GUID", "STORAGE_NAME", "PRIVATE_STORE_COUNT", "PUBLIC_STORE_COUNT", "DELETED", "TIMESTAMP", "SERVER_ID", "ADMIN_ID", "ORG_ID"};
		String[] priStoreColumns = {"PRIVATE_STORE_GUID", "PRIVATE_STORE_NAME", "PRIVATE_STORE_DN", "CANONICAL_NAME", "EDB_PATH", "STM_PATH", "STORAGE_QUOTA_LIMIT", "OVER_QUOTA_LIMIT", "HARD_QUOTA_LIMIT", "DELETED", "TIMESTAMP", "STORAGE_ID", "SERVER_ID", "ADMIN_ID", "ORG_ID"};
		DataObject writableDao = new WritableDataObject();
		DataObject dao = null;
		DataObject dao1 = null;
		DataObject DAGDataObject = null;
		Row r1 = null;
		Row r2 = null;
		Row r3 = null;
		Row r4 = null;
		Row serverRow = null;
		
		
		// ********server,storage,private store table start*********
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		// The ORG_ID filter sits in the first join condition, so the chain loads this
		// organization's administrative groups together with their servers, storage groups and
		// private stores in one DataObject.
		c = new Criteria(Column.getColumn(tables[0], "ADMIN_ID"), Column.getColumn(tables[1], "ADMIN_ID"), 0);
		Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		c = c.and(c1);
		Join join1 = new Join(tables[0], tables[1], c, 1);
		c = new Criteria(Column.getColumn(tables[1], "SERVER_ID"), Column.getColumn(tables[2], "SERVER_ID"), 0);
		Join join2 = new Join(tables[1], tables[2], c, 1);
		c = new Criteria(Column.getColumn(tables[2], "STORAGE_ID"), Column.getColumn(tables[3], "STORAGE_ID"), 0);
		Join join3 = new Join(tables[2], tables[3], c, 1);
		sq.addJoin(join1);
		sq.addJoin(join2);
		sq.addJoin(join3);
		dao = per.get(sq);
		// Routing groups and DAGs are loaded for all organizations; the lookups below match them
		// by DN.
		dao1 = per.get("RoutingGroups", (Criteria)null);
		DAGDataObject = per.get("DatabaseAvailGroups", (Criteria)null);
		
		// ***********administrative group table start**************
		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
		AdministrativeGroup adminGroup = null;
		for(Iterator<AdministrativeGroup> it1 = adminGroups.iterator(); it1.hasNext();) {
			adminGroup = it1.next();
			c = new Criteria(Column.getColumn(tables[0], "ADMIN_GUID"),adminGroup.getGuid(), 0);
			r1 = dao.getRow(tables[0], c);
			// An administrative group that populateAdminGroups did not write is logged and
			// skipped, together with all its servers.
			if(r1 != null) {
				// ***********server table start**************
				List<Server> servers = adminGroup.getServers();
				Server server = null;
				for(Iterator<Server> it2 = servers.iterator(); it2.hasNext();) {
					int privateStoreCount = 0;
					int publicStoreCount = 0;
					server = it2.next();
					EmpUtil.log(1, "Server DN: " + server.getDN());
					EmpUtil.log(1, "Server Name: " + server.getName());
					EmpUtil.log(1, "Server LegacyExchDN: " + server.getLegacyExchDN());
					EmpUtil.getInstance().setServerMap(server.getLegacyExchDN(),server.getVersion());
					
					// A server is written only if its routing group DN matches a stored
					// RoutingGroups row. Otherwise it is logged, and none of its storage groups or
					// stores are written.
					c = new Criteria(Column.getColumn("RoutingGroups", "ROUTE_DN"),server.getRoutingGroupDN(), 0,false);
					Row rw = dao1.getRow("RoutingGroups", c);
					if(rw != null) {	
						// The UPDATED_ path columns follow the gathered path only while they still
						// equal the stored path; once they differ, they are kept as they are.
						// Example: a stored MSG_TRK_LOG_PATH of C:\logs with an
						// UPDATED_MSG_LOG_PATH of E:\logs compares unequal, so MSG_TRK_LOG_PATH is
						// refreshed and E:\logs stays. For a new server both flags stay true.
						boolean updateMsgTracPath = true;
						boolean updateIISLogPath = true;
						c = new Criteria(Column.getColumn("Servers", "SERVER_GUID"),server.getGuid(), 0);
						serverRow = dao.getRow("Servers", c);
						if(serverRow != null) {
							String msgTracPath = (String)serverRow.get("MSG_TRK_LOG_PATH");
							String iisLogPath = (String)serverRow.get("IIS_LOG_PATH");
							// equalsIgnoreCase treats C:\Logs and c:\logs as equal. It treats a
							// null UPDATED value as unequal, so in that case the UPDATED column is
							// left null.
							if(msgTracPath != null) {
								updateMsgTracPath = msgTracPath.equalsIgnoreCase((String)serverRow.get("UPDATED_MSG_LOG_PATH"));
							}
							if(iisLogPath != null) {
								updateIISLogPath = iisLogPath.equalsIgnoreCase((String)serverRow.get("UPDATED_IIS_LOG_PATH"));
							}
						}
						
						// DAG_ID stays null when the server has no DAG DN or when its DAG is not
						// stored.
						String DAGDN = server.getDAGDN();
						Long DAGId = null;
						if(DAGDN != null) {
							c = new Criteria(Column.getColumn("DatabaseAvailGroups", "DAG_DN"),DAGDN, 0,false);
							Row dagRow = DAGDataObject.getRow("DatabaseAvailGroups", c);
							if(dagRow != null) {
								DAGId = (Long)dagRow.get("DAG_ID");
							}
						}
						
						// The two false values are HAS_PUBLIC_FOLDER and DELETED.
						// HAS_PUBLIC_FOLDER is reset to false on every run and set back to true by
						// populatePublicStores and populatePublicFolderDatabases.
						Object[] serverValues = {server.getGuid(), server.getName(), server.getDN(), server.getCanonicalName(), server.getLegacyExchDN(), server.getIPAddress(), server.getVersion(), server.getRole(), server.getMsgTrkLogPath(), server.getIISLogPath(), false, false, dateTime, DAGId, r1.get("ADMIN_ID"), rw.get("ROUTE_ID"), orgId};
						r2 = setRow(writableDao, dao, tables[1], serverColumns, serverValues);
						if(updateMsgTracPath) {
							r2.set("UPDATED_MSG_LOG_PATH", server.getMsgTrkLogPath());
						}
						if(updateIISLogPath) {
							r2.set("UPDATED_IIS_LOG_PATH", server.getIISLogPath());
						}
						// setRow left r2 either in dao (an existing row) or in writableDao (a new
						// row). The extra UPDATED_ columns must be registered with whichever
						// object holds it, and findRow tells which one.
						if(dao.findRow(r2) != null)
							dao.updateRow(r2);
						else
							writableDao.updateRow(r2);
						
						// ***********storage group table start**************
						List<StorageGroup> strGroups = server.getStorageGroups();
						StorageGroup strGroup = null;
						for(Iterator<StorageGroup> it3 = strGroups.iterator(); it3.hasNext();) {
							strGroup = it3.next();
							EmpUtil.log(1, "Storage GUID: " + strGroup.getGuid());
							EmpUtil.log(1, "Storage Name: " + strGroup.getName());

							List<PrivateStore> privateStores = strGroup.getPrivateStores();
							Integer priStoreSize = privateStores.size();
							Integer pubStoreSize = strGroup.getPublicStores().size();
							privateStoreCount += priStoreSize;
							publicStoreCount += pubStoreSize;

							// Zero counts become null for StorageGroups, as they do for
							// administrative groups.
							if (priStoreSize == 0)
								priStoreSize = null;
							if (pubStoreSize == 0)
								pubStoreSize = null;

							Object[] storageValues = { strGroup.getGuid(),strGroup.getName(), priStoreSize, pubStoreSize, false, dateTime, r2.get("SERVER_ID"), r1.get("ADMIN_ID"), orgId };
							r3 = setRow(writableDao, dao, tables[2], storageColumns, storageValues);
							
							// ***********private store table start**************
							PrivateStore privateStore = null;
							for(Iterator<PrivateStore> it4 = privateStores.iterator(); it4.hasNext();) {
								privateStore = it4.next();
								EmpUtil.log(1, "PrivateStore GUID: " + privateStore.getGuid());
								EmpUtil.log(1, "PrivateStore Name: " + privateStore.getName());
								EmpUtil.log(1, "PrivateStore DN: " + privateStore.getDN());
								// Same rule for keeping changed EDB and STM paths as for the
								// server log paths above.
								boolean updateEDBPath = true;
								boolean updateSTMPath = true;
								c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_GUID"), privateStore.getGuid(), 0);
								Row priStoreRow = dao.getRow("PrivateStores", c);
								if(priStoreRow != null) {
									String edbPath = (String)priStoreRow.get("EDB_PATH");
									String stmPath = (String)priStoreRow.get("STM_PATH");
									if(edbPath != null) {
										updateEDBPath = edbPath.equalsIgnoreCase((String)priStoreRow.get("UPDATED_EDB_PATH"));
									}
									if(stmPath != null) {
										updateSTMPath = stmPath.equalsIgnoreCase((String)priStoreRow.get("UPDATED_STM_PATH"));
									}
								}
								Object[] priStoreValues = { privateStore.getGuid(),
										privateStore.getName(),
										privateStore.getDN(),
										privateStore.getCanonicalName(),
										privateStore.getEDBPath(),
										privateStore.getSTMPath(),
										privateStore.getStorageQuotaLimit(),
										privateStore.getOverQuotaLimit(),
										privateStore.getHardQuotaLimit(), false,
										dateTime, r3.get("STORAGE_ID"),
										r2.get("SERVER_ID"),
										r1.get("ADMIN_ID"), orgId };
								r4 = setRow(writableDao, dao, tables[3], priStoreColumns, priStoreValues);
								if(updateEDBPath) {
									r4.set("UPDATED_EDB_PATH", privateStore.getEDBPath());
								}
								if(updateSTMPath) {
									r4.set("UPDATED_STM_PATH", privateStore.getSTMPath());
								}
								if(dao.findRow(r4) != null)
									dao.updateRow(r4);
								else
									writableDao.updateRow(r4);
							}
						}
					} else {
						EmpUtil.log(3, "Error in retrieving Routing Group ID while populating Server - " + server.getName());
					}
				}
			} else {
				EmpUtil.log(3, "Error in retrieving ID for the Administrative Group " + adminGroup.getName() + " while populating Servers.");
			}
		}	
			

		// Only rows in writableDao, meaning servers first seen in this run, get STATUS Processing;
		// servers that already existed keep their STATUS.
		Iterator<Row> it = writableDao.getRows("Servers");
		while(it.hasNext()) {
			Row r = it.next();
			r.set("STATUS", "Processing");
			writableDao.updateRow(r);
		}
		
		// Starts at 1 so that AdministrativeGroups, already handled by populateAdminGroups, is not
		// flagged again.
		for(int i = 1; i<tables.length; i++) {
			setDeleted(dao, tables[i], dateTime);
		}
		per.add(writableDao);
		per.update(dao);
	}
	
	/**
	 * Upserts the PublicStores found under each server's storage groups, resolving the server and
	 * storage group rows by GUID. Servers with at least one public store get HAS_PUBLIC_FOLDER set
	 * to true. Finally it runs setDeleted on the loaded PublicStores rows.
	 */
	public void populatePublicStores() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		String[] tables = {"Servers", "StorageGroups", "PublicStores"};
		String[] pubStoreColumns = {"PUBLIC_STORE_GUID", "PUBLIC_STORE_NAME", "CANONICAL_NAME", "PUBLIC_STORE_EMAIL", "PUBLIC_STORE_LEGACY_EXCH_DN", "EDB_PATH", "STM_PATH", "STORAGE_QUOTA_LIMIT", "HARD_QUOTA_LIMIT", "MAXIMUM_ITEM_SIZE_LIMIT", "DELETED", "TIMESTAMP", "STORAGE_ID", "SERVER_ID", "ADMIN_ID", "ORG_ID"};
		DataObject writableDao = new WritableDataObject();
		DataObject dao = null;
		Row r1 = null;
		Row r2 = null;
		Row r3 = null;
		
		// ********public store table start*********
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[1], "SERVER_ID"), 0);
		Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		c = c.and(c1);
		Join join1 = new Join(tables[0], tables[1], c, 1);
		c = new Criteria(Column.getColumn(tables[1], "STORAGE_ID"), Column.getColumn(tables[2], "STORAGE_ID"), 0);
		Join join2 = new Join(tables[1], tables[2], c, 1);
		sq.addJoin(join1);
		sq.addJoin(join2);
		dao = per.get(sq);
				
		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
		AdministrativeGroup adminGroup = null;
		for(Iterator<AdministrativeGroup> it1 = adminGroups.iterator(); it1.hasNext();) {
			adminGroup = it1.next();
			List<Server> servers = adminGroup.getServers();
			Server server = null;
			for(Iterator<Server> it2 = servers.iterator(); it2.hasNext();) {
				// Reset for each server. A server with storage groups but no public stores keeps
				// the false value written by populateServers.
				boolean publicFolder = false;
				server = it2.next();
				c = new Criteria(Column.getColumn(tables[0], "SERVER_GUID"),server.getGuid(), 0);
				r1 = dao.getRow(tables[0], c);
				if(r1 != null) {
					List<StorageGroup> strGroups = server.getStorageGroups();
					StorageGroup strGroup = null;
					for(Iterator<StorageGroup> it3 = strGroups.iterator(); it3.hasNext();) {
						strGroup = it3.next();
						c = new Criteria(Column.getColumn(tables[1], "STORAGE_GUID"),strGroup.getGuid(), 0);
						r2 = dao.getRow(tables[1], c);
						if(r2 != null) {
							List<PublicStore> publicStores = strGroup.getPublicStores();
							PublicStore publicStore = null;
							for(Iterator<PublicStore> it4 = publicStores.iterator(); it4.hasNext();) {
								publicFolder = true;
								publicStore = it4.next();
								EmpUtil.log(1, "PublicStore GUID: " + publicStore.getGuid());
								EmpUtil.log(1, "PublicStore Name: " + publicStore.getName());
								boolean updateEDBPath = true;
								boolean updateSTMPath = true;
								c = new Criteria(Column.getColumn(tables[2], "PUBLIC_STORE_GUID"), publicStore.getGuid(), 0);
								Row pubStoreRow = dao.getRow(tables[2], c);
								if(pubStoreRow != null) {
									String edbPath = (String)pubStoreRow.get("EDB_PATH");
									String stmPath = (String)pubStoreRow.get("STM_PATH");
									if(edbPath != null) {
										updateEDBPath = edbPath.equalsIgnoreCase((String)pubStoreRow.get("UPDATED_EDB_PATH"));
									}
									if(stmPath != null) {
										updateSTMPath = stmPath.equalsIgnoreCase((String)pubStoreRow.get("UPDATED_STM_PATH"));
									}
								}
								// ADMIN_ID is copied from the stored server row, not from the
								// administrative group object.
								Object[] pubStoreValues = {publicStore.getGuid(), publicStore.getName(), publicStore.getCanonicalName(), publicStore.getMail(), publicStore.getLegacyExchDN(), publicStore.getEDBPath(), publicStore.getSTMPath(), publicStore.getWarningLimit(), publicStore.getProhibitLimit(), publicStore.getMaxItemSize(), false, dateTime, r2.get("STORAGE_ID"), r1.get("SERVER_ID"), r1.get("ADMIN_ID"), orgId};
								r3 = setRow(writableDao, dao, tables[2], pubStoreColumns, pubStoreValues);
								if(updateEDBPath) {
									r3.set("UPDATED_EDB_PATH", publicStore.getEDBPath());
								}
								if(updateSTMPath) {
									r3.set("UPDATED_STM_PATH", publicStore.getSTMPath());
								}
								if(dao.findRow(r3) != null)
									dao.updateRow(r3);
								else
									writableDao.updateRow(r3);
							}
						} else {
							EmpUtil.log(3, "Error in retrieving ID for the Storage Group " + strGroup.getName() + " while populating PublicStores.");
						}
					}
					if(publicFolder) {
						r1.set("HAS_PUBLIC_FOLDER", true);
						dao.updateRow(r1);
					}
				} else {
					EmpUtil.log(3, "Error in retrieving ID for the server " + server.getName() + " while populating PublicStores...");
				}
			}
		}
		
		// Only PublicStores is flagged here; servers and storage groups were handled by
		// populateServers.
		setDeleted(dao, tables[2], dateTime);
		per.add(writableDao);
		per.update(dao);
	}
	
	/**
	 * Handles databases attached directly to administrative groups rather than to storage groups:
	 * mailbox databases first, then public folder databases.
	 */
	public void populateDatabases() throws Exception {
		populateMailboxDatabases();
		populatePublicFolderDatabases();
	}
	
	/**
	 * Upserts PrivateStores by GUID for each administrative group's mailbox databases, using the
	 * SERVER_ID of the owning server. It also records every server listed for the database in
	 * PrivateStoreServerMap.
	 */
	public void populateMailboxDatabases() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		String[] tables = {"AdministrativeGroups", "PrivateStores", "PrivateStoreServerMap"};
		String[] priStoreColumns = {"PRIVATE_STORE_GUID", "PRIVATE_STORE_NAME", "PRIVATE_STORE_DN", "CANONICAL_NAME", "EDB_PATH", "STM_PATH", "STORAGE_QUOTA_LIMIT", "OVER_QUOTA_LIMIT", "HARD_QUOTA_LIMIT", "DELETED", "TIMESTAMP", "SERVER_ID", "ADMIN_ID", "ORG_ID"};
		String[] priStoreMapColumns = {"PRIVATE_STORE_ID", "SERVER_ID", "TIMESTAMP"};		
		DataObject writableDao = new WritableDataObject();
		DataObject dao = null;
		DataObject serverDao = null;
		Row r1 = null;
		Row r2 = null;
		Row r3 = null;
						
		// ********mailbox database table start*********
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0], "ADMIN_ID"), Column.getColumn(tables[1], "ADMIN_ID"), 0);
		Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		c = c.and(c1);
		Join join1 = new Join(tables[0], tables[1], c, 1);
		c = new Criteria(Column.getColumn(tables[1], "PRIVATE_STORE_ID"), Column.getColumn(tables[2], "PRIVATE_STORE_ID"), 0);
		Join join2 = new Join(tables[1], tables[2], c, 1);
		sq.addJoin(join1);
		sq.addJoin(join2);
		dao = per.get(sq);
		
		// Loads only this organization's servers. A database whose owning-server DN is not among
		// them is logged and skipped.
		serverDao = per.get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
		
		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
		AdministrativeGroup adminGroup = null;
		for(Iterator<AdministrativeGroup> it1 = adminGroups.iterator(); it1.hasNext();) {
			adminGroup = it1.next();
			c = new Criteria(Column.getColumn(tables[0], "ADMIN_GUID"),adminGroup.getGuid(), 0);
			r1 = dao.getRow(tables[0], c);
			if(r1 != null) {
				List<PrivateStore> mailboxDBs = adminGroup.getMailboxDatabases();
				PrivateStore privateStore = null;
				for(Iterator<PrivateStore> it2 = mailboxDBs.iterator(); it2.hasNext();) {
					privateStore = it2.next();
					c = new Criteria(Column.getColumn("Servers", "SERVER_DN"), privateStore.getOwningServer(), 0);
					r2 = serverDao.getRow("Servers", c);	
					if(r2 != null) {
						EmpUtil.log(1, "Mailbox Database GUID: " + privateStore.getGuid());
						EmpUtil.log(1, "Mailbox Database Name: " + privateStore.getName());
						boolean updateEDBPath = true;
						boolean updateSTMPath = true;
						c = new Criteria(Column.getColumn(tables[1], "PRIVATE_STORE_GUID"), privateStore.getGuid(), 0);
						Row privateStoreRow = dao.getRow(tables[1], c);
						if(privateStoreRow != null) {
							String edbPath = (String)privateStoreRow.get("EDB_PATH");
							String stmPath = (String)privateStoreRow.get("STM_PATH");
							if(edbPath != null) {
								updateEDBPath = edbPath.equalsIgnoreCase((String)privateStoreRow.get("UPDATED_EDB_PATH"));
							}
							if(stmPath != null) {
								updateSTMPath = stmPath.equalsIgnoreCase((String)privateStoreRow.get("UPDATED_STM_PATH"));
							}
						}
						// No STORAGE_ID is written here, unlike the storage-group path in
						// populateServers.
						Object[] privateStoreValues = {privateStore.getGuid(), privateStore.getName(), privateStore.getDN(), privateStore.getCanonicalName(), privateStore.getEDBPath(), privateStore.getSTMPath(), privateStore.getStorageQuotaLimit(), privateStore.getOverQuotaLimit(), privateStore.getHardQuotaLimit(), false, dateTime, r2.get("SERVER_ID"), r1.get("ADMIN_ID"), orgId};
						r3 = setRow(writableDao, dao, tables[1], priStoreColumns, privateStoreValues);
						if(updateEDBPath) {
							r3.set("UPDATED_EDB_PATH", privateStore.getEDBPath());
						}
						if(updateSTMPath) {
							r3.set("UPDATED_STM_PATH", privateStore.getSTMPath());
						}
						if(dao.findRow(r3) != null)
							dao.updateRow(r3);
						else
							writableDao.updateRow(r3);
						
						
						// Each server DN in the database's list adds or refreshes one map row for
						// the pair PRIVATE_STORE_ID and SERVER_ID. setRow matches map rows on both
						// ids, so a repeated pair only has its TIMESTAMP updated.
						if(r3 != null) {
							List<String> serverDNs = privateStore.getServerDNs();
							for(String serverDN : serverDNs) {
								c = new Criteria(Column.getColumn("Servers", "SERVER_DN"), serverDN, 0);
								r2 = serverDao.getRow("Servers", c);
								if(r2 != null) {
									Object[] privateStoreMapValues = {r3.get("PRIVATE_STORE_ID"), r2.get("SERVER_ID"), dateTime};
									setRow(writableDao, dao, tables[2], priStoreMapColumns, privateStoreMapValues);
								} else {
									EmpUtil.log(3, "Error in retrieving ID for the Server " + serverDN + " while populating Mailbox Databases Server Map.");
								}
							}
						}
					} else {
						EmpUtil.log(3, "Error in retrieving ID for the Server " + privateStore.getOwningServer() + " while populating Mailbox Databases.");
					}
				}
			} else {
				EmpUtil.log(3, "Error in retrieving ID for the Admin Group " + adminGroup.getName() + " while populating Mailbox Databases...");
			}
		}	
		
		// PrivateStores rows are flagged, while map rows selected by the same TIMESTAMP comparison
		// are deleted outright instead of being flagged.
		setDeleted(dao, tables[1], dateTime);
		c = new Criteria(Column.getColumn(tables[2], "TIMESTAMP"), dateTime, 1);
		dao.deleteRows(tables[2], c);
		per.add(writableDao);
		per.update(dao);
	}
	
	/**
	 * Upserts PublicStores for each administrative group's public folder databases, using the
	 * owning server's SERVER_ID, and sets HAS_PUBLIC_FOLDER to true on that server. For that
	 * reason serverDao is persisted as well.
	 */
	public void populatePublicFolderDatabases() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		String[] tables = {"AdministrativeGroups", "PublicStores"};
		String[] pubStoreColumns = {"PUBLIC_STORE_GUID", "PUBLIC_STORE_NAME", "CANONICAL_NAME", "PUBLIC_STORE_EMAIL", "PUBLIC_STORE_LEGACY_EXCH_DN", "EDB_PATH", "STM_PATH", "STORAGE_QUOTA_LIMIT", "HARD_QUOTA_LIMIT", "MAXIMUM_ITEM_SIZE_LIMIT", "DELETED", "TIMESTAMP", "SERVER_ID", "ADMIN_ID", "ORG_ID"};
		DataObject writableDao = new WritableDataObject();
		DataObject dao = null;
		DataObject serverDao = null;
		Row r1 = null;
		Row r2 = null;
		Row r3 = null;
		
		// ********public folder database table start*********
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0], "ADMIN_ID"), Column.getColumn(tables[1], "ADMIN_ID"), 0);
		Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		c = c.and(c1);
		Join join1 = new Join(tables[0], tables[1], c, 1);
		sq.addJoin(join1);
		dao = per.get(sq);
		
		serverDao = per.get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
		
		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
		AdministrativeGroup adminGroup = null;
		for(Iterator<AdministrativeGroup> it1 = adminGroups.iterator(); it1.hasNext();) {
			adminGroup = it1.next();
			c = new Criteria(Column.getColumn(tables[0], "ADMIN_GUID"),adminGroup.getGuid(), 0);
			r1 = dao.getRow(tables[0], c);
			if(r1 != null) {
				List<PublicStore> publicFolderDBs = adminGroup.getPublicFolderDatabases();
				PublicStore publicStore = null;
				for(Iterator<PublicStore> it2 = publicFolderDBs.iterator(); it2.hasNext();) {
					publicStore = it2.next();
					c = new Criteria(Column.getColumn("Servers", "SERVER_DN"), publicStore.getOwningServer(), 0);
					r2 = serverDao.getRow("Servers", c);					
					if(r2 != null) {
						EmpUtil.log(1, "Public Folder Database GUID: " + publicStore.getGuid());
						EmpUtil.log(1, "Public Folder Database Name: " + publicStore.getName());
						boolean updateEDBPath = true;
						boolean updateSTMPath = true;
						c = new Criteria(Column.getColumn(tables[1], "PUBLIC_STORE_GUID"), publicStore.getGuid(), 0);
						Row publicStoreRow = dao.getRow(tables[1], c);
						if(publicStoreRow != null) {
							String edbPath = (String)publicStoreRow.get("EDB_PATH");
							String stmPath = (String)publicStoreRow.get("STM_PATH");
							if(edbPath != null) {
								updateEDBPath = edbPath.equalsIgnoreCase((String)publicStoreRow.get("UPDATED_EDB_PATH"));
							}
							if(stmPath != null) {
								updateSTMPath = stmPath.equalsIgnoreCase((String)publicStoreRow.get("UPDATED_STM_PATH"));
							}
						}
						Object[] publicStoreValues = {publicStore.getGuid(), publicStore.getName(), publicStore.getCanonicalName(), publicStore.getMail(), publicStore.getLegacyExchDN(), publicStore.getEDBPath(), publicStore.getSTMPath(), publicStore.getWarningLimit(), publicStore.getProhibitLimit(), publicStore.getMaxItemSize(), false, dateTime, r2.get("SERVER_ID"), r1.get("ADMIN_ID"), orgId};
						r3 = setRow(writableDao, dao, tables[1], pubStoreColumns, publicStoreValues);
						if(updateEDBPath) {
							r3.set("UPDATED_EDB_PATH", publicStore.getEDBPath());
						}
						if(updateSTMPath) {
							r3.set("UPDATED_STM_PATH", publicStore.getSTMPath());
						}
						if(dao.findRow(r3) != null)
							dao.updateRow(r3);
						else
							writableDao.updateRow(r3);
						
						// The server row changes only while the flag is false, so each server is
						// updated at most once however many databases it owns.
						boolean hasPublicFolder = (Boolean)r2.get("HAS_PUBLIC_FOLDER");
						if(!hasPublicFolder) {
							r2.set("HAS_PUBLIC_FOLDER", true);
							serverDao.updateRow(r2);
						}
					} else {
						EmpUtil.log(3, "Error in retrieving ID for the Server " + publicStore.getOwningServer() + " while populating Public Folder Databases.");
					}
				}
			} else {
				EmpUtil.log(3, "Error in retrieving ID for the Admin Group " + adminGroup.getName() + " while populating Public Folder Databases...");
			}
		}	
		
		// This method and populatePublicStores both run setDeleted on PublicStores with the same
		// dateTime, so rows written by either step carry the same stamp.
		setDeleted(dao, tables[1], dateTime);
		per.add(writableDao);
		per.update(dao);
		per.update(serverDao);
	}
	
	/**
	 * Writes SERVER_COUNT into RoutingGroups and DatabaseAvailGroups from grouped counts of
	 * non-deleted Servers. A group with no servers gets no result row and keeps its previous
	 * count.
	 */
	public void populateServerCount() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		Criteria c= null;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try{
			// c is null here, so all RoutingGroups rows are loaded.
			DataObject dao = per.get("RoutingGroups",c);
			
			String sqlQuery = "SELECT COUNT(*) as SERVER_COUNT,ROUTE_ID FROM Servers WHERE DELETED = 0 GROUP BY ROUTE_ID";
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			
			while(resultSet.next())
			{
				c = new Criteria(Column.getColumn("RoutingGroups","ROUTE_ID"),resultSet.getObject("ROUTE_ID"),0);
				Row r = dao.getRow("RoutingGroups",c);
				if(r != null)
				{
					r.set("SERVER_COUNT", resultSet.getObject("SERVER_COUNT"));
					dao.updateRow(r);
				}
			}
			per.update(dao);
			c = null;
			
			DataObject DAGDataObject = per.get("DatabaseAvailGroups",c);
			if(DAGDataObject != null) {
				sqlQuery = "SELECT COUNT(*) as SERVER_COUNT,DAG_ID FROM Servers WHERE DELETED = 0 GROUP BY DAG_ID";
				// The same Statement is reused. Under JDBC, executing a new query closes the
				// ResultSet it returned earlier.
				resultSet = statement.executeQuery(sqlQuery);				
				while(resultSet.next())
				{
					c = new Criteria(Column.getColumn("DatabaseAvailGroups","DAG_ID"),resultSet.getObject("DAG_ID"),0);
					Row r = DAGDataObject.getRow("DatabaseAvailGroups",c);
					if(r != null)
					{
						r.set("SERVER_COUNT", resultSet.getObject("SERVER_COUNT"));
						DAGDataObject.updateRow(r);
					}
				}
				per.update(DAGDataObject);
			}
			
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try{
				if(statement != null)
					statement.close();
				if(connection != null)
					connection.close();
			}catch(Exception e)
			{
				//ignore
			}
			
		}
		
	}
	
	/**
	 * Writes PRIVATE_STORE_COUNT and PUBLIC_STORE_COUNT into Servers from grouped counts of
	 * non-deleted stores. A server with no stores is absent from the results and keeps its old
	 * value.
	 */
	public void populateStoresCount() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		Criteria c= null;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try{
			DataObject dao = per.get("Servers",c);
			String sqlQuery = "SELECT COUNT(*) as PRIVATE_STORE_COUNT,SERVER_ID FROM PrivateStores WHERE DELETED = 0 GROUP BY SERVER_ID";
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			long count;
			while(resultSet.next())
			{
				c = new Criteria(Column.getColumn("Servers","SERVER_ID"),resultSet.getObject("SERVER_ID"),0);
				Row r = dao.getRow("Servers",c);
				if(r != null)
				{
					// The cast needs the driver to return COUNT(*) as a Long. A Long of 3, for
					// example, is stored as the int 3.
					count = (long)resultSet.getObject("PRIVATE_STORE_COUNT");
					if (count == 0)
						r.set("PRIVATE_STORE_COUNT", null);
					else
						r.set("PRIVATE_STORE_COUNT", (int)count);
					dao.updateRow(r);
				}
			}
			
			sqlQuery = "SELECT COUNT(*) as PUBLIC_STORE_COUNT,SERVER_ID FROM PublicStores WHERE DELETED = 0 GROUP BY SERVER_ID";
			resultSet = statement.executeQuery(sqlQuery);
			while(resultSet.next())
			{
				c = new Criteria(Column.getColumn("Servers","SERVER_ID"),resultSet.getObject("SERVER_ID"),0);
				Row r = dao.getRow("Servers",c);
				if(r != null)
				{
					count = (long)resultSet.getObject("PUBLIC_STORE_COUNT");
					if (count == 0)
						r.set("PUBLIC_STORE_COUNT", null);
					else
						r.set("PUBLIC_STORE_COUNT", (int)count);
					dao.updateRow(r);
				}
			}
			
			per.update(dao);
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try{
				if(resultSet != null)
					resultSet.close();
				if(statement != null)
					statement.close();
				if(connection != null)
					connection.close();
			}catch(Exception e)
			{
				//ignore
			}
			
		}
		
	}
	
	/**
	 * Builds a request list of stores with their server name, server IP and UPDATED_ paths, asks
	 * getStoreSize for the sizes, and stores them through the two populate*StoreSize methods.
	 * Private stores come from two queries: stores owned directly by non-deleted servers whose
	 * version does not start with 14., and stores reached through PrivateStoreServerMap for every
	 * non-deleted server.
	 */
	public void populateStoreSize() throws Exception{
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		String[] tables = {"Servers", "PrivateStores", "PublicStores"};
		
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		
		Criteria c1;
		Criteria c2;
		c = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[1], "SERVER_ID"), 0);
		c2 = new Criteria(Column.getColumn(tables[1], "DELETED"), false, 0);
		c = c.and(c1).and(c2);
		Join join1 = new Join(tables[0], tables[1], c,1);
		sq.addJoin(join1);
		
		c = new Criteria(Column.getColumn(tables[0], "DELETED"), false, 0);
		sq.setCriteria(c);
		
		DataObject dao = per.get(sq);
		
		List<Properties> privateStoreList = new ArrayList<Properties>();
		
		Iterator<Row> serverIt;
		Iterator<Row> privateStoreIt;
		if(dao.size(tables[0]) > 0){
			serverIt = dao.getRows(tables[0],(Criteria)null);
			while(serverIt.hasNext()){
				Row serverRow = serverIt.next();
				
				String serverName = (String)serverRow.get("SERVER_NAME");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				// Servers whose version starts with 14. are skipped in this pass, so their
				// databases reach the list only through the map query below.
				if(!serverVersion.startsWith("14.")){
					c = new Criteria(Column.getColumn(tables[1], "SERVER_ID"), serverRow.get("SERVER_ID"), 0);
					privateStoreIt = dao.getRows(tables[1],c);
					while(privateStoreIt.hasNext()){
						Properties privateStore = new Properties();
						Row privateStoreRow = privateStoreIt.next();
						
						privateStore.put("STORE_ID", privateStoreRow.get("PRIVATE_STORE_ID"));
						// The UPDATED_ paths are sent, not the gathered ones, so a path kept by
						// populateServers is the one measured. A null path leaves its key out of
						// the entry.
						String edbPath = (String)privateStoreRow.get("UPDATED_EDB_PATH");
						if(edbPath != null){
							privateStore.put("EDB_PATH", edbPath);
						}
						String stmPath = (String)privateStoreRow.get("UPDATED_STM_PATH");
						if(stmPath != null){
							privateStore.put("STM_PATH", stmPath);
						}
						privateStore.put("SERVER_ID", serverRow.get("SERVER_ID"));
						privateStore.put("SERVER_NAME", serverName);
						String serverIP = (String)serverRow.get("SERVER_IP");
						if(serverIP != null){
							privateStore.put("SERVER_IP", serverIP);
						}
						privateStoreList.add(privateStore);
					}
				}
			}
		}
		
		// Second pass. A store mapped to two servers yields two entries, one per SERVER_ID, so its
		// sizes are recorded per hosting server.
		sq = new SelectQueryImpl(table1);
		col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		
		c = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn("PrivateStoreServerMap", "SERVER_ID"), 0);
		c = c.and(c1);
		join1 = new Join(tables[0], "PrivateStoreServerMap", c,2);
		sq.addJoin(join1);
		c = new Criteria(Column.getColumn("PrivateStoreServerMap", "PRIVATE_STORE_ID"), Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"), 0);
		c1 = new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0);
		c = c.and(c1);
		join1 = new Join("PrivateStoreServerMap", "PrivateStores", c,2);
		sq.addJoin(join1);
		
		c = new Criteria(Column.getColumn(tables[0], "DELETED"), false, 0);
		sq.setCriteria(c);
		
		dao = per.get(sq);
		
		Iterator<Row> privateStoreMapIt;
		if(dao.size(tables[0]) > 0){
			serverIt = dao.getRows(tables[0],(Criteria)null);
			while(serverIt.hasNext()){
				Row serverRow = serverIt.next();
				
				String serverName = (String)serverRow.get("SERVER_NAME");
				c = new Criteria(Column.getColumn("PrivateStoreServerMap", "SERVER_ID"), serverRow.get("SERVER_ID"), 0);
				privateStoreMapIt = dao.getRows("PrivateStoreServerMap",c);
				while(privateStoreMapIt.hasNext()){
					Row priStoreServerMapRow = privateStoreMapIt.next();
					c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"), priStoreServerMapRow.get("PRIVATE_STORE_ID"), 0);
					privateStoreIt = dao.getRows("PrivateStores",c);
					
					while(privateStoreIt.hasNext()){
						Properties privateStore = new Properties();
						Row privateStoreRow = privateStoreIt.next();
						
						privateStore.put("STORE_ID", privateStoreRow.get("PRIVATE_STORE_ID"));
						String edbPath = (String)privateStoreRow.get("UPDATED_EDB_PATH");
						if(edbPath != null){
							privateStore.put("EDB_PATH", edbPath);
						}
						String stmPath = (String)privateStoreRow.get("UPDATED_STM_PATH");
						if(stmPath != null){
							privateStore.put("STM_PATH", stmPath);
						}
						privateStore.put("SERVER_ID", serverRow.get("SERVER_ID"));
						privateStore.put("SERVER_NAME", serverName);
						String serverIP = (String)serverRow.get("SERVER_IP");
						if(serverIP != null){
							privateStore.put("SERVER_IP", serverIP);
						}
						privateStoreList.add(privateStore);
					}
				}
			}
		}
		
		// One native call for the combined list. A null result reaches populatePrivateStoreSize,
		// which then writes nothing.
		List<Properties> priStoreSizes = getStoreSize(domainCredentials, privateStoreList);
			
		populatePrivateStoreSize(priStoreSizes);
		
		// Third pass, for public stores, again limited to non-deleted servers and stores of this
		// organization.
		sq = new SelectQueryImpl(table1);
		col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		
		c = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[2], "SERVER_ID"), 0);
		c2 = new Criteria(Column.getColumn(tables[2], "DELETED"), false, 0);
		c = c.and(c1).and(c2);
		join1 = new Join(tables[0], tables[2], c,1);
		sq.addJoin(join1);
		
		c = new Criteria(Column.getColumn(tables[0], "DELETED"), false, 0);
		sq.setCriteria(c);
		
		DataObject dao1 = per.get(sq);
		
		List<Properties> publicStoreList = new ArrayList<Properties>();
		
		Iterator<Row> publicStoreIt;
		if(dao1.size(tables[0]) > 0){
			serverIt = dao1.getRows(tables[0],(Criteria)null);
			while(serverIt.hasNext()){
				Row serverRow = serverIt.next();
				
				String serverName = (String)serverRow.get("SERVER_NAME");
				c = new Criteria(Column.getColumn(tables[2], "SERVER_ID"), serverRow.get("SERVER_ID"), 0);
				publicStoreIt = dao1.getRows(tables[2],c);
				
				while(publicStoreIt.hasNext()){
					Properties publicStore = new Properties();
					Row publicStoreRow = publicStoreIt.next();
					
					publicStore.put("STORE_ID", publicStoreRow.get("PUBLIC_STORE_ID"));
					String edbPath = (String)publicStoreRow.get("UPDATED_EDB_PATH");
					if(edbPath != null){
						publicStore.put("EDB_PATH", edbPath);
					}
					String stmPath = (String)publicStoreRow.get("UPDATED_STM_PATH");
					if(stmPath != null){
						publicStore.put("STM_PATH", stmPath);
					}
					publicStore.put("SERVER_ID", serverRow.get("SERVER_ID"));
					publicStore.put("SERVER_NAME", serverName);
					String serverIP = (String)serverRow.get("SERVER_IP");
					if(serverIP != null){
						publicStore.put("SERVER_IP", serverIP);
					}
					publicStoreList.add(publicStore);
				}
			}
		}
		
		List<Properties> pubStoreSizes = getStoreSize(domainCredentials, publicStoreList);
			
		populatePublicStoreSize(pubStoreSizes);
		
	}
	
	/**
	 * Upserts one PrivateStoresDaily row per store, server and date for each size entry whose
	 * store belongs to this organization and is not deleted. A null list writes nothing.
	 */
	public void populatePrivateStoreSize(List<Properties> priStoreSizes) throws Exception{
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		String[] tables = {"PrivateStores", "PrivateStoresDaily"};
		String[] priStrSizeColumns = {"DATE", "PRIVATE_STORE_ID", "SERVER_ID", "EDB_SIZE", "STM_SIZE"};
		DataObject writableDao = new WritableDataObject();
		DataObject dao = null;
		Row privateStoreRow = null;
		
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		
		Criteria c1;
		Criteria c2;
		// DELETED sits in the join condition, so deleted stores are absent from dao and their size
		// entries are logged as errors.
		c1 = new Criteria(Column.getColumn(tables[0], "PRIVATE_STORE_ID"), Column.getColumn(tables[1], "PRIVATE_STORE_ID"), 0);
		c2 = new Criteria(Column.getColumn(tables[0], "DELETED"), false, 0);
		c = c1.and(c2);
		Join join1 = new Join(tables[0], tables[1], c,1);
		sq.addJoin(join1);
		
		c = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		sq.setCriteria(c);
		dao = per.get(sq);
		
		if(priStoreSizes != null){
			Iterator<Properties> storeSizeProp = priStoreSizes.iterator();
			while(storeSizeProp.hasNext()){
				Properties storeSize = storeSizeProp.next();
				
				// STORE_ID and SERVER_ID are read back as the Long objects that were put into the
				// request. Sizes arrive as decimal strings, and a missing or non-numeric value
				// throws NumberFormatException, which ends this step.
				long storeId = (long)storeSize.get("STORE_ID");
				long serverId = (long)storeSize.get("SERVER_ID");
				long edbSize = Long.parseLong(storeSize.getProperty("EDB_SIZE"));
				long stmSize = Long.parseLong(storeSize.getProperty("STM_SIZE"));
				
				c = new Criteria(Column.getColumn(tables[0], "PRIVATE_STORE_ID"),storeId, 0);
				privateStoreRow = dao.getRow(tables[0],c);
				if(privateStoreRow != null)
				{
					EmpUtil.log(1, "PrivateStore Name: " + privateStoreRow.get("PRIVATE_STORE_NAME"));
					EmpUtil.log(1, "PrivateStore EDB Size: " + edbSize);
					EmpUtil.log(1, "PrivateStore STM Size: " + stmSize);
					
					// setRow finds existing rows by store id and server id and then compares DATE.
					// A second run with the same date therefore overwrites EDB_SIZE and STM_SIZE
					// instead of adding a row.
					Object[] priStrSizeValues = {date, storeId, serverId, edbSize, stmSize};
					setRow(writableDao, dao, tables[1], priStrSizeColumns, priStrSizeValues);
					
				}else
				{
					EmpUtil.log(3, "Error in retrieving the PrivateStore with the ID " + storeId + " while populating PrivateStoreSizes.");
				}		
			}
			per.add(writableDao);
			per.update(dao);
		}
	}

	/**
	 * Same as populatePrivateStoreSize but for PublicStoresDaily. Daily rows are matched by store
	 * id and DATE only, and SERVER_ID is taken from the stored PublicStores row rather than from
	 * the size entry.
	 */
	public void populatePublicStoreSize(List<Properties> pubStoreSizes) throws Exception{
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		String[] tables = {"PublicStores", "PublicStoresDaily"};
		String[] pubStrSizeColumns = {"DATE", "PUBLIC_STORE_ID", "EDB_SIZE", "STM_SIZE", "SERVER_ID"};
		DataObject writableDao = new WritableDataObject();
		DataObject dao = null;
		Row publicStoreRow = null;
		
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		
		Criteria c1;
		Criteria c2;
		c1 = new Criteria(Column.getColumn(tables[0], "PUBLIC_STORE_ID"), Column.getColumn(tables[1], "PUBLIC_STORE_ID"), 0);
		c2 = new Criteria(Column.getColumn(tables[0], "DELETED"), false, 0);
		c = c1.and(c2);
		Join join1 = new Join(tables[0], tables[1], c,1);
		sq.addJoin(join1);
		
		c = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		sq.setCriteria(c);
		dao = per.get(sq);
		
		if(pubStoreSizes != null){
			Iterator<Properties> storeSizeProp = pubStoreSizes.iterator();
			while(storeSizeProp.hasNext()){
				Properties storeSize = storeSizeProp.next();
				
				long storeId = (long)storeSize.get("STORE_ID");
				long edbSize = Long.parseLong(storeSize.getProperty("EDB_SIZE"));
				long stmSize = Long.parseLong(storeSize.getProperty("STM_SIZE"));
				
				c = new Criteria(Column.getColumn(tables[0], "PUBLIC_STORE_ID"),storeId, 0);
				publicStoreRow = dao.getRow(tables[0],c);
				if(publicStoreRow != null)
				{
					EmpUtil.log(1, "PublicStore Name: " + publicStoreRow.get("PUBLIC_STORE_ID"));
					EmpUtil.log(1, "PublicStore EDB Size: " + edbSize);
					EmpUtil.log(1, "PublicStore STM Size: " + stmSize);
					
					Object[] pubStrSizeValues = {date, storeId, edbSize, stmSize, publicStoreRow.get("SERVER_ID")};
					setRow(writableDao, dao, tables[1], pubStrSizeColumns, pubStrSizeValues);
					
				}else
				{
					EmpUtil.log(3, "Error in retrieving the PublicStore with the ID " + storeId + " while populating PublicStoreSizes.");
				}				
			}
			per.add(writableDao);
			per.update(dao);
		}
	}
	
	/**
	 * Writes one ServersDaily row per server for date, with the total and free space of the
	 * volumes that hold its store files. The volumes are the first two characters of each store's
	 * EDB and STM path, deduplicated per server.
	 */
	public void populateVolumeSize() throws Exception{
		Persistence per = CommonUtil.getPersistence();
		Set<String> driveName = new HashSet<String>();
		String[] tables = {"Servers", "PrivateStores", "PublicStores", "ServersDaily"};
		DataObject writableDao = new WritableDataObject();
		
		// Only ServersDaily rows for date are loaded. setRow matches on SERVER_ID, so it updates
		// the existing row for that date or adds a new one.
		Criteria c = new Criteria(Column.getColumn(tables[3], "DATE"),date, 0);
		DataObject dao = per.get(tables[3], c);
		
		String[] serverDailyColumns = {"SERVER_ID", "DATE", "TOTAL_VOLUME_SIZE", "FREE_SPACE"};
		
		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		
		Criteria c1;
		Criteria c2;
		c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[1], "SERVER_ID"), 0);
		c2 = new Criteria(Column.getColumn(tables[1], "DELETED"), false, 0);
		c = c1.and(c2);
		Join join1 = new Join(tables[0], tables[1], c,1);
		sq.addJoin(join1);
		
		c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[2], "SERVER_ID"), 0);
		c2 = new Criteria(Column.getColumn(tables[2], "DELETED"), false, 0);
		c = c1.and(c2);
		join1 = new Join(tables[0], tables[2], c,1);
		sq.addJoin(join1);
		
		// Filters on ORG_ID only. Servers are loaded together with their non-deleted private and
		// public stores.
		c = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
		sq.setCriteria(c);
		
		DataObject serverVolDao = per.get(sq);
		
		Iterator<Row> it = serverVolDao.getRows(tables[0]);
		while(it.hasNext()){
			Row r = it.next();
			// Cleared for each server so that drives of one server are not sent with the next.
			driveName.clear();
			c = new Criteria(Column.getColumn(tables[1],"SERVER_ID"),r.get("SERVER_ID"), 0);
			Iterator<Row>  it1 = serverVolDao.getRows(tables[1],c);
			while(it1.hasNext()){
				Row r1 = it1.next();
				String edbPath = (String)r1.get("EDB_PATH");
				if(edbPath != null){
					// substring(0,2) takes the drive prefix: D:\DB\priv1.edb yields D:, and an STM
					// file on the same drive adds nothing new to the set.
					driveName.add(edbPath.substring(0,2));
				}
				String stmPath = (String)r1.get("STM_PATH");
				if(stmPath != null){
					driveName.add(stmPath.substring(0,2));
				}
			}
			
			c = new Criteria(Column.getColumn(tables[2],"SERVER_ID"),r.get("SERVER_ID"), 0);
			it1 = serverVolDao.getRows(tables[2],c);
			while(it1.hasNext()){
				Row r1 = it1.next();
				String edbPath = (String)r1.get("EDB_PATH");
				if(edbPath != null){
					driveName.add(edbPath.substring(0,2));
				}
				String stmPath = (String)r1.get("STM_PATH");
				if(stmPath != null){
					driveName.add(stmPath.substring(0,2));
				}
			}
			
			if (!driveName.isEmpty())
			{			
				String[] drives = driveName.toArray( new String[driveName.size()] );
				Properties prop = getVolumeSize(domainCredentials, (String)r.get("SERVER_NAME") ,(String)r.get("SERVER_IP"), drives);//servername ,serverip
				EmpUtil.log(1, "Server Name: " + r.get("SERVER_NAME"));
				// An empty reply records 0 and 0, and a server with no store paths records -1 and
				// -1, so the two cases stay distinguishable in ServersDaily.
				if(!prop.isEmpty())
				{
					EmpUtil.log(1, "Volume: " + prop.getProperty("TOTAL_VOLUME"));
					EmpUtil.log(1, "Free Space: " + prop.getProperty("FREE_SPACE"));
					
					// TOTAL_VOLUME and FREE_SPACE must be numeric strings; otherwise
					// Long.parseLong throws and the step ends.
					Object[] serverDailyValues = {r.get("SERVER_ID"), date, Long.parseLong(prop.getProperty("TOTAL_VOLUME")), Long.parseLong(prop.getProperty("FREE_SPACE"))};
					setRow(writableDao, dao, tables[3], serverDailyColumns, serverDailyValues);
				}
				else
				{
					EmpUtil.log(1, "Problem in retrieving Volume info");
					Object[] serverDailyValues = {r.get("SERVER_ID"), date, 0L, 0L};
					setRow(writableDao, dao, tables[3], serverDailyColumns, serverDailyValues);
				}
			}
			else
			{
				EmpUtil.log(1, "The Server has no information store");
				Object[] serverDailyValues = {r.get("SERVER_ID"), date, -1L, -1L};
				setRow(writableDao, dao, tables[3], serverDailyColumns, serverDailyValues);
			}
		}
		per.add(writableDao);
		per.update(dao);
	}
	
	/**
	 * Upserts the OrganizationSummary row for orgId with object counts taken from the in-memory
	 * organization tree and the groups list, then drops both references. Example: one
	 * administrative group with two routing groups and three servers, each server holding one
	 * storage group with two private stores, plus one mailbox database, gives counts of 1, 2, 3, 3
	 * and 7.
	 */
	public void populateOrgSummary() throws Exception{
		int adminGroupSize = 0;
		int routeGroupSize = 0;
		int serverSize = 0;
		int storeGroupSize = 0;
		int privateStoreSize = 0;
		int publicStoreSize = 0;
		int disGroupSize = 0;
		Persistence per = CommonUtil.getPersistence();
		DataObject writableDao = new WritableDataObject();
		// All summary rows are loaded. setRow matches on ORG_ID, so each organization keeps a
		// single row.
		DataObject dao = per.get("OrganizationSummary", (Criteria)null);
		
		String tableName = "OrganizationSummary";
		String[] columnNames = {"ORG_ID", "ORGANIZATION_NAME", "ADMIN_GROUP_COUNT", "ROUTING_GROUP_COUNT", "SERVER_COUNT", "STORAGE_GROUP_COUNT", "PRIVATE_STORE_COUNT", "PUBLIC_STORE_COUNT", "DISTRIBUTION_GROUP_COUNT"};
		
		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
		adminGroupSize = adminGroups.size();
		AdministrativeGroup adminGroup = null;
		for(Iterator<AdministrativeGroup> it1 = adminGroups.iterator(); it1.hasNext();) {
			adminGroup = it1.next();
			List<RoutingGroup> routeGroups = adminGroup.getRouteGroups();
			routeGroupSize = routeGroupSize + routeGroups.size();
			
			List<Server> servers = adminGroup.getServers();
			serverSize = serverSize + servers.size();	
			Server server = null;
			for(Iterator<Server> it2 = servers.iterator(); it2.hasNext();) {
				server = it2.next();
				List<StorageGroup> strGroups = server.getStorageGroups();
				storeGroupSize = storeGroupSize + strGroups.size();
				
				StorageGroup strGroup = null;
				for(Iterator<StorageGroup> it3 = strGroups.iterator(); it3.hasNext();) {
					strGroup = it3.next();
					List<PrivateStore> privateStores = strGroup.getPrivateStores();
					privateStoreSize = privateStoreSize + privateStores.size();
					
					List<PublicStore> publicStores = strGroup.getPublicStores();
					publicStoreSize = publicStoreSize + publicStores.size();
				}
			}
			// Databases attached directly to administrative groups are added to the same private
			// and public store totals as the stores under storage groups.
			List<PrivateStore> mailboxDBs = adminGroup.getMailboxDatabases();
			privateStoreSize = privateStoreSize + mailboxDBs.size();
			
			List<PublicStore> publicFolderDBs = adminGroup.getPublicFolderDatabases();
			publicStoreSize = publicStoreSize + publicFolderDBs.size();
		}
		
		// groups is filled by groupGathering earlier in defaultGathering; if it is null here, this
		// throws NullPointerException.
		disGroupSize = groups.size();
		
		Object[] columnValues = {orgId, organization.getName(), adminGroupSize, routeGroupSize, serverSize, storeGroupSize, privateStoreSize, publicStoreSize, disGroupSize};
		setRow(writableDao, dao, tableName, columnNames, columnValues);
		per.add(writableDao);
		per.update(dao);
		// With the tree dropped, any later step that needs organization requires
		// organizationGathering to run again first.
		organization = null;
		groups = null;
	}
	
	/**
	 * Recomputes MAILBOX_COUNT at three levels from non-deleted Mailbox rows: per server, per
	 * private store in the PrivateStoresDaily rows for date, and for the whole organization in
	 * OrganizationSummary.
	 */
	public void populateMailboxCount() throws Exception {
		Persistence per = CommonUtil.getPersistence();
		Criteria c= null;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try{
			c = new Criteria(Column.getColumn("Servers", "ORG_ID"),orgId, 0);
			DataObject dao = per.get("Servers",c);
			
			// Zeroing first means a server that lost all its mailboxes ends at 0, since the
			// grouped query returns no row for it.
			Iterator<Row> it = dao.getRows("Servers", (Criteria) null);
			while(it.hasNext()) {
				Row r = it.next();
				r.set("MAILBOX_COUNT", 0L);
				dao.updateRow(r);
			}
			
			String sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT,SERVER_ID FROM Mailbox WHERE DELETED = 0 GROUP BY SERVER_ID";
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			boolean updateDao = false;
			while(resultSet.next())
			{
				c = new Criteria(Column.getColumn("Servers","SERVER_ID"),resultSet.getObject("SERVER_ID"),0);
				Row r = dao.getRow("Servers",c);
				if(r != null)
				{
					r.set("MAILBOX_COUNT", resultSet.getObject("MAILBOX_COUNT"));
					dao.updateRow(r);
					updateDao = true;
				}
			}
			if(updateDao) {
				per.update(dao);
			}
						
			c = new Criteria(Column.getColumn("PrivateStoresDaily", "DATE"),date, 0);
			dao = per.get("PrivateStoresDaily", c);
			
			it = dao.getRows("PrivateStoresDaily", (Criteria) null);
			while(it.hasNext()) {
				Row r = it.next();
				// The daily rows for date are set to null first, so a store without mailboxes ends
				// with no count rather than an old one.
				r.set("MAILBOX_COUNT", null);
				dao.updateRow(r);
			}
			
			updateDao = false;
			sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT,PRIVATE_STORE_ID,SERVER_ID FROM Mailbox WHERE DELETED = 0 GROUP BY PRIVATE_STORE_ID";
			resultSet = statement.executeQuery(sqlQuery);
			
			while(resultSet.next())
			{
				c = new Criteria(Column.getColumn("PrivateStoresDaily","PRIVATE_STORE_ID"),resultSet.getObject("PRIVATE_STORE_ID"),0);
				// A daily row is matched on the store id and on the SERVER_ID the query returns;
				// other daily rows of the same store stay null.
				Criteria c1 = new Criteria(Column.getColumn("PrivateStoresDaily","SERVER_ID"),resultSet.getObject("SERVER_ID"),0); 
				c = c.and(c1);
				Row r = dao.getRow("PrivateStoresDaily",c);
				if(r != null)
				{
					r.set("MAILBOX_COUNT", resultSet.getObject("MAILBOX_COUNT"));
					dao.updateRow(r);
					updateDao = true;
				}
			}
			if(updateDao) {
				per.update(dao);
			}
			c = null;
			dao = per.get("OrganizationSummary", c);
			
			// orgId is a long appended directly to the SQL. The count covers only mailboxes on
			// this organization's servers.
			sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT FROM Mailbox INNER JOIN Servers ON Mailbox.SERVER_ID=Servers.SERVER_ID WHERE Mailbox.DELETED = 0 AND Servers.ORG_ID="+orgId;
			resultSet = statement.executeQuery(sqlQuery);
			
			while(resultSet.next())
			{
				c = new Criteria(Column.getColumn("OrganizationSummary","ORG_ID"),orgId,0);
				Row r = dao.getRow("OrganizationSummary",c);
				if(r != null)
				{
					r.set("MAILBOX_COUNT", resultSet.getObject("MAILBOX_COUNT"));
					dao.updateRow(r);
				}
			}
			per.update(dao);
		}catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try{
				if(statement != null)
					statement.close();
				if(connection != null)
					connection.close();
			}catch(Exception e)
			{
				//ignore
			}
			
		}
	}
	
	/**
	 * Gathers mailboxes natively and upserts Mailbox rows by MAILBOX_GUID, linking each to its
	 * domain by DN and to its private store by PRIVATE_STORE_DN. It then runs setDeleted on
	 * Mailbox and calls accountExpirationDateGathering. The native call sits outside the try, so
	 * its failure reaches defaultGathering, while errors during writing are only printed.
	 */
	public void mailboxGathering() {
		EmpUtil.emplog(2, "Starting Mailbox Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting Mailbox Gathering Native Code...");
		mailboxes = getMailboxes(gc, domainCredentials);
		EmpUtil.emplog(2, "Mailbox Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating Mailbox Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = null;
			String[] tables = {"PrivateStores", "Mailbox"}; 			
			String[] mailboxColumns = {"MAILBOX_GUID", "MAILBOX_ALIAS_NAME", "MAILBOX_DN", "CANONICAL_NAME", "MAILBOX_EMAIL", "MAILBOX_UPN", "MAILBOX_DISPLAY_NAME", "SAM_ACCOUNT_NAME", "LEGACY_EXCHANGE_DN", "DEPARTMENT", "USER_ACCOUNT_CONTROL", "DOMAIN_ID", "DELETED", "TIMESTAMP", "PRIVATE_STORE_ID", "STORAGE_ID", "SERVER_ID", "ADMIN_ID", "ORG_ID"};			
			DataObject writableDao = new WritableDataObject();
			DataObject dao = null;
			DataObject dao1 = null;
			Row rw = null;
			Row rw1 = null;
			
			Table table1 = Table.getTable(tables[0]);			
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			// This organization's PrivateStores are joined with their Mailbox rows, so existing
			// mailboxes are matched and setDeleted reaches only mailboxes on this organization's
			// stores.
			c = new Criteria(Column.getColumn(tables[0], "PRIVATE_STORE_ID"),Column.getColumn(tables[1], "PRIVATE_STORE_ID"),0);
			Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
			c = c.and(c1);
			Join join1 = new Join(tables[0], tables[1], c,1);
			sq.addJoin(join1);
			dao = per.get(sq);
			
			// All domains of every organization are loaded; each mailbox's domain value is matched
			// against DOMAIN_DN.
			dao1 = per.get("Domains", (Criteria) null);
			
			Iterator<Mailbox> it = mailboxes.iterator();
			while(it.hasNext()) {
				Mailbox mailbox = it.next();
				EmpUtil.log(1, "Mailbox Legacy Exchange DN: " + mailbox.getLegacyExchDN());
				EmpUtil.log(1, "Mailbox Display Name: " + mailbox.getDisplayName());
				
				c = new Criteria(Column.getColumn("Domains", "DOMAIN_DN"),mailbox.getDomainName(), 0,false);
				rw = dao1.getRow("Domains",c);
				if(rw != null)
				{									
					c = new Criteria(Column.getColumn(tables[0], "PRIVATE_STORE_DN"),mailbox.getPrivateStoreDN(), 0,false);
					rw1 = dao.getRow(tables[0], c);
					if(rw1 != null)
					{
						// STORAGE_ID, SERVER_ID and ADMIN_ID are copied from the private store
						// row, so a mailbox always takes its store's placement.
						Object[] mailboxValues = {mailbox.getGuid(), mailbox.getAliasName(), mailbox.getDN(), mailbox.getCanonicalName(), mailbox.getMail(), mailbox.getUPN(), mailbox.getDisplayName(), mailbox.getSAMAccountName(), mailbox.getLegacyExchDN(), mailbox.getDepartment(), mailbox.getUserAccountControl(), rw.get("DOMAIN_ID"), false, dateTime, rw1.get("PRIVATE_STORE_ID"), rw1.get("STORAGE_ID"), rw1.get("SERVER_ID"), rw1.get("ADMIN_ID"), orgId};
						setRow(writableDao, dao, tables[1], mailboxColumns, mailboxValues);
					}
					else
					{
						EmpUtil.log(3, "Error retrieving PRIVATE_STORE_ID while populating mailbox - " + mailbox.getDisplayName());
					}					
				}
				else
				{
					EmpUtil.log(3, "Error retrieving DOMAIN_ID while populating mailbox - " + mailbox.getDisplayName());
				}					
			}	
			// Mailboxes whose domain or store could not be resolved are not rewritten in this run,
			// so they still have their older TIMESTAMP when setDeleted runs.
			setDeleted(dao, tables[1], dateTime);
			per.add(writableDao);
			per.update(dao);
			mailboxes = null;
			EmpUtil.emplog(2, "Finished Populating Mailbox Gathering Datas into database ");
			accountExpirationDateGathering();
			
			EmpUtil.emplog(2, "Mailbox Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches per-mailbox settings natively and upserts MailboxProperties by MAILBOX_ID, finding
	 * each mailbox by GUID among the non-deleted Mailbox rows. Nothing is flagged deleted, so the
	 * property rows of vanished mailboxes remain.
	 */
	public void mailboxPropGathering() {
		EmpUtil.emplog(2, "Starting Mailbox Properties Gathering...");
		EmpUtil.emplog(2, "Starting Mailbox Properties Gathering Native Code...");
		mailboxes = getMailboxProps(gc, domainCredentials);
		EmpUtil.emplog(2, "Mailbox Properties Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating Mailbox Properties Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = null;
			String[] tables = {"Mailbox", "MailboxProperties"}; 			
			String[] mailboxPropColumns = {"MAILBOX_ID", "PROTOCOL_SETTINGS_FLAG", "MSG_DELIVERY_SETTINGS_FLAG", "RESTRICTED_SENDING_SIZE", "RESTRICTED_RECEIVING_SIZE", "RESTRICTED_RECIPIENT_LIMIT", "DEFAULT_STORAGE_QUOTA_FLAG", "STORAGE_QUOTA_LIMIT", "OVER_QUOTA_LIMIT", "HARD_QUOTA_LIMIT", "HIDDEN", "MSG_RESTRICTIONS_FLAG", "ACCEPT_FROM", "ACCEPT_EXCEPT", "PUBLIC_DELEGATES", "FORWARD_TO"};			
			DataObject writableDao = new WritableDataObject();
			DataObject dao = null;
			Row rw = null;
			
			Table table1 = Table.getTable(tables[0]);			
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			c = new Criteria(Column.getColumn(tables[0], "MAILBOX_ID"),Column.getColumn(tables[1], "MAILBOX_ID"),0);
			Join join1 = new Join(tables[0], tables[1], c,1);
			sq.addJoin(join1);
			
			c = new Criteria(Column.getColumn(tables[0], "DELETED"), false, 0);
			sq.setCriteria(c);
			
			dao = per.get(sq);
			
			Iterator<Mailbox> it = mailboxes.iterator();
			while(it.hasNext()) {
				Mailbox mailbox = it.next();
				EmpUtil.log(1, "Mailbox Guid: " + mailbox.getGuid());
				
				c = new Criteria(Column.getColumn(tables[0], "MAILBOX_GUID"),mailbox.getGuid(), 0);
				rw = dao.getRow(tables[0],c);
				if(rw != null)
				{								
					Object[] mailboxPropValues = {rw.get("MAILBOX_ID"), mailbox.getProtocolSettingsFlag(), mailbox.getMsgDelivSettingsFlag(), mailbox.getResSendingSize(), mailbox.getResReceivingSize(), mailbox.getResRecipientLimit(), mailbox.getDefStorageQuotaFlag(), mailbox.getStorageQuotaLimit(), mailbox.getOverQuotaLimit(), mailbox.getHardQuotaLimit(), mailbox.getIsHidden(), mailbox.getMsgRestrictionsFlag(), mailbox.getAcceptFrom(), mailbox.getAcceptExcept(), mailbox.getDelegate(), mailbox.getForwardTo()};						
					setRow(writableDao, dao, tables[1], mailboxPropColumns, mailboxPropValues);
				}
				else
				{
					EmpUtil.log(3, "Error retrieving Mailbox Id for the Mailbox with GUID : - " + mailbox.getGuid() + " while populating Mailbox properties");
				}					
			}	
			mailboxes = null;
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating Mailbox Properties Gathering Datas into database...");
			EmpUtil.emplog(2, "Mailbox Properties Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each domain of orgId, asks the native code for mailbox expiration dates and writes
	 * ACCOUNT_EXPIRATION onto the Mailbox rows matched by MAILBOX_GUID. Errors are printed; only
	 * closing the JDBC objects can throw SQLException out of this method.
	 */
	public void accountExpirationDateGathering() throws SQLException {
		EmpUtil.emplog(2, "Starting Account Expiration Gathering");
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		String columnName="DOMAIN_NAME";
		try {
			Persistence per = CommonUtil.getPersistence();
			String[] tables = { "Mailbox" };
			String[] mailboxColumns = { "MAILBOX_GUID", "ACCOUNT_EXPIRATION" };
			Table table1 = Table.getTable(tables[0]);
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(tables[0], "*");
			sq.addSelectColumn(col);
			DataObject writableDataObject = new WritableDataObject();

			// Loads every Mailbox row of every organization, so a GUID can match any stored
			// mailbox.
			DataObject dao = per.get(sq);
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			String query = "Select DOMAIN_NAME from DOMAINS where ORG_ID=" + orgId;
			rs = statement.executeQuery(query);
			while (rs.next()) {
				domainname = rs.getString(columnName);
				EmpUtil.emplog(2,"Starting Native Account Expiration Code");
				mailboxes = getExpirationDate(domainname, this.domainCredentials);
				EmpUtil.emplog(2,"Ending Native Account Expiration Code");
				Iterator<Mailbox> it = mailboxes.iterator();
				while (it.hasNext()) {
					Mailbox mailbox = it.next();
					Date expDate = mailbox.getExpirationDate();
					Object[] mailboxColumnValues = { mailbox.getGuid(), expDate };
					// Matched rows are updated inside dao and saved by the per.update that follows
					// each domain.
					setRow(writableDataObject, dao, tables[0], mailboxColumns, mailboxColumnValues);
				}
				mailboxes = null;
				per.update(dao);
			}
			
			EmpUtil.emplog(2, "Finished Populating Account Expiration into database...");
			EmpUtil.emplog(2,"Ending Account Expiration Code");
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(connection!=null){connection.close();}
			if(statement!=null){statement.close();}
			if(rs!=null){rs.close();}
		}
	}


	/**
	 * Upserts MailEnabledUsers by MAILENABLE_GUID, tying each one to a domain of this organization
	 * by DOMAIN_DN. A user whose domain is not found is logged and left out, and setDeleted then
	 * runs on the table.
	 */
	public void mailEnabledUsersGathering() {
		EmpUtil.emplog(2, "Starting Mail Enabled Users Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting Mail Enabled Users Gathering Native Code...");
		List<MailEnabledUser> mailUsers = getMailEnabledUsers(gc, domainCredentials);
		EmpUtil.emplog(2, "Mail Enabled Users Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating Mail Enabled Users Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = null;
			String[] tables = {"Domains", "MailEnabledUsers"}; 			
			String[] mailUserColumns = {"MAILENABLE_GUID", "MAILENABLE_DISPLAY_NAME", "MAILENABLE_EMAIL", "TARGET_ADDRESS", "LEGACY_EXCHANGE_DN", "DOMAIN_ID", "DELETED", "TIMESTAMP", "ORG_ID"};			
			DataObject writableDao = new WritableDataObject();
			DataObject dao = null;
			Row rw = null;
			
			Table table1 = Table.getTable(tables[0]);			
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			// This organization's Domains are joined with their mail-enabled users, so both the
			// lookups and setDeleted stay within orgId.
			c = new Criteria(Column.getColumn(tables[0], "DOMAIN_ID"),Column.getColumn(tables[1], "DOMAIN_ID"),0);
			Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
			c = c.and(c1);
			Join join1 = new Join(tables[0], tables[1], c,1);
			sq.addJoin(join1);
			dao = per.get(sq);
			
			Iterator<MailEnabledUser> it = mailUsers.iterator();
			while(it.hasNext()) {
				MailEnabledUser mailUser = it.next();
				EmpUtil.log(1, "MailUser Display Name: " + mailUser.getDisplayName());
				EmpUtil.log(1, "MailUser External Email: " + mailUser.getTargetAddress());
				
				c = new Criteria(Column.getColumn(tables[0], "DOMAIN_DN"),mailUser.getDomainName(), 0,false);
				rw = dao.getRow(tables[0],c);
				if(rw != null)
				{								
					Object[] mailUserValues = {mailUser.getGuid(), mailUser.getDisplayName(), mailUser.getMail(), mailUser.getTargetAddress(), mailUser.getLegacyExchDN(), rw.get("DOMAIN_ID"), false, dateTime, orgId};
						setRow(writableDao, dao, tables[1], mailUserColumns, mailUserValues);										
				}
				else
				{
					EmpUtil.log(3, "Error retrieving Domain Id for the Mail Enabled User - " + mailUser.getDisplayName());
				}					
			}
			mailUsers = null;
			setDeleted(dao, tables[1], dateTime);
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating Mail Enabled Users Gathering Datas into database...");
			EmpUtil.emplog(2, "Mail Enabled Users Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as mailEnabledUsersGathering, applied to Contacts and keyed by CONTACT_GUID.
	 */
	public void contactsGathering() {
		EmpUtil.emplog(2, "Starting Contacts Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting Contacts Gathering Native Code...");
		List<Contact> contacts = getContacts(gc, domainCredentials);
		EmpUtil.emplog(2, "Contacts Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating Contacts Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = null;
			String[] tables = {"Domains", "Contacts"}; 			
			String[] contactColumns = {"CONTACT_GUID", "CONTACT_DISPLAY_NAME", "CONTACT_EMAIL", "TARGET_ADDRESS", "LEGACY_EXCHANGE_DN", "DOMAIN_ID", "DELETED", "TIMESTAMP", "ORG_ID"};			
			DataObject writableDao = new WritableDataObject();
			DataObject dao = null;
			Row rw = null;
			
			Table table1 = Table.getTable(tables[0]);			
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			c = new Criteria(Column.getColumn(tables[0], "DOMAIN_ID"),Column.getColumn(tables[1], "DOMAIN_ID"),0);
			Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
			c = c.and(c1);
			Join join1 = new Join(tables[0], tables[1], c,1);
			sq.addJoin(join1);
			dao = per.get(sq);
			
			Iterator<Contact> it = contacts.iterator();
			while(it.hasNext()) {
				Contact contact = it.next();
				EmpUtil.log(1, "Contact Display Name: " + contact.getDisplayName());
				EmpUtil.log(1, "Contact External Email:: " + contact.getTargetAddress());
				
				c = new Criteria(Column.getColumn(tables[0], "DOMAIN_DN"),contact.getDomainName(), 0,false);
				rw = dao.getRow(tables[0],c);
				if(rw != null)
				{								
					Object[] contactValues = {contact.getGuid(), contact.getDisplayName(), contact.getMail(), contact.getTargetAddress(), contact.getLegacyExchDN(), rw.get("DOMAIN_ID"), false, dateTime, orgId};
						setRow(writableDao, dao, tables[1], contactColumns, contactValues);										
				}
				else
				{
					EmpUtil.log(3, "Error retrieving Domain Id for the Contact - " + contact.getDisplayName());
				}					
			}
			contacts = null;
			setDeleted(dao, tables[1], dateTime);
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating Contacts Gathering Datas into database...");
			EmpUtil.emplog(2, "Contacts Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts DistributionGroups by DIST_GUID under this organization's domains and keeps the
	 * native list in groups for populateOrgSummary. Group membership is handled separately by
	 * groupMembersGathering.
	 */
	public void groupGathering() {
		EmpUtil.emplog(2, "Starting Distribution Group Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting Distribution Group Gathering Native Code...");
		groups = getDistributionGroups(gc, domainCredentials);
		EmpUtil.emplog(2, "Distribution Group Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating Distribution Group Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = null;
			String[] tables = {"Domains", "DistributionGroups"}; 			
			String[] groupColumns = {"DIST_GUID", "DISPLAY_NAME", "DIST_EMAIL", "LEGACY_EXCHANGE_DN", "CANONICAL_NAME", "GROUP_TYPE", "GROUP_SCOPE", "GROUP_MANAGER", "GROUP_OWNER", "EXPANSION_SERVER_EXCH_DN", "DOMAIN_ID", "DELETED", "TIMESTAMP", "ORG_ID"};			
			DataObject writableDao = new WritableDataObject();
			DataObject dao = null;
			Row rw = null;
			
			Table table1 = Table.getTable(tables[0]);			
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			c = new Criteria(Column.getColumn(tables[0], "DOMAIN_ID"),Column.getColumn(tables[1], "DOMAIN_ID"),0);
			Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
			c = c.and(c1);
			Join join1 = new Join(tables[0], tables[1], c,1);
			sq.addJoin(join1);
			dao = per.get(sq);
			
			Iterator<DistributionGroup> it = groups.iterator();
			while(it.hasNext()) {
				DistributionGroup group = it.next();
				EmpUtil.log(1, "Group Name: " + group.getDisplayName());
				EmpUtil.log(1, "Group Type: " + group.getGroupType());
				EmpUtil.log(1, "Group Scope: " + group.getGroupScope());
				
				c = new Criteria(Column.getColumn(tables[0], "DOMAIN_DN"),group.getDomainName(), 0,false);
				rw = dao.getRow(tables[0],c);
				if(rw != null)
				{								
					Object[] groupValues = {group.getGuid(), group.getDisplayName(), group.getMail(), group.getLegacyExchDN(), group.getCanonicalName(), group.getGroupType(), group.getGroupScope(), group.getGroupManager(), group.getGroupOwner(), group.getServerExchDN(), rw.get("DOMAIN_ID"), false, dateTime, orgId};
						setRow(writableDao, dao, tables[1], groupColumns, groupValues);										
				}
				else
				{
					EmpUtil.log(3, "Error retrieving Domain Id for the Distribution Group - " + group.getDisplayName());
				}					
			}	
			setDeleted(dao, tables[1], dateTime);
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating Distribution Group Gathering Datas into database...");
			EmpUtil.emplog(2, "Distribution Group Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes DistributionMembers for each stored, non-deleted group and sets that group's
	 * NESTED_DL_COUNT and TOTAL_RECIPIENTS. It is not part of defaultGathering. It finds orgId
	 * itself from the Organizations row whose GLOBAL_CATALOG equals gc, so only gc and the
	 * credentials need to be set beforehand.
	 */
	public void groupMembersGathering() {
		EmpUtil.emplog(2, "Starting Distribution Group Membership Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting Distribution Group Membership Gathering Native Code...");
		groups = getDistributionMembers(gc, domainCredentials);
		EmpUtil.emplog(2, "Distribution Group Membership Gathering Native Code Completed...");
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Organizations", "GLOBAL_CATALOG"), gc, 0, false);
			// Loads all Organizations and picks the one matching gc. With no match, orgRow is null
			// and the step ends in the catch.
			Row orgRow = per.get("Organizations", (Criteria) null).getRow("Organizations", c);
			orgId = (long) orgRow.get("ORG_ID");
			EmpUtil.emplog(2, "Populating Distribution Group Membership Gathering Datas into database...");
			String[] tables = {"Domains", "DistributionGroups", "DistributionMembers"};
			String[] memberColumns = {"DIST_MEMBER_GUID", "DIST_MEMBER_NAME", "DIST_MEMBER_EMAIL", "DIST_MEMBER_TYPE", "DIST_GROUP_ID", "DELETED", "TIMESTAMP"};
			DataObject writableDao = new WritableDataObject();
			DataObject dao = null;
			Row rw = null;
			long dlCount = 0;
			
			Table table1 = Table.getTable(tables[0]);			
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			c = new Criteria(Column.getColumn(tables[0], "DOMAIN_ID"),Column.getColumn(tables[1], "DOMAIN_ID"),0);
			Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
			Criteria c2 = new Criteria(Column.getColumn(tables[1], "DELETED"),false, 0);
			c = c.and(c1).and(c2);
			// Non-deleted groups of this organization joined with their members; DELETED and
			// ORG_ID sit in the join condition.
			Join join1 = new Join(tables[0], tables[1], c,2);
			sq.addJoin(join1);
			
			c = new Criteria(Column.getColumn(tables[1], "DIST_GROUP_ID"),Column.getColumn(tables[2], "DIST_GROUP_ID"), 0);
			join1 = new Join(tables[1], tables[2], c, 1);
			sq.addJoin(join1);
			
			dao = per.get(sq);
			Iterator<DistributionGroup> it = groups.iterator();
			while(it.hasNext()) {
				// Reset for each group. It counts only members whose type is group.
				dlCount = 0;
				DistributionGroup group = it.next();
				EmpUtil.log(1, "Group GUID: " + group.getGuid());
				
				c = new Criteria(Column.getColumn(tables[1], "DIST_GUID"),group.getGuid(), 0);
				rw = dao.getRow(tables[1],c);
				if(rw != null)
				{
					List<Properties> members = group.getMembers();
					Properties[] memberProp = members.toArray(new Properties[members.size()]);
					for (int i=0; i<memberProp.length; i++)
					{
						EmpUtil.log(1, (i+1)+". Member Name: " + memberProp[i].getProperty("cn"));
						EmpUtil.log(1, "Member Mail: " + memberProp[i].getProperty("mail"));
						EmpUtil.log(1, "Member Type: " + memberProp[i].getProperty("type"));
						
						// The type value group is replaced by a message key before storing, so
						// DIST_MEMBER_TYPE holds that key for nested groups. Example: five
						// members, two of them groups, give NESTED_DL_COUNT 2 and TOTAL_RECIPIENTS
						// 5.
						if(memberProp[i].getProperty("type").equals("group"))
						{
							memberProp[i].put("type", "erp.report.distributionLists.distListMember.type_group");
							dlCount++;
						}
						
						Object[] memberValues = {memberProp[i].getProperty("objectGUID"), memberProp[i].getProperty("cn"), memberProp[i].getProperty("mail"), memberProp[i].getProperty("type"), rw.get("DIST_GROUP_ID"), false, dateTime};
						// setRow matches members on both member GUID and DIST_GROUP_ID, so an
						// object that belongs to two groups keeps two rows.
						setRow(writableDao, dao, tables[2], memberColumns, memberValues);
					}
					long memberCount = members.size();
					rw.set("NESTED_DL_COUNT", dlCount);
					rw.set("TOTAL_RECIPIENTS", memberCount);
					dao.updateRow(rw);
				}
				else
				{
					EmpUtil.log(3, "Error retrieving Distribution Group ID for the Distribution Group - " + group.getDisplayName() + " while populating Distribution Group Members.");
				}					
			}	
			groups = null;
			// Only member rows are flagged; the group rows themselves are left to groupGathering.
			setDeleted(dao, tables[2], dateTime);
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating Distribution Group Membership Gathering Datas into database...");
			EmpUtil.emplog(2, "Distribution Group Membership Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts PublicFolders by PUB_FOLDER_GUID for orgId without any parent lookup, then runs
	 * setDeleted on the table.
	 */
	public void pubFolderGathering() {
		EmpUtil.emplog(2, "Starting Public Folders Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting Public Folders Gathering Native Code...");
		List<PublicFolder> pubFolderList = getPublicFolders(gc, domainCredentials);
		EmpUtil.emplog(2, "Public Folders Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating Public Folders Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			String tableName = new String("PublicFolders");
			String[] columns = {"PUB_FOLDER_GUID", "PUB_FOLDER_DISPLAY_NAME", "PUB_FOLDER_EMAIL", "LEGACY_EXCHANGE_DN", "PUB_FOLDER_HOMEMDB", "DELETED", "TIMESTAMP", "ORG_ID"};			
			DataObject writableDao = new WritableDataObject();
			Criteria c = new Criteria(Column.getColumn(tableName, "ORG_ID"),orgId, 0);
			DataObject dao = per.get(tableName,c);
			
			Iterator<PublicFolder> it = pubFolderList.iterator();
			while(it.hasNext()) {
				PublicFolder pubFolder = it.next();
				EmpUtil.log(1, "PublicFolder Display Name: " + pubFolder.getDisplayName());
				EmpUtil.log(1, "PublicFolder Mail: " + pubFolder.getMail());
								
					Object[] values = {pubFolder.getGuid(), pubFolder.getDisplayName(), pubFolder.getMail(), pubFolder.getLegacyExchDN(), pubFolder.getHomeMDB(), false, dateTime, orgId};
					setRow(writableDao, dao, tableName, columns, values);										
							
			}	
			pubFolderList = null;
			setDeleted(dao, tableName, dateTime);
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating Public Folders Gathering Datas into database...");
			EmpUtil.emplog(2, "Public Folders Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts VirtualServers by VIR_SERVER_GUID, taking SERVER_ID and ADMIN_ID from the Servers
	 * row whose SERVER_DN matches. Entries without a matching server are logged and skipped.
	 */
	public void virtualServerGathering() {
		EmpUtil.emplog(2, "Starting Virtual Servers Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting Virtual Servers Gathering Native Code...");
		List<VirtualServer> virServerList = getVirtualServers(gc, domainCredentials);
		EmpUtil.emplog(2, "Virtual Servers Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating Virtual Servers Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = null;
			String[] tables = {"Servers", "VirtualServers"}; 			
			String[] columns = {"VIR_SERVER_GUID", "VIR_SERVER_NAME", "DELETED", "TIMESTAMP", "SERVER_ID", "ADMIN_ID", "ORG_ID"};			
			DataObject writableDao = new WritableDataObject();
			DataObject dao = null;
			Row rw = null;
			
			Table table1 = Table.getTable(tables[0]);			
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			c = new Criteria(Column.getColumn(tables[0], "SERVER_ID"),Column.getColumn(tables[1], "SERVER_ID"),0);
			Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
			c = c.and(c1);
			Join join1 = new Join(tables[0], tables[1], c,1);
			sq.addJoin(join1);
			dao = per.get(sq);
			
			Iterator<VirtualServer> it = virServerList.iterator();
			while(it.hasNext()) {
				VirtualServer virServer = it.next();
				EmpUtil.log(1, "Virtual Server Display Name: " + virServer.getDisplayName());
				
				c = new Criteria(Column.getColumn(tables[0], "SERVER_DN"),virServer.getServerDN(), 0,false);
				rw = dao.getRow(tables[0],c);
				if(rw != null)
				{								
					Object[] values = {virServer.getGuid(), virServer.getDisplayName(), false, dateTime, rw.get("SERVER_ID"), rw.get("ADMIN_ID"), orgId};
						setRow(writableDao, dao, tables[1], columns, values);										
				}
				else
				{
					EmpUtil.log(3, "Error retrieving Server DN Column for the virtual server - " + virServer.getDisplayName());
				}					
			}	
			virServerList = null;
			setDeleted(dao, tables[1], dateTime);
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating Virtual Servers Gathering Datas into database ");
			EmpUtil.emplog(2, "Virtual Servers Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts Connectors by CONNECTOR_GUID for orgId and runs setDeleted on the table; no lookup
	 * is needed.
	 */
	public void connectorGathering() {
		EmpUtil.emplog(2, "Starting Connectors Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting Connectors Gathering Native Code...");
		List<Connector> connectorList = getConnectors(gc, domainCredentials);
		EmpUtil.emplog(2, "Connectors Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating Connectors Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			String tableName = new String("Connectors");
			String[] columns = {"CONNECTOR_GUID", "CONNECTOR_NAME", "CONNECTOR_TYPE", "DELETED", "TIMESTAMP", "ORG_ID"};			
			DataObject writableDao = new WritableDataObject();
			Criteria c = new Criteria(Column.getColumn(tableName, "ORG_ID"),orgId, 0);
			DataObject dao = per.get(tableName,c);
			
			Iterator<Connector> it = connectorList.iterator();
			while(it.hasNext()) {
				Connector connector = it.next();
				EmpUtil.log(1, "Connector Name: " + connector.getName());
				EmpUtil.log(1, "Connector Type: " + connector.getType());
								
				Object[] values = {connector.getGuid(), connector.getName(), connector.getType(), false, dateTime, orgId};
				setRow(writableDao, dao, tableName, columns, values);										
							
			}	
			connectorList = null;
			setDeleted(dao, tableName, dateTime);
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating Connectors Gathering Datas into database...");
			EmpUtil.emplog(2, "Connectors Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts OrganizationalUnits by OBJECT_GUID, deriving each OU's domain from its own
	 * distinguished name.
	 */
	public void ouGathering() {
		EmpUtil.emplog(2, "Starting OU Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting OU Gathering Native Code...");
		List<Properties> ous = getAllOUs(gc, domainCredentials);
		EmpUtil.emplog(2, "OU Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating OU Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = null;
			String[] tables = {"Domains", "OrganizationalUnits"}; 			
			String[] ouColumns = {"OBJECT_GUID", "NAME", "DISTINGUISHED_NAME", "CANONICAL_NAME", "DOMAIN_ID", "ORG_ID", "DELETED", "TIMESTAMP"};			
			DataObject writableDao = new WritableDataObject();
			DataObject dao = null;
			Row rw = null;
			
			Table table1 = Table.getTable(tables[0]);			
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			c = new Criteria(Column.getColumn(tables[0], "DOMAIN_ID"),Column.getColumn(tables[1], "DOMAIN_ID"),0);
			Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"),orgId, 0);
			c = c.and(c1);
			Join join1 = new Join(tables[0], tables[1], c,1);
			sq.addJoin(join1);
			dao = per.get(sq);
			
			Iterator<Properties> it = ous.iterator();
			while(it.hasNext()) {
				Properties prop = it.next();
				EmpUtil.log(1, "OU Name: " + prop.getProperty("name"));
				EmpUtil.log(1, "OU Canonical Name: " + prop.getProperty("canonicalName"));
				
				String distinguishedName = prop.getProperty("distinguishedName");
				// The domain DN is the tail starting at the first DC=: OU=Sales,OU=East,DC=a,DC=b
				// gives DC=a,DC=b, which is then matched against DOMAIN_DN. For a DN without DC=,
				// indexOf returns -1 and substring throws, and the catch below ends the step.
				int index = distinguishedName.indexOf("DC=");
				String domainName = distinguishedName.substring(index);
				
				c = new Criteria(Column.getColumn(tables[0], "DOMAIN_DN"),domainName, 0,false);
				rw = dao.getRow(tables[0],c);
				if(rw != null)
				{								
					Object[] ouValues = {prop.getProperty("objectGUID"), prop.getProperty("name"), distinguishedName, prop.getProperty("canonicalName"), rw.get("DOMAIN_ID"), orgId, false, dateTime};
						setRow(writableDao, dao, tables[1], ouColumns, ouValues);										
				}
				else
				{
					EmpUtil.log(3, "Error retrieving Domain Id for the OU - " + prop.getProperty("name"));
				}					
			}	
			ous = null;
			setDeleted(dao, tables[1], dateTime);
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating OU Gathering Datas into database...");
			EmpUtil.emplog(2, "OU Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts SystemObjects by SYS_OBJECT_GUID for orgId. It writes no TIMESTAMP or DELETED column
	 * and does not call setDeleted, so rows remain until they are overwritten.
	 */
	public void sysObjectsGathering() {
		EmpUtil.emplog(2, "Starting System Objects Gathering...");
		EmpUtil.emplog(2, "Starting System Objects Gathering Native Code...");
		List<Properties> sysObjList = getSystemObjects(gc, domainCredentials);
		EmpUtil.emplog(2, "System Objects Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating System Objects Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			String tableName = new String("SystemObjects");
			String[] columns = {"SYS_OBJECT_GUID", "SYS_OBJECT_DISPLAY_NAME", "SYS_OBJECT_EMAIL", "LEGACY_EXCHANGE_DN", "SERVER_NAME", "ORG_ID"};			
			DataObject writableDao = new WritableDataObject();
			Criteria c = new Criteria(Column.getColumn(tableName, "ORG_ID"),orgId, 0);
			DataObject dao = per.get(tableName,c);
			
			Iterator<Properties> it = sysObjList.iterator();
			while(it.hasNext()) {
				Properties sysObj = it.next();
				EmpUtil.log(1, "System Object Name: " + sysObj.getProperty("cn"));
				EmpUtil.log(1, "System Object Mail: " + sysObj.getProperty("mail"));
								
				String legacyExchDN = sysObj.getProperty("legacyExchangeDN");
				if(legacyExchDN!=null) {
					// Stored in upper case, so CN=Abc and cn=ABC end up as the same value.
					sysObj.setProperty("legacyExchangeDN", legacyExchDN.toUpperCase());
				}
				Object[] values = {sysObj.getProperty("objectGUID"), sysObj.getProperty("cn"), sysObj.getProperty("mail"), sysObj.getProperty("legacyExchangeDN"), sysObj.getProperty("serverName"), orgId};
				setRow(writableDao, dao, tableName, columns, values);										
							
			}	
			sysObjList = null;
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating System Objects Gathering Datas into database...");
			EmpUtil.emplog(2, "System Objects Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts RecipientPolicy by OBJECT_GUID for orgId, flattening the two proxy lists into
	 * pipe-separated strings.
	 */
	public void recipientPolicyGathering() {
		EmpUtil.emplog(2, "Starting Recipient Policy Gathering...");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		EmpUtil.emplog(2, "Starting Recipient Policy Gathering Native Code...");
		List<Properties> recipPolicies = getRecipientPolicies(gc, domainCredentials);
		EmpUtil.emplog(2, "Recipient Policy Gathering Native Code Completed...");
		EmpUtil.emplog(2, "Populating Recipient Policy Gathering Datas into database...");
		try {
			Persistence per = CommonUtil.getPersistence();
			String tableName = new String("RecipientPolicy");
			String[] recipPolicyColumns = {"OBJECT_GUID", "COMMON_NAME", "GATEWAY_PROXY", "DISABLED_GATEWAY_PROXY", "PURPORTED_SEARCH", "ORG_ID", "DELETED", "TIMESTAMP"};			
			DataObject writableDao = new WritableDataObject();
			Criteria c = new Criteria(Column.getColumn(tableName, "ORG_ID"),orgId, 0);
			DataObject dao = per.get(tableName,c);
			
			Iterator<Properties> it = recipPolicies.iterator();
			while(it.hasNext()) {
				Properties prop = it.next();
				EmpUtil.log(1, "Recipient Policy Name: " + prop.getProperty("cn"));
				
				String gatewayProxy = null;
				String disabledGatewayProxy = null;
				
				List<String> gatewayProxyList = (List) prop.get("gatewayProxy");
				// Joins the entries with a pipe: [a, b, c] becomes a|b|c. An empty list leaves the
				// value null.
				for(String proxy : gatewayProxyList) {
					if(gatewayProxy ==null) {
						gatewayProxy = proxy;
					}
					else {
						gatewayProxy = gatewayProxy + "|" +proxy;
					}
				}
				
				List<String> disabledGatewayProxyList = (List) prop.get("disabledGatewayProxy");
				for(String proxy : disabledGatewayProxyList) {
					if(disabledGatewayProxy ==null) {
						disabledGatewayProxy = proxy;
					}
					else {
						disabledGatewayProxy = disabledGatewayProxy + "|" +proxy;
					}
				}
				
				Object[] recipPolicyValues = {prop.getProperty("objectGUID"), prop.getProperty("cn"), gatewayProxy, disabledGatewayProxy, prop.getProperty("purportedSearch"), orgId, false, dateTime};
				setRow(writableDao, dao, tableName, recipPolicyColumns, recipPolicyValues);										
							
			}	
			recipPolicies = null;
			setDeleted(dao, tableName, dateTime);
			per.add(writableDao);
			per.update(dao);
			EmpUtil.emplog(2, "Finished Populating Recipient Policy Gathering Datas into database...");
			EmpUtil.emplog(2, "Recipient Policy Gathering Completed...");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets DELETED to true on the rows of tableName in dao whose TIMESTAMP is selected by
	 * comparator 1 against date. Callers pass the run's dateTime after all their upserts, because
	 * setRow has stamped every row it touched with that value. Only rows already in dao are
	 * affected, so each caller's fetch decides the scope, and the changes wait for the caller's
	 * per.update.
	 */
	public DataObject setDeleted(DataObject dao,String tableName, Timestamp date) throws Exception {
		
		Criteria c = new Criteria(Column.getColumn(tableName, "TIMESTAMP"),date, 1);
		
		Iterator<Row> it = dao.getRows(tableName, c);
		while(it.hasNext()) {
			Row r = it.next();
			r.set("DELETED", true);
			dao.updateRow(r);
		}
		return dao;
	}
	
	/**
	 * Upsert helper. It looks for an existing row in dao by a table-specific key, then either
	 * updates the listed columns in dao or builds a new Row from them and adds it to writableDao,
	 * and returns that row. columns and values are parallel arrays, and the key positions below
	 * depend on each caller's column order.
	 */
	public Row setRow(DataObject writableDao, DataObject dao, String tableName, String[] columns, Object[] values) throws Exception {
		Row rw = null;
		// Daily private rows are found by store id and server id, and the first one whose DATE
		// equals values[0] is used. If none matches, rw ends null and a new row is built. Example:
		// rows for store 7 on server 3 for two different days, with values[0] equal to the later
		// day, lead to updating the later day's row.
		if (tableName.equals("PrivateStoresDaily")) {
			Criteria c = new Criteria(Column.getColumn(tableName, columns[1]),values[1], 0);
			Criteria c1 = new Criteria(Column.getColumn(tableName, columns[2]),values[2], 0);
			c = c.and(c1);
			Iterator<Row> it = dao.getRows(tableName, c);
			while (it.hasNext()) {
				rw = it.next();
				// values[0] must be the Timestamp date. Timestamp equality includes the
				// nanoseconds, so only the identical day value matches.
				if (values[0].equals((Timestamp) rw.get(columns[0])))
					break;
				rw = null;
			}
		} else if (tableName.equals("PublicStoresDaily")) {
			// Daily public rows are found by store id only and then filtered by DATE.
			Criteria c = new Criteria(Column.getColumn(tableName, columns[1]),values[1], 0);
			Iterator<Row> it = dao.getRows(tableName, c);
			while (it.hasNext()) {
				rw = it.next();
				if (values[0].equals((Timestamp) rw.get(columns[0])))
					break;
				rw = null;
			}
		} else if(tableName.equals("DistributionMembers")) {
			// Members are keyed on member GUID (index 0) and DIST_GROUP_ID (index 4).
			Criteria c1 = new Criteria(Column.getColumn(tableName, columns[0]),values[0], 0, false);
			Criteria c2 = new Criteria(Column.getColumn(tableName, columns[4]),values[4], 0, false);
			Criteria c = c1.and(c2);
			rw = dao.getRow(tableName, c);
		} else if(tableName.equals("PrivateStoreServerMap")) {
			// Map rows are keyed on both the private store id and the server id.
			Criteria c1 = new Criteria(Column.getColumn(tableName, columns[0]),values[0], 0, false);
			Criteria c2 = new Criteria(Column.getColumn(tableName, columns[1]),values[1], 0, false);
			Criteria c = c1.and(c2);
			rw = dao.getRow(tableName, c);
		} else if(tableName.equals("CREDENTIALS")) {
			// credential rows are never matched against existing ones, always added as new
		} else {
			// Every other table is keyed on its first column: usually a GUID, or SERVER_ID for
			// ServersDaily and ORG_ID for OrganizationSummary. Only the first matching row is
			// updated, so any other row with the same key is left untouched.
			Criteria c = new Criteria(Column.getColumn(tableName, columns[0]),values[0], 0,false);
			rw = dao.getRow(tableName, c);
		}
		// New rows go only into writableDao, while found rows are changed inside dao, so callers
		// must both call per.add on writableDao and per.update on dao.
		if (rw == null) {
			rw = new Row(tableName);
			for (int i = 0; i < columns.length; i++) {
				rw.set(columns[i], values[i]);
			}
			writableDao.addRow(rw);
		} else {
			for (int i = 0; i < columns.length; i++) {
				rw.set(columns[i], values[i]);
			}
			dao.updateRow(rw);
		}
		return rw;
	}
	
}
