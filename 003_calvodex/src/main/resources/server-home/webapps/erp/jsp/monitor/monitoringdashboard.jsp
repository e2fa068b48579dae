<%-- A monitoring dashboard (Monitor getDashBoard): the layout, its tab, the report it shows, the time range and object asked. --%>
<% String pageTitle = "Monitoring dashboard"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
