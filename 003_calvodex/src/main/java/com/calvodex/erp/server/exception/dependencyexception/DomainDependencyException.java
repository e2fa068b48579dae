/*
 * Groups ModuleExceptions gathered per domain id into a TreeMap whose value is a comma-joined list
 * of domain names for that exception, looked up through DomainUtil. Every descriptive getter
 * delegates to the first key in the map's natural ordering, while getExceptionMap exposes the
 * whole grouping.
 */
package com.calvodex.erp.server.exception.dependencyexception;

import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.util.DomainUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Logger;

public class DomainDependencyException extends DependencyException {

    private TreeMap<ModuleException, String> moduleExceptionMap;
    protected boolean dataCollectedOnce;
    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Exceptions that compare equal share one key and their names are appended: ids 5 and 7 mapped
     * to the same exception, with names A and B, give the value "A,B" in key iteration order.
     */
    public DomainDependencyException(Map<Long,ModuleException> serverExceptionMap) {
        TreeMap<ModuleException, String> moduleExceptionMap = new TreeMap<>();
        Iterator idIterator = serverExceptionMap.keySet().iterator();
        while(idIterator.hasNext()){
            Long id=Long.parseLong(idIterator.next().toString());
            ModuleException me = serverExceptionMap.get(id);
            String domainList=null;
            // Id 0 gets no name lookup, so it adds nothing and keeps any stored names for that
            // exception.
            if(id!=0){
                domainList=DomainUtil.getDomainName(id);
            }
            if(moduleExceptionMap.containsKey(me)) {
                String domains=moduleExceptionMap.get(me);
                if(domains!=null){
                    domainList=domainList==null ? domains : domains +","+domainList;
                }
            }
            moduleExceptionMap.put(me, domainList);
        }
        this.moduleExceptionMap = moduleExceptionMap;
    }

    @Override
    public Hashtable getAdditionalInfoMap(){
        // firstKey throws NoSuchElementException on an empty map, which arises when the
        // constructor was given an empty map; the other getters share this.
        return this.moduleExceptionMap.firstKey().getAdditionalInfoMap();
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
