/*
 * Builds the JSON payload for a report-backed layout component: one page of report rows, paging
 * and sort details, and the status of the latest report generation. The one-argument getReport
 * collects the component's columns, marks the identity column and writes REPORT_ID into the
 * caller's config. It then hands off to the three-argument getReport. That method may start a
 * report run, reads the last generation's status, and queries O365ObjectReportResult joined to the
 * report's attribute tables. The query is narrowed by generation, account, search, task and hidden
 * criteria, then paged and sorted.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentUtils implements LayoutConstants
{
	/**
	 * Used in this class only by getSearchCriteria to log the criteria it built.
	 */
	private static Logger logger=Logger.getLogger("Component Utils");
	/**
	 * Needs COMPONENT_ID, plus the keys the delegate reads (USER_ID, O365_ACCOUNT_ID,
	 * IS_REAL_TIME). It modifies reportConfig by adding REPORT_ID. Any exception is printed and
	 * turns into a null return.
	 */
	public static JSONObject getReport(JSONObject reportConfig) throws Exception
	{
		Long inputFieldId=reportConfig.getLong("COMPONENT_ID");

		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;

		// One result row per report column mapped to this component, joined to the column's
		// details so the result table and column names are known.
		SelectQuery reportColumns = new SelectQueryImpl(Table.getTable("O365ComponentsVsReportColumns"));
		reportColumns.addJoin(new Join("O365ComponentsVsReportColumns", "O365ReportColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, Join.INNER_JOIN));
		reportColumns.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"));
		reportColumns.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
		reportColumns.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
		reportColumns.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"));
		reportColumns.addSelectColumn(Column.getColumn("O365ComponentsVsReportColumns","IS_IDENTITY_ATTRIB"));
		reportColumns.setCriteria(new Criteria(Column.getColumn("O365ComponentsVsReportColumns", "COMPONENT_ID"), inputFieldId, QueryConstants.EQUAL));

		try
		{
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			dataSet = relationalAPI.executeQuery(reportColumns, connection);
			ArrayList<Column> selectColumns = new ArrayList<Column>();
			Column identityColumn = null;
			JSONArray columns=new JSONArray();
			while(dataSet.next())
			{
				// selectColumns and the columns array are filled in the same order, and the
				// delegate reads row values in selectColumns order, so each row's values line up
				// with COLUMNS.
				selectColumns.add(Column.getColumn(dataSet.getAsString("RESULT_TABLE_NAME"), dataSet.getAsString("RESULT_COLUMN_NAME")));
				JSONObject column = new JSONObject();
				column.put("COLUMN_DISPLAY_NAME", dataSet.getAsString("COLUMN_DISPLAY_NAME"));
				column.put("RESULT_COLUMN_NAME", dataSet.getAsString("RESULT_COLUMN_NAME"));
				column.put("RESULT_TABLE_NAME", dataSet.getAsString("RESULT_TABLE_NAME"));
				column.remove("SEARCH_STRING");
				columns.put(column);
				// If more than one row is flagged as identity, the last one wins for both the
				// identity column and REPORT_ID. The delegate reads REPORT_ID back from
				// reportConfig.
				if(dataSet.getAsBoolean("IS_IDENTITY_ATTRIB"))
				{
					identityColumn=Column.getColumn(dataSet.getAsString("RESULT_TABLE_NAME"), dataSet.getAsString("RESULT_COLUMN_NAME"));
					reportConfig.put("REPORT_ID",dataSet.getAsLong("REPORT_ID"));
				}
			}

		JSONObject report=getReport(reportConfig,selectColumns,identityColumn);
		// A caller-supplied COLUMNS array, whose entries may carry SEARCH_STRING for filtering, is
		// echoed back instead of the list built from the database.
		if(reportConfig.has("COLUMNS"))
		{
			report.put("COLUMNS", reportConfig.getJSONArray("COLUMNS"));
		}
		else
		{
			report.put("COLUMNS", columns);
		}
		return report;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on both the normal return and the exception path, so the connection is released
			// before null is returned.
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
		return null;
	}
	public static JSONObject getReport(JSONObject reportConfig, ArrayList<Column> selectColumns, Column serverIdentityColumn) throws Exception
	{
		// Returns null when the report id matches no O365Reports row, or when getReportDetails
		// failed.
		DataObject reportDO=getReportDetails(reportConfig.getLong("REPORT_ID"));
		if(reportDO == null || reportDO.isEmpty())
		{
			return null;
		}
		Row reportDetailsRow = reportDO.getFirstRow("O365Reports");

		String reportName = (String)reportDetailsRow.get("REPORT_NAME");
		Long reportId = (Long) reportDetailsRow.get("REPORT_ID");
		// These casts need Long objects in the JSON. They run before the try block, so a
		// ClassCastException reaches the caller instead of being printed.
		Long userId=(Long)reportConfig.get("USER_ID");
		Long accountId=(Long)reportConfig.get("O365_ACCOUNT_ID");

		JSONObject data=new JSONObject();
		JSONArray allRows=new JSONArray();
		JSONObject navigation=new JSONObject();

		try
		{
			// Three things can later set this flag to true: a real-time run requested here, an
			// entry keyed by the report id plus "_REPORT" in reportsRunning for this user and
			// account, or having no previous generation at all.
			data.put("IS_REPORT_RUNNING",false);

			if(reportConfig.getBoolean("IS_REAL_TIME"))
			{
				JSONObject reportProperties = new JSONObject();
				reportProperties.put("REPORT_ID",reportId);
				reportProperties.put("O365_ACCOUNT_ID",accountId);
				reportProperties.put("USER_ID",userId);
				data.put("IS_REPORT_RUNNING",true);
				ReportHandler.executeReport(reportProperties);
			}


			// reportsRunning is nested first by user id string, then by account id string.
			JSONObject userReport= AbstractListener.reportsRunning.has(userId.toString()) ? (JSONObject)AbstractListener.reportsRunning.get(userId.toString()):null;
			if(userReport!=null && userReport.has(accountId.toString()))
			{

				JSONObject accntReport=(JSONObject)userReport.get(accountId.toString());
				if(accntReport!=null && accntReport.has(reportId.toString()+"_REPORT"))
				{
					data.put("IS_REPORT_RUNNING",true);
				}
			}

			ADSResourceBundle rb = I18N.getInstance().getBundle();

			Long reportGenId=null;
			JSONObject repGenDetails=ReportsActionHandler.getReportGenDetails(reportId, userId, accountId, false,null,false);

			reportGenId=(repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null);
			data.put("PREV_REPORT_AVAILABLE",repGenDetails.optBoolean("PREV_REPORT_AVAILABLE",false));

			JSONObject generatedStatus=new JSONObject();
			// With no generation id, a run is started and the query block is skipped. The result
			// then has an empty NAVIGATION and REPORT_STATUS and no OBJECTS.
			if(reportGenId == null )
			{
				JSONObject reportProperties = new JSONObject();
				reportProperties.put("REPORT_ID",reportId);
				reportProperties.put("O365_ACCOUNT_ID",accountId);
				reportProperties.put("USER_ID",userId);
				data.put("IS_REPORT_RUNNING",true);
				ReportHandler.executeReport(reportProperties);
			}
			if(reportGenId != null)
			{
				try
				{
					Row genRow=ReportHandler.getGeneratedReportDetails(reportGenId);

					if(genRow != null)
					{
						// Any status other than SUCCESS sets ERROR_STATUS to true. STARTED is
						// reported with the interrupted-report message; any other status is stored
						// as its raw text, which is passed through the bundle below.
						if(!(genRow.get("STATUS").toString()).equalsIgnoreCase("SUCCESS"))
						{
							if((genRow.get("STATUS").toString()).equalsIgnoreCase("STARTED"))
							{
								generatedStatus.put("eSTATUS", rb.getString("o365.reports.error.report_interrupted"));
							}
							else
							{
								generatedStatus.put("eSTATUS", genRow.get("STATUS").toString());
							}

							// In both branches sSTATUS is the generation time, formatted in this
							// user's time zone.
							generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long)genRow.get("GENERATION_TIME"),userId));
							generatedStatus.put("ERROR_STATUS", true);
						}
						else
						{
							generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long)genRow.get("GENERATION_TIME"),userId));
							generatedStatus.put("ERROR_STATUS", false);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// Only the first anchor and the first action block in the message are extracted.
				// Each is removed from the text, so eSTATUS keeps only the plain wording.
				if(generatedStatus.has("eSTATUS"))
				{
					String errorString=rb.getString(generatedStatus.getString("eSTATUS"));
					// pull an embedded anchor's href out as the troubleshoot link
					String matchString="<a.*?href=[\",'](.*?)[\",'].*?>.*?<\\/a>";

					Pattern pat=Pattern.compile(matchString);
					Matcher m=pat.matcher(errorString);
					if(m.find())
					{
						generatedStatus.put("TROUBLESHOOT_LINK",m.group(1));
						errorString=errorString.replace(m.group(), "");
					}

					// {{action 'name' 'param' ...}}text{{/action}} markup becomes troubleshoot action fields
					matchString="\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}";
					pat=Pattern.compile(matchString);
					m=pat.matcher(errorString);
					if(m.find())
					{
						// Collects every single-quoted token. For example, {{action 'retry' 'acc'
						// 'x'}}Retry now{{/action}} gives ACTION "retry" and PARAMETER "acc". TEXT
						// is "Retry now" only because there are three tokens.
						Matcher tmp=Pattern.compile("'(.*?)'").matcher(m.group(1));
						JSONArray actionParams=new JSONArray();
						while(tmp.find())
						{
							actionParams.put(tmp.group(1));
						}
						generatedStatus.put("TROUBLESHOOT_ACTION",actionParams.getString(0));
						if(actionParams.length()>=2)
						{
							generatedStatus.put("TROUBLESHOOT_ACTION_PARAMETER",actionParams.getString(1));
							if(actionParams.length()>=3)
							{
								generatedStatus.put("TROUBLESHOOT_TEXT",m.group(2));
							}
						}
						errorString=errorString.replace(m.group(), "");
					}
					generatedStatus.put("eSTATUS", errorString);
				}

				// Each attribute table is left-joined on the report's object identifier column, so
				// result rows stay in even when a table has no match.
				ArrayList tableList = AttributeHandler.getTables(reportId, true);

				DataSet dataSet = null;
				Connection connection = null;

				ArrayList allColumns = new ArrayList();

				String queryBaseTable = "O365ObjectReportResult";

				Criteria queryCriteria = null;
				String resultCol = (String) reportDetailsRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
				String baseTable = (String)reportDetailsRow.get("BASE_TABLE_NAME");

				// Rows are restricted to this generation and account. The account filter uses the
				// report's BASE_TABLE_NAME, so that table has to be among the joined tables for
				// the query to resolve.
				queryCriteria = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),reportGenId, QueryConstants.EQUAL);
				queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

				Table table = Table.getTable(queryBaseTable);
				SelectQuery query = new SelectQueryImpl(table);

				query.addSelectColumns(selectColumns);

				for (int i = 0; i < tableList.size(); i++)
				{
					String tableName = (String) tableList.get(i);
					Join join = new Join(Table.getTable("O365ObjectReportResult"), Table.getTable(tableName), new String[] { resultCol }, new String[] { resultCol }, Join.LEFT_JOIN);
					query.addJoin(join);

					ArrayList columns = AttributeHandler.getTableColumns(reportId, tableName, true);

					for (int j = 0; j < columns.size(); j++)
					{
						String columnName = (String) columns.get(j);
						allColumns.add(columnName);
					}

					// When the mailbox table is joined into any report other than the mailbox
					// report itself, only rows with MANAGED = true are kept.
					if ((tableName.equalsIgnoreCase("O365Mailboxes")) && (!reportName.equalsIgnoreCase("O365_MAILBOXES")))
					{
						query.addSelectColumn(Column.getColumn(tableName, "MANAGED"));
						queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL));
					}
				}
				try
				{
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();

					// Entries with a non-empty SEARCH_STRING add CONTAINS filters, joined by AND
					// to the base criteria.
					if(reportConfig.has("COLUMNS") && reportConfig.get("COLUMNS")!=null)
					{
						Criteria searchCrit=getSearchCriteria(reportConfig.getJSONArray("COLUMNS"));
						if(searchCrit!=null)
						{
							queryCriteria=queryCriteria.and(searchCrit);
						}
					}

					if(reportConfig.has("TASK_ID"))
					{
						Long taskId=(Long)reportConfig.get("TASK_ID");
						Criteria customCriteria=com.calvodex.o365.server.management.reports.ReportsActionHandler.getTaskCustomCriteria(taskId,reportId);
						if(customCriteria!=null)
						{
							queryCriteria = queryCriteria.and(customCriteria);
						}
					}

					Criteria hiddenCriteria = ReportsActionHandler.getHiddenCriteria(reportId, com.calvodex.o365.server.management.reports.ReportsActionHandler.getColumnObjt(reportId));
					if(hiddenCriteria != null)
					{
						queryCriteria = queryCriteria.and(hiddenCriteria);
					}

					query.setCriteria(queryCriteria);

					// DISTINCT is set before getTotalCount, so the total and the page both count
					// the same distinct rows.
					if((new Row(baseTable)).getPKColumns().size() > 1)
					{
						query.setDistinct(true);
					}

					// size is the total number of matching rows before paging. From here on, count
					// means the page size.
					int count= com.calvodex.o365.server.management.reports.ReportsActionHandler.getTotalCount(query);
					int size=count;
					if(reportConfig.has("RECORDS_PER_PAGE"))
					{
						// RECORDS_PER_PAGE and PAGE must be Integer objects when present. The
						// defaults are 25 rows and page 1.
						count = (Integer)reportConfig.get("RECORDS_PER_PAGE");
					}
					else
					{
						count = 25;
					}
					int page=1;
					if(reportConfig.has("PAGE"))
					{
						page = (Integer)reportConfig.get("PAGE");
					}
					// Out-of-range pages are clamped to the last page. Example: size 60, count 25
					// gives maxPage 2 with remainder 10, so page 5 becomes 3. With size 50, page 5
					// becomes 2. With size 0, any page above 0 becomes 1.
					int maxPage = size / (count !=0? count:1);
					if (page < 1)
					{
						page = 1;
					}
					else if (page > maxPage)
					{
						if (size % (count !=0 ? count:1) == 0)
						{
							page = Math.max(maxPage, 1);
						}
						else
						{
							page = maxPage + 1;
						}
					}

					navigation.put("PAGE",page);
					// The 1-based index of the page's first row: page 3 with 25 rows per page
					// gives 51. It is 0 when nothing matches.
					navigation.put("START_COUNT",(size!=0 ? (1 + count * page - count):0));
					navigation.put("TOTAL_COUNT",size);
					navigation.put("RECORDS_PER_PAGE",count);

					// The range uses the same 1-based start as START_COUNT and takes up to count
					// rows.
					Range r = new Range(1 + count * page - count, count);
					query.setRange(r);


					Long sortColId = null;
					// The sort column comes from SORT_COLUMN, a column id held as a String and
					// parsed to Long, or else from the report's column flagged IS_DEFAULT_SORT.
					Criteria sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                    if(reportConfig.has("SORT_COLUMN"))
					{
						sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), (String)reportConfig.get("SORT_COLUMN"), QueryConstants.EQUAL));
						sortColId = Long.parseLong((String)reportConfig.get("SORT_COLUMN"));
					}
					else
					{
						sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"),Boolean.valueOf(true), QueryConstants.EQUAL));
					}
					DataObject sortObj = CommonUtil.getPersistence(new boolean[0]).get("O365ReportColumnDetails", sortC);
					// The default order is descending. The order is ascending only when
					// IS_ASCENDING is true, or when the default sort column (no SORT_COLUMN given)
					// has COLUMN_DATA_TYPE 3.
					boolean isSortAsc = reportConfig.has("IS_ASCENDING") && reportConfig.getBoolean("IS_ASCENDING");
					String sortCol ;
					String sortTable ;
					if (!sortObj.isEmpty())
					{
						Row sortR = sortObj.getFirstRow("O365ReportColumnDetails");
						sortCol = (String)sortR.get("RESULT_COLUMN_NAME");
						sortTable = (String)sortR.get("RESULT_TABLE_NAME");
						sortColId = (Long)sortR.get("COLUMN_ID");
						if(!reportConfig.has("SORT_COLUMN") && ((Long)sortR.get("COLUMN_DATA_TYPE")).equals(3L))
						{
							isSortAsc = true;
						}
					}
					else
					{
						// Fallback when no column details match. allColumns is filled table by
						// table in tableList order, so its first entry belongs to the first table
						// if that table has any columns.
						sortCol = (String)allColumns.get(0);
						sortTable = (String)tableList.get(0);
					}
					navigation.put("SORT_TYPE",isSortAsc ? "asc": "desc");
					// Stays null when the fallback sort column is used and no SORT_COLUMN was
					// given.
					navigation.put("SORT_COLUMN_ID",sortColId);
					SortColumn sort1 = new SortColumn(Column.getColumn(sortTable, sortCol), isSortAsc);
					query.addSortColumn(sort1);

					dataSet = relationalAPI.executeQuery(query, connection);

					// k starts at the number of rows before this page, so END_COUNT ends up as the
					// 1-based index of the last row returned. Page 3 of 25 with 10 rows starts at
					// 50 and ends at 60.
					int k =(size!=0 ? (count * page - count): 0);

					while (dataSet.next())
					{
						JSONObject rowDetails = new JSONObject();
						JSONArray rowData=new JSONArray();
						for (int q = 0; q < selectColumns.size(); q++)
						{
							Column col = selectColumns.get(q);
							// Values are looked up by column name only, without the table name,
							// and appended in selectColumns order.
							rowData.put(dataSet.getValue(col.getColumnName()));
						}
						
						rowDetails.put("COLUMNS", rowData);
						// SERVER_VALUE carries the identity column's value as a string, so the
						// client can refer to the row.
						rowDetails.put("SERVER_VALUE", dataSet.getAsString(serverIdentityColumn.getColumnName()));

						allRows.put(rowDetails);
						k++;
					}
					navigation.put("END_COUNT",k);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					com.calvodex.o365.server.db.DBUtil.safeClose(connection, dataSet);
				}
			}
			// OBJECTS is present only when at least one row was read.
			if(allRows.length()>0)
			{
				data.put("OBJECTS",allRows);
			}

			data.put("NAVIGATION",navigation);
			data.put("REPORT_STATUS",generatedStatus);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * Builds an AND of CONTAINS filters, one for each entry with a non-empty SEARCH_STRING, on
	 * that entry's result table and column. It returns null when no entry qualifies. If an entry
	 * is malformed, the error is printed and the criteria built so far are returned.
	 */
	private static Criteria getSearchCriteria(JSONArray searchColumns)
	{
		Criteria searchCriteria=null;
		try
		{
			for(int i=0;i<searchColumns.length();i++)
			{
				JSONObject searchColumn=searchColumns.getJSONObject(i);
				if(searchColumn.has("SEARCH_STRING") && searchColumn.get("SEARCH_STRING")!=null && !searchColumn.getString("SEARCH_STRING").isEmpty())
				{
					if(searchCriteria!=null)
					{
						searchCriteria=searchCriteria.and(Column.getColumn(searchColumn.getString("RESULT_TABLE_NAME"), searchColumn.getString("RESULT_COLUMN_NAME")), searchColumn.getString("SEARCH_STRING"), QueryConstants.CONTAINS,false);
					}
					else
					{
						searchCriteria=new Criteria(Column.getColumn(searchColumn.getString("RESULT_TABLE_NAME"), searchColumn.getString("RESULT_COLUMN_NAME")), searchColumn.getString("SEARCH_STRING"), QueryConstants.CONTAINS,false);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Search criteria"+searchCriteria);
		return searchCriteria;
	}
	/**
	 * Returns null if the lookup throws. If no row matches, the DataObject may be empty rather
	 * than null.
	 */
	public static DataObject getReportDetails(Long reportId)
	{
		DataObject dataObj=null;
		try
		{
			Column col = Column.getColumn("O365Reports", "REPORT_ID");
			Criteria criteria = new Criteria(col, reportId, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence(new boolean[0]).get("O365Reports", criteria);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}
	/**
	 * Subtracts the zone offset in effect at that date, daylight saving included. At +05:30 that offset is
	 * 19800000 ms.
	 */
	public static long getUTCMillisFromDatePicker(long userID,long datePickerMillis)
	{
		// For example, a picker value of 100000000 at +05:30 gives 100000000 - 19800000 =
		// 80200000.
		return datePickerMillis-TimeZoneHandler.getSimpleDateFormat(userID).getTimeZone().getOffset(datePickerMillis);
	}
}
