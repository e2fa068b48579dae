/*
 * Feeds a list of PermissionChangeUtil rows to JasperReports as a data source, serving six columns
 * per row by position. next() moves to the next row and resets the column counter, and
 * getFieldValue() returns that column and advances the counter. The report's field order must
 * therefore match the switch order. After the last row, next() rewinds to before the first row, so
 * the same list can be iterated again.
 */
package com.calvodex.erp.server.export;

import com.calvodex.erp.server.util.PermissionChangeUtil;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class DataSourceForSubReport implements JRDataSource {

	private int rowIndex = -1;
	private int columnIndex = 1;
	private ArrayList<PermissionChangeUtil> rows = null;

	public DataSourceForSubReport(ArrayList<PermissionChangeUtil> reportRowslist)
	{
		rows=reportRowslist;
	}

	// Fields are served in call order, not by name: each call returns the next column of the current row.
	public Object getFieldValue(JRField jRField) throws JRException 
	{

		Object val = null;
		PermissionChangeUtil reportValueList=rows.get(rowIndex);
		String value= null;
		switch (columnIndex) 
		{
		case 1:
			val=reportValueList.getMODIFICATION_TYPE();
			break;
		case 2:
			val=reportValueList.getACE_TYPE();
			break;
		case 3:
			val=reportValueList.getSECURITY_PRINCIPAL();
			break;
		case 4:
			val=reportValueList.getPERMISSION();
			break;
		case 5:
			val=reportValueList.getAPPLIES_TO();
			break;
		case 6:
			val=reportValueList.getINHERITED_ACE();
			break;
		default:
			break;
		}
		columnIndex++;
		if(val!=null)
			value=val.toString();
		// Null values, and any call past the sixth column, yield "-".
		if(value==null) value="-";

		return value;
	}

	public boolean next() throws JRException 
	{
		// With 3 rows, rowIndex goes 0, 1, 2, and the fourth call returns false.
		if (rowIndex < rows.size()-1){
			columnIndex = 1;
			rowIndex++;
			return true;
		}
		rowIndex=-1;
		columnIndex=1;

		return false;
	}


	public int getSize()
	{		
		// Returns the current row position, not a count: -1 before the first next() and after
		// exhaustion.
		return rowIndex;		
	}
	
	public void resetSize()
	{
		rowIndex=-1;
	}
}
