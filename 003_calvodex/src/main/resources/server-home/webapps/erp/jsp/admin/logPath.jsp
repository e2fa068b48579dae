<%-- /LogPath.do?methodToCall=viewLogPaths or updateLogPath (LogPathAction, form logPathForm): a server's message tracking
     and IIS log paths (logPathList) and its stores (storePathList), with the organizations and servers (organizationMap,
     serverMap). The first form shows another organization or server (updateLogPath); the second saves the log paths of a
     server (saveLogPath: serverId and params, a JSON object of msgLogPath, owaLogPath, failedOwaLogPath), answered as a
     status text. --%>
<% String pageTitle = "erp.admin.logPath.heading_log_path"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<% Object form = pageContext.findAttribute("logPathForm"); %>
<form method="post" action="LogPath.do">
<%= hidden("methodToCall", "updateLogPath") %>
<%= hidden("operation", "") %>
<%= choice("organizationId", prop(form, "organizationId"), pairs((Map<?, ?>) request.getAttribute("organizationMap"))) %>
<%= choice("serverId", prop(form, "serverId"), pairs((Map<?, ?>) request.getAttribute("serverMap"))) %>
<p><input type="submit" value="updateLogPath"></p>
</form>
<form method="post" action="LogPath.do">
<%= hidden("methodToCall", "saveLogPath") %>
<%= field("number", "serverId", prop(form, "serverId")) %>
<%= area("params", "{\"msgLogPath\": \"\", \"owaLogPath\": \"\", \"failedOwaLogPath\": \"\"}") %>
<p><input type="submit" value="saveLogPath"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
