<%-- /Home.do (HomeAction, forward homePage): the console's home. HomeAction keeps the selected organization in the
     session (orgId) and orders the dashboard's components; the dashboard data itself is served by the REST API. The
     links lead to the console's settings pages. --%>
<% String pageTitle = "homePage"; pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<ul>
<li><a href="OrgSettings.do?methodToCall=viewOrgs">erp.admin.orgSettings.heading_organization_settings</a></li>
<li><a href="O365Setting.do?methodToCall=getConfiguredList">erp.admin.officesetting.heading_office_settings</a></li>
<li><a href="MailServer.do">erp.admin.mailServer.heading_mail_server_settings</a></li>
<li><a href="Scheduler.do?methodToCall=getSchedulesList">erp.admin.taskScheduling.heading_schedule_task</a></li>
<li><a href="ReportScheduler.do?methodToCall=getSchedulesList&amp;reportCatType=Reports">erp.admin.reportScheduling.heading_schedule_report</a></li>
<li><a href="UserSettings.do?methodToCall=viewUsers">erp.admin.userMgmt.heading_user_management</a></li>
<li><a href="personalisePage.do?methodToCall=chooseSkin">personalise</a></li>
<li><a href="LogPath.do?methodToCall=viewLogPaths">erp.admin.logPath.heading_log_path</a></li>
<li><a href="License.do?methodToCall=fetchData">erp.admin.licenseMgmt.heading_license_management</a></li>
<li><a href="LicenseUpgradeAction.do?methodToCall=loadDetails">licenseUpgrade</a></li>
<li><a href="AutoBackup.do">autobackup</a></li>
<li><a href="createSupportInfo.do">createSupport</a></li>
</ul>
<%@ include file="/jsp/common/Footer.jspf" %>
