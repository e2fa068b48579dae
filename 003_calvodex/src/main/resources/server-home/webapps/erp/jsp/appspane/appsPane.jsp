<%-- /AppsHome.do?RELOAD=true with the single console on (AppsPaneAction, forward appsPane): the integrated products'
     pane again (AppsPaneReload, INTEGRATED_PRODUCTS). --%>
<% String pageTitle = "appsPane"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
