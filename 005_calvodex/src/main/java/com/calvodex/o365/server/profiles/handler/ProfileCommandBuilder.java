/*
 * Builds the PowerShell command text for one audit profile from database settings. getCommand
 * loads the base cmdlet and its default parameter, filter and where clause. updateAuditParameters,
 * updateAuditStartTime and addSelectAttributes then replace the %parameters%, %startDate% or
 * %msgTraceStartDate%, and %selectColumns% placeholders; buildCommand chains these steps, each
 * returning the updated string. The steps share the caller's auditProps object: the start-time
 * step reads NEXT_START_TIME and writes AUDIT_END_TIME, and the select step writes the attribute
 * names under ATTRIBUTES. Exceptions are printed, not thrown, so a failed step leaves the command
 * as built so far.
 */
package com.calvodex.o365.server.profiles.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileCommandBuilder {

	private static Logger logger = Logger.getLogger( "O365Logger" );
	/**
	 * getCommand catches its own errors and returns an empty string, so the chain starts from ""
	 * when the profile has no cmdlet row; a later failure returns the command as it stood before
	 * that step.
	 */
	public static String buildCommand(Long profileId, JSONObject auditProps){
		String command = null;
		try {
			command = getCommand(profileId);
			command = updateAuditParameters(command, profileId, auditProps);
			command = updateAuditStartTime(profileId, command, auditProps);
			command = addSelectAttributes(profileId, command,auditProps);
			logger.log(Level.INFO,"Final Cmdlet for "+profileId+": "+command);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}	
	
	private static String updateAuditParameters(String command,
			Long profileId, JSONObject auditProps) throws Exception {
		// The parameter query runs only when the placeholder is present; otherwise the command is
		// returned unchanged.
		if (command.indexOf("%parameters%") != -1){
			// Reads parameter names and values linked to audit actions, using left joins so an
			// action row is kept even without a parameter or value row.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365AuditVsActions"));
			Join paramValueJoin = new Join("O365AuditVsActions", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.LEFT_JOIN);
			Join profileActions = new Join("O365AuditVsActions", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, Join.LEFT_JOIN);
			sq.addJoin(paramValueJoin);
			sq.addJoin(profileActions);
			// The subquery returns the action ids linked to this profile's report profiles and is
			// used below as an IN list.
			SelectQuery subQ = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
			Join reportParamsJoin = new Join("O365ReportProfiles","O365ReportProfileVsParameters", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"},Join.LEFT_JOIN);
			subQ.addJoin(reportParamsJoin);
			subQ.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
			subQ.addSelectColumn(Column.getColumn("O365ReportProfileVsParameters","ACTION_ID"));
			DerivedColumn dc=new DerivedColumn("ALL_ACTION_ID", subQ);
			// The criteria nest as (MANDATORY = true AND PROFILE_ID = profile) OR ACTION_ID IN the
			// report actions, because or() wraps the already combined and() criteria.
			Criteria c=new Criteria(Column.getColumn("O365AuditVsActions", "MANDATORY"),true,QueryConstants.EQUAL);
			c=c.and(new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"),profileId,QueryConstants.EQUAL)); //All actions related to profile
			c=c.or(new Criteria(Column.getColumn("O365AuditVsActions", "ACTION_ID"),dc,QueryConstants.IN));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			Connection connection = null;
			
			sq.setCriteria(c);
			List<Column> columns = new ArrayList<Column>();
			columns.add(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
			columns.add(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE"));
			columns.add(Column.getColumn("O365ParameterValues", "VALUE_TYPE"));
			// Grouping on name, value and type removes duplicate triples, so a value shared by
			// several actions is emitted only once per parameter.
			GroupByClause gr = new GroupByClause(columns);
			sq.setGroupByClause(gr);
			sq.addSelectColumns(columns);
			DataSet ds = null;
			JSONObject auditDetail = new JSONObject();
			try {
				connection = relationalAPI.getConnection();
				ds = relationalAPI.executeQuery(sq,connection);
				while(ds.next()){
					// Values are collected into one JSONArray per parameter name, and rows with a
					// null value are skipped. A VALUE_TYPE of "1" wraps the trimmed value in
					// single quotes; other types add it bare.
					if (auditDetail.has(String.valueOf(ds.getValue("PARAMETER_NAME"))) && ds.getValue("PARAMETER_VALUE") != null){
						if (ds.getString("VALUE_TYPE").equalsIgnoreCase("1"))
							auditDetail.getJSONArray(String.valueOf(ds.getValue("PARAMETER_NAME"))).put("'"+ds.getValue("PARAMETER_VALUE").toString().trim()+"'");
						else
							auditDetail.getJSONArray(String.valueOf(ds.getValue("PARAMETER_NAME"))).put(ds.getValue("PARAMETER_VALUE").toString().trim());
					}else {
						if (ds.getValue("PARAMETER_VALUE") != null){
							if (ds.getString("VALUE_TYPE").equalsIgnoreCase("1"))
								auditDetail.put(String.valueOf(ds.getValue("PARAMETER_NAME")),new JSONArray().put("'"+ds.getValue("PARAMETER_VALUE").toString().trim()+"'"));
							else
								auditDetail.put(String.valueOf(ds.getValue("PARAMETER_NAME")),new JSONArray().put(ds.getValue("PARAMETER_VALUE").toString().trim()));
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}finally{
				// Closing runs even when the query fails and the exception is rethrown to
				// buildCommand.
				DBUtil.safeClose(connection, ds);
			}
			
			// Each parameter becomes " -Name v1,v2". Values A and B of type 1 under Name give "
			// -Name 'A','B'". Parameter order follows the JSONObject's key iteration, not query
			// order.
			String parameters = "";			
			Iterator<String> it = auditDetail.keys();
			while(it.hasNext()){
				String attribute = it.next();
				JSONArray actions = auditDetail.getJSONArray(attribute);
				String action = "";
				for (int i=0;i < actions.length();i++){
					action += actions.get(i);
					if (i+1 < actions.length())
						action += ",";
				}
				parameters += (" -"+attribute+ " "+ action);
			}
			// Every occurrence is replaced. If no parameter had a value, the placeholder is
			// replaced with an empty string.
			command = command.replaceAll("%parameters%", parameters);
		}
		return command;	
	}


	public static String updateAuditStartTime(Long profileId,String command,JSONObject auditProps){
		try {
			// When %startDate% is present, %msgTraceStartDate% is not checked at all.
			if (command.indexOf("%startDate%") != -1){
				if (auditProps.has("NEXT_START_TIME")){
					// The start is one hour before the stored NEXT_START_TIME. A next start of
					// 10:00 gives 09:00, formatted in UTC with a 12-hour clock and an AM/PM
					// marker.
					Date dt = new Date(auditProps.getLong("NEXT_START_TIME") - (60*60*1000));
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
					sdf.setTimeZone(new java.util.SimpleTimeZone(0,"UTC"));
					command = command.replaceAll("%startDate%", " ([DateTime]'"+sdf.format(dt)+"')");
				}else{
					// With no NEXT_START_TIME, the PowerShell expression selects the last 90 days.
					command = command.replaceAll("%startDate%", "(Get-Date).AddDays(-90)");
				}
				
				// AUDIT_END_TIME is set to the current time only when one of the two date
				// placeholders was found.
				auditProps.put("AUDIT_END_TIME",System.currentTimeMillis());
			}else if (command.indexOf("%msgTraceStartDate%") != -1){
				if (auditProps.has("NEXT_START_TIME")){
					Date dt = new Date(auditProps.getLong("NEXT_START_TIME") - (60*60*1000));
					//Start no earlier than 7 days back
					Date oldestTraceDate = new Date(System.currentTimeMillis() - (7*24*60*60*1000L));
					// The message-trace start is clamped to at most 7 days ago. A next start 10
					// days ago gives 10 days plus one hour ago, which becomes now minus 7 days.
					if (dt.before(oldestTraceDate)){
						dt = oldestTraceDate;
					}
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
					sdf.setTimeZone(new java.util.SimpleTimeZone(0,"UTC"));
					command = command.replaceAll("%msgTraceStartDate%", " ([DateTime]'"+sdf.format(dt)+"')");
				}else{
					// With no NEXT_START_TIME, the default window is the last 7 days.
					command = command.replaceAll("%msgTraceStartDate%", "(Get-Date).AddDays(-7)");
				}
				
				auditProps.put("AUDIT_END_TIME",System.currentTimeMillis());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}
	
	public static String getCommand(Long profileId){
		String command = "";
		List<String> tables = new ArrayList<String>();
		tables.add("O365ProfileDetails");
		tables.add("O365Cmdlets");
		
		// The criteria are on O365ProfileDetails, and the first O365Cmdlets row in the returned
		// object supplies the cmdlet.
		Criteria crit = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
		try {
			DataObject obj = CommonUtil.getPersistence().get(tables, crit);
			// With no matching row, an empty string is returned.
			if (!obj.isEmpty()){
				Row r = obj.getFirstRow("O365Cmdlets");
				command = (String) r.get("CMDLET");
				String defaultParameter = (String) r.get("DEFAULT_PARAMETER");
				String defaultFilter = (String) r.get("DEFAULT_FILTER");
				String defaultWhere = (String) r.get("DEFAULT_WHERE");
				// The default parameter gets a leading " -"; the filter and where texts are
				// appended with a single space. Cmdlet Get-X with parameter "P 1" gives "Get-X -P
				// 1".
				if (defaultParameter != null && !defaultParameter.isEmpty()){
					command += (" -"+defaultParameter); 
				}
				if (defaultFilter != null && !defaultFilter.isEmpty()){
					command += (" "+defaultFilter);
				}
				if (defaultWhere != null && !defaultWhere.isEmpty())
					command += (" "+defaultWhere);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return command;
	}
	
	/**
	 * Returns the raw list of Long ATTRIB_ID values mapped to the profile. It is empty when none
	 * are mapped or the read fails.
	 */
	public static ArrayList getAttributeIDs(Long profileId){
		ArrayList attribs = new ArrayList();
		Criteria crit = new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
		try {
			DataObject auditAttribsObj = CommonUtil.getPersistence().get("O365ProfileVsColumns", crit);
			for (Iterator iterator=auditAttribsObj.getRows("O365ProfileVsColumns");iterator.hasNext();){
				Row r = (Row) iterator.next();
				Long attribId = (Long) r.get("ATTRIB_ID");
				attribs.add(attribId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attribs;
	}
	
	/**
	 * Resolves the profile's attribute ids to ATTRIB_NAME values, in the row order of the returned
	 * DataObject rather than the order of the ids.
	 */
	public static ArrayList<String> getAttributes(Long profileId){
		ArrayList<String> attributeList = new ArrayList<String>();
		List<Long> attribList = getAttributeIDs(profileId);
		Long[] attribs = attribList.toArray(new Long[attribList.size()]);
		Criteria crit = new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), attribs, QueryConstants.IN);
		try {
			DataObject obj = CommonUtil.getPersistence().get("O365AttributeDetails", crit);
			if (!obj.isEmpty()){
				for (Iterator iterator = obj.getRows("O365AttributeDetails");iterator.hasNext();){
					Row r = (Row) iterator.next();
					attributeList.add((String) r.get("ATTRIB_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributeList;
	}

	public static String addSelectAttributes(Long profileId,String command, JSONObject auditProps){
		try {
			List<String> attributesList = getAttributes(profileId);
			// The String[] is stored even when empty; ExchangeListener reads it back from
			// ATTRIBUTES.
			auditProps.put("ATTRIBUTES", (String[]) attributesList.toArray(new String[attributesList.size()]));
			String attributes = "";
			// Joins the names with commas: Id and Name give "Id,Name".
			for (int i=0;i < attributesList.size();i++){
				attributes += attributesList.get(i);
				if (i+1 < attributesList.size())
					attributes += ",";
			}
			// With at least one name, "| select Id,Name" replaces %selectColumns% or is appended
			// to the end of the command. With no names the command, including any placeholder, is
			// left as is.
			if (!attributes.isEmpty() && attributes != ""){
				attributes = "| select "+attributes;
				if (command.indexOf("%selectColumns%") != -1){
					command = command.replaceAll("%selectColumns%", attributes);
				}else{
					command += attributes;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}
	
}
