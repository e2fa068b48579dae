<%-- The actions of a monitor category (MonitorConfiguration getCategoryActions): availableActionsList, whether objects are chosen. --%>
<% String pageTitle = "Monitor category actions"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
