<%-- The console's login page: web.xml's form-login and form-error page, and the page of /Login.do. The form posts
     j_username, j_password and domainName (ERP Authentication: the local accounts; or an AD domain the organizations
     hold) to j_security_check. After a refused login it shows the login module's message (a resource key).
     It is also the Office 365 module's sign-in: the user name is verified first (/webclient/VerifyUser,
     AuthenticationFilter, which takes a user name only from a session this page was shown to: VERIFY_USER_UUID), then
     the password. Messages are resource keys (the bundle is not in the first commit). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.erp.server.authentication.util.UserHandler" %>
<% if (session.getAttribute("VERIFY_USER_UUID") == null) session.setAttribute("VERIFY_USER_UUID", java.util.UUID.randomUUID().toString()); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title></head>
<body>
<h1>Login</h1>
<%	for (String message : new String[] {"login_status", "error"}) if (request.getAttribute(message) != null) { %>
<p><strong><%= esc(request.getAttribute(message)) %></strong></p>
<%	} %>
<%	if (Boolean.TRUE.equals(request.getAttribute("isVerifyUser"))) { %>
<form method="post" action="<%= request.getContextPath() %>/webclient/VerifyUser">
<p><label>userName <input type="text" name="userName"></label></p>
<p><input type="submit" value="Next"></p>
</form>
<%	} else { %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check" data-verified="<%= esc(request.getAttribute("isUserVerified") == null ? "" : request.getAttribute("isUserVerified")) %>">
<p><label>j_username <input type="text" name="j_username" value="<%= esc(request.getAttribute("j_username") == null ? "" : request.getAttribute("j_username")) %>"></label></p>
<p><label>j_password <input type="password" name="j_password"></label></p>
<p><label>domainName <select name="domainName">
<option>ERP Authentication</option>
<%	for (String domain : UserHandler.getDomainNameList()) { %>
<option><%= esc(domain) %></option>
<%	} %>
</select></label></p>
<p><input type="submit" value="Login"></p>
</form>
<%	} %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
