/*
 * Table model for a popup selection list, filled from a DataObject. setTableDataWithDO builds each
 * row as a list: the unique column value, then the unique display column value, then one value per
 * entry in the column list. The column metadata maps and the unique column maps must be set before
 * that call, because it reads them to choose the cells.
 */
package com.calvodex.erp.server.popup.datamodel;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.popup.SelectionTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.event.TableModelListener;

public class PopupTableDataModel
implements DataModel, SelectionTableModel
{
	/**
	 * Stays null until setTableData or setTableDataWithDO runs; getRowCount and getValueAt throw
	 * before then.
	 */
	private List tableData;
	private ArrayList columns = new ArrayList();
	private int totalResultCount = 0;
	/**
	 * Holds a COLUMN_NAME entry naming the row column whose value becomes cell 0 of each data row.
	 */
	private HashMap uniqueColumnMap = new HashMap();
	private HashMap uniqueDisplayColumnMap = new HashMap();
	private Integer isSingle = 1;

	/**
	 * Adds one column for each non-empty unique map. Example: three listed columns with both maps
	 * set gives 5, matching the row width.
	 */
	public int getColumnCount()
	{
		int cnt = columns.size();
		if(!uniqueColumnMap.isEmpty())
		{
			cnt++;
		}

		if(!uniqueDisplayColumnMap.isEmpty())
		{
			cnt++;
		}

		return cnt;
	}

	/**
	 * Counts only the listed columns, leaving out the two leading unique cells.
	 */
	public int getHeaderColumnCount()
	{
		return columns.size();
	}

	/**
	 * Indexes the column list, so header i lines up with row cell i+2 in rows built by
	 * setTableDataWithDO.
	 */
	public String getColumnName(int columnIndex)
	{
		HashMap mapDetails = (HashMap)columns.get(columnIndex);
		String columnName = (String)mapDetails.get("DISPLAY_NAME");
		return columnName;
	}

	public Class getColumnClass(int columnIndex)
	{
		return null;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	public int getRowCount()
	{
		return tableData.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// Each row is a list, and columnIndex counts from the unique value at 0.
		ArrayList row = (ArrayList)tableData.get(rowIndex);
		return row.get(columnIndex);
	}

	/**
	 * Cells are read-only (isCellEditable returns false), so writes are ignored.
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{}

	public void initModel(Properties prop)
	{}

	public void setTableData(List tableData)
	{
		this.tableData = tableData;
	}

	public void setColumnList(ArrayList columnList)
	{
		columns = columnList;
	}

	public List getTableData()
	{
		return tableData;
	}

	public ArrayList getColumnList()
	{
		return columns;
	}

	/**
	 * No events are fired, so registered listeners are not kept.
	 */
	public void addTableModelListener(TableModelListener tablemodellistener)
	{}

	public void removeTableModelListener(TableModelListener tablemodellistener)
	{}

	public void setIsSingleOrMultiple(Integer isSingle)
	{
		this.isSingle = isSingle;
	}

	public Integer getIsSingleOrMultiple()
	{
		return isSingle;
	}

	public void setUniqueColumnMap(HashMap map)
	{
		uniqueColumnMap = map;
	}

	public HashMap getUniqueColumnMap()
	{
		return uniqueColumnMap;
	}

	public void setUniqueDisplayColumnMap(HashMap map)
	{
		uniqueDisplayColumnMap = map;
	}

	public HashMap getUniqueDisplayColumnMap()
	{
		return uniqueDisplayColumnMap;
	}

	public void setTotalResultCount(int resultCount)
	{
		totalResultCount = resultCount;
	}

	public int getTotalResultCount()
	{
		return totalResultCount;
	}

	/**
	 * Rebuilds tableData from every row of tableName in the DataObject.
	 */
	public void setTableDataWithDO(DataObject dataObj, String tableName)
	{
		try
		{
			tableData = new ArrayList();
			Iterator it = dataObj.getRows(tableName);
			while(it.hasNext())
			{
				Row r = (Row)it.next();

				ArrayList row = new ArrayList();
				// The two leading cells are added even when the unique maps are empty.
				String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
				row.add(r.get(columnName));

				columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
				String uniqueDisplayColumnValue = (String)r.get(columnName);
				row.add(uniqueDisplayColumnValue);

				HashMap mapDetails;
				// Adds cells in column-list order, so cell positions follow the header order.
				for(int index = 0; index<columns.size(); index++)
				{
					mapDetails = (HashMap)columns.get(index);

					columnName = (String)mapDetails.get("COLUMN_NAME");
					row.add(r.get(columnName));

				}
				tableData.add(row);
			}
		}
		catch(Exception e)
		{
			// On failure the trace is printed and the rows built so far stay as tableData.
			e.printStackTrace();
		}

	}

}
