<%-- /AutoBackup.do?methodToCall=getBackupDetails (forward result): the backup history as JSON (RESPONSE), for the page
     that asks for it. --%>
<%@ page contentType="application/json; charset=UTF-8" %><%= request.getAttribute("RESPONSE") %>
