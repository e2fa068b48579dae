<%-- /Scheduler.do?methodToCall=viewScheduleDetails&scheduleID=N (SchedulerAction): one gathering schedule
     (schedulerDetails). --%>
<% String pageTitle = "erp.admin.taskScheduling.heading_schedule_task"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<p><a href="Scheduler.do?methodToCall=getSchedulesList">getSchedulesList</a> |
<a href="Scheduler.do?methodToCall=updateSchedule&amp;scheduleID=<%= esc(request.getParameter("scheduleID")) %>">updateSchedule</a> |
<a href="Scheduler.do?methodToCall=getAuditInfo&amp;scheduleId=<%= esc(request.getParameter("scheduleID")) %>">getAuditInfo</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
