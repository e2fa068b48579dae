<%-- The login page (form login through j_security_check), also the Office 365 module's sign-in: the user name is
     verified first (/webclient/VerifyUser, AuthenticationFilter, which takes a user name only from a session this page
     was shown to: VERIFY_USER_UUID), then the password. Messages are resource keys (the bundle is not in the first commit). --%>
<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<% if (session.getAttribute("VERIFY_USER_UUID") == null) session.setAttribute("VERIFY_USER_UUID", java.util.UUID.randomUUID().toString()); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title></head>
<body>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<c:choose>
<c:when test="${isVerifyUser}">
<form method="post" action="<%= request.getContextPath() %>/webclient/VerifyUser">
<input name="userName"> <input type="submit" value="Next">
</form>
</c:when>
<c:otherwise>
<form method="post" action="<%= request.getContextPath() %>/j_security_check" data-verified="<c:out value="${isUserVerified}"/>">
<input name="j_username" value="<c:out value="${j_username}"/>"> <input type="password" name="j_password"> <input type="submit" value="Login">
</form>
</c:otherwise>
</c:choose>
</body>
</html>
