/*
 * Wraps one PowerShell cmdlet together with the monitors, object, organisation and category it
 * collects for, and keeps the PowerShellMonitor rows that record its outcome. Construction reads
 * the command details, loads the category's output variable names, then makes sure a monitor row
 * exists for every monitor id paired with the object id. A collector later reads the cmdlet,
 * columns, credential and callback through the getters. It writes progress or errors back through
 * updateStatus, which updates those same rows.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellMonitorDBHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class PowerShellCommand {
    private String command=null;
    private Long objectId=null;
    private ArrayList monitorIds=null;
    private Long orgId=null;
    private Long categoryId=null;
    private String[] columns=null;
    private Hashtable sendBackDetails=null;
    private PowerShellCallbackHandler callbackHandler=null;

    /**
     * cmdDetails is expected to hold OBJECT_ID, ORG_ID and CATEGORY_ID as Long and MONITOR_LIST as
     * an ArrayList of Long ids; copying it into a Hashtable throws NullPointerException if any
     * value in it is null.
     */
    public PowerShellCommand(String command, HashMap cmdDetails, PowerShellCallbackHandler callbackListener) {
        this.command=command;
        this.objectId=(Long)cmdDetails.get("OBJECT_ID");
        this.monitorIds=(ArrayList)cmdDetails.get("MONITOR_LIST");
        this.callbackHandler=callbackListener;
        this.orgId=(Long)cmdDetails.get("ORG_ID");
        this.categoryId=(Long)cmdDetails.get("CATEGORY_ID");
        this.sendBackDetails=new Hashtable(cmdDetails);
        
        // Columns are loaded first. Both steps catch and print their own exceptions, so a failed
        // lookup leaves columns null or monitor rows missing rather than failing construction.
        loadColumns();
        checkAndCreatePSMonitors();
    }
    public Long getOrgId() {
        return orgId;
    }

    public PowerShellCallbackHandler getCallBackListener(){
        return this.callbackHandler;
    }

    public Hashtable getSendBackDetails(){
        return this.sendBackDetails;
    }

    public ArrayList getMonitorList(){
        return this.monitorIds;
    }
    
    public Long getCategoryId(){
        return this.categoryId;
    }

    public String[] getColumnList(){
        return this.columns;
    }

    public String getcommandLet(){
        return this.command;
    }

    /**
     * Each PowerShellMonitor row for this command's monitors and object gets the current time, the
     * STATUS text and the ERROR_CODE from the table, then all rows are saved in one persistence
     * update; when no row matches nothing is written.
     */
    public void updateStatus(Hashtable status){
        try{
            EmpUtil.log(Level.FINE,"PowerShellMonitorCommand.update starts..."+this.monitorIds+" obj id : "+this.objectId+" status : "+status);
            DataObject dao=PowerShellMonitorDBHandler.getPSMonitorDAO(this.monitorIds,this.objectId);
            String dateTime=TimeUtil.getCurrentDateTime();
            String statusMsg=(String)status.get("STATUS");
            // Status text is cut to its first 255 characters, e.g. a 300-character message keeps
            // characters 0 to 254.
            if(statusMsg!=null&&statusMsg.length()>=255){
                statusMsg=statusMsg.substring(0, 255);
            }
            if(!dao.isEmpty()){
                Iterator itr=dao.getRows("PowerShellMonitor");
                while(itr.hasNext()){
                    Row orgRow=(Row)itr.next();
                    orgRow.set("LAST_READ_TIME",dateTime);
                    orgRow.set("STATUS",statusMsg);
                    orgRow.set("ERROR_CODE",(String)status.get("ERROR_CODE"));
                    dao.updateRow(orgRow);
                }
                CommonUtil.getPersistence().update(dao);
            }
            EmpUtil.log(Level.INFO,"PowerShellMonitorCommand.update ends..."+this.monitorIds+" obj id : "+this.objectId+" status : "+status);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Fills columns with the VARIABLE_NAME of each entry returned for the category, keeping their
     * order; a null list leaves columns null.
     */
    private void loadColumns(){
        try{
            ArrayList colList=PowerShellMonitorDBHandler.getColumnList(this.categoryId);
            if(colList!=null){
                this.columns=new String[colList.size()];
                int i=0;
                Iterator itr=colList.iterator();
                while(itr.hasNext()){
                    Hashtable colDetails=(Hashtable)itr.next();
                    this.columns[i]=(String)colDetails.get("VARIABLE_NAME");
                    i++;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Loads the PowerShellMonitor rows and adds a row for each monitor id that has none for this
     * object id, so a pair that already has a row is left alone. All additions are saved in one
     * update.
     */
    private void checkAndCreatePSMonitors(){
        try{
            DataObject dao=PowerShellMonitorDBHandler.getPSMonitorDAO();
            Iterator itr=this.monitorIds.iterator();
            while(itr.hasNext()){
                Long monId=(Long)itr.next();
                Criteria crit=new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), monId, QueryConstants.EQUAL);
                crit=crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"),objectId, QueryConstants.EQUAL));
                Row monitorRow=dao.getRow("PowerShellMonitor",crit);
                if(monitorRow==null){
                    monitorRow=new Row("PowerShellMonitor");
                    monitorRow.set("REPORT_CONFIG_ID",monId);
                    monitorRow.set("OBJECT_ID",objectId);
                    dao.addRow(monitorRow);
                }
            }
            CommonUtil.getPersistence().update(dao);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Starts the properties with ORG_ID as text and lets CredentialUtil add the organisation's
     * stored credential to the same object.
     */
    public Properties getCredential() throws Exception {
        Properties retVal=new Properties();
        retVal.put("ORG_ID", this.orgId.toString());
        CredentialUtil.getOrganisationCredential(this.orgId,retVal);
        return retVal;
    }
}
