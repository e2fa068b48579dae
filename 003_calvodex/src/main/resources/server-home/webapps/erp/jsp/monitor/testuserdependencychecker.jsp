<%-- A monitoring test that failed (Monitor testUserHandling, remotePowershellError): the error type. The form tries again. --%>
<% String pageTitle = "Monitoring test"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% if ("452".equals(request.getAttribute("type")) || "453".equals(request.getAttribute("type"))) {
	String formAction = "/Monitor.do?methodToCall=testUserHandling&actionType=createTestUser", formParams = new JSONObject().put("USERNAME", "").put("PASSWORD", "").toString(), formSubmit = "createTestUser"; %>
<%@ include file="/jsp/reports/ParamsForm.jspf" %>
<% } else { %>
<form method="post" action="<%= request.getContextPath() %>/Monitor.do">
<input type="hidden" name="methodToCall" value="remotePowershellError">
<input type="hidden" name="actionType" value="testPowershellConnection">
<input type="submit" value="testPowershellConnection">
</form>
<% } %>
<%@ include file="/jsp/common/Footer.jspf" %>
