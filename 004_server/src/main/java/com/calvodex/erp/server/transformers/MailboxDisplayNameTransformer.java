/*
 * Renders a mailbox e-mail cell for in-memory reports, replacing the address with the mailbox
 * display name or the recipient type. renderCell first resolves the display name through the
 * organisation's cached Exchange maps. When a name exists it builds escaped HTML, optionally a
 * link whose URL comes from constructViewName, or plain export text. Otherwise it falls back to
 * the recipient map to add a type icon or suffix. constructViewName fills placeholders in the
 * row's VIEWNAME template from a navigation-map query, the row itself and the report input values;
 * exceptions in either method are printed and the value built so far is returned.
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
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MailboxDisplayNameTransformer implements InMemoryTransformer {
	public Object renderCell(Row eachRow, Object value, ReportParams reportParams, InMemoryParams inMemParam,
			List<Object> reportList, boolean isExport, boolean isFileExport) {
		try {
			String viewName = null;
			if (eachRow.get("VIEWNAME") != null) {
				viewName = eachRow.get("VIEWNAME").toString();
			}
			final Map<String, String> inputValues = reportParams.getInputValues();
			// value must be non-null: a null value throws here, and through the catch it comes
			// back as null.
			String tempValue = getMailboxDisplayName(value.toString(), inputValues);
			if (tempValue != null) {
				// The flag pair selects the output. isExport false with isFileExport true gives
				// HTML, which is a link when the row has a VIEWNAME. Both true give unescaped
				// "Name(address)" with no space. isFileExport false leaves the value unchanged.
				if (isExport == false && isFileExport == true && viewName != null) {
					viewName = constructViewName(viewName, eachRow, reportParams.getInputValues());
					// ${rowValue} is filled only after constructViewName, so the cell's own
					// address becomes part of the link; every occurrence is replaced.
					if (viewName.indexOf("${rowValue}") != -1) {
						viewName = viewName.replace("${rowValue}", value.toString());
					}
					// Display name, URL and address each go through CommonUtil.htmlEscape
					// separately before being joined into the anchor.
					StringBuffer tempViewName = new StringBuffer(CommonUtil.htmlEscape(tempValue) + " <a class='greenlinktxt' href=\""
							+ CommonUtil.htmlEscape(viewName) + "\" target='_self' >(" + CommonUtil.htmlEscape(value.toString()) + ")</a>");
					value = tempViewName;

					value = "<div style=\" padding-left:20px;\">" + value + "</div>";
				} else if (isExport == false && isFileExport == true) {
					value = (CommonUtil.htmlEscape(tempValue) + " (" + CommonUtil.htmlEscape(value.toString()) + ")");
					value = "<div style=\" padding-left:20px;\">" + value + "</div>";

				} else if (isExport == true && isFileExport == true) {
					value = (tempValue + "(" + value.toString() + ")");
				}
			} else {
				// No display name was found, so the address is looked up in the recipient map by
				// its upper-cased form.
				ExchangeObjMaps exchObjMap = EmpUtil.getInstance()
						.getExchangeObjMaps(Long.valueOf(Long.parseLong(inputValues.get("orgId"))));
				Map<String, Recipient> recipientMailMap = exchObjMap.getRecipientMailMap();
				Recipient recip = recipientMailMap.get(value.toString().toUpperCase());
				if (isFileExport == true && isExport == false) {
					if (recip != null) {
						String type = recip.getType();
						String escapedValue = CommonUtil.htmlEscape(value.toString());
						String escapedType = CommonUtil.htmlEscape(type);
						// Each of the six listed types gets its own icon as the div background. A
						// recipient of any other type leaves value as the raw, unwrapped address.
						if (type.equalsIgnoreCase("System Object")) {
							value = "<div style=\" background:url(images/system-object.gif) no-repeat top left; padding-left:20px;\">"
									+ escapedValue + " -" + escapedType + "</div>";
						} else if (type.equalsIgnoreCase("MailUser")) {
							value = "<div style=\" background:url(images/mail-user.gif) no-repeat top left; padding-left:20px;\">"
									+ escapedValue + " -" + escapedType + "</div>";
						} else if (type.equalsIgnoreCase("Contact")) {
							value = "<div style=\" background:url(images/contact.gif) no-repeat top left; padding-left:20px;\">"
									+ escapedValue + " -" + escapedType + "</div>";
						} else if (type.equalsIgnoreCase("Group")) {
							value = "<div style=\" background:url(images/group.gif) no-repeat top left; padding-left:20px;\">"
									+ escapedValue + " -" + escapedType + "</div>";
						} else if (type.equalsIgnoreCase("Public Store")) {
							value = "<div style=\" background:url(images/public-store.gif) no-repeat top left; padding-left:20px;\">"
									+ escapedValue + " -" + escapedType + "</div>";
						} else if (type.equalsIgnoreCase("Public Folder")) {
							value = "<div style=\" background:url(images/public-folder.gif) no-repeat top left; padding-left:20px;\">"
									+ escapedValue + " -" + escapedType + "</div>";
						}
					} else {
						// An address missing from the recipient map is shown escaped, with the
						// same 20px indent but no icon.
						value = "<div style=\" padding-left:20px;\">" + CommonUtil.htmlEscape(value.toString()) + " </div>";
					}
				} else if (isExport == true && recip != null) {
					value = value + " -" + recip.getType();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * The viewName argument is overwritten by the row's VIEWNAME at once, so the argument only
	 * matters if reading the row fails.
	 */
	private String constructViewName(String viewName, Row eachRow, Map<String, String> inputValues) {
		try {
			viewName = eachRow.get("VIEWNAME").toString();

			// ${LINK_REPORT_ID} is resolved from ColumnToReportNavigationMap by the row's
			// COLUMN_CONF_ID through the cached persistence. ${CV_INDEX} is substituted only
			// inside this branch, so it is left as is when the template has no link report id.
			if (viewName.indexOf("${LINK_REPORT_ID}") != -1) {
				DataObject dataObjectGroupBy = null;
				SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(Table.getTable("ColumnToReportNavigationMap"));
				columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"));
				columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "REPORT_ID"));
				Criteria navigationCriteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), eachRow.get("COLUMN_CONF_ID"), QueryConstants.EQUAL);

				columnToReportNavigationSQ.setCriteria(navigationCriteria);
				dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
				Row columnToReportNavigationRow = null;
				if (!dataObjectGroupBy.isEmpty()) {
					columnToReportNavigationRow = dataObjectGroupBy.getFirstRow("ColumnToReportNavigationMap");
				}

				// The first matching navigation row supplies the report id, which replaces every
				// ${LINK_REPORT_ID}.
				String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
				viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
				if (viewName.indexOf("${CV_INDEX}") != -1) {
					viewName = viewName.replace("${CV_INDEX}", eachRow.get("CV_INDEX").toString());
				}
			}
			// Each @{NAME} token is replaced by the report input value of that name. The search
			// restarts from the beginning because replace removes every copy of a token at once.
			int atIndex = viewName.indexOf("@{");
			while (atIndex != -1) {
				int lastIndex = viewName.indexOf("}", atIndex);
				String inputName = viewName.substring(atIndex + 2, lastIndex);
				// FROM and TO hold timestamps. They are shifted by the zone offset, added to the
				// epoch milliseconds, and rewritten as "yyyy-MM-dd  HH:mm" with two spaces between
				// date and time.
				if (inputName.equals("FROM") || inputName.equals("TO")) {
					String timeZone = inputValues.get("timeZone");
					int offset = TimeUtil.getOffset(timeZone);
					Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
					Date date = new Date(time.getTime() + offset);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
					String startTime = simpleDateFormat.format(date);
					viewName = viewName.replace("@{" + inputName + "}", startTime);
				} else {
					viewName = viewName.replace("@{" + inputName + "}", inputValues.get(inputName));
				}

				atIndex = viewName.indexOf("@{");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewName;
	}

	/**
	 * Maps the upper-cased address to a mailbox id, then the mailbox id to a display name, both
	 * from the organisation's cached maps. Returns null when no display name is mapped.
	 */
	private String getMailboxDisplayName(String emailId, Map<String, String> inputValues) {
		ExchangeObjMaps exchObjMap = EmpUtil.getInstance()
				.getExchangeObjMaps(Long.valueOf(Long.parseLong(inputValues.get("orgId"))));
		Map<String, Long> mailboxEmailIdMap = exchObjMap.getMailboxEmailMailboxIdMap();
		Map<Long, String> mailboxIdDisplayName = exchObjMap.getmailboxIdDisplayNameMap();
		String value = mailboxIdDisplayName.get(mailboxEmailIdMap.get(emailId.toUpperCase()));
		return value;
	}
}
