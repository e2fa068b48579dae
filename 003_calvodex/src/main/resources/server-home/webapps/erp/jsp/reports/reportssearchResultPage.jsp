<%-- The reports found by a search (ReportsIndexAction searchReports). The form searches again. --%>
<% String pageTitle = "Report search"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/ReportsIndexAction.do">
<input type="hidden" name="methodToCall" value="searchReports">
<input type="text" name="searchText" value="<%= esc(request.getAttribute("searchText") == null ? "" : request.getAttribute("searchText")) %>">
<input type="submit" value="searchReports">
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
