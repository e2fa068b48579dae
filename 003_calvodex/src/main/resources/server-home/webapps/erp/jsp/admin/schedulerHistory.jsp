<%-- /Scheduler.do?methodToCall=loadScheduleHistoryPage (SchedulerAction): the schedule history page; its list is
     getSchedulesHistory. --%>
<% String pageTitle = "schedulerHistory"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<p><a href="Scheduler.do?methodToCall=getSchedulesHistory">getSchedulesHistory</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
