<%-- One page of a grouped report's rows (ReportTableAction getReportData on a view with a grouping): count, columns, rows, the grouping values, sort, view. --%>
<% String pageTitle = "Grouped report"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/reports/ReportFrame.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
