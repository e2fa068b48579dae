<%-- The runs of a monitor's schedule (MonitorConfiguration scheduleAction getHistory): schedulerHistory. --%>
<% String pageTitle = "Monitor schedule history"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
