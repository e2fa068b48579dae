<%-- An Exchange monitoring dashboard (Monitor getDashBoard with isexchange): the layout, its tab, the time range and object asked. --%>
<% String pageTitle = "Exchange monitoring dashboard"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
