<%-- The heading of a report (Reports getReportHeader, getObjectList): report name and type, favourites categories and bookmark, the objects chosen. --%>
<% String pageTitle = "Report header"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
