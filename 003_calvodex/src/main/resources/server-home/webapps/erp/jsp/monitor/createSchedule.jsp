<%-- Schedule a monitor's report (MonitorConfiguration getCreateSchedulePopUp): schedulerMap with the defaults. The form saves the schedule (scheduleAction). --%>
<% String pageTitle = "Monitor schedule"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%
	Map<?, ?> scheduler = (Map<?, ?>) request.getAttribute("schedulerMap");
	String formAction = "/MonitorConfiguration.do?methodToCall=scheduleAction&action=" + (scheduler == null ? "create" : esc(scheduler.get("action"))), formParams = scheduler == null ? "" : new JSONObject(scheduler).toString(), formSubmit = "scheduleAction";
%>
<%@ include file="/jsp/reports/ParamsForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
