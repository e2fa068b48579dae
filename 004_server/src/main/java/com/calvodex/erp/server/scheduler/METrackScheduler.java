/*
 * Collects product usage statistics and hands them over through the ZCDataHandler contract.
 * uploadData gets one Properties record of configuration counts and settings from getUploadedData,
 * then adds several usage vectors from URLTrackHandler, each under its own record name in one
 * ApplicationData. getUploadedData runs the private setters in a fixed order on one shared
 * Properties object. Each setter reads the database or a handler and catches its own exceptions,
 * so a failure in one setter leaves only its keys out. The other interface methods return fixed or
 * empty values.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.erp.server.metrack.URLTrackHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.SMSServerUtil;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.ZCDataHandler;

import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class METrackScheduler implements ZCDataHandler
{
 	/**
 	 * Shared by every setter below. Most of them log only the exception message at INFO, so the
 	 * stack trace is not kept.
 	 */
 	private static Logger out = Logger.getLogger("ERPLogger");
 	
	@Override
	public Properties getInstallationDetails() {
		// No installation details are supplied; callers get null.
		return null;
	}

	@Override
	public ApplicationData uploadData() 
	{
		out.log(Level.INFO,"METrackScheduler started");
		ApplicationData appData =new ApplicationData();
		// Holds a single Properties element, or is null if getUploadedData itself fails outside
		// the setters.
		Vector metrackdata=METrackScheduler.getUploadedData();
		appData.addRecords("inputload",metrackdata);
		Vector repurl=URLTrackHandler.getInstance().getReportsUsage("Reports");
		appData.addRecords("input_REPORTS_USAGE",repurl);
		Vector auditurl=URLTrackHandler.getInstance().getReportsUsage("Audit");
		appData.addRecords("input_AUDIT_USAGE",auditurl);
		Vector monitor =URLTrackHandler.getInstance().getReportsUsage("Monitor");
		appData.addRecords("input_MONITORING_USAGE",monitor);
		Vector contsearch=URLTrackHandler.getInstance().getReportsUsage("ContentSearch");
		// Content search usage is added under the same record name as the Reports usage above.
		appData.addRecords("input_REPORTS_USAGE",contsearch);
		Vector altrack=URLTrackHandler.getInstance().getAlertUsage();
		appData.addRecords("input_ALERTS_USAGE",altrack);
		Vector scereport =URLTrackHandler.getInstance().getReportScheduleUsage();
		appData.addRecords("input_SCHEDULE_REPORTS",scereport);
		Vector sceTask=URLTrackHandler.getInstance().getTaskGatheringUsage();
		appData.addRecords("input_SCHEDULE_TASK",sceTask);
		Vector archiveTrack=URLTrackHandler.getInstance().getArchiveUsage();
		appData.addRecords("input_ARCHIVE_USAGE",archiveTrack);
		return appData;
	}
	
	@Override
	public int getProductVersion() 
	{
		// parseInt throws NumberFormatException if the build number string is not purely numeric.
		String versionValue=CommonUtil.getBuildNumber();
		return Integer.parseInt(versionValue);
	}

	@Override
	public Response getRecentResponse() 
	{
		// A new empty Response is built on every call, so nothing passed to setResponse is ever
		// returned here.
		Response res=new Response();
		return res;
	}

	public void setResponse(Response res) 
	{
		
	}

	/**
	 * The dataVer argument is ignored.
	 */
	@Override
	public void uploadODData(long dataVer)
	{
		
	}
	
	/**
	 * The call order matters only for keys two setters might share; each setter writes its own
	 * keys into the same Properties object.
	 */
	public static Vector getUploadedData()
	{
		Vector uplaodVect=null;
		try
		{
			Properties pro=new Properties();
        	METrackScheduler.setBuildDetails(pro);
			METrackScheduler.setTechnicianDetails(pro);
			METrackScheduler.setLdapAttribute(pro);
			METrackScheduler.setDelegationDetails(pro);
			METrackScheduler.setCustomAuditReportsDetails(pro);
			METrackScheduler.setLogForwarderDetails(pro);
			METrackScheduler.setFavouriteReportsDetails(pro);
			METrackScheduler.setSMSNotificationDetails(pro);
			METrackScheduler.setMigrationDetails(pro);
			// The vector is created only after all setters return, so a caller sees either one
			// filled record or null.
			uplaodVect=new Vector();
			uplaodVect.add(pro);
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
		return uplaodVect;
	}
	/**
	 * Puts MAILBOXES_MIGRATED as a Long when matching rows exist and as an Integer 0 otherwise.
	 */
	private static void setMigrationDetails(Properties pro) {

        try {
			// Runs before the query. If it throws, the query is skipped and MAILBOXES_MIGRATED is
			// not set at all.
			new CleanupTask().deleteMappingTemp();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Migration"));
			selectQuery.addSelectColumn(Column.getColumn("Migration", "MIGRATION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Migration", "GENERATION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "MIGRATION_OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "MIGRATION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "IS_SELECTED"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjectStatus", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjectStatus", "MIGRATION_OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjectStatus", "PROCESSED_ITEM_COUNT"));

			// Inner joins keep only migrations that have objects, and only objects that have a
			// status row.
			Join join = new Join("Migration", "MigrationObjects", new String[]{"MIGRATION_ID"}, new String[]{"MIGRATION_ID"}, Join.INNER_JOIN);
			Join join2 = new Join("MigrationObjects", "MigrationObjectStatus", new String[]{"MIGRATION_OBJECT_ID"}, new String[]{"MIGRATION_OBJECT_ID"}, Join.INNER_JOIN);

			selectQuery.addJoin(join);
			selectQuery.addJoin(join2);

			// With this filter, only objects whose processed item count is above zero survive. For
			// example, two objects with counts 5 and 0 give a count of 1.
			Criteria criteria = new Criteria(Column.getColumn("MigrationObjectStatus", "PROCESSED_ITEM_COUNT"), 0, QueryConstants.GREATER_THAN);
			selectQuery.setCriteria(criteria);

			DataObject data = CommonUtil.getPersistence().get(selectQuery);
			if (data != null && data.size("Migration") > 0) {
				// The size of the MigrationObjects table in the result is the number of distinct
				// objects that passed the filter.
				long mailboxesCount = data.size("MigrationObjects");
				pro.put("MAILBOXES_MIGRATED", mailboxesCount);
			} else {
				pro.put("MAILBOXES_MIGRATED", 0);
			}
		} catch (Exception e) {
        	out.log(Level.INFO, e.getMessage());
		}
	}
	private static void setDelegationDetails(Properties pro)
	{
		int no_of_roles;
		try
		{
			// Counts every role whose name differs from the one name excluded in this criteria.
			no_of_roles=CommonUtil.getCount("ADSRoles", new Criteria(Column.getColumn("ADSRoles","ROLE_NAME"),"Log360",QueryConstants.NOT_EQUAL));
			pro.put("NO_OF_ROLES", no_of_roles);
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
	}
	private static void setCustomAuditReportsDetails(Properties pro)
	{
		try
		{
			// Only actions with IS_DEFAULT false are counted, which gives the number of
			// user-defined audit actions.
			int no_of_custom_actions=CommonUtil.getCount("AUDAction", new Criteria(Column.getColumn("AUDAction","IS_DEFAULT"), false,QueryConstants.EQUAL));
			pro.put("AUDIT_CUSTOM_ACTIONS",no_of_custom_actions);
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
	}
	/**
	 * Reports a single forwarder type rather than a list.
	 */
	private static void setLogForwarderDetails(Properties pro)
	{
		try
		{
			LogForwardHandler adslogForwardHandler =LogForwardHandler.getInstance();
			JSONArray config=adslogForwardHandler.getAllConfigs();
			boolean isEnabled=false;
			int counter=0;
			String type="NOT CONFIGURED";
			// JSONArray.isNull is true past the end of the array, so the loop stops after the last
			// config. An empty array leaves "NOT CONFIGURED".
			while (!config.isNull(counter))
			{
				JSONObject configObj=config.getJSONObject(counter);
				// A config with no TYPE makes optString return null. The call then throws
				// NullPointerException, which is caught, and LOG_FORWARDER is not set.
				if (configObj.optString("TYPE", null).equalsIgnoreCase("syslog"))
				{
					isEnabled=Boolean.parseBoolean(configObj.optString("IS_ENABLED", null));
					type="SYSLOG";
					if(isEnabled)
					{
						// Stops at the first enabled config. If none is enabled, the type of the
						// last config wins. For example, syslog disabled followed by another
						// disabled type gives "SPLUNK".
						break;
					}

				}
				else
				{
					isEnabled=Boolean.parseBoolean(configObj.optString("IS_ENABLED", null));
					type="SPLUNK";
					if(isEnabled)
					{
						break;
					}

				}
				counter++;

			}
			pro.put("LOG_FORWARDER",type);
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}

	}
	private static void setFavouriteReportsDetails(Properties pro)
	{
		try
		{
			// A null criteria counts every row in the table.
			int no_of_fav_reports=CommonUtil.getCount("ADSMyFavReports", null);
			pro.put("NO_OF_FAV_REPORTS",no_of_fav_reports);
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
	}
	private static void setSMSNotificationDetails(Properties pro)
	{
		try
		{
			JSONObject smsSettings = SMSHandler.getSMSSettings();
			boolean isSMSConfigured = SMSServerUtil.getInstance().isSMSConfigured();
			if (isSMSConfigured) {
					// The provider check is skipped when SMS is not configured, so "NOT
					// CONFIGURED" takes priority over the provider.
					if(smsSettings.has("SELECTED_PROVIDER") && smsSettings.optString("SELECTED_PROVIDER", null).equalsIgnoreCase("custom"))
					{
						JSONObject apisettings = smsSettings.getJSONObject("API_SETTINGS");
						String accessparams=apisettings.optString("ACCESS_PARAM",null);
						// The limit of 2 splits only at the first comma, so only the first access
						// parameter is examined.
						String[] arrOfStr = accessparams.split(",", 2);
						// Keeps the text after the first colon. For example, "method":"POST"
						// becomes "POST", and the quote removal below then gives POST. With no
						// colon, indexOf returns -1, so the whole piece is kept.
						String type=arrOfStr[0].substring(arrOfStr[0].indexOf(':') + 1);
						type = type.replace("\"", "");
						pro.put("SMS_CONFIGURATION",type);
					}
					else{
						// Any selected provider other than custom, including a missing
						// SELECTED_PROVIDER, is reported as GSM.
						pro.put("SMS_CONFIGURATION","GSM");
					}

			}
	        else{
				pro.put("SMS_CONFIGURATION","NOT CONFIGURED");
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
	}
	
	/**
	 * Gets the build details from the system parameters, the JRE version and the build region.
	 * @param pro
	 */
	private static void setBuildDetails(Properties pro)
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
			// The two arrays are parallel: the parameter name at index i is stored under the
			// output key at the same index. They must stay the same length and in the same order.
			String[] buildDetailsArray = {"BUILD_NUMBER","PRODUCT_ARCHITECTURE","MAILBOX_INACTIVE","GDPR_NEEDED","AUTO_LICENSE_STATUS","TECHNICIAN_ACTIVITY_ACCESS_COUNT","ARCHIVE_RETENTION","ORG_ADD_ATTEMPT"};
			String[] buildDetailsColumnArray = {"BUILD_NO","PRODUCT_ARCHITECTURE","INACTIVE_DAYS","GDPR_ENABLED","AUTO_LICENSE_MGMT","TECH_ACTIVITIES_ACCESS_COUNT","ARCHIVE_RETAIN_LOGS","ORG_ADD_ATTEMPT"};
			Criteria criteria=new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),buildDetailsArray,QueryConstants.IN,false);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null,"*"));
			Row row=null;
			DataObject dataObject = DataAccess.get(selectQuery);
			if (dataObject !=null)
			{
				for (int i=0;i<buildDetailsArray.length;i++) {
					// Each parameter is looked up in the fetched rows. A missing row or a null
					// PARAM_VALUE is skipped, so that key is simply absent.
					row=dataObject.getRow("SystemParams", new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),buildDetailsArray[i],QueryConstants.EQUAL,false));
					if (null!=row && null!=row.get("PARAM_VALUE")
					) {
						pro.put(buildDetailsColumnArray[i],row.get("PARAM_VALUE"));
					}
				}


			}

			//JRE Version
			pro.put("JRE_VERSION",System.getProperty("java.version"));

			String buildRegion = CommonUtil.getBuildRegion();
			// A region of "US" is reported as "US_TAA". Any other value passes through unchanged.
			if("US".equals(buildRegion) ) { // for US_TAA edition
				buildRegion = "US_TAA";
			}
			// setProperty throws NullPointerException on a null region. That is caught after the
			// build parameters and JRE version have already been stored.
			pro.setProperty("BUILD_REGION_TYPE", buildRegion);

		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
	}
	
	/**
	 * 
	 * Gets the Technician Details and server details.
	 * @param pro
	 */
	private static void setTechnicianDetails(Properties pro)
	{
		try
		{
			// Logins are split by DOMAINNAME: all domains other than "ERP Authentication" count as
			// AD technicians, and that one domain counts as ERP technicians.
			int no_Of_Ad_Tech=CommonUtil.getCount("AAALOGIN", new Criteria(Column.getColumn("AAALOGIN","DOMAINNAME"),"ERP Authentication",QueryConstants.NOT_EQUAL));
			int no_Of_Erp_Tech=CommonUtil.getCount("AAALOGIN", new Criteria(Column.getColumn("AAALOGIN","DOMAINNAME"),"ERP Authentication",QueryConstants.EQUAL));
			int no_Of_Orgs=CommonUtil.getCount("ORGANIZATIONS", null);
			int no_Of_Tenants=CommonUtil.getCount("O365AccountConfiguration", null);
			int no_Of_Forests=CommonUtil.getCount("SKYPEFOREST", null);
			int exs_Mailboxes_Count=CommonUtil.getCount("MAILBOX", new Criteria(Column.getColumn("MAILBOX","DELETED"),"FALSE",QueryConstants.EQUAL));
			// Managed counts require MANAGED "TRUE" and DELETED "FALSE". The flags are compared as
			// strings.
			int exs_Mailboxes_Managed=CommonUtil.getCount("MAILBOX", new Criteria(Column.getColumn("MAILBOX","MANAGED"),"TRUE",QueryConstants.EQUAL).and(new Criteria(Column.getColumn("MAILBOX","DELETED"),"FALSE",QueryConstants.EQUAL)));
			int exo_Mailboxes_Count=CommonUtil.getCount("O365MAILBOXES", new Criteria(Column.getColumn("O365MAILBOXES","DELETED"),"FALSE",QueryConstants.EQUAL));
			int exo_Mailboxes_managed=CommonUtil.getCount("O365MAILBOXES", new Criteria(Column.getColumn("O365MAILBOXES","MANAGED"),"TRUE",QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365MAILBOXES","DELETED"),"FALSE",QueryConstants.EQUAL)));
			int skype_Users_Count=CommonUtil.getCount("SKYPEUSERS", new Criteria(Column.getColumn("SKYPEUSERS","DELETED"),"FALSE",QueryConstants.EQUAL));
			int skype_Users_Managed=CommonUtil.getCount("SKYPEUSERS", new Criteria(Column.getColumn("SKYPEUSERS","MANAGED"),"TRUE",QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SKYPEUSERS","DELETED"),"FALSE",QueryConstants.EQUAL)));
			int no_Of_Ex_Servers=CommonUtil.getCount("SERVERS", new Criteria(Column.getColumn("SERVERS","DELETED"),"FALSE",QueryConstants.EQUAL));
			int no_Of_Ex_Dbs=CommonUtil.getCount("PRIVATESTORES", new Criteria(Column.getColumn("PRIVATESTORES","DELETED"),"FALSE",QueryConstants.EQUAL));
			// Only tested for being above zero, and turned into the TRUE/FALSE string further
			// down.
			int mail_Server_Enabled=CommonUtil.getCount("ADSMAILSETTINGS", null);
			int export_Password_Enabled=CommonUtil.getCount("PERSONALIZEPARAMS", null);
			// DB_SERVER is put first. A null value would make Properties.put throw, and every
			// count after it would then be lost.
			String db_Server=PersistenceInitializer.getConfigurationValue("DBName");
			pro.put("DB_SERVER",db_Server);
			pro.put("NO_OF_AD_TECH", no_Of_Ad_Tech);
			pro.put("NO_OF_ERP_TECH",no_Of_Erp_Tech);
			pro.put("NO_OF_ORGS",no_Of_Orgs);
			pro.put("NO_OF_TENANTS",no_Of_Tenants);
			pro.put("NO_OF_FORESTS",no_Of_Forests);
			pro.put("EXS_MAILBOXES_COUNT",exs_Mailboxes_Count);
			pro.put("EXS_MAILBOXES_MANAGED",exs_Mailboxes_Managed);
			pro.put("EXO_MAILBOXES_COUNT",exo_Mailboxes_Count);
			pro.put("EXO_MAILBOXES_MANAGED",exo_Mailboxes_managed);
			pro.put("SKYPE_USERS_COUNT",skype_Users_Count);
			pro.put("SKYPE_USERS_MANAGED",skype_Users_Managed);
			pro.put("NO_OF_EX_SERVERS",no_Of_Ex_Servers);
			pro.put("NO_OF_EX_DBS",no_Of_Ex_Dbs);
			// Stores the raw row count of PERSONALIZEPARAMS, not a true/false flag.
			pro.put("EXPORT_PASSWORD_ENABLED",export_Password_Enabled);
			if(mail_Server_Enabled>0)
			{
				pro.put("MAIL_SERVER_ENABLED","TRUE");
			}
			else
			{
				pro.put("MAIL_SERVER_ENABLED","FALSE");
			}

		}
		catch(Exception e)
		{
			// Unlike the other setters, this failure is printed to standard error rather than
			// logged.
			e.printStackTrace();
			
		}
	}

	/**
	 * Gets the LDAP Attributes details.
	 * @param pro
	 */
	private static void setLdapAttribute(Properties pro)
	{
		final Vector<String> entityList = new Vector<String>();
		Connection connection=null;
		DataSet dataSet=null;
		try
		{
			// Each LDAP name is followed by a semicolon, so two fields give "a;b;". An empty table
			// gives an empty string.
			String ldap_Attributes="";
			Table baseTable = new Table("ERPCUSTOMFIELDS");
				
			SelectQuery query = new SelectQueryImpl(baseTable);
			Column col1 = new Column("ERPCUSTOMFIELDS","LDAP_NAME");
			query.addSelectColumn(col1);
	    
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			// A raw connection is used here instead of a DataObject, so it must be released in the
			// finally block.
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next())
			{         
				// A null LDAP_NAME value makes toString throw. The attribute key is then never
				// put, and the partial string is lost.
				ldap_Attributes=ldap_Attributes+dataSet.getValue("LDAP_NAME").toString()+";";
			}      
			pro.put("LDAP_ATTRIBUTES", ldap_Attributes);
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
		finally
		{
			// Cleanup runs on both success and failure. Exceptions raised while closing are
			// printed, not rethrown.
			try {
				if (connection != null) {
					connection.close();
				}
				if (dataSet != null) {
					dataSet.close();
				}
					
			}
			catch (Exception e) {
					e.printStackTrace();
			}
		}
		
	
	}
}
