/*
 * Renders one audit report cell as display text for a result-set row, picking a rule by the
 * column's alias or name. Connector and store names are cut out of "CN=" paths, Exchange connector
 * and logging attributes become words, sizes get a unit, averages are rounded, and most other
 * values are HTML-escaped. The organisation ID comes from the column's CV_ID through a static
 * DataObject of report configuration rows. That DataObject is loaded on first need and reloaded
 * whenever the lookup fails. The ColumnConfiguration overload passes the value through unchanged.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class ColumnTransformer implements Transformer
{
	/**
	 * Shared by all instances and calls; holds AUDReportConfig rows joined to ReportCVMapping and
	 * is replaced each time an orgId lookup against it comes back null.
	 */
	private static DataObject dao = null;
	
	public Object renderCell(ResourceBundle resourceBundle,
			ResultSet resultSet,
			Map<String, Object> columnMap,
			Map<String, String> inputValues,
			Object value, boolean isForExporting,
			boolean isLinkNeeded) {
		try {
			// A null or empty value shows as "-" before any lookup, so the later branches can call
			// value.toString() without a null check.
			if (value==null || value.toString().equals("")) {
				return "-";
			}
			Long cvId = (Long)columnMap.get("CV_ID");
			Long orgId = AuditCategoryHandler.getOrgIdFromCvId(cvId,  dao);
			// Reloads the mapping when it was never loaded or the CV is not in it, e.g. a report
			// mapped after the first load; the second lookup's result is used even if it is still
			// null.
			if(dao == null || orgId == null){
				SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("AUDReportConfig") );
				sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
				sql.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
				sql.addSelectColumn(Column.getColumn("ReportCVMapping", "REPORT_ID"));
				sql.addSelectColumn(Column.getColumn("ReportCVMapping", "CV_ID"));
				Join join = new Join( "AUDReportConfig","ReportCVMapping",new String[] { "REPORT_ID" },new String[] { "REPORT_ID" }, Join.INNER_JOIN);
				sql.addJoin(join);
				dao = CommonUtil.getPersistence().get(sql);
				orgId = AuditCategoryHandler.getOrgIdFromCvId(cvId,  dao);
			}
			String columnDisplayName = (String) columnMap.get("COLUMNALIAS");
			String colName = (String) columnMap.get("COLUMNNAME");
			
			// Takes the text between the first "CN=" and the next ",CN", or the end:
			// "CN=Send1,CN=Connectors" gives "Send1". A value without "CN=" falls through to the
			// later rules.
			if(columnDisplayName!=null && columnDisplayName.equalsIgnoreCase("CONNECTOR_NAME")){
				
				String searchStr = "CN=";
				String colVal = value.toString();
				
				int startIndex = colVal.indexOf(searchStr);
				
				if(startIndex != -1 ){
					int nextIndex = colVal.indexOf(",CN",startIndex);
					if(nextIndex == -1) nextIndex = colVal.length();
					return CommonUtil.htmlEscape(CommonUtil.unEscapeString(colVal.substring(startIndex+searchStr.length(), nextIndex)));
				}
			}
			// For the connector enabled/disabled attributes the remark is built from the row's new
			// value: "Disable" (trimmed, any case) reads as "Connector Disabled", anything else as
			// enabled.
			if(colName!=null && colName.equalsIgnoreCase("REMARKS") && 
					(resultSet.getString("ATTRIBUTES_TEXT").equalsIgnoreCase("msExchSmtpSendEnabled") ||
					 resultSet.getString("ATTRIBUTES_TEXT").equalsIgnoreCase("msExchSmtpReceiveEnabled")) )
			{
				String attrVal = resultSet.getString("ATTRIBUTES_NEW_VALUE");
				if(attrVal.trim().equalsIgnoreCase("Disable"))
					return "Connector Disabled";
				else
					return "Connector Enabled";
				
			}
			
			// An alias of ATTRIBUTES_NEW_VALUE or ATTRIBUTES_OLD_VALUE takes priority over the
			// column name, so the value is reread from the result set under that alias.
			if(columnDisplayName != null && (columnDisplayName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE") || columnDisplayName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE"))){
				colName = columnDisplayName;
			}
			
			if(colName != null && (colName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE") || colName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE"))){
				String retVal = resultSet.getString(colName);
				String className = resultSet.getString("ATTRIBUTES_TEXT");
				if(className != null && (className.equalsIgnoreCase("msExchSmtpSendProtocolLoggingLevel") || className.equalsIgnoreCase("msExchSmtpReceiveProtocolLoggingLevel")) && retVal != null){
					// Logging level "1" is shown as "Verbose"; every other value as "None".
					if(retVal.equals("1")){
						return "Verbose";
					}
					else
					{
						return "None";
					}
				}
				else {
					if(className != null && (className.equalsIgnoreCase("msExchSmtpSendEnabled") || className.equalsIgnoreCase("msExchSmtpReceiveEnabled"))){
				
						String attrVal = resultSet.getString("ATTRIBUTES_NEW_VALUE");
						// The old state is inferred as the opposite of the new value: a new
						// "Enable" makes the old cell "Disable", anything else "Enable". The
						// new-value cell of these attributes falls through to the later rules.
						if(colName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE")){
							return  attrVal.equalsIgnoreCase("Enable") ? "Disable":"Enable";
						}
					}
					else {
						// Numeric values of attributes whose name contains "size" get a unit, e.g.
						// "2048" becomes "2048 KB"; other values are escaped as text.
						if(className!= null && className.toLowerCase().contains("size") && retVal.matches("-?\\d+(\\.\\d+)?")){
						return retVal+" KB";
						}
						else {
							return retVal == null ? null : CommonUtil.htmlEscape(retVal);
						}
					}
					
				}
			}
			
			

			if(colName!=null && colName.equalsIgnoreCase("STORE_TYPE") )
			{
				// The event ID is read from ACTION and, if that read throws, from EVENT_ID.
				Long eventId=0l;
				try{
					eventId=resultSet.getLong("ACTION");
				}catch(Exception e)
				{  
					eventId=resultSet.getLong("EVENT_ID");
				}
				// Only these event IDs get a store type; other events fall through to the
				// remaining rules.
				if(eventId==5136 || eventId==566 || eventId==9523 || eventId==9539 || eventId==40008 || eventId==40009 || eventId==40018 || eventId==40028)
				{
					
					Map<String,Long> publicStoreNameIDMap=EmpUtil.getInstance().getExchangeObjMaps(orgId).getPublicStoreNameServerIDMap();
					Map<Long,String> privateStoreIdNameMap=EmpUtil.getInstance().getExchangeObjMaps(orgId).getprivatestoreNameIDMap();
					
					
					String searchStr = "CN=";
					
					String colVal = resultSet.getString("STORE_NAME");
					
					// The store name is cut to its first "CN=" segment, e.g.
					// "CN=Store1,CN=Servers" gives "Store1", then looked up among the org's
					// private store names (map values) and public store names (map keys); no match
					// gives "-".
					int startIndex = colVal.indexOf(searchStr);
					
					if(startIndex != -1 ){
						int nextIndex = colVal.indexOf(",",startIndex);
						if(nextIndex == -1) nextIndex = colVal.length();
						colVal = colVal.substring(startIndex+searchStr.length(), nextIndex);
					}
					if(privateStoreIdNameMap != null && privateStoreIdNameMap.containsValue(colVal))
				 	return "Private Mailbox Store";
					else if(publicStoreNameIDMap != null && publicStoreNameIDMap.containsKey(colVal))
					return "Public Mailbox Store";
					else
						return "-";
				}
			}
			if(colName!=null && (colName.equalsIgnoreCase("DIST_MEMBER_EMAIL")|| colName.equalsIgnoreCase("MAILBOX_EMAIL") || colName.equalsIgnoreCase("EXPIRY_AGE_LIMIT")  ) )
			{
				// "-1" in these columns shows as "-".
				if(value.toString().equals("-1")){
					return "-";
				}
				else
					return CommonUtil.htmlEscape(value.toString());
			}
			if(colName!=null && colName.equalsIgnoreCase("AVG(NO_OF_MESSAGES)"))
			{
				
				String countValue=value.toString();
				if(countValue!=null)
				{
					
				   // Rounds half up to a whole number, e.g. "12.5" gives "13"; an unparsable value
				   // throws and ends in the escaped fallback.
				   Float countFloat = Float.parseFloat(countValue);
				   int finalValue = Math.round(countFloat);
				   return String.valueOf(finalValue);
				}
				else{
				
						return "-";
									}
				 
			}
			
			if(colName!=null && colName.equalsIgnoreCase("STATE") )
			{
				// A "-" state reads as "NotApplicable".
				if(value.toString().equals("-"))
				{
				return "NotApplicable";
				
				}
				else {
				return CommonUtil.htmlEscape(value.toString());
				}
			}
			
		}
		catch(Exception ex)
		{
			// Any failure, including a missing result-set column, is printed and the cell falls
			// back to the escaped raw value.
			ex.printStackTrace();
		}
		return CommonUtil.htmlEscape(value.toString());
	}
	
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded,
			List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		// No formatting is applied in this overload.
		return value;
	}
}
