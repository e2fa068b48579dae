/*
 * Holds the shared string constants for technician handling: top-level keys for technician
 * records, sync module names and centralised-technician operation names. It also has three nested
 * holders: request parameter names and values, sync detail keys, and API status keys with error
 * codes. Callers match or look up by these exact strings. Changing a value therefore changes what
 * gets matched elsewhere, not just a label.
 */
package com.calvodex.erp.server.technician;

/** 
 * TechnicianConstants.java  
 * Contains all the constants use for technician purpose
 *
 */

public class TechnicianConstants 
{
	/**
	 * The remaining top-level keys in this group are plain uppercase strings, each equal to its
	 * own constant name.
	 */
	public static final String TECHNICIAN_DELEGATED_ROLES = "ADSTechnicianDelegatedRoles";
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String USER_ID = "USER_ID";
	public static final String NAME = "NAME";
	public static final String DELEGATED_DOMAIN_ROLES="DELEGATED_DOMAIN_ROLES";
	
	 /**
	  * Sync module names. TECHNICIAN_SYNC_MODULE and TECHNICIAN_STATUS_SYNC hold the same string
	  * "TechnicianSync", so code that compares a module name cannot tell them apart.
	  */
	 public static final String TECHNICIAN_SYNC_MODULE = "TechnicianSync";
	 public static final String TECHNICIAN_ROLE_SYNC_MODULE = "TechnicianRoleSync";
	 public static final String TECHNICIAN_DELEGATION_SYNC_MODULE = "DelegationSync";
	 public static final String TECHNICIAN_DELEGATION_SYNC_OMP_TENANT_SYNC = "OMPADAPTenantSync";
	 public static final String TECHNICIAN_DELEGATION_SYNC_ERP_TENANT_SYNC = "TenantSync";
	 public static final String TECHNICIAN_DELEGATION_SYNC_ERP_FOREST_SYNC = "ForestSync";
	 public static final String TECHNICIAN_DELEGATION_SYNC_ERP_ORG_SYNC = "OrganizationSync";
	 public static final String TECHNICIAN_STATUS_SYNC = "TechnicianSync";
	 
	 /**
	  * Operation and feature keys for centralised technicians. Each value equals its constant name
	  * except CENTRALISED_TECHNICIAN_FEATURE, whose value is "CENTRALISED_TECHNICIAN_MANAGEMENT".
	  */
	 public static final String ENABLE_DISABLE_CENTRALISED_TECHNICIAN = "ENABLE_DISABLE_CENTRALISED_TECHNICIAN";
	 public static final String DELETE_CENTRALISED_TECHNICIAN = "DELETE_CENTRALISED_TECHNICIAN";
	 public static final String ADD_CENTRALISED_TECHNICIAN = "ADD_CENTRALISED_TECHNICIAN";
	 public static final String UPDATE_CENTRALISED_TECHNICIAN = "UPDATE_CENTRALISED_TECHNICIAN";
	 public static final String CENTRALISED_TECHNICIAN_IMPL = "CENTRALISED_TECHNICIAN_IMPL";
	 public static final String CENTRALISED_TECHNICIAN_FEATURE = "CENTRALISED_TECHNICIAN_MANAGEMENT";
	 /**
	  * NO_DESCRIPTION and LIMITED_ROLE_NAME hold display or role-name text rather than key names,
	  * so their values differ from their constant names.
	  */
	 public static final String NO_DESCRIPTION = "No Description";
	 public static final String ACTIVE = "ACTIVE";
	 public static final String OPERATOR = "OPERATOR";
	 public static final String IS_ALL_DELEGATION_SELECTED = "IS_ALL_DELEGATION_SELECTED";
	 public static final String LIMITED_ROLE_NAME = "Log360User";
	
