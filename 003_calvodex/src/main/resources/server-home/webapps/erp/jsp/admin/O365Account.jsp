<%-- /License.do?methodToCall=getO365List (LicenseAction, forward O365Account): the Office 365 tenants and their licensed
     mailboxes (accountDetails, count, defaultId), searched by searchPattern. --%>
<% String pageTitle = "O365Account"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="get" action="License.do">
<%= hidden("methodToCall", "getO365List") %>
<%= field("text", "searchPattern", request.getAttribute("searchPattern")) %>
<p><input type="submit" value="getO365List"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
