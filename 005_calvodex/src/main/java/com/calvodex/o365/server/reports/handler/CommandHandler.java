package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.graphs.GraphHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the PowerShell command of a report: the cmdlet mapped to the report in
 * O365ReportCmdletProperties, its default parameter, filter and where clause, the time period the
 * user chose, and the select list of the report's attributes.
 */
public class CommandHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss a";

	/**
	 * With START_TIME and END_TIME (epoch ms) in reportProps, or a dashboard graph's datePicked
	 * (GRAPH_ID, see GraphHandler.setGraphParams), the cmdlet gets -StartDate and
	 * -EndDate, and the period is saved in O365ReportCustomParams for this user and account so the
	 * next run of the report offers it again. Errors are printed; the command built so far is
	 * returned.
	 */
	public static String buildCommand(Long reportId, Long loginId, JSONObject reportProps) {
		String command = "";
		try {
			command = getCommand(reportId);
			JSONObject graphParams = reportProps.has("GRAPH_ID") ? GraphHandler.getGraphParams(reportProps.getLong("GRAPH_ID"), reportId) : null;
			if (!reportProps.has("START_TIME") && graphParams != null && graphParams.has("datePicked")) {
				reportProps.put("START_TIME", Long.parseLong(graphParams.getJSONObject("datePicked").getString("startDate")));
				reportProps.put("END_TIME", Long.parseLong(graphParams.getJSONObject("datePicked").getString("endDate")));
			}
			if (reportProps.has("START_TIME") && reportProps.has("END_TIME")) {
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
				String startDate = sdf.format(new Date(reportProps.getLong("START_TIME")));
				String endDate = sdf.format(new Date(reportProps.getLong("END_TIME")));
				command += " -StartDate ([DateTime]'" + startDate + "') -EndDate ([DateTime]'" + endDate + "')";
				saveTimePeriod(reportId, loginId, reportProps.optLong("O365_ACCOUNT_ID"), "StartDate " + startDate + " EndDate " + endDate);
			}
			String[] columns = getColumns(reportId);
			if (columns.length > 0) {
				String select = "| select " + String.join(",", columns);
				command = command.contains("%selectColumns%") ? command.replace("%selectColumns%", select) : command + " " + select;
			}
			logger.log(Level.INFO, "Final Cmdlet for report " + reportId + ": " + command);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}

	/**
	 * CMDLET followed by " -DEFAULT_PARAMETER", DEFAULT_FILTER and DEFAULT_WHERE, each only when
	 * set. Several cmdlets of one report are joined with ";". "" when the report has none.
	 */
	private static String getCommand(Long reportId) throws Exception {
		List<String> tables = new ArrayList<String>();
		tables.add("O365ReportCmdletProperties");
		tables.add("O365Cmdlets");
		Criteria crit = new Criteria(Column.getColumn("O365ReportCmdletProperties", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		DataObject obj = CommonUtil.getPersistence().get(tables, crit);
		StringBuilder command = new StringBuilder();
		if (obj.containsTable("O365Cmdlets")) {
			for (Iterator it = obj.getRows("O365Cmdlets"); it.hasNext();) {
				Row r = (Row) it.next();
				if (command.length() > 0) {
					command.append(";");
				}
				command.append((String) r.get("CMDLET"));
				String defaultParameter = (String) r.get("DEFAULT_PARAMETER");
				String defaultFilter = (String) r.get("DEFAULT_FILTER");
				String defaultWhere = (String) r.get("DEFAULT_WHERE");
				if (defaultParameter != null && !defaultParameter.isEmpty()) {
					command.append(" -").append(defaultParameter);
				}
				if (defaultFilter != null && !defaultFilter.isEmpty()) {
					command.append(" ").append(defaultFilter);
				}
				if (defaultWhere != null && !defaultWhere.isEmpty()) {
					command.append(" ").append(defaultWhere);
				}
			}
		}
		return command.toString();
	}

	private static void saveTimePeriod(Long reportId, Long userId, Long accountId, String paramValue) throws Exception {
		String tableName = "O365ReportCustomParams";
		Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn(tableName, "USER_ID"), userId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
		if (obj.isEmpty()) {
			Row r = new Row(tableName);
			r.set("REPORT_ID", reportId);
			r.set("USER_ID", userId);
			r.set("O365_ACCOUNT_ID", accountId);
			r.set("CMDLET_PARAM_VALUE", paramValue);
			obj.addRow(r);
		} else {
			Row r = obj.getFirstRow(tableName);
			r.set("CMDLET_PARAM_VALUE", paramValue);
			obj.updateRow(r);
		}
		CommonUtil.getPersistence().update(obj);
	}

	/**
	 * ATTRIB_IDs of the report (O365ReportVsAttributes). With onlySelectable, only those of the
	 * report's selectable columns (O365ReportColumnDetails.IS_SELECTABLE). A failed lookup is
	 * printed and gives the ids read so far.
	 */
	public static List<Long> getAttributes(Long reportId, boolean onlySelectable) {
		List<Long> attributes = new ArrayList<Long>();
		String table = onlySelectable ? "O365ReportColumnDetails" : "O365ReportVsAttributes";
		try {
			Criteria crit = new Criteria(Column.getColumn(table, "REPORT_ID"), reportId, QueryConstants.EQUAL);
			if (onlySelectable) {
				crit = crit.and(new Criteria(Column.getColumn(table, "IS_SELECTABLE"), true, QueryConstants.EQUAL));
			}
			DataObject obj = CommonUtil.getPersistence().get(table, crit);
			for (Iterator it = obj.getRows(table); it.hasNext();) {
				Object attribId = ((Row) it.next()).get("ATTRIB_ID");
				if (attribId != null && !attributes.contains(attribId)) {
					attributes.add((Long) attribId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributes;
	}

	/**
	 * ATTRIB_NAMEs of the report's attributes, the output properties the command returns. Empty
	 * when the report has none or the lookup fails.
	 */
	public static String[] getColumns(Long reportId) {
		List<String> columns = new ArrayList<String>();
		List<Long> attributes = getAttributes(reportId, false);
		try {
			if (!attributes.isEmpty()) {
				Criteria crit = new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), attributes.toArray(new Long[attributes.size()]), QueryConstants.IN);
				DataObject obj = CommonUtil.getPersistence().get("O365AttributeDetails", crit);
				for (Iterator it = obj.getRows("O365AttributeDetails"); it.hasNext();) {
					columns.add((String) ((Row) it.next()).get("ATTRIB_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columns.toArray(new String[columns.size()]);
	}
}
