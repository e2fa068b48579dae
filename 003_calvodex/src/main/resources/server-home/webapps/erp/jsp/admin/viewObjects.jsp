<%-- /ViewObjects.do (ViewObjects, form viewObjectsForm): the objects a gathering schedule can take as data sources
     (objectMap, count, error) for organizationID, selectedTaskName and selection (servers, mailboxstores, mailboxes,
     publicfolders, organizationalunits, administrativegroups, routinggroups), searched and paged. --%>
<% String pageTitle = "erp.admin.taskScheduling.selectDataSources.viewObjects.name_column_header_text"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<% Object form = pageContext.findAttribute("viewObjectsForm"); %>
<form method="get" action="ViewObjects.do">
<%= field("number", "organizationID", request.getParameter("organizationID")) %>
<%= field("text", "selectedTaskName", request.getParameter("selectedTaskName")) %>
<%= choice("selection", request.getParameter("selection"), "servers", "servers", "mailboxstores", "mailboxstores", "mailboxes", "mailboxes", "publicfolders", "publicfolders", "organizationalunits", "organizationalunits", "administrativegroups", "administrativegroups", "routinggroups", "routinggroups") %>
<%= field("text", "searchPattern", prop(form, "searchPattern")) %>
<%= field("text", "serverFilter", prop(form, "serverFilter")) %>
<%= field("text", "mailboxStoreFilter", prop(form, "mailboxStoreFilter")) %>
<%= field("number", "FROM_INDEX", prop(form, "FROM_INDEX") == null || Integer.valueOf(0).equals(prop(form, "FROM_INDEX")) ? 1 : prop(form, "FROM_INDEX")) %>
<%= field("number", "RANGE", prop(form, "RANGE") == null || Integer.valueOf(0).equals(prop(form, "RANGE")) ? 25 : prop(form, "RANGE")) %>
<p><input type="submit" value="viewObjects"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
