/*
 * Serves the audit screens: each public method is a Struts dispatch target that reads a JSON
 * request parameter, hands it to the audit, profile or account handlers, and writes the resulting
 * JSON back as the response text. Failures in most methods are reported as an object with a single
 * ERROR key holding the exception message. The two data methods resolve the profile, pick the
 * Office 365 account and, when the request names no domains, attach the account's delegated
 * domains before the handler runs. No state is kept between calls.
 */
package com.calvodex.o365.client.audit;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.audit.AuditActionHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.util.Collection;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuditAction extends DispatchAction {

	/**
	 * Creates or updates an audit configuration from the AUDIT_CONFIGURATION parameter and echoes
	 * the object back to the client.
	 */
	public ActionForward enableAudit(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {			
			JSONObject auditProps = new JSONObject(request.getParameter("AUDIT_CONFIGURATION"));

			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// takes the create path. Removing the key first keeps a null SCHEDULE_ID out of the
			// new configuration. Any real id, for example 42, takes the update path.
			if (auditProps.isNull("SCHEDULE_ID")) {
				auditProps.remove("SCHEDULE_ID");
				AuditHandler.enableAuditConfiguration(auditProps);
			} else {
				AuditHandler.updateAuditConfiguration(auditProps);
			}
			CommonUtil.setResponseText(response, auditProps.toString());
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null", so the ERROR key
			// is always present in the error body.
			CommonUtil.setResponseText(response, new JSONObject().put("ERROR", String.valueOf(e.getMessage())).toString());
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * If loading fails, nothing is written, so the client gets an empty body rather than an ERROR
	 * object.
	 */
	public ActionForward getAuditConfigurations(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject auditConfigurations = AuditHandler.getAuditConfigurations();
			CommonUtil.setResponseText(response, auditConfigurations.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward runNow(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {			
			// A missing or non-numeric SCHEDULE_ID makes Long.valueOf throw NumberFormatException,
			// which the catch below reports as an ERROR response.
			Long scheduleId = Long.valueOf(request.getParameter("SCHEDULE_ID"));
			AuditHandler.executeSchedule(scheduleId);
			// On success the response is the empty object {}, which tells the client only that the
			// run was triggered.
			final JSONObject auditProps = new JSONObject();
			CommonUtil.setResponseText(response,auditProps.toString());
		} catch (Exception e) {
			CommonUtil.setResponseText(response, new JSONObject().put("ERROR", String.valueOf(e.getMessage())).toString());
			e.printStackTrace();
		}
	return mapping.findForward(null);
	}
	
	/**
	 * Builds audit report data for one profile, described by the PROFILE_DETAILS parameter. The
	 * same object is filled in and returned.
	 */
	public ActionForward getAuditData(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			final JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			// An explicit PROFILE_ID wins. Otherwise the profile is looked up from
			// REPORT_PROFILE_ID, and the request must carry one of the two keys or getLong throws.
			final Long profileId = auditData.has("PROFILE_ID") ? auditData.getLong("PROFILE_ID") : ProfileHandler.getProfileId(auditData.getLong("REPORT_PROFILE_ID"));
			auditData.put("PROFILE_ID", profileId);
			ProfileHandler.getProfileDetails(auditData);
			// optLong falls back to the default account when O365_ACCOUNT_ID is absent or not
			// numeric. The account is read only after getProfileDetails has been given the object.
			final Long accountId = auditData.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
			// An account id of -1 skips the delegated-domain step entirely.
			if (!accountId.equals(-1L)) {
				// Delegated domains are added only when the request has no DOMAIN_NAMES or an
				// empty list, so an explicit domain selection is passed through unchanged.
				if (!auditData.has("DOMAIN_NAMES") || auditData.getJSONArray("DOMAIN_NAMES").length() <= 0) {
					final HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
					final String accountName = Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
					// The account name, not the id, keys the delegation map. An absent entry or an
					// empty set adds nothing, so DELEGATED_DOMAINS appears only when at least one
					// domain is delegated.
					if (authObject.accountVsDomainIds.containsKey(accountName) && ((HashSet) authObject.accountVsDomainIds.get(accountName)).size() > 0) {
						auditData.put("DELEGATED_DOMAINS", new JSONArray((Collection) authObject.accountVsDomainIds.get(accountName)));
					}
				}
			}
			AuditActionHandler.getAuditData(auditData);
			CommonUtil.setResponseText(response, auditData.toString());
		} catch (Exception e) {
			CommonUtil.setResponseText(response, new JSONObject().put("ERROR", String.valueOf(e.getMessage())).toString());
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Same profile, account and delegated-domain resolution as getAuditData, but the input comes
	 * from the "params" parameter and the response is the separate graph object returned by the
	 * handler.
	 */
	public ActionForward getGraph(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			final JSONObject profileDetails = new JSONObject(request.getParameter("params"));
			final Long profileId = profileDetails.has("PROFILE_ID") ? profileDetails.getLong("PROFILE_ID") : ProfileHandler.getProfileId(profileDetails.getLong("REPORT_PROFILE_ID"));
			profileDetails.put("PROFILE_ID", profileId);
			ProfileHandler.getProfileDetails(profileDetails);
			final Long accountId = profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
			if (!accountId.equals(-1L)) {
				if (!profileDetails.has("DOMAIN_NAMES") || profileDetails.getJSONArray("DOMAIN_NAMES").length() <= 0) {
					final HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
					final String accountName = Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
					if (authObject.accountVsDomainIds.containsKey(accountName) && ((HashSet) authObject.accountVsDomainIds.get(accountName)).size() > 0) {
						profileDetails.put("DELEGATED_DOMAINS", new JSONArray((Collection) authObject.accountVsDomainIds.get(accountName)));
					}
				}
			}
			JSONObject graphObj = AuditActionHandler.getGraph(profileDetails);
			CommonUtil.setResponseText(response, graphObj.toString());
		} catch (Exception e) {
			CommonUtil.setResponseText(response, new JSONObject().put("ERROR", String.valueOf(e.getMessage())).toString());
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getAuditProfileMenu(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {			
			JSONObject auditData = new JSONObject();
			AuditActionHandler.getAuditProfileMenu(auditData);
			CommonUtil.setResponseText(response, auditData.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * The parameter is parsed outside the try, so malformed JSON is thrown out of the method
	 * instead of being reported as an ERROR key.
	 */
	public ActionForward checkAuditRunning(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject auditProps = new JSONObject(request.getParameter("ACCOUNT_CONFIGURATION"));
		try {
			AuditHandler.checkAuditRunning(auditProps);
		} catch (Exception e) {
			// The error is added to the request object itself, so the client receives its own
			// configuration plus ERROR.
			auditProps.put("ERROR", String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, auditProps.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward updateAlertThreshold(final ActionMapping mapping, final ActionForm actionform, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		try {			
			final JSONObject alertThresConfig = new JSONObject(request.getParameter("ALERT_THRESHOLD_CONFIG"));
			AuditHandler.updateAlertThreshold(alertThresConfig);
			CommonUtil.setResponseText(response, alertThresConfig.toString());
		} catch (Exception e) {
			// Unlike the other handlers, the message is not wrapped in String.valueOf. With a null
			// message, org.json's put drops the key and the body is {}.
			CommonUtil.setResponseText(response, new JSONObject().put("ERROR", e.getMessage()).toString());
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
}
