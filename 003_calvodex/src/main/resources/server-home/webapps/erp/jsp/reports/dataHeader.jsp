<%-- The heading of a category's monitors (Reports viewMonitor): the related reports, the category and its type. --%>
<% String pageTitle = "Monitors"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
