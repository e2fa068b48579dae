/*
 * Produces the result of an in-memory report for one column view (cvId) and post-processes it. A
 * grouping handler chosen by InMemoryGroupByFactory builds the result map, whose reportsCount,
 * reportsList and graphList entries the other methods read and overwrite. Each visible
 * ColumnConfiguration row may name an InMemoryTransformer that re-renders its column in the report
 * and graph lists. Screen output gets JSON cells and export output gets plain strings. When graphs
 * are used, each graph list is written to a freshly recreated database table, which is recorded in
 * Graph_MetaTable. Every pass relies on the column order of the list rows matching the order of
 * the ColumnConfiguration rows returned for cvId.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.transformers.inmemory.InMemoryTransformer;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is used to group the records. This is specifically used for in memory reports.
 */
public class InMemoryUtil{
	
	/**
	 * Used by createGraphTable and populateGraphTableValues to note a graph table that could not
	 * be dropped.
	 */
	public static Logger logger = Logger.getLogger("GatheringLogger");	
	/**
	 * The returned map is the handler's own map, changed in place by the transform step. Any
	 * failure in building parameters, grouping, transforming or the graph step is rethrown as a
	 * RuntimeException.
	 */
	public static HashMap getResultValues(DataObject dataObject,Long cvId,ReportParams reportObj)
                      
