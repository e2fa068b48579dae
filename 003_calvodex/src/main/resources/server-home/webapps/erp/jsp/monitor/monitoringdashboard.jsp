<%-- A monitoring dashboard (Monitor getDashBoard): the layout, its tab, the report it shows, the time range and object asked; then each widget of the tab, as the layout loads it (DashboardHandler.loadComponent). --%>
<% String pageTitle = "Monitoring dashboard"; %>
<% pageContext.setAttribute("sessionData", new String[] {"orgId"}); %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%
	Object tabId = request.getAttribute("tabId");
	JSONArray rows = tabId == null ? new JSONArray() : new com.calvodex.ads.fw.layout.LayoutBean(request).getTabContainerDetails((Long) tabId, null).getJSONArray("DATA");
	for (int i = 0; i < rows.length(); i++) for (int j = 0; j < rows.getJSONArray(i).length(); j++) {
		JSONObject c = rows.getJSONArray(i).getJSONObject(j);
		JSONObject p = new JSONObject().put("containerId", String.valueOf(c.get("CONTAINER_ID")));
		p.put("timeduration", request.getAttribute("duration") != null ? request.getAttribute("duration") : "today"); // the period asked, else today's
		if (request.getAttribute("objectId") != null) p.put("objectId", request.getAttribute("objectId"));
		request.removeAttribute("COMPONENT_MODEL");
		com.calvodex.erp.client.ember.api.home.DashboardHandler.loadComponent(p, request, response);
%>
<h2><%= esc(c.opt("CONTAINER_NAME")) %></h2>
<%= show(request.getAttribute("COMPONENT_MODEL"), 0) %>
<%
	}
%>
<%@ include file="/jsp/common/Footer.jspf" %>
