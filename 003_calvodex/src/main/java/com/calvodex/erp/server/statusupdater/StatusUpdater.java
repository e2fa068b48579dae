/*
 * Contract for report collectors. Objects are fed in through updateStatus, and the count, headings
 * and rows are read back for display.
 */
package com.calvodex.erp.server.statusupdater;

import java.util.ArrayList;
import java.util.List;

public interface StatusUpdater
{
    public void updateStatus(Object object);
    
    public void setIsCompleted( boolean flag );
    
    public boolean isCompleted();
    
    public Long getCount();
    
    public List getColumnList();
    
    public ArrayList getRowLists();
}
