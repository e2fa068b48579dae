/*
 * Checks whether an organisation's data-collection dependencies are met, runs the related setup
 * actions, and answers each request with a JSON object. checkActions parses the JSONString
 * parameter and branches on actionType. It gets a DependencyHandler from DependencyChecker for the
 * dependencyType and orgId, then turns the handler's result, or its DependencyException, into
 * status, message and dataCollectedOnce fields through setStatusElement. isDataCollectedOnce reads
 * the organisation's DATA_COLLECTED_ONCE flag for the dependency type.
 * configureMailboxOwnerLogging and getDependencyDetails pass parsed request values to
 * PSConfigurator and ReportHandler and send what those produce through JsonResponse.
 */
package com.calvodex.erp.client.ember.api.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.client.util.CommonUtil;
import com.calvodex.erp.server.datacollection.powershell.configuration.PSConfigurator;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for dependency checking while running reports and
 * executing cmdlets to activate monitoring.
 */
public class DependencyCheckerHandler {
	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Volatile so that a thread reading a non-null value in getInstance's unlocked check sees a
	 * fully constructed object.
	 */
	private static volatile DependencyCheckerHandler instance = null;

	/**
	 * Returns an instance of the DependencyCheckerHandler object.
	 */
	public static DependencyCheckerHandler getInstance() {
		// Double-checked locking: the unlocked check avoids the lock once the instance exists, and
		// the second check inside the lock stops two threads that both saw null from each creating
		// one. The lock is taken on ReportHandler.class.
		if (instance == null) {
			synchronized (ReportHandler.class) {
				if (instance == null) {
					instance = new DependencyCheckerHandler();
				}
			}
		}
		return instance;
	}
	/**
	 * Constructor for DependencyCheckerHandler. Initializes a new instance of the DependencyCheckerHandler class.
	 */
	private DependencyCheckerHandler() {
	}

