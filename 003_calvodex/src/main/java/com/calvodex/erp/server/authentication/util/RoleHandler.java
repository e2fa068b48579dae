/*
 * Builds the list of tabs a role may see by fetching its role, tab-mapping and tab rows and
 * ordering the tab rows by their PRIORITY column. Each tab becomes a small map of its name, a
 * display name looked up in the resource bundle, and its URL.
 */
package com.calvodex.erp.server.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class RoleHandler {

	/**
	 * Returns the tabs mapped to the given role, ordered by their priority.
	 */
	public static List<Map<String, Object>> getAvailableTabs(ResourceBundle resourceBundle, String roleName) {
		List<Map<String, Object>> availableTabs = new ArrayList<Map<String, Object>>();
		try {
			// The role is matched on the NAME column of AaaRole, and the rows of all three tables
			// come back in one DataObject.
			Criteria c = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL, false);
			List<String> tableList = new ArrayList<String>();
			tableList.add("AaaRole");
			tableList.add("RoleTabMapping");
			tableList.add("ERPTabs");
			List<String> leftJoinList = new ArrayList<String>();
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, leftJoinList, c);
			// Keyed by PRIORITY, so iteration is in ascending priority: tabs with priorities 3, 1
			// and 2 come out in the order 1, 2, 3. Two tabs with the same priority keep only the
			// later one.
			TreeMap<Integer, Map<String, Object>> hashMap = new TreeMap<Integer, Map<String, Object>>();
			Iterator<Row> it = dataObject.getRows("ERPTabs");
			while (it.hasNext()) {
				Row tabRow = it.next();
				Map<String, Object> tabDetails = new HashMap<String, Object>();
				tabDetails.put("TAB_NAME", tabRow.get("TAB_NAME"));
				// A display-name key missing from the bundle throws, and the catch then returns
				// the list still empty, because it is only filled after this loop.
				tabDetails.put("TAB_DISPLAY_NAME", resourceBundle.getString((String) tabRow.get("TAB_DISPLAY_NAME")));
				tabDetails.put("TAB_URL", tabRow.get("TAB_URL"));
				hashMap.put((Integer) tabRow.get("PRIORITY"), tabDetails);
			}
			for (Iterator iterator = hashMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry mEntry = (Map.Entry) iterator.next();
				availableTabs.add((Map<String, Object>) mEntry.getValue());
			}
		} catch (Exception e) {
			// Any failure is logged and the list gathered so far is returned, so callers get an
			// empty list rather than an exception.
			EmpUtil.emplog(3, e.getMessage());
		}
		return availableTabs;
	}

}
