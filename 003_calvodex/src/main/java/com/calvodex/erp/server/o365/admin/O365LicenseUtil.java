/*
 * Decides which Office 365 mailboxes count as managed under the mailbox license, and supplies
 * account and mailbox counts for listing pages. Changes are made in bulk on the MANAGED column of
 * O365Mailboxes, either through updateMailboxTable or by setting the column on a fetched
 * DataObject and updating it. After a successful change, updateCache copies the new flags of the
 * affected rows into the o365MailboxManagedCache. Free seats are the mailbox license count minus
 * mailboxes already managed through MBXLicenseUtil, and the per-account methods also subtract the
 * O365 managed count. Every public method except updateMailboxTable catches and prints its
 * exceptions instead of passing them on.
 */
package com.calvodex.erp.server.o365.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365LicenseUtil {

/**
 * Counts rows in ADSIAMAppConfig, one per O365 account. A non-null pattern filters on USER_NAME
 * with a CONTAINS match, and a null pattern passes null criteria to getCount.
 */
public static int getO365AccountCount (String searchPattern){
        
        Criteria c = null;
        try{
            if(searchPattern != null) {
                c = new Criteria(Column.getColumn("ADSIAMAppConfig", "USER_NAME"), searchPattern, SelectQuery.CONTAINS,false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CommonUtil.getCount("ADSIAMAppConfig",c);
    }
    
    /**
     * Returns one page of accounts for a list view. Each map holds accountId, accountName,
     * MailboxCount and ManagedMailboxCount. Each account costs two extra count queries, so the
     * page size drives the query load.
     */
    public static List<Map<String,Object>>  getO365AccountDetails(String searchPattern, int fromIndex, int rangeValue){
        
        List<Map<String,Object>> accountDetails = new ArrayList<Map<String,Object>>();
        try {
            Criteria c = null;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSIAMAppConfig"));
            String[] columnList = new String[]{"APP_CONFIG_ID", "USER_NAME"};
            sq.addSelectColumns(DBUtil.getSelectColumnList("ADSIAMAppConfig", columnList));
            
            if(searchPattern != null){
                c = new Criteria(Column.getColumn("ADSIAMAppConfig", "USER_NAME"), searchPattern, SelectQuery.CONTAINS, false);
                sq.setCriteria(c);
            }
                
            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSIAMAppConfig", "USER_NAME"), false);
            sq.addSortColumn(sortcolumn);
            
            // The range starts at fromIndex+1 and holds rangeValue rows. For example, fromIndex 0
            // and rangeValue 25 request 25 rows starting at 1.
            Range range = new Range(fromIndex+1, rangeValue);
            sq.setRange(range);
            
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            
            Iterator<Row> itr = dataObject.getRows("ADSIAMAppConfig");
            while(itr.hasNext()){
                Map<String,Object> accountMap = new HashMap<>();
                Row r = itr.next();
                accountMap.put("accountId",r.get("APP_CONFIG_ID"));
                accountMap.put("accountName",r.get("USER_NAME"));
                
                // This reuses c after the search criteria were already set on sq, so reassigning
                // it does not change the page query.
                c = new Criteria(Column.getColumn("O365Mailboxes","DELETED"),false,SelectQuery.EQUAL);
                c = c.and(new Criteria(Column.getColumn("O365Mailboxes","APP_CONFIG_ID"),(Object)r.get("APP_CONFIG_ID"),SelectQuery.EQUAL));
                accountMap.put("MailboxCount",CommonUtil.getCount("O365Mailboxes", c));

                // The managed count narrows the same non-deleted, per-account criteria with
                // MANAGED true. For example, an account with 12 live mailboxes of which 4 are
                // managed gets MailboxCount 12 and ManagedMailboxCount 4.
                c=c.and(new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true, SelectQuery.EQUAL));
                int ManagedMailboxCount = CommonUtil.getCount("O365Mailboxes", c);
                // A count of -1 is stored as 0 here, while MailboxCount above is stored as
                // returned.
                ManagedMailboxCount = (ManagedMailboxCount == -1) ? 0 : ManagedMailboxCount;
                accountMap.put("ManagedMailboxCount",ManagedMailboxCount);
                accountDetails.add(accountMap);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return accountDetails;
    }
    
    /**
     * Counts managed, non-deleted mailboxes. A null accountId counts across all accounts, which is
     * how the seat calculations below use it.
     */
    public static long getManagedMailboxCount(Long accountId)
    {
        Criteria c= null;
        try
        {
            c= new Criteria(Column.getColumn("O365Mailboxes","MANAGED"), true, SelectQuery.EQUAL);
            c= c.and(new Criteria(Column.getColumn("O365Mailboxes","DELETED"), false, SelectQuery.EQUAL));
            if(accountId != null){
                c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "APP_CONFIG_ID"), accountId, SelectQuery.EQUAL));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return CommonUtil.getCount("O365Mailboxes",c);
    }

    /**
     * Sets MANAGED to flag on every O365Mailboxes row matching c in a single update query. Unlike
     * the other methods, it lets exceptions reach the caller.
     */
    public static void updateMailboxTable(Criteria c, boolean flag) throws Exception{
        UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
        updateQuery.setUpdateColumn("MANAGED", flag);
        updateQuery.setCriteria(c);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Manages or unmanages all live mailboxes of one account. It returns a map with statusMessage
     * and licenseMessageStyle, where the style starts as INFO and becomes SEVERE when seats run
     * short. Any action other than Manage, ignoring case, unmanages. On an exception, the map
     * keeps INFO and has no statusMessage.
     */
    public static HashMap updateManageStatus(String action, Long accountId)
    {
        String status = null;
        HashMap messageMap = new HashMap();
        messageMap.put("licenseMessageStyle","INFO");
        try{
            EmpUtil.emplog(2,"O365LicenseUtil::updateManageStatus - action: "+action+" for account:"+O365AccountUtil.getAccountDetails(accountId).get("USER_NAME"));
            ResourceBundle rb = (ResourceBundle)ResourceBundleMgr.getInstance().getBundle();
            // These criteria pick the account's non-deleted mailboxes. They are used for every
            // update in this method and for the cache refresh at the end.
            Criteria mbxCriteria = new Criteria(Column.getColumn("O365Mailboxes","DELETED"),false,SelectQuery.EQUAL);
            mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("O365Mailboxes","APP_CONFIG_ID"),(Object)accountId,SelectQuery.EQUAL));
            if(action.equalsIgnoreCase("Manage"))
            {
                // Unless the license type is R or F or the license is invalid, every mailbox of
                // the account is managed with no seat count.
                if((!LicenseUtil.getLicenseType().equals("R")) && (!LicenseUtil.getLicenseType().equals("F")) && LicenseUtil.isLicenseValid())
                {
                    EmpUtil.emplog(2,"O365LicenseUtil::ManageAll Actions Triggered - Non-Registered version: Managing Account");
                    updateMailboxTable(mbxCriteria, true);
                    status =  MessageFormat.format(rb.getString("erp.common.licensemgmt.o365.successfully_managed_the_account"), O365AccountUtil.getAccountDetails(accountId).get("USER_NAME"));
                }
                else
                {
                    // Seats left are the license count minus all mailboxes managed through
                    // MBXLicenseUtil and through O365. For example, 100 - (60 + 30) = 10. An
                    // account with 25 live mailboxes, 5 of them managed, then has 20 unmanaged.
                    int remaining = Integer.parseInt(LicenseUtil.getMailboxLicenseCount()) - ((int)MBXLicenseUtil.getManagedMailboxCount(null) + (int)getManagedMailboxCount(null));
                    int mailboxCount = CommonUtil.getCount("O365Mailboxes",mbxCriteria);
                    Long unManagedCount = mailboxCount - getManagedMailboxCount(accountId);
                    // With no seats left and mailboxes present, it returns at once with a SEVERE
                    // message. That skips updateCache and the license message update below.
                    if(remaining <= 0 && mailboxCount > 0)
                    {
                        EmpUtil.emplog(2,"O365LicenseUtil::ManageAll Actions Triggered - Registered version: No Licene to manage O365 Account");
                        messageMap.put("statusMessage",rb.getString("erp.admin.licenseMgmt.status_msg_do_not_have_license_to_manage_more_servers"));
                        messageMap.put("licenseMessageStyle","SEVERE");
                        return messageMap;
                    }
                    else if(((unManagedCount > remaining) && mailboxCount !=0) )
                    {
                        EmpUtil.emplog(2,"O365LicenseUtil::ManageAll Actions Triggered - Registered version: Partially license applied for mailbox");
                        String[] columnList = {"O365MAILBOX_ID", "MANAGED", "MAILBOX_GUID", "MAILBOX_ALIAS_NAME", "MAILBOX_DN", "MAILBOX_DISPLAY_NAME", "LEGACY_EXCHANGE_DN", "O365_DOMAIN_ID"};
                        SelectQuery query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
                        query.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
                        // Only unmanaged mailboxes are selected, limited to remaining rows and
                        // ordered by O365MAILBOX_ID with the ascending flag false. Every fetched
                        // row is then set to managed and saved.
                        query.setCriteria(mbxCriteria.and(new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"),false,SelectQuery.EQUAL)));

                        Range range = new Range(0,remaining);
                        query.setRange(range);

                        SortColumn sortcolumn = new SortColumn(Column.getColumn("O365Mailboxes", "O365MAILBOX_ID"), false);
                        query.addSortColumn(sortcolumn);

                        DataObject dataObject = CommonUtil.getPersistence().get(query);

                        dataObject.set("O365Mailboxes","MANAGED",true);
                        CommonUtil.getPersistence().update(dataObject);
                        
                        // The message reports how many mailboxes were left unmanaged, here 20 - 10
                        // = 10, and the style becomes SEVERE.
                        status =  MessageFormat.format(rb.getString("erp.common.license_warning_text_license_count_reached_unable_to_manage"), unManagedCount-remaining);
                        messageMap.put("licenseMessageStyle","SEVERE");

                    }
                    else
                    {
                        EmpUtil.emplog(2,"O365LicenseUtil::ManageAll Actions Triggered - Registered version: License available to manage Account");
                        updateMailboxTable(mbxCriteria, true);
                        status = MessageFormat.format(rb.getString("erp.common.licensemgmt.o365.successfully_managed_the_account"), O365AccountUtil.getAccountDetails(accountId).get("USER_NAME"));
                    }
                }
            }
            else
            {
                EmpUtil.emplog(2,"O365LicenseUtil::UnManageAll Actions Triggered - UnManaging Account");
                updateMailboxTable(mbxCriteria, false);
                status = MessageFormat.format(rb.getString("erp.common.licensemgmt.o365.successfully_unmanaged_the_account"), O365AccountUtil.getAccountDetails(accountId).get("USER_NAME"));
            
            }
            // All three outcomes that reach this point store their message, refresh the cache for
            // this account's live mailboxes and flag the license count as updated.
            messageMap.put("statusMessage",status);
            updateCache(mbxCriteria);

            LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return messageMap;
    }
    
    /**
     * Lists the account's managed, live mailboxes as two parallel arrays. Index i of selectedIDs
     * and selectedValues describes the same mailbox. On an exception, the arrays are not added, so
     * the JSON may be empty.
     */
    public static JSONObject getManagedMailbox(Long accountId)
    {
        JSONObject json = new JSONObject();
        JSONArray selectedIDs = new JSONArray();
        JSONArray selectedValues = new JSONArray();
        try
        {
            Criteria c = new Criteria(Column.getColumn("O365Mailboxes","DELETED"),false,SelectQuery.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365Mailboxes","APP_CONFIG_ID"),accountId,SelectQuery.EQUAL));
            c = c.and(new Criteria(Column.getColumn("O365Mailboxes","MANAGED"),true,SelectQuery.EQUAL));
            DataObject mailboxDO = CommonUtil.getPersistence().get("O365Mailboxes",c);
            Iterator<Row> itr = mailboxDO.getRows("O365Mailboxes");
            while(itr.hasNext())
            {
                Row mailboxRow = itr.next();
                selectedIDs.put(mailboxRow.get("O365MAILBOX_ID"));
                selectedValues.put(mailboxRow.get("MAILBOX_DISPLAY_NAME"));
            }
            json.put("selectedIDs",selectedIDs);
            json.put("selectedValues",selectedValues);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Replaces the set of managed mailboxes for one account with the mailbox ids given as the keys
     * of the params JSON. The returned object is that parsed JSON with statusMessage added. A null
     * params value unmanages all of the account's live mailboxes.
     */
    public static JSONObject updateManagedMailbox(String params, Long accountId)
    {
        EmpUtil.emplog(2,"O365LicenseUtil::updateManagedMailbox method begin");
        JSONObject json = new JSONObject();
        String status = null;
        ResourceBundle rb = (ResourceBundle)ResourceBundleMgr.getInstance().getBundle();
        Criteria c = new Criteria(Column.getColumn("O365Mailboxes","DELETED"),false,SelectQuery.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365Mailboxes","APP_CONFIG_ID"),accountId,SelectQuery.EQUAL));
        try
        {
            if(params !=null){
                json = new JSONObject(params);
                String licenseType = LicenseUtil.getLicenseType();
                // For R or F licenses or an invalid license, the request is checked against free
                // seats. The account's current managed mailboxes count as free because they are
                // cleared before the new set is applied.
                if( licenseType.equals("R") || licenseType.equals("F") || !LicenseUtil.isLicenseValid()){
                    Long remaining = Long.parseLong(LicenseUtil.getMailboxLicenseCount()) - (getManagedMailboxCount(null) + MBXLicenseUtil.getManagedMailboxCount(null) );
                    // json.length() is the number of requested ids. For example, with 100
                    // licensed, 40 O365 managed (10 in this account) and 50 through MBX, remaining
                    // is 10. A request for 25 gives alertcount 25 - (10 + 10) = 5, so nothing
                    // changes.
                    Long alertcount =  json.length() - (getManagedMailboxCount(accountId)+remaining);
                    if(alertcount > 0)
                    {
                        status =  MessageFormat.format(rb.getString("erp.common.license_warning_text_license_count_reached"), alertcount);
                        json.put("statusMessage",status);
                        EmpUtil.emplog(2,"O365LicenseUtil::updateManagedMailbox: "+status);
                        EmpUtil.emplog(2,"O365LicenseUtil::updateManagedMailbox method ends");
                        return json;
                    }
                }
                // First every live mailbox of the account is unmanaged, then only the requested
                // ids are set back to managed. The order matters, because the reverse order would
                // unmanage everything.
                updateMailboxTable(c,false);
                String[] mailboxId = new String[json.length()];
                int i=0;
                Iterator it = json.keys();
                while(it.hasNext()){
                    // Keys are read as strings and passed as-is to the IN criteria on
                    // O365MAILBOX_ID.
                    mailboxId[i++]= (String)it.next();
                }
                Criteria crit = c.and(new Criteria(Column.getColumn("O365Mailboxes","O365MAILBOX_ID"),mailboxId,SelectQuery.IN));
                updateMailboxTable(crit,true);
                
            }else{
                updateMailboxTable(c,false);
            }
            status = "Successfully Managed";
            json.put("statusMessage",status);
            // The cache is refreshed for all of the account's live mailboxes, so entries for
            // mailboxes that were just unmanaged are updated too.
            updateCache(c);

            LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        EmpUtil.emplog(2,"O365LicenseUtil::updateManagedMailbox method ends");
        return json;
    }
    
    public static void upgradeLicense() throws Exception
    {
        try
        {
            // Free seats here subtract only the MBXLicenseUtil managed count, not mailboxes
            // already managed under O365.
            int remaining = Integer.parseInt(LicenseUtil.getMailboxLicenseCount()) - (int)MBXLicenseUtil.getManagedMailboxCount(null);
            Criteria delCrit = new Criteria(Column.getColumn("O365Mailboxes","DELETED"),false,SelectQuery.EQUAL);
      EmpUtil.emplog(2,"O365LicenseUtil::upgradeLicense method begin");
            if (remaining > 0)
            {
                LicenseUtil.getLicenseType();

                String[] columnList = {"O365MAILBOX_ID", "MAILBOX_GUID", "MAILBOX_ALIAS_NAME", "MAILBOX_DN", "MAILBOX_DISPLAY_NAME", "LEGACY_EXCHANGE_DN", "O365_DOMAIN_ID"};
                Table baseTable = Table.getTable("O365Mailboxes");
                Table joinTable = Table.getTable("O365MailboxSize");
                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
                String[] mbxSizeColList = {"SIZE"};
                query.addSelectColumns(DBUtil.getSelectColumnList("O365MailboxSize", mbxSizeColList));
                // This joins each mailbox to its O365MailboxSize row on O365MAILBOX_ID, so SIZE
                // can drive the ordering.
                Join join = new Join(baseTable, joinTable, new String[]{"O365MAILBOX_ID"},new String[]{"O365MAILBOX_ID"}, 2);
                query.addJoin(join);
                Criteria c = new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true, SelectQuery.EQUAL);
                c = c.and(delCrit);
                // Only mailboxes that are already managed and not deleted are candidates. The
                // upgrade keeps up to remaining of them, ordered by SIZE with the ascending flag
                // false.
                query.setCriteria(c);
                
                Range range = new Range(0,remaining);
                query.setRange(range);
                
                SortColumn sortcolumn = new SortColumn(Column.getColumn("O365MailboxSize", "SIZE"), false);
                query.addSortColumn(sortcolumn);
                
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                // If the joined query returns no rows, the same managed, live mailboxes are
                // fetched again without the join, ordered by O365MAILBOX_ID.
                if(dataObject.size("O365Mailboxes") <= 0){
                    SelectQuery sq = new SelectQueryImpl(baseTable);
                    sq.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
                    c = new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true, SelectQuery.EQUAL);
                    c = c.and(delCrit);
                    sq.setCriteria(c);
                    sq.setRange(range);
                    sortcolumn = new SortColumn(Column.getColumn("O365Mailboxes", "O365MAILBOX_ID"), false);
                    sq.addSortColumn(sortcolumn);
                    dataObject = CommonUtil.getPersistence().get(sq);
                }
                // The kept rows are fetched before this bulk reset. The reset unmanages every live
                // mailbox, and the update below marks only the fetched rows as managed again.
                updateMailboxTable(delCrit,false);
                dataObject.set("O365Mailboxes","MANAGED",true);
                CommonUtil.getPersistence().update(dataObject);
            }
            else
            {
                // With no free seats, every live mailbox is unmanaged.
                EmpUtil.emplog(2,"O365LicenseUtil::upgradeLicense no license to upgrade O365 mailboxes");
                updateMailboxTable(delCrit,false);
            }
            updateCache(delCrit);
            EmpUtil.emplog(2,"O365LicenseUtil::upgradeLicense method ends");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Reassigns managed mailboxes from scratch after a new license. Up to remaining live
     * mailboxes, chosen by O365MAILBOX_ID order with the ascending flag false, end up managed and
     * the rest unmanaged. For example, 50 licensed minus 20 under MBX leaves 30 of them managed.
     */
    public static void applyNewLicense()
    {
        try
        {
            EmpUtil.log(2, "O365LicenseUtil applyNewLicense starts");
    	    int remaining = Integer.parseInt(LicenseUtil.getMailboxLicenseCount()) - (int)MBXLicenseUtil.getManagedMailboxCount(null);
            Criteria delCrit = new Criteria(Column.getColumn("O365Mailboxes","DELETED"),false,SelectQuery.EQUAL);
            if (remaining > 0)
            {
                // Unlike upgradeLicense, the reset happens before the selection, so the choice
                // ignores which mailboxes were managed before.
                updateMailboxTable(delCrit,false);
                String[] columnList = {"O365MAILBOX_ID", "MANAGED", "DELETED"};
                SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
                sq.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
                sq.setCriteria(delCrit);
                Range range = new Range(0,remaining);
                sq.setRange(range);
                SortColumn sortcolumn = new SortColumn(Column.getColumn("O365Mailboxes", "O365MAILBOX_ID"), false);
                sq.addSortColumn(sortcolumn);
                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                dataObject.set("O365Mailboxes","MANAGED",true);
                CommonUtil.getPersistence().update(dataObject);
            }
            else
            {
                EmpUtil.emplog(2,"O365LicenseUtil::applyNewLicense no license to manage O365 mailboxes");
                updateMailboxTable(delCrit,false);
            }    
            updateCache(delCrit);
            EmpUtil.log(2, "O365LicenseUtil applyNewLicense ends");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies the MANAGED value of every O365Mailboxes row matching c into o365MailboxManagedCache.
     * Each entry is keyed by the mailbox id as a string and holds a Hashtable with a MANAGED
     * entry. Missing entries are created, and rows outside c are left as they are.
     */
    public static void updateCache(Criteria c)
    {
        try
        {
            CacheManager cm = CacheManager.getInstance();
            Hashtable mbxCache = cm.getCache("o365MailboxManagedCache");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            String[] columnList = {"O365MAILBOX_ID", "MANAGED"};
            sq.addSelectColumns(DBUtil.getSelectColumnList("O365Mailboxes", columnList));
            sq.setCriteria(c);
            SortColumn sortcolumn = new SortColumn(Column.getColumn("O365Mailboxes", "O365MAILBOX_ID"), false);
            sq.addSortColumn(sortcolumn);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            Iterator iterator = dataObject.getRows("O365Mailboxes");
            while(iterator.hasNext()){
                Row mbxRow = (Row)iterator.next();
                Long mbxId = (Long)mbxRow.get("O365MAILBOX_ID");
                Hashtable cacheValue = (Hashtable)mbxCache.get(mbxId.toString());
                if(cacheValue==null){
                    cacheValue = new Hashtable();
                    mbxCache.put(mbxId.toString(), cacheValue);
                }
                cacheValue.put("MANAGED",mbxRow.get("MANAGED"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
