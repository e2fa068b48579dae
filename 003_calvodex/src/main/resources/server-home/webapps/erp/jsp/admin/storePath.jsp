<%-- /StorePath.do (StorePathAction, form storePathForm): the information stores of a server (storePathList) with the
     organizations and servers to choose from (organizationMap, serverMap). The first form shows another organization or
     server; the second saves a store's paths (operation modify, STORE_ID, STORE_TYPE, EDB_PATH, STM_PATH, save). --%>
<% String pageTitle = "storePath"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<% Object form = pageContext.findAttribute("storePathForm"); %>
<form method="post" action="StorePath.do">
<%= hidden("operation", "") %>
<%= choice("organizationId", prop(form, "organizationId"), pairs((Map<?, ?>) request.getAttribute("organizationMap"))) %>
<%= choice("serverId", prop(form, "serverId"), pairs((Map<?, ?>) request.getAttribute("serverMap"))) %>
<p><input type="submit" value="storePath"></p>
</form>
<form method="post" action="StorePath.do">
<%= hidden("operation", "modify") %>
<%= hidden("organizationId", prop(form, "organizationId")) %>
<%= hidden("serverId", prop(form, "serverId")) %>
<%= field("number", "STORE_ID", prop(form, "STORE_ID")) %>
<%= field("text", "STORE_TYPE", prop(form, "STORE_TYPE")) %>
<%= field("text", "EDB_PATH", prop(form, "EDB_PATH")) %>
<%= field("text", "STM_PATH", prop(form, "STM_PATH")) %>
<p><input type="submit" name="save" value="save"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
