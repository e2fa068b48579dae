/*
 * Feeds a JasperReports fill from a JDBC ResultSet in batches of at most splitCount rows. next()
 * moves the cursor and rewinds the column position, and getFieldValue then reads columns in
 * columnList order, passing each through an optional Transformer. currentSize counts rows served
 * since the last resetSize, so a caller fills one batch, calls resetSize, and refills from the
 * same cursor.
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

public class ReportJRResultSetDataSource implements JRDataSource {

	/**
	 * Rows handed out in the current batch; only resetSize sets it back to zero.
	 */
	private int currentSize = 0;
	/**
	 * Index into columnList for the next getFieldValue call; every next() sets it back to 0.
	 */
	private int columnInc = 0;
	private ResultSet resultSet = null;
	private int splitCount = 0;
	private List<Map<String, Object>> columnList = null;

	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	/*
	 * This map is to share some information between model, transformers
	 */
	private Map<String, String> inputValues = null;

	public ReportJRResultSetDataSource(ResultSet resultSet, List<Map<String, Object>> colList,Map<String,String> inputValues,int splitCount) {

		this.resultSet = resultSet;
		this.columnList = colList;
		this.inputValues=inputValues;
		this.splitCount=splitCount;
	}

	/**
	 * The jRField argument is not read: the Nth call after next() returns the Nth columnList
	 * entry, so field requests must follow the column order.
	 */
	public Object getFieldValue(JRField jRField) throws JRException {

		String val = null;

		try
		{
			// Map of column details.
			Map<String, Object> columnMap = this.columnList.get(columnInc++);

			// The alias wins when present; for example {COLUMNNAME: "MAIL", COLUMNALIAS: null}
			// reads column "MAIL".
			final String displayName = (String) columnMap.get("COLUMNALIAS") == null ? (String) columnMap.get("COLUMNNAME") : (String) columnMap.get("COLUMNALIAS");
			final String transformerclass = (String) columnMap.get("TRANSFORMER");

			Object value = this.resultSet.getObject(displayName);

			if(transformerclass != null)
			{
				// A new transformer instance is created for every cell. It gets the raw value and
				// may replace it.
				Class classToInvoke = Class.forName(transformerclass.trim());
				Transformer transformer = (Transformer) classToInvoke.newInstance();
				value = transformer.renderCell(rb, this.resultSet, columnMap, this.inputValues, value, true, false);

			}

			if(value != null)
			{
				val = value.toString();
			}

			// A null raw or transformed value becomes "-", so this method does not return null.
			if(val==null)
			{
				val = "-";
			}


		}
		catch(Exception se)
		{
			// Any failure, such as a missing column, bad transformer class or extra field, is
			// printed and fails the fill.
			se.printStackTrace();
			throw new JRException(se);
		}


		return val;

	}


	public boolean next() throws JRException
	{

		try
		{
			// At the batch limit this returns false without moving the cursor, so after resetSize
			// the next batch starts at the following row. With splitCount 0 no rows are served.
			if(this.currentSize == this.splitCount)
			{
				this.columnInc = 0;
				return false;
			}
			else
			{
				// The count rises before resultSet.next(), so the call that finds the ResultSet
				// exhausted is counted too.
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
