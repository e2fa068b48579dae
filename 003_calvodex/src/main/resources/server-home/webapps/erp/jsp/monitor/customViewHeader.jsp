<%-- The views of a monitoring report (Monitor getCustomViewHeader, getCustomViewUI): cvList, the category. The form saves a view (Monitor saveView). --%>
<% String pageTitle = "Monitoring report views"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<% String formAction = "/Monitor.do?methodToCall=saveView", formParams = new JSONObject().put("reportId", request.getAttribute("reportId")).put("catId", request.getAttribute("categoryId")).put("viewName", "").put("viewType", "").toString(), formSubmit = "saveView"; %>
<%@ include file="/jsp/reports/ParamsForm.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
