<%-- Mailbox permission holders (ObjectListAction, type Mailboxes or Users): count and objectList. The form filters them. --%>
<% String pageTitle = "Mailbox permissions"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/ObjectListAction.do">
<input type="hidden" name="orgId" value="<%= esc(request.getParameter("orgId")) %>">
<input type="hidden" name="type" value="<%= esc(request.getParameter("type")) %>">
<input type="hidden" name="mailboxId" value="<%= esc(request.getParameter("mailboxId")) %>">
<% for (String filter : new String[] {"userName", "domainName", "rights", "inherit", "deny"}) { %><%= filter %> <input type="text" name="<%= filter %>" value="<%= esc(request.getParameter(filter) == null ? "" : request.getParameter(filter)) %>">
<% } %><input type="submit" value="search">
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
