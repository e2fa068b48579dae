<% String pageTitle = "audit/notify"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%-- updateNotification reads params: ALERT_PROFILE_ID, IS_MAIL_ENABLED, MAIL_IDS [...], MAIL_SUBJECT, IS_SMS_ENABLED, PHONE_NUMBERS (a,b) --%>
<%
	Map<?, ?> mail = (Map<?, ?>) request.getAttribute("mailDetails");
	JSONObject notification = new JSONObject().put("ALERT_PROFILE_ID", mail == null ? request.getParameter("alertId") : mail.get("alertId"))
		.put("IS_MAIL_ENABLED", mail != null && Boolean.TRUE.equals(mail.get("isMailEnabled")))
		.put("MAIL_IDS", new JSONArray(mail == null || mail.get("mailIds") == null || "".equals(mail.get("mailIds")) ? new String[0] : String.valueOf(mail.get("mailIds")).split(",")))
		.put("MAIL_SUBJECT", mail == null || mail.get("subject") == null ? "" : mail.get("subject")).put("IS_SMS_ENABLED", false).put("PHONE_NUMBERS", "");
	String formAction = "/Alerts.do", formSubmit = "updateNotification";
	String[][] formFields = {{"methodToCall", "updateNotification", "hidden"}, {"params", notification.toString(), "textarea"}};
%>
<%@ include file="/jsp/audit/Form.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
