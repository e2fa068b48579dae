<%-- A monitoring report's inputs and filters (Monitor getReportElements), or the dependency that keeps it from running. The form runs the report with them. --%>
<% String pageTitle = "Monitoring report inputs and filters"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% String formAction = "/ReportTableAction.do?methodToCall=getReportData", formParams = request.getParameter("params"), formSubmit = "getReportData"; %>
<%@ include file="/jsp/reports/ParamsForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
