<%-- /personalisePage.do?methodToCall=chooseSkin (PersonalizeAction, forward personalise): the personalise tab
     (personaliseTab); its settings pages are ReportSettings and ServerSettings. --%>
<% String pageTitle = "personalise"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<ul>
<li><a href="personalisePage.do?methodToCall=showPersonalisePage&amp;selectedTile=ReportSettings">erp.admin.connection.heading_Report_settings</a></li>
<li><a href="personalisePage.do?methodToCall=showPersonalisePage&amp;selectedTile=ServerSettings">erp.admin.product.heading_product_settings</a></li>
</ul>
<%@ include file="/jsp/common/Footer.jspf" %>
