<%-- Create or modify a monitor (MonitorConfiguration create, modifyMonitor): monitorMap with the category, its actions, the reports hierarchy. The form saves it (MonitorConfiguration saveMonitor). --%>
<% String pageTitle = "Monitor"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% String saveAction = "/MonitorConfiguration.do?methodToCall=saveMonitor"; %>
<%@ include file="/jsp/reports/MonitorForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
