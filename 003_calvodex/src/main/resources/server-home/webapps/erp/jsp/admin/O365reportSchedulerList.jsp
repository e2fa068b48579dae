<%-- /ReportScheduler.do (ReportSchedulerAction, forward O365reportSchedulerList): the report schedules of reportCatType (schedulesList),
     the runs in progress and done (runNowSchedule, completedSchedule, reportURL) and the outcome (statusMessage). --%>
<% String pageTitle = "erp.admin.reportscheduling.heading_o365_schedule_report"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<%@ include file="/jsp/admin/ReportSchedules.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
