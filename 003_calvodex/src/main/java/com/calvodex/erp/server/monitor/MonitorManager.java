package com.calvodex.erp.server.monitor;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.monitor.eventlog.ELMonitorManager;
import com.calvodex.erp.server.monitor.powershell.PSMonitorManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Global monitor manager that will delegate the task of holding configurations
 * to the relevant managers
 */

public  class MonitorManager{
  
  private static MonitorManager manager=null;
  /*lazily create the single instance*/
  public static MonitorManager getInstance(){
    if(manager==null){
      synchronized(MonitorManager.class){ // thus only one thread enters this code from outside
        if(manager==null){
          manager=new MonitorManager();
        }//if ends
      }//sync ends
    }//if ends
    return manager;
  }
  
  /**This function calls the monitormanager registration function 
   * only on one registration and updation of monitor registration should 
   * occur at a time. So that synchronization is added
   * @param orgId
   * @param elMonitorRec
   */
  public void update(final Long orgId,HashMap elMonitorRec){
  // update and delete lock the singleton so they do not interleave; setEnabledDisabled does not
  // take this lock.
  synchronized(this.manager){
    AuditCategoryHandler categHandler=AuditCategoryHandler.getInstance();
    HashMap evenLogMap=new HashMap();
    HashMap powershellMap=new HashMap();
    Iterator monitorIterator=elMonitorRec.keySet().iterator();
    while(monitorIterator.hasNext()){
      Long monitorID=(Long)monitorIterator.next();
      Monitor elmonitor=(Monitor)elMonitorRec.get(monitorID);
      // Monitors whose category method is neither EVENTLOG nor POWERSHELL are not passed to any
      // manager.
      String collectionMethod=categHandler.getCollectionMethod(elmonitor.getCategoryId());
      if(collectionMethod.equals("EVENTLOG")){
        evenLogMap.put(monitorID,elmonitor);
      }else if(collectionMethod.equals("POWERSHELL")){
        powershellMap.put(monitorID, elmonitor);
      }
    }
    // Each manager is called only when it received at least one monitor.
    if(evenLogMap.size() > 0){
      ELMonitorManager.getInstance().update(orgId,evenLogMap);
    }
    if(powershellMap.size() > 0){
      PSMonitorManager.getInstance().update(orgId,powershellMap);
    }
    }//sync ends
  }

  public void setEnabledDisabled(final Long monitorId, final boolean value){
    // The event log manager is tried first; the PowerShell manager is asked only when that call
    // returns false.
    if(!ELMonitorManager.getInstance().setEnabledDisabled(monitorId,value)){
      PSMonitorManager.getInstance().setEnabledDisabled(monitorId,value);
    }
  }

  public void delete(final Long monitorId){
  synchronized(this.manager){
    if(!ELMonitorManager.getInstance().delete(monitorId)){
      PSMonitorManager.getInstance().delete(monitorId);
    }
    }//sync ends
  }
  
}
