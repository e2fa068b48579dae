/*
 * Supplies Office 365 mailbox rows to a popup table model. fillTableDataModel calls init to load
 * the request and its PopupDataModel, then builds an optional search Criteria over the visible
 * columns. It adds a MANAGED condition chosen by the mailbox view id and passes the same Criteria
 * to getMailboxCount and getMailbox, so the total matches the page. The request's server id serves
 * as the account id, matched against APP_CONFIG_ID. Tree filling and getTableData produce no rows.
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

import org.json.JSONObject;

public class O365MailboxDataSource implements FillDataModel
{
    protected Long pdmId=1L;
    protected PopupDataModel pdmObject=null;
    protected PopupReqParams popupReqParams=null;

    public void init(PopupReqParams popupReqParams)
    {
       this.popupReqParams=popupReqParams;
       this.pdmId=popupReqParams.getPDMId();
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
        Long cvId=PopupUtil.getCVId(pdmObject.getModuleName());
        popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
        ArrayList totalColumn=PopupUtil.getTotalColumnList(cvId);        
        // The setters run for every flagged map, so with several flagged columns the last one
        // wins.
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
        // Returns null when there is no search, so the MANAGED condition may become the whole
        // criteria.
        Criteria criteria = getCriteria(column);
        // A null view id adds no MANAGED condition, the same as view id 2.
        Long mailboxViewid=popupReqParams.getmailboxViewid();
        // A view id of 2 shows all mailboxes, 0 only unmanaged ones, anything else only managed ones
        if(mailboxViewid!=null && mailboxViewid.longValue()!=2L)
        {
        	Boolean bool=false;
        	if(mailboxViewid.longValue()!=0L)
        	{
        		bool=true;
        	}
	        Criteria crit = new Criteria(Column.getColumn("O365Mailboxes","MANAGED"),bool,QueryConstants.EQUAL);
	        if(criteria!=null)
	        {
	        	criteria=criteria.and(crit);    	    	
	        }
	        else
	        {
	        	criteria=crit;
	        }
        }
        // The server id from the request is used as the account id and compared with
        // APP_CONFIG_ID.
        Long accountId = popupReqParams.getServerId();
        // Count and page use the same criteria, so the total agrees with the rows paged through.
        int count=O365MailboxDataSource.getMailboxCount(accountId,criteria);       
        DataObject dataObj=O365MailboxDataSource.getMailbox(accountId,popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria);
        // The table name tells the model which table's rows to read from the DataObject.
        popupTableModel.setTableDataWithDO(dataObj,"O365Mailboxes");
        popupTableModel.setTotalResultCount(count);
        popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
       }
       catch(Exception e)
       {
           // Any failure is only printed, leaving the model partly filled.
           e.printStackTrace();
       }
    }
  
    /**
     * Mailboxes are shown only as a table; the tree model is not filled.
     */
    @Override
	public void fillTreeDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) 
    {
	}
    
    protected Criteria getCriteria(ArrayList column)
    {
      Criteria crit=null;
      try
      {
        // Search applies only when the popup's menu offers SEARCH and the text is non-empty.
        if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
        {
            Criteria columnSearchCriteria=null;
            String searchText=popupReqParams.getSearchTxt();
            if(searchText!=null && !searchText.equals(""))
            {
                // One contains-condition per visible column is ORed, so a row matches if any
                // column contains the text.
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
      }
      catch(Exception e)
      {
        // Unlike the on-premises source, errors here are printed and the method returns whatever
        // it had built, possibly null.
        e.printStackTrace();
      }
      return crit;
    }
    
    /**
     * Counts non-deleted mailboxes, optionally of one account, that also match the caller's
     * criteria.
     */
    public static int getMailboxCount(Long accountId,Criteria c) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("O365Mailboxes","DELETED"),false, QueryConstants.EQUAL);
        // A null accountId counts mailboxes across all accounts.
        if(accountId != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes","APP_CONFIG_ID"),accountId, QueryConstants.EQUAL));
        }
        crit=crit.and(c);
        return CommonUtil.getCount("O365Mailboxes", crit);
    }

    /**
     * Returns one page of id, display name and email, using the same base conditions as
     * getMailboxCount.
     */
    public static DataObject getMailbox(Long accountId,int startIndex,int rangeValue,Criteria c)throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        Criteria crit = new Criteria(Column.getColumn("O365Mailboxes","DELETED"),false, QueryConstants.EQUAL);
        if(accountId != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes","APP_CONFIG_ID"),accountId, QueryConstants.EQUAL));
        }
        crit=crit.and(c);
        
        // Sorting by display name keeps page boundaries consistent across requests.
        sq.addSortColumn(new SortColumn("O365Mailboxes","MAILBOX_DISPLAY_NAME",true));
        sq.addSelectColumn(Column.getColumn("O365Mailboxes", "O365MAILBOX_ID"));
        sq.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME"));
        sq.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
        sq.setCriteria(crit);
        // The page starts at startIndex and holds at most rangeValue rows.
        Range range = new Range(startIndex,rangeValue);
        sq.setRange(range);
        DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
        return mailboxObj;
    }
    @Override
    public JSONObject getTableData(JSONObject popupReqParams)
    {
    	ResourceBundleMgr.getInstance().getBundle();
        JSONObject retVal = new JSONObject();
        // Always returns an empty JSONObject, with no columns, count or rows.
        return retVal;
    }
}
