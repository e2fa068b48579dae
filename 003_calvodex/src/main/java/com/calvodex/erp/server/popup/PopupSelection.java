/*
 * Loads a popup's configuration and exposes it as an object tree. init runs one joined query for
 * the popup id, reads the popup and selection rows, then builds one PopupTabObject per tab-mapping
 * row; each tab draws its filters and data models from the same DataObject. The lookup methods
 * walk tabs, filters and models in list order, and toJSONObject serialises the whole tree. init
 * must be called first, because until then popupDO is null and the tab list is empty.
 */
package com.calvodex.erp.server.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupSelection {
	/**
	 * These defaults stand until init reads the database.
	 */
	private Long popupId = 1L;
	private Long popupTypeId = 1L;
	private Long popupTabDesignTypeId;
	private Long popupScriptConfigId = 1L;
	private DataObject popupDO = null;
	private ArrayList popupTabs = null;
	private String buttonName = null;
	private boolean needsSummmary = false;

	public PopupSelection() {
		this.popupDO = null;
		this.popupTabs = new ArrayList();
	}

	/**
	 * Loads the whole popup tree, with tabs, filters, data models and menu mappings, in one query.
	 * Child objects later pick their rows from popupDO instead of querying again. Exceptions
	 * are printed and rethrown unchecked, so a partly loaded selection is not returned normally.
	 */
	public void init(Long popupId) {
		try {
			this.popupId = popupId;
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("ERPObjectPopup"));
			// Selects all columns so that every joined table's rows land in popupDO for later
			// filtering.
			query.addSelectColumn(new Column(null, "*"));
			// Left joins keep the popup row even when it has no tabs, filters, models or menus.
			// The tabs and the selection row join on POPUP_TYPE_ID, while each deeper table joins
			// its parent on the parent's id.
			query.addJoin(new Join("ERPObjectPopup", "ERPPopupTabMappping",
					new String[] { "POPUP_TYPE_ID" },
					new String[] { "POPUP_TYPE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("ERPObjectPopup", "ERPPopupSelection",
					new String[] { "POPUP_TYPE_ID" },
					new String[] { "POPUP_TYPE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("ERPPopupTabMappping",
					"ERPPopupAdvancedFilter",
					new String[] { "POPUP_TAB_ID" },
					new String[] { "POPUP_TAB_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("ERPPopupAdvancedFilter",
					"ERPFilterToViewModel",
					new String[] { "ADVANCED_FILTER_ID" },
					new String[] { "ADVANCED_FILTER_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("ERPFilterToViewModel",
					"ERPPopupMenuMapping",
					new String[] { "POPUP_DATA_MODEL_ID" },
					new String[] { "POPUP_DATA_MODEL_ID" }, Join.LEFT_JOIN));
			// comparison type 0: equality
			Criteria criteria = new Criteria(Column.getColumn("ERPObjectPopup",
					"POPUP_ID"), this.popupId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			this.popupDO = DataAccess.get(query);
			setPopupSelection();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private void setPopupButtonName(String buttonName) {
		this.buttonName = buttonName;
	}

	private void setPopupSelection() {
		try {
			// The first ERPObjectPopup and ERPPopupSelection rows supply the popup-level settings.
			Row r = popupDO.getRow("ERPObjectPopup");
			setPopupTypeId((Long) r.get("POPUP_TYPE_ID"));
			setPopupScriptConfigId((Long) r.get("POPUP_SCRIPT_CONFIG_ID"));
			r = popupDO.getRow("ERPPopupSelection");
			setPopupButtonName((String) r.get("BUTTON_NAME"));
			this.needsSummmary = (Boolean) r.get("NEEDS_SUMMARY");
			this.popupTabDesignTypeId = (Long) r.get("TAB_DESIGN_TYPE");
			setPopupTabs();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	private void setPopupTabs() {
		try {
			Iterator itr = popupDO.getRows("ERPPopupTabMappping");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				PopupTabObject popupTabObj = new PopupTabObject();
				// The tab is already in popupTabs while its own init runs.
				this.popupTabs.add(popupTabObj);
				popupTabObj.init(r, this);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	public PopupTabObject getPopupTab(Long tabId) {

		PopupTabObject popupTab = null;
		for (Iterator iterator = this.popupTabs.iterator(); iterator.hasNext();) {
			PopupTabObject tab = (PopupTabObject) iterator.next();
			// Ids are compared as int values; the result is null when no tab matches.
			if (tab.getTabId().intValue() == tabId.intValue()) {
				popupTab = tab;
				break;
			}
		}
		return popupTab;
	}

	/**
	 * Scans every tab's filter list for a filter with this id, and returns null if none matches.
	 */
	public AdvancedFilterObject getAFO(Long afoId) {
		AdvancedFilterObject afO = null;
		for (Iterator iterator = this.popupTabs.iterator(); iterator.hasNext();) {
			PopupTabObject tab = (PopupTabObject) iterator.next();
			for (Iterator iterator2 = tab.getAfoList().iterator(); iterator2
					.hasNext();) {
				AdvancedFilterObject afo = (AdvancedFilterObject) iterator2
						.next();
				if (afo.getAfoId().intValue() == (afoId.intValue())) {
					afO = afo;
					break;
				}
			}
		}
		return afO;
	}

	/**
	 * Searches tabs, then filters, then models, and returns the first model whose id matches as an
	 * int, or null.
	 */
	public PopupDataModel getPDM(Long pdmId) {
		PopupDataModel pdmObject = null;
		for (Iterator iterator = this.popupTabs.iterator(); iterator.hasNext();) {
			PopupTabObject tab = (PopupTabObject) iterator.next();
			for (Iterator iterator2 = tab.getAfoList().iterator(); iterator2
					.hasNext();) {
				AdvancedFilterObject afo = (AdvancedFilterObject) iterator2
						.next();
				for (Iterator iterator3 = afo.getPopupDataModelList()
						.iterator(); iterator3.hasNext();) {
					PopupDataModel pdm = (PopupDataModel) iterator3.next();
					if (pdm.getPopupDataModelId().intValue() == (pdmId
							.intValue())) {
						pdmObject = pdm;
						return pdmObject;
					}
				}
			}
		}
		return pdmObject;
	}

	/**
	 * Clients read these key names, including needsSummmary, so renaming one changes the JSON they
	 * receive; tabs are nested through their own toJSONObject.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("popupId", this.popupId);
			jsonObj.put("popupTypeId", this.popupTypeId);
			jsonObj.put("popupScriptConfigId", this.popupScriptConfigId);
			jsonObj.put("buttonName", this.buttonName);
			jsonObj.put("needsSummmary", this.needsSummmary);
			jsonObj.put("popupTabDesignTypeId", this.popupTabDesignTypeId);
			JSONArray popObjArray = new JSONArray();
			for (Iterator iterator = this.popupTabs.iterator(); iterator
					.hasNext();) {
				PopupTabObject popupTabObj = (PopupTabObject) iterator.next();
				popObjArray.put(popupTabObj.toJSONObject());
			}
			jsonObj.put("popupTabs", popObjArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	private void setPopupScriptConfigId(Long popupScriptConfigId) {
		this.popupScriptConfigId = popupScriptConfigId;
	}

	private void setPopupTypeId(Long popupTypeId) {
		this.popupTypeId = popupTypeId;
	}

	/**
	 * Shared with tabs, filters and data models, which read their rows from it instead of querying
	 * again.
	 */
	public DataObject getPopupDO() {
		return this.popupDO;
	}

	public ArrayList getPopupTabs() {
		return this.popupTabs;
	}

	public boolean isNeedSummary() {
		return this.needsSummmary;
	}

	public Long getTabDesign() {
		return popupTabDesignTypeId;
	}

}
