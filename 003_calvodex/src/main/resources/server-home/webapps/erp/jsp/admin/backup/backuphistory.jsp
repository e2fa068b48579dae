<%-- /AutoBackup.do?methodToCall=getBackupHistory: every backup taken (BACKUP_HISTORY). --%>
<% String pageTitle = "backuphistory"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<p><a href="AutoBackup.do">autobackup</a></p>
<%@ include file="/jsp/common/Footer.jspf" %>
