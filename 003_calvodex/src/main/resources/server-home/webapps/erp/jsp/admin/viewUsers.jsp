<%-- /UserSettings.do?methodToCall=viewUsers (AuthAction, form userSettingsForm): the console users (usersList), the
     domains and roles to give them (domainList, rolesList) and the outcome of a change (statusMessage, ErrorMessage). The
     forms add a user or change one's role or password (addOrUpdateUser: operation add, modify or changePwd with
     loginID, and save), delete a user (deleteUser, id) or enable or disable one (updateUserStatus, id, status). --%>
<% String pageTitle = "erp.admin.userMgmt.heading_user_management"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<%
	Object form = pageContext.findAttribute("userSettingsForm");
	List<Object> domains = new ArrayList<>(Arrays.asList("ERP Authentication", "ERP Authentication"));
	List<?> domainList = (List<?>) request.getAttribute("domainList");
	if (domainList != null) for (Object d : domainList) { domains.add(d); domains.add(d); }
	List<Object> roles = new ArrayList<>();
	Object rolesList = request.getAttribute("rolesList");
	if (rolesList instanceof Map) roles.addAll(Arrays.asList(pairs((Map<?, ?>) rolesList)));
	else if (rolesList instanceof Collection) for (Object r : (Collection<?>) rolesList) { Object name = r instanceof Map ? ((Map<?, ?>) r).get("ROLE_NAME") : r; roles.add(name); roles.add(name); }
	Object operation = prop(form, "operation");
%>
<form method="post" action="UserSettings.do">
<%= hidden("methodToCall", "addOrUpdateUser") %>
<%= choice("operation", operation, "add", "add", "modify", "modify", "changePwd", "changePwd") %>
<%= field("number", "loginID", prop(form, "loginID")) %>
<%= field("text", "userName", prop(form, "userName")) %>
<%= field("password", "pwd", "") %>
<%= choice("domainName", prop(form, "domainName"), domains.toArray()) %>
<%= choice("roleName", prop(form, "roleName"), roles.toArray()) %>
<p><input type="submit" name="save" value="save"></p>
</form>
<form method="post" action="UserSettings.do">
<%= field("number", "id", "") %>
<%= choice("status", "disable", "disable", "disable", "enable", "enable") %>
<p><button type="submit" name="methodToCall" value="updateUserStatus">updateUserStatus</button>
<button type="submit" name="methodToCall" value="deleteUser">deleteUser</button></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
