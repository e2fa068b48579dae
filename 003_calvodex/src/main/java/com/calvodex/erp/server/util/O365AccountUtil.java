/*
 * Reads and maintains the ADSIAMAppConfig rows holding O365 account user names, passwords, ids and
 * the default flag, all through CommonUtil.getPersistence(). Every method except
 * getAccountDetails() catches each exception, prints it and returns a fallback such as 0L, null,
 * false, an empty JSON object or a partly filled list, so callers can't tell a failed query from
 * missing data. testConnection checks credentials by running a PowerShell mailbox query through
 * PSNativeHandler. addADSCategory seeds linked category, application and API rows, and
 * makeAnyOneAsDefault promotes the first listed account.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.scheduler.ScheduleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.struts.util.LabelValueBean;
import org.json.JSONObject;

public class O365AccountUtil
{

    /**
     * A null criteria fetches every row, and each becomes a map with keys accountName, accountId
     * and isDefault; an empty table gives an empty list. Unlike its neighbours, this method lets
     * persistence exceptions reach the caller.
     */
    public static List<Map<String,Object>> getAccountDetails() throws Exception
    {
        
        List<Map<String,Object>> accountList = new ArrayList<Map<String,Object>>();
        DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", (Criteria) null);
        Iterator<Row> itr = dataObject.getRows("ADSIAMAppConfig");
        while(itr.hasNext())
        {
            Map<String,Object> accountMap = new HashMap<String,Object>();
            Row r = itr.next();
            accountMap.put("accountName", r.get("USER_NAME"));
            accountMap.put("accountId", r.get("APP_CONFIG_ID"));
            accountMap.put("isDefault", r.get("IS_DEFAULT_APP"));
            accountList.add(accountMap);
        }
        return accountList;
    }

    /**
     * Returns 0L both when no row has IS_DEFAULT_APP true and when the query fails. If several
     * rows match, only the row returned by getRow is used.
     */
    public static Long getDefaultAccountId() {
        Long accountId = 0L;
        try
        {
        Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "IS_DEFAULT_APP"),true,QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
        if(dataObject.size("ADSIAMAppConfig") > 0)
        {
            Row accRow = dataObject.getRow("ADSIAMAppConfig");
             accountId = (Long) accRow.get("APP_CONFIG_ID");
        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
       
        return accountId;
    }

    /**
     * Returns null when no row has this id or the query throws. The property keys match those
     * built in testConnection, so either set can be passed to the PowerShell handler.
     */
    public static Properties getCredential(Long accountId) {
        
        Properties credentials = null;
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"),accountId,QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
            Row accRow = dataObject.getRow("ADSIAMAppConfig");
            if(accRow!=null)
            {
                credentials = new Properties();
                credentials.put("DOMAIN_NAME", "");
                credentials.put("USER_NAME", accRow.get("USER_NAME"));
                credentials.put("PASSWORD", accRow.get("PASSWORD"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return credentials;
    }

    public static boolean addADSCategory() {
        
        boolean retVal = true;
        try
        {
            DataObject catDO = CommonUtil.getPersistence().get("ADSIAMCategory", (Criteria) null);
            // Rows are inserted only when size reports -1 for ADSIAMCategory; any other result
            // leaves the tables untouched and still returns true.
            if(catDO.size("ADSIAMCategory")== -1)
            {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSIAMCategory");
            // The placeholder read from the new category row is copied into the application row,
            // so both rows share the key assigned when the DataObject is added.
            UniqueValueHolder categoryId = (UniqueValueHolder) row.get("CATEGORY_ID");
            row.set("CATEGORY_NAME", "O365");
            row.set("PRIORITY", Long.valueOf(1));
            Row appRow = new Row("ADSIAMApplications");
            appRow.set("APP_ID", Long.valueOf(1));
            appRow.set("CATEGORY_ID", categoryId);
            appRow.set("DISPLAY_NAME", "O365");
            appRow.set("ICON_STYLE", "O365");
            appRow.set("PRIORITY", Long.valueOf(1));

            Row apiRow = new Row("ADSIAMAppAPIs");
            // APP_ID 1 here matches the application row's APP_ID, linking the API entry to it.
            apiRow.set("APP_ID", Long.valueOf(1));
            apiRow.set("API_ID", Long.valueOf(1));
            apiRow.set("API_NAME", "Exchange O365");
            apiRow.set("API_CLASS_NAME", "Test");

            
            dataObject.addRow(row);
            dataObject.addRow(appRow);
            dataObject.addRow(apiRow);
            // All three rows go to the store in a single add call; any exception makes the method
            // return false.
            CommonUtil.getPersistence().add(dataObject);
            }
        }
        catch(Exception e)
        {
           retVal = false;
           e.printStackTrace();
        }
        return retVal;
    }

    public static boolean testConnection(JSONObject json) {
        boolean retVal = true;
        try
        {
            Properties credentials = new Properties();
            // A missing USER_NAME or PASSWORD key makes json.get throw, which ends in false.
            credentials.put("USER_NAME", json.get("USER_NAME"));
            credentials.put("DOMAIN_NAME", "");
            credentials.put("PASSWORD", json.get("PASSWORD"));

            NativeException ne = new NativeException();
            // The cached O365 runspace for these credentials is removed before the command runs,
            // so the query does not reuse a cached session.
            PSNativeHandler.removeO365RunSpaceCache(credentials, ne);
            String command = "Get-Mailbox | select ExchangeGuid, PrimarySmtpAddress";
            String[] columnList = { "ExchangeGuid", "PrimarySmtpAddress" };
            // A fresh NativeException is used so the severity read below comes only from
            // executePSCommand.
            ne = new NativeException();
            PSNativeHandler.executePSCommand(command, columnList, credentials, ne);
            String severity = ne.getSeverityLevel("POWERSHELL");
            // Only a SEVERE level under "POWERSHELL" counts as failure; any other or absent
            // severity leaves the result true.
            if ((severity != null) && (severity.equals("SEVERE")))
            {
                throw ne;
            }

        }
        catch(Exception e)
        {
            retVal = false;
           e.printStackTrace();
        }
        return retVal;
    }

    public static JSONObject getAccountDetails(Long accountId) {
        JSONObject json = new JSONObject();
        
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"),accountId,QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
            Row accRow = dataObject.getRow("ADSIAMAppConfig");
            if(accRow!=null)
            {
               json.put("USER_NAME", accRow.get("USER_NAME"));
               // The stored password is never copied out; a fixed mask takes its place. No
               // matching row or a failed query yields an empty JSON object.
               json.put("PASSWORD", "**********");
               json.put("APP_CONFIG_ID", accRow.get("APP_CONFIG_ID"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static List<LabelValueBean> getO365Accounts() {
        List<LabelValueBean> O365Accounts = new ArrayList<LabelValueBean>();
        
        try
        {
        DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", (Criteria) null);
        Iterator<Row> itr = dataObject.getRows("ADSIAMAppConfig");
        while(itr.hasNext())
        {
            Row r = itr.next();
            // Label is the user name and value is the id as text. A null column makes toString
            // throw, and the rows gathered before that point are still returned.
            O365Accounts.add(new LabelValueBean(r.get("USER_NAME").toString(),r.get("APP_CONFIG_ID").toString()));
        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return O365Accounts;
    }

    public static void deleteReportSchedules(Long accountId) {
        
        try
        {
        Criteria c = new Criteria(Column.getColumn("ReportScheduler", "O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("ReportScheduler", c);
        Iterator<Row> itr = dataObject.getRows("ReportScheduler");
        // Deletes each schedule tied to this account. An exception stops the loop, and schedules
        // already deleted stay deleted.
        while(itr.hasNext())
        {
            Row r = itr.next();
            ScheduleHandler.deleteSchedule((Long)r.get("SCHEDULE_ID"));
        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isAccountExists(String userName) {
        
        boolean retVal = false;
        try
        {
            // The false argument turns off case sensitivity, so "Admin@x" and "admin@x" count as
            // the same account.
            Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "USER_NAME"),userName,QueryConstants.EQUAL,false);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
            if(dataObject.size("ADSIAMAppConfig") > 0)
            {
                retVal = true;
                
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return retVal;
    }

    public static void makeAnyOneAsDefault() {
        try
        {
            // "First" means the first row in the order getAccountDetails() returns them; with no
            // accounts nothing changes.
            List accountList = O365AccountUtil.getAccountDetails();
            if(accountList.size() > 0)
            {
                Map accountMap = (Map) accountList.get(0);
                IAMAppHandler.makeConfigAsDefault((Long)accountMap.get("accountId"));
            }
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
