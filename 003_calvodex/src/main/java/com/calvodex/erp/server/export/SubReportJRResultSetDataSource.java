/*
 * Works like the plain result-set source: it feeds a JasperReports fill from a JDBC ResultSet in
 * batches of at most splitCount rows, and reads columns in columnList order through optional
 * Transformers. Columns listed by JRDesignUtil for cvId are treated differently: their non-null
 * cells become a ReportJRDataSource over a list, which a nested subreport can consume. Calls
 * follow the same order as the plain source: next(), then one getFieldValue per column, with
 * resetSize between batches.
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

public class SubReportJRResultSetDataSource implements JRDataSource {

	private int currentSize = 0;
	private int columnInc = 0;
	private ResultSet resultSet = null;
	private int splitCount = 0;
	private List<Map<String, Object>> columnList = null;

	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	private Map<String, String> inputValues = null;
	private Map<String, Object> inputDataMap = null;
	private List<Long> graphIdList;
	private Transformer transformer;
	private String reportType;
	/**
	 * Both static fields are shared by every instance. The constructor resets i to 0, and each
	 * subreport cell served increments it.
	 */
	public static ArrayList detailsPrintList=new ArrayList();
	public static int i=0;
	private Long cvId = null;
	private List<String> subReportColList = null;

	public SubReportJRResultSetDataSource(ResultSet resultSet, List<Map<String, Object>> colList,Map<String,String> inputValues,int splitCount,String reportType,Map<String,Object> dataMap,List<Long> graphIdList,Long cvId) {

		this.resultSet = resultSet;
		this.columnList = colList;
		this.inputValues=inputValues;
		this.splitCount=splitCount;
		this.reportType=reportType;
		this.inputDataMap=dataMap;
		this.graphIdList=graphIdList;
		this.cvId=cvId;
		// Names of the columns whose cells become nested data sources, fetched once per instance.
		this.subReportColList = JRDesignUtil.getColListContainingSubReport(cvId);
		i=0;
	}

	/**
	 * The jRField argument is not read; the value depends only on how many calls have been made
	 * since next().
	 */
	public Object getFieldValue(JRField jRField) throws JRException {

		String val = null;
		ArrayList tmp = new ArrayList();

		try
		{
			// Map of column details.
			Map<String, Object> columnMap = this.columnList.get(columnInc++);

			final String displayName = (String) columnMap.get("COLUMNALIAS") == null ? (String) columnMap.get("COLUMNNAME") : (String) columnMap.get("COLUMNALIAS");
			final String transformerclass = (String) columnMap.get("TRANSFORMER");

			Object value = this.resultSet.getObject(displayName);

			if(transformerclass != null)
			{
				Class classToInvoke = Class.forName(transformerclass.trim());


				transformer = (Transformer) classToInvoke.newInstance();
				value = transformer.renderCell(rb, this.resultSet, columnMap, this.inputValues, value, true, false);

			}

			// If the cell holds exactly an ArrayList, that list is wrapped; a subclass or any
			// other type yields a data source over an empty list.
			if(value!=null && subReportColList.contains(displayName))
			{
				if(value.getClass().equals(ArrayList.class))
					tmp = (ArrayList)value;
				i++;
				ReportJRDataSource	dataSource = new ReportJRDataSource(tmp);
				return dataSource;
			}
			else if(value != null)
			{
				val = value.toString();
			}
			else if(val==null)
			{
				val = "-";
			}


		}
		catch(Exception se)
		{
			// Any exception fails the fill.
			throw new JRException(se);
		}

		return val;

	}


	public boolean next() throws JRException
	{

		try
		{
			// At the batch limit this returns false without moving the cursor; the count rises
			// even on the call that exhausts the ResultSet.
			if(this.currentSize == this.splitCount)
			{
				this.columnInc = 0;
				return false;
			}
			else
			{
				currentSize++;
				this.columnInc = 0;

				return this.resultSet.next();
			}
		}
		catch(SQLException se)
		{
			throw new JRException(se.getMessage());
		}
	}

	public int getSize()
	{
		return this.currentSize;
	}

	/**
	 * Must run before the next batch is filled; otherwise next() keeps returning false.
	 */
	public void resetSize()
	{
		this.currentSize =0;
	}

}
