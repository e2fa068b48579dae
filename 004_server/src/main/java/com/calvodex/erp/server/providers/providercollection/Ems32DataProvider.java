/*
 * Gathers mailbox permissions for one Exchange server through PowerShell and records how the
 * PowerShell dependency fared. getMailboxPermission first runs the isEMSInstalled check of the EMC
 * handler, then takes one of two routes chosen by PowerShellUtil.getSystemBitVersion: the
 * PowerShell64 helper, whose temporary files are deleted afterwards, or PSNativeHandler, whose
 * errors land in a NativeException. Each route that completes ends by writing a status record
 * through the POWERSHELL dependency handler, the same name getProviderName and getDependencyType
 * return. getProviderID supplies the row id for the EMS32 provider name, and the size and
 * creation-time operations report false.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.api.PowerShell64;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class Ems32DataProvider extends Provider{
    
    public boolean getMailboxPermission(Hashtable inputParams){
        boolean retVal = true;
        try{
            EmpUtil.log(Level.INFO,"Ems32DataProvider::getMailboxPermission starts..");
            Long serverID = (Long)inputParams.get("SERVER_ID");
            Long orgID = (Long)inputParams.get("ORG_ID");
            
            HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String)inputParams.get("CLIENT_NAME"));
            // getProviderID runs a database query on each call; a failed lookup puts "0" here.
            dependencyInput.put("providerId",getProviderID().toString());

            // If this check throws a DependencyException, the first catch returns false and no
            // gathering runs.
            DependencyChecker.getInstance().getHandler("EMC",null).checkActions("isEMSInstalled",dependencyInput,null);
            String emsSnapIn= PowerShellUtil.getEmsSnapIn();
            String serverName = ExchangeServerUtil.getServerName(serverID,null);
            String domainName = (String)inputParams.get("DOMAIN_NAME");
            String userName= (String)inputParams.get("USER_NAME");
            String password = (String)inputParams.get("PASSWORD");
            String serverVersion = (String)inputParams.get("SERVER_VERSION");
            String tabName = (String)inputParams.get("TAB_NAME");
            EmpUtil.log(Level.INFO,"Ems32DataProvider::getMailboxPermission serverName->"+serverName);
            
            PowerShellNativeListener callBackObject = (PowerShellNativeListener) inputParams.get("CALLBACK_OBJ");
            NativeException ne = new NativeException();
            String severity = null;
            // Both arrays come from the caller and are handed, email array first, to whichever
            // route runs.
            String[] mailboxIdArray = (String[]) (String[]) inputParams.get("mailboxIdArray");
            String[] mailboxEmailArray = (String[]) (String[]) inputParams.get("mailboxEmailArray");
            
            // A true result runs the PowerShell64 helper; false runs PSNativeHandler with explicit
            // credentials.
            if (PowerShellUtil.getSystemBitVersion(null)) {
                EmpUtil.log(Level.INFO,"Ems32DataProvider::getMailboxPermission we are going to gather data using ExchangeShell.exe file");
                PowerShell64 powerShell = new PowerShell64();
                String fileName = powerShell.executeCommands(mailboxEmailArray,mailboxIdArray,callBackObject, orgID);
                // The returned name keys two files under server.dir/temp/PowerShellLog, one
                // prefixed command and one mailboxID; for example, name "42.txt" gives
                // command42.txt and mailboxID42.txt, and both are deleted.
                if(fileName != null){
                    String path = System.getProperty("server.dir")+File.separator+"temp"+File.separator+"PowerShellLog"+File.separator;
                    File tmpFile = new File(path + "command"+fileName);
                    boolean del = tmpFile.delete();
                    EmpUtil.log(Level.CONFIG,Thread.currentThread() + " "+"Ems32DataProvider::getMailboxPermission() Method - File Deleted: "+path + "command"+fileName);
                    tmpFile = new File(path + "mailboxID"+fileName);
                    del = tmpFile.delete();
                    EmpUtil.log(Level.CONFIG,Thread.currentThread() + " "+"Ems32DataProvider::getMailboxPermission() Method - File Deleted: "+path + "mailboxID"+fileName);
                }
                // This route records status 0 with no error details and without the clientName and
                // providerId entries that the failure record of the other route carries.
                HashMap<String, String> inputs = new HashMap<String, String>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId",serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL",null).updateStatus(inputs);
            }else{
                
            Properties credentials = new Properties();
            // Credentials are set only when a user name is supplied, otherwise an empty Properties
            // is passed; with a user name but a null domain or password, put throws
            // NullPointerException, which the generic catch prints while the result stays true.
            if(userName!=null){
            credentials.put("USER_NAME",userName);
            credentials.put("DOMAIN_NAME",domainName);
            credentials.put("PASSWORD",password);
            }
            
            // $_.AccessRights is a PowerShell pipeline expression rather than a plain property
            // name.
            String[] columnList = new String[]{"User","$_.AccessRights","IsInherited","Deny","Identity"};
            // serverName is passed both as the target server and as the final argument.
            PSNativeHandler.getMailboxPermissions(serverName,null,mailboxEmailArray,mailboxIdArray,credentials,callBackObject,ne,columnList,emsSnapIn,tabName,serverName);
            // The severity recorded under the POWERSHELL key decides which status record is
            // written.
            severity = ne.getSeverityLevel("POWERSHELL");            
            if(severity!=null&&severity.equals("SEVERE")){
                // The critical error supplies the module, API and error code stored with status 1
                // in the failure record.
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String)hash.get("MODULE_NAME");
                String apiName = (String)hash.get("API_NAME");
                String errorCode = (String)hash.get("ERROR_CODE");
                HashMap<String,String> inputs = new HashMap<String,String>();
                inputs.put("orgId",orgID.toString());
                inputs.put("moduleName",moduleName);
                inputs.put("apiName",apiName);
                inputs.put("errorCode",errorCode);
                inputs.put("status","1");
                inputs.put("userName",userName);
                inputs.put("domainName",domainName);
                inputs.put("serverId",serverID.toString());
                inputs.put("clientName",(String)inputParams.get("CLIENT_NAME"));
                inputs.put("providerId",getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL",null).updateStatus(inputs);
                // Besides a DependencyException, this SEVERE branch is the only path to a false
                // result.
                retVal = false;
            }else{
                HashMap<String,String> inputs = new HashMap<String,String>();
                inputs.put("orgId",orgID.toString());
                inputs.put("moduleName",null);
                inputs.put("apiName",null);
                inputs.put("errorCode",null);
                inputs.put("status","0");
                inputs.put("userName",userName);
                inputs.put("domainName",domainName);
                inputs.put("serverId",serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL",null).updateStatus(inputs);
            }
            }
            
            EmpUtil.log(Level.INFO,"Ems32DataProvider::getMailboxPermission Ends..");
            
        }catch(DependencyException ex){
            retVal = false;
            ex.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return retVal;
    }
    
    /**
     * The following operations are not gathered by this provider and report false, the same as the
     * Provider defaults.
     */
    public boolean getMailboxSize(Hashtable inputParams) {
        return false;
    }
    
    public boolean getArchiveMailboxSize(Hashtable inputParams) {
        return false;
    }
    
    public boolean getPublicFolderSize(Hashtable inputParams) {
        return false;
    }
    
    public boolean getOrphanMailboxesData(Hashtable inputParams) {
        return false;
    }
    
    public boolean getCreationTime(Hashtable inputParams) {
        return false;
    }
    
    public Long getProviderID(){
        // Stays 0 when no Providers row is named EMS32 or the lookup throws.
        Long retVal = 0L;
        try{
            Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"),"EMS32", 0);
            DataObject dao = CommonUtil.getPersistence().get("Providers", c1);
            Row row = dao.getRow("Providers");
            if(row!=null){
                retVal = (Long) row.get("PROVIDER_ID");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return retVal;
    }
    
    public void formatData(Hashtable data) {
    }
    
    /**
     * Returns POWERSHELL, not the EMS32 name used by getProviderID.
     */
    public String getProviderName() {
        return "POWERSHELL";
    }
    
    public String getDependencyType() {
        return "POWERSHELL";
    }
}
