<%-- The Office 365 module's sign-in answered by Azure AD (AuthenticationFilter forwards here once the OpenID Connect answer
     matches the session): the answer goes on to j_security_check, whose Office 365 login module (AUTHRULE_NAME, web.xml)
     takes this path only for a session this page was shown to (OAUTH_VERIIFIED_UUID) and redeems the code. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<% session.setAttribute("OAUTH_VERIIFIED_UUID", java.util.UUID.randomUUID().toString()); %>
<!DOCTYPE html>
<html>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
<input type="hidden" name="j_username" value="<%= esc(request.getAttribute("userName")) %>">
<input type="hidden" name="j_password" value="">
<input type="hidden" name="AUTHRULE_NAME" value="O365Authenticator">
<%	for (String name : new String[] {"oauthAuthSuccess", "state", "id_token", "code", "session_state"}) { %>
<input type="hidden" name="<%= name %>" value="<%= esc(request.getAttribute(name)) %>">
<%	} %>
</form>
<%@ include file="/jsp/common/Data.jspf" %>
</body>
</html>
