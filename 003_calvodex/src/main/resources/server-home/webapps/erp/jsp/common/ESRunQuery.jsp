<%-- The run-query page of /RestAPI/ESRunQuery: its settings (request attribute CONFIG), the form, and the result of an
     executed query (RESULT: QUERY, INDEX and ROWS or ERROR_MESSAGE). --%><%@ page contentType="text/html;charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Run Query</title></head>
<body>
<pre id="config"><%= request.getAttribute("CONFIG") %></pre>
<form method="post"><input type="hidden" name="EXECUTE" value="true">
<input name="INDEX"><textarea name="QUERY"></textarea><input type="submit" value="Execute"></form>
<% if (request.getAttribute("RESULT") != null) { %><pre id="result"><%= request.getAttribute("RESULT") %></pre><% } %>
</body></html>
