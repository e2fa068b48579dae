/*
 * Decides which messaging services (Exchange Server, Exchange Online, Skype Server) a logged-in
 * user may work with, and builds JSON for the UI. Two methods join ADSActions with
 * ADSRoleVsActions to find which of the three HOME_* actions the user's role grants. They include
 * a service only when its action is granted and the ERPAuthObject holds at least one delegated
 * organization, tenant or forest for it. getServiceName and getServiceId translate between the
 * numeric ids and the service names. getConfiguredOrgDetails reads the auth object from the
 * session and builds a domain-selection header for each service, choosing a current domain for
 * each.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.skype.server.util.SkypeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceUtil {
	
	/**
	 * These ids are used as SERVER_VALUE entries and, as strings, as keys in
	 * getConfiguredServicesDetails. The case labels 1 to 3 in getServiceName must stay in step
	 * with them.
	 */
	public static final Long CUSTOM = 0L;
	public static final Long SERVICE_ID_EXCHNAGE_SERVER = 1L;
	public static final Long SERVICE_ID_EXCHANGE_ONLINE = 2L;
	public static final Long SERVICE_ID_SKYPE_SERVER = 3L;
	
	public static final String CUSTOM_TEXT = "CUSTOM";
	public static final String SERVICE_NAME_EXCHNAGE_SERVER = "EXCHANGE_SERVER";
	public static final String SERVICE_NAME_EXCHANGE_ONLINE = "EXCHANGE_ONLINE";
	public static final String SERVICE_NAME_SKYPE_SERVER = "SKYPE_SERVER";
	public static JSONObject o365reportsByService;
	
	
	/**
	 * Returns a JSONArray with one {SERVER_VALUE, CLIENT_VALUE} entry per permitted service,
	 * always in the order Exchange Server, Exchange Online, Skype Server.
	 */
	public static JSONArray getConfiguredServices(ERPAuthObject authObject) {
		
		JSONArray configuredServices = new JSONArray();
		
		try {
			
			JSONObject delegatedTabs = new JSONObject();
			// Translates each granted action name into the service name, which then becomes a key
			// in delegatedTabs.
			JSONObject actionVsTabDetails = new JSONObject().put("HOME_EXCHANGE_SERVER", "EXCHANGE_SERVER").put("HOME_EXCHANGE_ONLINE", "EXCHANGE_ONLINE").put("HOME_SKYPE_SERVER", "SKYPE_SERVER");
			
			Long adsRoleId = authObject.getADSRoleId();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			Criteria c1 = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), Column.getColumn("ADSRoleVsActions", "ACTION_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("ADSActions", "ADSRoleVsActions", c1, Join.INNER_JOIN);
			query.addJoin(join1);
			
			Criteria c = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), adsRoleId, QueryConstants.EQUAL);		 
			// The IN list limits the rows to the three keys of actionVsTabDetails, so the lookup
			// in the loop always finds a mapping.
			c = c.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), new String[] {"HOME_EXCHANGE_SERVER","HOME_EXCHANGE_ONLINE","HOME_SKYPE_SERVER"}, QueryConstants.IN));
			
			query.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator =  dataObject.getRows("ADSActions");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				delegatedTabs.put(actionVsTabDetails.get(row.get("ACTION_NAME").toString()).toString(), true);
			}
			
			JSONObject service = null;
			// Both conditions must hold. For example, a role that grants HOME_EXCHANGE_ONLINE to a
			// user with no delegated tenants leaves Exchange Online out of the result.
			if(authObject.getDelgatedOrganizations().size() > 0  && delegatedTabs.has(SERVICE_NAME_EXCHNAGE_SERVER)) {
				service = new JSONObject();
				service.put("SERVER_VALUE", SERVICE_ID_EXCHNAGE_SERVER);
				service.put("CLIENT_VALUE", "Exchange Server");
				configuredServices.put(service);
			}
		
			if(authObject.getDelegatedTenants().size() > 0  && delegatedTabs.has(SERVICE_NAME_EXCHANGE_ONLINE)) {
				service = new JSONObject();
				service.put("SERVER_VALUE", SERVICE_ID_EXCHANGE_ONLINE);
				service.put("CLIENT_VALUE", "Exchange Online");
				configuredServices.put(service);
			}
			
			if(authObject.getDelgatedForests().size() > 0  && delegatedTabs.has(SERVICE_NAME_SKYPE_SERVER)) {
				service = new JSONObject();
				service.put("SERVER_VALUE", SERVICE_ID_SKYPE_SERVER);
				service.put("CLIENT_VALUE", "Skype Server");
				configuredServices.put(service);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return configuredServices;
	}
	
	/**
	 * Uses the same permission check as getConfiguredServices, but maps the id strings "1", "2"
	 * and "3" to the auth object's delegated detail arrays for each permitted service.
	 */
	public static JSONObject getConfiguredServicesDetails(ERPAuthObject authObject) {

		JSONObject configuredOrgDetails = new JSONObject();
		try {
			JSONObject delegatedTabs = new JSONObject();
			JSONObject actionVsTabDetails = new JSONObject().put("HOME_EXCHANGE_SERVER", "EXCHANGE_SERVER").put("HOME_EXCHANGE_ONLINE", "EXCHANGE_ONLINE").put("HOME_SKYPE_SERVER", "SKYPE_SERVER");
			
			Long adsRoleId = authObject.getADSRoleId();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			Criteria c1 = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), Column.getColumn("ADSRoleVsActions", "ACTION_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("ADSActions", "ADSRoleVsActions", c1, Join.INNER_JOIN);
			query.addJoin(join1);
			
			Criteria c = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), adsRoleId, QueryConstants.EQUAL);		
			c = c.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), new String[] {"HOME_EXCHANGE_SERVER","HOME_EXCHANGE_ONLINE","HOME_SKYPE_SERVER"}, QueryConstants.IN));
			
			query.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator =  dataObject.getRows("ADSActions");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				delegatedTabs.put(actionVsTabDetails.get(row.get("ACTION_NAME").toString()).toString(), true);
			}
			
			if(authObject.getDelgatedOrganizations().size() > 0  && delegatedTabs.has(SERVICE_NAME_EXCHNAGE_SERVER)) {
				configuredOrgDetails.put(SERVICE_ID_EXCHNAGE_SERVER.toString(), authObject.getDelegatedOrganizationsDetails());
			}
		
			if(authObject.getDelegatedTenants().size() > 0 && delegatedTabs.has(SERVICE_NAME_EXCHANGE_ONLINE)) {
				configuredOrgDetails.put(SERVICE_ID_EXCHANGE_ONLINE.toString(), authObject.getDelegatedTenantsDetails());
			}
			
			if(authObject.getDelgatedForests().size() > 0 && delegatedTabs.has(SERVICE_NAME_SKYPE_SERVER)) {
				configuredOrgDetails.put(SERVICE_ID_SKYPE_SERVER.toString(), authObject.getDelegatedForestsDetails());
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return configuredOrgDetails;
	}
	
	/**
	 * Maps 1, 2 and 3 to service names; any other id returns null.
	 */
	public static String getServiceName(int serviceId) {
		switch (serviceId) {
			case 1:
				return SERVICE_NAME_EXCHNAGE_SERVER;
			case 2:
				return SERVICE_NAME_EXCHANGE_ONLINE;
			case 3:
				return SERVICE_NAME_SKYPE_SERVER;
			default:
				return null;
		}
	}
	
	/**
	 * Unknown names return null. A null argument makes the String switch throw
	 * NullPointerException.
	 */
	public static Long getServiceId(String service) {
		switch (service) {
		case SERVICE_NAME_EXCHNAGE_SERVER:
			return SERVICE_ID_EXCHNAGE_SERVER;
		case SERVICE_NAME_EXCHANGE_ONLINE:
			return SERVICE_ID_EXCHANGE_ONLINE;
		case SERVICE_NAME_SKYPE_SERVER:
			return SERVICE_ID_SKYPE_SERVER;
		default:
			return null;
		}
	}
	
	/**
	 * Builds an object with keys SKYPE_SERVER, EXCHANGE_ONLINE and EXCHANGE_SERVER. Each holds a
	 * component and data with a label, currentDomain and domainList. Unlike the two methods above,
	 * it checks no role actions and builds all three sections.
	 */
	public static JSONObject getConfiguredOrgDetails(HttpServletRequest request) {
		JSONObject lhsHeader = new JSONObject();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			JSONArray forestDetails = null;
			int size = 0;
			
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");	

			// authorize skype server forest
			ArrayList delegatedForests = authObject.getDelgatedForests();
			// Restricts the forest lookup to the ids delegated to this user.
			Criteria criteria = new Criteria(Column.getColumn("SkypeForest", "FOREST_ID"), delegatedForests.toArray(), QueryConstants.IN);
			forestDetails = SkypeUtil.getForestDetails(criteria);
			size = forestDetails.length();
			JSONObject data = new JSONObject();
			data.put("label", rb.getString("erp.home.layout.header.select_forest"));

			JSONArray domainList = new JSONArray();
			Long currentDomain = null;
			for (int i = 0; i < size; i++) {
				JSONObject domain = new JSONObject();
				JSONObject jsonObj = forestDetails.getJSONObject(i);
				long orgId = (long) jsonObj.get("FOREST_ID");
				String orgName = (String) jsonObj.get("FOREST_NAME");
				
				// The current domain is the first forest, unless one is marked IS_DEFAULT. For
				// forests A(1) and B(2, default), step 0 picks 1 and step 1 switches to 2. If
				// several are marked default, the last one wins.
				if(jsonObj.has("IS_DEFAULT") && jsonObj.getBoolean("IS_DEFAULT")) {
					data.put("currentDomain",orgId);
					currentDomain = orgId;
				}
				 if(currentDomain == null) {
					currentDomain = orgId;
					data.put("currentDomain",orgId);
				 }
				domain.put("CLIENT_VALUE", orgName);
				domain.put("SERVER_VALUE", orgId);
				domainList.put(domain);
			}
			data.put("domainList", domainList);
			
			JSONObject header = new JSONObject();
			header.put("component", "domain-selection");
			header.put("data", data);
			lhsHeader.put("SKYPE_SERVER", header);
			
			JSONArray delegatedTenantDetails = authObject.getDelegatedTenantsDetails();
			// get default tenant
			Long accId = Office365Handler.getDefaultAccountId();
			
			JSONObject  o365lhsHeader = new JSONObject();
			JSONObject lhsHeaderData = new JSONObject();
			Long currentDomainO365 = null;
			// Follows the same rule for tenants: the first entry, unless one matches the default
			// Office 365 account id. equals only matches when SERVER_VALUE holds a Long.
			if(delegatedTenantDetails != null) {
			for (int i = 0; i < delegatedTenantDetails.length(); i++) {
				JSONObject accnt = delegatedTenantDetails.getJSONObject(i);
				if(accId != null && accId.equals(accnt.get("SERVER_VALUE"))) {
					currentDomainO365 = (Long)accnt.get("SERVER_VALUE");
					lhsHeaderData.put("currentDomain", accnt.get("SERVER_VALUE"));
				}
				 if(currentDomainO365 == null) {
					currentDomainO365 = (Long)accnt.get("SERVER_VALUE");
					lhsHeaderData.put("currentDomain", accnt.get("SERVER_VALUE"));
				 }
			}
		}
		
			// Unlike the other sections, the auth object's tenant array is placed into the header
			// as it is.
			lhsHeaderData.put("domainList", delegatedTenantDetails);
			lhsHeaderData.put("label", rb.getString("erp.home.layout.header.select_tenant"));
			o365lhsHeader.put("data", lhsHeaderData);
			o365lhsHeader.put("component", "domain-selection");
			lhsHeader.put("EXCHANGE_ONLINE", o365lhsHeader);
			
			//authorise exchange server organization
			Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
			
			ArrayList delegatedOrg = authObject.getDelgatedOrganizations();
			List<Map<String, Object>> orgList = OrgSettingsUtil.getDelegatedOrgDetails(loginId);
			size = Integer.valueOf(orgList.size());
			data = new JSONObject();
			data.put("label", rb.getString("erp.home.layout.header.select_oranization"));

			domainList = new JSONArray();
			Long currentDomainExchange = null;
			for (int i = 0; i < size; i++) {
				JSONObject domain = new JSONObject();
				Map orgMap = orgList.get(i);
				long orgId = (long) orgMap.get("OrgId");
				
				// contains receives a boxed Long, so only organizations whose Long id is in the
				// delegated list are listed. Their current domain is chosen by the same
				// first-or-IsDefault rule.
				if(delegatedOrg.contains(orgId)) {
					String orgDisplayName = (String) orgMap.get("DisplayName");
					if((Boolean) orgMap.get("IsDefault")) {
						data.put("currentDomain",orgId);
						currentDomainExchange = orgId;
					}
					 if(currentDomainExchange == null) {
						currentDomainExchange = orgId;
						data.put("currentDomain",orgId);
					 }
					domain.put("CLIENT_VALUE", orgDisplayName);
					domain.put("SERVER_VALUE", orgId);
					domainList.put(domain);
				}
			}
			data.put("domainList", domainList);
			// Only the Exchange Server header carries updateGlobalOrg.
			data.put("updateGlobalOrg", true);
			header = new JSONObject();
			header.put("component", "domain-selection");
			header.put("data", data);
			lhsHeader.put("EXCHANGE_SERVER", header); 
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lhsHeader;
	}
}
