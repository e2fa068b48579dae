<%-- Objects to choose from (ObjectListAction): count and one page of objectList. The form searches and pages (objectListForm). --%>
<% String pageTitle = "Objects"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/ObjectListAction.do">
<input type="hidden" name="orgId" value="<%= esc(request.getParameter("orgId")) %>">
<input type="hidden" name="type" value="<%= esc(request.getParameter("type")) %>">
<input type="text" name="searchPattern" value="<%= esc(request.getParameter("searchPattern") == null ? "" : request.getParameter("searchPattern")) %>">
<input type="text" name="FROM_INDEX" value="<%= esc(request.getParameter("FROM_INDEX") == null ? "1" : request.getParameter("FROM_INDEX")) %>" size="5">
<input type="text" name="RANGE" value="<%= esc(request.getParameter("RANGE") == null ? "25" : request.getParameter("RANGE")) %>" size="5">
<input type="submit" value="search">
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
