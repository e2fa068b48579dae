<%-- /License.do?methodToCall=manageLicenseImportCSV (LicenseAction, forward importCSV): the outcome of managing mailboxes
     from a CSV file (status) and the mailboxes it could not process (notProcessedMbx). --%>
<% String pageTitle = "importCSV"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<p><a href="License.do?methodToCall=fetchData">erp.admin.licenseMgmt.heading_license_management</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
