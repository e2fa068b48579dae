<%-- /personalisePage.do?methodToCall=showPersonalisePage&selectedTile=ServerSettings (PersonalizeAction): the server
     settings in personaliseForm (session expiry, theme, ports, HTTPS, log level, usage statistics). methodToCall=personalise
     saves them and shows this page again with the outcome. --%>
<%@ page import="org.apache.struts.util.LabelValueBean" %>
<% String pageTitle = "erp.admin.product.heading_product_settings"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Form.jspf" %>
<%
	Object form = pageContext.findAttribute("personaliseForm");
	List<Object> times = new ArrayList<>();
	Object timeList = prop(form, "times");
	if (timeList instanceof List) for (Object t : (List<?>) timeList) { times.add(((LabelValueBean) t).getValue()); times.add(((LabelValueBean) t).getLabel()); }
%>
<form method="post" action="personalisePage.do">
<%= hidden("methodToCall", "personalise") %><%= hidden("selectedTile", "ServerSettings") %>
<%= choice("SESSION_EXPIRY_TIME", prop(form, "SESSION_EXPIRY_TIME"), times.toArray()) %>
<%= field("text", "THEME", prop(form, "THEME")) %>
<%= field("number", "PORT_NUMBER", prop(form, "PORT_NUMBER")) %>
<%= bool("ENABLE_HTTPS", prop(form, "ENABLE_HTTPS")) %>
<%= field("number", "HTTPS_PORT_NUMBER", prop(form, "HTTPS_PORT_NUMBER")) %>
<%= field("text", "LOG_LEVEL", prop(form, "LOG_LEVEL")) %>
<%= field("text", "USAGE_STATS", prop(form, "USAGE_STATS")) %>
<p><input type="submit" value="personalise"></p>
</form>
<%@ include file="/jsp/common/Footer.jspf" %>
