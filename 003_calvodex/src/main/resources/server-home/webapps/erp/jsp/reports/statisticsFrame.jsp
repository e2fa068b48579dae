<%-- A report's statistics (ReportStatisticsAction): the row labels and values, granularity, view and statistics id. --%>
<% String pageTitle = "Report statistics"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
