<%-- /RestAPIResponse.do: the answer of a refused /RestAPI call (RESPONSE, JSON), forwarded here by RestAPIFilter. --%>
<%@ page contentType="application/json; charset=UTF-8" %><%= request.getAttribute("RESPONSE") %>
