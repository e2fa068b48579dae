<%-- /ADUsersAction.do?methodToCall=fetchData: the domain users who may be made console users (objectList, count), found
     by searchText in domainName; update=true reads them again from the domain. --%>
<% String pageTitle = "showADUsers"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="get" action="ADUsersAction.do">
<%= hidden("methodToCall", "fetchData") %>
<%= field("text", "searchText", request.getAttribute("searchText")) %>
<%= field("text", "domainName", request.getAttribute("domainName")) %>
<%= field("number", "FROM_INDEX", request.getParameter("FROM_INDEX") == null ? "0" : request.getParameter("FROM_INDEX")) %>
<%= field("number", "RANGE", request.getParameter("RANGE") == null ? "25" : request.getParameter("RANGE")) %>
<%= check("update", false) %>
<p><input type="submit" value="fetchData"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
