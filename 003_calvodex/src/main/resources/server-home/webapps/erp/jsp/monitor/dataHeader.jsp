<%-- The heading of a sub-category's monitors (MonitorConfiguration viewMonitor): reportsHierarchy, the sub-category. --%>
<% String pageTitle = "Monitors"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
