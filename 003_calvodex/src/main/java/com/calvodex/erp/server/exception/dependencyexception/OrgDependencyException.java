/*
 * Holds only the first ModuleException of the supplied list, as the single key of a TreeMap mapped
 * to null. Each descriptive getter answers by delegating to that key.
 */
package com.calvodex.erp.server.exception.dependencyexception;

import com.calvodex.erp.server.exception.moduleexception.ModuleException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Logger;

public class OrgDependencyException extends DependencyException {

    private TreeMap<ModuleException, String> moduleExceptionMap = new TreeMap<>();
    protected boolean dataCollectedOnce;
    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * get(0) throws IndexOutOfBoundsException for an empty list; any further entries are dropped,
     * so getExceptionMap returns a one-entry map.
     */
    public OrgDependencyException(ArrayList<ModuleException> orgException){ 
        this.moduleExceptionMap.put(orgException.get(0),null);
    }

    @Override
    public int getType() {
        return this.moduleExceptionMap.firstKey().getType();
    }

    @Override
    public int getErrorType() {
        return this.moduleExceptionMap.firstKey().getErrorType();
    }

    @Override
    public int getSeverity() {
        return this.moduleExceptionMap.firstKey().getSeverity();
    }

    @Override
    public String getMessage(ResourceBundle resourceBundle) {
        return this.moduleExceptionMap.firstKey().getMessage(resourceBundle);
    }

    @Override
    public Hashtable getAdditionalInfoMap(){
        return this.moduleExceptionMap.firstKey().getAdditionalInfoMap();
    }

    @Override
    public TreeMap<ModuleException, String> getExceptionMap() {
        return this.moduleExceptionMap;
    }

    @Override
    public void setDataCollectedOnce(boolean dataCollectedOnce) {
        // Writes the field declared in this class, which getDataCollectedOnce reads back in place
        // of the base class field.
        this.dataCollectedOnce = dataCollectedOnce;
    }

    @Override
    public boolean getDataCollectedOnce() {
        return dataCollectedOnce;
    }
}
