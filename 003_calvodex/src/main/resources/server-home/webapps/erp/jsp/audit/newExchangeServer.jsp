<% String pageTitle = "audit/newExchangeServer"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%-- exchangeServer: the ids to add (the action's list; remove those not wanted) --%>
<%
	Object found = request.getAttribute("NEW_EXCHANGE_SERVERS");
	String formAction = "/ExchangeServer.do", formSubmit = "addNewExchangeServer";
	String[][] formFields = {{"methodToCall", "addNewExchangeServer", "hidden"}, {"ORG_ID", request.getParameter("ORG_ID"), "text"},
		{"params", new JSONObject().put("exchangeServer", found == null ? new JSONObject() : found).toString(), "textarea"}};
%>
<%@ include file="/jsp/audit/Form.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
