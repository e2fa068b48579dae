<%-- "/" (the welcome file): the console starts at its home page, /Home.do, which passes the SSO filters first. --%>
<% response.sendRedirect(request.getContextPath() + "/Home.do"); %>
