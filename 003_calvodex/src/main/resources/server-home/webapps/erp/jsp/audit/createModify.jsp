<% String pageTitle = "audit/createModify"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%-- saveAlertProfile reads params (the profile: ALERT_PROFILE_ID, REPORTS {reportId:...}, MAIL_IDS [...], MSG_MACRO, ...) and
     filter ({categoryId, profileName, operator, Rules {"0": {VARIABLE_ID, REL_OPERATOR, VALUE_TEXT}}}) --%>
<%
	JSONObject profile = new JSONObject().put("ALERT_PROFILE_ID", request.getParameter("alertId") == null ? "0" : request.getParameter("alertId"))
		.put("MODULE_NAME", request.getParameter("selectedTab")).put("ALERT_PROFILE_NAME", "").put("DESCRIPTION", "").put("ALERT_PROFILE_TYPE", 1)
		.put("IS_ENABLED", true).put("IS_ADV_ENABLED", false).put("IS_SMS_ENABLED", false).put("IS_MAIL_ENABLED", false).put("MAIL_SUBJECT", "").put("MSG_MACRO", "").put("MAIL_IDS", new JSONArray())
		.put("REPORTS", new JSONObject());
	JSONObject filter = new JSONObject().put("categoryId", request.getAttribute("categoryId") == null ? "" : request.getAttribute("categoryId").toString())
		.put("profileName", "").put("operator", "").put("Rules", new JSONObject());
	String formAction = "/Alerts.do", formSubmit = "saveAlertProfile";
	String[][] formFields = {{"methodToCall", "saveAlertProfile", "hidden"},
		{"params", profile.toString(), "textarea"}, {"filter", filter.toString(), "textarea"}};
%>
<%@ include file="/jsp/audit/Form.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
