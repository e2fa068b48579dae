package com.calvodex.o365.server.msrestapi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A failed call to Azure AD or Microsoft Graph. statusCode is the HTTP status, 0 for a failure
 * inside the product, or -1 when the service could not be reached or could not decide, in which
 * case callers fall back to PowerShell.
 */
public class MSRestAPIException extends Exception {

	private final int statusCode;
	private final String errorCode;
	private final String apiName;
	private final JSONArray details;

	public MSRestAPIException(int statusCode, String message, Throwable cause) {
		this(statusCode, message, cause, null, null, null);
	}

	/**
	 * @param errorCode the service's error code (for example an AADSTS number), may be null
	 * @param apiName   the operation that failed, may be null
	 * @param details   the service's error details, may be null
	 */
	public MSRestAPIException(int statusCode, String message, Throwable cause, String errorCode, String apiName, JSONArray details) {
		super(message, cause);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.apiName = apiName;
		this.details = details;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getApiName() {
		return apiName;
	}

	/**
	 * The resource key describing the failure, from the error code, the message text and the
	 * status. A message that matches nothing is returned as it is.
	 */
	public String getCustomMessage() {
		String text = ((errorCode != null ? errorCode : "") + " " + (getMessage() != null ? getMessage() : "") + " " + (details != null ? details.toString() : "")).toLowerCase();
		if (text.contains("aadsts50126") || text.contains("invalid username or password")) {
			return "o365.admin.office_365_stgs.exception.invalid_username_password";
		} else if (text.contains("aadsts50076") || text.contains("aadsts50079") || text.contains("multi-factor")) {
			return "o365.admin.office_365_stgs.exception.multi_factor_auth";
		} else if (text.contains("aadsts50053") || text.contains("aadsts50057") || text.contains("locked") || text.contains("disabled")) {
			return "o365.admin.office_365_stgs.exception.logon_failure";
		} else if (text.contains("aadsts50055") || text.contains("password is expired")) {
			return "o365.login.authentication_error_change_password";
		} else if (text.contains("aadsts50034") || text.contains("aadsts90002") || text.contains("does not exist")) {
			return "o365.admin.office_365_stgs.exception.account_computer_not_found";
		} else if (text.contains("already exists")) {
			return "o365.admin.office_365_stgs.exception.resource_exists";
		}
		switch (statusCode) {
			case -1:
				return "o365.admin.office_365_stgs.exception.connection_error";
			case 400:
				return "o365.admin.office_365_stgs.exception.invalid_argument";
			case 401:
				return "o365.admin.office_365_stgs.exception.authentication_error";
			case 403:
				return "o365.admin.office_365_stgs.exception.permission_denied";
			case 404:
				return "o365.admin.office_365_stgs.exception.object_not_found";
			default:
				return getMessage() != null && !getMessage().trim().isEmpty() ? getMessage() : "o365.admin.office_365_stgs.exception.invalid_operation";
		}
	}

	/**
	 * MESSAGE holds getCustomMessage(); STATUS_CODE, ERROR_CODE, API_NAME and DETAILS are added
	 * when known.
	 */
	public JSONObject getCustomizedErrorObj() {
		JSONObject error = new JSONObject();
		error.put("MESSAGE", getCustomMessage());
		error.put("STATUS_CODE", statusCode);
		error.putOpt("ERROR_CODE", errorCode);
		error.putOpt("API_NAME", apiName);
		error.putOpt("DETAILS", details);
		return error;
	}
}
