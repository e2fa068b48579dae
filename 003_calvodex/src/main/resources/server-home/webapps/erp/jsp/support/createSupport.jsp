<%-- /createSupportInfo.do (CreateSupportInfoAction, forward createSupport): the support page. The forms make a support
     file of the logs and a thread dump (REST support/autoLogCreation, answered as JSON with supportFile) or a thread dump
     alone (support/createThreadDump), and send a support file to the vendor (/SendSupport.do). --%>
<% String pageTitle = "createSupport"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="post" action="exchange/api/json/support/autoLogCreation">
<p><input type="submit" value="autoLogCreation"></p>
</form>
<form method="post" action="exchange/api/json/support/createThreadDump">
<p><input type="submit" value="createThreadDump"></p>
</form>
<form method="get" action="SendSupport.do">
<%= hidden("methodToCall", "sendSupportInfo") %>
<%= field("text", "file", "") %>
<p><input type="submit" value="sendSupportInfo"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
