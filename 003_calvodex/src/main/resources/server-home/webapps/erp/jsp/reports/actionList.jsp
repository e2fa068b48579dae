<%-- The actions of a category (Reports getCategoryActions): availableActionsList, whether objects are chosen. --%>
<% String pageTitle = "Category actions"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
