<%-- /OrgSettings.do (OrgSettingAction: viewOrgs, addOrUpdateOrg, changeDefaultOrg, deleteOrg): the Exchange organizations
     (orgList) and the status message. The form adds an organization (operation add, gcName, userName as DOMAIN\user,
     pwd, save), or saves the one opened with operation=modify&orgId=N. --%>
<% String pageTitle = "erp.admin.orgSettings.heading_organization_settings"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<%
	Object form = pageContext.findAttribute("orgSettingsForm");
	boolean modify = "modify".equals(prop(form, "operation")) && prop(form, "orgId") != null;
	List<?> orgs = (List<?>) request.getAttribute("orgList");
	List<Object> orgChoices = new ArrayList<>();
	if (orgs != null) for (Object o : orgs) { orgChoices.add(((Map<?, ?>) o).get("OrgId")); orgChoices.add(((Map<?, ?>) o).get("OrgName")); }
%>
<form method="post" action="OrgSettings.do">
<%= hidden("methodToCall", "addOrUpdateOrg") %>
<%= hidden("operation", modify ? "modify" : "add") %>
<% if (modify) { %><%= hidden("orgId", prop(form, "orgId")) %><%= hidden("orgName", prop(form, "orgName")) %><%= bool("isPwdChanged", false) %><%= bool("isUserNameChanged", false) %><% } %>
<%= field("text", "gcName", prop(form, "gcName")) %>
<%= field("text", "userName", prop(form, "userName")) %>
<%= field("password", "pwd", modify ? prop(form, "pwd") : "") %>
<p><input type="submit" name="save" value="<%= modify ? "modify" : "add" %>"></p>
</form>
<form method="post" action="OrgSettings.do">
<%= choice("orgId", null, orgChoices.toArray()) %>
<p><button type="submit" name="methodToCall" value="changeDefaultOrg">changeDefaultOrg</button>
<button type="submit" name="methodToCall" value="deleteOrg">deleteOrg</button>
<button type="submit" name="methodToCall" value="addOrUpdateOrg">modify</button></p>
<%= hidden("operation", "modify") %><%= hidden("userName", "") %>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
