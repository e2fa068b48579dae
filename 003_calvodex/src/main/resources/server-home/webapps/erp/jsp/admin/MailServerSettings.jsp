<%-- /MailServer.do (MailServerAction): the mail server settings, kept in the form bean mailServerForm, and the outcome of
     a save or a test mail (statusMessage). The password shows masked; isPwdChanged=true sends a new one. --%>
<% String pageTitle = "erp.admin.mailServer.heading_mail_server_settings"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<%
	Object form = pageContext.findAttribute("mailServerForm");
	List<Object> security = new ArrayList<>();
	for (Object name : com.calvodex.ads.fw.mail.MailHandler.getConnectionSecurity().toMap().values()) { security.add(name); security.add(name); }
%>
<form method="post" action="MailServer.do">
<%= field("text", "mailServer", prop(form, "mailServer")) %>
<%= field("number", "mailPort", prop(form, "mailPort")) %>
<%= choice("CONNECTION_SECURITY_ID", prop(form, "CONNECTION_SECURITY_ID"), security.toArray()) %>
<%= bool("isAuthenticationRequired", prop(form, "isAuthenticationRequired")) %>
<%= field("text", "userName", prop(form, "userName")) %>
<%= field("password", "password", prop(form, "password")) %>
<%= bool("isPwdChanged", prop(form, "isPwdChanged")) %>
<%= field("text", "fromAddress", prop(form, "fromAddress")) %>
<%= field("text", "toAddress", prop(form, "toAddress")) %>
<p><input type="submit" name="save" value="save"> <input type="submit" name="testMail" value="testMail"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
