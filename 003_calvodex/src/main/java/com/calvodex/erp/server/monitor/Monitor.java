/*
 * Describes a configured monitor that takes data rows through addData and exposes its ids,
 * organization, category, enabled flag, gathering type, actions and covered users and mailboxes;
 * MonitorManager routes monitors by the category's collection method.
 */
package com.calvodex.erp.server.monitor;

import com.calvodex.erp.server.monitor.eventlog.configuration.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public interface Monitor {
  
  public void addData(Hashtable ht);
  
  public ArrayList<Long> getUserIds();
  
  public ArrayList<Long> getMailBoxIds();
  
  public List<Action> getActionList();
  
  public HashMap getTypeIdMap();
  
  public Long getId();
  
  public Long getOrgId();
  
  public void setIsEnabled(boolean value);
  
  public boolean getIsEnabled();
  
  public Long getCategoryId();
  
  public String getGatheringType();

  public void setGatheringType(String gatheringType);

}
