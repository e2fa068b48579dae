<%-- /ReportScheduler.do?methodToCall=createSchedule&reportCatType=Reports|O365, or editSchedule&scheduleID=N
     (ReportSchedulerAction, form reportSchedulerBean): a report schedule, new (action create) or to change (action
     update, scheduleId). reportInput says what the report takes: noInput, inputPeriodReport (a reporting period of the
     frequency: dailyPeriod ... onlyOncePeriod, custom with customInputFromDate and customInputToDate) or inputDateReport.
     reportChange (orgId, reportId) answers the report's inputs as JSON and keeps them for the schedule. --%>
<%@ page import="org.apache.struts.util.LabelValueBean,com.calvodex.erp.server.util.ReportSchedulerUtil,com.calvodex.erp.server.i18n.ResourceBundleMgr" %>
<% String pageTitle = "O365".equals(request.getAttribute("reportCatType")) ? "erp.admin.reportscheduling.heading_o365_schedule_report" : "erp.admin.reportScheduling.heading_schedule_report"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<%
	Object form = pageContext.findAttribute("reportSchedulerBean");
	String catType = request.getAttribute("reportCatType") == null ? "Reports" : String.valueOf(request.getAttribute("reportCatType"));
	Object orgId = prop(form, "organizationId");
	List<Object> orgChoices = new ArrayList<>();
	for (LabelValueBean o : ReportSchedulerUtil.getOrganizations()) { orgChoices.add(o.getValue()); orgChoices.add(o.getLabel()); }
	if (orgId == null && !orgChoices.isEmpty()) orgId = orgChoices.get(0);
	List<Object> reports = new ArrayList<>();
	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
	for (LabelValueBean category : ReportSchedulerUtil.getReportCategories(rb, catType)) {
		Map<String, Map<Long, String>> byGroup = ReportSchedulerUtil.getReports(rb, Long.parseLong(category.getValue()), orgId == null ? null : Long.valueOf(orgId.toString()));
		if (byGroup != null) for (Map<Long, String> group : byGroup.values()) group.forEach((id, name) -> { reports.add(id); reports.add(category.getLabel() + " / " + name); });
	}
	Object action = request.getAttribute("action") == null ? "create" : request.getAttribute("action");
%>
<form method="post" action="ReportScheduler.do">
<%= hidden("methodToCall", "createSchedule") %>
<%= hidden("action", action) %>
<%= hidden("reportCatType", catType) %>
<% if (request.getAttribute("scheduleId") != null) { %><%= hidden("scheduleId", request.getAttribute("scheduleId")) %><% } %>
<% if ("O365".equals(catType)) { %><%= field("number", "O365AccountId", request.getAttribute("O365AccountId")) %><% } %>
<%= choice("organizationId", orgId, orgChoices.toArray()) %>
<%= field("text", "scheduleName", prop(form, "scheduleName")) %>
<%= field("text", "scheduleDescription", prop(form, "scheduleDescription")) %>
<%= choice("reportId", prop(form, "reportId"), reports.toArray()) %>
<%= choice("reportInput", "noInput", "noInput", "noInput", "inputPeriodReport", "inputPeriodReport", "inputDateReport", "inputDateReport") %>
<%= choice("scheduleFrequency", prop(form, "scheduleFrequency"), "daily", "daily", "weekly", "weekly", "monthly", "monthly", "onlyOnce", "onlyOnce") %>
<%= field("number", "hours", prop(form, "hours")) %>
<%= field("number", "minutes", prop(form, "minutes")) %>
<%= field("text", "date", prop(form, "date")) %>
<%= field("text", "weekDay", prop(form, "weekDay")) %>
<%= field("text", "monthDay", prop(form, "monthDay")) %>
<%= field("text", "dailyPeriod", prop(form, "dailyPeriod")) %>
<%= field("text", "weeklyPeriod", prop(form, "weeklyPeriod")) %>
<%= field("text", "monthlyPeriod", prop(form, "monthlyPeriod")) %>
<%= field("text", "onlyOncePeriod", prop(form, "onlyOncePeriod")) %>
<%= field("text", "customInputFromDate", prop(form, "customInputFromDate")) %>
<%= field("text", "customInputToDate", prop(form, "customInputToDate")) %>
<%= choice("reportFormat", prop(form, "reportFormat"), "pdf", "pdf", "csv", "csv", "xls", "xls", "html", "html") %>
<%= field("text", "storagePath", prop(form, "storagePath") == null ? request.getAttribute("defaultStoragePath") : prop(form, "storagePath")) %>
<%= bool("emailNotification", prop(form, "emailNotification")) %>
<%= field("text", "mailAddress", prop(form, "mailAddress")) %>
<%= field("text", "mailSubject", prop(form, "mailSubject")) %>
<%= area("mailContent", prop(form, "mailContent")) %>
<%= choice("sendingOptions", prop(form, "sendingOptions"), "ATTACHMENT", "ATTACHMENT", "LINK", "LINK") %>
<%= bool("isZipFile", prop(form, "isZipFile")) %>
<p><input type="submit" value="<%= esc(action) %>"></p>
</form>
<form method="get" action="ReportScheduler.do">
<%= hidden("methodToCall", "reportChange") %>
<%= choice("orgId", orgId, orgChoices.toArray()) %>
<%= choice("reportId", prop(form, "reportId"), reports.toArray()) %>
<p><input type="submit" value="reportChange"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
