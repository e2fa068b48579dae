<%-- The monitor categories (MonitorConfiguration getCategory): reportsHierarchy, the category chosen. --%>
<% String pageTitle = "Monitor categories"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
