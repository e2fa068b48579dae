/*
 * Serves the alert-profile screens: each public method reads a JSON string from a request
 * parameter ("queryParams", or "JSONString" for the two alert-deletion methods), calls
 * AlertProfileManager, AlertProfileProcessor, AuditCategoryHandler or the persistence layer, and
 * writes a JSON reply through JsonResponse. Handlers given an alert id first load its
 * AUDAlertProfile row and use its MODULE_NAME to pick the "audit" or "monitor"
 * AlertProfileManager. Handlers that change data fill an activity JSON object and pass it to
 * HDTAuditHandler.updateHDDAudit after the work, with STATUS set by whether an exception was
 * caught. The class is a lazily created singleton, and each method keeps its working state in
 * locals. Many handlers catch exceptions, log them and then send no reply at all.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditActionHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.audit.alert.AlertProfile;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.eventlog.configuration.ActionConstants;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertProfileSettings 
{
	/**
	 * volatile is what makes the double-checked locking in getInstance work: without it, a thread
	 * could see a non-null reference to an object whose construction is not yet visible to it.
	 */
	private static volatile AlertProfileSettings instance = null;

	private static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * Public and mutable. No method in this class reads or writes it.
	 */
	public static Long loginId = 1L;

	private AlertProfileSettings()
	{ }
	
	/**
	 * The first null check skips the lock once the instance exists. The second check, inside the
	 * lock, stops two threads that both saw null from each building an instance.
	 */
	public static AlertProfileSettings getInstance() 
	{
		if(instance == null)
		{
			synchronized (AlertProfileSettings.class)
			{
				if(instance == null)
				{
					instance = new AlertProfileSettings();
				}
			}
		}
		return instance;
	}

		
	/**
	 * Lists the profiles of the selected tab that the session user may see. The chain is: the
	 * user's delegated categories give the delegated custom reports, and those reports plus the
	 * user's role give the allowed profile ids. Every other profile is skipped. ERP_AUTH_OBJ must
	 * be in the session; without it the call throws, the catch logs it and no reply is sent.
	 */
	public void getAlertProfiles(HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
			ArrayList delegatedCategories = authObject.getDelgatedCategories();
			ArrayList delgatedReports =  ReportSchedulerList.getDelegatedCustomReports(delegatedCategories);
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			// A missing selectedTab gives null here, and the equalsIgnoreCase call below then
			// throws, so the request gets no reply.
			String selectedTab = reqParams.optString("selectedTab",null);
			String gatheringType = "audit";
			// "monitoring" in any case selects the monitor manager and any other value selects
			// audit. The raw tab string is still what getAlertProfiles receives.
			if(selectedTab.equalsIgnoreCase("monitoring"))
			{
				gatheringType = "monitor";
			}
			JSONArray alertProfileArray = new JSONArray();
			AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
			HashMap profileMap = alm.getAlertProfiles(selectedTab);
			ArrayList delegatedAlertProfiles = alm.getDelegatedAlertProfileFromReportId(delgatedReports,authObject.getADSRoleId());
			Iterator alertIterator = profileMap.keySet().iterator();
			int i=0;
			while(alertIterator.hasNext())
			{
				JSONObject alertProfileJson = new JSONObject();
				Long alertId = (Long)alertIterator.next();
				// contains uses equals, so Long ids match by value and not by identity.
				if(!delegatedAlertProfiles.contains(alertId))
				{
					continue;
				}
				AlertProfile alertProfile = (AlertProfile)profileMap.get(alertId);
				alertProfileJson.put("alertId",alertId);
				alertProfileJson.put("description",alertProfile.getAlertDesc());
				alertProfileJson.put("isEnabled",alertProfile.getIsEnabled());
				alertProfileJson.put("isNotificationEnabled",alertProfile.getIsNotificationEnabled());
				if(alertProfile.getIsNotificationEnabled())
				{
					String mails = "";
					String dispMail = "";
					// Mail ids are joined with commas. The code reads index 0 directly, so a
					// non-null empty array throws and the outer catch logs it.
					String[] mailIds = alertProfile.getMailIds();
					if(mailIds != null)
					{
						mails = mailIds[0];
						for(int j=1; j<mailIds.length;j++)
						{
							mails = mails + "," + mailIds[j];
						}
						if(UserHandler.isGDPREnbaled())
						{
							// mask the local part of each mail address
							String params = mails;
						     String[] vals = null;
						     String value="";
						     String[] val1 = params.split(",");
						     for(int j=0;j<val1.length;j++)
						     {
						        if(value!="")
						        {
						       	 value=value+',';
						        }
						        if(val1[j].contains("@"))
						        {
						       	 vals = val1[j].split("@");
						       	 for(i=0;i<vals[0].length();i++)
						       	 {
						       		 value=value+'*';
						       	 }
						       	 value=value+'@'+vals[1];
						        }
						        else
						        {
						    			value=value+val1[j];
						    		}
						     }
						     mails=value;
						}
						// Only the display copy is shortened. For a 30-character list, mailIds
						// holds the first 25 characters plus "...", 28 in all, while "mails" keeps
						// the full text, masked when GDPR masking is on.
						if(mails.length()>25)
						{
							dispMail = mails.substring(0,25) + "...";
						}
						else
						{
							dispMail = mails;
						}
					}
					// When notification is on but no mail ids are stored, both keys are sent as
					// empty strings.
					alertProfileJson.put("mailIds",dispMail);
					alertProfileJson.put("mails",mails);
				}
				boolean isSMS = alertProfile.getISSMSEnabled();
				alertProfileJson.put("isSMSEnabled",isSMS);
				if(isSMS)
				{
					String[] phoneNumbers = alertProfile.getMobNos();
					String mobNos = "";
					if(phoneNumbers != null)
					{
						mobNos = phoneNumbers[0];
						for(int j=1; j<phoneNumbers.length; j++)
						{
							mobNos = mobNos + "," + phoneNumbers[j];
						}
						// phone_numbers is sent only when SMS is on and numbers exist, so the
						// client must allow the key to be absent.
						alertProfileJson.put("phone_numbers",mobNos);
					}
				}
				alertProfileJson.put("alertName",alertProfile.getAlertName());
				// < and > are turned into HTML entities so the macro shows as literal text in the
				// list. getAlertProfileEdit sends the same macro unescaped.
				String alerMsgMacro = (alertProfile.getAlertMsgMacro()).replace("<","&lt;").replace(">", "&gt;");
				alertProfileJson.put("alertMsgMacro", alerMsgMacro);
				alertProfileArray.put(alertProfileJson);	
			}
			dataModel.put("profileList",alertProfileArray);
			dataModel.put("retention",new Long(AlertProfileProcessor.getRetentionPeriod()));
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception:"+e);
		}
	}
	
	/**
	 * Reports whether any stored profile's localised name equals profileName, ignoring case. Every
	 * AUDAlertProfile row is read, and its ALERT_PROFILE_NAME is used as a resource-bundle key. A
	 * name that is not a key in the bundle makes getString throw, and the request then gets no
	 * reply. A missing profileName is null, which never matches, so status stays false.
	 */
	public void checkAlertProfiles(HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			// The value is read and thrown away.
			reqParams.optString("selectedTab",null);
			String profileName = reqParams.optString("profileName",null);
			Boolean status = false;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDAlertProfile"));
			sq.addSelectColumn(Column.getColumn("AUDAlertProfile", "*"));
			DataObject alertProfileDAO  = CommonUtil.getPersistence().get(sq);
			Iterator iterator = alertProfileDAO.getRows("AUDAlertProfile");

			// The loop runs over every row and does not stop at the first match. status can only
			// go from false to true.
			while(iterator.hasNext()){
				 Row row = (Row) iterator.next();		
				String profileNameRow = rb.getString(row.get("ALERT_PROFILE_NAME").toString());
				if(profileNameRow.equalsIgnoreCase(profileName))
				{
					status = true;
				}
			}
			dataModel.put("status", status);
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception:"+e);
		}
	}
	/**
	 * Builds the rule-editor data for one report. The report's CATEGORY_ID comes from
	 * AUDReportConfig. Category type "3" adds its variables, macros and variable value map. Every
	 * report gets the relational and logical operators, the data types and the macro map. A
	 * missing reportId throws on trim, a non-numeric one throws in parseLong, and both end in a
	 * logged error with no reply.
	 */
	public void getAlertAction(HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			String reportId = reqParams.optString("reportId",null);
			JSONObject json=new JSONObject();
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),Long.parseLong(reportId.trim()),QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig",c);
				 Row row = dobj.getFirstRow("AUDReportConfig");
		     	 Long categoryId=(Long) row.get("CATEGORY_ID");
		     	Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
		     	String catType=catObj.getCategoryType();
		     	JSONArray macroList=new JSONArray();
		     	JSONObject variableValueMap=new JSONObject();
		     	JSONArray jsonarray=new JSONArray();
		     	// Only categories of type "3" carry variables. All others reply with an empty
		     	// variablesList, an empty macroList and an empty variableValueMap.
		     	if(catType!=null && catType.equals("3"))
		     	{
		     		Collection variablesList=  AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getVariablesList();
		    		macroList=AuditCategoryHandler.getInstance().getMacrocsForCategory(categoryId);
		    		variableValueMap=AuditCategoryHandler.getInstance().getvariableValueMap(categoryId);
		    		for(Object var: variablesList)
		    		{
		    		     JSONObject variable = new JSONObject( (Hashtable)var);
		    			    String variableName=variable.optString("VARIABLE_DISPLAY_NAME",null);
		    			    // A variable whose display name has an entry in the value map is
		    			    // marked selectType "Folder" and given its allowed values, so the
		    			    // client can offer a choice instead of free text.
		    			    if(variableValueMap.has(variableName))
		    		     		{
		    		    		 variable.put("selectType","Folder");
		    		    		 variable.put("SELECT_VALUE_MAP",((JSONArray)variableValueMap.get(variableName)));
		    		    		}
		    			    jsonarray.put(variable);
		    		}
		    		
		     	}
		     	
		     	HashMap relationalOperators = ActionConstants.getRelationalOperaions();
		     	ArrayList logicOperationsList = ActionConstants.getLogicalOperaions();   // entries hold OPERATION_ID and OPERATION_NAME
		     	HashMap dataTypesList = ActionConstants.getDataTypes();
		     	
		     	int listLength = logicOperationsList.size();
		     	// Each logical operator entry is renamed in place, from
		     	// OPERATION_ID/OPERATION_NAME to value/name. Hashtable rejects null values, so an
		     	// entry that lacks either key makes put throw NullPointerException.
		     	for(int i =0;i<listLength;i++)
		     	{
		     		Hashtable logicalOp = (Hashtable)logicOperationsList.get(i);
		     		Object id=logicalOp.get("OPERATION_ID");
		     		Object name= logicalOp.get("OPERATION_NAME");
		     		logicalOp.remove("OPERATION_NAME");
		     		logicalOp.remove("OPERATION_ID");
		     		logicalOp.put("name",name);
		     		logicalOp.put("value",id);
		     	}
		     	json.put("variablesList",jsonarray);
		     	json.put("macroList",macroList);
		     	json.put("variableValueMap",variableValueMap);
		     	APIUtil apiUtil = APIUtil.getInstance();
		     	json.put("relationalOperators",apiUtil.mapToJSONObject(relationalOperators));
		     	json.put("logicOperationsList",apiUtil.listToJSONArray(logicOperationsList));
		     	json.put("dataTypesList",apiUtil.mapToJSONObject(dataTypesList));
		     	HashMap macroMap = AlertProfileProcessor.getAlertsMacroMap(categoryId);
		     	json.put("macroMap",new JSONObject(macroMap));
		     	json.put("categoryId",categoryId);
		     	dataModel = json;
		     	JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception:"+e);
		}
	}
	/**
	 * Passes the retention text on exactly as received, null when absent. "success" is sent only
	 * if updateRetention returns without throwing; otherwise the failure is logged and no reply is
	 * sent.
	 */
	public void updateRetention(HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			String retention = reqParams.optString("retention",null);
			AlertProfileProcessor.updateRetention(retention);
			dataModel.put("status","success");	
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
			
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception:"+e);
		}
	}
	/**
	 * The alertId parameter is itself a JSON object string such as {"alertId":12}, not the usual
	 * queryParams. The reply holds the full profile for editing. If the profile has monitored
	 * reports, it also holds their selected inputs and the macro list of their category.
	 */
	public void getAlertProfileEdit(HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			JSONObject alertId = new JSONObject(request.getParameter("alertId"));
			DataObject alertProfileDo = AlertProfileManager.getAudAlertProfileDo(alertId.get("alertId").toString());
			Row row = alertProfileDo.getFirstRow("AUDAlertProfile");
			// Any MODULE_NAME other than "audit" (ignoring case) selects the monitor manager.
			String gatheringType = "monitor";
			if((row.get("MODULE_NAME").toString()).equalsIgnoreCase("audit"))
			{
				gatheringType = "audit";
			}
			AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
			AlertProfile alertProfile = alm.getAlertProfile(alertId.getLong("alertId"));
			String[] mailIds = alertProfile.getMailIds();
			String mails ="";
			Boolean isMailEnabled = alertProfile.getIsNotificationEnabled();
			// Mail ids are joined only when notification is on. Unlike the list view, they are
			// neither masked nor shortened, because the edit form needs the real addresses.
			if( isMailEnabled && mailIds != null)
			{
				mails = mailIds[0];
				for(int i=1; i<mailIds.length;i++)
				{
					mails = mails + "," + mailIds[i];
				}
			}
			JSONObject alertProfileJson = new JSONObject();
			boolean isSMS = alertProfile.getISSMSEnabled();
			alertProfileJson.put("isSMSEnabled",isSMS);
			if(isSMS)
			{
				String[] phoneNumbers = alertProfile.getMobNos();
				String mobNos = "";
				if(phoneNumbers != null)
				{
					mobNos = phoneNumbers[0];
					for(int j=1; j<phoneNumbers.length; j++)
					{
						mobNos = mobNos + "," + phoneNumbers[j];
					}
					alertProfileJson.put("phone_numbers",mobNos);
				}
			}
			alertProfileJson.put("alertId",alertId.getLong("alertId"));
			alertProfileJson.put("description",alertProfile.getAlertDesc());
			alertProfileJson.put("isEnabled",alertProfile.getIsEnabled());
			alertProfileJson.put("isNotificationEnabled",alertProfile.getIsNotificationEnabled());
			alertProfileJson.put("mailIds",mails);	
			alertProfileJson.put("alertName",alertProfile.getAlertName());
			alertProfileJson.put("alertMsgMacro",alertProfile.getAlertMsgMacro());
			alertProfileJson.put("isAdvEnabled",alertProfile.getIsAdvConfigEnabled());
			alertProfileJson.put("alertType",alertProfile.getAlertType());
			alertProfileJson.put("subject",alertProfile.getMailSubject());
			alertProfileJson.put("threshold",alertProfile.getThreshold());
			alertProfileJson.put("timeSpan",alertProfile.getTimeInterval());
			dataModel.put("profileList",alertProfileJson);
			ArrayList repList = AlertProfileProcessor.getMonitorList(alertId.getLong("alertId"));
			// repListSize is a 0/1 flag, not a count. With no reports, the reply is sent early,
			// without inputJson, macroMap or categoryId.
			if(repList.size() < 1)
			{
				dataModel.put("repListSize",0);
				JsonResponse.getInstance().sendResponse(response,dataModel.toString());
				return;
			}
			else
			{
				dataModel.put("repListSize",1);
			}
			// The category is taken from the first report only, so every report in the list is
			// taken to share it.
			Long categoryId = AuditCategoryHandler.getCategoryId((Long)repList.get(0));
			HashMap macroMap = AlertProfileProcessor.getAlertsMacroMap(categoryId);
			dataModel.put("inputJson",AlertProfileProcessor.getSelectedInputs(repList));
			// APIUtil turns the macro map into an array of objects keyed MACRO_NAME and
			// DISPLAY_NAME.
			dataModel.put("macroMap", APIUtil.getInstance().hashmapToJsonArray(new HashMap<>(macroMap),"MACRO_NAME","DISPLAY_NAME"));
			dataModel.put("categoryId", categoryId);
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception:"+e);
		}
	}
	/**
	 * Returns the stored mail ids, subject and phone numbers for one profile. phoneNumbers is an
	 * empty string when SMS is off.
	 */
	public void getAlertMailDetails(HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			Long alertId = reqParams.getLong("alertId");
			DataObject alertProfileDo = AlertProfileManager.getAudAlertProfileDo(alertId.toString());
			Row row = alertProfileDo.getFirstRow("AUDAlertProfile");
			String gatheringType = "monitor";
			if((row.get("MODULE_NAME").toString()).equalsIgnoreCase("audit"))
			{
				gatheringType = "audit";
			}
			AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
			Hashtable mailDetails = alm.getMailDetails(alertId);
			dataModel.put("mailIds",mailDetails.get("mailIds"));
			dataModel.put("subject",mailDetails.get("subject"));
			Hashtable phoneNumbers = alm.getSMSDetails(alertId);
			// The cast unboxes the flag, so a result without isSMSEnabled throws
			// NullPointerException and the request gets no reply.
			if((boolean) phoneNumbers.get("isSMSEnabled") )
			{
				dataModel.put("phoneNumbers",phoneNumbers.get("phoneNumbers"));
			}
			else
			{
				dataModel.put("phoneNumbers","");
			}
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception:"+e);
		}
	}
	/**
	 * Builds a Hashtable of IS_MAIL_ENABLED, MAIL_IDS, MAIL_SUBJECT, IS_SMS_ENABLED and
	 * PHONE_NUMBERS from the request and hands it to updateNotification. The audit record is
	 * written after the try in both outcomes, with STATUS left at "Success" or set to "Failed" by
	 * the catch.
	 */
	public void updateAlertMailNotification( HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject action = new JSONObject();
		JSONObject dataModel = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			if(reqParams != null)
			{
				action.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_MAIL_SMS_NOTIFICATION);
				action.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED);
				action.put("STATUS","Success");
				Hashtable mailDetails = new Hashtable();
				Long alertId = reqParams.getLong("alertId");
				Boolean isEnabled = reqParams.getBoolean("isNotificationEnabled");
				if(isEnabled)
				{
					mailDetails.put("IS_MAIL_ENABLED",true);
					String jarr = reqParams.optString("mailIds",null);
					String[] mails= jarr.split(",");
					mailDetails.put("MAIL_IDS",mails);
					// Hashtable rejects null values, so a missing subject makes this put throw,
					// and the whole update fails.
					mailDetails.put("MAIL_SUBJECT",reqParams.optString("subject",null));
				}
				else
				{
					mailDetails.put("IS_MAIL_ENABLED",false);
				}
				if(reqParams.getBoolean("isSMSEnabled"))
				{
					mailDetails.put("IS_SMS_ENABLED",reqParams.getBoolean("isSMSEnabled"));
					String phoneNumbers = reqParams.optString("phoneNumbers",null);
					String[] phoneNumber = phoneNumbers.split(",");
					mailDetails.put("PHONE_NUMBERS",phoneNumber);
				}
				else
				{
					mailDetails.put("IS_SMS_ENABLED",false);
				}
				DataObject alertProfileDo = AlertProfileManager.getAudAlertProfileDo(alertId.toString());
				Row row = alertProfileDo.getFirstRow("AUDAlertProfile");
				String gatheringType = "monitor";
				if((row.get("MODULE_NAME").toString()).equalsIgnoreCase("audit"))
				{
					gatheringType = "audit";
				}
				AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
				alm.updateNotification(alertId,mailDetails);
				action.put("MESSAGE",alm.getAlertProfile(alertId).getAlertName());
				//Using the mailDetails object to contain the update for emails
			}
			// The reply is always an empty JSON object. The client can tell success from failure
			// only by whether a reply arrives.
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch (Exception e){
			action.put("STATUS","Failed");
			logger.log(Level.INFO, "Exception:"+e);
		}
		HDTAuditHandler.updateHDDAudit(action, false);
	}
	/**
	 * Sends much the same category data as getAlertAction for a numeric reportId, plus
	 * macroMapSize. It leaves out the data-type list and does not rename the logical-operator
	 * keys.
	 */
	public void getAlertMacroMap( HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			if(reqParams != null)
			{
				Hashtable mailDetails = new Hashtable();
				Long reportId = reqParams.getLong("reportId");
				
				Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId,QueryConstants.EQUAL);
						DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig",c);
							 Row row = dobj.getFirstRow("AUDReportConfig");
					     	 Long categoryId=(Long) row.get("CATEGORY_ID");
					     	Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
					     	String catType=catObj.getCategoryType();
					     	JSONArray macroList=new JSONArray();
					     	JSONObject variableValueMap=new JSONObject();
					     	JSONArray jsonarray=new JSONArray();
					     	if(catType!=null && catType.equals("3"))
					     	{
					     		Collection variablesList=  AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getVariablesList();
					    		macroList=AuditCategoryHandler.getInstance().getMacrocsForCategory(categoryId);
					    		variableValueMap=AuditCategoryHandler.getInstance().getvariableValueMap(categoryId);
					    		for(Object var: variablesList)
					    		{
					    			JSONObject variable = new JSONObject(var);
					    			jsonarray.put(variable);
					    		}
					     	}
					     	HashMap relationalOperators = ActionConstants.getRelationalOperaions();
					     	ArrayList logicOperationsList = ActionConstants.getLogicalOperaions();
					     	dataModel.put("variablesList",jsonarray);
					     	dataModel.put("macroList",macroList);
					     	dataModel.put("variableValueMap",variableValueMap);
					     	dataModel.put("relationalOperators",new JSONObject(relationalOperators));
					     	dataModel.put("logicOperationsList",new JSONArray(logicOperationsList));
					     	HashMap macroMap = AlertProfileProcessor.getAlertsMacroMap(categoryId);
					     	dataModel.put("macroMap", new JSONObject(macroMap));
							dataModel.put("macroMapSize", macroMap.size());
							dataModel.put("categoryId", categoryId);
				}
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception:"+e);
		}
	}
	/**
	 * Chooses the localised alert message for a storage category by comparing catId with the ids
	 * looked up from each category-name key. Any category that matches none of the first four gets
	 * the drive-volume message. A null catId throws on equals.
	 */
	private String getSizeAlertMsg(Long catId)
	{
	    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String msg = "";
		if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size")))
		{
			msg = rb.getString("erp.monitor.alerts.message_mailbox_size_report");
		}
		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size")))
		{
			msg = rb.getString("erp.monitor.alerts.message_mailbox_database_size_report");
		}
		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size")))
		{
			msg = rb.getString("erp.monitor.alerts.message_pf_database_size_report");
		}
		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume")))
		{
			msg = rb.getString("erp.monitor.alerts.message_server_volume_report");
		}
		else
		{
			msg = rb.getString("erp.monitor.alerts.message_drive_volume_report");
		}
		return msg;
	}
	
	/**
	 * Only the CPU and memory utilisation categories have a message. Any other category returns an
	 * empty string, and saveAlertProfile stores that as the macro.
	 */
	private String getValueBasedAlertMsg(Long catId)
	{
	    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String msg = "";
		if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.cpu_utilization")))
		{
			msg = rb.getString("erp.monitor.alerts.message_cpu_utilization_report");
		}
		else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.memory_utilization")))
		{
			msg = rb.getString("erp.monitor.alerts.message_memory_utilization_report");
		}
		
		return msg;
	}
	
	/**
	 * Reduces the rule set to the rule at key "0" and replaces its VARIABLE_ID, which holds a
	 * display name, with the numeric id found in AUDRuleVariables. For example,
	 * {"0":{"VARIABLE_ID":"Free Space",...},"1":{...}} becomes {"0":{"VARIABLE_ID":"27",...}}, and
	 * rule "1" is dropped. If several rows match, the last one read wins. If none match,
	 * VARIABLE_ID is absent, and saveAlertProfile's later rule.get("VARIABLE_ID") throws.
	 */
	private JSONObject getRuleVariable(JSONObject rules)
	{
		JSONObject retVal = new JSONObject();
		try
		{
			JSONObject ruleObject = new JSONObject();
			// Reading the entry through toString and parsing it again accepts both a nested object
			// and a JSON-encoded string.
			JSONObject rule = new JSONObject(rules.get(String.valueOf(0)).toString());
			String variable_id = (String) rule.get("VARIABLE_ID");
			Criteria criteria = new Criteria(Column.getColumn("AUDRuleVariables","VARIABLE_DISPLAY_NAME"),variable_id,QueryConstants.LIKE);
			DataObject dataObject = CommonUtil.getPersistence().get("AUDRuleVariables", criteria);
			Iterator iterator = dataObject.getRows("AUDRuleVariables");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long variableId = (Long) row.get("VARIABLE_ID");
				ruleObject.put("VARIABLE_ID",variableId.toString());
			}
			ruleObject.put("REL_OPERATOR", (String) rule.get("REL_OPERATOR"));
			ruleObject.put("VALUE_TEXT", (String) rule.get("VALUE_TEXT"));
			// RULE_INDEX may arrive as a number or a numeric string, since it is parsed from its
			// text form.
			ruleObject.put("RULE_INDEX", Integer.parseInt(rule.get("RULE_INDEX").toString()));
			retVal.put(String.valueOf(0), ruleObject);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		return retVal;
	}
	/**
	 * Saves a profile in two stages. First, the "params" object is converted key by key into a
	 * Hashtable for createModifyAlert, which returns the profile id. Then, if the filter holds
	 * rules, they become one action group that is saved as an action and linked to the profile
	 * through AUDAlertActionsMap. The reply is {"status":"success"} or {"status":"failed"}. The
	 * audit record is written after either outcome, except on the early return for mixed report
	 * categories.
	 */
	public void saveAlertProfile(HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		JSONObject activity = new JSONObject();
		HttpSession session = request.getSession();
		JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
		String jsonStr = reqParams.optString("params",null);
		// Starts with a manager for a null type. Only a MODULE_NAME in params replaces it with the
		// audit or monitor manager.
		AlertProfileManager alm = AlertProfileManager.getInstance(null);
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long profileId = null;
		if(session.getAttribute("orgId") != null)
		{
			// orgId is stored in the session as a String, so the cast fails for any other type.
			// This line runs before the try, so that failure escapes the method.
			Long orgId = Long.parseLong((String)session.getAttribute("orgId"));
			activity.put("ORGANIZATION_ID",orgId);            
	    }
		try {
			JSONObject filterjson=new JSONObject(reqParams.optString("filter",null));
			// The filter must exist and hold categoryId as a JSON string; a numeric value fails
			// the cast and the save replies "failed". An empty string leaves categoryId at 0,
			// which turns off the category-specific message handling below.
			String catId = (String)filterjson.get("categoryId");
			Long categoryId=0L;
			if(catId != null && !catId.isEmpty())
			{
				categoryId=Long.parseLong(catId);
			}
			if(jsonStr != null)
			{
				JSONObject json = new JSONObject(jsonStr);

				if(json.has("ALERT_PROFILE_NAME"))
				{
					activity.put("MESSAGE", json.get("ALERT_PROFILE_NAME"));
				}
				if(json.has("MODULE_NAME")){
					String moduleName=json.optString("MODULE_NAME",null);
					if(moduleName.equalsIgnoreCase("audit"))
					{
						activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_AUDIT);
						alm = AlertProfileManager.getInstance("audit");
					}
					else
					{
						activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_MONITORING);
						alm = AlertProfileManager.getInstance("monitor");
					}
				}
				if(json.has("ALERT_PROFILE_ID"))
				{
					// An id of "0" marks a new profile (ADDED); any other id is an edit (EDITED).
					// The STATUS set here is always overwritten, at the success line or in the
					// catch.
					if(json.optString("ALERT_PROFILE_ID",null).equalsIgnoreCase("0"))
					{
						activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.ADDED);
						activity.put("STATUS",rb.getString("erp.audit.Success"));
					}
					else
					{
						activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED);
						activity.put("STATUS",rb.getString("erp.audit.Failed"));
					}
				}
				
				Hashtable alertDetails = new Hashtable();
				Iterator details = json.keys();
				while(details.hasNext())
				{
					String key = (String)details.next();
					if( key.equals("MAIL_IDS"))
					{
						JSONArray jarr = json.get(key) instanceof JSONArray ? json.getJSONArray(key) : new JSONArray(json.getString(key));
						String[] mails=new String[jarr.length()];
						for( int i=0;i<jarr.length();i++)
						{
							mails[i] = jarr.optString(i,null);
							
						}
						alertDetails.put(key,mails);
					}
					else if(key.equals("PHONE_NUMBERS"))
					{
						JSONArray jarr = json.get(key) instanceof JSONArray ? json.getJSONArray(key) : new JSONArray(json.getString(key));
						String[] phoneNumbers=new String[jarr.length()];
						for( int i=0;i<jarr.length();i++)
						{
							phoneNumbers[i] = jarr.optString(i,null);
							
						}
						alertDetails.put(key,phoneNumbers);
					}
					else if(key.equals("ALERT_PROFILE_ID") || key.equals("THRESHOLD_VALUE") || key.equals("TIME_IN_MINUTES") || key.equals("ALERT_PROFILE_TYPE"))
					{
						if(json.get(key) != null)
						{
							alertDetails.put(key,json.getLong(key));
						}
					}
					else if(key.equals("REPORTS"))
					{
						JSONObject reports = json.getJSONObject(key);
						ArrayList reportIds = new ArrayList();
						Iterator repIterator = reports.keys();
						while(repIterator.hasNext())
						{
							reportIds.add(Long.parseLong((String)repIterator.next()));
						}
						ArrayList catIds = AuditCategoryHandler.getInstance().getCategoryIdListFromReportIds(reportIds);
						if(catIds.size()>1)
						{
							dataModel.put("status", "failed");
							JsonResponse.getInstance().sendResponse(response,dataModel.toString());
							return;
						}
						alertDetails.put("REPORT_IDS",reportIds);
					}
					else if(key.equals("MSG_MACRO")) 
					{	
						// The text is HTML-escaped first. Storage, size-storage and
						// command-monitoring categories then replace it entirely with their fixed
						// localised message, so what the user typed is not stored for those
						// categories.
						String msg = (String) json.get(key);
						msg = msg.replace("<","&lt;").replace(">", "&gt;");
						if(categoryId != 0L && (AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId) || 
							AuditCategoryHandler.getInstance().isSizeStorageMonitoringCat(categoryId)))
						{
							msg = getSizeAlertMsg(categoryId);
						}
						else if(categoryId != 0L && AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId))
						{
							msg = getValueBasedAlertMsg(categoryId);
						}
						alertDetails.put(key,msg);
					}
					else
					{
						if(json.get(key) != null)
						{
							alertDetails.put(key, json.get(key));
						}
					}
				}
			// When params is absent, this line is skipped and profileId stays null for the action
			// mapping below.
			profileId = alm.createModifyAlert(alertDetails);
			}
			// Rules must be present as a JSON object. An empty object skips the action stage, but
			// the save still reports success.
			JSONObject rules=(JSONObject)filterjson.get("Rules");  
			if(rules.length()>0)
			{
			String profileName = (String)filterjson.get("profileName");
			HashMap actionMap = new HashMap();
			actionMap.put("CATEGORY_ID", categoryId);
			actionMap.put("ACTION_NAME", profileName);
			actionMap.put("ACTION_DESCRIPTION",profileName);
			actionMap.put("USE_ADV_CORRELATIONS",false);
			HashMap actionGroupsMap=new HashMap();
		    HashMap rulehashmap = new HashMap(); 
		    HashMap groupRules = new HashMap();
		    HashMap actionGroup = new HashMap();
		    /* Storage and command based monitoring rules are resolved to their variable ids */
			if(AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId) || 
						AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId) || 
						AuditCategoryHandler.getInstance().isSizeStorageMonitoringCat(categoryId))
			{
				rules = getRuleVariable(rules);	
			}
			// Rules are read by the keys "0" to "n-1", so a missing key in that range makes get
			// throw and the save fail. Each entry may be an object or a JSON-encoded string.
			for(int i=0; i<rules.length(); i++)
			{
				JSONObject rule = null;
				if(rules.get(String.valueOf(i)) instanceof JSONObject)
				{
					rule = (JSONObject) rules.get(String.valueOf(i));
				}
				else
				{
					rule = new JSONObject(rules.getString(String.valueOf(i)));
				}
				String variable_id=(String) rule.get("VARIABLE_ID");
				String Rel_operator=(String) rule.get("REL_OPERATOR");
				String text=(String) rule.get("VALUE_TEXT");
				Integer ruleIndex= Integer.valueOf(rule.get("RULE_INDEX").toString());
				rulehashmap = new HashMap();
				rulehashmap.put("VALUE_TEXT", text);
				rulehashmap.put("REL_OPERATOR", Rel_operator);
				rulehashmap.put("VARIABLE_ID", variable_id);
				if(ruleIndex != null)
				{
					rulehashmap.put("RULE_INDEX",ruleIndex);
				}
				groupRules.put(String.valueOf(i), rulehashmap);
			}
			actionGroup.put("GROUP_NAME", profileName);
			// The filter's operator joins all the rules of the single group "0", which is named
			// after the profile.
			actionGroup.put("OPERATOR", (String) filterjson.get("operator"));
			actionGroup.put("GROUP_RULES", groupRules);
			actionGroupsMap.put("0", actionGroup);
			actionMap.put("ACTION_GROUPS", actionGroupsMap);
			// Each profile has at most one action. With no mapping row, a new action is saved and
			// the mapping row is inserted; otherwise the mapped action is overwritten under its
			// existing id.
			DataObject dobj = CommonUtil.getPersistence().get("AUDAlertActionsMap",new Criteria(Column.getColumn("AUDAlertActionsMap", "ALERT_PROFILE_ID"),profileId,QueryConstants.EQUAL) );
			if(dobj.isEmpty()){
				Long actionId = AuditActionHandler.saveAction(actionMap);
				Row action = new Row("AUDAlertActionsMap");
				action.set("ALERT_PROFILE_ID", profileId);
				action.set("ACTION_ID",actionId);
				dobj.addRow(action);
				CommonUtil.getPersistence().update(dobj);
			}
			else
			{
				Long actionId = (Long)dobj.getFirstRow("AUDAlertActionsMap").get("ACTION_ID");
				AuditActionHandler.saveAction(actionMap, actionId);
			}
			// Runs only after the mapping row exists, so the profile's action list can pick up a
			// newly created action.
			alm.updateProfileAlertActionList(profileId);
			}
			activity.put("STATUS",rb.getString("erp.audit.Success"));
			dataModel.put("status", "success");
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch(Exception e)
		{
			// Any failure, including one after the profile was already saved, replies "failed" and
			// records Failed in the audit.
			e.printStackTrace();
			activity.put("STATUS",rb.getString("erp.audit.Failed"));
			dataModel.put("status", "failed");
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}
		HDTAuditHandler.updateHDDAudit(activity,false);
	}
	/**
	 * Sends AlertProfileProcessor's action details as they come. On failure, the stack trace is
	 * printed and no reply is sent.
	 */
	public void getActionDetails(HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			Long alertId = reqParams.getLong("alertId");
			dataModel = AlertProfileProcessor.getActionDetails(alertId);
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Switches one profile on or off. The audit category comes from the profile's module, and the
	 * activity type is ENABLE or DISABLE.
	 */
	public void enableDisableAlerts( HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		JSONObject activity = new JSONObject();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			if(reqParams != null)
			{
				Long alertId = reqParams.getLong("alertId");
				Boolean value = reqParams.getBoolean("value");
				DataObject alertProfileDo = AlertProfileManager.getAudAlertProfileDo(alertId.toString());
				Row row = alertProfileDo.getFirstRow("AUDAlertProfile");// This is to be used to decide actions as well
				// The organisation comes from the request's orgId, not from the session as in
				// saveAlertProfile, so a missing orgId fails the toggle.
				activity.put("ORGANIZATION_ID",String.valueOf(reqParams.getLong("orgId")));
				if((row.get("MODULE_NAME").toString()).equalsIgnoreCase("Audit"))
				{
					activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_AUDIT);
					if(value)
					{
						activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.ENABLE);
					}
					else
					{
						activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DISABLE);
					}
				}
				else
				{
					activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_MONITORING);
					if(value)
					{
						activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.ENABLE);
					}
					else
					{
						activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DISABLE);
					}
				}
				// The stored profile name is used as a resource-bundle key. A name with no bundle
				// entry throws before enableDisableAlert runs.
				activity.put("MESSAGE",resourceBundle.getString(row.get("ALERT_PROFILE_NAME").toString()));
				String gatheringType = "monitor";
				if((row.get("MODULE_NAME").toString()).equalsIgnoreCase("audit"))
				{
					gatheringType = "audit";
				}
				AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
				alm.enableDisableAlert(alertId,value);
			}
			activity.put("STATUS", resourceBundle.getString("erp.audit.Success"));
			// The reply is an empty object. On failure no reply is sent, but the audit record with
			// Failed is still written.
			JsonResponse.getInstance().sendResponse(response,dataModel.toString());
		}catch(Exception e)
		{
			activity.put("STATUS", resourceBundle.getString("erp.audit.Failed"));
			logger.log(Level.INFO, "Exception:"+e);
		}
		HDTAuditHandler.updateHDDAudit(activity,false);
	}
	/**
	 * Deletes one profile and replies with either statusMessage or errorMessage. The exception
	 * message is looked up as a resource-bundle key to build the error text.
	 */
	public void deleteAlertProfiles( HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		String statusMessage = null;
		String errorMessage = "" ;
		JSONObject msg = new JSONObject();
		JSONObject activity = new JSONObject();
		HttpSession session = request.getSession();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
		if(session.getAttribute("orgId") != null)
		{
			Long orgId = Long.parseLong((String)session.getAttribute("orgId"));
			activity.put("ORGANIZATION_ID",orgId);            
	    }
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			Long alertProfileId = Long.parseLong(reqParams.optString("alertId",null));
			DataObject alertProfileDo = AlertProfileManager.getAudAlertProfileDo(alertProfileId.toString());
			Row row = alertProfileDo.getFirstRow("AUDAlertProfile");
			if((row.get("MODULE_NAME").toString()).equalsIgnoreCase("Audit"))
			{
				activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_AUDIT);
			}
			else
			{
				activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_MONITORING);
			}
			activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DELETE_ACTIVITY);
			activity.put("MESSAGE",resourceBundle.getString(row.get("ALERT_PROFILE_NAME").toString()));
			String gatheringType = "monitor";
			if((row.get("MODULE_NAME").toString()).equalsIgnoreCase("audit"))
			{
				gatheringType = "audit";
			}	
			AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
			alm.deleteAlertProfile(alertProfileId);
			activity.put("STATUS",resourceBundle.getString("erp.audit.Success"));
			statusMessage = resourceBundle.getString("erp.audit.Success");
		}catch(Exception e)
		{
			e.printStackTrace();
			String message = e.getMessage();
			activity.put("STATUS",resourceBundle.getString("erp.audit.Failed"));
			// A failure whose message is null sends no reply at all. A message that is not a
			// bundle key makes getString throw inside the catch, which ends the method before the
			// audit record is written.
			if( message != null)
			{
				message = errorMessage + resourceBundle.getString(message);
				msg.put("errorMessage", message);
				msg.remove("statusMessage");
				JsonResponse.getInstance().sendResponse(response,msg.toString());
			}
		}
		// statusMessage is set only after deleteAlertProfile returns, so exactly one of the two
		// reply branches runs when the error has a message.
		if( statusMessage != null)
		{
			msg.remove("errorMessage");
			msg.put("statusMessage", statusMessage);
			JsonResponse.getInstance().sendResponse(response,msg.toString());
		}
		HDTAuditHandler.updateHDDAudit(activity,false);
	}
	/**
	 * Builds three dashboard links, for critical, trouble and attention alerts. Each link shows a
	 * count and opens the alert report filtered to that severity over that severity's time window.
	 * The arrays from getRecentAlerts hold counts, start times and end times in this same severity
	 * order. There is no catch, so any failure, such as a missing orgId, goes to the caller.
	 */
	public void getRecentAlerts( HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		JSONObject recentAlerts = new JSONObject();
		JSONArray links = new JSONArray();
		String[] url= new String[3];
		String disp[] = new String[3];
		Long reportId = AlertProfileProcessor.getAlertReportId();
		JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
		String tabName = "audit";
		String urlPrefix = "#/audit/alerts/";
		String gatheringType = "audit";
		if(reqParams.has("tabName") && reqParams.get("tabName").toString().equalsIgnoreCase("monitoring"))
		{
			// The tab name sent in the URL is "MONITOR" for monitoring and "audit" otherwise.
			tabName = "MONITOR";
			urlPrefix = "#/monitoring/alerts/";
			gatheringType = "monitor";
		}
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
		ArrayList al = alm.getRecentAlerts(new Long(reqParams.get("orgId").toString()), tabName);
		Long count[] = (Long[]) al.get(0);
		String from[] = (String[]) al.get(1);
		String to[] = (String[]) al.get(2);
		String classes[] = {"icn-critical-sm","icn-trouble-sm","icn-attention-sm"};
		String tags[] = {rb.getString("erp.audit.alert.severity.critical"),rb.getString("erp.audit.alert.severity.trouble"),rb.getString("erp.audit.alert.severity.attention")};
		for(int i=0;i<3;i++)
		{
			disp[i] = "0";
			// The severity filter is the percent-encoded JSON {"n":""}, where n is i+1. So 1, 2
			// and 3 line up with the classes and tags arrays.
			String filterValue =  "%7B%22"+(i+1)+"%22:%22%22%7D"; 
			url[i] = "&filterName_0=Severity&relOperator_0=equals&filterValue_0=" + filterValue;
			// A null or zero count is shown as "0".
			if(count[i] != null && count[i] != 0)
			{
				disp[i] = count[i].toString();
			}
			// startTime is left out when its value is null. endTime is always appended, even when
			// null.
			url[i] = urlPrefix +reportId+  "?methodToCall=getAlerts&selectedTab="+tabName+"&inputDaysWithTime=customPeriod"+(from[i] != null ? "&startTime="+from[i] : "") +"&endTime="+to[i]+url[i];
		    JSONObject innerJsonObject = new JSONObject();
		    innerJsonObject.put("url",url[i]);
		    innerJsonObject.put("class",classes[i]);
		    innerJsonObject.put("count",disp[i]);
		    innerJsonObject.put("name", tags[i]);
		    links.put(innerJsonObject);
			
		}
		recentAlerts.put("alertLinks",links);
		JsonResponse.getInstance().sendResponse(response,recentAlerts.toString());
	}

	/**
	 * Deletes the given alerts, but only rows whose ORG_ID is among the user's delegated
	 * organisations, so ids from other organisations stay in place. Parsing JSONString happens
	 * before the try, so malformed input escapes the method. The finally block always writes the
	 * audit record and replies {"statusMessage":{"sSTATUS":text},"flag":true} on success or
	 * {"statusMessage":{"eSTATUS":text},"flag":false} on failure.
	 */
	public void deleteAlerts(HttpServletRequest request,HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
		JSONObject activity = new JSONObject();
		String statusMessage = "";
		JSONObject jsonObject = new JSONObject(request.getParameter("JSONString"));
		JSONObject inputValues = jsonObject.getJSONObject("inputValues");
		String selectedTab = inputValues.get("selectedTab").toString();
		boolean executionFlag = true;
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			List<Object> alertIds = new ArrayList<>();
			// The JSONArray elements are copied into a list so they can be passed as the value
			// array of the IN criterion.
			jsonObject.getJSONArray("alertIds").forEach(alertIds::add);
			// A tab other than Audit or Monitoring leaves HDT_CATEGORY_ID unset in the audit
			// record.
			if (selectedTab.equalsIgnoreCase("Audit")) {
				activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
			} else if (selectedTab.equalsIgnoreCase("Monitoring")) {
				activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			}
			activity.put("MESSAGE", resourceBundle.getString("erp_alert_alert_deletion"));
			activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
			activity.put("ORGANIZATION_ID", String.valueOf(inputValues.getLong("orgId")));
			Criteria criteriaToBeDeleted = new Criteria(Column.getColumn("AUDAlerts","ALERT_ID"),alertIds.toArray(),QueryConstants.IN);
			criteriaToBeDeleted = criteriaToBeDeleted.and(new Criteria(Column.getColumn("AUDAlerts","ORG_ID"),authObject.getDelgatedOrganizations().toArray(),QueryConstants.IN));
			DeleteQuery deleteQuery = new DeleteQueryImpl("AUDAlerts");
			deleteQuery.setCriteria(criteriaToBeDeleted);
			CommonUtil.getPersistenceLite().delete(deleteQuery);
		}
		catch(Exception e){
			logger.log(Level.INFO,String.format("Exception %s",e));
			executionFlag = false;
		}
		finally {
			activity.put("STATUS",resourceBundle.getString(executionFlag?"erp.audit.Success":"erp.audit.Failure"));
			HDTAuditHandler.updateHDDAudit(activity,false);
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("statusMessage",new JSONObject().put(executionFlag?"sSTATUS":"eSTATUS",resourceBundle.getString(executionFlag?"erp_alert_success_deletion_status":"erp_alert_failed_deletion_status"))).put("flag",executionFlag).toString());
		}
	}

	/**
	 * Deletes the alerts of the given profiles whose TIMESTAMP lies between FROM and TO, both ends
	 * included. The deletion is limited to the requested org, and that org must also be one of the
	 * user's delegated organisations. The reply and the audit follow deleteAlerts.
	 */
	public void deleteAlertsInProfileSummary(HttpServletRequest request, HttpServletResponse response){
		HttpSession session = request.getSession();
		ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
		JSONObject activity = new JSONObject();
		String statusMessage = "";
		JSONObject jsonObject = new JSONObject(request.getParameter("JSONString"));
		JSONObject inputValues = jsonObject.getJSONObject("inputValues");
		String selectedTab = inputValues.get("selectedTab").toString();
		boolean executionFlag = true;
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
		// FROM and TO must match this pattern, a date then a time with a fraction of a second. A
		// value that does not parse throws ParseException, which makes the flag false.
		SimpleDateFormat datetimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		try{
			List<Object> alertProfileIds = new ArrayList<>();
			jsonObject.getJSONArray("alertProfileIds").forEach(alertProfileIds::add);
			if (selectedTab.equalsIgnoreCase("Audit")) {
				activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
			} else if (selectedTab.equalsIgnoreCase("Monitoring")) {
				activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			}
			activity.put("MESSAGE", resourceBundle.getString("erp_alert_alert_deletion"));
			activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
			activity.put("ORGANIZATION_ID", String.valueOf(inputValues.getLong("orgId")));
			DeleteQuery deleteQuery=new DeleteQueryImpl("AUDAlerts");
			Column cols=Column.getColumn(null, "*");
			Criteria alertsCriteria = DBUtil.combineCriteria(" AND ", new Criteria[]{
				new Criteria(Column.getColumn("AUDAlerts","ORG_ID"),String.valueOf(inputValues.getLong("orgId")),QueryConstants.EQUAL),
				new Criteria(Column.getColumn("AUDAlerts","ORG_ID"),authObject.getDelgatedOrganizations().toArray(),QueryConstants.IN),
				new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), datetimeFormat.parse(inputValues.getString("FROM")), QueryConstants.GREATER_EQUAL),
				new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), datetimeFormat.parse(inputValues.getString("TO")), QueryConstants.LESS_EQUAL),
				new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"),alertProfileIds.toArray(),QueryConstants.IN)
			});
			// The inner join with AUDAlertProfile is what lets the profile-id criterion filter the
			// AUDAlerts rows being deleted.
			Criteria joinCriteria	=	new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_ID"),Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"), QueryConstants.EQUAL);
			deleteQuery.addJoin(new Join("AUDAlerts","AUDAlertProfile",joinCriteria,Join.INNER_JOIN));
			deleteQuery.setCriteria(alertsCriteria);
			CommonUtil.getPersistenceLite().delete(deleteQuery);
		}
		catch(Exception e){
			logger.log(Level.INFO,String.format("Exception %s",e));
			executionFlag = false;
		}
		finally {
			activity.put("STATUS",resourceBundle.getString(executionFlag?"erp.audit.Success":"erp.audit.Failure"));
			HDTAuditHandler.updateHDDAudit(activity,false);
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("statusMessage",new JSONObject().put(executionFlag?"sSTATUS":"eSTATUS",resourceBundle.getString(executionFlag?"erp_alert_success_deletion_status":"erp_alert_failed_deletion_status"))).put("flag",executionFlag).toString());
		}
	}
}
