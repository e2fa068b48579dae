<%-- /Scheduler.do?methodToCall=getAuditInfo&scheduleId=N (SchedulerAction): the runs of one schedule (scheduleAuditList,
     auditCount from FROM_INDEX, RANGE). --%>
<% String pageTitle = "auditInfo"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="get" action="Scheduler.do">
<%= hidden("methodToCall", "getAuditInfo") %>
<%= hidden("scheduleId", request.getParameter("scheduleId")) %>
<%= field("number", "FROM_INDEX", request.getParameter("FROM_INDEX") == null ? "0" : request.getParameter("FROM_INDEX")) %>
<%= field("number", "RANGE", request.getParameter("RANGE") == null ? "6" : request.getParameter("RANGE")) %>
<p><input type="submit" value="getAuditInfo"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
