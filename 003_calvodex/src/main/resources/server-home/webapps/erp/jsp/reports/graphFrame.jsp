<%-- A report graph (ReportGraphAction getReportGraph): graphURL, the graph drawn from the report's graph settings. --%>
<% String pageTitle = "Report graph"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
