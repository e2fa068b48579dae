/*
 * Turns audit data into alert records and alert emails, and removes old alert records.
 * updateAlerts finds the enabled alert profiles tied to one audit profile and account, and builds
 * each profile's report query. It drops rows that already have an alert message and reads the
 * remaining matches in pages of 1000. Each matched row becomes an O365AlertMessages row whose text
 * is the profile's template with %COLUMN_NAME% placeholders filled in. When email alerting is set,
 * the row also becomes an HTML mail handed to AlertMailer. deleteOldAlerts deletes alert messages
 * older than each account's configured number of days.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Replaces the five characters & < > " ' with HTML entities and copies every other character
	 * unchanged, e.g. Tom & <b> becomes Tom &amp; &lt;b&gt;. A null text throws
	 * NullPointerException at text.length().
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}


	/**
	 * auditProps must hold PROFILE_ID. NEXT_START_TIME, when present together with an event date
	 * column, limits both the new data and the exclusion window to that moment onward. Exceptions
	 * are caught and printed at three levels: per page, per alert profile, and for the whole call.
	 * So a failing page or profile does not stop the ones after it.
	 */
	public static void updateAlerts(JSONObject auditProps) throws Exception {
		try {

			Long profileId = auditProps.getLong("PROFILE_ID");
			// The default account id applies when O365_ACCOUNT_ID is missing, and the criteria
			// below use accountId.
			Long accountId = auditProps.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());

			// Only enabled alert profiles of this audit profile and account are selected; an empty
			// result is just logged.
			Criteria auditCrit = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
			auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, QueryConstants.EQUAL));
			auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), ProfileHandler.ALERT_PROFILE, QueryConstants.EQUAL));
			auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			DataObject profiles = CommonUtil.getPersistence().get("O365ReportProfiles", auditCrit);

			if (profiles.isEmpty()) {
				logger.log(Level.INFO, "No Alert Enabled for audit" +profileId );
			} else {

				Iterator<Row> it =profiles.getRows("O365ReportProfiles");
				while (it.hasNext()) {
					// One RelationalAPI per alert profile; a connection is taken and closed again
					// for each page below.
					RelationalAPI relAPI = RelationalAPI.getInstance();
					try {

						Row r=it.next();
						Long reportProfileId=(Long) r.get("REPORT_PROFILE_ID");

						// After ProfileHandler.getProfileDetails, this object is read for
						// COLUMN_DETAILS, COLUMN_INDEX_MAP, BASE_TABLE, KEY_COLUMN and the
						// optional EVENT_DATE_COLUMN, TARGET_COLUMN and CALLER_COLUMN. The
						// delegated domains depend on the profile row's CREATED_BY user.
						JSONObject profileDetails = new JSONObject();
						profileDetails.put("REPORT_PROFILE_ID", reportProfileId);
						profileDetails.put("PROFILE_ID", profileId);
						profileDetails.put("ALL_COLUMNS", true);
						profileDetails.put("INCLUDE_HIDDEN_COLUMNS", true);
						profileDetails.put("DELEGATED_DOMAINS",TechnicianUserHandler.getDelegatedDomainIds((Long)r.get("CREATED_BY"), Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT")));
						ProfileHandler.getProfileDetails(profileDetails);
						SelectQuery profileQuery = ProfileQueryConstructor.getProfileQuery(profileDetails);


						Criteria profileCriteria = ProfileQueryConstructor.getProfileCriteria(profileDetails);

						JSONArray columns =profileDetails.getJSONArray("COLUMN_DETAILS");
						JSONObject indexMap=profileDetails.getJSONObject("COLUMN_INDEX_MAP");
						List<String> tables=new ArrayList<>();
						tables.add("O365ReportProfiles");
						tables.add("O365AlertProfileSettings");


						// Reloads this profile row joined with its O365AlertProfileSettings row.
						// The first settings row is copied column by column into alertSetting,
						// which then supplies the templates, severity and email options.
						Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
						c=c.and(new Criteria(Column.getColumn("O365ReportProfiles","PROFILE_TYPE"),2L,QueryConstants.EQUAL));
						c=c.and(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));


						JSONObject alertSetting=new JSONObject();
						DataObject profileActions = CommonUtil.getPersistence().get(tables, c);
						Row settingRow=profileActions.getFirstRow("O365AlertProfileSettings");

						for(String key:settingRow.getColumns())
						{
							alertSetting.put(key, settingRow.get(key));
						}
						// The event date column is found through COLUMN_INDEX_MAP into
						// COLUMN_DETAILS, and its alias falls back to the column name. The same
						// alias later reads CREATION_TIME from the result set. Without this column
						// there is no time window, and sorting uses the key column.
						Column eventColumn=null;
						if(profileDetails.has("EVENT_DATE_COLUMN"))
						{
							JSONObject column=columns.getJSONObject(indexMap.getInt(profileDetails.getString("EVENT_DATE_COLUMN")));
							eventColumn=Column.getColumn(column.getString("TABLE_NAME"), column.getString("COLUMN_NAME"),column.optString("COLUMN_ALIAS",column.getString("COLUMN_NAME")));
						}

						// Subquery of OBJECT_IDs already alerted for this report profile and
						// account. The NOT IN below drops those objects from the data query, so a
						// rerun does not alert twice on the same object. With a time window, only
						// messages created at or after NEXT_START_TIME count.
						SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
						Criteria subQeuryCriteria=new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), profileDetails.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
						subQeuryCriteria=subQeuryCriteria.and(new Criteria(Column.getColumn("O365AlertMessages", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
						if(auditProps.has("NEXT_START_TIME") && eventColumn!=null)
						{
							subQeuryCriteria=subQeuryCriteria.and(new Criteria(Column.getColumn("O365AlertMessages", "CREATION_TIME"), new Date(auditProps.getLong("NEXT_START_TIME")),QueryConstants.GREATER_EQUAL));

						}

						subQuery.setCriteria(subQeuryCriteria);
						subQuery.addSelectColumn(Column.getColumn("O365AlertMessages","OBJECT_ID"));
						DerivedColumn dc = new DerivedColumn("ALERT_OBJECTS",subQuery);

						profileCriteria=profileCriteria.and(new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), profileDetails.getString("KEY_COLUMN")),dc,QueryConstants.NOT_IN));

						// New data must be strictly after NEXT_START_TIME on the event column: an
						// event at exactly that instant is left out, one a millisecond later is
						// kept.
						Criteria dataCriteria=new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL);

						if(auditProps.has("NEXT_START_TIME") && eventColumn!=null)
						{
							dataCriteria = dataCriteria.and(new Criteria(eventColumn, new Date(auditProps.getLong("NEXT_START_TIME")),QueryConstants.GREATER_THAN));

							profileCriteria =profileCriteria!=null?profileCriteria.and(dataCriteria):dataCriteria;
						}
						// The account filter is ANDed onto the profile criteria on every path,
						// limiting the data to this account.
						Criteria accountCrit = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

						if (accountCrit != null) {
							profileCriteria = profileCriteria != null ? profileCriteria.and(accountCrit) : accountCrit;
						}

						if (profileCriteria != null) {

							profileQuery.setCriteria(profileCriteria);
						}

						// Newest first: descending on the event column, or on the key column when
						// there is none.
						SortColumn sort =null;

						if(eventColumn!=null) {
							sort= new SortColumn(eventColumn, false);
						}
						else
						{
							sort = new SortColumn(Column.getColumn(profileDetails.getString("BASE_TABLE"), profileDetails.getString("KEY_COLUMN")), false);
						}
						// Values of COLUMN_TYPE 3 are formatted with this default admin user's
						// formatter before substitution.
						SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(RoleHandler.getDefaultAdminUserId());

						profileQuery.addSortColumn(sort);

						int totalCount;
						totalCount = DBUtil.getQueryResultCount(profileQuery);

						// Pages hold 1000 rows. maxPageNav is totalCount/1000 rounded up:
						// 0 gives 0 and the loop is skipped, 500 gives 1,
						// 2500 gives 3.
						int recPerPage=1000 ,pageNav=1,startCount=1,maxPageNav = (totalCount + recPerPage - 1) / recPerPage;
						ADSResourceBundle rb = I18N.getInstance().getBundle();

						while (pageNav <= maxPageNav) {
							if (pageNav == -1 || pageNav>maxPageNav ) {
								if (totalCount % recPerPage == 0) {
									pageNav = maxPageNav;
								} else {
									pageNav = maxPageNav + 1;
								}
							}
							// Range start is 1-based: page 1 starts at row 1, page 2 at 1001, page
							// 3 at 2001, each reading up to 1000 rows.
							startCount = totalCount != 0 ? 1 + ((recPerPage * pageNav) - recPerPage) : 0;
							startCount = startCount < 0 ? 0 : startCount;
							profileQuery.setRange(new Range(startCount, recPerPage));
							pageNav++;
							DataSet ds = null;
							Connection connection = null;

							// Alert rows and mails are collected per page and only stored and
							// queued after the whole page is read, so an exception mid-page stores
							// nothing from that page.
							DataObject alertObject = new WritableDataObject();
							ArrayList<JSONObject> mails = new ArrayList<JSONObject>();
							try {
								connection = relAPI.getConnection();
								ds = relAPI.executeQuery(profileQuery, connection);


								while (ds.next()) {
									JSONObject msg = new JSONObject();
									// Each row starts from a fresh copy of the template. A
									// placeholder %NAME% is replaced only when that column's value
									// is non-null, and a column whose COLUMN_TYPE is -1 replaces
									// it with an empty string. Matcher.quoteReplacement keeps $
									// and \ literal, so a value a$1 stays a$1. Values here are not
									// HTML-escaped.
									String alertMsgReport = alertSetting.getString("ALERT_MESSAGE");
									Row alertRow = new Row("O365AlertMessages");
									for (int k = 0; k < columns.length(); k++) {
										JSONObject columnDetails = columns.getJSONObject(k);
										String valueString="";
										// The column matching KEY_COLUMN becomes OBJECT_ID, the
										// value the NOT IN subquery checks on later runs.
										if (columnDetails.getString("COLUMN_NAME").equalsIgnoreCase(profileDetails.getString("KEY_COLUMN"))) {
											alertRow.set("OBJECT_ID", ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))));
										}
										if (columnDetails.getString("COLUMN_NAME").equalsIgnoreCase("O365_ACCOUNT_ID")) {
											alertRow.set("O365_ACCOUNT_ID", ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))));
										}
										if (ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))) != null) {
											if (columnDetails.optLong("COLUMN_TYPE") != -1) {
												Object value;
												if (columnDetails.optLong("COLUMN_TYPE") == 3) {
													value = sdf.format(ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))));
												} else {
													value = ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME")));
												}
												valueString=value.toString();
											}
											alertMsgReport = alertMsgReport.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%", Matcher.quoteReplacement(valueString));
										}

									}
									if (profileDetails.has("TARGET_COLUMN")) {
										alertRow.set("TARGET", ds.getValue(profileDetails.getString("TARGET_COLUMN")));
									}
									if (profileDetails.has("CALLER_COLUMN")) {
										alertRow.set("CALLER", ds.getValue(profileDetails.getString("CALLER_COLUMN")));
									}
									alertRow.set("ALERT_MESSAGE", alertMsgReport);
									alertRow.set("REPORT_PROFILE_ID",Long.valueOf(reportProfileId));
									alertRow.set("SEVERITY", alertSetting.get("SEVERITY"));

									if(eventColumn!=null)
									{
										// CREATION_TIME is the event time from the data, and the
										// subquery window and deleteOldAlerts both compare against
										// it.
										alertRow.set("CREATION_TIME", ds.getValue(eventColumn.getColumnAlias()));
									}
									alertObject.addRow(alertRow);


									// The mail copy is HTML. Every substituted value passes
									// through escapeHtml, and with INCLUDE_EVENT_DETAILS each
									// non-null column adds a table row labelled by its
									// resource-bundle display name.
									if (alertSetting.optBoolean("EMAIL_ALERT")) {
										String alertMsg = alertSetting.getString("ALERT_EMAIL_MESSAGE");
										Boolean includeDetails=alertSetting.optBoolean("INCLUDE_EVENT_DETAILS");
										String completedetails="";
										for (int k = 0; k < columns.length(); k++) {
											JSONObject columnDetails = columns.getJSONObject(k);
											if (columnDetails.optLong("COLUMN_TYPE") != -1 && ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME")))!=null) {
												alertMsg = alertMsg.replaceAll("%" + columnDetails.getString("COLUMN_NAME") + "%", Matcher.quoteReplacement(escapeHtml(ds.getValue(columnDetails.optString("COLUMN_ALIAS", columnDetails.getString("COLUMN_NAME"))).toString())));
												if(includeDetails){
													completedetails=completedetails+" <tr><td style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\">"+rb.getString(columnDetails.getString("COLUMN_DISPLAY_NAME"))+" </td><td>"+escapeHtml(ds.getValue(columnDetails.optString("COLUMN_ALIAS",columnDetails.getString("COLUMN_NAME"))).toString())+"</td></tr>";
												}
											}
										}
										if(completedetails!="")
										{
											completedetails="<table style=\"width:100%;border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;\" border=\"1\" border=\"1\"><tr><th style=\"border:0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Column Name</th><th style=\"border: 0px 1px solid black;border-collapse:collapse;padding:15px;text-align:left;border-spacing:0px;color:white;font-weight:400;background-color:#424f56;border-bottom:0 solid #fff;\">Value</th></tr>"+completedetails+"</table>";
											alertMsg=alertMsg+" "+completedetails;
										}
										StringBuffer messagebuff=new StringBuffer();
										messagebuff.append("<!DOCTYPE html><html lang=\"en\"><head>\t<meta charset=\"UTF-8\">\t<title>Password</title>\t</head><body style=\"font-family: &quot;Open Sans&quot;,Helvetica Neue,Helvetica,Arial,sans-serif;\">");
										messagebuff.append("<br>"+alertMsg+"<br>");
										messagebuff.append("</body></html>");
										msg.put("MESSAGE_BODY", messagebuff.toString());
										msg.put("TO_ADDRESSES", alertSetting.getString("ALERT_MAIL_ID"));
										msg.put("SUBJECT", alertSetting.getString("ALERT_SUBJECT"));
										// Severity maps to mail priority: 3 gives 1, 2 gives 3,
										// any other value gives 5.
										if(alertSetting.opt("SEVERITY").equals(3L))
											msg.put("MAIL_PRIORITY",Long.valueOf(1));
										else if(alertSetting.opt("SEVERITY").equals(2L))
											msg.put("MAIL_PRIORITY",Long.valueOf(3));
										else
											msg.put("MAIL_PRIORITY",Long.valueOf(5));
										msg.put("HTML_FORMAT", true);
										mails.add(msg);
									}
								}
								// The page's rows are added in one persistence call before its
								// mails are queued, so if storing fails no mail for that page is
								// queued.
								CommonUtil.getPersistence().add(alertObject);
								if (alertSetting.optBoolean("EMAIL_ALERT")) {
									if (mails.size() > 0) {
										AlertMailer.addToQueue(mails);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								DBUtil.safeClose(connection, ds);
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Handles each account whose configuration row has DELETE_OLD_ALERTS true and a non-null
	 * ALERT_THRESHOLD. For such an account it deletes O365AlertMessages with CREATION_TIME earlier
	 * than now minus that many days. The configuration table is read once for all accounts.
	 */
	public static void deleteOldAlerts() throws Exception {
		JSONArray accounts = Office365Handler.getAccounts();
		DataObject dobj=CommonUtil.getPersistence().get("O365AuditConfiguration", (Criteria)null);
		for(int i= 0; i<accounts.length();i++)
		{
			Long accountId=accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
			Criteria c=new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId,QueryConstants.EQUAL);
			// An account with no configuration row gives null here and is skipped, so later
			// accounts are still processed.
			Row r=dobj.getRow("O365AuditConfiguration", c);
			if(r!=null && r.get("DELETE_OLD_ALERTS")!=null && (Boolean)r.get("DELETE_OLD_ALERTS"))
			{
				Long threshold = (Long)r.get("ALERT_THRESHOLD");
				// The Long threshold is narrowed to int for Calendar.add; a null threshold skips
				// deletion for that account.
				Integer period= threshold != null ? threshold.intValue() : null;
				if(period!=null)
				{
					DeleteQuery dQ = new DeleteQueryImpl("O365AlertMessages");
					Criteria crit=new Criteria(Column.getColumn("O365AlertMessages", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
					java.util.Date now = new java.util.Date();
					Calendar cal = new GregorianCalendar();
					cal.setTime(now);
					// Subtracting days rolls across month and year bounds. A threshold of 7 gives
					// the same time of day seven days back, and rows before that moment are
					// deleted.
					cal.add(Calendar.DAY_OF_MONTH, -period);
					java.util.Date thresholdDate = cal.getTime();

					crit=crit.and(new Criteria(Column.getColumn("O365AlertMessages", "CREATION_TIME"), thresholdDate, QueryConstants.LESS_THAN));
					dQ.setCriteria(crit);
					CommonUtil.getPersistence().delete(dQ);
				}
			}
		}
	}

}
