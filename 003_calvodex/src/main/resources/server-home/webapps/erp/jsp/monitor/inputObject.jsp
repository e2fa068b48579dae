<%-- The input objects of a monitor category (MonitorConfiguration getInputObjects). --%>
<% String pageTitle = "Monitor input objects"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
