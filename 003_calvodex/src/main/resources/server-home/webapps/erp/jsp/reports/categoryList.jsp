<%-- The categories (Reports getCategory): the category chosen, for the organization of the session. --%>
<% String pageTitle = "Categories"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
