<%-- The values behind a monitoring graph (Monitor getGraphDetails): graphtableData. --%>
<% String pageTitle = "Monitoring graph data"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
