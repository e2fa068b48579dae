/*
 * Holds one organisation's PowerShell collection state, backed by its PowerShellOrg row. The
 * running flag lives only in memory behind the object's lock, while status, admin status,
 * configuration and collection time are read from or written to the row on each call. Last read
 * time is cached once at construction, so it does not reflect later updates. Every database method
 * catches and prints its own exceptions and falls back to a default.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class PowerShellOrg {

    private Long orgId=null;
    /**
     * Accessed through the synchronized getter and setter so threads see a consistent value.
     */
    private Boolean isRunning=false;
    private String lastReadTime=null;
    private String lastCollectionTime=null;

    private PowerShellServerAction psAction;

    public PowerShellOrg(Long orgId, PowerShellServerAction dclsAction) {
        this.orgId=orgId;
        this.isRunning=false;
        // The row is loaded before psAction is set, and the cached times come from this call only.
        setLastReadTimeAndColTimeFromDB();
        this.psAction = dclsAction;
    }
    public synchronized void setIsRunning(Boolean isRunning){
        this.isRunning=isRunning;
    }
    public synchronized Boolean getIsRunning(){
        return this.isRunning;
    }
    public Long getOrgId(){
        return this.orgId;
    }
    /**
     * Stamps LAST_READ_TIME and copies STATUS and ERROR_CODE from the table. COLLECTION_TIME is
     * taken only when its text is all digits, e.g. 1234 is stored while 12.5 or an empty value is
     * skipped, and LAST_IDENTITY only when non-empty, so earlier values survive.
     */
    public void updateOrgStatus(Hashtable status){
        try{
            DataObject dao=PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
            Row orgRow=dao.getRow("PowerShellOrg");
            if(orgRow!=null){
                orgRow.set("LAST_READ_TIME",TimeUtil.getCurrentDateTime());
                orgRow.set("STATUS",(String)status.get("STATUS"));
                orgRow.set("ERROR_CODE",(String)status.get("ERROR_CODE"));
                String colTime=status.get("COLLECTION_TIME")==null?null:status.get("COLLECTION_TIME").toString();
                if(colTime!=null&& colTime.matches("^[0-9]+$")){
                    orgRow.set("COLLECTION_TIME",colTime);
                }
                String identity=(String)status.get("LAST_IDENTITY");
                if(identity !=null && !identity.equals("")){
                    orgRow.set("IDENTITY",identity);
                }
                dao.updateRow(orgRow);
            }
            CommonUtil.getPersistence().update(dao);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Changes only STATUS, leaving LAST_READ_TIME and the error code as they were; nothing is
     * saved when the row is missing.
     */
    public void updateStatus(String status){
        try{
            DataObject dao=PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
            Row orgRow=dao.getRow("PowerShellOrg");
            if(orgRow!=null){
                orgRow.set("STATUS",status);
                dao.updateRow(orgRow);
                CommonUtil.getPersistence().update(dao);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public String getLastReadTime(){
        return this.lastReadTime;
    }

    /**
     * Reads the row again on each call instead of using the cached field; returns an empty string
     * when the row is missing or the lookup fails, and otherwise the column's value, which may be
     * null.
     */
    public String getLastCollectionTime() {
        String retVal="";
        try{
            DataObject dao=PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
            Row orgRow=dao.getRow("PowerShellOrg");
            if(orgRow!=null){
                retVal=(String)orgRow.get("COLLECTION_TIME");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return retVal;
    }
    public void setLastReadTimeAndColTimeFromDB(){
        try{
            DataObject dao=PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
            Row orgRow=dao.getRow("PowerShellOrg");
            if(orgRow!=null){
                this.lastReadTime=(String)orgRow.get("LAST_READ_TIME");
                this.lastCollectionTime=(String)orgRow.get("COLLECTION_TIME");
                EmpUtil.log(Level.FINE,"PowerShellOrg.setLastReadTimeAndColTimeFromDB - lastReadTime = "+lastReadTime+" lastCollectionTime = "+lastCollectionTime);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Defaults to true when the row is missing or the lookup fails, whereas getIsConfigured
     * defaults to false.
     */
    public Boolean getAdminStatus(){
        Boolean retVal=true;
        try{
            DataObject dao=PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
            Row orgRow=dao.getRow("PowerShellOrg");
            if(orgRow!=null){
                retVal=(Boolean)orgRow.get("ADMIN_STATUS");
                EmpUtil.log(Level.INFO,"PowerShellOrg.getAdminStatus "+retVal);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return retVal;
    }
    public void setAdminStatus(Boolean status){
        try{
            DataObject dao=PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
            Row orgRow=dao.getRow("PowerShellOrg");
            if(orgRow!=null){
                orgRow.set("ADMIN_STATUS", status);
                dao.updateRow(orgRow);
                CommonUtil.getPersistence().update(dao);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same credential shape as the command's: ORG_ID as text plus whatever CredentialUtil adds.
     */
    public Properties getCredential() throws Exception {
        Properties retVal=new Properties();
        retVal.put("ORG_ID", this.orgId.toString());
        CredentialUtil.getOrganisationCredential(this.orgId,retVal);
        return retVal;
    }

    public PowerShellServerAction getAction(){
        return psAction;
    }

    public Boolean getIsConfigured(){
        Boolean retVal=false;
        try{
            DataObject dao=PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
            Row orgRow=dao.getRow("PowerShellOrg");
            if(orgRow!=null){
                retVal=(Boolean)orgRow.get("IS_CONFIGURED");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return retVal;
    }

}
