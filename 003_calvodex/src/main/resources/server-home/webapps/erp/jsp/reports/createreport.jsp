<%-- Create or modify a custom report (Reports createreport, modifyMonitor): monitorMap with the category, its actions and the reports hierarchy. The form saves it (Reports saveMonitor). --%>
<% String pageTitle = "Custom report"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% String saveAction = "/Reports.do?methodToCall=saveMonitor"; %>
<%@ include file="/jsp/reports/MonitorForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
