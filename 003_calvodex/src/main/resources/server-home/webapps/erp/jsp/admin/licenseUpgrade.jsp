<%-- /LicenseUpgradeAction.do (LicenseUpgradeAction: loadDetails, upgrade): the licence in force (licenseType,
     noOfDaysToGo, numberOfMailboxes, licensedTo, productExpiryDate, product and build) and, after an upgrade, its outcome
     (upgradestatus). The form uploads a licence file (browse) to upgrade. --%>
<% String pageTitle = "licenseUpgrade"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="post" action="LicenseUpgradeAction.do?methodToCall=upgrade" enctype="multipart/form-data">
<%= field("file", "browse", null) %>
<p><input type="submit" value="upgrade"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
