<%-- /PopupAction.do?methodToCall=getDataModelUIDesign (PopupAction, the forward named by the view model's TILE_NAME):
     the picker's objects as a table of its data model (IDataModel). --%>
<% String pageTitle = "summaryTableView"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