	/**
	 * Responsible for dependency checking while run reports
	 * @param request
	 *            contains the parameters to check wmi/powershell dependency and
	 *            to execute cmdlets to activate
	 * @param response
	 *            will respond back to the caller
	 */
	public void checkActions(HttpServletRequest request,
			HttpServletResponse response) {
		// Starts empty; when no branch puts a "status" key, the check after the action block fills
		// in a success response.
		JSONObject responseObj = new JSONObject();
		try {
			// JSONString must hold a JSON object with a dependencyType string, otherwise the outer
			// catch answers failed with dataCollectedOnce "false".
			JSONObject reqData = new JSONObject(
					request.getParameter("JSONString"));
			String dependencyType = (String) reqData.get("dependencyType");
			String reportid = null;
			if(reqData.has("reportid"))
			{
				reportid = reqData.get("reportid").toString();
			}
			// Defaults to failed, so a DependencyException whose severity is neither 1 nor 2 is
			// reported as failed.
			String status = "failed";
			String dataCollectedOnce = "false";
			String message = "";
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			String actionType = null;
			if(reqData.has("actionType"))
			{
				actionType = (String) reqData.get("actionType");
			}
			// With no actionType nothing is checked, and the method answers success with an empty
			// message.
			if (actionType != null) {
				try {
					HashMap<String, Object> inputs = new HashMap<String, Object>();
					if (actionType.equalsIgnoreCase("checkCredentials")) {
						Long orgId = new Long(reqData.get("orgId").toString());
						DependencyHandler handler = DependencyChecker
								.getInstance().getHandler(dependencyType,
										orgId,null);
						String password = (String) reqData.get("password");
						String domainName = null;
						String userName = null;
						String userNameStr = (String) reqData.get("userName");
						int backSlashindex = userNameStr.indexOf("\\");
						if(backSlashindex == -1) {
                            responseObj = setStatusElement("failed", resourceBundle.getString("erp.report.dependency_checker.please_provide_domainname"), dataCollectedOnce);
                            JsonResponse.getInstance().sendResponse(response,
                                    responseObj.toString());
                            return;
                        }
						else {
                            domainName = userNameStr.substring(0, backSlashindex);
                            userName = userNameStr
                                    .substring(backSlashindex + 1);
                            // The domain part must also pass OrgSettingsUtil.validateDomain, or
                            // the same domain-name message is returned.
                            if(!OrgSettingsUtil.validateDomain(domainName)) {
                                responseObj = setStatusElement("failed", resourceBundle.getString("erp.report.dependency_checker.please_provide_domainname"), dataCollectedOnce);
                                JsonResponse.getInstance().sendResponse(response,
                                        responseObj.toString());
                                return;
                            }
                        }
						inputs.put("domainName", domainName);
						inputs.put("userName", userName);
						inputs.put("password", password);
						inputs.put("orgId", orgId.toString());
						try {
							// Read before the check so the DependencyException path can report it
							// too.
							dataCollectedOnce = isDataCollectedOnce(orgId.toString(), dependencyType);
							// On success nothing is put into responseObj, so the fallback after
							// the action block reports success.
							handler.checkActions("checkCredentials", inputs, null);
						} catch (DependencyException de) {
							// Severity 1 becomes warning and 2 becomes info. The exception is
							// rethrown so the outer DependencyException catch builds the message
							// using this status.
							int severity = de.getSeverity();
							if (severity == 1) {
								status = "warning";
							} else if (severity == 2) {
								status = "info";
							}
							throw de;
						}
					} else if (actionType.equalsIgnoreCase("checkEWS") || actionType.equalsIgnoreCase("configureRoompermission") || actionType.equalsIgnoreCase("configureMbxPermission")) {
						String sessionOrgId = reqData.get("orgId").toString();
						inputs.put("orgId", sessionOrgId);
						DependencyHandler handler = DependencyChecker
								.getInstance().getHandler(dependencyType,
										Long.valueOf(Long.parseLong(sessionOrgId)),null);
						boolean returnvalue = handler.checkActions(actionType, inputs, null);
						if(returnvalue) {
							status = "success";
						} else {
							status = "failed";
							if(actionType.equalsIgnoreCase("configureMbxPermission")) {
								message = resourceBundle.getString("erp.dependency.moduleexception_error.unable_configure_permissions");
							}
						}
						dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);
						responseObj = setStatusElement(status, message, dataCollectedOnce);
						responseObj.put("checkDependency", true);
					} else if (actionType.equalsIgnoreCase("regenerateReports")) {
						Long orgId = new Long(reqData.get("orgId").toString());
						DependencyHandler handler = DependencyChecker
								.getInstance().getHandler(dependencyType,
										orgId,null);
						Properties retVal = new Properties();
						CredentialUtil.getOrganisationCredential(orgId, retVal);
						inputs.put("domainName",retVal.get("DOMAIN_FLAT_NAME"));
						inputs.put("userName", retVal.get("USER_NAME"));
						inputs.put("password", retVal.get("PASSWORD"));
						inputs.put("orgId", orgId.toString());

						try {
							dataCollectedOnce = isDataCollectedOnce(orgId.toString(), dependencyType);
							handler.checkActions("checkCredentials", inputs, null);
							status = "success";
						} catch (DependencyException de) {
							int severity = de.getSeverity();
							if (severity == 1) {
								status = "warning";
							} else if (severity == 2) {
								status = "info";
							}
							throw de;
						}
					} else if (actionType.equalsIgnoreCase("checkMembership")) {
						boolean chkmem = false;
						boolean execmd = true;
						status = "false";
						String sessionOrgId = reqData.get("orgId").toString();
						long orgId = new Long(reqData.get("orgId").toString());
						inputs.put("orgId", sessionOrgId);
						try {
							DependencyHandler handler = DependencyChecker
									.getInstance().getHandler(dependencyType,
											Long.valueOf(Long.parseLong(sessionOrgId)),null);
							dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);

							chkmem = handler.checkActions(actionType, inputs, null);

							handler.checkStatus(orgId, null);
						} catch (DependencyException de) {
							// This catch answers and returns, so the outer DependencyException
							// handler never sees these exceptions.
							responseObj.put("dependencyType", dependencyType);
							responseObj.put("dataCollectedOnce", dataCollectedOnce);
							if(chkmem){
								responseObj.put("status","isamember");
								JsonResponse.getInstance().sendResponse(response,
										responseObj.toString());
								return;
							}
							responseObj.put("checkMembership", chkmem);
							responseObj.put("executeCmdlet", execmd);
							// Also stored as a request attribute, alongside the JSON field.
							request.setAttribute("executeCmdlet", execmd);
							JSONObject dependencyDetails = new JSONObject();
							dependencyDetails.put("dependencyType",	dependencyType);
							dependencyDetails.put("orgId", sessionOrgId);
							dependencyDetails.put("dataCollectedOnce", dataCollectedOnce);
							responseObj.put("DependencyException",
									DependencyChecker
											.getInstance()
											.getDeDetails(
													de,
													dependencyDetails,null));
							JsonResponse.getInstance().sendResponse(response,
									responseObj.toString());
							return;
						}

					} else if (actionType.equalsIgnoreCase("executeCmdlet")) {
						boolean execmd = false;
						boolean chkmem = true;
						status = "false";
						String sessionOrgId = reqData.get("orgId").toString();
						long orgId = new Long(reqData.get("orgId").toString());
						inputs.put("orgId", sessionOrgId);
						try {
							DependencyHandler handler = DependencyChecker
									.getInstance().getHandler(dependencyType,
											Long.valueOf(Long.parseLong(sessionOrgId)),null);
							dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);

							execmd = handler.checkActions(actionType, inputs, null);

							handler.checkStatus(orgId, null);
						} catch (DependencyException de) {
							responseObj.put("dependencyType", dependencyType);
							responseObj.put("dataCollectedOnce", dataCollectedOnce);
							if(execmd){
								status = "cmdletsuccess";
								responseObj.put("status", status);
								JsonResponse.getInstance().sendResponse(response,	responseObj.toString());
								return;
							}
							responseObj.put("checkMembership", chkmem);
							responseObj.put("executeCmdlet", execmd);
							request.setAttribute("executeCmdlet", execmd);
							JSONObject dependencyDetails = new JSONObject();
							dependencyDetails.put("dependencyType",	dependencyType);
							dependencyDetails.put("orgId", sessionOrgId);
							dependencyDetails.put("dataCollectedOnce", dataCollectedOnce);
							responseObj.put("DependencyException",
									DependencyChecker
											.getInstance()
											.getDeDetails(
													de,
													dependencyDetails,null));
							JsonResponse.getInstance().sendResponse(response,
									responseObj.toString());
							return;
						}
					} else {
						String sessionOrgId = reqData.get("orgId").toString();
						inputs.put("orgId", sessionOrgId);
						DependencyHandler handler = DependencyChecker
								.getInstance().getHandler(dependencyType,
										Long.valueOf(Long.parseLong(sessionOrgId)),null);
						handler.checkActions(actionType, inputs, null);
						status = "success";
						dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);
					}
				} catch (DependencyException de) {
					message = de.getMessage();
					TreeMap<ModuleException, String> moduleExceptionMap = de
							.getExceptionMap();
					String servers = moduleExceptionMap.get(moduleExceptionMap
							.firstKey());
					String displayServer = CommonUtil
							.trimColumnDisplayString(servers);
					String serverList = MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.for_server"),servers,displayServer);
					message = MessageFormat.format(message, serverList);
					responseObj = setStatusElement(status, message, dataCollectedOnce);
					responseObj.put("checkDependency", true);
					JsonResponse.getInstance().sendResponse(response, responseObj.toString());
					return;
				}
			}

			// Fallback for paths that returned without building a response, such as no actionType,
			// checkCredentials success, or checkStatus passing.
			if(!responseObj.has("status")) {
				responseObj = setStatusElement("success", message, dataCollectedOnce);
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseObj = setStatusElement("failed", "", "false");
		}
		JsonResponse.getInstance().sendResponse(response, responseObj.toString());
	}

	/**
	 * Responsible for setting status for data collection
	 * @param status	Status for success or failure
	 * @param message	the message to be sent
	 * @param dataCollectedOnce	to indicate the data for dependency type is collected at least once or not
	 * @return	the response in a JSON object
	 */
	private JSONObject setStatusElement(String status, String message, String dataCollectedOnce)
	{
		// Always returns a new object. A JSONException is only printed, so the object may lack
		// keys after it.
		JSONObject stausObject = new JSONObject();
		try {
			stausObject.put("status", status);
			stausObject.put("message", message);
			stausObject.put("dataCollectedOnce", dataCollectedOnce);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stausObject;
	}

	/**
	 * checks if data has already been collected once for dependency type
	 * @param orgId 		whose records are to be verified
	 * @param dependencyType	dependency type how data is collected
	 * @return 	String value indicating if data is collected at least once
	 */
	private static String isDataCollectedOnce(String orgId, String dependencyType)
	{
		// Defaults to false, so a missing organisation row, or any exception during the lookup,
		// yields "false".
		Boolean dataCollectedOnce =  false;
		// MAPI is looked up under the MailboxMAPI type name.
		dependencyType =  dependencyType.equalsIgnoreCase("MAPI")?"MailboxMAPI":dependencyType;
		try {
			Criteria crit = new Criteria(Column.getColumn("DependencyStatus", ("TYPE")),
					dependencyType, QueryConstants.EQUAL);
			// Fetches the DependencyStatus data for the type, and the OrgDependencyStatus row for
			// the organisation is then picked from that result rather than queried separately.
			DataObject data = com.calvodex.erp.server.util.CommonUtil.getPersistence().getForPersonality(
					"DependencyStatus", crit);
			crit =  new Criteria(Column.getColumn("OrgDependencyStatus", ("ORG_ID")),
					orgId, QueryConstants.EQUAL);
			Row r = data.getRow("OrgDependencyStatus", crit);
			if (r != null) {
				dataCollectedOnce  = (Boolean) r.get("DATA_COLLECTED_ONCE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataCollectedOnce.toString();
	}
	
	/**Configure Mailbox Owner Logging
	 * 
	 * @param request
	 * @param response
	 */
	public void configureMailboxOwnerLogging(HttpServletRequest request,
			HttpServletResponse response) {
		JSONObject retVal = new JSONObject();
		try {
			// A missing orgId gives Long.parseLong(null), which throws NumberFormatException and
			// is answered as failed. A missing actionName makes action null and also ends in the
			// failed reply.
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			Long orgId = Long.parseLong(queryParams.optString("orgId", null));
			String action = queryParams.optString("actionName",null);
			// Only "configure" does anything. Any other action sends back the empty object, and
			// otherwise PSConfigurator writes its result into retVal.
			if (action.equals("configure")){
				PSConfigurator.configureMailboxOwnerLogging(orgId, true, retVal);
			}
		} catch (Exception e) {
			e.printStackTrace();
			retVal = setStatusElement("failed", "", "false");
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	/**
	 * To get required details to check dependency
	 * @param request - the request which has details
	 * @param response - the response to be set
	 */
	public void getDependencyDetails(HttpServletRequest request,
			HttpServletResponse response) {
		// ReportHandler.checkDependency fills this map, and its contents are sent back as JSON.
		HashMap<String, Object> returnListMap = new HashMap<String, Object>();
		try {
			JSONObject reqData = new JSONObject(
					request.getParameter("JSONString"));
			String dependencyType = (String) reqData.get("dependencyType");
			String reportId = null;
			if (reqData.has("reportid")) {
				reportId = reqData.get("reportid").toString();
			}
			Long orgId = new Long(reqData.get("orgId").toString());
			String taskDependency = (String) reqData.get("taskDependency");
			// isInstant must be a JSON boolean, because a string such as "true" fails the cast and
			// is answered as failed.
			boolean isInstant = (boolean) reqData.get("isInstant");
			// Without a reportid the report id passed is 0.
			ReportHandler.getInstance().checkDependency(
					returnListMap,
					orgId,
					dependencyType,
					taskDependency,
					isInstant, reportId!=null ? Long.parseLong(reportId) : 0);
			// Copied into a HashMap<Object, Object> to match the parameter type of
			// mapToJSONString.
			JsonResponse.getInstance().sendResponse(
					response,
					APIUtil.getInstance().mapToJSONString(
							new HashMap<Object, Object>(returnListMap)));
		} catch (Exception e) {
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response,
					setStatusElement("failed", "", "false").toString());
		}
	}
}
