/*
 * Contract for popup data sources that fill table or tree data models from request parameters, or
 * return table data as JSON.
 */
package com.calvodex.erp.server.popup;

import com.calvodex.erp.server.popup.datamodel.DataModel;

import org.json.JSONObject;

public interface FillDataModel {
	public void fillTableDataModel(PopupReqParams ppParams, DataModel model);
	public void fillTreeDataModel(PopupReqParams ppParams, DataModel model);
	public JSONObject getTableData(final JSONObject requestData);
}
