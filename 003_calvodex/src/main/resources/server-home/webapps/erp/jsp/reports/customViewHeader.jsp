<%-- The views of a report (Reports getCustomViewHeader, getCustomViewUI): the custom views (cvList) to choose from. --%>
<% String pageTitle = "Report views"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% String formAction = "/ReportTableAction.do?methodToCall=getReportData", formParams = request.getParameter("params"), formSubmit = "getReportData"; %>
<%@ include file="/jsp/reports/ParamsForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
