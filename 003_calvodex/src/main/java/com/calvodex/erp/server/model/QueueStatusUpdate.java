/*
 * Tracks per-registration counts and completion; register returns the id that the other methods
 * take.
 */
package com.calvodex.erp.server.model;

public interface QueueStatusUpdate {

  public Long register();
  
  public void deRegister(Long regID);
  
  public void incrementCount(long regID);
  
  public void resetCount();
  
  public void updateProcessCompletedStatus();
  
  public boolean isCompleted(Long regID);
}
