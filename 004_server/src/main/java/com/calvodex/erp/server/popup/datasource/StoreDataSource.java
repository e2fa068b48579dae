/*
 * Loads stores from the PrivateStores table for a selection popup, either into a
 * PopupTableDataModel or as a JSON payload. Both paths start from getCriteria's search filter, add
 * an organization filter and, for a non-zero category id, a filter on the server ids supported by
 * that category. getStoreCount and getStore then add the not-deleted, optional single-server and
 * admin-enabled-server conditions before querying. getCriteria reads pdmObject and popupReqParams,
 * which only init sets, so fillTableDataModel calls init before anything else.
 */
package com.calvodex.erp.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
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
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreDataSource implements FillDataModel{

		/**
		 * Holds 1 until init replaces it with the request's data model id.
		 */
		protected Long pdmId = new Long(1);
		
		/**
		 * Looked up by init; supplies the module name, the menu items that enable search, and the
		 * single or multiple selection mode.
		 */
		protected PopupDataModel pdmObject = null;
		
		protected PopupReqParams popupReqParams = null;

		public void init(PopupReqParams popupReqParams){
		
			this.popupReqParams = popupReqParams;
			
			this.pdmId = popupReqParams.getPDMId();
		
			// Finds the popup selection by the request's popup id, then the data model within it
			// by pdmId.
			this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(this.pdmId);
							
		}
		
	    @Override
	    public void fillTableDataModel(PopupReqParams popupReqParams,DataModel iDataModel){
	    	
			// The cast sits outside the try, so a DataModel of another type fails here with a
			// ClassCastException rather than the wrapped RuntimeException below.
			PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
	    	init(popupReqParams);
	    	try{   		    		
				Long categoryId = popupReqParams.getCategoryId();
				// The custom view id found from the module name decides which columns are shown
				// and which columns a search text is matched against.
				Long cvId = PopupUtil.getCVId(this.pdmObject.getModuleName());
				popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
				ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
				// Each column map flagged as the unique value column or the unique display column
				// is handed to the table model for those roles.
				for(int k = 0;k < totalColumn.size(); k++ ){
					HashMap map = (HashMap)totalColumn.get(k);
					Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
					if(isUniqueColumn){
					   popupTableModel.setUniqueColumnMap(map); 
					}
					Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplayColumn){
					   popupTableModel.setUniqueDisplayColumnMap(map); 
					}
				}
				ArrayList column = popupTableModel.getColumnList();
				popupReqParams.getDomainName();
				Long orgId = popupReqParams.getOrgId();
				Long serverId =  popupReqParams.getServerId(); 
				// Null when search is off or no search text was given; the organization filter is
				// then the whole criteria.
				Criteria criteria = getCriteria( column);
				Criteria audOrgIdCriteria = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), orgId,QueryConstants.EQUAL);
				if(criteria == null){
				   criteria = audOrgIdCriteria;	
				}
				else{
				   criteria = criteria.and(audOrgIdCriteria);
				}
				
				popupReqParams.getLoginId();
				// A category id of 0 means no category, so the server list is not narrowed.
				if(categoryId != 0){
					List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
					Long[] longArray = new Long[serverIds.size()];
					// Restricts stores to the servers whose version the category supports, through
					// an IN test on SERVER_ID.
					Criteria audMailbxCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),serverIds.toArray( longArray ) ,QueryConstants.IN);
					if(criteria == null){
					   criteria = audMailbxCriteria;	
					}
					else{
					   criteria = criteria.and(audMailbxCriteria);
					}
				}				
			    // The count and the page share one criteria, so the total result count matches the
			    // rows that are paged through.
			    int count = getStoreCount(serverId,criteria);
				DataObject dataObj = getStore( serverId,popupReqParams.getStartingIndex(), popupReqParams.getRange(),criteria);
				popupTableModel.setTableDataWithDO(dataObj,"PrivateStores");
			    popupTableModel.setTotalResultCount(count);
			    popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
				}catch(Exception e){
					e.printStackTrace();
					throw new RuntimeException(e);
				}
				
	     }
	    /**
	     * Tree filling is a no-op for stores.
	     */
	    @Override
		public void fillTreeDataModel(PopupReqParams popupreqparams,
				DataModel idataModel) {
			
			
		}
	    /**
	     * Builds one CONTAINS test per view column on the search text and joins them with OR. For
	     * text "db" over the name and path columns, this gives name CONTAINS db OR path CONTAINS
	     * db. Returns null when the SEARCH menu item is absent or the text is empty. On an
	     * exception it prints the trace and returns null, because crit is only assigned after the
	     * loop.
	     */
	    protected Criteria getCriteria(ArrayList column){
	    	Criteria crit = null;
			   try{
				if(this.pdmObject!= null && this.pdmObject.getMenuItemList() != null && this.pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){
				   Criteria columnSearchCriteria = null;
			       String searchText = popupReqParams.getSearchTxt();
				   if(searchText != null && !searchText.equals("") ){
					   for(int index=0;index < column.size();index++ ){
						   HashMap mapDetails =  (HashMap)column.get(index);
						   if(columnSearchCriteria == null){
						        columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.CONTAINS,false);
						   }
						   else{
							   columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.CONTAINS,false));
						   } 
					   }
					   if(crit == null){
						   crit = columnSearchCriteria;
					   }
					   else{
					       crit = crit.and(columnSearchCriteria);
					   }
				   }
				   
				} 
			   }catch(Exception e){
				  e.printStackTrace();
			   }
			   return crit;
	    }
		
        /**
         * Counts non-deleted stores on admin-enabled servers, optionally on one server, further
         * narrowed by c. Errors are printed and rethrown.
         */
        public static int getStoreCount(Long serverId,Criteria c) throws Exception {
		   RelationalAPI relationalAPI = null;
		   Connection connection = null;
		   DataSet dataSet = null;
           Integer count = 0;
           try
           {
              SelectQuery sq = new SelectQueryImpl(Table.getTable("PrivateStores"));
              // A column named "*" with count() selects COUNT(*) over the filtered join.
              Column countColumn = Column.getColumn(null, "*");
              Criteria crit = null;
              crit = new Criteria(Column.getColumn("PrivateStores", "DELETED"),false,QueryConstants.EQUAL);
              if(serverId != null){
                crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverId, QueryConstants.EQUAL));
              }
              crit = crit.and(c);
              // only stores of admin-enabled servers
              Criteria joinCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
              // The inner join drops any store whose SERVER_ID has no Servers row, so the
              // ADMIN_ENABLED test can apply.
              Join join1 = new Join("PrivateStores","Servers",joinCriteria,Join.INNER_JOIN);
              sq.addJoin(join1);
              Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true, QueryConstants.EQUAL);
              crit = crit.and(adminCriteria);
              sq.addSelectColumn(countColumn.count());
              sq.setCriteria(crit);
              relationalAPI = RelationalAPI.getInstance();
              connection = relationalAPI.getConnection();
              dataSet = relationalAPI.executeQuery(sq,connection);
		      // The COUNT query yields a single row whose first column is the total; if no row
		      // comes back, count stays 0.
		      while (dataSet.next()) {
		         count = (Integer)dataSet.getValue(1);
		      }
		   }
		   catch(Exception e){
			   e.printStackTrace();
			   throw e;
		   }
		   finally
		   {
		     // Runs on success and on failure, so the data set and the pooled connection are
		     // released either way.
		     DBUtil.safeClose(dataSet,connection);
		   }
	      return count;
      }
        
       /**
        * Returns one page of stores with the same filters as getStoreCount, so page and count
        * agree. It selects only the id, name and EDB_PATH columns and takes up to rangeValue rows
        * starting at startIndex. Unlike getStoreCount, it lets exceptions pass without printing
        * them.
        */
       public static DataObject getStore(Long serverId,int startIndex, int rangeValue, Criteria c)throws Exception
	   {
	     SelectQuery sq = new SelectQueryImpl(Table.getTable("PrivateStores"));
	     Criteria crit = null;
	    
	     crit = new Criteria(Column.getColumn("PrivateStores", "DELETED"),false,QueryConstants.EQUAL);
	     if(serverId != null){
	   	  crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverId, QueryConstants.EQUAL));
	     }
	     crit = crit.and(c);
	     // only stores of admin-enabled servers
            Criteria joinCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("PrivateStores","Servers",joinCriteria,Join.INNER_JOIN);
            sq.addJoin(join1);
            Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true, QueryConstants.EQUAL);
            crit = crit.and(adminCriteria);
	     // Orders by store name, with true asking for ascending order, so paging through ranges
	     // gives a stable sequence.
	     sq.addSortColumn(new SortColumn("PrivateStores","PRIVATE_STORE_NAME",true));
	     sq.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"));
	     sq.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"));
	     sq.addSelectColumn(Column.getColumn("PrivateStores", "EDB_PATH"));
	     sq.setCriteria(crit);
	     Range range = new Range(startIndex,rangeValue);
	     sq.setRange(range);
	     // The returned DataObject holds the rows under the PrivateStores table name, which is how
	     // the callers read them back.
	     DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
	     return mailboxObj;
	   }
        
        
        @Override
        public JSONObject getTableData(JSONObject popupReqParams) {
 		   ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
 		   JSONObject retVal = new JSONObject();
 		   PopupTableDataModel popupTableModel = new PopupTableDataModel();
 		   try {
 			   // An absent catId becomes 0, which skips the category filter below.
 			   Long categoryId = popupReqParams.has("catId") ? popupReqParams.getLong("catId") : 0;
 			   Long cvId = PopupUtil.getCVId((String) popupReqParams.get("moduleName"));
 			   popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
 			   PopupUtil.getTotalColumnList(cvId);
 			   ArrayList column = popupTableModel.getColumnList();
 			   Long orgId = popupReqParams.getLong("orgId");
 			   // searchPattern is itself a JSON string keyed by column name, such as
 			   // {"PRIVATE_STORE_NAME":"mail"}. If it fails to parse, the empty object is kept and
 			   // no name filter is applied.
 			   String searchPattern =  popupReqParams.optString("searchPattern", null);
 			   JSONObject searchpatterJsonObject = new JSONObject();
 			   if(searchPattern != null && !searchPattern.equalsIgnoreCase("")){
 				   try{
 					  searchpatterJsonObject = new JSONObject(searchPattern); 
 				   }catch(Exception e){
 					 e.printStackTrace(); 
 				   }
 			   }
 			   // An absent serverId becomes null, so getStoreCount and getStore do not limit to
 			   // one server.
 			   Long serverId =  popupReqParams.has("serverId") ? popupReqParams.getLong("serverId") : null; 
 			   Criteria criteria = getCriteria(column);
 			   Criteria audOrgIdCriteria = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), orgId,QueryConstants.EQUAL);
 			   if(criteria == null){
 				   criteria = audOrgIdCriteria;	
 			   }
 			   else{
 				   criteria = criteria.and(audOrgIdCriteria);
 			   }
 			   if(categoryId != 0){
 				   List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
 				   Long[] longArray = new Long[serverIds.size()];
 				   Criteria audMailbxCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),serverIds.toArray( longArray ) ,QueryConstants.IN);
 				   if(criteria == null){
 					   criteria = audMailbxCriteria;	
 				   }
 				   else{
 					   criteria = criteria.and(audMailbxCriteria);
 				   }
 			   }				
 			   // totalCount is taken before the name filter and count after it. With 40 stores in
 			   // the organization and 3 whose name contains "mail", totalCount is 40 and count is
 			   // 3.
 			   int totalCount = getStoreCount(serverId,criteria);
 			   retVal.put("totalCount", totalCount);
 			   if(searchpatterJsonObject != null && searchpatterJsonObject.has("PRIVATE_STORE_NAME") && !searchpatterJsonObject.optString("PRIVATE_STORE_NAME", null).equalsIgnoreCase("")){
 				   if(criteria != null){
 					   criteria = criteria.and(new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"),searchpatterJsonObject.optString("PRIVATE_STORE_NAME", null),QueryConstants.CONTAINS,false));
 				   }
 				   else{
 					   criteria = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"),searchpatterJsonObject.optString("PRIVATE_STORE_NAME", null),QueryConstants.CONTAINS,false);
 				   }
 			   }
 			   int count = getStoreCount(serverId,criteria);
 			   retVal.put("count", count);
 			   JSONArray columnArray = new JSONArray();
 			   for(int i = 0;i < column.size();i++){
 				   JSONObject columnJsonObject = APIUtil.getInstance().mapToJSONObject((HashMap)column.get(i));
                JSONObject colJsonObject = new JSONObject();
                // DISPLAY_NAME and COLUMN_ID are used as resource bundle keys. A missing key
                // throws, which ends the method through the outer catch and leaves out columns and
                // tableData.
                colJsonObject.put("COLUMNNAME", rb.getString(columnJsonObject.optString("DISPLAY_NAME", null)));
                colJsonObject.put("ID", rb.getString(columnJsonObject.optString("COLUMN_ID", null)));
                // The first column gets 40% of the width and the rest 55% each. Only the first
                // column carries the search box, bound to PRIVATE_STORE_NAME and prefilled with
                // the current pattern.
                colJsonObject.put("width", (i > 0) ? "55%" : "40%");
                if(i <= 0){
                    colJsonObject.put("SEARCH_ENABLED",true);
                    colJsonObject.put("SEARCH_COLUMN", "PRIVATE_STORE_NAME");
                    colJsonObject.put("SEARCH_VALUE",searchpatterJsonObject.optString("PRIVATE_STORE_NAME", ""));
                }
                columnArray.put(colJsonObject);
 			   } 
 			   retVal.put("columns", columnArray);
 			   // startValue and rangeValue must be stored as Integer in the JSON, since they are
 			   // cast rather than converted.
 			   DataObject dataObj = getStore( serverId,(Integer)popupReqParams.get("startValue"), (Integer)popupReqParams.get("rangeValue"),criteria);
	           JSONArray storeList = new JSONArray();
 			   Iterator it = dataObj.getRows("PrivateStores");
 			   while(it.hasNext()){
 				   JSONObject storeObject = new JSONObject();
 				   JSONArray columnValues = new JSONArray();
 				   JSONObject column1 = new JSONObject();
 				   Row r = (Row)it.next();
 				  // Each view column becomes one cell, holding its COLUMN_ID and the row's value
 				  // read by COLUMN_NAME.
 				  for(int i = 0;i < column.size();i++){
 			    	  JSONObject columnJsonObject = APIUtil.getInstance().mapToJSONObject((HashMap)column.get(i));
 			    	  column1 = new JSONObject(); 
 			          column1.put("columnId", columnJsonObject.get("COLUMN_ID"));
                      column1.put("columnValue", r.get(columnJsonObject.optString("COLUMN_NAME", null)));
                      column1.put("isData", true);
 			          // Values longer than 43 characters, such as a 50-character EDB path, are
 			          // marked OVERFLOW and given the erp-width-250 class.
 			          if(column1.opt("columnValue") != null && column1.optString("columnValue", null).length() > 43){
 			        	 column1.put("OVERFLOW", true);
 			        	 column1.put("class", "erp-width-250");
 			          }
 				      columnValues.put(column1);
 			      }
 			  storeObject.put("columnValues", columnValues);
 			  // Name and id are added outside the cells, so they are present whichever columns the
 			  // view shows.
 			  storeObject.put("name", r.get("PRIVATE_STORE_NAME"));
 			  storeObject.put("Id", r.get("PRIVATE_STORE_ID"));
 			  storeList.put(storeObject);
 			  }
 			 retVal.put("tableData", storeList);
 		   }
 		   catch(Exception e){
 			  e.printStackTrace();
 		   }
 		    return retVal;
 	   }
}
