<%-- /PopupAction.do?methodToCall=getDataModelUIDesign (PopupAction, the forward named by the view model's TILE_NAME):
     the picker's summary header and its data model (IDataModel). --%>
<% String pageTitle = "summaryViewHeader"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
