<%-- /AutoBackup.do (AutoBackupAction, no methodToCall): the database backup settings (AUTOBACKUP_* and ROBOUPDATE_*
     scheduler and calendar settings). The forms back up now (backupNow) or save the backup schedule
     (saveSchedulerSettings), each for the products ticked by their tag (ADSProducts.TAG_NAME); both answer a JSON status. --%>
<%@ page import="com.adventnet.ds.query.Criteria,com.adventnet.persistence.DataObject,com.calvodex.erp.server.util.CommonUtil" %>
<% String pageTitle = "autobackup"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<%
	StringBuilder products = new StringBuilder();
	DataObject productRows = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
	for (Iterator<?> it = productRows.getRows("ADSProducts"); it.hasNext();) {
		Row r = (Row) it.next();
		if (r.get("TAG_NAME") != null) products.append(check(String.valueOf(r.get("TAG_NAME")), "true"));
	}
%>
<h2>backupNow</h2>
<form method="post" action="AutoBackup.do">
<%= hidden("methodToCall", "backupNow") %>
<%= field("text", "LOCATION", "") %>
<%= field("number", "DAYS_TO_OVERWRITE", "5") %>
<%= products %>
<p><input type="submit" value="backupNow"></p>
</form>
<h2>saveSchedulerSettings</h2>
<form method="post" action="AutoBackup.do">
<%= hidden("methodToCall", "saveSchedulerSettings") %>
<%= bool("ENABLE_BACKUP", "true") %>
<%= field("text", "LOCATION", "") %>
<%= field("number", "DAYS_TO_OVERWRITE", "5") %>
<%= choice("REPEAT_FREQUENCY", "daily", "daily", "daily", "weekly", "weekly", "monthly", "monthly") %>
<%= field("number", "HOURS", "0") %>
<%= field("number", "MINUTES", "0") %>
<%= field("text", "DAY_OF_WEEK", "") %>
<%= field("text", "DATE_OF_MONTH", "") %>
<%= products %>
<p><input type="submit" value="saveSchedulerSettings"></p>
</form>
<p><a href="AutoBackup.do?methodToCall=getBackupHistory">getBackupHistory</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
