/*
 * Rewrites audit report cells for display by column: connector names shrink to their first CN
 * value, and SMTP connector enable and logging-level attributes become words. Size attributes gain
 * a KB suffix, store names become a store type, "-1" in some columns shows as "-", and average
 * message counts are rounded. The organization id comes from a report-config query whose result is
 * cached in a static field shared by all calls. Empty values show as "-", and any exception
 * returns the raw value.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class ColumnTransformer implements Transformer {

	/**
	 * Result of the AUDReportConfig join to ReportCVMapping, loaded on first use and kept for
	 * every later call.
	 */
	private static DataObject dao = null;
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value,boolean isForExporting, boolean isLinkNeeded) {
		try {
			if (value == null || value.toString().equals("")) {
				return "-";
			}
			Long cvId = (Long)columnMap.get("CV_ID");
			Long orgId = AuditCategoryHandler.getOrgIdFromCvId(cvId,dao);
			// The query runs when nothing is cached or when the cached copy has no org id for this
			// view, so a miss refreshes the cache before the lookup is tried again.
			if(dao == null || orgId == null) {	
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
				sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
				sql.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
				sql.addSelectColumn(Column.getColumn("ReportCVMapping", "REPORT_ID"));
				sql.addSelectColumn(Column.getColumn("ReportCVMapping", "CV_ID"));
				Join join = new Join("AUDReportConfig", "ReportCVMapping", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, 2);
				sql.addJoin(join);
				dao = CommonUtil.getPersistence().get(sql);
				orgId = AuditCategoryHandler.getOrgIdFromCvId(cvId,dao);
			}
			String columnDisplayName = (String)columnMap.get("COLUMNALIAS");
			String colName = (String)columnMap.get("COLUMNNAME");
			// Takes the text after the first "CN=" up to the next ",CN", so
			// "CN=Internet,CN=Connections" gives "Internet"; without "CN=", the value continues to
			// the checks below.
			if(columnDisplayName!=null && columnDisplayName.equalsIgnoreCase("CONNECTOR_NAME")){
				String searchStr="CN=";
				String colVal=value.toString();
				int startIndex=colVal.indexOf(searchStr);
				if (startIndex!=-1){
					int nextIndex = colVal.indexOf(",CN",startIndex);
					return CommonUtil.unEscapeString(colVal.substring(startIndex+searchStr.length(), nextIndex == -1 ? colVal.length() : nextIndex));
				}
			}
			// For the REMARKS column of an SMTP enable attribute only the new value counts:
			// "Disable", ignoring case and surrounding spaces, shows "Connector Disabled", and
			// anything else shows "Connector Enabled".
			if((colName !=null && colName.equalsIgnoreCase("REMARKS")) && (resultSet.getString("ATTRIBUTES_TEXT").equalsIgnoreCase("msExchSmtpSendEnabled") || resultSet.getString("ATTRIBUTES_TEXT").equalsIgnoreCase("msExchSmtpReceiveEnabled"))){
				String attrVal = resultSet.getString("ATTRIBUTES_NEW_VALUE"); 
				if(attrVal.trim().equalsIgnoreCase("Disable")){
					return "Connector Disabled";
				} else{
					return "Connector Enabled";
				}
			}else if(columnDisplayName!=null && (columnDisplayName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE") || columnDisplayName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE"))){
				// Using the alias as the column name lets the block below read the value from the
				// result set under that alias.
				colName = columnDisplayName;
			}
			if(colName !=null && (colName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE") || colName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE"))){

				String retVal = resultSet.getString(colName);
				String className = resultSet.getString("ATTRIBUTES_TEXT");

				// Logging level "1" shows as "Verbose", and any other non-null value shows as
				// "None".
				if(className !=null && (className.equalsIgnoreCase("msExchSmtpSendProtocolLoggingLevel") || className.equalsIgnoreCase("msExchSmtpReceiveProtocolLoggingLevel"))){
					if(retVal!=null){
						if(retVal.equals("1")){
							return "Verbose";
						}else{
							return "None";
						}
					} 
					return retVal;
				}else if(className !=null && (className.equalsIgnoreCase("msExchSmtpSendEnabled") || className.equalsIgnoreCase("msExchSmtpReceiveEnabled"))){  
					String attrVal = resultSet.getString("ATTRIBUTES_NEW_VALUE");
					// The old value is shown as the opposite of the new one; the new-value column
					// does not return here and falls through to the later checks.
					if(colName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE")){
						return attrVal.equalsIgnoreCase("Enable")?"Disable":"Enable";
					} 
				}else if(className !=null && className.toLowerCase().contains("size") && retVal.matches("-?\\d+(\\.\\d+)?")){
					return retVal+" KB";
				}else{
					return retVal;
				}

			}
			if(colName !=null && colName.equalsIgnoreCase("STORE_TYPE")){

				Long eventId =0L;
				try
				{
					// Result sets without an ACTION column throw here, and the event id is then
					// read from EVENT_ID instead.
					eventId = resultSet.getLong("ACTION");
				}
				catch (Exception e) 
				{
					eventId = resultSet.getLong("EVENT_ID");
				}
				if(eventId ==5136 || eventId ==566 || eventId ==9523 || eventId ==9539 || eventId ==40008 || eventId ==40009 || eventId ==40018 || eventId ==40028) {
					Map<String,Long> publicStoreNameIDMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getPublicStoreNameServerIDMap();
					Map<Long,String> privateStoreIdNameMap=  EmpUtil.getInstance().getExchangeObjMaps(orgId).getprivatestoreNameIDMap();
					String searchStr="CN=";
					String colVal=resultSet.getString("STORE_NAME");	
					// Reduces the store's distinguished name to its first CN value up to the next
					// comma; the result is matched against private store names as map values and
					// public store names as map keys.
					int startIndex=colVal.indexOf(searchStr);
					if (startIndex!=-1){
						int nextIndex = colVal.indexOf(",",startIndex);
						colVal=colVal.substring(startIndex+searchStr.length(), nextIndex == -1 ? colVal.length() : nextIndex);	
					}
					if(privateStoreIdNameMap != null && privateStoreIdNameMap.containsValue(colVal)) {
						return "Private Mailbox Store";
					}
					else if(publicStoreNameIDMap!=null && publicStoreNameIDMap.containsKey(colVal)) {
						return "Public Mailbox Store";
					}
					else {
						return "-";
					}
				}
			}
			if(colName !=null && (colName.equalsIgnoreCase("DIST_MEMBER_EMAIL") || colName.equalsIgnoreCase("MAILBOX_EMAIL") || colName.equalsIgnoreCase("EXPIRY_AGE_LIMIT") )){
				// A stored "-1" in these columns is shown as "-".
				if(value.toString().equals("-1")) {
					return "-";
				} else{
					return value;
				}
			}
			if(colName !=null && colName.equalsIgnoreCase("AVG(NO_OF_MESSAGES)")){

				String countValue = value.toString();
				if(countValue != null){

					Float countFloat = Float.parseFloat(countValue);
					// Math.round rounds halves up: "12.5" becomes "13" and "12.4" becomes "12".
					int finalValue = Math.round(countFloat);
					return String.valueOf(finalValue);
				}
				return "-";
			}
			return value;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return value;
		}
	}

}
