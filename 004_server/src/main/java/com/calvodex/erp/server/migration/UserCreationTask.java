/*
 * Creates a user through the Microsoft Graph endpoint for one migrating mailbox, then sets the
 * user's usage location and assigns a license, recording each step's outcome through
 * MigrationUtil. run picks the starting point from actionType: 3 starts with the POST that creates
 * the user, and 4 assumes the user exists and starts with the location PATCH. Each call goes
 * through makeRequest, which parses the JSON reply, retries with a fresh token when the token is
 * rejected, and passes the result to updateResult. updateResult records the step and, after a
 * successful location update, goes straight on to applyLicense. Later steps read state that
 * earlier ones write (userPrincipalName, actionType, creationStatus), so creation must come before
 * location, and location before license.
 */
package com.calvodex.erp.server.migration;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserCreationTask implements UserCreation
{
	private static Logger logger = Logger.getLogger("ERPMigrationLogger");
	JSONObject targetAccountDetails;
	Long migrationAuditID;
	Long userCreationScheduleID;
	Long scheduleId;
	Long mailboxMapID;
	Long actionType;
	JSONObject userDetails;
	Environment env;
	Long auditPK;
	Long migMapStatusID ;
	String endPoint;
	Long generationID;
	Long sourceMbxID;
	Long accountID;
	String userPrincipalName;
	/**
	 * Set by updateResult from the mapping update's return value after a successful step; run only
	 * applies the location after creation when this is true.
	 */
	boolean creationStatus;
	ServerToOnlineMigration serverToOnlineMigrationObj;
	/**
	 * Set only at the very end of run, after the task has left the shared running list.
	 */
	boolean isCompleted;

	/**
	 * targetAccountDetails must hold O365_ACCOUNT_ID and AZURE_ENVIRONMENT, and userDetails must
	 * hold migMapStatusID, generationID and sourceMbxID. The Long casts throw if a value is stored
	 * as another numeric type.
	 */
	public UserCreationTask(JSONObject targetAccountDetails, Long auditPK, Long migrationAuditID, Long userCreationScheduleID, Long scheduleId, Long mailboxMapID, Long actionType, JSONObject userDetails, ServerToOnlineMigration serverToOnlineMigrationObj) 
	{
		this.targetAccountDetails = targetAccountDetails;
		this.migrationAuditID = migrationAuditID;
		this.userCreationScheduleID = userCreationScheduleID;
		this.scheduleId = scheduleId;
		this.mailboxMapID = mailboxMapID;
		this.userDetails = userDetails;
		this.actionType = actionType;
		this.auditPK = auditPK;
		this.serverToOnlineMigrationObj = serverToOnlineMigrationObj;
		this.isCompleted = false;

		this.accountID = (Long) targetAccountDetails.get("O365_ACCOUNT_ID");
		this.migMapStatusID = (Long)userDetails.get("migMapStatusID");
		this.generationID = (Long)userDetails.get("generationID");
		this.sourceMbxID = (Long)userDetails.get("sourceMbxID");

		// The environment name picks the Graph base URL; request URLs append "v1.0/..." directly
		// to it, so it is expected to end with a slash.
		String environment = targetAccountDetails.getString("AZURE_ENVIRONMENT");
		Environment env = Environment.getEnvironmentName(environment);
		this.env = env;
		this.endPoint = env.msGraph();
		this.creationStatus = false;
	}

	@Override
	public void run()
	{
		// The running list is shared with other tasks through serverToOnlineMigrationObj, so both
		// add and remove lock on the list itself.
		synchronized(serverToOnlineMigrationObj.runningUserCreationTask)
		{
			serverToOnlineMigrationObj.runningUserCreationTask.add(this);
		}
		logger.log(Level.INFO, "MailboxMigrationTask performMigration starts...");
		try
		{
			// actionType 3 means no user exists yet: a failed creation leaves creationStatus false
			// and skips the location and license steps.
			if(this.actionType == 3)
			{
				this.startUserCreation();
				if(this.creationStatus)
				{
					this.applyLocation();
				}
			}
			else if(this.actionType == 4)
			{
				// With actionType 4 the user already exists, so creation is treated as done and
				// the UPN comes from the stored details rather than from a creation reply.
				this.creationStatus = true;
				try
				{
					this.userPrincipalName = (String)this.userDetails.get("userPrincipalName");
					this.applyLocation();
				}
				catch(Exception e)
				{
					logger.log(Level.INFO, "userCreationTask applyingLicense Exception : ", e);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "UserCreationTask userCreation Exception : ", e);
		}
		// Reached even after an exception, because both branches catch everything, so a failing
		// task does not stay in the running list.
		synchronized(serverToOnlineMigrationObj.runningUserCreationTask)
		{
			serverToOnlineMigrationObj.runningUserCreationTask.remove(this);
		}
		logger.log(Level.INFO, "MailboxMigrationTask performMigration ends...");
		this.isCompleted = true;
	}

	/**
	 * Builds the outcome of one Graph call. For 202 and 204 no body is read, so both partial and
	 * errorObj stay null and updateResult takes its success path. Any other status must carry a
	 * JSON body, or the JSONObject constructor throws to the caller.
	 */
	public void makeRequest(String token, String apiName, String baseUrl, String url, String type, String payload, HashMap queryMap, HashMap headersMap, Long accountId, Long actionID,boolean isLicense,boolean isLocation) throws Exception
	{
		JSONObject partial = null;
		HttpResponse response = RequestHandler.makeRequest(url, token, type, payload, queryMap, headersMap);

		JSONObject res = null;
		JSONObject errorObj = null;
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != 204 && statusCode != 202)
		{
			String s = EntityUtils.toString(response.getEntity());
			res =  new JSONObject(s);
		}

		// An "error" member marks a failure whatever the status code; a body without it counts as
		// success only for 200 or 201.
		if (res!=null && res.has("error"))
		{
			errorObj = res;
			JSONObject error = res.getJSONObject("error");
			logger.log(Level.INFO, "execute.errorBody() -> " + error);
			logger.log(Level.INFO, "execute.message() -> " + error.getString("message"));
			logger.log(Level.INFO, "status code -> " + statusCode);
			// A rejected token is retried by calling this method again with a newly issued token;
			// the return keeps updateResult from also running for the failed attempt, so it runs
			// once, from the innermost call.
			if ("InvalidAuthenticationToken".equalsIgnoreCase(error.optString("code", null)))
			{
				logger.log(Level.INFO, "retrying with new token");
				JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
				AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
				makeRequest(appCredential.getNewToken(baseUrl),apiName, baseUrl, url, type, payload, queryMap,headersMap,accountId,actionID,isLicense,isLocation);
				return;
			}
			// The status is stored in the reply object itself so that updateResult can read it
			// back together with the error body.
			errorObj.put("STATUS_CODE", statusCode);
		}
		else if(statusCode == 200 || statusCode == 201)
		{
			partial = res;
		}

		this.updateResult(partial, errorObj, apiName,actionID,isLicense,isLocation);
	}

	/**
	 * isLocation takes precedence over isLicense, and with neither set the call is treated as user
	 * creation. Each case writes its own failed or successful step key against migMapStatusID and
	 * auditPK.
	 */
	private void updateResult(JSONObject partial, JSONObject errorObj, String apiName,Long actionID,boolean isLicense,boolean isLocation)
	{
		String msg = null;
		if(errorObj != null)
		{
			JSONObject errObj = errorObj.getJSONObject("error");
			int statusCode = errorObj.getInt("STATUS_CODE");
			String message = errObj.optString("message");
			// The exception is built only to get its customized error object, whose MESSAGE is a
			// resource-bundle key, optionally with RB_PARAMS substitution values.
			MSRestAPIException e = new MSRestAPIException(statusCode, message,  new Exception(message), null,  apiName, errObj.optJSONArray("details"));
			JSONObject customizedErrObj = e.getCustomizedErrorObj();
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			if(customizedErrObj.has("RB_PARAMS"))
			{
			  // RB_PARAMS must be stored as a String array, not a JSONArray, or the cast throws.
			  msg = rb.handleGetObject(customizedErrObj.optString("MESSAGE", null), (String[])(String[])((String[])customizedErrObj.get("RB_PARAMS")));
			}
			else
			{
			  msg = rb.getString(customizedErrObj.optString("MESSAGE", null));
			}
			if(isLocation)
			{
				MigrationUtil.updateSteps(this.migMapStatusID,auditPK, "erp.migration.applying_location_failed", MigrationConstants.FAILED , msg);
			}
			else if(isLicense)
			{
				MigrationUtil.updateSteps(this.migMapStatusID,auditPK, "erp.migration.applying_license_failed", MigrationConstants.FAILED , msg);
			}
			else
			{
				MigrationUtil.updateSteps(this.migMapStatusID,auditPK, "erp.migration.userCreation_failed", MigrationConstants.FAILED , msg);
			}
		}
		else
		{
			if(isLocation)
			{
				// A successful location update is recorded as RUNNING because the license step
				// still follows.
				MigrationUtil.updateSteps(this.migMapStatusID,auditPK, "erp.migration.location_applied_successfully", MigrationConstants.RUNNING , null);
				try
				{
					this.applyLicense();
					// Returning here skips the mapping update below for the location step; the
					// license call's own updateResult makes that update. If applyLicense throws,
					// control falls through to it instead.
					return;
				}
				catch(Exception e)
				{
					logger.log(Level.INFO, "UserCreationTask updateResult applyLicense Exception : ", e);
				}
			}
			else if(isLicense)
			{
				MigrationUtil.updateSteps(this.migMapStatusID,auditPK, "erp.migration.license_applied_successfully", MigrationConstants.RUNNING , null);
			}
			else
			{
				MigrationUtil.updateSteps(this.migMapStatusID,auditPK, "erp.migration.userCreated_successfully", MigrationConstants.RUNNING , null);
			}
			// Records the Graph object id from the reply against the mailbox mapping with this
			// step's action ID (4 after creation, 5 after the license), and the result becomes
			// creationStatus.
			this.creationStatus = MigrationUtil.updateMappingAction(this.mailboxMapID, actionID, (String)partial.get("id"));
			this.actionType = actionID;
			// After creation this is the UPN Graph returned; the location and license URLs are
			// built from it.
			this.userPrincipalName = (String)partial.get("userPrincipalName");
		}
	}
	
	@Override
	public void startUserCreation() throws Exception
	{
		HashMap<String, String> headers = new HashMap();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		String url = this.endPoint + "v1.0/users";
		JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(this.accountID);
		AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
		// getToken takes the Graph base URL, presumably as the resource the token is issued for; a
		// reissued token is fetched with the same value in makeRequest.
		String token = String.valueOf(appCredential.getToken(this.endPoint));

		JSONObject bodyDetails = this.getUserCreationDetails();

		String body = bodyDetails.toString();
		
		// Action ID 4 is what the mapping records after a successful creation. It matches the
		// actionType with which run starts from the location step.
		Long actionID = (long) 4;
		
		this.makeRequest(token, "CREATE_USER", this.endPoint, url, "POST", body, new HashMap(), headers, this.accountID,actionID,false,false);
	}
	
	@Override
	public void applyLicense() throws Exception
	{
		HashMap<String, String> headers = new HashMap();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(this.accountID);
		AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
		String token = String.valueOf(appCredential.getToken(this.endPoint));
		
		// The license URL addresses the user by UPN, so userPrincipalName must already be set by
		// creation or by run.
		String url = this.endPoint + "v1.0/users/"+this.userPrincipalName+"/assignLicense";

		// licenseMap is sent unchanged as the assignLicense request body.
		JSONObject bodyDetails = (JSONObject)this.userDetails.get("licenseMap");

		String body = bodyDetails.toString();
		
		this.makeRequest(token, "UPDATE_USER_LICENSE", this.endPoint, url, "POST", body, new HashMap(), headers, this.accountID,5L,true,false);
	}
	
	public void applyLocation() throws Exception
	{
		HashMap<String, String> headers = new HashMap();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(this.accountID);
		AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
		String token = String.valueOf(appCredential.getToken(this.endPoint));
		
		String url = this.endPoint + "v1.0/users/"+this.userPrincipalName;
		
		String usageLocation = (String)this.userDetails.get("usageLocation");
		
		String body = new JSONObject().put("usageLocation", usageLocation).toString();
		
		// Passes action ID 4 with isLocation set; on success updateResult does not update the
		// mapping but calls applyLicense.
		this.makeRequest(token, "UPDATE_USER", this.endPoint, url, "PATCH", body, new HashMap(), headers, this.accountID,4L,false,true);
	}
	
	/**
	 * Builds the creation payload from userDetails.userDetails (UPN, displayName, password and
	 * optional names) and userDetails.attributesMap (extra Graph properties). Fixed fields are set
	 * first, and mapped attributes only fill keys that are still free.
	 */
	private JSONObject getUserCreationDetails()
	{
		JSONObject details = new JSONObject();
		JSONObject passwordProfile = new JSONObject();
		JSONObject creationDetails = (JSONObject)this.userDetails.get("userDetails");
		JSONObject attributesMap = (JSONObject)this.userDetails.get("attributesMap");
		
		String upn = (String)creationDetails.get("UPN");

		details.put("displayName", creationDetails.get("displayName"));
		details.put("userPrincipalName", upn);
		String mailNickname = null;

		// givenName and surname are optional; other fields read with get throw if the key is
		// missing.
		if(creationDetails.has("firstName") && creationDetails.get("firstName") != null)
		{
			details.put("givenName", creationDetails.get("firstName"));
		}
		details.put("accountEnabled", true);

		passwordProfile.put("password", creationDetails.get("password"));
		passwordProfile.put("forceChangePasswordNextSignIn", creationDetails.get("forcePasswordReset"));

		details.put("passwordProfile", passwordProfile);

		if(creationDetails.has("lastName") && creationDetails.get("lastName") != null)
		{
			details.put("surname", creationDetails.get("lastName"));
		}

		// The display name is also sent as the id property.
		details.put("id", creationDetails.get("displayName"));
		
		ArrayList<String> attributes = new ArrayList<String>(attributesMap.keySet());
		// Fall back to the local part of the UPN when no mail nickname is mapped
		if(attributes.contains("mailNickname") && attributesMap.has("mailNickname"))
		{
			mailNickname = String.valueOf(attributesMap.get("mailNickname"));
		}
		else
		{
			// For a UPN of the form name@domain this yields name; a UPN without "@" makes indexOf
			// return -1 and substring throw.
			mailNickname = upn.substring(0, upn.indexOf("@"));
		}
		
		details.put("mailNickname", mailNickname);
		
		for (int i = 0; i < attributes.size(); i++)
		{
			String attributeName = attributes.get(i);
			// Every mapped value is converted to a string, so numbers and booleans are sent as
			// text.
			String attributeValue = String.valueOf(attributesMap.get(attributes.get(i)));

			// Skipping keys that are already set keeps attributes such as displayName or
			// mailNickname from overwriting the values chosen above.
			if (!details.has(attributeName))
			{
				// businessPhones is sent as a single-element array holding the mapped value,
				// compared without regard to case.
				if(attributeName.equalsIgnoreCase("businessPhones"))
				{
					JSONArray value = new JSONArray();
					value.put(attributeValue);
					details.put(attributeName, value);
				}
				else
				{
					details.put(attributeName, attributeValue);
				}
			}
		}

		return details;
	}
	
}
