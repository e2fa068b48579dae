<%-- /UpgradeLicense.do (UpgradeLicense, forward result): the outcome of applying the licence sent as "license" (RESPONSE:
     "Success" or the reason), answered as text to the product that sent it. --%>
<%@ page contentType="text/plain; charset=UTF-8" %><%= request.getAttribute("RESPONSE") %>
