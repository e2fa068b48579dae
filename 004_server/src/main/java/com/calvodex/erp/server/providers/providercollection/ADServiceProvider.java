/*
 * Gathers mailbox creation times from the directory for one organization and rewrites a gathered
 * raw creation time as a GMT date string. getCreationTime reads the organization's stored
 * credentials and LDAPS setting, passes them with the global catalog and the caller's callback to
 * the gathering utility, and reports the outcome as a boolean. formatData rewrites one record's
 * creation time in place. getProviderID looks up this provider's row by the same ADSERVICE name
 * that getProviderName returns.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.SimpleTimeZone;

public class ADServiceProvider extends Provider
{
    
    /**
     * Returns false when gathering reports a SEVERE error or any step throws; the error is
     * printed in the catch below.
     */
    public boolean getCreationTime(Hashtable inputParams){
        boolean retVal = true;
        // ORG_ID is read outside the try, so a value that is not a Long throws ClassCastException
        // to the caller instead of producing false.
        Long orgId = (Long) inputParams.get("ORG_ID");
        try{
            EmpUtil.log(2,"ADServiceDataProvider::getCreationTime starts for serverId:"+inputParams.get("SERVER_ID"));
            
            // Collects errors raised during gathering; its severity under the
            // MbxCreatTimeGathering key decides the outcome below.
            NativeException ne = new NativeException();
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            // The map uses the keys userName, password and domainName, which are copied into
            // upper-case property names; a missing entry gives null, which Properties.put rejects
            // with NullPointerException, so the method returns false.
            Hashtable<String, String> credentialMap=CredentialUtil.getOrgCredentialsMap(orgId);
            Properties domainCredentials = new Properties();
            domainCredentials.put("USER_NAME",credentialMap.get("userName"));
            domainCredentials.put("PASSWORD",credentialMap.get("password"));
            domainCredentials.put("DOMAIN_NAME",credentialMap.get("domainName"));
            // The LDAPS setting is turned into its string form by concatenation before being
            // stored.
            domainCredentials.put("USE_LDAPS",""+DomainUtil.getIsLDAPSEnabled(orgId));
            // Runs the gathering against the organization's global catalog, passing the caller's
            // callback and the error collector.
            DefaultGatheringUtil.gatherMailboxCreationTime(OrgSettingsUtil.getGlobalCatalog(orgId),domainCredentials,callBackObject,ne);
            String severity = ne.getSeverityLevel("MbxCreatTimeGathering");
            if(severity != null && severity.equals("SEVERE")){
                throw ne;
            }
            EmpUtil.log(2,"ADServiceDataProvider::getCreationTime ends for serverId:"+inputParams.get("SERVER_ID"));
        }catch(Exception e){
            e.printStackTrace();
            retVal = false;
        }
        return retVal;
    }
    
    
    public void formatData(Hashtable data) {
        // Only records that carry a creation time and whose formatData entry reads true, in any
        // case, are rewritten; formatData must be present whenever the creation time is, because
        // its value is read with toString.
        if(data.containsKey("msExchWhenMailboxCreated")&&data.get("formatData").toString().equalsIgnoreCase("true")){
            // The raw value must be a decimal string; a non-numeric one throws
            // NumberFormatException out of this method.
            Long creationTime = Long.parseLong((String)data.get("msExchWhenMailboxCreated"));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Offset 0 named GMT fixes the output in UTC whatever the server's default zone; for
            // example, a converted value of 0 ms is stored as "1970-01-01 00:00:00".
            simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime).longValue());
            data.put("msExchWhenMailboxCreated", simpleDateFormat.format(crD));
        }
    }
    

    
    public Long getProviderID(){
        // Stays 0 when no Providers row is named ADSERVICE or the lookup throws.
        Long retVal = 0L;
        try{
            Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"),"ADSERVICE", 0);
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
    
    
    public String getDependencyType() {
        return null;
    }
    
    public String getProviderName() {
        return "ADSERVICE";
    }
    
    
}
