<%-- /License.do?methodToCall=showServerList, fetchDataAjax or manageAdminStatus (LicenseAction, forward showServer): an
     organization's Exchange servers and their licensed mailboxes (ServerDetails, count). The form manages or unmanages a
     server (manageAdminStatus, action). --%>
<% String pageTitle = "erp.admin.licenseMgmt.heading_license_management"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="post" action="License.do">
<%= hidden("methodToCall", "manageAdminStatus") %>
<%= hidden("orgId", session.getAttribute("orgId")) %>
<%= field("number", "serverId", "") %>
<%= choice("action", "Enable", "Enable", "Enable", "Disable", "Disable") %>
<p><input type="submit" value="manageAdminStatus"></p>
</form>
<p><a href="License.do?methodToCall=fetchData">erp.admin.licenseMgmt.heading_license_management</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
