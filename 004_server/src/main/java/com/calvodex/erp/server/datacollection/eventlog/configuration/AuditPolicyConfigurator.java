/*
 * Sets, resets and removes the Event Audit policy of a domain's controllers through
 * DefaultGatheringUtil.getPolicyStatus on a fixed GPO GUID, using the actions PUT, RECONFIGURE and
 * UNCONFIGURE. Each change is followed by updateAuditPolicy, which runs a GET and rewrites the
 * AuditPolicy rows and the advanced policy entries from what it returns. Those stored rows feed
 * isAuditPolicyConfigured, which decides whether a set or unset call acts at all, so the read-back
 * must follow every change.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.util.AuditGPOCsvWriter;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * This class is responsible for the operations to configure
 * the Event Audit policy of the domain controllers
 */
public class AuditPolicyConfigurator {

    /**
     * This method unconfigures the Audit Policy of the given domain
     *
     * @param domainID
     * @throws Exception
     */
    public static boolean unConfigureAuditPolicy(String domainID) throws Exception {
        // Stays true when the domain is not configured, since nothing is attempted.
        boolean retVal=true;
        if (isAuditPolicyConfigured(Long.parseLong(domainID))) {
            NativeException ne = new NativeException();
           Properties domainDetails = new Properties();
           DomainUtil.getDomainDetails(Long.parseLong(domainID), true, domainDetails);
           DefaultGatheringUtil.getPolicyStatus(domainDetails,"Event Audit","UNCONFIGURE","{6AC1786C-016F-11D2-945F-00C04fB984F9}",ne,"DC",AuditGPOCsvWriter.getInstance());
           String severity = ne.getSeverityLevel("AuditPolicy");
           // A SEVERE level under the "AuditPolicy" key marks failure; the stored state is still
           // refreshed below, whatever the outcome.
           if (severity != null && severity.equals("SEVERE")) {
               retVal   = false;
               EmpUtil.logging(Level.INFO, "AuditPolicyConfigurator.unConfigureAuditPolicy "+ne.getMessage() , "audit");
           }
            updateAuditPolicy(domainID);
        }
        return retVal;
    }

    /**
     * This method configures the Audit Policy of the given domain
     *
     * @param domainID
     * @throws Exception
     */
    public static boolean setAuditPolicy(String domainID) throws Exception
    {
        return setAuditPolicy(domainID, false);
    }

    /**
     * This method configures the Audit Policy of the given domain,
     * reconfiguring it when isRetry is set
     *
     * @param domainID
     * @param isRetry
     * @throws Exception
     */
    public static boolean setAuditPolicy(String domainID, boolean isRetry) throws Exception
    {
        boolean retVal = true;
        // An already configured domain returns true without contacting it.
        if (!isAuditPolicyConfigured(Long.parseLong(domainID))) {
            NativeException ne = new NativeException();
            Properties domainDetails = new Properties();
           // isRetry only chooses RECONFIGURE over PUT; both branches are otherwise the same.
           if (!isRetry)
           {
               DomainUtil.getDomainDetails(Long.parseLong(domainID), true, domainDetails);
               DefaultGatheringUtil.getPolicyStatus(domainDetails,"Event Audit","PUT","{6AC1786C-016F-11D2-945F-00C04fB984F9}",ne,"DC",AuditGPOCsvWriter.getInstance());
               String severity = ne.getSeverityLevel("AuditPolicy");
               if(severity != null && severity.equals("SEVERE")){
                   retVal   = false;
               }
           }
           else
           {
               DomainUtil.getDomainDetails(Long.parseLong(domainID), true, domainDetails);
               DefaultGatheringUtil.getPolicyStatus(domainDetails,"Event Audit","RECONFIGURE","{6AC1786C-016F-11D2-945F-00C04fB984F9}",ne,"DC",AuditGPOCsvWriter.getInstance());
               String severity = ne.getSeverityLevel("AuditPolicy");
               if(severity != null && severity.equals("SEVERE")){
                   retVal   = false;
               }
           }
           updateAuditPolicy(domainID);
       }
       return retVal;
   }

