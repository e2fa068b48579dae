/*
 * Table model for a popup selection list that adds a single/multiple setting and result counts.
 */
package com.calvodex.erp.server.popup;

import javax.swing.table.TableModel;

public interface SelectionTableModel extends TableModel
{
	public void setIsSingleOrMultiple(Integer isSingle);
	
	public Integer getIsSingleOrMultiple();
	
	public int getTotalResultCount();
	
	public int getHeaderColumnCount();
}
