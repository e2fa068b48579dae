<%-- /JumpToSettings.do: the integration with the partner Office 365 product (PRODUCT_SETTINGS, STATUS_MESSAGE). The form integrates
     it (INTEGRATE_NOW with PROTOCOL, HOST, PORT) or removes the integration (REMOVE). --%>
<% String pageTitle = "erp.admin.o365_manager_integration.heading_integrate_omp"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="post" action="JumpToSettings.do">
<%= choice("PROTOCOL", "http", "http", "http", "https", "https") %>
<%= field("text", "HOST", "") %>
<%= field("number", "PORT", "") %>
<p><input type="submit" name="INTEGRATE_NOW" value="INTEGRATE_NOW"></p>
</form>
<form method="post" action="JumpToSettings.do">
<p><input type="submit" name="REMOVE" value="REMOVE"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
