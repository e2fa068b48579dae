<%-- /SendSupport.do?methodToCall=cancelAction (SendSupportAction, forward insert): the support files are deleted. --%>
<% String pageTitle = "insert"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<p><a href="createSupportInfo.do">createSupport</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
