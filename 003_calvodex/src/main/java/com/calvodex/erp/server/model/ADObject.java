package com.calvodex.erp.server.model;

/**
 * <p>Interface for AD objects such as users, groups and organizational units.</p>
 */
public interface ADObject
{
    /**
     * Updates the cache for the given key.
     * @param key cache key
     */
    public void updateCache(String key);
}
