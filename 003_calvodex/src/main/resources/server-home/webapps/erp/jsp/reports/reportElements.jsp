<%-- A report's inputs and filters (Reports getReportElements): the input elements and filters with their values, or the dependency that keeps the report from running. The form runs the report with them. --%>
<% String pageTitle = "Report inputs and filters"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% String formAction = "/ReportTableAction.do?methodToCall=getReportData", formParams = request.getParameter("params"), formSubmit = "getReportData"; %>
<%@ include file="/jsp/reports/ParamsForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
