/*
 * Struts dispatch actions behind Office 365 license management: listing accounts, listing an
 * account's users, and marking users as managed or unmanaged from a JSON selection or from an
 * uploaded CSV of user principal names. Both update paths first store LICENSE_MANAGED = "true" for
 * the account through ProductHandler and then delegate per-user changes to ManageLicenseHandler.
 * Replies are JSON strings written to the response; updates answer with sSTATUS holding a
 * localized message or eSTATUS holding a resource key or exception text. Each action returns
 * findForward(null), so the written JSON is the whole reply.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManageLicense extends DispatchAction {
	
	public ManageLicense() {}
	
	public ActionForward getAccountsDetails(ActionMapping mapping, ActionForm actform, HttpServletRequest request, HttpServletResponse response) {		
		
		try {
			// On an exception the stack trace is printed and no body is written.
			JSONObject dataModel = ManageLicenseHandler.getAccountsDetails();
			
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mapping.findForward(null);
	}
	
	public ActionForward getAccountUsers(ActionMapping mapping, ActionForm actform, HttpServletRequest request, HttpServletResponse response) throws Exception {		
		JSONObject userDetails = null;
		
		try {
			// REQUEST_DETAILS must hold O365_ACCOUNT_ID as a number or numeric string; otherwise
			// getLong throws, the catch prints it, and nothing is written.
			JSONObject reqDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
		
			userDetails = ManageLicenseHandler.getAccountUsers(reqDetails.getLong("O365_ACCOUNT_ID"), reqDetails);
			
			// The user object is still returned without USERS, with an eSTATUS key added so the
			// client can show a no-mailbox message.
			if (!userDetails.has("USERS")) {
				userDetails.put("eSTATUS", "o365.admin.licensemgmt.o365.no_mailbox_found");
			}
			
			CommonUtil.setResponseText(response, userDetails.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mapping.findForward(null);
	}
	
	public ActionForward updateUserStatus(ActionMapping mapping, ActionForm actform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		
		try {
			JSONObject params = new JSONObject(request.getParameter("PARAMS"));
			
			Long accountId = params.getLong("O365_ACCOUNT_ID");
			// The account is flagged as license-managed before any user change, so the flag stays
			// set even if a later step throws.
			ProductHandler.setParam("LICENSE_MANAGED", accountId, null, "true");
			// ACTION defaults to an empty string so the equals checks below cannot meet a null.
			String action = params.has("ACTION") ? params.getString("ACTION") : "";
			String statusMessage = "";
			
			if (params.has("UN_SELECTED_USERS")) {
				JSONArray unselectedUsers = params.getJSONArray("UN_SELECTED_USERS");
				
				// Unselected users are updated with false before selected users are updated with
				// true.
				ManageLicenseHandler.updateUsersStatus(accountId, unselectedUsers, params, false);
				
				statusMessage = "o365.admin.licensemgmt.o365.successfully_managed_the_account";
			}
			// The else-if chain hangs off this check, so MANAGE_ALL and UNMANAGE_ALL are looked at
			// only when SELECTED_USERS is absent; for example, UN_SELECTED_USERS with ACTION
			// MANAGE_ALL runs both the unselected update and manageAllUsers.
			if (params.has("SELECTED_USERS")) {
				JSONArray selectedUsers = params.getJSONArray("SELECTED_USERS");
				
				ManageLicenseHandler.updateUsersStatus(accountId, selectedUsers, params, true);
				
				statusMessage = "o365.admin.licensemgmt.o365.successfully_managed_the_account";
			}
			else if (action.equals("MANAGE_ALL")) {
				ManageLicenseHandler.manageAllUsers(accountId, params);
				
				statusMessage = "o365.admin.licensemgmt.o365.successfully_managed_the_account";
			}
			else if (action.equals("UNMANAGE_ALL")) {
				ManageLicenseHandler.unmanageAllUsers(accountId);
				
				statusMessage = "o365.admin.licensemgmt.o365.successfully_unmanaged_the_account";
			}
			
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String accountName = Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
			// The message is resolved with the account name, read back from Office365Handler, as
			// its single argument.
			status.put("sSTATUS", rb.handleGetObject(statusMessage, new String[]{accountName}));
		}
		catch(Exception e) {
			// Unlike the other replies, this error carries raw exception text rather than a
			// resource key.
			status.put("eSTATUS", e.getMessage() != null ? e.getMessage() : e.toString());
		}
		
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward manageCSVUsers(ActionMapping mapping, ActionForm actform, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject status = new JSONObject();
			
			FormFile browsedFile = (FormFile) ((DynaActionForm)actform).get("UPLOADED_FILE");
			// A missing or non-numeric CSV_ACCOUNT_ID throws here, before the inner try, so the
			// outer catch prints it and no body is written.
			Long accountId = Long.parseLong(request.getParameter("CSV_ACCOUNT_ID"));
			ProductHandler.setParam("LICENSE_MANAGED", accountId, null, "true");
			
			// The first row is the header, cells are trimmed, blank lines are skipped, a literal
			// "null" cell reads as Java null, and header lookup ignores case, so a column titled
			// USERPRINCIPALNAME still matches below.
			CSVFormat format = CSVFormat.RFC4180.withFirstRecordAsHeader().withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);
			BufferedReader br = null;
			CSVParser parser = null;
			
			try {
				// A zero-byte upload gives csv_empty without opening a reader.
				if (browsedFile.getFileSize() != 0) {
					br = new BufferedReader(new InputStreamReader(browsedFile.getInputStream()));
					parser = new CSVParser(br, format);
					
					boolean hasUpn = false;
					Set<String> headers = parser.getHeaderMap().keySet();
					
					for (String header: headers) {
						if (header.equalsIgnoreCase("userPrincipalName")) {
							hasUpn = true;
							break;
						}
					}
					
					if (hasUpn) {
						Iterator<CSVRecord> it = parser.iterator();
						JSONArray upns = new JSONArray();
						
						while (it.hasNext()) {
							CSVRecord rec = it.next();
							String upn = rec.get("userPrincipalName");
							
							// The null check is needed because "null" cells become null; blank or
							// invalid addresses are dropped without error.
							if (upn != null && !upn.isEmpty() && StrUtil.isValidEmailID(upn)) {
								upns.put(upn.trim());
							}
						}
						
						if (upns.length() > 0) {
							// Only a case-insensitive "true" manages users; a missing or other
							// value unmanages them.
							boolean manage = Boolean.parseBoolean(request.getParameter("CSV_MANAGE"));
							
							// An empty params object is passed, since the CSV path carries no
							// further options.
							ManageLicenseHandler.updateUsersStatus(accountId, upns, new JSONObject(), manage);
							
							ADSResourceBundle rb = I18N.getInstance().getBundle();
							// The account name comes from the ACCOUNT_NAME request parameter, not
							// from a lookup by account id.
							status.put("sSTATUS", rb.handleGetObject("o365.admin.licensemgmt.o365.successfully_managed_the_account", new String[]{request.getParameter("ACCOUNT_NAME")}));
						}
						else {
							status.put("eSTATUS", "o365.admin.manage_license.csv_no_valid_inputs");
						}
					}
					else {
						status.put("eSTATUS", "o365.admin.manage_license.csv_upn_error");
					}
				}
				else {
					status.put("eSTATUS", "o365.admin.manage_license.csv_empty");
				}
			}
			catch(Exception e) {
				status.put("eSTATUS", e.getMessage() != null ? e.getMessage() : e.toString());
			}
			finally {
		        // The reader and parser are closed even when parsing throws; the parser is closed
		        // only if still open.
		        if(br != null) {
		        	br.close();
		        }
		        if(parser != null && !parser.isClosed()) {
		        	parser.close();
		        }
			}
			
			CommonUtil.setResponseText(response, status.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mapping.findForward(null);
	}
}
