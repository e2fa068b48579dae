<% String pageTitle = "audit/create"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%-- saveMonitor reads params: monitorName, categoryId, orgId, selectedActions (the category's default actions, ^-separated), taskschedule and, when modifying, monitorId --%>
<%
	Map<?, ?> monitor = request.getAttribute("monitorMap") instanceof Map ? (Map<?, ?>) request.getAttribute("monitorMap") : new HashMap<Object, Object>();
	JSONObject saved = new JSONObject().put("monitorName", monitor.get("REPORT_NAME") == null ? "" : monitor.get("REPORT_NAME"))
		.put("categoryId", monitor.get("audCatId") == null ? "" : monitor.get("audCatId"))
		.put("orgId", monitor.get("ORG_ID") != null ? monitor.get("ORG_ID") : request.getParameter("orgId") != null ? request.getParameter("orgId") : session.getAttribute("orgId"));
	if ("modify".equals(monitor.get("operation"))) saved.put("monitorId", request.getParameter("monitorId"));
	StringBuilder actions = new StringBuilder();
	if (monitor.get("availableActionsList") != null) for (Object a : (List<?>) monitor.get("availableActionsList")) if (Boolean.TRUE.equals(((Map<?, ?>) a).get("IS_DEFAULT"))) actions.append(actions.length() > 0 ? "^" : "").append(((Map<?, ?>) a).get("ACTION_ID"));
	if (actions.length() > 0) saved.put("selectedActions", actions.toString());
	String formAction = "/MonitorAction.do", formSubmit = "saveMonitor";
	String[][] formFields = {{"methodToCall", "saveMonitor", "hidden"}, {"selectedTab", request.getParameter("selectedTab"), "hidden"}, {"params", saved.toString(), "textarea"}};
%>
<%@ include file="/jsp/audit/Form.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
