<%-- /Scheduler.do?methodToCall=createSchedule (SchedulerAction, form schedulerBean): a new gathering schedule. Posted
     with action=Create it is saved and the schedule list shown; otherwise this page shows again with the reason (Status).
     The data sources are ids (see /ViewObjects.do), none for all; userName is DOMAIN\user when the organization's
     credentials are not used. --%>
<% String pageTitle = "erp.admin.taskScheduling.heading_schedule_task"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="post" action="Scheduler.do">
<%= hidden("methodToCall", "createSchedule") %>
<%= hidden("action", "Create") %>
<%@ include file="/jsp/admin/Schedule.jspf" %>
<p><input type="submit" value="Create"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
