/*
 * Contract for filling a table or tree data model from a popup request's parameters.
 */
package com.calvodex.erp.server.popup;

import com.calvodex.erp.server.popup.datamodel.DataModel;

public interface FillDataModel {

	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel iDataModel);
	public void fillTreeDataModel(PopupReqParams popupReqParams,DataModel iDataModel);

}
