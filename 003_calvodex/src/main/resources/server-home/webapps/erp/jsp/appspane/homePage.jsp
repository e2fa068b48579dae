<%-- /AppsHome.do (AppsPaneAction, forward homePage): the unified console of the integrated products
     (INTEGRATED_PRODUCTS), this product's page in it (DEFAULT_PRODUCT_URL, DEFAULT_PRODUCT_NAME) and the parent
     product (PARENT_APP). --%>
<% String pageTitle = "homePage"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% if (request.getAttribute("DEFAULT_PRODUCT_URL") != null) { %>
<p><a href="<%= esc(request.getAttribute("DEFAULT_PRODUCT_URL")) %>"><%= esc(request.getAttribute("DEFAULT_PRODUCT_NAME")) %></a></p>
<% } %>
<%@ include file="/jsp/common/Footer.jspf" %>