    /**
     * This method configures the Audit Policy of each of the given domains
     *
     * @param domains
     * @return result for the last domain processed; false when it throws
     */
    public static boolean setAuditPolicy(JSONObject domains)
    {
        boolean retVal = false;
        try
        {
            Iterator<String> domainIterator = domains.keys();
            while (domainIterator.hasNext())
            {
                String domainName = domainIterator.next();
                try
                {
                    // Each key is parsed as a domain ID, so a non-numeric key throws and is caught
                    // for that domain alone. Example: keys "1" failing and "2" succeeding return
                    // true if "2" is processed last.
                    retVal = setAuditPolicy(domainName);
                }
                catch (Exception domainEx)
                {
                    retVal = false;
                    domainEx.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            retVal = false;
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * This method reads the policies of the domain and updates the database
     *
     * @param domainID
     */
    private static void updateAuditPolicy(String domainID) {
        try {
            NativeException ne = new NativeException();
            Properties domainDetails = new Properties();
            DomainUtil.getDomainDetails(Long.parseLong(domainID), true, domainDetails);
            // The returned table carries the basic policy under "policyStatusKey" and the advanced
            // policy under "AdvpolicyStatusKey".
            Hashtable policyStatusObject = DefaultGatheringUtil.getPolicyStatus(domainDetails,"Event Audit","GET","{6AC1786C-016F-11D2-945F-00C04fB984F9}",ne,"DC",AuditGPOCsvWriter.getInstance());

            String policyStatus = (String) policyStatusObject.get("policyStatusKey");
        if (policyStatus == null || "".equals(policyStatus)) {
            EmpUtil.logging(Level.INFO, "Return Policy Status string from native is empty!", "audit");
            return;
        }
        // Expected form is name=value pairs joined by "%". Example:
        // "AuditDSAccess=3%AuditAccountManage=1%AuditLogonEvents=2" stores two rows and ignores
        // the third. A kept pair without "=" or with a non-numeric value throws, and the catch
        // skips the update and the advanced step.
        String[] att = policyStatus.split("%");
        Criteria domainCrit = new Criteria(Column.getColumn("AuditPolicy", "DOMAIN_ID"), Long.parseLong(domainID), QueryConstants.EQUAL);
        DataObject polDO = CommonUtil.getPersistence().get("AuditPolicy", domainCrit);
        if (!polDO.isEmpty()) {
            // The old rows of the domain are removed from the DataObject so that the update
            // replaces them rather than adding to them.
            polDO.deleteRows("AuditPolicy", domainCrit);
        }
        for (int i = 0; i < att.length; i++) {
            String s[] = att[i].split("=");
            if (s[0].equals("AuditDSAccess")) {
                Row row = new Row("AuditPolicy");
                row.set("DOMAIN_ID", Long.parseLong(domainID));
                row.set("ATTRIBUTE_NAME", s[0]);
                row.set("ATTRIBUTE_VALUE", Integer.parseInt(s[1]));
                polDO.addRow(row);
            } else if (s[0].equals("AuditAccountManage")) {
                Row row = new Row("AuditPolicy");
                row.set("DOMAIN_ID", Long.parseLong(domainID));
                row.set("ATTRIBUTE_NAME", s[0]);
                row.set("ATTRIBUTE_VALUE", Integer.parseInt(s[1]));
                polDO.addRow(row);
            }
        }
        CommonUtil.getPersistence().update(polDO);

            String policyString = (String) policyStatusObject.get("AdvpolicyStatusKey");
            String domainName = DomainUtil.getDomainName(Long.parseLong(domainID));
            // Called before the empty check below; it ignores an empty string, and a null string
            // raises inside it and is caught there, so the check only adds a log entry.
            AdvancedGpoHandler.constructAdvancedPolicyEntries(policyString,"{6AC1786C-016F-11D2-945F-00C04fB984F9}",domainName,"DC");
        if (policyString == null || "".equals(policyString)) {
            EmpUtil.logging(Level.INFO, "Return Advanced Policy policy string from native is empty!", "audit");
            return;
        }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * This method returns whether the Audit Policy is configured in any of
     * the given domains
     *
     * @param domains JSONObject
     * @return
     * @throws Exception
     */
    public static boolean isAuditPolicyConfigured(JSONObject domains) throws Exception {
        // Returns at the first configured domain; an empty object gives false.
        Iterator<String> domainIterator = domains.keys();
        while (domainIterator.hasNext()) {
            String domainName = domainIterator.next();
            if (isAuditPolicyConfigured(Long.parseLong(domainName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method returns whether every stored Audit Policy attribute of the
     * given domain has the value 1 or 3
     *
     * @param domainID
     * @return
     * @throws Exception
     */
    public static boolean isAuditPolicyConfigured(Long domainID) throws Exception {
        boolean retVal = false;
        Criteria audPolicyCriteria = new Criteria(Column.getColumn("AuditPolicy", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
        DataObject polDO = CommonUtil.getPersistence().get("AuditPolicy", audPolicyCriteria);

        // No stored rows gives false. Example: values 3 and 1 give true; 3 and 0 give false at the
        // second row.
        for (Iterator<Row> ie = polDO.getRows("AuditPolicy"); ie.hasNext();)
        {
            Row rw = ie.next();
            Integer value = (Integer) rw.get("ATTRIBUTE_VALUE");
            if (value.equals(1) || value.equals(3)) {
                retVal = true;
            } else {
                return false;
            }
        }
        return retVal;

    }
}
