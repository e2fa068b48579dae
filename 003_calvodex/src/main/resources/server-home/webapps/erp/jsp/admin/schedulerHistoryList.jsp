<%-- /Scheduler.do?methodToCall=getSchedulesHistory (SchedulerAction): the runs of the gathering schedules
     (scheduleHistoryList, count from FROM_INDEX, RANGE) and their columns (customColumnMap, cvId). --%>
<% String pageTitle = "schedulerHistoryList"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="get" action="Scheduler.do">
<%= hidden("methodToCall", "getSchedulesHistory") %>
<%= field("number", "FROM_INDEX", request.getParameter("FROM_INDEX") == null ? "1" : request.getParameter("FROM_INDEX")) %>
<%= field("number", "RANGE", request.getParameter("RANGE") == null ? "25" : request.getParameter("RANGE")) %>
<p><input type="submit" value="getSchedulesHistory"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
