package com.calvodex.erp.server.exception;

import com.calvodex.erp.server.exception.dependencyexception.DependencyException;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * This custom class runs the AUDIT_DC and then the AUDIT_EXCHANGE dependency checks.
 *
 */
public class AuditDCExchangeDependencyHandler implements DependencyHandler {

    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * throws a DependencyException based upon the domain controller and exchange checks.
     *
     * @param orgId     the organization id
     * @param typeIdMap the map containing required details.
     * @throws Exception
     */
    @Override
    public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
        // Order matters: a DependencyException from AUDIT_DC is rethrown at once, so
        // AUDIT_EXCHANGE runs only when the domain check raises nothing. Other errors are printed
        // and end the check without an exception.
        try {
            DependencyHandler handler = DependencyChecker.getInstance().getHandler("AUDIT_DC");
            handler.checkStatus(orgId, typeIdMap);
            handler = DependencyChecker.getInstance().getHandler("AUDIT_EXCHANGE");
            handler.checkStatus(orgId, typeIdMap);
        } catch (DependencyException de) {
            throw de;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception {
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public void updateStatus(HashMap<String, String> inputs) {

    }

    /**
     * Always returns null.
     */
    @Override
    public String getRegistryValues(String path, String key) {
        return null;
    }
}
