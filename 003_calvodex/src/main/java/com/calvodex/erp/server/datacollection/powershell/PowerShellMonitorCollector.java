/*
 * Runs one PowerShellCommand on a thread: it checks licence and runtime prerequisites, builds the
 * cmdlet with a Select of the category's columns, and tries the organisation's servers in turn
 * until one returns data or a stopping error occurs. Busy servers are deferred and retried in
 * later rounds, up to five restarts, with a two-second pause when every server in the current set
 * is busy. Progress and the final outcome are written to the monitor rows through the command's
 * updateStatus, and a test user name reported by a server is stored on the organisation once.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public class PowerShellMonitorCollector implements Runnable{
    private PowerShellCommand psCmd=null;
    public PowerShellMonitorCollector(PowerShellCommand psCmd) {
        this.psCmd=psCmd;
    }
    /**
     * The checks run in order and the first failure decides the result: a missing audit licence
     * returns false without touching the monitor rows, while a missing .NET or PowerShell writes a
     * status with error code 400 or 401 before returning false.
     */
    public boolean canRunTask()throws Exception {
        if(!LicenseUtil.isAuditEnabledLicense()){
            EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run license not available...");
            return false;
        }if(!PowerShellServerDBHandler.updateDotNetInstalled()){
            EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run Dot Net Not Installed...");
            Hashtable errorTable=new Hashtable();
            errorTable.put("STATUS","DOT NET NOT INSTALLED");
            errorTable.put("ERROR_CODE","400");
            psCmd.updateStatus(errorTable);
            return false;
        }if(!PowerShellServerDBHandler.updatePowerShellInstalled()){
            EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run PowerShell Not Installed...");
            Hashtable errorTable=new Hashtable();
            errorTable.put("STATUS","PowerShell NOT INSTALLED");
            errorTable.put("ERROR_CODE","401");
            psCmd.updateStatus(errorTable);
            return false;
        }
        return true;
    }

    @Override
    public void run() {
        Hashtable status =new Hashtable();
        try{
            EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run starts...");
            // A cmdlet whose text contains credential in any letter case is logged only up to its
            // first 30 characters, so arguments past that point stay out of the log.
            if(!psCmd.getcommandLet().toLowerCase().contains("credential")){
                EmpUtil.log(Level.INFO, "cmdlet: "+psCmd.getcommandLet());
            }else{
                EmpUtil.log(Level.INFO, "cmdlet has credential parameter: "+psCmd.getcommandLet().substring(0, Math.min(30, psCmd.getcommandLet().length())));
            }
            if(canRunTask()) {
                Hashtable runStatus=new Hashtable();
                runStatus.put("STATUS","Running");
                runStatus.put("ERROR_CODE","0");
                psCmd.updateStatus(runStatus);
                String commandLet=psCmd.getcommandLet();
                // The final command pipes the cmdlet into Select with the columns joined by
                // commas, e.g. cmdlet Get-X with columns Name and Size becomes Get-X | Select
                // Name,Size.
                StringBuffer finalCommand=new StringBuffer(commandLet);
                finalCommand.append(" | Select ");

                EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run can Run...");
                NativeException ne=new NativeException();
                Hashtable successHash=null;
                HashMap<String,String> serverUriMap=PowerShellOrgDBHandler.getServerUriMap(psCmd.getOrgId());
                int serverSize = serverUriMap.size();
                EmpUtil.log(Level.FINE, "PowerShellMonitorCollector.run can Run...The server List : "+serverUriMap+" the size : "+serverSize);

                String[] columns=psCmd.getColumnList();
                for(int i=0; i < columns.length ; i++){
                    if(i != 0){
                        finalCommand=finalCommand.append(",");
                    }
                    finalCommand=finalCommand.append(columns[i]);
                }

                // waitingServers holds busy servers deferred to the next round, triedServers
                // records each server a command was sent to, and retryCount counts rounds
                // restarted on the waiting set or after a pause.
                HashMap<String,String> waitingServers=new HashMap();
                ArrayList<String> triedServers=new ArrayList();
                int retryCount=0;
                for(Iterator mapIterator=serverUriMap.keySet().iterator(); mapIterator.hasNext();){
			String serName=(String)mapIterator.next();
                        String connectionUri=(String)serverUriMap.get(serName);
                        Long serverID=ExchangeServerUtil.getServerID(serName.toLowerCase());

                        // Checked at the top of each pass, so at most five restarts happen before
                        // the loop gives up.
                        if(retryCount == 5){
                            EmpUtil.log(Level.INFO, "PowerShellMonitorCollector.run Run - retryCount : "+retryCount);
                            break;
                        }
                        // Each visited server first has its MONITOR_AUDIT_PS dependency status set
                        // to 0; a 402 error below sets it to 1.
                        DependencyDBHandler.updateServerStatus("MONITOR_AUDIT_PS",psCmd.getOrgId(),serverID,0,null,null,null);
                        boolean serverBusy=PSNativeHandler.checkServerBusy(serName.toLowerCase());
                        EmpUtil.log(Level.FINE, "PowerShellMonitorCollector.run Run... Server Status of "+serName+" is "+serverBusy);

                        if(serverBusy){
                            EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... going to add for waiting "+serName);
                            waitingServers.put(serName,connectionUri);
                        }
                        // When every server in the current set is busy, the round restarts over
                        // the same set after two seconds. Example with servers A and B both busy:
                        // A makes the waiting size 1, B makes it 2, equal to serverSize, so
                        // waiting is cleared, retryCount becomes 1 and A is checked again.
                        if(waitingServers.size()==serverSize){
                            EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... All servers are waiting so going to restart");
                            waitingServers=new HashMap();
                            mapIterator=serverUriMap.keySet().iterator();
                            retryCount++;
                            Thread.sleep(2000L);
                            continue;
                        }
                        // A busy server that is the last of its round makes the deferred servers
                        // the next round's set. Because the all-busy check runs first, this path
                        // is only reached when some server in the round was free. Example with A
                        // busy, B tried and failed, C busy: the next round is A and C with
                        // retryCount 1.
                        if(serverBusy){
                            if(!mapIterator.hasNext()&&waitingServers.size()!=0){
                                EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Last server busy so going to assign : "+waitingServers);
                                serverUriMap.clear();
                                serverUriMap=new HashMap();
                                serverUriMap.putAll(waitingServers);
                                serverSize=serverUriMap.size();
                                waitingServers=new HashMap();
                                mapIterator=serverUriMap.keySet().iterator();
                                retryCount++;
                            }
                            EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Server Busy so continue");
                            continue;
                         }
                        // status and ne are fresh for each server tried, so after the loop only the
                        // last attempt's error remains.
                        status = new Hashtable();
                        ne = new NativeException();
                        // The call gets the server name and URI, the organisation credential, the
                        // built command, the column list, and the command's send-back details and
                        // callback, and reports errors through ne. Its returned table is read for
                        // IS_SUCCESS, STATUS and TESTUSER_NAME.
                        successHash = PSNativeHandler.executeMonitorCommand(serName,connectionUri,psCmd.getCredential(), finalCommand.toString(), psCmd.getColumnList(), psCmd.getSendBackDetails(), ne, psCmd.getCallBackListener());

                        if(!triedServers.contains(serName)){
                            EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Adding server to tried list "+serName+" the hash : "+successHash);
                            triedServers.add(serName);
                        }
                        String userName=successHash!=null ? (String)successHash.get("TESTUSER_NAME") : null;
                        setTestUserName(userName);
                        // IS_SUCCESS of true ends the loop at once; timeout is only logged and the
                        // loop goes on to the error checks and the next server.
                        if(successHash!=null && !successHash.isEmpty()){
                            String isSuccess=(String)successHash.get("IS_SUCCESS");
                            if(isSuccess.equals("true")){
                                EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Got data so leaving");
                                break;
                            }else if(isSuccess.equals("timeout")){
                                EmpUtil.log(Level.INFO, "PowerShellMonitorCollector.run Run : "+commandLet+" ---> timeout");
                            }
                        }
                        // The severity recorded under PowerShellGathering takes precedence,
                        // falling back to the POWERSHELL level; only SEVERE turns the critical
                        // error into the status.
                        String severity = ne.getSeverityLevel("PowerShellGathering")==null ? ne.getSeverityLevel("POWERSHELL") : ne.getSeverityLevel("PowerShellGathering");
                        if(severity != null && severity.equals("SEVERE")){
                            Hashtable hash = ne.getCriticalError();
                            status.put("ERROR_CODE",hash.get("ERROR_CODE"));

                            // For error 455 the status text returned by the server is kept when
                            // present; otherwise the status is the module name followed directly
                            // by the API name.
                            if(hash.get("ERROR_CODE").toString().equals("455") && successHash != null && successHash.get("STATUS") != null){
                                status.put("STATUS", successHash.get("STATUS"));
                            }else{
                                status.put("STATUS",(String)hash.get("MODULE_NAME")+(String)hash.get("API_NAME"));
                            }
                            EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run - severe error "+status);

                            String errorCode=(String)hash.get("ERROR_CODE");
                            // 402 marks this server's dependency status as failed and moves on,
                            // while 499 and 465 stop trying further servers; any other severe code
                            // also moves on to the next server.
                            if(errorCode.equalsIgnoreCase("402") ){
				DependencyDBHandler.updateServerStatus("MONITOR_AUDIT_PS",psCmd.getOrgId(),serverID,1,"PrepareRemotePowerShell","PSInvoke","402");
                             }else if(errorCode.equalsIgnoreCase("499")){
                                EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run Run : "+commandLet+" ---> timeout - So breaking");
                                break;
                             }else if(errorCode.equalsIgnoreCase("465")){
                                EmpUtil.log(Level.INFO, "PowerShellMonitorCollector.run Run : server down error - So breaking");
                                status.put("STATUS","Couldn't get information about the Exchange services using Windows Management Instrumentation (WMI) due to error: WMI exception occurred on server 'mail01.corp.example': The RPC server is unavailable");
                                break;
                            }
                        }
                        // After a server was tried, reaching the end of the round with deferred
                        // servers starts a new round over only those servers, e.g. A busy then B
                        // tried and failed gives a next round of just A with retryCount
                        // incremented.
                        if(!mapIterator.hasNext()&&waitingServers.size()!=0){
                          EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Last server free so going to assign : "+waitingServers);
                          serverUriMap.clear();
                          serverUriMap=new HashMap();
                          serverUriMap.putAll(waitingServers);
                          serverSize=serverUriMap.size();
                          waitingServers=new HashMap();
                          mapIterator=serverUriMap.keySet().iterator();
                          retryCount++;
                        }
		    }
                    EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run loop over Tried servers ..."+triedServers);
                    EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run loop over ...");
                    // status holds only the last attempt's result. After a success, or if no
                    // server was ever tried, it is empty, so the monitor rows get null STATUS and
                    // ERROR_CODE.
                    psCmd.updateStatus(status);
                }
            EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run ends...");
            }catch(Exception ex){
                // Any exception, including one from canRunTask, the credential lookup or a null
                // column list, is recorded as error code 515 with a generic status.
                status.put("ERROR_CODE","515");
                status.put("STATUS","Some Exception");
                psCmd.updateStatus(status);
                ex.printStackTrace();
        }
    }

/**
 * The test user name is written to the organisation row only when one was returned and the row has
 * none yet, so the first reported name is kept.
 */
public void setTestUserName(String testUserName){
        if(testUserName !=null && !testUserName.isEmpty()){
            try{
            Criteria criteria=new Criteria(Column.getColumn("Organizations", "ORG_ID"), psCmd.getOrgId(), QueryConstants.EQUAL);
            DataObject dataDO=CommonUtil.getPersistence().get("Organizations",criteria);
            Row orgRow=dataDO.getRow("Organizations");
                String entry=(String)orgRow.get("TEST_USERNAME");
                if(entry== null || entry.isEmpty()){
                    orgRow.set("TEST_USERNAME", testUserName);
                    dataDO.updateRow(orgRow);
                    CommonUtil.getPersistence().update(dataDO);
                    EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Organizations table updated with testUserName :"+ testUserName);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
