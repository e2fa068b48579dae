<% String pageTitle = "audit/scheduleServerConfiguration"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%-- SERVER_TYPE DomainController (params {"dcs":{id:...}}) or ExchangeServer (params {"exchangeServer":{id:...}}); SCHEDULE_TYPE SCHEDULER or REALTIME --%>
<%
	String formAction = "/ServerConfiguration.do", formSubmit = "changeScheduleType";
	String[][] formFields = {{"methodToCall", "changeScheduleType", "hidden"}, {"ORG_ID", request.getParameter("ORG_ID"), "text"},
		{"SERVER_TYPE", request.getParameter("SERVER_TYPE"), "text"}, {"SCHEDULE_TYPE", request.getParameter("SCHEDULE_TYPE"), "text"},
		{"params", request.getParameter("params"), "textarea"}};
%>
<%@ include file="/jsp/audit/Form.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
