<%-- The embedded pages' outlet: GetURIResponse forwards a partner's isResource=/index.html here; the page holds the
     outlet the embedded report pages are drawn into. --%><%@ page contentType="text/html;charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Reports</title></head>
<body><div id="reportOutlet"></div></body></html>
