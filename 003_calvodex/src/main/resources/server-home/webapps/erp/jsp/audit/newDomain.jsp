<% String pageTitle = "audit/newDomain"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%-- domain: the ids to add (the action's list; remove those not wanted) --%>
<%
	Object found = request.getAttribute("NEW_DOMAINS");
	String formAction = "/DomainController.do", formSubmit = "addDomain";
	String[][] formFields = {{"methodToCall", "addDomain", "hidden"}, {"ORG_ID", request.getParameter("ORG_ID"), "text"},
		{"params", new JSONObject().put("domain", found == null ? new JSONObject() : found).toString(), "textarea"}};
%>
<%@ include file="/jsp/audit/Form.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
