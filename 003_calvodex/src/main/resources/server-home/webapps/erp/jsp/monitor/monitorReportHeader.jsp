<%-- The heading of a monitoring report (Monitor getReportHeader): report name, favourites, the monitor and its schedule. --%>
<% String pageTitle = "Monitoring report"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
