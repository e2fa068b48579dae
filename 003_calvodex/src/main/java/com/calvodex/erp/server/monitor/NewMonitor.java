/*
 * Describes an interval-driven monitor that takes data through addData and exposes its ids,
 * category, enabled flag, gathering interval, a resettable current value, inputs, table name and
 * report id.
 */
package com.calvodex.erp.server.monitor;

import java.util.ArrayList;
import java.util.Hashtable;

public interface NewMonitor {
  
  public void addData(Hashtable ht);
  
  public Long getId();
  
  public Long getOrgId();
  
  public void setIsEnabled(boolean value);
  
  public boolean getIsEnabled();
  
  public Long getCategoryId();
  
  public Long getGatheringInterval();
  
  public void resetCurrentInterval();
  
  public Long getCurrentValue();

  public void updateCurrentValue(Long amount);
  
  public ArrayList<Long> getInputs();
  
  public String getTableName();
  
  public Long getReportId();    
    
}
