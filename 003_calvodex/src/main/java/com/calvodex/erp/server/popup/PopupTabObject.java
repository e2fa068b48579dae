/*
 * Holds one popup tab, filled from a database Row, together with the advanced filters that belong
 * to it. init copies the tab columns and then builds an AdvancedFilterObject for each filter row
 * in the PopupSelection's DataObject that has this tab's id. toJSONObject serialises the tab and
 * its filters.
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

public class PopupTabObject {

	/**
	 * These defaults stay in place until init overwrites them from the row.
	 */
	private Long     tabId               = 0l;
	private Integer objectTypeId         = 1;
	private String   popupTabName        = "";
	private Integer  priority            = 1;
	private boolean  isDefaultSelected   = false;
	/**
	 * init never sets this, so getTabDesc returns an empty string.
	 */
	private String   popupTabDesc        = "";
	
	private ArrayList advancedFilterObjectList = new ArrayList();

	/**
	 * tabId must be set before setAdvancedFilterList runs, because the filter criteria use it. A
	 * null IS_DEFAULT_SELECTED throws on unboxing to boolean.
	 */
	public void init ( Row r, PopupSelection popupSelection) {
		tabId = (java.lang.Long) r.get ("POPUP_TAB_ID");
		popupTabName = (java.lang.String) r.get ("POPUP_TAB_NAME");
		priority = (java.lang.Integer) r.get ("PRIORITY");
		objectTypeId = (java.lang.Integer) r.get ("OBJECT_TYPE_ID");
		isDefaultSelected = (java.lang.Boolean) r.get ("IS_DEFAULT_SELECTED");
		setAdvancedFilterList (popupSelection);
	}
	
	private void setAdvancedFilterList ( PopupSelection popupSelection ) {
		try {
			DataObject popupDO = popupSelection.getPopupDO();
			// Picks only the rows of the popup's DataObject whose POPUP_TAB_ID equals this tab's
			// id.
			Iterator itr = popupDO.getRows ( "ERPPopupAdvancedFilter", new Criteria ( Column.getColumn( "ERPPopupAdvancedFilter", "POPUP_TAB_ID" ) , tabId, QueryConstants.EQUAL ) );
			// The list is replaced, not appended to, so calling init again does not add duplicate
			// filters. If an exception occurs, filters read before it stay in the list.
			advancedFilterObjectList = new ArrayList();
			while ( itr.hasNext() ) {
				Row r = (Row) itr.next();
				AdvancedFilterObject afo = new AdvancedFilterObject();
				afo.init ( r, popupSelection );
				advancedFilterObjectList.add ( afo );
			}
		} catch ( DataAccessException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the list in order and returns the first filter whose id has the same int value as
	 * afoId. Returns null when no filter matches.
	 */
	public AdvancedFilterObject getAFO ( Long afoId ) {
		AdvancedFilterObject afO = null;
		for ( Iterator iterator = advancedFilterObjectList.iterator(); iterator.hasNext(); ) {
			AdvancedFilterObject afo = (AdvancedFilterObject) iterator.next();
			if ( afo.getAfoId().intValue() == afoId.intValue() ) {
				afO = afo;
				break;
			}
		}
		return afO;
	}
	
	/**
	 * The JSON holds only objectTypeId, isDefaultSelected, tabId and the filter array. Name,
	 * priority and description are left out, and filters appear in list order.
	 */
	public Object toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		AdvancedFilterObject advancedFO;
		try {
			jsonObj.put("objectTypeId", objectTypeId );
			jsonObj.put("isDefaultSelected", isDefaultSelected );
			jsonObj.put("tabId", tabId );

			//add the advanced filter list for the tab
			JSONArray jsonAFArray = new JSONArray();
			for ( Iterator iterator = advancedFilterObjectList.iterator(); iterator.hasNext(); ) {
				advancedFO = (AdvancedFilterObject) iterator.next();
				jsonAFArray.put ( advancedFO.toJSONObject() );
			}
			jsonObj.put("advancedFilterObjectList", jsonAFArray );
		} catch ( JSONException e ) {
			// If a put fails, the object built up to that point is still returned.
			e.printStackTrace();
		}
		return jsonObj;
	}

	public String getTabName() {
		return popupTabName;
	}

	public Long getTabId() {
		return tabId;
	}

	public Integer getObjectTypeId() {
		return objectTypeId;
	}

	public Integer getPriority() {
		return priority;
	}

	public boolean getIsDefaultSelected() {
		return isDefaultSelected;
	}

	public String getTabDesc () {
		return popupTabDesc;
	}

	/**
	 * Returns the live list, so changes a caller makes to it show up in this tab.
	 */
	public ArrayList getAfoList() {
		return this.advancedFilterObjectList;
	}

}
