<%-- The monitors of a sub-category (MonitorConfiguration getMonitorList): monitorsList in the order asked. --%>
<% String pageTitle = "Monitor list"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
