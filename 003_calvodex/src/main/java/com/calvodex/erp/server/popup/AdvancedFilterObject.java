/*
 * Holds one advanced filter of a popup tab. init copies the filter's columns from a row, then
 * builds the filter's PopupDataModel list from rows already loaded in the PopupSelection's shared
 * DataObject, so no new query runs. getPDM looks up one of those models by id, and toJSONObject
 * serialises the filter with its models nested. init must run before the lookups, because until
 * then the list is empty and the id is 0.
 */
package com.calvodex.erp.server.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedFilterObject {

	private Long 	advancedFilterId 		= 0L;
	private Integer objectTypeId 			= 1;
	private String  advancedFilterName 		= "";
	private Integer priority 				= 1;
	private boolean isDefaultSelected 		= false;
	private String  advancedFilterDesc 		= "";
	/**
	 * Raw list of PopupDataModel objects; it stays empty until init fills it.
	 */
	private ArrayList popupDataModelList 	= null;
	private String 	filterButtonName 		= null;
	
	public AdvancedFilterObject()
	{
		this.popupDataModelList=new ArrayList();
	}
	
	public void init(Row r, PopupSelection popupSelection)
	{
		// The casts assume the column types Long, String, Integer and Boolean; a mismatch throws
		// ClassCastException out of init.
		advancedFilterId 		= (Long)   r.get("ADVANCED_FILTER_ID");
		advancedFilterName 		= (String) r.get("ADVANCED_FILTER_NAME");
		priority 				= (Integer)r.get("PRIORITY");
		isDefaultSelected 		= (Boolean)r.get("IS_DEFAULT_SELECTED");
		objectTypeId 			= (Integer)r.get("OBJECT_TYPE_ID");
		filterButtonName        = (String) r.get("FILTER_BUTTON_NAME");
		// This must follow the id assignment, because the row filter below matches on
		// advancedFilterId.
		setPopupDataModelList(popupSelection);
	}
	
	private void setPopupDataModelList(PopupSelection popupSelection)
	{
		try
		{
			DataObject popupDO = popupSelection.getPopupDO();
			// comparison type 0: equality
			Iterator itr = popupDO.getRows("ERPFilterToViewModel",new Criteria(Column.getColumn("ERPFilterToViewModel","ADVANCED_FILTER_ID"), advancedFilterId,QueryConstants.EQUAL));
			// The list is replaced only after getRows succeeds, so on a DataAccessException the
			// previous list (empty on first init) is kept.
			this.popupDataModelList=new ArrayList();
			while(itr.hasNext())
			{
				Row r = (Row)itr.next();
				PopupDataModel pdm = new PopupDataModel();
				// Each child reads its own columns from the row and its menu mappings from the
				// same shared DataObject.
				pdm.init(r, popupSelection);
				this.popupDataModelList.add(pdm);
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
	}

	public PopupDataModel getPDM(Long pdmId)
	{
		PopupDataModel pdmObject = null;
		for (Iterator iterator = this.popupDataModelList.iterator(); iterator.hasNext();)
		{
			PopupDataModel pdm = (PopupDataModel) iterator.next();
			// Ids are compared as int values; the first match is returned, or null when no model
			// has that id.
			if(pdm.getPopupDataModelId().intValue()==(pdmId.intValue()))
			{
				pdmObject = pdm;
				break;
			}
		}
		return pdmObject;
	}
	
	public Object toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			// Name, priority and description are not written; each model is nested through its own
			// toJSONObject.
			jsonObj.put("objectTypeId", this.objectTypeId);
			jsonObj.put("isDefaultSelected",  this.isDefaultSelected);
			jsonObj.put("advancedFilterId",    this.advancedFilterId);
			jsonObj.put("filterButtonName", this.filterButtonName);
			JSONArray jsonAFArray = new JSONArray();
			for (Iterator iterator = this.popupDataModelList.iterator(); iterator.hasNext();) {
				PopupDataModel popupDataModel = (PopupDataModel) iterator.next();
				jsonAFArray.put(popupDataModel.toJSONObject());
			}
			jsonObj.put("popupDataModelList", jsonAFArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	
	public String getAfoName() 
	{
		return this.advancedFilterName;
	}

	public Long getAfoId() {
		return advancedFilterId;
	}


	public Integer getObjectTypeId() {
		
		return this.objectTypeId;
	}

	public Integer getPriority() {
		
		return this.priority;
	}

	public boolean getIsDefaultSelected()
	{
		return isDefaultSelected;
	}
	
	public String getAfoDesc(){
		return advancedFilterDesc;
	}

	public ArrayList getPopupDataModelList(){
		return popupDataModelList;
	}
}
