/*
 * Serves JasperReports a bounded batch of rows from an already-open JDBC ResultSet. next()
 * advances the cursor until splitCount rows have been handed out in the current batch, then
 * reports the end; resetSize() starts a new batch on the same cursor. getFieldValue() ignores the
 * requested field and takes the column descriptor at the next position in columnList, so the
 * report must ask for fields in exactly that order. A column may be run through a Transformer
 * class loaded by name, and non-null values in subreport columns are wrapped as a nested data
 * source.
 */
package com.calvodex.erp.server.export;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.transformers.Transformer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sourceforge.jtds.jdbc.ClobImpl;

public class SubReportJRResultSetDataSource implements JRDataSource {

	/**
	 * Rows handed out in the current batch; compared with splitCount in next().
	 */
	private int currentSize = 0;
	/**
	 * Position in columnList for the next getFieldValue() call; reset to 0 on every next().
	 */
	private int columnInc = 0;
	private ResultSet resultSet = null;
	private int splitCount = 0;
	private List<Map<String, Object>> columnList = null;
	private ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	private Map<String, String> inputValues = null;
	private Map<String, Object> inputDataMap = null;
	private List<Long> graphIdList;
	private Transformer transformer;
	private String reportType;
	
	public static ArrayList detailsPrintList = new ArrayList(); 
	public static int i = 0;
	
	private Long cvId=null;
 
	private List<String> subReportColList = null;

	public SubReportJRResultSetDataSource(ResultSet resultSet,List<Map<String, Object>> columnList, Map<String, String> inputValues,int splitCount,String reportType,Map<String, Object> inputDataMap,List<Long> graphIdList,Long cvId)
		{
			this.resultSet = resultSet;
			this.columnList = columnList;
			this.inputValues = inputValues;
			this.splitCount = splitCount;
			this.reportType = reportType;
			this.inputDataMap = inputDataMap;
			this.graphIdList = graphIdList;
			this.cvId=cvId;
			// Column names whose values are returned as nested data sources instead of text.
			subReportColList = JRDesignUtil.getColListContainingSubReport(cvId);
			i = 0;
		}

   public Object getFieldValue(JRField jRField) throws JRException {
        String val = null;
        ArrayList tmp = new ArrayList();
       
        try {
        	 	// The column comes from call order, not from jRField, so a report with fields in
        	 	// another order would read the wrong columns.
        	 	Map<String, Object> columnMap = columnList.get(columnInc++);
    			// COLUMNALIAS takes priority over COLUMNNAME as the ResultSet column label.
    			String displayName = (String) columnMap.get("COLUMNALIAS");
    			if (displayName == null) {
    				displayName = (String) columnMap.get("COLUMNNAME");
    			}
    			String transformerclass = (String) columnMap.get("TRANSFORMER");
    			Object value = resultSet.getObject(displayName);
    			// jTDS CLOB objects are re-read as a String so the cell gets text rather than the
    			// CLOB object.
    			if(value instanceof  ClobImpl) {
    				value = resultSet.getString(displayName);
    			}
    			
    			if(transformerclass!=null) {
        				// A new Transformer instance is created reflectively for each cell; any
        				// failure here is wrapped in a JRException.
        				Class classToInvoke=Class.forName(transformerclass.trim());
        				transformer = (Transformer) classToInvoke.newInstance();
        				value = transformer.renderCell(rb, resultSet, columnMap,
        						inputValues, value, true, false);
    			}
    			if(value !=null && subReportColList.contains(displayName))
    			{
    				// A non-null value that is not exactly an ArrayList still yields a data
    				// source, but over the empty tmp list.
    				if(value.getClass().equals(ArrayList.class))
    				{
    					tmp = (ArrayList)value;
    					
    				}
    				i++;
    				ReportJRDataSource dataSource = new ReportJRDataSource(tmp);
    				return dataSource;
    			}
    			if (value != null) {
    				val = value.toString();
    			} else {
    				// Null values are shown as "-".
    				val = "-";
    			}
    		} catch (Exception se) {
    			throw new JRException(se);
    		}
    		return val;
    	}


	@Override
	public boolean next() throws JRException {
		try {
			// When the batch limit is hit the cursor is left in place, so a later batch continues
			// from the following row.
			if(currentSize == splitCount) {
				columnInc = 0;
				return false;
			} else {
				currentSize++;
				columnInc = 0;
				return resultSet.next();
			}
		} catch(SQLException se) {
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
