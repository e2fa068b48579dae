/*
 * Supplies mailbox rows to a popup selector in two ways: by filling a PopupTableDataModel in
 * fillTableDataModel, or by building a JSON table in getTableData. Both paths build a Criteria
 * from the request. It always keeps managed mailboxes only, and can add search text, an
 * audit-category server limit and, in the model path, domain, store or server filters. Both then
 * pass the same Criteria to getMailboxCount and getMailbox, so the reported total matches the rows
 * being paged. The model path calls init first, which stores the request and its PopupDataModel in
 * the fields that getCriteria reads. Tree filling does nothing.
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
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupDataModel;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three instance fields are overwritten on every init call, so getCriteria always works from
 * whichever request was initialized last.
 */
public class MailboxDataSource implements FillDataModel
{
    /**
     * Default only; init replaces it with the request's data-model id.
     */
    protected Long pdmId=1L;
    protected PopupDataModel pdmObject=null;
    protected PopupReqParams popupReqParams=null;

    public void init(PopupReqParams popupReqParams)
    {
       this.popupReqParams=popupReqParams;
       this.pdmId=popupReqParams.getPDMId();
       // Resolves the popup selection by popup id, then its data model by pdmId; getCriteria reads
       // the menu items of this object.
       pdmObject=PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
    }
    
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
    {
       PopupTableDataModel popupTableModel=(PopupTableDataModel)iDataModel;
       // Must run before getCriteria, which reads pdmObject and popupReqParams from the fields set
       // here.
       init(popupReqParams);
       try
       {
        Long categoryId=popupReqParams.getCategoryId();
        // The view id derived from the module name drives both the visible column list and the
        // full column list below.
        Long cvId=PopupUtil.getCVId(pdmObject.getModuleName());
        popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
        ArrayList totalColumn=PopupUtil.getTotalColumnList(cvId);        
        // The setters run for every flagged map, so if several columns carry the same flag, the
        // last one in the list wins.
        for(int k=0;k<totalColumn.size();k++)
        {
            HashMap map=(HashMap)totalColumn.get(k);
            Boolean isUniqueColumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
            if(isUniqueColumn)
            {
                popupTableModel.setUniqueColumnMap(map);
            }
            Boolean isUniqueDisplayColumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
            if(isUniqueDisplayColumn)
            {
                popupTableModel.setUniqueDisplayColumnMap(map);
            }
        }
        ArrayList column=popupTableModel.getColumnList();
        popupReqParams.getDomainName();
        Long orgId = popupReqParams.getOrgId();
        Long serverId = popupReqParams.getServerId();
        // Search conditions are built over the visible columns only, not the full column list.
        Criteria criteria = getCriteria(column);
        popupReqParams.getLoginId();
        popupReqParams.getmailboxViewid();
        // Only managed mailboxes are listed; this is ANDed onto any search or filter criteria.
        Criteria crit = new Criteria(Column.getColumn("Mailbox","MANAGED"),true,QueryConstants.EQUAL);
        if(criteria!=null)
        {
        	criteria=criteria.and(crit);    	    	
        }
        else
        {
        	criteria=crit;
        }
        // A category id of 0 means no category limit; otherwise only mailboxes on servers whose
        // version supports the category are kept.
        if (categoryId != 0)
        {
        	List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
        	
            // The array is sized to the list, so toArray fills it in place rather than allocating
            // a new one.
            Long[] longArray = new Long[serverIds.size()];
            Criteria audMailbxCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverIds.toArray(longArray), QueryConstants.IN);
            
            if(criteria == null)
            {
            	criteria = audMailbxCriteria;
            }
            else
            {
            	criteria = criteria.and(audMailbxCriteria);
            }
        }
        // The count ignores paging, so the model can show the full total while holding only the
        // requested page.
        int count=MailboxDataSource.getMailboxCount(orgId,serverId,criteria);       
        DataObject dataObj=MailboxDataSource.getMailbox(orgId,serverId,popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria);
        // The table name tells the model which table's rows to read from the DataObject.
        popupTableModel.setTableDataWithDO(dataObj,"Mailbox");
        popupTableModel.setTotalResultCount(count);
        popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
       }
       catch(Exception e)
       {
           // Any failure is only printed, and the model keeps whatever was set before the
           // exception.
           e.printStackTrace();
       }
    }
  
    /**
     * Mailboxes are shown only as a table; this method leaves the model untouched.
     */
    @Override
	public void fillTreeDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) 
    {
	}
    
    /**
     * Builds the search and filter part of the query and returns null when neither applies. Any
     * exception is rethrown wrapped in a RuntimeException.
     */
    protected Criteria getCriteria(ArrayList column)
    {
      Criteria crit=null;
      try
      {
        // Search text is applied only when the popup's menu offers SEARCH.
        if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
        {
            Criteria columnSearchCriteria=null;
            String searchText=popupReqParams.getSearchTxt();
            if(searchText!=null && !searchText.equals(""))
            {
                // One contains-condition per visible column is ORed together. For example, with
                // display-name and email columns and text "ab", a row matches if either column
                // contains "ab".
                for(int index=0;index<column.size();index++)
                {
                    HashMap mapDetails=(HashMap)column.get(index);
                    if(columnSearchCriteria==null)
                    {
                        columnSearchCriteria=new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.CONTAINS,false);
                    }
                    else
                    {
                        columnSearchCriteria=columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.CONTAINS,false));
                    }
                }
                if(crit==null)
                {
                    crit=columnSearchCriteria;
                }
                else
                {
                    crit=crit.and(columnSearchCriteria);
                }
            }
        }
        // Filter keys are domain markers or OU GUIDs, store ids, or server ids, depending on the
        // filter type.
        JSONObject filtersList=popupReqParams.getFiltersList();
        if(filtersList.length()!=0)
        {
            Criteria filterCrit=null;
            Criteria crite = null;
            if (popupReqParams.getFilterType().equalsIgnoreCase("DomainBased"))
            {
            	String dn = "";
                Iterator it = filtersList.keys();
                while(it.hasNext()){
                	String key = (String)it.next();
                	// The "All" key carries a domain name as its value, which is turned into that
                	// domain's DN; any other key is treated as an OU GUID.
                	if (key.equalsIgnoreCase("All"))
                	{
                		dn = DomainUtil.getDomainDN((String)filtersList.get(key));
                	}
                	else{
                		dn= OUUtil.getOUDNFromGUID(key);
                	}
                	 // With child inheritance on, the static getCriteria matches only mailboxes
                	 // directly under the DN. Otherwise ENDS_WITH matches any depth:
                	 // "CN=A,OU=Sub,OU=Sales,DC=x" ends with "OU=Sales,DC=x".
                	 if(popupReqParams.getInheritChild())
                     {
                         crite=MailboxDataSource.getCriteria(popupReqParams.getServerId(),dn);
                         
                     }
                     else
                     {
                         crite=new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), dn, QueryConstants.ENDS_WITH);        
                     }
                	 // Each selected domain or OU widens the match, so conditions are ORed.
                	 if(filterCrit==null)
                     {
                		 filterCrit=crite;
                     }
                     else
                     {
                    	 filterCrit=filterCrit.or(crite);
                     }
                	 
                }
                // Whatever DN conditions were built, results are also held to the domain named in
                // the request.
                if(filterCrit==null)
                {
                    filterCrit=new Criteria(Column.getColumn("Mailbox","DOMAIN_ID"),DomainUtil.getDomainId(popupReqParams.getDomainName()),QueryConstants.EQUAL);
                }
                else
                {
                    filterCrit=filterCrit.and(new Criteria(Column.getColumn("Mailbox","DOMAIN_ID"),DomainUtil.getDomainId(popupReqParams.getDomainName()),QueryConstants.EQUAL));
                }
            }
            else if (popupReqParams.getFilterType().equalsIgnoreCase("StoreBased"))
            {
                // The array has one slot per key, so the loop fills it exactly; the keys are the
                // store ids.
                String[] storeId = new String[filtersList.length()];
                int i=0;
                Iterator it = filtersList.keys();
                while(it.hasNext()){
                	storeId[i]=(String)it.next();
                	i++;
                }
                filterCrit=new Criteria(Column.getColumn("Mailbox","PRIVATE_STORE_ID"),storeId,QueryConstants.IN);
            }
            else if (popupReqParams.getFilterType().equalsIgnoreCase("ServerBased"))
            {
                String[] serverIds = new String[filtersList.length()];
                int i=0;
                Iterator it = filtersList.keys();
                while(it.hasNext()){
                	serverIds[i]=(String)it.next();
                	i++;
                }
                // The server ids are passed as strings, taken straight from the filter keys.
                filterCrit=new Criteria(Column.getColumn("Mailbox","SERVER_ID"),serverIds,QueryConstants.IN);
            }
            // Filters narrow the search result, so the two are ANDed.
            if(crit==null)
            {
                crit=filterCrit;
            }
            else
            {
                crit=crit.and(filterCrit);
            }
        }
      }
      catch(Exception e)
      {
        // In fillTableDataModel this surfaces in its general catch and is printed there.
        throw new RuntimeException(e);
      }
      return crit;
    }
    
    /**
     * Counts mailboxes of the organization that are not deleted, optionally on one server, and
     * also match the caller's criteria. It uses the same base conditions as getMailbox.
     */
    public static int getMailboxCount(Long organizationId,Long serverId,Criteria c) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("Mailbox","ORG_ID"),organizationId, QueryConstants.EQUAL);
        // A null serverId counts across all servers of the organization.
        if(serverId != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("Mailbox","SERVER_ID"),serverId, QueryConstants.EQUAL));
        }
        crit = crit.and(new Criteria(Column.getColumn("Mailbox","DELETED"),false, QueryConstants.EQUAL));
        // The caller's criteria are ANDed last, after the organization, server and deleted
        // conditions.
        crit=crit.and(c);
        return CommonUtil.getCount("Mailbox", crit);
    }

    /**
     * Returns one page of mailboxes, selecting only id, display name, canonical name and email.
     */
    public static DataObject getMailbox(Long organizationId,Long serverId,int startIndex,int rangeValue,Criteria c)throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
        Criteria crit = new Criteria(Column.getColumn("Mailbox","ORG_ID"),organizationId, QueryConstants.EQUAL);
        if(serverId != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("Mailbox","SERVER_ID"),serverId, QueryConstants.EQUAL));
        }
        crit = crit.and(new Criteria(Column.getColumn("Mailbox","DELETED"),false, QueryConstants.EQUAL));
        crit=crit.and(c);
        
        // Sorting by display name keeps page boundaries consistent between requests that use the
        // same criteria.
        sq.addSortColumn(new SortColumn("Mailbox","MAILBOX_DISPLAY_NAME",true));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "CANONICAL_NAME"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
        sq.setCriteria(crit);
        // The page starts at startIndex and holds at most rangeValue rows, so the count can exceed
        // the rows returned.
        Range range = new Range(startIndex,rangeValue);
        sq.setRange(range);
        DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
        return mailboxObj;
    }

    // Matches the mailboxes of the server whose DN lies directly under the given DN.
    public static Criteria getCriteria(Long serverID,String dn) throws Exception
    {
        // Reads every non-deleted mailbox of the server once, then builds an OR of exact DN
        // matches in memory.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
        Criteria crit = new Criteria(Column.getColumn("Mailbox","SERVER_ID"),serverID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("Mailbox","DELETED"),0, QueryConstants.EQUAL));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DN"));
        sq.setCriteria(crit);
        DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
        Criteria filterCrit=null;
        String compareDn="";
        Row r;
        for(Iterator itr=mailboxObj.getRows("Mailbox");itr.hasNext();)
        {
            r = (Row)itr.next();
            // For display name "Alpha" and dn "OU=Sales,DC=x" this gives "CN=Alpha,OU=Sales,DC=x",
            // which matches only a mailbox sitting directly under dn.
            compareDn = "CN="+r.get("MAILBOX_DISPLAY_NAME")+","+dn;
            // The comparison ignores case, but the resulting criteria compare the built string
            // with EQUAL.
            if(compareDn.equalsIgnoreCase((String)r.get("MAILBOX_DN")))
            {
                    Criteria crite= new Criteria(Column.getColumn("Mailbox","MAILBOX_DN"),compareDn,QueryConstants.EQUAL);
                    if(filterCrit==null)
                    {
                        filterCrit=crite;
                    }
                    else
                    {
                        filterCrit=filterCrit.or(crite);
                    }                
            }
        }
        // When no mailbox matched, the method falls back to an equality test on the last DN built,
        // so it never returns null.
        if(filterCrit==null)
        {
            filterCrit=new Criteria(Column.getColumn("Mailbox","MAILBOX_DN"),compareDn,QueryConstants.EQUAL);
        }
        return filterCrit;
    }
    @Override
	    public JSONObject getTableData(JSONObject popupReqParams)
	    {
	    	// The bundle supplies the localized column headers.
	    	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	        JSONObject retVal = new JSONObject();
	        try
	        {
	            // A missing catId becomes 0, which skips the audit-category server limit below.
	            Long categoryId = popupReqParams.has("catId") ? popupReqParams.getLong("catId") : 0;
	            // A missing serverId becomes null, so the queries span every server of the
	            // organization.
	            Long serverId = popupReqParams.has("serverId") ? popupReqParams.getLong("serverId") : null;
	            // orgId must arrive as a string; it is cast and parsed here.
	            Long orgId = Long.parseLong((String)popupReqParams.get("orgId"));
	
	            JSONObject colName = new JSONObject();
	            JSONArray colNames = new JSONArray();
	            // Two columns are returned, display name at 40% and email at 55%, and each row
	            // below uses the same ids.
	            colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.mailbox_display_name"));
	            colName.put("ID", "mailboxName");
	            colName.put("width", "40%");
	            colNames.put(colName);
	        	
	            colName = new JSONObject();
	            colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.email_id"));
	            colName.put("ID", "email");
	            colName.put("width", "55%");
	            colNames.put(colName);
	            retVal.put("columns",colNames);
	            
	        	Criteria criteria = new Criteria(Column.getColumn("Mailbox","MANAGED"),true,QueryConstants.EQUAL);
	        	// searchPattern is required: if it is missing, getString throws, and the catch
	        	// returns an object holding only the columns.
	        	String searchPattern = popupReqParams.getString("searchPattern");
	        	if(searchPattern != null && !searchPattern.equals(""))
	        	{
	        		// Only the display name is searched here, unlike the model path, which
	        		// searches every visible column.
	        		criteria=criteria.and((new Criteria(Column.getColumn("Mailbox","MAILBOX_DISPLAY_NAME"),searchPattern,QueryConstants.CONTAINS,false)));
	        	}
	        	if (categoryId != 0)
	            {
	            	List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
	            	
	                Long[] longArray = new Long[serverIds.size()];
	                Criteria audMailbxCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverIds.toArray(longArray), QueryConstants.IN);
	                criteria = criteria.and(audMailbxCriteria);
	            }
	            int count = MailboxDataSource.getMailboxCount(orgId, serverId, criteria);
	            retVal.put("count", count);
	            // startValue and rangeValue must be stored as Integer objects; any other numeric
	            // type fails the cast and ends in the catch.
	            DataObject dataObj = MailboxDataSource.getMailbox(orgId, serverId, ((Integer) popupReqParams.get("startValue")),((Integer) popupReqParams.get("rangeValue")), criteria);
		            
	            JSONObject mailboxObject = null;
	            JSONObject column = null;
	            JSONArray columnValues = null;
	            JSONArray mailboxList = new JSONArray();
	            Row r = null;
	            for(Iterator it = dataObj.getRows("Mailbox");it.hasNext();)
	            {
	            	mailboxObject = new JSONObject();
	            	columnValues = new JSONArray();
	            	column = new JSONObject();
	            	r = (Row)it.next();
	            	column.put("columnId","mailboxName");
	            	column.put("columnValue",r.get("MAILBOX_DISPLAY_NAME"));
	            	// Names longer than 33 characters get an overflow flag and a width class. A
	            	// 34-character name is flagged; a 33-character one is not.
	            	if(r.get("MAILBOX_DISPLAY_NAME") != null && r.get("MAILBOX_DISPLAY_NAME").toString().length()>33)
	            	{
	            	column.put("OVERFLOW", true);
	            	column.put("class", "erp-width-200");
	            	}
	            	column.put("isData",true);
	            	columnValues.put(column);
	            	
	            	column = new JSONObject();
	            	column.put("columnId","email");
	            	column.put("columnValue",r.get("MAILBOX_EMAIL"));
	            	// Emails use a limit of 43 characters and a wider class than names.
	            	if(r.get("MAILBOX_EMAIL") != null && r.get("MAILBOX_EMAIL").toString().length()>43)
	            	{
	            	column.put("OVERFLOW", true);
	            	column.put("class", "erp-width-290");
	            	}
	            	column.put("isData",true);
	            	columnValues.put(column);
	            	
	            	mailboxObject.put("columnValues",columnValues);
	            	// name and Id identify the row for selection, separately from the displayed
	            	// cells.
	            	mailboxObject.put("name",r.get("MAILBOX_DISPLAY_NAME"));
	            	mailboxObject.put("Id",r.get("MAILBOX_ID"));
	            	mailboxList.put(mailboxObject);
	            }
	            retVal.put("tableData",mailboxList);
	            
	        }
	        catch (Exception e)
	        {
	            // Failures are only printed; the returned object keeps whatever keys were put
	            // before the exception.
	            e.printStackTrace();
	        }
	        return retVal;
	    }
}
