/*
 * Abstract base for exceptions that wrap ModuleException instances and report their type, error
 * type, severity, extra info and message for them. Subclasses also supply the wrapped-exception
 * map and a data-collected flag.
 */
package com.calvodex.erp.server.exception.dependencyexception;

import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TreeMap;

public abstract class DependencyException extends Exception {

    protected ModuleException moduleexception;
    protected boolean dataCollectedOnce;

    public abstract int getType();

    public abstract int getErrorType();

    public abstract int getSeverity();

    public abstract Hashtable getAdditionalInfoMap();

    @Override
    public String getMessage() {
        // The no-argument form takes the bundle from the shared ResourceBundleMgr and passes it to
        // the abstract overload, so each subclass only formats against a given bundle.
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        return getMessage(resourceBundle);
    }

    public abstract String getMessage(ResourceBundle resourceBundle);

    public abstract TreeMap<ModuleException,String> getExceptionMap();

    public abstract void setDataCollectedOnce(boolean dataCollectedOnce);

    public abstract boolean getDataCollectedOnce();

}
