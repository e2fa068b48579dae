/*
 * Reads and writes audit alert profiles, their mail recipients and report mappings, the raised
 * alerts, and a few alert settings, all through static methods over the persistence layer reached
 * via CommonUtil. A profile lives in one AUDAlertProfile row, with child rows in AUDAlertMailIds
 * and AUDAlertMonitorsMap keyed by ALERT_PROFILE_ID. loadProfiles reads all three tables into
 * AlertProfile objects, while updateTable and updateMailDetails rewrite the child rows by deleting
 * them and inserting fresh ones. No state is held between calls. Nearly every method catches its
 * own exceptions, prints them and returns an empty or default result instead of throwing.
 */
package com.calvodex.erp.server.audit.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertProfileProcessor 
{
	/**
	 * Builds a map from ALERT_PROFILE_ID to AlertProfile for each stored profile the current
	 * version may show. The name and description columns hold resource-bundle keys and are
	 * translated here, so the profile carries display text rather than the key. Any exception,
	 * including one thrown by getAlertMailIds, ends the loop, and the map then holds only the
	 * profiles read before it.
	 */
	public static HashMap loadProfiles()
	{
		HashMap alertProfileMap=new HashMap();
		try
		{
			DataObject alertDO=(DataObject)CommonUtil.getPersistence().get("AUDAlertProfile",(Criteria)null);
			AlertProfile alertProfile;
			Row alertRow;
			String alertName;
			String alertDesc;
			Long alertType;
			String msgMacro;
			Boolean isEnabled;
			Long maxQueue;
			Boolean advConfig;
			Long threshold;
			Long timeInterval;
			Boolean isNotificationEnabled;
			String[] mailIds;
			Iterator alertIterator;
			String subject;
			ArrayList alertIds ;
			ResourceBundle rb= ResourceBundleMgr.getInstance().getBundle();
			String displayVersion;
			Long profileId;

			for(alertIterator=alertDO.getRows("AUDAlertProfile");alertIterator.hasNext();)
			{
				alertRow = (Row)alertIterator.next();
                alertProfile=new AlertProfile();
                displayVersion = (String)alertRow.get("SUPPORTED_VERSION");
                // A profile tied to a version is skipped when checkCanShowCategory rejects that
                // version; "NOT_APPLICABLE" bypasses the check.
                if (!displayVersion.equals("NOT_APPLICABLE")) {
                    if (!AuditCategoryHandler.checkCanShowCategory(displayVersion)) {
                        continue;
                    }
                }
                profileId=(Long)alertRow.get("ALERT_PROFILE_ID");
                alertProfile.setProfileId(profileId);

                alertName=(String)alertRow.get("ALERT_PROFILE_NAME");
				alertProfile.setAlertName(rb.getString(alertName));

				alertDesc=(String)alertRow.get("DESCRIPTION");
				alertProfile.setAlertDesc(rb.getString(alertDesc));

				alertType=(Long)alertRow.get("ALERT_PROFILE_TYPE");
				alertProfile.setAlertType(alertType);

				msgMacro=(String)alertRow.get("MSG_MACRO");
				alertProfile.setAlertMsgMacro(msgMacro);

				isEnabled=(Boolean)alertRow.get("IS_ENABLED");
				alertProfile.setIsEnabled(isEnabled);

				maxQueue=(Long)alertRow.get("MAX_QUEUE_LENGTH");
				alertProfile.setMaxQueueLength(maxQueue);


				advConfig=(Boolean)alertRow.get("IS_ADV_ENABLED");
				alertProfile.setIsAdvConfigEnabled(advConfig);
				// Threshold and interval are read only when advanced config is on, so they stay
				// unset on profiles without it.
				if(advConfig)
				{
					threshold=(Long)alertRow.get("THRESHOLD_VALUE");
					alertProfile.setThreshold(threshold);

					timeInterval=(Long)alertRow.get("TIME_IN_MINUTES");
					alertProfile.setTimeInterval(timeInterval);
				}

				isNotificationEnabled=(Boolean)alertRow.get("IS_MAIL_ENABLED");
				alertProfile.setIsNotificationEnabled(isNotificationEnabled);
				// Recipients and subject are loaded only for mail-enabled profiles.
				if(isNotificationEnabled)
				{
					mailIds=getAlertMailIds(profileId);
					alertProfile.setMailIds(mailIds);
					subject=(String)alertRow.get("MAIL_SUBJECT");
					alertProfile.setMailSubject(subject);
				}
				//for mapping reports to alerts
				alertIds=getMonitorList(profileId);
				alertProfile.setMonitorIds(alertIds);
				alertProfile.setModuleName((String) alertRow.get("MODULE_NAME"));
                alertProfile.setAlertActionList(profileId);
				alertProfileMap.put(profileId,alertProfile);

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return alertProfileMap;

	}

	/**
	 * Inserts a new profile row when profile is null, otherwise updates the existing row, then
	 * rewrites the profile's mail and report child rows. The id argument is replaced by the
	 * ALERT_PROFILE_ID held in values, and for a new profile by the generated key. Returns a
	 * one-entry map of id to profile, or an empty map if anything threw, even after the database
	 * was changed.
	 */
	public static HashMap updateTable(Long id,AlertProfile profile,Hashtable values)
	{
		DataObject dataObj;
		HashMap alertProfileMap=new HashMap();

		try
		{
			// MAIL_IDS, REPORT_IDS and ALERT_PROFILE_ID are taken out of values first, leaving the
			// remaining entries for setAll and setProps.
			String[] mailIds=(String[]) values.remove("MAIL_IDS");
			ArrayList  monIds=(ArrayList) values.remove("REPORT_IDS");
			id=(Long) values.remove("ALERT_PROFILE_ID");
			if(profile==null)
			{
				profile=new AlertProfile();

				dataObj=(DataObject)CommonUtil.getPersistence().constructDataObject();

				Row alertRow;
				alertRow=new Row("AUDAlertProfile");
				alertRow.setAll(values);
				// Copies back whatever MAX_QUEUE_LENGTH the row holds after setAll, so setProps
				// sees the row's value even when the caller supplied none.
				values.put("MAX_QUEUE_LENGTH",alertRow.get("MAX_QUEUE_LENGTH"));
				// The generated key is filled in before the row is added, then read back as the id
				// used for the child rows and the returned map.
				DBUtil.fillGeneratedValues(alertRow);
				id=(Long)alertRow.get("ALERT_PROFILE_ID");
				dataObj.addRow(alertRow);

				CommonUtil.getPersistence().add(dataObj);
			}
			else
			{
				Criteria alertCriteria=new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"),id,0);
				dataObj=(DataObject)CommonUtil.getPersistence().get("AUDAlertProfile",alertCriteria);
				// Old recipients and report mappings are deleted first; updateMailMonitorMap below
				// inserts the new sets, so saving again does not duplicate child rows.
				deleteAlertChildTable(id, "AUDAlertMailIds");
				deleteAlertChildTable(id, "AUDAlertMonitorsMap");
				Row alertRow=dataObj.getRow("AUDAlertProfile");
				alertRow.setAll(values);
				values.put("MAX_QUEUE_LENGTH",alertRow.get("MAX_QUEUE_LENGTH"));
				dataObj.updateRow(alertRow);
				CommonUtil.getPersistence().update(dataObj);
			}
			profile.setProps(id, values);
			profile.setMailIds(mailIds);
			profile.setMonitorIds(monIds);//mapping alerts to monitors
			// The getters return the arrays set just above, so the child rows match what the
			// caller passed.
			updateMailMonitorMap(id, profile.getMailIds(),profile.getMonitorIds());
			alertProfileMap.put(id,profile);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return alertProfileMap;
	}

	/**
	 * Only IS_ENABLED changes; the other profile columns and the child rows are left as they are.
	 */
	public static void enableDisableAlert(Long id,boolean value)
	{
		try
		{
			Criteria alertCriteria=new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"),id,0);
			DataObject dataObj=(DataObject)CommonUtil.getPersistence().get("AUDAlertProfile",alertCriteria);

			Row alertRow=dataObj.getRow("AUDAlertProfile");
			alertRow.set("IS_ENABLED",Boolean.valueOf(value));
			dataObj.updateRow(alertRow);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Counts AUDAlerts rows whose TIMESTAMP matches the date criterion. When profileType is not 0,
	 * the type must also match under the comparison code picked by relOpt: "equals" selects one
	 * code, and any other string selects the other. A profileType of 0 means no type filter.
	 */
	public static int getAlertCount(Long profileType,String relOpt,String[] date)
	{
		int size;
		try
		{
			Criteria crit=null;
			crit=new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),date,14);
			if(profileType.compareTo(Long.valueOf(0))!= 0)
			{

				if(relOpt.equals("equals"))
					crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_TYPE"),profileType,0));
				else
					crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_TYPE"),profileType,1));
			}
			DataObject alertDO=(DataObject)CommonUtil.getPersistence().get("AUDAlerts",crit);

			size=alertDO.size("AUDAlerts");
			// A size of -1 is treated as no rows, so the count is 0.
			if(size==-1)
				return 0;

			return size;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns one page of alerts keyed by ALERT_ID. It applies the same filter as getAlertCount,
	 * so the count and the pages agree. Each value is a Hashtable of the row's fields, with
	 * TIMESTAMP turned into Date.toString text. Hashtable keeps no order, so the caller receives
	 * the page unsorted.
	 */
	public static Hashtable getAlerts(Long profileType,String relOpt,String[] date,Integer start,Integer rangeValue)
	{
		Hashtable alerts=new Hashtable();
		try
		{
			String[] columnList={"ALERT_ID","ALERT_PROFILE_NAME","ALERT_PROFILE_ID","ALERT_MESSAGE","ALERT_PROFILE_TYPE","TIMESTAMP"};
			Criteria crit=null;
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("AUDAlerts"));
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDAlerts",columnList));
			crit=new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"),date,14);
			if(profileType.compareTo(Long.valueOf(0)) != 0)
			{
				if(relOpt.equals("equals"))
					crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_TYPE"),profileType,0));
				else
					crit=crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_TYPE"),profileType,1));
			}
			selectQuery.setCriteria(crit);
			// Both arguments are shifted down by one before they reach Range, e.g. start 1 and
			// rangeValue 25 give Range(0, 24).
			Range range =new Range(start.intValue()-1,rangeValue.intValue()-1);
			selectQuery.setRange(range);
			DataObject alertDO=(DataObject)CommonUtil.getPersistence().get(selectQuery);
			Row alertRow;
			Hashtable details;
			for(Iterator alertIterator=alertDO.getRows("AUDAlerts");alertIterator.hasNext();)
			{
				alertRow=(Row)alertIterator.next();
				details=new Hashtable();
				// Hashtable rejects null values, so a row with a null field throws here, and the
				// alerts gathered so far are returned.
				details.put("ALERT_PROFILE_NAME",(String)alertRow.get("ALERT_PROFILE_NAME"));
				details.put("ALERT_PROFILE_ID",(Long)alertRow.get("ALERT_PROFILE_ID"));
				details.put("ALERT_MESSAGE",(String)alertRow.get("ALERT_MESSAGE"));
				details.put("ALERT_PROFILE_TYPE",(Long)alertRow.get("ALERT_PROFILE_TYPE"));
				details.put("TIMESTAMP",((Date)alertRow.get("TIMESTAMP")).toString());
				alerts.put((Long)alertRow.get("ALERT_ID"),details);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return alerts;
	}

	/**
	 * Rewrites a profile's mail settings. Recipient rows are always deleted and are added back
	 * only when IS_MAIL_ENABLED is true; when it is false the subject is blanked. The remaining
	 * entries of mailDetails are then written onto the profile row. IS_MAIL_ENABLED must be
	 * present as a Boolean, or the unboxing throws before anything is written.
	 */
	public static void updateMailDetails(Long alertId,Hashtable mailDetails)
	{
		try
		{
			boolean isMail=((Boolean)mailDetails.get("IS_MAIL_ENABLED")).booleanValue();

			Criteria alertCriteria=new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"),alertId,0);
			DataObject dataObj = (DataObject)CommonUtil.getPersistence().get("AUDAlertProfile",alertCriteria);
			deleteAlertChildTable(alertId, "AUDAlertMailIds");
			Row alertRow=dataObj.getRow("AUDAlertProfile");
			if(isMail)
			{
				// remove both hands the array over and keeps MAIL_IDS out of setAll; passing null
				// for monitors leaves the report mappings untouched.
				updateMailMonitorMap(alertId, (String[]) mailDetails.remove("MAIL_IDS"),null);
			}
			else
			{
				mailDetails.put("MAIL_SUBJECT","");
			}

			alertRow.setAll(mailDetails);
			dataObj.updateRow(alertRow);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The delete uses a criterion on AUDAlertProfile.ALERT_PROFILE_ID only; this method issues no
	 * separate deletes against the child tables.
	 */
	public static void deleteAlert(Long id)
	{
		try
		{
			Criteria alertCriteria=new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"),id,0);
			CommonUtil.getPersistenceLite().delete(alertCriteria);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * tableName must have an ALERT_PROFILE_ID column. Errors are printed and swallowed, so the
	 * callers go on to insert new child rows regardless.
	 */
	private static void deleteAlertChildTable(Long id,String tableName)
	{
		try
		{
			Criteria deleteCriteria=new Criteria(Column.getColumn(tableName, "ALERT_PROFILE_ID"),id,0);
			CommonUtil.getPersistenceLite().delete(deleteCriteria);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Puts one AUDAlertMailIds row per address and one AUDAlertMonitorsMap row per report id into
	 * a single DataObject and adds them in one call. A null array or list adds no rows, and when
	 * both are null or empty nothing is written. The old rows are expected to have been deleted
	 * beforehand by deleteAlertChildTable.
	 */
	private static void updateMailMonitorMap(Long id,String mails[],ArrayList monitorIds)//mapping alerts to monitors
	{
		try
		{
			DataObject dataObj=CommonUtil.getPersistence().constructDataObject();

			Row mailRow;
			if(mails !=null)
			for(int i=0;i<mails.length;i++)
			{
				mailRow =  new Row("AUDAlertMailIds");
				mailRow.set("ALERT_PROFILE_ID",id);
				mailRow.set("MAIL_ID",mails[i]);
				dataObj.addRow(mailRow);
			}

			if(monitorIds !=null)
			for(Iterator monitorIdItr=monitorIds.iterator(); monitorIdItr.hasNext();)//mapping alerts to monitors
			{
				Long monId = (Long)monitorIdItr.next();
				Row monAlertRow = new Row("AUDAlertMonitorsMap");//mapping alerts to monitors
				monAlertRow.set("REPORT_ID", monId); //mapping alerts to monitors
				monAlertRow.set("ALERT_PROFILE_ID", id);//mapping alerts to monitors
				dataObj.addRow(monAlertRow);
			}

			if(!dataObj.isEmpty())
			{
				CommonUtil.getPersistence().add(dataObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most methods here, this one throws, so a failure ends the loop in loadProfiles. A
	 * size of -1 gives null rather than an empty array. Otherwise the array length equals the row
	 * count and i fills it in iteration order, e.g. three rows fill indexes 0 to 2.
	 */
	private static String[] getAlertMailIds(Long alertProfId) throws Exception
	{
		String[] mailIds;
		int i=0,size=0;

		Criteria alertCriteria=new Criteria(Column.getColumn("AUDAlertMailIds", "ALERT_PROFILE_ID"),alertProfId,0);
		DataObject mailDO=(DataObject)CommonUtil.getPersistence().get("AUDAlertMailIds",alertCriteria);

		size=mailDO.size("AUDAlertMailIds");
		if(size==-1)
			return null;

		mailIds=new String[size];
		Row mailRow;
		for(Iterator mailIterator=mailDO.getRows("AUDAlertMailIds");mailIterator.hasNext();)
			{
			mailRow=(Row)mailIterator.next();
			mailIds[i]=new String();

			mailIds[i]=(String)mailRow.get("MAIL_ID");
			i++;
		}
		return mailIds;
	}

	/**
	 * Returns the REPORT_ID values mapped to the profile, or an empty list when there are none or
	 * the read fails.
	 */
	public static ArrayList getMonitorList(Long alertProfId)
	{
		ArrayList alertIds=new ArrayList();
		try
		{
			Criteria alertCriteria=new Criteria(Column.getColumn("AUDAlertMonitorsMap", "ALERT_PROFILE_ID"),alertProfId,0);
			DataObject alertMonDO=(DataObject)CommonUtil.getPersistence().get("AUDAlertMonitorsMap",alertCriteria);
			Row monRow;
			for(Iterator monitorIterator=alertMonDO.getRows("AUDAlertMonitorsMap");monitorIterator.hasNext();)
				{
				monRow=(Row)monitorIterator.next();
				Long monitorId=(Long)monRow.get("REPORT_ID");
				alertIds.add(monitorId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return alertIds;
	}

	/**
	 * Builds a selection payload of parallel arrays, where selectedIDs[k] is a report id and
	 * selectedValues[k] is its translated title. The three tables are each read once in full, and
	 * each id is then looked up in memory. The keys are put only after the loop, so a failure
	 * inside the try returns an empty object. A failure getting the bundle, outside the try,
	 * propagates to the caller.
	 */
	public static JSONObject getSelectedInputs(ArrayList reportIds) throws Exception
	{
		JSONObject json=new JSONObject();
		JSONArray selectedIDs=new JSONArray();
		JSONArray selectedValues=new JSONArray();
		ResourceBundle rb= ResourceBundleMgr.getInstance().getBundle();
		try
		{
			Long repId;
			Row r,r1,r2;
			DataObject dataObject = (DataObject)CommonUtil.getPersistence().get("Reports", (Criteria)null);
			DataObject dataObject1 = (DataObject)CommonUtil.getPersistence().get("AUDReportConfig", (Criteria)null);
			DataObject dataObject2 = (DataObject)CommonUtil.getPersistence().get("AUDCategories", (Criteria)null);
			for(Iterator ridIterator=reportIds.iterator();ridIterator.hasNext();)
			{
				repId = (Long)ridIterator.next();
				Criteria crit = new Criteria(Column.getColumn("Reports", "REPORT_ID"), repId, 0);
				r = dataObject.getRow("Reports", crit);
				r1 = dataObject1.getRow("AUDReportConfig", new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), repId, 0));
				r2 = dataObject2.getRow("AUDCategories", new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), r1.get("CATEGORY_ID"), 0));
				String displayVersion = (String)r2.get("SUPPORTED_VERSION");
				String orgID = r1.get("ORG_ID").toString();
				// A version-bound report is dropped when checkCanShowCategory rejects that version
				// for the report's ORG_ID. Both arrays skip it together, which keeps them aligned.
				if (!displayVersion.equals("NOT_APPLICABLE")) {
	                if (!AuditCategoryHandler.checkCanShowCategory(Long.valueOf(Long.parseLong(orgID)), displayVersion)) {
	                    continue;
	                }
	            }
				selectedIDs.put(repId);
				selectedValues.put(ScheduledDetails.getString(rb,(String)r.get("TITLE")));
			}
			json.put("popUpType",7);
			json.put("selectedIDs",selectedIDs);
			json.put("selectedValues",selectedValues);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return json;
	}
	/**
	 * Returns recent alerts for one organization, each as a Hashtable whose message and timestamp
	 * are formatted for the time zone read from SystemParams. If that read fails, the list comes
	 * back empty.
	 */
	public static ArrayList getLatestAlerts(String orgId)
	{
		ArrayList al = new ArrayList();
		try
		{
			// The display pattern is the configured date format and time format joined by one
			// space.
			String format=TimeUtil.getDateFormat()+" "+TimeUtil.getTimeFormat();
			Criteria cr=new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "TIMEZONE", 0);
			DataObject dobj=CommonUtil.getPersistence().get("SystemParams", cr);
			Row row=dobj.getRow("SystemParams");
			String timeZone = row.get("PARAM_VALUE").toString();

			Long organizationId = null;
			if(orgId!=null )
				organizationId = Long.parseLong(orgId);

			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDAlerts"));
			Criteria crit;
			crit = new Criteria(Column.getColumn("AUDAlerts","ORG_ID"), organizationId, 0);
			// Sorted by TIMESTAMP, newest first, so the range below selects the most recent
			// alerts.
			sq.addSortColumn(new SortColumn("AUDAlerts","TIMESTAMP",false));
			sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_ID"));
			sq.addSelectColumn(Column.getColumn("AUDAlerts", "TIMESTAMP"));
			sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_PROFILE_NAME"));
			sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_PROFILE_TYPE"));
			sq.addSelectColumn(Column.getColumn("AUDAlerts", "ALERT_MESSAGE"));
			sq.setCriteria(crit);
			Range range =new Range(0, 5);
			sq.setRange(range);
			DataObject alertObj = CommonUtil.getPersistence().get(sq);
			Iterator alertIterator = alertObj.getRows("AUDAlerts");
			Row alertRow;
			while(alertIterator.hasNext())
			{
			    alertRow = (Row)alertIterator.next();
			    String message = (String)alertRow.get("ALERT_MESSAGE");
				message = CommonUtil.formatAlertMessage(message, timeZone, 1L);
				String timeStamp = CommonUtil.formatDateAlerts((Timestamp)alertRow.get("TIMESTAMP"),format, timeZone);
				Hashtable alertDetail = new Hashtable();
				alertDetail.put("ALERT_TYPE",(Long)alertRow.get("ALERT_PROFILE_TYPE"));
				alertDetail.put("ALERT_MESSAGE", message);
				alertDetail.put("TIMESTAMP",timeStamp);
				alertDetail.put("ALERT_PROFILE_NAME",(String)alertRow.get("ALERT_PROFILE_NAME"));	
				al.add(alertDetail);	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return al;
	}
	/**
	 * Overwrites the stored Retention parameter with value exactly as given; getRetentionPeriod
	 * reads it back as a String.
	 */
	public static void updateRetention(String value)
	{
		try
		{
			Criteria crit=new Criteria(Column.getColumn("AlertSettings", "PARAMETER_NAME"), "Retention", 0);
			DataObject dataObject=CommonUtil.getPersistence().get("AlertSettings", crit);
			Row row=dataObject.getRow("AlertSettings");
			row.set("PARAMETER_VALUE",value);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to "7" when the setting can't be read; the stored value is returned unparsed.
	 */
	public static String getRetentionPeriod()
	{
		String retention="7";
		try
		{
			Criteria crit=new Criteria(Column.getColumn("AlertSettings", "PARAMETER_NAME"), "Retention",0);
			DataObject dataObject=CommonUtil.getPersistence().get("AlertSettings", crit);
			Row row=dataObject.getRow("AlertSettings");
			retention=(String)row.get("PARAMETER_VALUE");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retention;
	}

	/**
	 * Looks up the report named "Alerts Viewer"; 0 signals that the read failed.
	 */
	public static Long getAlertReportId()
	{
		try
		{
			Criteria crit=new Criteria(Column.getColumn("Reports", "REPORT_NAME"), "Alerts Viewer",0);
			DataObject dataObject=CommonUtil.getPersistence().get("Reports", crit);
			Row row=dataObject.getRow("Reports");
			return (Long)row.get("REPORT_ID");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return Long.valueOf(0);
	}
	
	/**
	 * Describes the action linked to a profile as JSON with CATEGORY_ID, ACTION_NAME,
	 * ACTION_DESCRIPTION, USE_ADV_CORRELATIONS fixed at false, and ACTION_GROUPS. ACTION_GROUPS is
	 * shaped as {"0": {GROUP_NAME, OPERATOR, GROUP_RULES: {"0": {VALUE_TEXT, REL_OPERATOR,
	 * VARIABLE_ID}}}}. A profile with no mapped action gives an empty object.
	 */
	public static JSONObject getActionDetails(Long alertId) {
		JSONObject actionMap = new JSONObject();
		try {
			DataObject dobj = CommonUtil.getPersistence().get("AUDAlertActionsMap", new Criteria(Column.getColumn("AUDAlertActionsMap", "ALERT_PROFILE_ID"), alertId, 0));
			if(dobj.size("AUDAlertActionsMap") > 0) {
				// Only the first mapped action is used when several rows map to the profile.
				Long actionId = (Long)dobj.getFirstRow("AUDAlertActionsMap").get("ACTION_ID");
				List joinActionGroupAndRule = new ArrayList();
				joinActionGroupAndRule.add("AUDAction");
				joinActionGroupAndRule.add("AUDGroup");
				joinActionGroupAndRule.add("AUDRule");
				// Every join flag is false, so no join is requested as a left join.
				boolean[] isLeftJoins = new boolean[joinActionGroupAndRule.size()];
				Arrays.fill(isLeftJoins,false);
				dobj = CommonUtil.getPersistence().get(QueryConstructor.get(joinActionGroupAndRule,isLeftJoins,new Criteria(Column.getColumn("AUDAction","ACTION_ID"), actionId, 0)));			
				for(Iterator actionIterator = dobj.getRows("AUDAction");actionIterator.hasNext();) {
					JSONObject actionGroupsMap = new JSONObject();
					Row actionrow = (Row)actionIterator.next();
					int groupIndex = 0;
					// The loop reads every AUDGroup row in the joined object; because the query is
					// limited to one ACTION_ID, these are the groups fetched for that action.
					for (Iterator groupIterator = dobj.getRows("AUDGroup");groupIterator.hasNext();) {
						JSONObject actionGroup = new JSONObject();
						JSONObject group = new JSONObject();
						Row grouprow = (Row)groupIterator.next();
						int i = 0;
						// Rule indices restart at 0 for each group. Only the AUDRule rows
						// related to this group are added to it.
						for (Iterator rulesIterator = dobj.getRows("AUDRule", grouprow);rulesIterator.hasNext();) {
							Row rulerow = (Row)rulesIterator.next();
							JSONObject rules = new JSONObject();
							rules.put("VALUE_TEXT", rulerow.get("VALUE"));
							rules.put("REL_OPERATOR", rulerow.get("OPERATOR"));
							rules.put("VARIABLE_ID", rulerow.get("VARIABLE_ID"));
							group.put(String.valueOf(i),rules);
							i++;
						}
						actionGroup.put("GROUP_NAME", grouprow.get("GROUP_NAME"));
						actionGroup.put("OPERATOR", grouprow.get("OPERATOR"));
						actionGroup.put("GROUP_RULES",group);
						// Each group is written under its own index, in iteration order.
						actionGroupsMap.put(String.valueOf(groupIndex),actionGroup);
						groupIndex++;
					}
					// These keys are set once per action row, so the last action row read
					// determines the final values.
					actionMap.put("CATEGORY_ID", actionrow.get("CATEGORY_ID"));
					actionMap.put("ACTION_NAME", actionrow.get("ACTION_NAME"));
					actionMap.put("ACTION_DESCRIPTION", actionrow.get("ACTION_DESCRIPTION"));
					actionMap.put("USE_ADV_CORRELATIONS", false);
					actionMap.put("ACTION_GROUPS", actionGroupsMap);		
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionMap;
	}
	
	/**
	 * Maps each MACRO_NAME of the category to its translated DISPLAY_NAME; a repeated macro name
	 * keeps the last row read. A missing bundle key throws, and the map built so far is returned.
	 */
	public static HashMap getAlertsMacroMap(Long categoryId) {
		HashMap macroMap = new HashMap();
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Criteria cri = new Criteria(Column.getColumn("AlertsMacroMap","CATEGORY_ID"), categoryId, 0);
	        DataObject dataObj = CommonUtil.getPersistence().get("AlertsMacroMap", cri);
	        if (dataObj != null && !dataObj.isEmpty()) {
	            for (final Iterator iter = dataObj.getRows("AlertsMacroMap"); iter.hasNext();) {
	                final Row row = (Row)iter.next();
	                macroMap.put((String)row.get("MACRO_NAME"),rb.getString((String)row.get("DISPLAY_NAME")));
	            }
	        }
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return macroMap;
	}
	/**
	 * Matches the raw ALERT_PROFILE_NAME column, which loadProfiles treats as a resource key. The
	 * argument must therefore be that key, not the translated name held in AlertProfile. Returns 0
	 * when the read fails.
	 */
	public static Long getalertId(String alertprofileName){
	    try
	    {
	        Criteria crit=new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_NAME"), alertprofileName,0);
	        DataObject dataObject=CommonUtil.getPersistence().get("AUDAlertProfile", crit);
	        Row row=dataObject.getRow("AUDAlertProfile");
	        return (Long) row.get("ALERT_PROFILE_ID");
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    return 0L;
	}

}
