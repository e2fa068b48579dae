<%-- The monitors of a category (Reports getMonitorList): monitorsList in the order asked. --%>
<% String pageTitle = "Monitor list"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
