/*
 * Base for module failures: subclasses supply a type, errorType, severity, extra info and a
 * message built from a resource bundle, and the no-argument getMessage uses the application's
 * default bundle.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.Hashtable;
import java.util.ResourceBundle;

public abstract class ModuleException extends Exception implements Comparable <ModuleException> {

	public abstract int getType();

	public abstract int getErrorType();

	public abstract int getSeverity();

	public abstract Hashtable getAdditionalInfoMap();
	
	@Override
	public String getMessage() {
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		return this.getMessage(resourceBundle);
	}
	
	
	public abstract String getMessage(ResourceBundle rb);
	
	
	/**
	 * Orders by type, then errorType, ignoring severity and message; equal pairs compare as 0.
	 */
	@Override
	public int compareTo(ModuleException me) {
		if (this.getType() > me.getType()) {
			return 1;
		} else if (this.getType() < me.getType()) {
			return -1;
		} else if (this.getErrorType() > me.getErrorType()) {
			return 1;
		} else if (this.getErrorType() < me.getErrorType()) {
			return -1;
		}
		return 0;
	}
}
