/*
 * Reads report form metadata out of a preloaded DataObject and turns it into plain Java
 * collections: default input values, the form elements with their attributes and select options,
 * and the names of mandatory inputs. Element rows are looked up by ELEMENT_ID from a
 * report-to-element map table. That table is ReportElementMap, or EmberReportElementMap when
 * isEmberAPI is set. Select option server values pass through processServerValues, which swaps in
 * a stored database query from ElementDBQueryMap when one is configured. The methods that read
 * rows catch and print failures and return whatever they had collected by then.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

public class ReportParamsAPI
{
	/**
	 * Maps the NAME of every Element row flagged IS_INPUT_ELEMENT to its DEFAULT_INPUT_VALUE; a
	 * later row with the same name overwrites an earlier one.
	 */
	public static Map<String, String> getInputParams(DataObject dataObject)
	{
		Map<String, String> inputMap = new HashMap<String, String>();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("Element", "IS_INPUT_ELEMENT"), true, QueryConstants.EQUAL);
			if (dataObject.size("Element") > 0)
			{
				Iterator<Row> iterator = dataObject.getRows("Element", criteria);
				while (iterator.hasNext())
				{
					Row inputRow = iterator.next();
					String defaultInputValue = (String) inputRow.get("DEFAULT_INPUT_VALUE");
					// Under a demo license, a default of "yesterday" or "today", in any case,
					// becomes "thisWeek".
					if(LicenseUtil.isDemo() && (defaultInputValue.equalsIgnoreCase("yesterday") || defaultInputValue.equalsIgnoreCase("today")))
					{
						inputMap.put((String) inputRow.get("NAME"), "thisWeek");
					}
					else
					{
						inputMap.put((String) inputRow.get("NAME"), (String) inputRow.get("DEFAULT_INPUT_VALUE"));
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return inputMap;
	}

	public static List<Map<String, Object>> getReportFormElements(DataObject dataObject)
	{
		return getReportFormElements(dataObject, false);
	}

	/**
	 * Produces one map per row of the element map table. Each map holds priorityId and, when a
	 * matching Element row exists, elementType, UICreator, new_row and attributeProps. With no
	 * matching Element row the map holds only priorityId. A failure stops the loop, and the
	 * element being built is dropped.
	 */
	public static List<Map<String, Object>> getReportFormElements(DataObject dataObject,boolean isEmberAPI)
	{
		List<Map<String, Object>> elementList = new ArrayList<Map<String, Object>>();
		String tableName = "ReportElementMap";
		if(isEmberAPI)
		{
			tableName = "EmberReportElementMap";
		}
		try
		{
			if (dataObject.size(tableName) > 0)
			{
				Iterator<Row> iterator = dataObject.getRows(tableName);
				while (iterator.hasNext())
				{
					Map<String, Object> elementMap = new HashMap<String, Object>();
					Row reportElementRow = iterator.next();
					Long elementId = (Long) reportElementRow.get("ELEMENT_ID");
					elementMap.put("priorityId", (Long) reportElementRow.get("PRIORITY_ID"));
					Criteria criteria1 = new Criteria(Column.getColumn("Element", "ELEMENT_ID"), elementId, QueryConstants.EQUAL);
					Iterator<Row> iterator1 = dataObject.getRows("Element", criteria1);
					while (iterator1.hasNext())
					{
						Row elementRow = iterator1.next();
						elementMap.put("elementType", (String) elementRow.get("TYPE"));
						elementMap.put("UICreator", (String) elementRow.get("UICREATOR"));
						elementMap.put("new_row", (Boolean) elementRow.get("NEW_ROW"));
						Criteria criteria2 = new Criteria(Column.getColumn("ElementAttr", "ELEMENT_ID"), elementId, QueryConstants.EQUAL);
						// Every ElementAttr row for the element becomes a string property, and
						// later rows win on a repeated ATTRNAME.
						Properties attributeProps = new Properties();
						Iterator<Row> iterator2 = dataObject.getRows("ElementAttr", criteria2);
						while (iterator2.hasNext())
						{
							Row attributeRow = iterator2.next();
							attributeProps.setProperty((String) attributeRow.get("ATTRNAME"), (String) attributeRow.get("ATTRVALUE"));
						}
						Criteria criteria3 = new Criteria(Column.getColumn("SelectElementAttr", "ELEMENT_ID"), elementId, QueryConstants.EQUAL);
						List<String> serverValues = new ArrayList<String>();
						List<String> clientValues = new ArrayList<String>();
						Row elementRows;
						// TreeMap keeps the select options ordered by priority
						Map<Integer, Row> sortedSelectElementMap = new TreeMap<Integer, Row>();
						Iterator<Row> iterator3 = dataObject.getRows("SelectElementAttr", criteria3);
						if (iterator3.hasNext() == true)
						{
							while (iterator3.hasNext())
							{
								elementRows = iterator3.next();
								// Rows sharing a PRIORITY_ID collapse to the last one read, so
								// only one option per priority survives.
								sortedSelectElementMap.put((Integer) elementRows.get("PRIORITY_ID"), elementRows);
							}
							
							Set keys = sortedSelectElementMap.keySet();
							Iterator itr = keys.iterator();
							while (itr.hasNext())
							{
								int id = (Integer) itr.next();
								elementRows = sortedSelectElementMap.get(id);
								serverValues.add(processServerValues((String) elementRow.get("NAME"),(String) elementRows.get("SERVER_VALUE")));
								clientValues.add((String) elementRows.get("CLIENT_VALUE"));
							}
						}
						else if ((String) elementRow.get("NAME") != null && (elementRow.get("NAME").equals("selectView") || (elementRow.get("NAME").equals("CustomView")) ))
						{
							// Reached only for a selectView or CustomView element without
							// configured options. Its options come from the report's custom views:
							// each ReportCVMapping row is keyed by PRIORITY and resolved to its
							// CVConfig row.
							Iterator<Row> itr = dataObject.getRows("ReportCVMapping");
							Row row;
							while (itr.hasNext())
							{
								row = itr.next();
								sortedSelectElementMap.put((Integer) row.get("PRIORITY"), dataObject.getRow("CVConfig",new Criteria(Column.getColumn("CVConfig", "CV_ID"), (Long) row.get("CV_ID"), QueryConstants.EQUAL)));
							}
							
							Set keys = sortedSelectElementMap.keySet();
							Iterator itr1 = keys.iterator();
							while (itr1.hasNext())
							{
								int id = (Integer) itr1.next();
								row = sortedSelectElementMap.get(id);
								// getRow gives null when no CVConfig row matches the CV_ID, and
								// such entries are skipped.
								if (row == null)
								{
									continue;
								}
								serverValues.add(row.get("CV_ID").toString());
								ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
								// CV_DISPLAY_NAME is treated as a resource bundle key; when it is
								// null, the raw CV_NAME is shown.
								String cilentData = (String) row.get("CV_DISPLAY_NAME")==null ? (String) row.get("CV_NAME") : rb.getString((String) row.get("CV_DISPLAY_NAME"));
								clientValues.add(cilentData);
							}
						}
						// Stored with put rather than setProperty because the values are lists,
						// and Properties.getProperty returns null for non-String values, so
						// readers must use get. Both lists are added only when at least one option
						// was found.
						if (serverValues.size() > 0)
						{
							attributeProps.put("serverValues", serverValues);
							attributeProps.put("clientValues", clientValues);
						}
						elementMap.put("attributeProps", attributeProps);
					}
					elementList.add(elementMap);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return elementList;

	}

	/**
	 * Returns the ELEMENT_DBQUERY of the first ElementDBQueryMap row whose ELEMENT_NAME and
	 * ELEMENT_VALUE both match. The value is returned unchanged when no row matches or the lookup
	 * fails, so a value with no mapping row passes straight through.
	 */
	public static String processServerValues(String elementName, String elementValue)
	{
		try
		{
			DataObject elementQueryMapDO = CommonUtil.getCachedPersistence().get("ElementDBQueryMap", (Criteria) null);
			Criteria nameCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_NAME"), elementName, QueryConstants.EQUAL);
			Criteria valueCri = new Criteria(Column.getColumn("ElementDBQueryMap", "ELEMENT_VALUE"), elementValue, QueryConstants.EQUAL);

			Iterator<Row> rowIt = elementQueryMapDO.getRows("ElementDBQueryMap", nameCri.and(valueCri));
			if (rowIt.hasNext())
			{
				Row row = rowIt.next();
				String dbQuery = (String) row.get("ELEMENT_DBQUERY");
				elementValue = dbQuery;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return elementValue;
	}
	
	public static List<String> getMandatoryInputParams(DataObject dataObject)
	{
		return getMandatoryInputParams(dataObject, false);
	}

	/**
	 * Lists the Element NAME for each row of the map table with IS_MANDATORY true; isEmberAPI
	 * picks the table as in getReportFormElements.
	 */
	public static List<String> getMandatoryInputParams(DataObject dataObject,boolean isEmberAPI)
	{
		List<String> elementList = new ArrayList<String>();
		String tableName = "ReportElementMap";
		if(isEmberAPI)
		{
			tableName = "EmberReportElementMap";
		}
		try
		{
			if (dataObject.size(tableName) > 0)
			{
				Criteria criteria = new Criteria(Column.getColumn(tableName, "IS_MANDATORY"), true, QueryConstants.EQUAL);
				Iterator<Row> iterator = dataObject.getRows(tableName, criteria);
				while (iterator.hasNext())
				{
					Row reportElementRow = iterator.next();
					Long elementId = (Long) reportElementRow.get("ELEMENT_ID");
					criteria = new Criteria(Column.getColumn("Element", "ELEMENT_ID"), elementId, QueryConstants.EQUAL);
					Row elementRow = dataObject.getRow("Element", criteria);
					elementList.add((String) elementRow.get("NAME"));
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return elementList;
	}
}