	 /**
	  * Request parameter names and values. Most use camelCase, but PASSWORD, EMAIL_ID, DESCRIPTION
	  * and SELECTED_ROLES are uppercase, so lookups must match that case. DOMAIN_NAME here is
	  * "domainName" and NAME is "name", unlike the outer "DOMAIN_NAME" and "NAME".
	  */
	 public static class RequestConstants{
		 public static final String USERLIST = "userList";
		 public static final String USERDETAILS = "userDetails";	
		 public static final String DOMAIN_NAME = "domainName";	
		 public static final String TECHNICIAN_DOMAIN_NAME = "technicianDomainName";	
		 public static final String ROLES = "roles";	
		 public static final String DELEGATIONS = "delegations";	
		 public static final String DELEGATIONIDS = "delegationIDs";	
		 public static final String ROLEIDS = "roleIDs";	
		 public static final String DELEGATION_VS_ROLE_MAPPING = "mapping";	
		 public static final String DELEGATION_NAME = "delegationName";	
		 public static final String PARAMS = "params";	
		 public static final String PASSWORD = "PASSWORD";
		 public static final String EMAIL_ID = "EMAIL_ID";
		 public static final String DESCRIPTION = "DESCRIPTION";
		 public static final String SELECTED_ROLES = "SELECTED_ROLES";
		 public static final String PRODUCT_DELEGATIONS = "productDelegations";	
		 public static final String ACTION = "action";	
		 public static final String ENABLE = "enable";	
		 public static final String LOCALE = "locale";	
		 public static final String DOMAIN = "Domain";	
		 public static final String NAME = "name";	
		 public static final String EMAILID = "emailId";
		 public static final String DELEGATED_ROLE_NAMES = "delegatedRoleNames";
		 public static final String USER_NAME = "userName";
		 public static final String SUCCESS = "success";
		 public static final String FAILURE = "failure";
		 public static final String FAILED = "FAILED";
		 public static final String OPERATION = "OPERATION";
		 /**
		  * Operation values. MODIFY_OPERATION holds "UPDATE", not "MODIFY", so comparisons must
		  * use the constant rather than its name.
		  */
		 public static final String ADD_OPERATION = "ADD";
		 public static final String MODIFY_OPERATION = "UPDATE";
		 public static final String DELETE_OPERATION = "DELETE";
		 public static final String FAILED_USER_DATA ="failedUserDetails";
		 public static final String FAILED_PRODUCTS_LIST ="failedProductList";
		 public static final String PRODUCT_ID="PRODUCT_ID";
		 public static final String PRODUCT_NAME="PRODUCT_NAME";
		 public static final String FAILED_USER_VS_PRODUCT_DETAILS="details";
		 
		 public static final String STATUS_MSG_DETAILED = "STATUS_MSG_DETAILED";
	
		 public static final String PRODUCT_AUTHENTICATION ="PRODUCT_AUTHENTICATION";
		 public static final String AD_AUTHENTICATION ="AD_AUTHENTICATION";
		 public static final String DOMAIN_ID ="DOMAIN_ID";
		 public static final String AUTH_TYPE ="AUTH_TYPE";
			
		 public static final String IS_ERROR ="IS_ERROR";
		 public static final String ERROR_MSG ="ERROR_MSG";
	 }
	 
	 /**
	  * Keys for sync payloads. NAME has the same value as the outer NAME, while DOMAINNAME has no
	  * underscore, unlike the outer DOMAIN_NAME.
	  */
	 public static class SyncConstants
	 {
		 public static final String ROLE_DETAILS = "RoleDetails";
		 public static final String DELEGATION_DETAILS = "DelegationDetails";
		 public static final String IS_PRODUCT_USER = "IS_PRODUCT_USER";
		 public static final String TECHNICIAN_STATUS = "TECHNICIAN_STATUS";
		 public static final String NAME = "NAME";
		 public static final String DOMAINNAME = "DOMAINNAME";
		
	 }
	 
	 /**
	  * Keys and values for API status results. ERROR_MESSAGE maps to the key string "MESSAGE", not
	  * "ERROR_MESSAGE".
	  */
	 public static class APIStatusConstants
	 {

		 public static final String STATUS = "STATUS";
		 public static final String SUCCESS = "SUCCESS";
		 public static final String FAILURE = "FAILURE";
		 public static final String ERROR_MESSAGE = "MESSAGE";
		 public static final String ERROR = "ERROR";
		 public static final String ERROR_CODE = "ERROR_CODE";

		 /**
		  * Distinct string codes for API error cases. Callers compare them as whole strings, so
		  * each value must stay unique.
		  */
		 public static final String DUPLICATE_USER = "HDT001";
		 public static final String USER_NOT_AUTHORISED = "HDTOO2";
		 public static final String UNKNOWN_ERROR = "HDT003";
		 public static final String UNSUPPORTED_MULTI_ROLE_DELEGATION = "HDT004";
		 public static final String DOMAIN_NOT_AVAILABLE = "HDT005";
		 public static final String LICENSE_EXEEDED = "HDT006";
		 public static final String CUSTOM_ERROR = "HDT007";

	 }

}
