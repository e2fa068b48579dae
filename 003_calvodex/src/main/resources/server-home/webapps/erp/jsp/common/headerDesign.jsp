<%-- /PopupAction.do?methodToCall=getPopupHeader (PopupAction, forward headerDesign): the header of an object picker for
     selectedTab; the picker's settings are getConfigData (JSON). --%>
<% String pageTitle = "headerDesign"; %>
<%@ include file="/jsp/common/Header.jspf" %>
<%@ include file="/jsp/common/Data.jspf" %>
<%@ include file="/jsp/common/Footer.jspf" %>
