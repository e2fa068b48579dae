package com.calvodex.erp.server.dependencydecider;

/**
 * This interface must be implemented by all the classes who want to decide the dependency type of the data collector.
 *
 */
public interface DependencyDecider {

    /**
     * Gives the dependency type of the corresponding module data collector.
     *
     * @param orgId The organisation id from which data has to be got.
     * @return String The dependency type.
     */
   public String getDependencyType(Long orgId);
   /**
    * Tells whether the corresponding module data collector has collected data at least once.
    *
    * @param orgId The organisation id from which data has to be got.
    * @return boolean This option says whether the first data collection has been successful or not.
    */
    public boolean isDataCollectedOnce(Long orgId);
}