	{
		HashMap resultValues = null;
		try
		{			
			InMemoryParams inMemoryObj = new InMemoryParams(dataObject,cvId,reportObj);
			InMemoryGroupByHandler groupingHandlerObj = InMemoryGroupByFactory.getInstance().getHandler(inMemoryObj);
			resultValues = groupingHandlerObj.getResultValues(inMemoryObj, reportObj);			
			if (!reportObj.isForExport()) {
				performTransformOperations(dataObject, cvId, reportObj, resultValues, inMemoryObj);	
			}else {
				performExportTransformOperations(dataObject, cvId, reportObj, resultValues, inMemoryObj);
			}			
			// The graph table is built only when the view's GRAPH_USED flag is TRUE, the run is
			// not an export or is a scheduled one, and no in-memory search criteria are set.
			// Filtered views therefore do not replace the stored graph tables.
			if(Boolean.TRUE.equals(inMemoryObj.getInMemoryRow().get("GRAPH_USED")) && (!reportObj.isForExport() || reportObj.isForSchedule()) && (reportObj.getSearchCriteriaInMemory() == null || reportObj.getSearchCriteriaInMemory().size()==0)){
				createGraphTable(resultValues,dataObject,cvId,reportObj,inMemoryObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}		
		return resultValues;
	}
	
	/**
	 * To perform the transform operations in the given reports list
	 */
	private static HashMap performTransformOperations(DataObject dataObject,Long cvId,ReportParams reportObj, HashMap resultValues, InMemoryParams inMemoryObj) {
		
		if((Long)resultValues.get("reportsCount") > 0) {
			// The copy keeps the values as they were before any transformation. renderCell always
			// gets the original row, even after earlier columns in reportsList have been replaced
			// by JSONObjects.
			List<List<Object>> tempReportsList = cloneReportsList((List<List<Object>>)resultValues.get("reportsList"));
			try {
				InMemoryTransformer transformer;
				Class classToInvoke;
				Iterator<Row> iterator;
				Row row;
				int index = 0;
				iterator=dataObject.getRows("ColumnConfiguration",getColumnConfigurationCriteria(cvId));
				while(iterator.hasNext()) {
					row = iterator.next();	
					if(row.get("TRANSFORMER") != null) {
						String transformerClass = row.get("TRANSFORMER").toString();
						classToInvoke = Class.forName(transformerClass.trim());
						// A new transformer is created by reflection for each column, so the class
						// needs a public no-argument constructor.
						transformer = (InMemoryTransformer) classToInvoke.newInstance();
						//****for Report Lists Collect the Values***//
						List<List<Object>> reportsList = (List<List<Object>>)resultValues.get("reportsList");	
						for(int j = 0; j < reportsList.size(); j++) {
							JSONObject colObj = new JSONObject();
							String value = reportsList.get(j).get(index).toString();	
							Object retValue=transformer.renderCell(row, value, reportObj, inMemoryObj, tempReportsList.get(j), reportObj.isForExport(), true);
									// A null result becomes the "-" placeholder. A JSONObject
									// result has each of its keys copied as a string and is marked
									// isLinkNeeded. Any other result is stored as its string form
									// under "value".
									if (retValue==null)
									{
										retValue="-";
										colObj.put("value", retValue);
									}
									else if(retValue instanceof JSONObject){
                                        JSONObject json = (JSONObject)retValue;
                                        Iterator it=json.keys();
                                        while(it.hasNext())
                                        {
                                            String key = (String)it.next();
                                            colObj.put(key,json.getString(key));
                                        }
                                        colObj.put("isLinkNeeded", true);
                                    }
									else{
										colObj.put("value", retValue.toString());
									}
							reportsList.get(j).set(index, colObj);
						}
						resultValues.put("reportsList", reportsList);
						
						//****for Graph Lists Collect the values****//
						Hashtable<Long,List<List<Object>>> graphLists = (Hashtable<Long,List<List<Object>>>)resultValues.get("graphList");
						Iterator<Long> keys = graphLists.keySet().iterator();
					
						while(keys.hasNext()) {
							List<List<Object>> graphList=graphLists.get(keys.next());
							for(int j = 0; j < graphList.size(); j++) {
								String value = graphList.get(j).get(index).toString();
								// The final false argument and the null row are what set graph
								// rendering apart from report rendering. When the result is null,
								// the graph cell keeps its old value instead of taking "-".
								Object graphValue = transformer.renderCell(row, value,reportObj,inMemoryObj,null, reportObj.isForExport(), false);
								value = graphValue == null ? value : graphValue.toString();
								graphList.get(j).set(index, value);
							}
						}
						resultValues.put("graphList", graphLists);
					}	
					index++;
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			tempReportsList.clear();
		}
		return resultValues;
	}

	/**
	 * To perform the transform operations in the given reports list
	 */
	private static HashMap performExportTransformOperations(DataObject dataObject,Long cvId,ReportParams reportObj, HashMap resultValues, InMemoryParams inMemoryObj) {
		
		if((Long)resultValues.get("reportsCount") > 0) {
			List<List<Object>> tempReportsList = cloneReportsList((List<List<Object>>)resultValues.get("reportsList"));
			try {
				InMemoryTransformer transformer;
				Class classToInvoke;
				Iterator<Row> iterator;
				Row row;
				int index = 0;
				iterator=dataObject.getRows("ColumnConfiguration",getColumnConfigurationCriteria(cvId));
				while(iterator.hasNext()) {
					row = iterator.next();	
					if(row.get("TRANSFORMER") != null) {
						String transformerClass = row.get("TRANSFORMER").toString();
						classToInvoke = Class.forName(transformerClass.trim());
						transformer = (InMemoryTransformer) classToInvoke.newInstance();
						//****for Report Lists Collect the Values***//
						List<List<Object>> reportsList = (List<List<Object>>)resultValues.get("reportsList");	
						for(int j = 0; j < reportsList.size(); j++) {
							String value = reportsList.get(j).get(index).toString();							
							Object retValue = transformer.renderCell(row, value, reportObj, inMemoryObj, tempReportsList.get(j), reportObj.isForExport(), true);
							value = retValue == null ? "-" : retValue.toString();
							reportsList.get(j).set(index, value);						
						}
						resultValues.put("reportsList", reportsList);
						
						//****for Graph Lists Collect the values****//
						Hashtable<Long,List<List<Object>>> graphLists = (Hashtable<Long,List<List<Object>>>)resultValues.get("graphList");
						Iterator<Long> keys = graphLists.keySet().iterator();
					
						while(keys.hasNext()) {
							List<List<Object>> graphList=graphLists.get(keys.next());
							for(int j = 0; j < graphList.size(); j++) {
								String value = graphList.get(j).get(index).toString();
								Object graphValue = transformer.renderCell(row, value,reportObj,inMemoryObj,null, reportObj.isForExport(), false);
								value = graphValue == null ? value : graphValue.toString();
								graphList.get(j).set(index, value);
							}
						}
						resultValues.put("graphList", graphLists);
					}	
					index++;
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			tempReportsList.clear();
		}
		return resultValues;
	}
	
	
    /**
    * Clones a list.
    * @param reportsList - list to clone
    * @return List<List<Object>> - the cloned list
    */
    private static List<List<Object>> cloneReportsList(List<List<Object>> reportsList) {
    List<List<Object>> reportsListCopy = new ArrayList<List<Object>>();
    for(List<Object> reportRows: reportsList) {
      reportsListCopy.add(new ArrayList<Object>(reportRows));
    }
    return reportsListCopy;
    }
	
	/**
	 * For each graph id, the table name is the graphTable input plus "_" plus the id; for example
	 * "GT" and 7 give "GT_7". Any existing table and its Graph_MetaTable entry are removed first.
	 * An exception there is taken to mean that the table is absent. Any later exception ends the
	 * whole loop, so graphs not yet reached get no table.
	 */
	private static void createGraphTable(HashMap resultValues, DataObject dataObject, Long cvId, ReportParams reportObj, InMemoryParams inMemoryObj){
		try {
			Hashtable<Long, ArrayList<List<Object>>> graphResult=(Hashtable<Long, ArrayList<List<Object>>>)resultValues.get("graphList");
			Iterator<Long> graphiterator = graphResult.keySet().iterator();

			while (graphiterator.hasNext()) {
				String graphTableName = (String)reportObj.getInputValues().get("graphTable");
				Long graphID = graphiterator.next();
				graphTableName = graphTableName + "_" + graphID;
				try {
					DataAccess.dropTable(graphTableName);
					Criteria criteria = new Criteria(Column.getColumn("Graph_MetaTable", "LOOKUP_TABLE_NAME"), graphTableName, QueryConstants.EQUAL);
					DataAccess.delete("Graph_MetaTable", criteria);
				} catch (Exception e) {
					logger.log(Level.INFO,Thread.currentThread() +" GraphTable "+graphTableName+" doesn't exists. Creating a new GraphTable");
				}

				TableDefinition tableDef = new TableDefinition(false);
				tableDef.setTableName(graphTableName);

				ColumnDefinition idColDef = new ColumnDefinition();
				idColDef.setTableName(graphTableName);
				idColDef.setColumnName("ID");
				idColDef.setDataType("INTEGER");
				idColDef.setNullable(false);

				// The generator is named after the table, so each graph table's ID values come
				// from a sequence of its own.
				UniqueValueGeneration uniqueValueGenerator = new UniqueValueGeneration();
				uniqueValueGenerator.setGeneratorName(graphTableName);
				idColDef.setUniqueValueGeneration(uniqueValueGenerator);
				tableDef.addColumnDefinition(idColDef);

	          //***for Adding User Defined Columns In Table Definition 
				Iterator<Row> iterator=dataObject.getRows("ColumnConfiguration",getColumnConfigurationCriteria(cvId));
				while(iterator.hasNext()) {
					Row row = iterator.next();
					ColumnDefinition columnDef = new ColumnDefinition();
					// The column types follow the parsing in populateGraphTableValues. COUNT
					// becomes INTEGER, a column with an aggregate function becomes FLOAT, and all
					// others become CHAR(500). Every column is non-nullable.
					if(row.get("COLUMNNAME").toString().equals("COUNT")){
						columnDef.setTableName(graphTableName);
						columnDef.setColumnName(row.get("COLUMNNAME").toString());
						columnDef.setDataType("INTEGER");
						columnDef.setNullable(false);
					}else if(row.get("AGGREGATEFUNCTION") != null){
						columnDef.setTableName(graphTableName);
						columnDef.setColumnName(row.get("COLUMNNAME").toString());
						columnDef.setDataType("FLOAT");
						columnDef.setNullable(false);
					}else{
						columnDef.setTableName(graphTableName);
						columnDef.setColumnName(row.get("COLUMNNAME").toString());
						columnDef.setDataType("CHAR");
						columnDef.setMaxLength(500);
						columnDef.setNullable(false);
					}
					tableDef.addColumnDefinition(columnDef);
				}

				PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
				pkDef.setName(graphTableName + "_PK");
				pkDef.addColumnName("ID");
				pkDef.setTableName(graphTableName);
				tableDef.setPrimaryKey(pkDef);

				DataAccess.createTable("erp", tableDef);
				//populating table with data
				populateGraphTableValues(graphResult.get(graphID),(Long)resultValues.get("reportsCount"),dataObject,cvId,graphTableName);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes at most the first ten graph rows: the count is reportsCount when that is below 10,
	 * and 10 otherwise. For example, 25 gives 10 rows and 4 gives 4 rows. On any failure the table
	 * is dropped, so no half-filled graph table is left behind.
	 */
	private static void populateGraphTableValues(List<List<Object>> graphReportsList,Long reportsCount,DataObject dataObject,Long cvId,String graphTableName) {
		try {
			Iterator<Row> iterator;
			Row row;
            Row graphRow;
			int index;
			if(reportsCount > 0) {
				DataObject graphTableDO = CommonUtil.getPersistence().get(graphTableName, (Criteria) null);
				Long graphDataSize = 0L;
				if (reportsCount < 10) {
					graphDataSize = reportsCount;
				} else {
					graphDataSize = 10L;
				}
				for(index = 0; index < graphDataSize; index++) {
					graphRow = new Row(graphTableName);
					int rowIndex = 0;
					iterator=dataObject.getRows("ColumnConfiguration",getColumnConfigurationCriteria(cvId));
					while(iterator.hasNext()) {
						row = iterator.next();
						if(row.get("COLUMNNAME").toString().equals("COUNT")){
							// rowIndex follows the ColumnConfiguration order, as the cell
							// positions do. COUNT and aggregate cells must be String values that
							// parse as an int or a float; otherwise the catch drops the table.
							graphRow.set(row.get("COLUMNNAME").toString(), Integer.parseInt((String) graphReportsList.get(index).get(rowIndex)));
						}else if(row.get("AGGREGATEFUNCTION") != null){
							graphRow.set(row.get("COLUMNNAME").toString(), Float.parseFloat((String) graphReportsList.get(index).get(rowIndex)));
						}else{
							graphRow.set(row.get("COLUMNNAME").toString(), graphReportsList.get(index).get(rowIndex));
						}
						rowIndex++;
					}
					graphTableDO.addRow(graphRow);
				}
				CommonUtil.getPersistence().add(graphTableDO);
				// The table is recorded in Graph_MetaTable only after its rows are stored. The
				// CREATED_TIME is the current time from TimeUtil.
				Timestamp dateNowTimeStamp = Timestamp.valueOf(TimeUtil.getCurrentTimeStamp());
				DataObject graphMetaTableDataObject = CommonUtil.getPersistence().constructDataObject();
				Row graphMetaTableRow = new Row("Graph_MetaTable");
				graphMetaTableRow.set("LOOKUP_TABLE_NAME", graphTableName);
				graphMetaTableRow.set("CREATED_TIME", dateNowTimeStamp);
				graphMetaTableDataObject.addRow(graphMetaTableRow);
				CommonUtil.getPersistence().add(graphMetaTableDataObject);

			}
		}catch(Exception e) {
			e.printStackTrace();
			try {
				DataAccess.dropTable(graphTableName);
			} catch (Exception dropException) {
				logger.log(Level.INFO,Thread.currentThread() +" GraphTable "+graphTableName+" could not be dropped");
			}
		}
	}
	
	/**
	 * Combines CV_ID equal to cvId with VISIBLE equal to 1, and again with VISIBLE equal to 2,
	 * then ORs the two. Every pass above uses this criteria, so every pass sees the same visible
	 * columns in the same order.
	 */
	private static Criteria getColumnConfigurationCriteria(Long cvId) {
		Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"),cvId,QueryConstants.EQUAL);
		Criteria visibleOneCriteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),1,QueryConstants.EQUAL);
		Criteria visibleTwoCriteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),2,QueryConstants.EQUAL);
		criteria = visibleOneCriteria.or(visibleTwoCriteria);
		return criteria;
	}

 }
