<%-- /personalisePage.do?methodToCall=showPersonalisePage&selectedTile=ReportSettings (PersonalizeAction): the report
     settings in personaliseForm (TIME_ZONE, DATEFORMAT, TIMEFORMAT, INACTIVE_PERIOD) and the internal mail domains
     (internalDomainList). methodToCall=personalise saves the time zone and formats (answered as a status text) or adds
     internal mail domains (internalMailDomainList). --%>
<% String pageTitle = "erp.admin.connection.heading_Report_settings"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<% Object form = pageContext.findAttribute("personaliseForm"); %>
<form method="post" action="personalisePage.do">
<%= hidden("methodToCall", "personalise") %><%= hidden("selectedTile", "ReportSettings") %>
<%= field("text", "timeZone", prop(form, "TIME_ZONE")) %>
<%= field("text", "dateFormat", prop(form, "DATEFORMAT")) %>
<%= field("text", "timeFormat", prop(form, "TIMEFORMAT")) %>
<%= field("number", "inactivePeriod", prop(form, "INACTIVE_PERIOD")) %>
<p><input type="submit" value="personalise"></p>
</form>
<form method="post" action="personalisePage.do">
<%= hidden("methodToCall", "personalise") %><%= hidden("selectedTile", "ReportSettings") %>
<%= field("text", "internalMailDomainList", "") %>
<p><input type="submit" value="personalise"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
