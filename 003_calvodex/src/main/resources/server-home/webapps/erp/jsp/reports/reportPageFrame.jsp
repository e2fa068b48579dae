<%-- One page of a report's rows (ReportTableAction getReportData, ReportGraphAction reportGraphData, Reports getDynamicUpdateDetails): count, columns, rows, sort, view. --%>
<% String pageTitle = "Report"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/reports/ReportFrame.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
