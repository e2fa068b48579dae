<%-- The console's login page: web.xml's form-login and form-error page, and the page of /Login.do. The form posts
     j_username, j_password and domainName (ERP Authentication: the local accounts; or an AD domain the organizations
     hold) to j_security_check. After a refused login it shows the login module's message (a resource key). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.erp.server.authentication.util.UserHandler" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title></head>
<body>
<h1>Login</h1>
<%	if (request.getAttribute("login_status") != null) { %>
<p><strong><%= esc(request.getAttribute("login_status")) %></strong></p>
<%	} %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
<p><label>j_username <input type="text" name="j_username"></label></p>
<p><label>j_password <input type="password" name="j_password"></label></p>
<p><label>domainName <select name="domainName">
<option>ERP Authentication</option>
<%	for (String domain : UserHandler.getDomainNameList()) { %>
<option><%= esc(domain) %></option>
<%	} %>
</select></label></p>
<p><input type="submit" value="Login"></p>
</form>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
