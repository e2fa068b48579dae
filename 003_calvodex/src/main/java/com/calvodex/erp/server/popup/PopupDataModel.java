/*
 * Describes one view model offered under an advanced filter. init copies its columns from an
 * ERPFilterToViewModel row and collects its menu ids from the ERPPopupMenuMapping rows in the
 * PopupSelection's shared DataObject. The constructor's defaults remain for any field that init
 * does not reach. toJSONObject turns the model into the shape the client reads, with the menu ids
 * as an array.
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

public class PopupDataModel {

	
	private Long	popupDataModelId				;
	private Integer viewModelId             		;
	private Integer priority                		;
	private boolean isDefaultSelected       		;
	private Integer isSingleOrMultiple      		;
	private ArrayList menuItemList          		;
	private String viewModelName            	    ;
	private String viewModelImage       	        ;
	private String moduleName               	   	= "";
	private Long   advancedFilterId         	    ;
	/**
	 * Sent to the client as a JSON string rather than a nested object: start 1, end 10, page sizes
	 * 10, 25, 50 and 100, and an empty url.
	 */
	private String rangeNavigationConfig    		= "{\"start\":1,\"end\":10,\"rangeList\":[10,25,50,100],\"url\":\"\"}";
	
	public PopupDataModel()
	{
		// These defaults stand until init overwrites them: 1 for the ids and for
		// single-or-multiple, false for default selection.
		this.advancedFilterId	= 1L;
		this.popupDataModelId	= 1L;
		this.viewModelId 		= 1;
		this.viewModelName		= null;
		this.priority 			= 1;
		this.isDefaultSelected 	= false;
		this.isSingleOrMultiple	= 1;
		this.menuItemList		= new ArrayList();
		this.viewModelImage     =   null;
	}
	
	public void init(Row r, PopupSelection popupSelection)
	{
		// Any exception stops the remaining assignments and is only printed. For example, a failed
		// cast on VIEW_MODEL_ID leaves the name, priority and every later field at their defaults.
		try{
			
			this.advancedFilterId      = (Long)   r.get("ADVANCED_FILTER_ID");
			this.popupDataModelId	   = (Long)   r.get("POPUP_DATA_MODEL_ID");
			this.viewModelId 		   = (Integer)r.get("VIEW_MODEL_ID");
			this.viewModelName		   = (String) r.get("VIEW_MODEL_NAME");
			this.priority 			   = (Integer)r.get("PRIORITY");
			this.isDefaultSelected 	   = (Boolean)r.get("IS_DEFAULT_SELECTED");
			this.isSingleOrMultiple	   = (Integer)r.get("IS_SINGLE_OR_MULTIPLE");
			// Runs after popupDataModelId is set, because the menu rows are filtered on it.
			setMenuList(popupSelection);
			this.moduleName			   = (String)r.get("MODULE_NAME");
			this.viewModelImage        = (String)r.get("VIEW_MODEL_IMAGE");
			setRangeNavigationConfig();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void setMenuList(PopupSelection popupSelection)
	{
		try
		{
			DataObject popupDO = popupSelection.getPopupDO();
			// comparison type 0: equality
			Iterator itr = popupDO.getRows("ERPPopupMenuMapping",new Criteria(Column.getColumn("ERPPopupMenuMapping","POPUP_DATA_MODEL_ID"), popupDataModelId,QueryConstants.EQUAL));
			// Reset only after getRows succeeds, so a repeated init does not pile up menu ids; on
			// a DataAccessException the earlier list stays.
			this.menuItemList=new ArrayList();
			while(itr.hasNext())
			{
				Row r = (Row)itr.next();
				// Each mapping row contributes one Integer menu id, in row order; duplicates are
				// kept.
				this.menuItemList.add((Integer)r.get("POPUP_MENU_ID"));
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
	}
	
	private void setRangeNavigationConfig(){
	}
	
	public Object toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			// moduleName and viewModelImage are not included; menu ids are copied one by one into
			// a new JSONArray.
			jsonObj.put("advancedFilterId", this.getAfoId());
			jsonObj.put("popupDataModelId", this.popupDataModelId);
			jsonObj.put("viewModelId", this.viewModelId);
			jsonObj.put("priority", this.priority);
			jsonObj.put("isDefaultSelected", this.isDefaultSelected);
			jsonObj.put("isSingleOrMultiple", this.isSingleOrMultiple);
			jsonObj.put("viewModelName", this.viewModelName);
			JSONArray jsonAFArray = new JSONArray();
			for (Iterator iterator = this.menuItemList.iterator(); iterator.hasNext();) {
				Integer menuItem = (Integer)iterator.next();
				jsonAFArray.put(menuItem);
			}
			jsonObj.put("menuItemList", jsonAFArray);
			jsonObj.put("rangeNavigationConfig", this.rangeNavigationConfig);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	

	public Long getAfoId() {
		return advancedFilterId;
	}
	
	public Long getPopupDataModelId()
	{
		return popupDataModelId;
	}
	
	public Integer getViewModelId()
	{
		return viewModelId;
	}
	
	public Integer getPriority()
	{
		return priority;
	}
	
	public boolean isDefaultSelected()
	{
		return isDefaultSelected;
	}
	
	public Integer getIsSingleOrMultiple()
	{
		return isSingleOrMultiple;
	}
	
	public ArrayList getMenuItemList()
	{
		return this.menuItemList;
	}

    public String getModuleName(){
    	return this.moduleName;
    }
    
    public String getViewModelName(){
    	return this.viewModelName;
    }
    
    public String getViewModelImage(){
    	return this.viewModelImage;
    }
	
}
