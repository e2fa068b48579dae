/*
 * Gathers mailbox permissions for the mailboxes stored for one server by reading their rights
 * through the global catalog. getMailboxPermission first asks the EMC dependency handler for
 * checkSystemBitVersion; when that is true it writes a failure status through the POWERSHELL
 * handler and stops. Otherwise it runs the CheckESM check, builds directory credentials, collects
 * every stored mailbox DN in escaped form and hands them with the caller's ids and callback to the
 * gathering utility. getProviderID resolves the ESM provider row.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class EsmDataProvider extends Provider{
    
    public EsmDataProvider() {
    }
    
    public boolean getMailboxPermission(Hashtable inputParams) {
        boolean retVal = true;
        try{
            EmpUtil.log(Level.INFO,"EsmDataProvider::getMailboxPermission Method Starts..");
            
            boolean systemversion = DependencyChecker.getInstance().getHandler("EMC",null).checkActions("checkSystemBitVersion",null,null);
            Long orgID = (Long) inputParams.get("ORG_ID");
            Long serverID = (Long)inputParams.get("SERVER_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName= (String) inputParams.get("USER_NAME");
            
            // A true check ends the method with false after recording status 1 with the fixed
            // BIT_VERSION module, BIT_VERISION_API name and error code -1.
            if(systemversion){
                HashMap<String,String> dbInputs = new HashMap<String,String>();
                dbInputs.put("orgId",orgID.toString());
                dbInputs.put("moduleName","BIT_VERSION");
                dbInputs.put("apiName","BIT_VERISION_API");
                dbInputs.put("errorCode","-1");
                dbInputs.put("status","1");
                dbInputs.put("userName",userName);
                dbInputs.put("domainName",domainName);
                dbInputs.put("serverId",serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL",null).updateStatus(dbInputs);
                return false;
            }
            
            HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            // A DependencyException from CheckESM returns false through the first catch before any
            // gathering.
            DependencyChecker.getInstance().getHandler("EMC",null).checkActions("CheckESM",dependencyInput,null);            
            String password = (String) inputParams.get("PASSWORD");
            String globalCatalogServer = MailboxPermUtil.getGlobalCatalogServer(orgID);
            Properties domainCredentials = new Properties();
            // User name and password are added only as a pair, while the domain name is always
            // put, so a null DOMAIN_NAME makes put throw and the generic catch leaves the result
            // true.
            if(userName!=null&&password!=null){
                domainCredentials.put("USER_NAME",userName);
                domainCredentials.put("PASSWORD",password);
            }
            domainCredentials.put("USE_LDAPS",""+DomainUtil.getIsLDAPSEnabled(orgID));
            domainCredentials.put("DOMAIN_NAME",domainName);
            
            ArrayList columnList = new ArrayList();
            columnList.add("MAILBOX_DN");
            // Reads the MAILBOX_DN column of the server's stored mailboxes; the Mailbox row count
            // sizes the DN array below.
            DataObject dnDataObject = MailboxPermUtil.getMailboxProperties(columnList,serverID);
            String mbx_dn = null;
            if(dnDataObject!=null&&dnDataObject.size("Mailbox")>0) {
                Row dnRow = dnDataObject.getFirstRow("Mailbox");
                if(dnRow!=null){
                    mbx_dn =(String)dnRow.get("MAILBOX_DN");
                }
            }
            
            
            // A null data object yields a zero-length array, so the gathering call still runs with
            // no DNs; for example, three Mailbox rows fill indexes 0 to 2, each DN escaped by
            // MailboxPermUtil.escapeDN.
            Iterator<Row> dnitr = dnDataObject!=null ? dnDataObject.getRows("Mailbox") : null;
            int doSize = dnDataObject!=null ? dnDataObject.size("Mailbox") : 0;
            String[] mailboxDNArray = new String[doSize];
            int i =0;
            while(dnitr!=null && dnitr.hasNext()) {
                Row row = dnitr.next();
                mailboxDNArray[i] = MailboxPermUtil.escapeDN((String)row.get("MAILBOX_DN"));
                i++;
            }

            String[] mailboxIdArray = (String[]) (String[]) inputParams.get("mailboxIdArray");
            PowerShellNativeListener callBackObject = (PowerShellNativeListener) inputParams.get("CALLBACK_OBJ");
            NativeException ne = new NativeException();
            // ne is not inspected after this call, so errors it records do not change the returned
            // value.
            DefaultGatheringUtil.getMailBoxRights(mailboxDNArray,mailboxIdArray,globalCatalogServer,domainCredentials,callBackObject,ne);
            EmpUtil.log(Level.INFO,"EsmDataProvider::getMailboxPermission Method Ends..");
        }catch(DependencyException ex){
            retVal = false;
            ex.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        return retVal;
    }
    
    public Long getProviderID(){
        // Stays 0 when no Providers row is named ESM or the lookup throws.
        Long retVal = 0L;
        try{
            Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"),"ESM", 0);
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
    
    public String getProviderName() {
        return "POWERSHELL";
    }
    
    public String getDependencyType() {
        return "POWERSHELL";
    }
    
}
