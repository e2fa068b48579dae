<%-- /ReportScheduler.do (ReportSchedulerAction, forward reportSchedulerList, when a schedule cannot be shown): the report schedules of reportCatType (schedulesList),
     the runs in progress and done (runNowSchedule, completedSchedule, reportURL) and the outcome (statusMessage). --%>
<% String pageTitle = "erp.admin.reportScheduling.heading_schedule_report"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<%@ include file="/jsp/admin/ReportSchedules.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
