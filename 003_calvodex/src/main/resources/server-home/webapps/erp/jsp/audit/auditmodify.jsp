<% String pageTitle = "audit/auditmodify"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/audit/ActionForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
