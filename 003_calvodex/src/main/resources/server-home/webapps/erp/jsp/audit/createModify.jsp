<% String pageTitle = "audit/createModify"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%-- saveAlertProfile reads params (the profile: ALERT_PROFILE_ID, REPORTS {reportId:...}, MAIL_IDS [...], MSG_MACRO, ...) and
     filter ({categoryId, profileName, operator, Rules {"0": {VARIABLE_ID, REL_OPERATOR, VALUE_TEXT}}}) --%>
<%
	Object profile = request.getAttribute("profileDetails");
	JSONObject filter = new JSONObject().put("categoryId", request.getAttribute("categoryId") == null ? "" : request.getAttribute("categoryId").toString())
		.put("profileName", "").put("operator", "").put("Rules", new JSONObject());
	String formAction = "/Alerts.do", formSubmit = "saveAlertProfile";
	String[][] formFields = {{"methodToCall", "saveAlertProfile", "hidden"},
		{"params", (profile instanceof Map ? new JSONObject((Map<?, ?>) profile) : new JSONObject()).toString(), "textarea"}, {"filter", filter.toString(), "textarea"}};
%>
<%@ include file="/jsp/audit/Form.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
