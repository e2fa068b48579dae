<%-- The heading of the monitors (MonitorConfiguration getMonitorHeader): the organization, the sub-category, the tab. --%>
<% String pageTitle = "Monitors"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
