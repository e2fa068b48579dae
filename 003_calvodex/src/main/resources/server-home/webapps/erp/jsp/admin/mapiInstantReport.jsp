<%-- /Scheduler.do?methodToCall=loadServersForMapiTask (SchedulerAction): the servers an instant gathering can run on
     (objectMap) for organizationID, selectedTaskName and selection. The form runs it now (createMAPIInstantTask: orgId,
     task MAPI or OWA, serverIDs, and for OWA the logs' rangeDateType), answered as XML with the schedule id. --%>
<% String pageTitle = "mapiInstantReport"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<form method="post" action="Scheduler.do">
<%= hidden("methodToCall", "createMAPIInstantTask") %>
<%= hidden("orgId", request.getParameter("organizationID")) %>
<%= choice("task", "MAPI", "MAPI", "MAPI", "OWA", "OWA") %>
<%= field("text", "serverIDs", "") %>
<%= choice("rangeDateType", "Yesterday", "Yesterday", "Yesterday", "Today", "Today") %>
<p><input type="submit" value="createMAPIInstantTask"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
