<% String pageTitle = "audit/newDomainController"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%-- dcs: the ids to add (the action's list; remove those not wanted) --%>
<%
	Object found = request.getAttribute("NEW_DOMAIN_CONTROLLERS");
	String formAction = "/DomainController.do", formSubmit = "addNewDomainController";
	String[][] formFields = {{"methodToCall", "addNewDomainController", "hidden"}, {"ORG_ID", request.getParameter("ORG_ID"), "text"},
		{"params", new JSONObject().put("dcs", found == null ? new JSONObject() : found).toString(), "textarea"}};
%>
<%@ include file="/jsp/audit/Form.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
