<%-- /ReportScheduler.do?methodToCall=viewScheduleDetails&scheduleID=N (ReportSchedulerAction): one report schedule
     (schedulerDetails), its report inputs (inputElementDetails) and filters (filterDetails). --%>
<% String pageTitle = "erp.admin.reportScheduling.heading_schedule_report"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<p><a href="ReportScheduler.do?methodToCall=getSchedulesList&amp;reportCatType=<%= esc(request.getAttribute("reportCatType")) %>">getSchedulesList</a> |
<a href="ReportScheduler.do?methodToCall=editSchedule&amp;scheduleID=<%= esc(request.getParameter("scheduleID")) %>&amp;reportCatType=<%= esc(request.getAttribute("reportCatType")) %>">editSchedule</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
