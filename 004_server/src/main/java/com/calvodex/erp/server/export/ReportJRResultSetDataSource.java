/*
 * Feeds JasperReports from a JDBC result set in batches. next advances the result set until
 * splitCount rows have been handed out. getFieldValue returns the current row's columns as text,
 * taking the column settings in list order. After a batch ends, resetSize lets the same source
 * serve the next batch from where the result set stopped.
 */
package com.calvodex.erp.server.export;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.transformers.Transformer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sourceforge.jtds.jdbc.ClobImpl;

public class ReportJRResultSetDataSource implements JRDataSource {


	private int currentSize = 0;
	private int columnInc = 0;
	private ResultSet resultSet = null;
	private int splitCount = 0;
	private List<Map<String,Object>> columnList = null;
	private ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	private Map<String,String> inputValues = null;
	public ReportJRResultSetDataSource(ResultSet resultSet, List<Map<String,Object>> columnList,Map<String,String> inputValues, int splitCount){
		this.resultSet = resultSet;
		this.columnList = columnList;
		this.inputValues = inputValues;
		this.splitCount = splitCount;
	}


	public Object getFieldValue(JRField jRField) throws JRException {

		String val = null;
		try{
			// Columns are picked by a counter that next resets, not by the requested field, so the
			// report has to ask for fields in columnList order, once each per row.
			Map<String, Object> columnMap = columnList.get(columnInc++);
			String displayName = (String)columnMap.get("COLUMNALIAS");
			if(displayName == null) {
			displayName= (String)columnMap.get("COLUMNNAME");
			}
			String transformerclass = (String) columnMap.get("TRANSFORMER");
			Object value = resultSet.getObject(displayName);
			// jTDS CLOB values are read again as a plain string.
			if(value instanceof ClobImpl){
				value = resultSet.getString(displayName);
				}
			if(transformerclass  != null ){
				Class classToInvoke = Class.forName (transformerclass.trim());
				Transformer transformer = (Transformer) classToInvoke.newInstance();
				value = transformer.renderCell(rb, resultSet, columnMap, inputValues, value, true, false);
			}
			
			if(value != null){
				val = value.toString();
			}

			if(val == null){
				val = "-";
			}
		}catch(Exception se){
			// The error is printed and rethrown, so the report fill fails.
			se.printStackTrace();
			throw new JRException(se);
		}
		return val;
	}

	public boolean next() throws JRException {

		try{
			// The batch ends without moving the cursor, so the next unread row stays for the
			// following batch.
			if(currentSize == splitCount){
				columnInc = 0;
				return false;
			}
			// Counted before the cursor moves: e.g. 3 rows with splitCount 1000 give true three
			// times and then false, leaving currentSize at 4.
			currentSize++;
			columnInc = 0;
			return resultSet.next();
		}catch(SQLException se){
			throw new JRException(se.getMessage());
		}
	}
	
	public int getSize(){
		return currentSize;
	}
	
	public void resetSize(){
		currentSize = 0;
	}


}
