/*
 * Supplies distribution-group rows from the DistributionGroups table to a group-selection popup.
 * fillTableDataModel resolves config through init, searches the view columns, counts and pages the
 * rows, and fills a PopupTableDataModel. getTableData instead builds two fixed, localized columns
 * and filters by COMMON_NAME from a JSON pattern or from raw text. It returns counts and per-row
 * cells as JSON. Both paths go through getGroupsCount and getGroups, which restrict to the
 * organization's non-deleted rows.
 */
package com.calvodex.erp.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupDataModel;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDataSource implements FillDataModel {
	/**
	 * Defaults to 1 until init replaces it with the request's data-model id.
	 */
	protected Long pdmId = 1L;
	/**
	 * Resolved in init and read by getCriteria and fillTableDataModel, so init must come first.
	 */
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	/**
	 * Resolves the data model through the shared singleton by popup id, then by pdmId.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(this.pdmId);
	}

	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
	    // The cast is outside the try, so a wrong DataModel type throws ClassCastException
	    // directly.
	    PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;

	    init(popupReqParams);
	    try {
	      Long cvId = PopupUtil.getCVId(this.pdmObject.getModuleName());
	      popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
	      ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
	      // A null flag fails on unboxing, and the catch rethrows it as a RuntimeException.
	      for (int k = 0; k < totalColumn.size(); k++) {
	    	HashMap map = (HashMap) totalColumn.get(k);
	        Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
	        if (isUniqueColumn.booleanValue())
	        {
	          popupTableModel.setUniqueColumnMap(map);
	        }
	        Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
	        if (isUniqueDisplayColumn.booleanValue())
	        {
	          popupTableModel.setUniqueDisplayColumnMap(map);
	        }
	      }

	      ArrayList column = popupTableModel.getColumnList();
	      Long orgId = popupReqParams.getOrgId();
	      // Null unless SEARCH is enabled and search text is present.
	      Criteria criteria = getCriteria(column);

	      popupReqParams.getLoginId();
	      // Uses the same criteria as the page query, so the total matches the filtered rows.
	      int count = getGroupsCount(orgId, criteria);
	      DataObject dataObj = getGroups(orgId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);

	      popupTableModel.setTableDataWithDO(dataObj, "DistributionGroups");

	      popupTableModel.setTotalResultCount(count);
	      popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      throw new RuntimeException(e);
	    }
	  }

	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}
	
	/**
	 * ORs a CONTAINS match of the search text across every view column. It returns null when
	 * search is off, when the text is empty, or after a printed exception.
	 */
	protected Criteria getCriteria(ArrayList column) {
		Criteria crit = null ;
	    try
	    {
	      if (this.pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
	      {
	        Criteria columnSearchCriteria = null;
	        String searchText = this.popupReqParams.getSearchTxt();
	        if ((searchText != null) && (!(searchText.equals("")))) {
	          for (int index = 0; index < column.size(); ++index)
	          {
	            HashMap mapDetails = (HashMap) column.get(index);
	            if (columnSearchCriteria == null)
	            {
	              columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), 
	                (String) mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS, false);
	            }
	            else {
	              columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS, false));
	            }

	          }

	          // crit is still null here, so the OR chain alone becomes the result.
	          if (crit == null)
	            crit = columnSearchCriteria;
	          else {
	            crit = crit.and(columnSearchCriteria);
	          }
	        }
	       

	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return crit;
	  }
	
	/**
	 * Base conditions are ORG_ID and DELETED false only, with no admin-status condition. They are
	 * the same ones getGroups applies.
	 */
	private int getGroupsCount(Long organizationId, Criteria c) throws Exception
	  {
	    Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "ORG_ID"), organizationId, QueryConstants.EQUAL);
	    crit = crit.and(new Criteria(Column.getColumn("DistributionGroups", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
	    crit = crit.and(c);

	    return CommonUtil.getCount("DistributionGroups", crit);
	  }

	  /**
	   * Returns a page of DIST_GUID, COMMON_NAME and CANONICAL_NAME sorted ascending by
	   * COMMON_NAME, starting at startIndex for rangeValue rows.
	   */
	  private DataObject getGroups(Long organizationId, int startIndex, int rangeValue, Criteria c) throws Exception {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
	    Column groupId = Column.getColumn("DistributionGroups", "DIST_GUID");
	    Column groupName = Column.getColumn("DistributionGroups", "COMMON_NAME");
	    Column groupCanonicalName = Column.getColumn("DistributionGroups", "CANONICAL_NAME");

	    Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "ORG_ID"), organizationId, QueryConstants.EQUAL);
	    crit = crit.and(new Criteria(Column.getColumn("DistributionGroups", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
	    crit = crit.and(c);

	    sq.addSortColumn(new SortColumn("DistributionGroups", "COMMON_NAME", true));
	    sq.addSelectColumn(groupId);
	    sq.addSelectColumn(groupName);
	    sq.addSelectColumn(groupCanonicalName);
	    sq.setCriteria(crit);

	    Range range = new Range(startIndex, rangeValue);
	    sq.setRange(range);

	    DataObject domainObj = CommonUtil.getPersistence().get(sq);
	    return domainObj;
	  }

	/**
	 * Unlike fillTableDataModel, the columns here are fixed rather than read from a view.
	 * Exceptions are printed and then rethrown unchecked, so no partial result is returned.
	 */
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		try {
			// orgId is accepted as a String or an Integer. Any other type, such as a Long, leaves
			// it at 0, so the queries then match ORG_ID 0.
			Long orgId=0L;
			if(popupReqParams.get("orgId") instanceof String) {
				orgId = Long.parseLong((String)popupReqParams.get("orgId"));
			}
			else if(popupReqParams.get("orgId") instanceof Integer) {
				orgId = Long.valueOf((Integer)popupReqParams.get("orgId"));
			}
			JSONObject colName = new JSONObject();
			JSONArray colNames= new JSONArray();
			JSONObject searchpatterJsonObject = new JSONObject();
			String searchPattern = popupReqParams.optString("searchPattern",null);
				// A pattern that is not valid JSON leaves the empty object, and the raw-text
				// branch below may then use it.
				if(searchPattern!=null && !searchPattern.equalsIgnoreCase("")) {
		    	 	try {
					searchpatterJsonObject = new JSONObject((String)searchPattern);
		    	 	}
		    	 	catch(Exception e) {
		    	 		e.printStackTrace();
		    	 	}
				}
		    // The first column carries search controls pre-filled from the parsed COMMON_NAME. The
		    // second shows the canonical name without search.
		    colName.put("COLUMNNAME",rb.getString("erp.popup.common.header.groups_name"));
		    colName.put("ID", "groupName");
		    colName.put("width","40%");
		    colName.put("SEARCH_ENABLED",true);
			colName.put("SEARCH_COLUMN","COMMON_NAME");
			colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("COMMON_NAME",""));
		    colNames.put(colName);
		    colName = new JSONObject();
		    colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.canonical_name"));
		    colName.put("ID", "canonicalName");
		    colName.put("width","55%");
		    colNames.put(colName);
		    retVal.put("columns", colNames);
			Criteria criteria=null;
			// The comparison uses toString, so both "10" and 10 match. In that case, groups whose
			// MAIL_NICK_NAME equals "-1" are excluded from totalCount as well as count.
			if(popupReqParams.get("popupId") != null && popupReqParams.get("popupId").toString().equalsIgnoreCase("10")) {
			criteria = new Criteria(Column.getColumn("DistributionGroups", "MAIL_NICK_NAME"), "-1", QueryConstants.NOT_EQUAL);
			}
	      	int totalCount = getGroupsCount(orgId, criteria);
	      	retVal.put("totalCount", totalCount);
	      	
	      	// A non-empty searchPattern without the text COMMON_NAME is treated as plain search
	      	// text. For example, "sales", which fails JSON parsing above, adds "COMMON_NAME
	      	// contains sales". A pattern that mentions COMMON_NAME is left to the next block.
	      	if(searchPattern!=null && !searchPattern.contains("COMMON_NAME") &&(searchPattern!=null && !searchPattern.equals(""))) {
				Criteria searchCriteria = new Criteria(Column.getColumn("DistributionGroups", "COMMON_NAME"), searchPattern, QueryConstants.CONTAINS, false);
				criteria = (criteria != null) ? criteria.and(searchCriteria) : searchCriteria;
			}
	      
			// A non-empty COMMON_NAME from the parsed pattern is AND-ed onto any criteria already
			// built.
			if(searchpatterJsonObject!=null && searchpatterJsonObject.has("COMMON_NAME")&& !searchpatterJsonObject.optString("COMMON_NAME",null).equalsIgnoreCase(""))
			{
				if(criteria !=null) {
					criteria = criteria.and(new Criteria(Column.getColumn("DistributionGroups","COMMON_NAME"), searchpatterJsonObject.optString("COMMON_NAME",null), QueryConstants.CONTAINS, false));	
				}
				else {
					criteria = new Criteria(Column.getColumn("DistributionGroups","COMMON_NAME"), searchpatterJsonObject.optString("COMMON_NAME",null), QueryConstants.CONTAINS, false);
				}
			}
	      		// Counted after every filter, so count is at most totalCount.
	      		int count = getGroupsCount(orgId, criteria);
				retVal.put("count", count);
			
			// Both values must be stored as Integer, or the cast throws and the catch rethrows it.
			DataObject dataObj = getGroups(orgId, (int)popupReqParams.get("startValue"), (int)popupReqParams.get("rangeValue"), criteria);
			JSONArray groupsList = new JSONArray();
		    for(Iterator it = dataObj.getRows("DistributionGroups");it.hasNext();) {
		    	JSONObject object=new JSONObject();
		    	JSONArray columnValues = new JSONArray();
		    	JSONObject column = new JSONObject();
				Row r = (Row)it.next();
				column.put("columnId", "groupName");
				column.put("columnValue", r.get("COMMON_NAME"));
				// Common names longer than 33 characters get OVERFLOW with erp-width-200. For
				// example, 34 characters are flagged and 33 are not.
				if(r.get("COMMON_NAME")!=null && r.get("COMMON_NAME").toString().length() > 33) {
			    	   column.put("OVERFLOW",true);
			    	   column.put("class", "erp-width-200");
			       }
				column.put("isData", true);
				columnValues.put(column);
				column = new JSONObject();
				column.put("columnId", "canonicalName");
				column.put("columnValue", r.get("CANONICAL_NAME"));
				// Canonical names use a higher limit of 43 characters and the wider erp-width-290
				// class.
				if(r.get("CANONICAL_NAME")!=null && r.get("CANONICAL_NAME").toString().length() > 43) {
			    	   column.put("OVERFLOW", true);
			    	   column.put("class", "erp-width-290");
			       }
				column.put("isData", true);
				columnValues.put(column);
				object.put("columnValues", columnValues);
				// name carries CANONICAL_NAME and Id carries COMMON_NAME, so the selection key is
				// the common name, not DIST_GUID.
				object.put("name", r.get("CANONICAL_NAME"));
				object.put("Id", r.get("COMMON_NAME"));
				groupsList.put(object);
		    }
		    retVal.put("tableData",groupsList);		
		    }
		    catch (Exception e)
		    {
		      e.printStackTrace();
		      throw new RuntimeException(e);
		    }
		
		
		return retVal;
	}
}
