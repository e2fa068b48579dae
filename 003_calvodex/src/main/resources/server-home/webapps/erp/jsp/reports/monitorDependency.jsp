<%-- Why a monitor has no data (DependencyCheckerAction with reportConfigid): the DependencyException, the category and the monitor. --%>
<% String pageTitle = "Monitor prerequisites"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/reports/DependencyDetails.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
