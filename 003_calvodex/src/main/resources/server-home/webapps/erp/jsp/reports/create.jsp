<%-- Modify a monitor (Reports modifyMonitor): monitorMap with the monitor's settings and its category. The form saves it (Reports saveMonitor). --%>
<% String pageTitle = "Monitor"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% String saveAction = "/Reports.do?methodToCall=saveMonitor"; %>
<%@ include file="/jsp/reports/MonitorForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
