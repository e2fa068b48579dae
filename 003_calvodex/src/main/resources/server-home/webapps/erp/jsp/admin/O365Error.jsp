<%-- /ReportScheduler.do?methodToCall=createSchedule&reportCatType=O365 without an Office 365 tenant (forward O365Error):
     a tenant must be added first. --%>
<% String pageTitle = "erp.admin.reportscheduling.heading_o365_schedule_report"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<p><a href="O365Setting.do?methodToCall=getConfiguredList">erp.admin.officesetting.heading_office_settings</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
