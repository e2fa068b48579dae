/*
 * Renders an e-mail address cell as a mailbox display name or, failing that, as a recipient with
 * its type. The address is first resolved through two per-organisation maps from ExchangeObjMaps:
 * upper-cased address to mailbox ID, then ID to display name. A hit is shown as name plus address,
 * linked to another report when navigation is on and the row has a VIEWNAME template, which
 * constructViewName fills in. A miss looks the address up in the recipient map and marks it with
 * an icon per recipient type. Any exception is printed, and the value as it stood is returned.
 */
package com.calvodex.erp.server.transformers;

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

	public Object renderCell(Row row, Object columnValue, ReportParams repObj, InMemoryParams inMemoryObj, List<Object> reportResultRow, boolean isForExport, boolean isReportNavigationNeeded) {
		try {
			String viewName = null;
			if (row.get("VIEWNAME") != null) {
				viewName = row.get("VIEWNAME").toString();
			}
			Map<String, String> inputValues = repObj.getInputValues();
			// A null cell throws here, so the catch returns null.
			String tempValue = getMailboxDisplayName(columnValue.toString(), inputValues);
			if (tempValue != null) {
				// Three output forms exist: screen with a link template, screen without one giving
				// "name (address)", and export with navigation giving "name(address)" with no
				// space. Export without navigation leaves the bare address.
				if (!isForExport && isReportNavigationNeeded && viewName != null) {
					// constructViewName rereads VIEWNAME from the row, so the string passed in
					// only decides whether this branch runs.
					viewName = constructViewName(viewName, row, repObj.getInputValues());
					if (viewName.indexOf("${rowValue}") != -1) {
						// ${rowValue} gets the raw address. The whole URL, the name and the
						// address text are HTML-escaped when the anchor is built.
						viewName = viewName.replace("${rowValue}", columnValue.toString());
					}
					StringBuffer tempViewName = new StringBuffer(CommonUtil.htmlEscape(tempValue) + " <a class='greenlinktxt' href=\"" + CommonUtil.htmlEscape(viewName) + "\" target='_self' >(" + CommonUtil.htmlEscape(columnValue.toString()) + ")</a>");
					columnValue = tempViewName;
					columnValue = "<div style=\" padding-left:20px;\">"+columnValue+"</div>";
				} else if (!isForExport && isReportNavigationNeeded) {
					columnValue = CommonUtil.htmlEscape(tempValue) + " (" + CommonUtil.htmlEscape(columnValue.toString()) + ")";
					columnValue = "<div style=\" padding-left:20px;\">"+columnValue+"</div>";
				} else if (isForExport && isReportNavigationNeeded) {
					columnValue = tempValue + "(" + columnValue.toString() + ")";
				}
			}else{
				ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(Long.valueOf(Long.parseLong(inputValues.get("orgId"))));
				Map<String, Recipient> recipientMailMap = exchObjMap.getRecipientMailMap();
				// Recipient keys are upper-case addresses, so the address is upper-cased before
				// the lookup.
				Recipient recip = recipientMailMap.get(columnValue.toString().toUpperCase());
				if(isReportNavigationNeeded && !isForExport){
					String htmlValue = CommonUtil.htmlEscape(columnValue.toString());
					if(recip != null){
						String type = recip.getType();
						// Six type names get an icon. A recipient of any other type leaves the
						// cell as the original value.
						if (type.equalsIgnoreCase("System Object")) {
							columnValue = "<div style=\" background:url(images/system-object.gif) no-repeat top left; padding-left:20px;\">"+htmlValue+" -"+type+"</div>";
						} else if (type.equalsIgnoreCase("MailUser")) {
							columnValue = "<div style=\" background:url(images/mail-user.gif) no-repeat top left; padding-left:20px;\">"+htmlValue+" -"+type+"</div>";
						} else if (type.equalsIgnoreCase("Contact")) {
							columnValue = "<div style=\" background:url(images/contact.gif) no-repeat top left; padding-left:20px;\">"+htmlValue+" -"+type+"</div>";
						} else if (type.equalsIgnoreCase("Group")) {
							columnValue = "<div style=\" background:url(images/group.gif) no-repeat top left; padding-left:20px;\">"+htmlValue+" -"+type+"</div>";
						} else if (type.equalsIgnoreCase("Public Store")) {
							columnValue = "<div style=\" background:url(images/public-store.gif) no-repeat top left; padding-left:20px;\">"+htmlValue+" -"+type+"</div>";
						} else if (type.equalsIgnoreCase("Public Folder")) {
							columnValue = "<div style=\" background:url(images/public-folder.gif) no-repeat top left; padding-left:20px;\">"+htmlValue+" -"+type+"</div>";
						}
					}else{
						columnValue = "<div style=\" padding-left:20px;\">"+htmlValue+" </div>";
					}
				}else if(isForExport && recip != null){
					// Export appends " -" and the type, so an address of type Group becomes
					// "address -Group".
					columnValue = columnValue+" -"+recip.getType();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnValue;
	}

	/**
	 * To construct the viewName for generating the report link.
	 */
	private String constructViewName(String viewName, Row row, Map<String, String> inputValues) {
		try {
			// Placeholders are filled in a fixed order: ${LINK_REPORT_ID} from the
			// ColumnToReportNavigationMap row whose COLUMN_CONF_ID matches this column, then
			// ${CV_INDEX} from the row, then each @{name} from inputValues.
			viewName = row.get("VIEWNAME").toString();
			if (viewName.indexOf("${LINK_REPORT_ID}") != -1) {
				DataObject dataObjectGroupBy = null;
				SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(new Table("ColumnToReportNavigationMap"));
				columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"));
				columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "REPORT_ID"));
				Criteria navigationCriteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), row.get("COLUMN_CONF_ID"), QueryConstants.EQUAL);
				columnToReportNavigationSQ.setCriteria(navigationCriteria);
				// If no mapping row exists, the row below stays null, the REPORT_ID read throws,
				// and the catch returns the template as rewritten so far.
				dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
				Row columnToReportNavigationRow = null;
				if (!dataObjectGroupBy.isEmpty()) {
					columnToReportNavigationRow = dataObjectGroupBy.getFirstRow("ColumnToReportNavigationMap");
				}
				String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
				viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
				if (viewName.indexOf("${CV_INDEX}") != -1) {
					viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
				}
			}
			int atIndex = viewName.indexOf("@{");
			int lastIndex = 0;
			// Each pass replaces every occurrence of the found placeholder and rescans from the
			// start. A missing closing brace makes substring throw into the catch.
			while (atIndex != -1) {
				lastIndex = viewName.indexOf("}", atIndex);
				String inputName = viewName.substring(atIndex + 2, lastIndex);
				if (inputName.equals("FROM") || inputName.equals("TO")) {
					String timeZone = inputValues.get("timeZone");
					int offset = 0;
					// For timeZone "Local" the JVM's zone and DST offsets are added, so a +5:30
					// zone shifts the stored time 5 h 30 min later. Any other zone leaves the time
					// unchanged.
					if (timeZone.equals("Local")) {
						Calendar cal = Calendar.getInstance();
						offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
					}
					Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
					Date date = new Date(time.getTime() + offset);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
					String startTime = simpleDateFormat.format(date);
					viewName = viewName.replace("@{" + inputName + "}", startTime);
				} else {
					// String.replace throws on a null value, so an input name absent from
					// inputValues stops the substitution.
					viewName = viewName.replace("@{" + inputName + "}", inputValues.get(inputName));
				}
				atIndex = viewName.indexOf("@{");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewName;
	}
	private String getMailboxDisplayName(String emailId, Map<String, String> inputValues) {
		ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(Long.valueOf(Long.parseLong(inputValues.get("orgId"))));
		Map<String, Long> mailboxEmailIdMap = exchObjMap.getMailboxEmailMailboxIdMap();
		Map<Long, String> mailboxIdDisplayName = exchObjMap.getmailboxIdDisplayNameMap();
		// A null result, from an unknown address or a mailbox with no display name, sends
		// renderCell to its recipient branch.
		String value = mailboxIdDisplayName.get(mailboxEmailIdMap.get(emailId.toUpperCase()));
		return value;
	}	
}
