package com.calvodex.erp.server.export;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Serves rows positionally. Field names are ignored, so fields must be requested in the row's
 * column order.
 */
public class ReportJRDataSource implements JRDataSource {
	private int index =0 ;
	private int test = -1 ;
	private int i = 0;
	private int j = 0;
	private List<List<Object>> rows = null;
	public ReportJRDataSource(List<List<Object>> reportRowslist){
		 rows = reportRowslist;
	}
	public Object getFieldValue(JRField jRField) throws JRException{
		List<Object> reportValueList = rows.get(i);
		String value = null;
		// A null cell is returned as "-".
		Object val = reportValueList.get(j++);
			if(val != null)
			value=val.toString();
		
		if(value == null){
			value = "-" ;
		}
		
		return value;
	}
	
	/**
	 * The first call returns true without advancing if there is any row. Each later call moves to the next row and
	 * restarts the column counter. For 3 rows: true, true, true, then false.
	 */
	public boolean next() throws JRException {
		test++;
		if(test != 0)
			index++;
		if(index == 0) return (index < rows.size());
		else if(index != 0 && index < rows.size()){
			i++;
			j = 0;
			return (index < rows.size());
		}
		else return (index > rows.size());
	}
	
}
