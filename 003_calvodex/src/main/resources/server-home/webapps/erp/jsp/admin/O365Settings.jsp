<%-- /O365Setting.do?methodToCall=getConfiguredList (O365Action): the Office 365 tenants configured (configuredList) and
     whether .NET 3.5 is installed. The form adds a tenant (addAccount: params, a JSON object of ACTION, USER_NAME,
     PASSWORD), answered as JSON; refreshAccount, changeDefaultAccount and deleteAccount take accountId. --%>
<% String pageTitle = "erp.admin.officesetting.heading_office_settings"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="post" action="O365Setting.do">
<%= hidden("methodToCall", "addAccount") %>
<%= area("params", "{\"ACTION\": \"add\", \"USER_NAME\": \"\", \"PASSWORD\": \"\"}") %>
<p><input type="submit" value="addAccount"></p>
</form>
<form method="post" action="O365Setting.do">
<%= field("number", "accountId", "") %>
<p><button type="submit" name="methodToCall" value="refreshAccount">refreshAccount</button>
<button type="submit" name="methodToCall" value="changeDefaultAccount">changeDefaultAccount</button>
<button type="submit" name="methodToCall" value="deleteAccount">deleteAccount</button></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
