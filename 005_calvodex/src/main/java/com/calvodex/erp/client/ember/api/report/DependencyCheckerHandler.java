/*
 * Runs dependency checks for reports and returns their outcome as JSON. checkActions dispatches on
 * actionType to a DependencyHandler that DependencyChecker chooses by dependencyType and orgId.
 * Its reply always holds status, message and dataCollectedOnce. A DependencyException from a
 * handler becomes a localized message that names the affected servers. isDataCollectedOnce reads
 * the per-org flag from the DependencyStatus and OrgDependencyStatus tables.
 * configureMailboxOwnerLogging and getDependencyDetails hand their work to PSConfigurator and
 * ReportHandler. Each public method catches its own exceptions and writes a reply.
 */
package com.calvodex.erp.client.ember.api.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class DependencyCheckerHandler
{
	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Declared volatile so that the double-checked locking in getInstance publishes a fully
	 * constructed object.
	 */
	private static volatile DependencyCheckerHandler instance = null;

	/**
	 * The lock is taken on ReportHandler's class object, not this class's, so it is shared with
	 * any code that synchronizes on ReportHandler.class.
	 */
	public static DependencyCheckerHandler getInstance()
	{
		if (instance == null)
		{
			synchronized (ReportHandler.class)
			{
				if (instance == null)
				{
					instance = new DependencyCheckerHandler();
				}
			}
		}

		return instance;
	}

	private DependencyCheckerHandler()
	{
	}

	/**
	 * The local status starts as "failed". A DependencyException from a branch that does not set
	 * status is therefore reported as failed, unless its severity maps to warning or info. With no
	 * actionType, the reply is success with an empty message and dataCollectedOnce "false".
	 */
	public void checkActions(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			JSONObject reqData = new JSONObject(request.getParameter("JSONString"));
			String dependencyType = (String)reqData.get("dependencyType");
			String reportid = null;
			if (reqData.has("reportid"))
			{
				reportid = reqData.get("reportid").toString();
			}

			String status = "failed";
			String dataCollectedOnce = "false";
			String message = "";
			// The bundle is resolved from the request, so the messages below follow the caller's
			// locale.
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);

			String actionType = null;
			if (reqData.has("actionType"))
			{
				actionType = (String)reqData.get("actionType");
			}

			if (actionType != null)
			{
				try
				{
					HashMap<String, Object> inputs = new HashMap<String, Object>();
					if (actionType.equalsIgnoreCase("checkCredentials"))
					{
						Long orgId = new Long(reqData.get("orgId").toString());
						DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType, orgId);
						String password = (String)reqData.get("password");
						String domainName = null;
						String userName = null;
						String userNameStr = (String)reqData.get("userName");
						int backSlashindex = userNameStr.indexOf("\\");
						if (backSlashindex == -1)
						{
							responseObj = setStatusElement("failed", (resourceBundle.getString("erp.report.dependency_checker.please_provide_domainname")), dataCollectedOnce);
							JsonResponse.getInstance().sendResponse(response, responseObj.toString());
							return;
						}
						domainName = userNameStr.substring(0, backSlashindex);
						userName = userNameStr.substring(backSlashindex + 1);
						if (!OrgSettingsUtil.validateDomain(domainName))
						{
							responseObj = setStatusElement("failed", (resourceBundle.getString("erp.report.dependency_checker.please_provide_domainname")), dataCollectedOnce);
							JsonResponse.getInstance().sendResponse(response, responseObj.toString());
							return;
						}
						inputs.put("domainName", domainName);
						inputs.put("userName", userName);
						inputs.put("password", password);
						inputs.put("orgId", orgId.toString());
						try
						{
							// dataCollectedOnce is read before the check, so a reply built from a
							// thrown DependencyException still carries the real flag.
							dataCollectedOnce = isDataCollectedOnce(orgId.toString(), dependencyType);
							// On success nothing is written to responseObj, so the "status" check
							// near the end fills in "success".
							handler.checkActions("checkCredentials", inputs);
						}
						catch (DependencyException de)
						{
							// Severity 1 becomes "warning", severity 2 becomes "info", and any
							// other severity keeps "failed". The exception is rethrown so the
							// outer handler formats the message with this status.
							int severity = de.getSeverity();
							if (severity == 1)
							{
								status = "warning";
							}
							else if (severity == 2)
							{
								status = "info";
							}

							throw de;
						}
					}
					else if ((actionType.equalsIgnoreCase("checkEWS")) || (actionType.equalsIgnoreCase("configureRoompermission")) || (actionType.equalsIgnoreCase("configureMbxPermission")))
					{
						String sessionOrgId = reqData.get("orgId").toString();
						inputs.put("orgId", sessionOrgId);
						DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType, Long.valueOf(Long.parseLong(sessionOrgId)));
						boolean returnvalue = handler.checkActions(actionType, inputs);

						if (returnvalue)
						{
							status = "success";
						}
						else
						{
							status = "failed";
						}
						dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);

						responseObj = setStatusElement(status, message, dataCollectedOnce);
						responseObj.put("checkDependency", true);
					}
					else if (actionType.equalsIgnoreCase("regenerateReports"))
					{
						Long orgId = new Long(reqData.get("orgId").toString());
						DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType, orgId);
						Properties retVal = new Properties();
						CredentialUtil.getOrganisationCredential(orgId, retVal);
						inputs.put("domainName", retVal.get("DOMAIN_FLAT_NAME"));
						inputs.put("userName", retVal.get("USER_NAME"));
						inputs.put("password", retVal.get("PASSWORD"));
						inputs.put("orgId", orgId.toString());
						try
						{
							dataCollectedOnce = isDataCollectedOnce(orgId.toString(), dependencyType);
							handler.checkActions("checkCredentials", inputs);
							status = "success";
						}
						catch (DependencyException de)
						{
							int severity = de.getSeverity();
							if (severity == 1)
							{
								status = "warning";
							}
							else if (severity == 2)
							{
								status = "info";
							}
							throw de;
						}
					}
					else if (actionType.equalsIgnoreCase("checkMembership"))
					{
						boolean chkmem = false;
						boolean execmd = true;
						status = "false";
						String sessionOrgId = reqData.get("orgId").toString();
						long orgId = new Long(reqData.get("orgId").toString());
						inputs.put("orgId", sessionOrgId);
						try
						{
							DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType, Long.valueOf(Long.parseLong(sessionOrgId)));
							dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);
							chkmem = handler.checkActions(actionType, inputs);
							handler.checkStatus(orgId, null);
						}
						catch (DependencyException de)
						{
							responseObj.put("dependencyType", dependencyType);
							responseObj.put("dataCollectedOnce", dataCollectedOnce);
							if (chkmem)
							{
								responseObj.put("status", "isamember");
								JsonResponse.getInstance().sendResponse(response, responseObj.toString());
								return;
							}
							else
							{
								responseObj.put("checkMembership", chkmem);
								responseObj.put("executeCmdlet", execmd);
								// The attribute lives only on this request, so only code that
								// handles the same request can see it.
								request.setAttribute("executeCmdlet", Boolean.valueOf(execmd));
								JSONObject dependencyDetails = new JSONObject();
								dependencyDetails.put("dependencyType", dependencyType);
								dependencyDetails.put("orgId", sessionOrgId);
								dependencyDetails.put("dataCollectedOnce", dataCollectedOnce);
								responseObj.put("DependencyException", DependencyChecker.getInstance().getDeDetails(de, dependencyDetails));
								JsonResponse.getInstance().sendResponse(response, responseObj.toString());
								return;
							}
						}
					}
					else if (actionType.equalsIgnoreCase("executeCmdlet"))
					{
						boolean execmd = false;
						boolean chkmem = true;
						status = "false";
						String sessionOrgId = reqData.get("orgId").toString();
						long orgId = new Long(reqData.get("orgId").toString());
						inputs.put("orgId", sessionOrgId);
						try
						{
							DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType, Long.valueOf(Long.parseLong(sessionOrgId)));
							dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);
							execmd = handler.checkActions(actionType, inputs);
							handler.checkStatus(orgId, null);

						}
						catch (DependencyException de)
						{
							responseObj.put("dependencyType", dependencyType);
							responseObj.put("dataCollectedOnce", dataCollectedOnce);
							if (execmd)
							{
								responseObj.put("status", "cmdletsuccess");
								JsonResponse.getInstance().sendResponse(response, responseObj.toString());
								return;
							}
							else
							{
								responseObj.put("checkMembership", chkmem);
								responseObj.put("executeCmdlet", execmd);
								request.setAttribute("executeCmdlet", Boolean.valueOf(execmd));
								JSONObject dependencyDetails = new JSONObject();
								dependencyDetails.put("dependencyType", dependencyType);
								dependencyDetails.put("orgId", sessionOrgId);
								dependencyDetails.put("dataCollectedOnce", dataCollectedOnce);
								responseObj.put("DependencyException", DependencyChecker.getInstance().getDeDetails(de, dependencyDetails));
								JsonResponse.getInstance().sendResponse(response, responseObj.toString());
								return;
							}
						}
					}
					else
					{
						String sessionOrgId = (String)reqData.get("orgId").toString();
						inputs.put("orgId", sessionOrgId);
						DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType, Long.valueOf(Long.parseLong(sessionOrgId)));
						handler.checkActions(actionType, inputs);
						status = "success";
						dataCollectedOnce = isDataCollectedOnce(sessionOrgId, dependencyType);
					}
				}
				catch (DependencyException de)
				{
					message = de.getMessage();
					TreeMap<ModuleException, String> moduleExceptionMap = de.getExceptionMap();
					String servers = (String)moduleExceptionMap.get(moduleExceptionMap.firstKey());
					String displayServer = CommonUtil.trimColumnDisplayString(servers);
					String serverList = MessageFormat.format(resourceBundle.getString("erp.report.dependency_checker.for_server"), new Object[] { servers, displayServer });
					message = MessageFormat.format(message, new Object[] { serverList });

					responseObj = setStatusElement(status, message, dataCollectedOnce);
					responseObj.put("checkDependency", true);
					JsonResponse.getInstance().sendResponse(response, responseObj.toString());
					return;
				}
			}
			// Supplies a default success for paths that finished without writing a status.
			if (!responseObj.has("status"))
			{
				responseObj = setStatusElement("success", message, dataCollectedOnce);
			}
		}
		catch (Exception e)
		{
			// Any other failure, such as a missing orgId or a bad number, yields failed with an
			// empty message and dataCollectedOnce "false".
			e.printStackTrace();
			responseObj = setStatusElement("failed", "", "false");
		}
		JsonResponse.getInstance().sendResponse(response, responseObj.toString());
	}

	/**
	 * Builds the three-key reply object. A JSONException is only printed, so the object may come
	 * back with only some of its keys.
	 */
	private JSONObject setStatusElement(String status, String message, String dataCollectedOnce)
	{
		JSONObject stausObject = new JSONObject();
		try
		{
			stausObject.put("status", status);
			stausObject.put("message", message);
			stausObject.put("dataCollectedOnce", dataCollectedOnce);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return stausObject;
	}

	/**
	 * Returns "true" or "false" as text. The type "MAPI", in any case, is looked up as
	 * "MailboxMAPI". A missing org row or any persistence error leaves the default "false".
	 */
	private static String isDataCollectedOnce(String orgId, String dependencyType)
	{
		Boolean dataCollectedOnce = Boolean.valueOf(false);
		dependencyType = dependencyType.equalsIgnoreCase("MAPI") ? "MailboxMAPI" : dependencyType;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("DependencyStatus", "TYPE"), dependencyType, 0);
			DataObject data = com.calvodex.erp.server.util.CommonUtil.getPersistence().getForPersonality("DependencyStatus", crit);
			// The org id is matched as the string passed in, not parsed to a number.
			crit = new Criteria(Column.getColumn("OrgDependencyStatus", "ORG_ID"), orgId, 0);
			Row r = data.getRow("OrgDependencyStatus", crit);
			if (r != null)
			{
				dataCollectedOnce = (Boolean)r.get("DATA_COLLECTED_ONCE");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return dataCollectedOnce.toString();
	}

	/**
	 * Only the action "configure" does any work, and PSConfigurator writes its outcome into
	 * retVal. Any other action, or a failure, sends whatever retVal holds, which is {} when
	 * nothing was added.
	 */
	public void configureMailboxOwnerLogging(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject retVal = new JSONObject();
		try
		{
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			Long orgId = Long.parseLong(queryParams.getString("orgId"));
			String action = queryParams.getString("actionName");
			if (action.equals("configure"))
			{
				PSConfigurator.configureMailboxOwnerLogging(orgId, true, retVal);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}

	/**
	 * isInstant must be a JSON boolean and taskDependency a JSON string, because both are cast
	 * directly. A missing reportid is passed on as 0L. ReportHandler fills returnListMap, which is
	 * copied and serialized as the reply. Any error sends the failed status object instead.
	 */
	public void getDependencyDetails(HttpServletRequest request, HttpServletResponse response)
	{
		HashMap<String, Object> returnListMap = new HashMap<String, Object>();
		try
		{
			JSONObject reqData = new JSONObject(request.getParameter("JSONString"));

			String dependencyType = (String)reqData.get("dependencyType");
			String reportId = null;
			if (reqData.has("reportid"))
			{
				reportId = reqData.get("reportid").toString();
			}
			Long orgId = new Long(reqData.get("orgId").toString());
			String taskDependency = (String)reqData.get("taskDependency");
			boolean isInstant = ((Boolean)reqData.get("isInstant")).booleanValue();

			ReportHandler.getInstance().checkDependency(returnListMap, orgId, dependencyType, taskDependency, isInstant, reportId != null ? Long.parseLong(reportId) : 0L);

			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<>(returnListMap)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, setStatusElement("failed", "", "false").toString());
		}
	}
}
