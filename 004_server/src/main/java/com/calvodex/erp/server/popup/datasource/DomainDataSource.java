/*
 * Supplies the rows for a domain-selection popup from the Domains table, in two forms. The
 * fillTableDataModel path calls init to resolve the popup's data-model config from the shared
 * singleton. It then builds column metadata, a search criteria over the view columns, a count and
 * a paged, name-sorted query, and loads them into a PopupTableDataModel. getTableData takes a JSON
 * request instead, filters only on DOMAIN_NAME from a JSON search pattern, and returns counts,
 * localized headers and per-row cells as JSON. Both paths share getDomainCount and getDomain,
 * which always restrict to the organization's rows with ADMIN_STATUS true and DELETED false.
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
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainDataSource implements FillDataModel {

	/**
	 * Defaults to 1 until init replaces it with the request's data-model id.
	 */
	protected Long pdmId = 1L;
	/**
	 * Resolved in init; getCriteria and fillTableDataModel read its menu items, module name and
	 * selection mode, so init must run before either.
	 */
	protected PopupDataModel pdmObject = null;
	/**
	 * Kept so getCriteria can read the search text without taking the request as a parameter.
	 */
	protected PopupReqParams popupReqParams = null;

	/**
	 * Looks up the popup by id in the shared singleton, then the data model inside it by pdmId.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(this.pdmId);
	}

	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
	    // The cast sits outside the try, so a DataModel of another type fails with
	    // ClassCastException before init runs.
	    PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;

	    init(popupReqParams);
	    try {
	      Long cvId = PopupUtil.getCVId(this.pdmObject.getModuleName());
	      popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
	      ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
	      // Every column of the view is scanned, and each setter is called once per flagged
	      // column, in list order. A flag that is null fails on unboxing, which the catch rethrows
	      // unchecked.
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
	      // Null when search is not enabled or the search text is empty.
	      Criteria criteria = getCriteria(column);

	      popupReqParams.getLoginId();
	      // The count takes the same criteria as the page query, so the total reflects the
	      // filtered result rather than only the current page.
	      int count = getDomainCount(orgId, criteria);
	      DataObject dataObj = getDomain(orgId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);

	      // Rows are read under the same table name that getDomain queried.
	      popupTableModel.setTableDataWithDO(dataObj, "Domains");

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
	 * Builds a CONTAINS match of the search text, OR-ed across every view column using each map's
	 * TABLE_NAME and COLUMN_NAME. For example, text "ab" with columns A and B gives "A contains ab
	 * OR B contains ab". Returns null when SEARCH is not among the menu items, when the text is
	 * null or empty, or when an exception occurs, since that exception is only printed.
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

	          // crit is still null at this point, so the OR chain becomes the result on its own.
	          if (crit == null)
	            crit = columnSearchCriteria;
	          else {
	            crit = crit.and(columnSearchCriteria);
	          }
	        }
	        
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return crit;
	  }

	/**
	 * Counts the organization's admin-enabled, non-deleted rows, AND-ed with the caller's filter
	 * c. getDomain applies identical base conditions, so the count and the page agree.
	 */
	private int getDomainCount(Long organizationId, Criteria c) throws Exception
	  {
	    Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), organizationId, QueryConstants.EQUAL);
	    crit = crit.and(new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL));
	    crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
	    crit = crit.and(c);

	    return CommonUtil.getCount("Domains", crit);
	  }

	/**
	 * Fetches one page of DOMAIN_ID, DOMAIN_NAME and DOMAIN_NETBIOS_NAME, starting at startIndex
	 * and taking rangeValue rows.
	 */
	private DataObject getDomain(Long organizationId, int startIndex, int rangeValue, Criteria c) throws Exception
	  {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("Domains"));
	    Column domainId = Column.getColumn("Domains", "DOMAIN_ID");
	    Column domainName = Column.getColumn("Domains", "DOMAIN_NAME");
	    Column netbiosName = Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME");

	    Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), organizationId, QueryConstants.EQUAL);
	    crit = crit.and(new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL));
	    crit = crit.and(new Criteria(Column.getColumn("Domains", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
	    crit = crit.and(c);

	    // Ascending name order gives a fixed row order, so consecutive start indexes page through
	    // the same sequence.
	    sq.addSortColumn(new SortColumn("Domains", "DOMAIN_NAME", true));
	    sq.addSelectColumn(domainId);
	    sq.addSelectColumn(domainName);
	    sq.addSelectColumn(netbiosName);
	    sq.setCriteria(crit);

	    Range range = new Range(startIndex, rangeValue);
	    sq.setRange(range);

	    DataObject domainObj = CommonUtil.getPersistence().get(sq);
	    return domainObj;
	  }



	/**
	 * Reads moduleName, orgId, searchPattern, startValue and rangeValue from the JSON request. Any
	 * exception is only printed, and whatever was already put into retVal is returned, so the
	 * caller can receive a partial object.
	 */
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		
		
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		PopupTableDataModel popupTableModel=new PopupTableDataModel();
		
		try {
		      Long cvId = PopupUtil.getCVId((String) popupReqParams.get("moduleName"));
		      popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
		      PopupUtil.getTotalColumnList(cvId);
		      
		      // searchPattern is itself a JSON object string keyed by column name. A value that
		      // cannot be parsed leaves the empty object, so no filter is applied.
		      String searchPattern = popupReqParams.optString("searchPattern",null);
			  JSONObject searchpatterJsonObject = new JSONObject();
			  
				if(searchPattern!=null && !searchPattern.equalsIgnoreCase("")) {
					try {
					searchpatterJsonObject = new JSONObject((String)searchPattern);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				
		      ArrayList columns = popupTableModel.getColumnList();
		      Long orgId = popupReqParams.getLong("orgId");
		      Criteria criteria=null;
		      // totalCount is computed without the search filter, and count below is computed with
		      // it. For example, 120 domains of which 7 match the name give totalCount 120 and
		      // count 7.
		      int totalCount = getDomainCount(orgId, criteria);
		      retVal.put("totalCount", totalCount);

		      // Only a non-empty DOMAIN_NAME entry produces a filter.
		      if(searchpatterJsonObject!=null && searchpatterJsonObject.has("DOMAIN_NAME")&& !searchpatterJsonObject.optString("DOMAIN_NAME",null).equalsIgnoreCase("")) {
		    	  criteria = new Criteria(Column.getColumn("Domains","DOMAIN_NAME"), searchpatterJsonObject.optString("DOMAIN_NAME",null), QueryConstants.CONTAINS, false);
					
		      }
		      
		      int count = getDomainCount(orgId, criteria);
		      
		      retVal.put("count", count);
		      JSONArray columnArray = new JSONArray();
		      for(int i=0;i<columns.size();i++) {
		    	  JSONObject columnJsonObject=APIUtil.getInstance().mapToJSONObject((HashMap)columns.get(i));
		    	  JSONObject colJsonObject = new JSONObject();
		    	  // DISPLAY_NAME and COLUMN_ID are used as resource-bundle keys. A missing key
		    	  // makes getString throw, which ends the whole request through the catch.
		    	  colJsonObject.put("COLUMNNAME", rb.getString(columnJsonObject.optString("DISPLAY_NAME",null)));
		    	  colJsonObject.put("ID", rb.getString(columnJsonObject.optString("COLUMN_ID",null)));
		    	  // The first column gets 40% width and a search box pre-filled with the current
		    	  // DOMAIN_NAME pattern; every later column gets 55%.
		    	  colJsonObject.put("width", i <= 0 ? "40%" : "55%");
		    	  if(i <= 0) {
		          colJsonObject.put("SEARCH_ENABLED", true);
		          colJsonObject.put("SEARCH_COLUMN", "DOMAIN_NAME");
		          colJsonObject.put("SEARCH_VALUE",searchpatterJsonObject.optString("DOMAIN_NAME",""));
		    	  }
		    	  columnArray.put(colJsonObject);
		      }
		      retVal.put("columns", columnArray);
		      // The casts need startValue and rangeValue to be stored as Integer; a Long or a
		      // String throws ClassCastException.
		      DataObject dataObj = getDomain(orgId, (int)popupReqParams.get("startValue"), (int)popupReqParams.get("rangeValue"), criteria);
		      JSONArray domainList = new JSONArray();
		      // Each row's cells follow the view column order and are read by COLUMN_NAME. The
		      // name and Id fields carry DOMAIN_NAME and DOMAIN_ID for the selection.
		      for(Iterator it = dataObj.getRows("Domains");it.hasNext();) {
		    	  JSONObject domainObject=new JSONObject();
		    	  JSONArray columnValues = new JSONArray();
			      JSONObject column = new JSONObject();
		    	  Row r = (Row)it.next();
		    	  for(int i=0;i<columns.size();i++) {
			    	  JSONObject columnJsonObject=APIUtil.getInstance().mapToJSONObject((HashMap)columns.get(i));
			    	   column = new JSONObject();
				       column.put("columnId", columnJsonObject.get("COLUMN_ID"));
				       column.put("columnValue", r.get(columnJsonObject.optString("COLUMN_NAME",null)));
				       column.put("isData", true);
				       
				       // A value longer than 43 characters is flagged OVERFLOW and given a
				       // fixed-width CSS class. A 44-character name is flagged; a 43-character one
				       // is not.
				       if(column.opt("columnValue")!=null && column.optString("columnValue",null).length() > 43) {
				    	   column.put("OVERFLOW", true);
				    	   column.put("class", "erp-width-250");
				       }
				       columnValues.put(column);
			      }
			      domainObject.put("columnValues", columnValues);
			      domainObject.put("name", r.get("DOMAIN_NAME"));
			      domainObject.put("Id", r.get("DOMAIN_ID"));
			      domainList.put(domainObject);
		      }
		      retVal.put("tableData",domainList);
		    }
		    catch (Exception e)
		    {
		      e.printStackTrace();
		    }
		
		return retVal;
	}
	
}
