<%-- /Scheduler.do?methodToCall=updateSchedule&scheduleID=N (SchedulerAction, form schedulerBean): a gathering schedule
     to change, loaded into the form. Posted with action=Update it is saved and the schedule list shown. --%>
<% String pageTitle = "erp.admin.taskScheduling.heading_schedule_task"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="post" action="Scheduler.do">
<%= hidden("methodToCall", "updateSchedule") %>
<%= hidden("action", "Update") %>
<%= hidden("scheduleID", request.getParameter("scheduleID")) %>
<%@ include file="/jsp/admin/Schedule.jspf" %>
<%= bool("scheduleTypeChangedFlag", false) %>
<%= bool("dataSourcesChangedFlag", false) %>
<%= bool("credentialsChangedFlag", false) %>
<%= bool("passwordChangedFlag", false) %>
<p><input type="submit" value="Update"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
