<%-- The REST API filter's answer (RestAPIFilter hands it on as the request attribute RESPONSE). --%><%@ page contentType="application/json;charset=UTF-8" %><%= request.getAttribute("RESPONSE") %>
