<% String pageTitle = "audit/createSchedule"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%-- scheduleAction with action create or modify reads params: the schedule (monitorId, reportingPeriod, date, ...) --%>
<%
	Object scheduler = request.getAttribute("schedulerMap");
	String formAction = "/MonitorAction.do", formSubmit = "scheduleAction";
	String[][] formFields = {{"methodToCall", "scheduleAction", "hidden"}, {"selectedTab", request.getParameter("selectedTab"), "hidden"},
		{"action", request.getParameter("action") == null ? "create" : request.getParameter("action"), "text"},
		{"params", (scheduler instanceof Map ? new JSONObject((Map<?, ?>) scheduler) : new JSONObject()).toString(), "textarea"}};
%>
<%@ include file="/jsp/audit/Form.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
