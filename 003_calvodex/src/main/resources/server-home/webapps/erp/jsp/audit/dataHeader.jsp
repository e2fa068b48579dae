<% String pageTitle = "audit/dataHeader"; %>
<% pageContext.setAttribute("sessionData", new String[]{"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
