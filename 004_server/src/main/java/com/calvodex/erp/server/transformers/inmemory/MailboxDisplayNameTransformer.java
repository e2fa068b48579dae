/*
 * Renders a report cell that holds a mailbox email address. If the organisation's Exchange maps
 * give a display name, the cell shows that name with the address, and adds a link built from the
 * row's VIEWNAME template when links are wanted. Otherwise it looks the address up as a recipient
 * and shows it with an icon and its type. renderCell drives the flow: it calls
 * getMailboxDisplayName for the name lookup and constructViewName to fill the template's
 * placeholders from the navigation table and the report inputs. Exceptions are printed, and the
 * value as it stood is returned.
 */
package com.calvodex.erp.server.transformers.inmemory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.InMemoryParams;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.Recipient;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MailboxDisplayNameTransformer implements InMemoryTransformer {

	@Override
	public Object renderCell(Row row, Object value, ReportParams reportObj, InMemoryParams inMemoryObj, List<Object> reportResultRow, boolean isForExporting, boolean isLinkNeeded) {
		
		
		// Any exception below, such as a non-numeric orgId, is printed and the value reached so
		// far is returned.
		try {
		String viewName = null;
		// viewName stays null when the row has no VIEWNAME, which rules out the anchor branch
		// below.
		if(row.get("VIEWNAME")!=null){
			 viewName = (String) row.get("VIEWNAME").toString();
		}
		Map<String, String> inputValues = reportObj.getInputValues();
		
		// A display name takes the first branch; null falls through to the recipient lookup.
		String tempValue = getMailboxDisplayName(value.toString(),inputValues);
		if(tempValue != null){
			// On screen with a template, the escaped name is followed by an anchor whose text is
			// the escaped address in parentheses. Without a template, the same text is shown with
			// no anchor. An export with links gives name and address with no space between them,
			// and an export without links leaves the value untouched.
			if (!isForExporting && isLinkNeeded  && viewName !=null) {
				viewName = constructViewName(viewName, row,reportObj.getInputValues());
				// ${rowValue} gets the HTML-escaped address, not the display name.
				if(viewName.indexOf("${rowValue}") != -1){
					viewName = viewName.replace("${rowValue}", CommonUtil.htmlEscape(value.toString()));		// No I18N
				}	
				StringBuffer tempViewName = new StringBuffer(	CommonUtil.htmlEscape(tempValue)   +
						" <a class='greenlinktxt' href=\"" + viewName + "\" target='_self' >(" + CommonUtil.htmlEscape(value.toString()) + ")</a>");			// No I18N
				value = tempViewName;
				value = "<div>" +  (value)+ "</div>";									//No I18N
			} else if(!isForExporting && isLinkNeeded){
				  value = CommonUtil.htmlEscape(tempValue)+" ("+CommonUtil.htmlEscape(value.toString())+")";											// No I18N
				  value = "<div >" + (value)+ "</div>";								// No I18N 
			 } else if(isForExporting && isLinkNeeded){
				 value=CommonUtil.htmlEscape(tempValue)+"("+CommonUtil.htmlEscape(value.toString())+")";												// No I18N
			 }
		}else{
			
			ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(Long.valueOf(Long.parseLong(inputValues.get("orgId"))));
			Map<String,Recipient> recipientMailMap = exchObjMap.getRecipientMailMap();
			// Recipient keys are matched against the upper-cased address.
			Recipient recip = recipientMailMap.get(value.toString().toUpperCase()); 
			
			 if(isLinkNeeded && !isForExporting){
				 
				 // Each of the six known types picks an icon, and the cell shows the escaped
				 // address, ' -' and the type; any other type leaves the value as it was.
				 if(recip!=null){
					 String type = recip.getType();
					 
					 if(type.equalsIgnoreCase("System Object")){
						 value="<i class=\"erp-icon icn-computer\"></i><div style=\"padding-left:26px\">"+CommonUtil.htmlEscape(value.toString())+" -"+type+"</div>";
					 }else if(type.equalsIgnoreCase("MailUser")){
						 value="<i class=\"erp-icon icn-mail-user\"></i><div style=\"padding-left:26px\">"+CommonUtil.htmlEscape(value.toString())+" -"+type+"</div>";
					 }else if(type.equalsIgnoreCase("Contact")){
						 value="<i class=\"erp-icon icn-contact\"></i><div style=\"padding-left:26px\">"+CommonUtil.htmlEscape(value.toString())+" -"+type+"</div>";
					 }else if(type.equalsIgnoreCase("Group")){
						 value="<i class=\"erp-icon icn-users\"></i><div style=\"padding-left:26px\">"+CommonUtil.htmlEscape(value.toString())+" -"+type+"</div>";
					 }else if(type.equalsIgnoreCase("Public Store")){
						 value="<i class=\"erp-icon icn-public-store\"></i><div style=\"padding-left:26px\">"+CommonUtil.htmlEscape(value.toString())+" -"+type+"</div>";
					 }else if(type.equalsIgnoreCase("Public Folder")){
						 value="<i class=\"erp-icon icn-public-folder\"></i><div style=\"padding-left:26px\">"+CommonUtil.htmlEscape(value.toString())+" -"+type+"</div>";
					 }
					 
				 }else if(value.toString().equalsIgnoreCase("")){
					 value ="<div >-</div>"; 
				 }else{
					 value = "<div >" + CommonUtil.htmlEscape(value.toString()) + "</div>";
				 }
				
			 }else if(isForExporting && recip!=null){
				 value = value + " -"+recip.getType();
			 }
			 
			 // Checked after formatting, so in this branch a value containing this quoted text
			 // becomes a dash in markup whatever the flags are.
			 if(value.toString().contains("'250 2.1.5 RESOLVER.GRP.Expanded; distribution list expanded'")){
				value = "<div>" +"-"+ "</div>";	
			 }
			
			
		}
		
		}catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	private String constructViewName(String viewName, Row row, Map<String, String>inputValues) {
		try {
			// The argument is replaced by the row's VIEWNAME, so the passed value only matters if
			// this read throws.
			viewName = row.get("VIEWNAME").toString();		//No Int18
			if(viewName.indexOf("${LINK_REPORT_ID}") != -1)
			{
				DataObject dataObjectGroupBy = null;
				// Finds the report to link to by matching this row's COLUMN_CONF_ID in
				// ColumnToReportNavigationMap, through the cached persistence.
				SelectQuery columnToReportNavigationSQ = new SelectQueryImpl( Table.getTable("ColumnToReportNavigationMap"));
				
				columnToReportNavigationSQ.addSelectColumn( Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"));
				columnToReportNavigationSQ.addSelectColumn( Column.getColumn("ColumnToReportNavigationMap", "REPORT_ID"));
				Criteria navigationCriteria = new Criteria( Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), row.get("COLUMN_CONF_ID"), 0);
				
				columnToReportNavigationSQ.setCriteria(navigationCriteria);
				dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
				Row columnToReportNavigationRow = null;
				if(!dataObjectGroupBy.isEmpty())
				{
					columnToReportNavigationRow = ((DataObject)dataObjectGroupBy).getFirstRow("ColumnToReportNavigationMap");
				}
				// With no matching row this dereference throws, and the catch returns the template
				// with ${LINK_REPORT_ID} still in it.
				String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
				viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
				
				if(viewName.indexOf("${CV_INDEX}") != -1){
					viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
				}
			}
			
			// Each pass replaces every occurrence of the first @{name} found and searches again
			// from the start, so the loop ends once no @{ remains. An @{ without a closing brace
			// makes substring throw, which ends substitution through the catch.
			int atIndex = viewName.indexOf("@{");
			while(atIndex != -1)
			{
				int lastIndex = viewName.indexOf("}", atIndex);
				String inputName = viewName.substring(atIndex+2, lastIndex);
				// FROM and TO hold text in java.sql.Timestamp form; they are shifted by TimeUtil's
				// offset for the time zone and written as yyyy-MM-dd, two spaces, HH:mm, while
				// other inputs are HTML-escaped.
				if(inputName.equals("FROM") || inputName.equals("TO")){
					String timeZone = inputValues.get("timeZone");
					int offset = TimeUtil.getOffset(timeZone);
			    	Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
			    	Date date = new Date(time.getTime()+offset);
			    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
			    	String startTime = simpleDateFormat.format(date);
					viewName = viewName.replace("@{"+inputName+"}", startTime);
				}
				else{
					viewName = viewName.replace("@{"+inputName+"}", CommonUtil.htmlEscape(inputValues.get(inputName)));
				}
				atIndex = viewName.indexOf("@{");
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewName;
	}
	
	private String getMailboxDisplayName(String emailId,Map<String, String> inputValues){
		
		
		ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(Long.valueOf(Long.parseLong(inputValues.get("orgId"))));
		Map<String,Long> mailboxEmailIdMap = exchObjMap.getMailboxEmailMailboxIdMap();
		Map<Long,String> mailboxIdDisplayName = exchObjMap.getmailboxIdDisplayNameMap();
		// Upper-cased address to mailbox id, then id to display name; a null result sends
		// renderCell to the recipient branch.
		String value = mailboxIdDisplayName.get(mailboxEmailIdMap.get(emailId.toUpperCase()));
		
		return value;
		
	}
	

}
