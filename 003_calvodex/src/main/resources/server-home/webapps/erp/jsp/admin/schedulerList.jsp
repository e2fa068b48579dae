<%-- /Scheduler.do?methodToCall=getSchedulesList (SchedulerAction; also after a create, update, delete or enable/disable):
     the gathering schedules (schedulesList), the alert mail address (alertMailId) and the outcome (Status). The form acts
     on one schedule by its id. --%>
<% String pageTitle = "erp.admin.taskScheduling.heading_schedule_task"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<p><a href="Scheduler.do?methodToCall=createSchedule">createSchedule</a> | <a href="Scheduler.do?methodToCall=getSchedulesHistory">getSchedulesHistory</a></p>
<form method="get" action="Scheduler.do">
<%= field("number", "scheduleID", "") %>
<p><button type="submit" name="methodToCall" value="viewScheduleDetails">viewScheduleDetails</button>
<button type="submit" name="methodToCall" value="updateSchedule">updateSchedule</button>
<button type="submit" name="methodToCall" value="enableDisableSchedule">enableDisableSchedule</button>
<button type="submit" name="methodToCall" value="deleteSchedule">deleteSchedule</button></p>
</form>
<form method="post" action="Scheduler.do">
<%= hidden("methodToCall", "updateAlertMailId") %>
<%= field("text", "toAddress", request.getAttribute("alertMailId")) %>
<p><input type="submit" value="updateAlertMailId"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
