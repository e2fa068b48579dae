/*
 * Applies, removes and reads back an audit policy on a domain's domain controllers, and keeps a
 * per-domain copy of the result in the AuditPolicy table. Setting and unconfiguring both call
 * DefaultGatheringUtil.getPolicyStatus with the same GUID string and "DC" target, using "PUT" or
 * "UNCONFIGURE". Each then calls updateAuditPolicy, which repeats the call with "GET" and rewrites
 * the domain's stored rows. The isAuditPolicyConfigured checks read only those stored rows and
 * never query the domain. So the stored state is only as fresh as the last set or unconfigure
 * call.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class AuditPolicyConfigurator {

    /**
     * Removes the policy only when the stored rows say it is configured; otherwise it does nothing
     * and returns true. Returns false when the native call reports a SEVERE severity for
     * "AuditPolicy".
     */
    public static boolean unConfigureAuditPolicy(String domainID) throws Exception
    {
        boolean retVal = true;
        if (isAuditPolicyConfigured(Long.valueOf(Long.parseLong(domainID)))) {
            NativeException ne = new NativeException();
            Properties domainDetails = new Properties();
            DomainUtil.getDomainDetails(Long.valueOf(Long.parseLong(domainID)), true, domainDetails);
            // Failures are not thrown here: they are gathered in ne and read back by severity just
            // below.
            DefaultGatheringUtil.getPolicyStatus(domainDetails, "Event Audit", "UNCONFIGURE", "{6AC1786C-016F-11D2-945F-00C04fB984F9}", ne, "DC", AuditGPOCsvWriter.getInstance());
            String severity = ne.getSeverityLevel("AuditPolicy");
            // A severity other than SEVERE, or none at all, counts as success.
            if (severity != null && severity.equals("SEVERE")) {
                retVal = false;
                EmpUtil.log(Level.INFO, "AuditPolicyConfigurator.unConfigureAuditPolicy " + ne.getMessage());
            }
            // Runs even after a SEVERE failure, so the stored rows follow whatever state the
            // domain reports, not the state that was requested.
            updateAuditPolicy(domainID);
        }
        return retVal;
    }

    /**
     * Mirror of unConfigureAuditPolicy: it applies the policy only when the stored rows say it is
     * not yet configured, and returns true without any call when it already is.
     */
    public static boolean setAuditPolicy(String domainID) throws Exception {
        boolean retVal = true;
        if (!isAuditPolicyConfigured(Long.valueOf(Long.parseLong(domainID)))) {
            NativeException ne = new NativeException();
            Properties domainDetails = new Properties();
            DomainUtil.getDomainDetails(Long.valueOf(Long.parseLong(domainID)), true, domainDetails);
            DefaultGatheringUtil.getPolicyStatus(domainDetails, "Event Audit", "PUT", "{6AC1786C-016F-11D2-945F-00C04fB984F9}", ne, "DC", AuditGPOCsvWriter.getInstance());
            String severity = ne.getSeverityLevel("AuditPolicy");
            if (severity != null && severity.equals("SEVERE")) {
                retVal = false;
            }
            updateAuditPolicy(domainID);
        }
        return retVal;
    }

    /**
     * Keys of domains are domain ID strings; the values are not read. The result is that of the
     * last domain processed, so an earlier failure is hidden by a later success. An empty object
     * gives false. An exception, such as a non-numeric key, stops the loop and gives false.
     */
    public static boolean setAuditPolicy(JSONObject domains) {
        boolean retVal = false;
        try {
            Iterator<String> domainIterator = domains.keys();
            while (domainIterator.hasNext()) {
                retVal = setAuditPolicy(domainIterator.next());
            }
        } catch (Exception ex) {
            retVal = false;
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Reads the live policy with "GET" and replaces this domain's AuditPolicy rows with what it
     * finds. Any exception is printed and swallowed, so callers cannot tell whether the refresh
     * happened.
     */
    private static void updateAuditPolicy(String domainID) {
        try {
            NativeException ne = new NativeException();
            Properties domainDetails = new Properties();
            DomainUtil.getDomainDetails(Long.valueOf(Long.parseLong(domainID)), true, domainDetails);
            Hashtable policyStatusObject = DefaultGatheringUtil.getPolicyStatus(domainDetails, "Event Audit", "GET", "{6AC1786C-016F-11D2-945F-00C04fB984F9}", ne, "DC", AuditGPOCsvWriter.getInstance());
            // The status arrives as name=value pairs joined by '%'. A null or empty status returns
            // early and leaves the stored rows untouched.
            String policyStatus = (String) policyStatusObject.get("policyStatusKey");
            if (policyStatus == null || "".equals(policyStatus)) {
                return;
            }
            String[] att = policyStatus.split("%");
            Criteria domainCrit = new Criteria(new Column("AuditPolicy", "DOMAIN_ID"), Long.valueOf(Long.parseLong(domainID)), 0);
            DataObject polDO = CommonUtil.getPersistence().get("AuditPolicy", domainCrit);
            // Old rows for the domain are removed before the new ones are added, so the domain
            // never holds duplicate attribute rows.
            if (!polDO.isEmpty()) {
                polDO.deleteRows("AuditPolicy", domainCrit);
            }
            for (int i = 0; i < att.length; i++) {
                String[] s = att[i].split("=");
                // Only the AuditDSAccess pair is stored. For example,
                // "AuditLogonEvents=3%AuditDSAccess=1" yields one row holding AuditDSAccess with
                // value 1. A non-numeric value makes parseInt throw, and the exception is
                // swallowed by the catch below.
                if (s[0].equals("AuditDSAccess")) {
                    Row row = new Row("AuditPolicy");
                    row.set("DOMAIN_ID", Long.valueOf(Long.parseLong(domainID)));
                    row.set("ATTRIBUTE_NAME", s[0]);
                    row.set("ATTRIBUTE_VALUE", Integer.valueOf(Integer.parseInt(s[1])));
                    polDO.addRow(row);
                }
            }
            // One update persists both the deletions and the added rows.
            CommonUtil.getPersistence().update(polDO);
            // The advanced-policy string is handed on even when it is null or empty; emptiness is
            // only logged afterwards.
            String policyString = (String) policyStatusObject.get("AdvpolicyStatusKey");
            String domainName = DomainUtil.getDomainName(Long.parseLong(domainID));
            AdvancedGpoHandler.constructAdvancedPolicyEntries(policyString, "{6AC1786C-016F-11D2-945F-00C04fB984F9}", domainName, "DC");
            if (policyString != null && !"".equals(policyString)) {
                return;
            }
            EmpUtil.log(Level.INFO, "Return Advanced Policy policy string from native is empty!");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true as soon as any listed domain is configured, and false for an empty object. A
     * non-numeric key throws NumberFormatException to the caller.
     */
    public static boolean isAuditPolicyConfigured(JSONObject domains) throws Exception {
        Iterator<String> domainIterator = domains.keys();
        while (domainIterator.hasNext()) {
            if (isAuditPolicyConfigured(Long.valueOf(Long.parseLong(domainIterator.next())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the stored rows. A domain with no rows is reported as not configured.
     */
    public static boolean isAuditPolicyConfigured(Long domainID) throws Exception {
        boolean retVal = false;
        Criteria audPolicyCriteria = new Criteria(new Column("AuditPolicy", "DOMAIN_ID"), domainID, 0);
        DataObject polDO = CommonUtil.getPersistence().get("AuditPolicy", audPolicyCriteria);
        Iterator<Row> ie = polDO.getRows("AuditPolicy");
        while (ie.hasNext()) {
            Row rw = ie.next();
            Integer value = (Integer) rw.get("ATTRIBUTE_VALUE");
            // Only ATTRIBUTE_VALUE 1 or 3 counts. Rows valued 0 and 2 give false; rows valued 0
            // and 3 give true.
            if (!value.equals(3) && !value.equals(1)) {
                continue;
            }
            retVal = true;
        }
        return retVal;
    }
}
