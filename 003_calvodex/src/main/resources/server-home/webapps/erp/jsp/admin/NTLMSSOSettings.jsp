<%-- /NTLMSSOAction.do (NTLMSSOAction, no methodToCall): NTLM single sign-on. The forms switch NTLM SSO on or off
     (enableSSO, ENABLE_NTLM) and save a domain's SSO computer account (saveSettings); both answer a status text.
     getSSOSettings answers the settings as JSON. --%>
<% String pageTitle = "NTLMSSOSettings"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<p><a href="NTLMSSOAction.do?methodToCall=getSSOSettings">getSSOSettings</a></p>
<form method="post" action="NTLMSSOAction.do">
<%= hidden("methodToCall", "enableSSO") %>
<%= bool("ENABLE_NTLM", "true") %>
<p><input type="submit" value="enableSSO"></p>
</form>
<form method="post" action="NTLMSSOAction.do">
<%= hidden("methodToCall", "saveSettings") %>
<%= field("text", "DOMAIN_NAME", "") %>
<%= field("text", "ACCOUNT_NAME", "") %>
<%= field("password", "ACCOUNT_PASSWORD", "") %>
<%= field("text", "DNS_SERVER", "") %>
<%= field("text", "DNS_SITE", "") %>
<p><input type="submit" value="saveSettings"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
