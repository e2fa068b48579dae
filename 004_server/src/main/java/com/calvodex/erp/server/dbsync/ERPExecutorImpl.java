/*
 * Applies one synced row, chosen by its MODULE_NAME, either here or through the inherited row
 * executor. Domain configuration and technician rows become Properties via getDetails, which
 * renames columns through getColumnName, and are handled here without reaching the parent.
 * Favourite-category rows are enriched by constructCategory and then passed on, as is every other
 * module. Any exception is logged and its message returned in place of "success".
 */
package com.calvodex.erp.server.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ERPExecutorImpl extends ExecutorImpl
{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Returns "success" after a row handled here, the parent's result otherwise, or the exception
	 * message; a missing MODULE_NAME leaves moduleName null, so the first comparison throws and
	 * lands in the catch.
	 */
	@Override
	public String  execute(JSONObject jsonRow) 
	{ 
		String result = "success";
		try
		{
			String moduleName = jsonRow.optString("MODULE_NAME", null);
            int operation = jsonRow.getInt("OPERATION"); 
			if(moduleName.equalsIgnoreCase("ADSMyFavCategory"))
			{
				jsonRow = constructCategory(jsonRow);
			}	
			if(moduleName.equals("DomainConfiguration")) {
				Properties domainSettings = getDetails(jsonRow);
				
				// Operation values other than 1 and 2 store nothing, yet still return success.
				if (operation == 1 || operation == 2) {
					
					if(domainSettings.getProperty("DOMAIN_CONTROLLER_LIST") != null) {
						
						// Splits on commas with any surrounding spaces, so "dc1 , dc2,dc3" yields
						// [dc1, dc2, dc3].
						ArrayList<String> list = new ArrayList<>(Arrays.asList(domainSettings.getProperty("DOMAIN_CONTROLLER_LIST").split("\\s*,\\s*")));
						// The key now holds a list rather than a String, so Properties.getProperty
						// on it returns null from here on; readers must use get.
						domainSettings.put("DOMAIN_CONTROLLER_LIST", list);
						
						// Only operation 1 syncs the organisation; operation 2 just updates the
						// domain details.
						if (operation == 1) {
							OrgSettingsUtil.syncOrg(domainSettings, list);
						}
					}
					
					ADSDomainHandler.addDomainDetails(domainSettings, new boolean[] {false});
				}
				return result;
			}
			else if(moduleName.equals("HDTechnicianSync")) {
				Properties params = getDetails(jsonRow);
				handleUserModule(params, operation);
				return result;
			}
			return super.execute(jsonRow);
		}
		catch (Exception e) 
		{
			result = e.getMessage();
			out.log(Level.INFO, "Unable to Execute Row - Reason : " + result);
			return result;
		}
	}

	// Maps synced column names to the local domain settings keys; unknown names pass through unchanged
	public static String getColumnName(String columnName) {
		String[] adsColumn = { "DomainFlatName", "DomainName", "DomainFunctionalLevel", "IsDefaultDomain", "DomainDNSName", "DomainDN", "UserName", "IsAuthRequired", "Password", "DCList" };
		String[] actualColumn = { "DOMAIN_FLAT_NAME", "DOMAIN_NAME", "DOMAIN_FUNCTIONAL_LEVEL", "IS_DEFAULT_DOMAIN", "DOMAIN_DNS_NAME", "DEFAULT_NAMING_CONTEXT", "USER_DISTINGUISHED_NAME", "IS_AUTHENTICATION_REQUIRED", "PASSWORD", "DOMAIN_CONTROLLER_LIST" };
		// Matching ignores case, so "dcList" and "DCLIST" both become DOMAIN_CONTROLLER_LIST.
		for (int i = 0; i < adsColumn.length; i++) {
			if (adsColumn[i].equalsIgnoreCase(columnName)) {
				return actualColumn[i];
			}
		}
		return columnName;
	}

	// Appends the domain flat and DNS name columns for non-product users
	private JSONObject constructCategory(JSONObject jsonRow) throws Exception
	{
		String is_product_user="false";
		JSONObject json=new JSONObject();
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		for(int i = 0 ; i < jsonColumns.length() ; i++) 
		{ 
			JSONObject jsonColumn = jsonColumns.getJSONObject(i); 
			json.put(jsonColumn.getString("NAME"), jsonColumn.get("VALUE")); 
			if(jsonColumn.optString("NAME", null).equals("IS_PRODUCT_USER")) 
			{ 
				is_product_user = jsonColumn.optString("VALUE", null); 
			} 
			if(jsonColumn.optString("NAME", null).equals("DOMAIN_NAME")) 
			{ 
				// Replaces the collected map with the looked-up domain details, so columns read
				// before DOMAIN_NAME are dropped; only the two domain keys are read from json
				// afterwards.
				json = DomainUtil.getDomainDetails(jsonColumn.optString("VALUE", null)); 
			} 
		}
		// Anything other than the exact string "false", including "FALSE", counts as a product
		// user and adds no columns.
		if(is_product_user.equals("false")) 
		{
			JSONObject jsonDom = new JSONObject();			
			jsonDom.put("NAME", "DOMAIN_FLAT_NAME"); 
			jsonDom.put("VALUE", json.optString("DOMAIN_FLAT_NAME", null)); 
			jsonDom.put("ORIGINAL_VALUE", json.optString("DOMAIN_FLAT_NAME", null)); 
			jsonColumns.put(jsonDom);
			jsonDom = new JSONObject(); 
			jsonDom.put("NAME", "DOMAIN_DNS_NAME"); 
			jsonDom.put("VALUE", json.optString("DOMAIN_DNS_NAME", null)); 
			jsonDom.put("ORIGINAL_VALUE", json.optString("DOMAIN_DNS_NAME", null)); 
			jsonColumns.put(jsonDom);
		} 
		jsonRow.put("COLUMNS", jsonColumns); 
		return jsonRow;
	}
	
	private Properties getDetails(JSONObject row) throws Exception {
		Properties properties = new Properties();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			// A column without VALUE is stored as an empty string, and a repeated name keeps its
			// last value.
			properties.put(getColumnName(column.getString("NAME")), column.optString("VALUE", ""));
		}
		return properties;
	}
	
	private void handleUserModule(Properties params, int operation) throws Exception {
		 // Operations other than 1 are ignored.
		 if (operation == 1) {
			 
			 // DOMAINNAME matches the column map and arrives as DOMAIN_NAME; NAME arrives under its synced name.
			 String domainName = params.getProperty("DOMAIN_NAME");
			 String loginName = params.getProperty("NAME");
			 // Users are created with the fixed password "-" and the role "Operator".
			 String password = "-";
			 try {
				 UserHandler.addUser(loginName, password, domainName, "Operator", "");
			 } catch (Exception e) {
				 // The failure is only logged, so execute still reports success for this row.
				 out.log(Level.INFO, "Exception whlile Adding User {0} - {1} : {2}", new Object[]{loginName, domainName, e});
			 }
		 }
	}
}
