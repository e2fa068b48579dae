<%-- The heading of the custom reports (Reports getCustomreportsHeader): the category chosen, its parent and type, the reports hierarchy. --%>
<% String pageTitle = "Custom reports"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
