<%-- The tabs of a monitoring dashboard (Monitor getDashboardTabs): the object type and object chosen. --%>
<% String pageTitle = "Monitoring dashboard tabs"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
