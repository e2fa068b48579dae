<%-- The details behind a report row (Reports loadCustomPopUp): the type and its data (columns and rows). --%>
<% String pageTitle = "Details"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
