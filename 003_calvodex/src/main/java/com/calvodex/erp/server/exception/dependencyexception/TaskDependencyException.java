/*
 * Keeps just the first ModuleException of the given list as the only key of a TreeMap mapped to
 * null. Type, error type, severity, message and additional info all delegate to that key. Building
 * the message also writes an INFO record to the GatheringLogger.
 */
package com.calvodex.erp.server.exception.dependencyexception;

import com.calvodex.erp.server.exception.moduleexception.ModuleException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskDependencyException extends DependencyException {

    private TreeMap<ModuleException, String> moduleExceptionMap = new TreeMap<>();
    protected boolean dataCollectedOnce;
    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * An empty list throws IndexOutOfBoundsException from get(0), and any entries after the first
     * are not kept.
     */
    public TaskDependencyException(ArrayList<ModuleException> orgException){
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
        // Logs the current thread id and the wrapped exception at INFO before delegating, so each
        // message build leaves a trace of which exception produced it.
        logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + "TaskDependencyException object - moduleExceptionMap.firstKey() " + this.moduleExceptionMap.firstKey());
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
        this.dataCollectedOnce = dataCollectedOnce;
    }

    @Override
    public boolean getDataCollectedOnce() {
        return dataCollectedOnce;
    }
}
