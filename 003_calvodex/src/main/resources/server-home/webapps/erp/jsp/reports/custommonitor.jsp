<%-- A new custom report of a category (Reports getCustomreportsMonitor): monitorMap. The form saves it (Reports saveMonitor). --%>
<% String pageTitle = "New custom report"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% String saveAction = "/Reports.do?methodToCall=saveMonitor"; %>
<%@ include file="/jsp/reports/MonitorForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
