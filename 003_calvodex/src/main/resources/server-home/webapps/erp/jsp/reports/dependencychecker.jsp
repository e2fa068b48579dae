<%-- Why a report has no data (DependencyCheckerAction checkMembership, executeCmdlet): the DependencyException, whether data was collected once. The form checks a user's credentials (answered as XML status). --%>
<% String pageTitle = "Prerequisites"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/reports/DependencyDetails.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/DependencyCheckerAction.do">
<input type="hidden" name="actionType" value="checkCredentials">
<input type="hidden" name="dependencyType" value="<%= esc(request.getParameter("dependencyType")) %>">
<input type="hidden" name="orgId" value="<%= esc(session.getAttribute("orgId")) %>">
<input type="text" name="userName" value="">
<input type="password" name="password" value="">
<input type="submit" value="checkCredentials">
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
