<%-- /SendSupport.do?methodToCall=sendSupportInfo&file=F or uploadSupportFile (SendSupportAction, forward sendSupport): the
     support file to send (FileName) and, after sending, whether it was uploaded (uploaded). The form uploads it with the
     sender's address and message; cancelAction deletes the support files. --%>
<% String pageTitle = "sendSupport"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="post" action="SendSupport.do">
<%= hidden("methodToCall", "uploadSupportFile") %>
<%= hidden("supportfile", request.getAttribute("FileName")) %>
<%= field("text", "fromAddress", request.getParameter("fromAddress")) %>
<%= area("userMessage", request.getParameter("userMessage")) %>
<p><input type="submit" value="uploadSupportFile"></p>
</form>
<form method="post" action="SendSupport.do">
<%= hidden("methodToCall", "cancelAction") %>
<p><input type="submit" value="cancelAction"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
