<%-- /License.do?methodToCall=fetchData (LicenseAction, forward license): the licence and its use (LicenseDetails), the
     organizations (organizationMap) and any status. The forms list an organization's servers to manage (showServerList),
     exclude its disabled mailboxes (excludeDisabledMailbox) and manage or unmanage mailboxes from a CSV file
     (manageLicenseImportCSV). --%>
<% String pageTitle = "erp.admin.licenseMgmt.heading_license_management"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<% Object[] orgs = pairs((Map<?, ?>) request.getAttribute("organizationMap")); %>
<form method="get" action="License.do">
<%= hidden("methodToCall", "showServerList") %>
<%= choice("orgId", null, orgs) %>
<%= field("text", "searchPattern", "") %>
<p><input type="submit" value="showServerList"></p>
</form>
<form method="post" action="License.do">
<%= hidden("methodToCall", "excludeDisabledMailbox") %>
<%= choice("orgId", null, orgs) %>
<p><input type="submit" value="excludeDisabledMailbox"></p>
</form>
<form method="post" action="License.do?methodToCall=manageLicenseImportCSV" enctype="multipart/form-data">
<%= choice("orgId", null, orgs) %>
<%= choice("process", "manage", "manage", "manage", "unmanage", "unmanage") %>
<%= choice("mbxType", "OnPremise", "OnPremise", "OnPremise", "O365", "O365") %>
<%= field("file", "csvBrowse", null) %>
<p><input type="submit" value="manageLicenseImportCSV"></p>
</form>
<p><a href="License.do?methodToCall=getO365List">getO365List</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
