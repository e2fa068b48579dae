package com.calvodex.erp.server.model;

/**
 * Listener that receives data updates
 */
public interface NativeListener{

    /**
     * To update the value
     */
    public void updateData(Object valueHashtable);

    /**
     * @return true if the listener has completed
     */
    public boolean isCompleted();

    /**
     * @return Returns the dependency type of this listener
     */
    public String getDependencyType();
}
