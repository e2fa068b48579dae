/*
 * Renders a report cell holding a mailbox email address, either for the HTML view or for export.
 * renderCell first resolves the address to a mailbox display name through the organisation's
 * ExchangeObjMaps. On a hit it shows the name next to the address, linked to a drill-down URL that
 * constructViewName builds from the row's VIEWNAME template and the report inputs. On a miss it
 * looks the address up as a recipient and tags it with the recipient type, adding a type icon in
 * the HTML view. Text placed into HTML goes through escapeHtml, while export text is left
 * unescaped.
 */
package com.calvodex.erp.server.transformers.inmemory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MailboxDisplayNameTransformer implements InMemoryTransformer {

	/**
	 * Returns an HTML string, a plain export string or the original value object, depending on
	 * isForExporting, isLinkNeeded and which lookup finds the address.
	 */
	@Override
	public Object renderCell(Row row, Object value, ReportParams reportObj,
			InMemoryParams inMemoryObj, List<Object> reportResultRow,
			boolean isForExporting, boolean isLinkNeeded) {
		
		// Any exception, such as a missing or non-numeric orgId input, is printed, and the cell
		// keeps whatever value it held at that point.
		try{
		String viewName = null;
		if(row.get("VIEWNAME")!=null){
			viewName = row.get("VIEWNAME").toString();
		}
		Map<String,String> inputValues = reportObj.getInputValues();
		String tempValue = getMailboxDisplayName(value.toString(),inputValues);
		if(tempValue!=null){
			// The first check rebuilds the URL. The identical second check catches a null from
			// constructViewName, which drops the cell to the unlinked branch below.
			if(!isForExporting && isLinkNeeded && viewName!=null){
				viewName = constructViewName(viewName,row,reportObj.getInputValues());
			}
			if(!isForExporting && isLinkNeeded && viewName!=null){
				// ${rowValue} takes the raw cell value before the whole URL is escaped for the
				// href attribute.
				if(viewName.indexOf("${rowValue}")!=-1){
					viewName = viewName.replace("${rowValue}", value.toString());
				}
				// With display name Y and value X, this yields Y followed by a link whose text is
				// (X), wrapped in a padded div.
				StringBuffer tempViewName = new StringBuffer(escapeHtml(tempValue) + " <a class='greenlinktxt' href=\""+escapeHtml(viewName)+"\" target='_self' >("+escapeHtml(value)+")</a>");
				value = tempViewName; 
				value = "<div style=\" padding-left:20px;\">"+value+"</div>";
			}
			else if(!isForExporting && isLinkNeeded){
				// Reached when the row has no VIEWNAME or the URL could not be built, so the name
				// and address show as plain text.
				value = escapeHtml(tempValue) + " ("+escapeHtml(value)+")";
				value = "<div style=\" padding-left:20px;\">"+value+"</div>";
			}
			else if(isForExporting && isLinkNeeded){
				// Export joins name and address unescaped, with no space before the parenthesis;
				// an export without a link request leaves the value unchanged.
				value = tempValue + "("+value.toString()+")";
			}
		}
		else{
			// No mailbox display name was found, so fall back to the recipient map, keyed by the
			// upper-cased address as in getMailboxDisplayName.
			ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(Long.valueOf(Long.parseLong(inputValues.get("orgId"))));
			Map<String, Recipient> recipientMailMap = exchObjMap.getRecipientMailMap();
			Recipient recip = recipientMailMap.get(value.toString().toUpperCase());
			if(isLinkNeeded && !isForExporting){
				if(recip!=null){
					String type = recip.getType();
					// Each of the six known types gets its own icon as a background image; a type
					// outside these six leaves the value unchanged.
					if(type.equalsIgnoreCase("System Object"))
						value = "<div style=\" background:url(images/system-object.gif) no-repeat top left; padding-left:20px;\">"+escapeHtml(value) + " -"+escapeHtml(type)+"</div>";
					else if(type.equalsIgnoreCase("MailUser"))
						value = "<div style=\" background:url(images/mail-user.gif) no-repeat top left; padding-left:20px;\">"+escapeHtml(value) + " -"+escapeHtml(type)+"</div>";
					else if(type.equalsIgnoreCase("Contact"))
						value = "<div style=\" background:url(images/contact.gif) no-repeat top left; padding-left:20px;\">"+escapeHtml(value) + " -"+escapeHtml(type)+"</div>";
					else if(type.equalsIgnoreCase("Group"))
						value = "<div style=\" background:url(images/group.gif) no-repeat top left; padding-left:20px;\">"+escapeHtml(value)  + " -"+escapeHtml(type)+"</div>";
					else if(type.equalsIgnoreCase("Public Store"))
						value = "<div style=\" background:url(images/public-store.gif) no-repeat top left; padding-left:20px;\">"+escapeHtml(value)  + " -"+escapeHtml(type)+"</div>";
					else if(type.equalsIgnoreCase("Public Folder"))
						value = "<div style=\" background:url(images/public-folder.gif) no-repeat top left; padding-left:20px;\">"+escapeHtml(value) + " -"+escapeHtml(type)+"</div>";
				}
				else
					value = "<div style=\" padding-left:20px;\">"+escapeHtml(value)+" </div>";
			}
			else if(isForExporting && recip!=null){
				// Export appends only the type text, and an unknown recipient exports as the bare
				// value.
				value = value  + " -"+recip.getType();
			}
		}
		} catch(Exception e){
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Always rebuilds from the row's VIEWNAME and ignores the argument. Fills ${LINK_REPORT_ID}
	 * from the navigation map and @{name} from the report inputs. Null when the column has no
	 * navigation map row or on an exception, so the cell shows no link.
	 */
	private String constructViewName(String viewName, Row row,
			Map<String, String> inputValues) {
		try
		{
			viewName = row.get("VIEWNAME").toString();
			// ${CV_INDEX} is filled only inside this branch, so a template without
			// ${LINK_REPORT_ID} keeps it as written.
			if(viewName.indexOf("${LINK_REPORT_ID}")!=-1){
				DataObject dataObjectGroupBy = null;                        
	    		SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(new Table("ColumnToReportNavigationMap"));
	    		columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"));
	    		columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "REPORT_ID"));    		
	    		// Matches the row's COLUMN_CONF_ID against ColumnToReportNavigationMap through the
	    		// cached persistence, and only the first matching row is used.
	    		Criteria navigationCriteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"),row.get("COLUMN_CONF_ID"),QueryConstants.EQUAL);
	    		columnToReportNavigationSQ.setCriteria(navigationCriteria);    		
				dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
				Row columnToReportNavigationRow = null;
				if(!dataObjectGroupBy.isEmpty()){
				    columnToReportNavigationRow = dataObjectGroupBy.getFirstRow("ColumnToReportNavigationMap");
				}
				if(columnToReportNavigationRow == null){
					return null;
				}
				String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
				
				viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
				if(viewName.indexOf("${CV_INDEX}")!=-1){
					viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
				}
			}
			// Each pass takes the first remaining @{name}, reads the text up to the next closing
			// brace and replaces every occurrence of that placeholder, so the search can restart
			// from the beginning of the string.
			int atIndex = viewName.indexOf("@{");
			while(atIndex!=-1){
				int lastIndex = viewName.indexOf("}",atIndex);
				String inputName = viewName.substring(atIndex+2, lastIndex);
				// FROM and TO are parsed as Timestamp text and reformatted as yyyy-MM-dd, two
				// spaces, HH:mm; any other name is inserted exactly as the input gives it.
				if(inputName.equals("FROM") || inputName.equals("TO")){					
					String timeZone = inputValues.get("timeZone");
					int offset = 0;
					// "Local" adds the server zone's offset at the input instant.
					// For example, UTC+5:30 adds 19,800,000 ms.
					if("Local".equals(timeZone)) {						
						Calendar cal = Calendar.getInstance();
						cal.setTime(Timestamp.valueOf(inputValues.get(inputName)));
						offset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
					}
					Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
					Date date = new Date( time.getTime() +  offset );        									
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
					String startTime = simpleDateFormat.format(date);
					viewName = viewName.replace("@{"+inputName+"}", startTime);				
				}
				else{
					viewName = viewName.replace("@{"+inputName+"}", inputValues.get(inputName));
				}
				atIndex = viewName.indexOf("@{");
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return viewName;
	}

	/**
	 * Does two lookups: the upper-cased address to a mailbox id, then that id to a display name. A
	 * null result sends renderCell to the recipient fallback.
	 */
	private String getMailboxDisplayName(String emailId,Map<String,String> inputValues) {
		ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(Long.valueOf(Long.parseLong(inputValues.get("orgId"))));
		Map<String, Long> mailboxEmailIdMap = exchObjMap.getMailboxEmailMailboxIdMap();
		Map<Long, String> mailboxIdDisplayName = exchObjMap.getmailboxIdDisplayNameMap();
		String value = mailboxIdDisplayName.get(mailboxEmailIdMap.get(emailId.toUpperCase())); 
		return value;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; a null input
	 * renders as the text null.
	 */
	private static String escapeHtml(Object input) {
		String text = String.valueOf(input);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
