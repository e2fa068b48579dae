/*
 * Reports whether two security-hardening settings are in place: GDPR compliance and LDAP over SSL.
 * getSettings looks up SETTING_NAME in a fixed name-to-method map and calls the matching method by
 * reflection on a lazily created shared instance. Each checker writes IS_CONFIGURED into the
 * params object it received and returns that same object.
 */
package com.calvodex.erp.server.adsimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningInterface;
import com.calvodex.erp.server.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ADSSecurityHardeningImpl implements SecurityHardeningInterface {
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ADSSecurityHardeningImpl instance = null;
    //getting or creating a singleton instance for the securityhardening class
    private static ADSSecurityHardeningImpl getInstance(){
        if(instance == null){
            synchronized(ADSSecurityHardeningImpl.class){
                if(instance == null){
                    instance = new ADSSecurityHardeningImpl();
                }
            }
        }
        return instance;
    }

    // for invoking the specific method with the help of setting name
    private JSONObject securityHardeningMapping = new JSONObject(new JSONTokener("{\"GDPR_COMPLIANCE\":\"getGdprCompliance\",\"LDAP_SSL\":\"getLDAPSSLDetails\"}"));
    /**
     * An unknown or missing setting name maps to an empty method name, getMethod throws, and the
     * caller gets an empty JSONObject. The same empty result comes back if the checker itself
     * throws.
     */
    public JSONObject getSettings( JSONObject params){
        JSONObject securitySettings = new JSONObject();
        try{
            ADSSecurityHardeningImpl securityHardeningImpl= ADSSecurityHardeningImpl.getInstance();
            String settingName = params.optString("SETTING_NAME");
            Method methodName = ADSSecurityHardeningImpl.class.getMethod(securityHardeningMapping.optString(settingName),JSONObject.class);
            securitySettings = (JSONObject) methodName.invoke(securityHardeningImpl,params);
        }catch(Exception e){
            logger.log(Level.INFO," ",e);
        }
        return securitySettings;
    }
    /**
     * Reports configured only when there is at least one Organizations row and every row has
     * USE_LDAPS true. The loop stops at the first false, so rows with true, false, true give
     * false. A query or cast failure is logged and leaves the result false.
     */
    public JSONObject getLDAPSSLDetails(JSONObject params){

        boolean isConfigured = false;
        try {
            boolean isLDAPSSLEnabled = false;
            Table table = Table.getTable("Organizations");
            SelectQuery sq = new SelectQueryImpl(table);
            Column col = Column.getColumn(null, "*");
            sq.addSelectColumn(col);
            DataObject dao = CommonUtil.getPersistence().get(sq);
            if (dao != null && dao.size("Organizations") > 0) {
                Iterator<Row> itr = dao.getRows("Organizations");
                while (itr.hasNext()) {
                    Row orgRow = itr.next();
                    boolean isLdap = (Boolean) orgRow.get("USE_LDAPS");
                    if(!isLdap){
                        isLDAPSSLEnabled = false ;
                        break;
                    }
                    isLDAPSSLEnabled = true;
                }
            }
            if(isLDAPSSLEnabled){
                isConfigured = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ",e);
        }
        params.put("IS_CONFIGURED",isConfigured);
        return params;
    }

    /**
     * A missing GDPR_NEEDED parameter is treated as DISABLE. Any other value, compared
     * case-insensitively, counts as configured.
     */
    public JSONObject getGdprCompliance(JSONObject params){

        boolean isConfigured = false;
        try {
            String s = CommonUtil.getSymParameter("GDPR_NEEDED") == null ? "DISABLE" : CommonUtil.getSymParameter("GDPR_NEEDED");
            if (s.equalsIgnoreCase("DISABLE")) {
                isConfigured = false;
            } else {
                isConfigured = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ",e);
        }
        params.put("IS_CONFIGURED",isConfigured);
        return params;
    }


}
