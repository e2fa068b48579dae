<%-- The columns a report view may show (ReportTableAction and CustomViewAction customColumns, saveTable): visibleList are shownColumns, nonVisibleList hidden. The form saves the shownColumns optional columns: their COLUMN_CONF_IDs, comma separated. --%>
<% String pageTitle = "Report columns"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%
	Map<?, ?> columnMap = (Map<?, ?>) request.getAttribute("customColumnMap");
	StringBuilder shownColumns = new StringBuilder();
	if (columnMap != null && columnMap.get("visibleList") != null) for (Object c : (List<?>) columnMap.get("visibleList")) shownColumns.append(shownColumns.length() > 0 ? "," : "").append(((Map<?, ?>) c).get("COLUMN_CONF_ID"));
	Object columnsReport = request.getAttribute("reportId");
%>
<form method="post" action="<%= request.getContextPath() %><%= columnsReport != null ? "/ReportTableAction.do" : "/CustomViewAction.do" %>">
<input type="hidden" name="methodToCall" value="saveTable">
<input type="hidden" name="cvId" value="<%= esc(request.getAttribute("cvId")) %>">
<% if (columnsReport != null) { %><input type="hidden" name="reportId" value="<%= esc(columnsReport) %>"><% } %>
<input type="text" name="substring" value="<%= shownColumns %>" size="60">
<input type="submit" value="saveTable">
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
