/*
 * Turns decoded security-descriptor entries (hashtables keyed Trustee, AceType, AceFlags,
 * AccessMask and ObjectType) into localized display rows for audit reports. compareACLs decodes
 * the old and new descriptor strings through DefaultGatheringUtil, diffs their SACL and DACL lists
 * and writes a count summary back into the caller's table. getACLList instead lists every entry of
 * an already decoded table as added. Both build each row through getACLTable, which resolves the
 * trustee and fills the permission, type, applies-to and inherited columns from the helper methods
 * below.
 */
package com.calvodex.erp.server.util;

import com.calvodex.erp.server.audit.schema.Attribute;
import com.calvodex.erp.server.audit.schema.PropertySet;
import com.calvodex.erp.server.audit.schema.SchemaAPI;
import com.calvodex.erp.server.audit.schema.SchemaClass;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class UserAttributeUtil {

	/**
	 * Loaded once at class initialization and shared by every method, so all labels come from one
	 * bundle.
	 */
	private static ResourceBundle rb = ResourceBundleMgr.getInstance()
			.getBundle();

	private static final Long FILE_ALL_ACCESS = 0x1f01ffL;

	/** ACE flag constants for Directory Service */
	/**
	 * Indicates that this DACL inherits to sub-objects of the owning object
	 * even if the permissions are different.
	 */
	public static final int ADS_ACEFLAG_INHERIT_ACE = 0x2;

	/**
	 * Prevents the ACE generated from this ACE to contain the OI and CI
	 * inheritance flag thus preventing further inheritance along the tree.
	 */
	public static final int ADS_ACEFLAG_NO_PROPAGATE_INHERIT_ACE = 0x4;

	/**
	 * Inheritance flag that specifies that the object does not propagate the
	 * permissions to the owning object.
	 */
	public static final int ADS_ACEFLAG_INHERIT_ONLY_ACE = 0x8;

	/**
	 * Indicates that an ACE was inherited. The system sets this bit when it
	 * propagates an inherited ACE to a child object.
	 */
	public static final int ADS_ACEFLAG_INHERITED_ACE = 0x10;

	/**
	 * Mask of all valid inheritance flags.
	 */
	public static final int ADS_ACEFLAG_VALID_INHERIT_FLAGS = 0x1F;

	/**
	 * For system audit ACEs, generates audit messages for successful accesses.
	 */
	public static final int ADS_ACEFLAG_SUCCESSFUL_ACCESS = 0x40;

	/**
	 * For system audit ACEs, generates audit messages for failed accesses.
	 */
	public static final int ADS_ACEFLAG_FAILED_ACCESS = 0x80;

	/** AceType type constants */
	public static final int ACCESS_ALLOWED_ACE_TYPE = 0x0;
	public static final int ACCESS_DENIED_ACE_TYPE = 0x1;
	public static final int SYSTEM_AUDIT_ACE_TYPE = 0x2;
	public static final int SYSTEM_ALARM_ACE_TYPE = 0x3;
	public static final int ACCESS_ALLOWED_COMPOUND_ACE_TYPE = 0x4;
	public static final int ACCESS_ALLOWED_OBJECT_ACE_TYPE = 0x5;
	public static final int ACCESS_DENIED_OBJECT_ACE_TYPE = 0x6;
	public static final int SYSTEM_AUDIT_OBJECT_ACE_TYPE = 0x7;
	public static final int SYSTEM_ALARM_OBJECT_ACE_TYPE = 0x8;

	/**
	 * getFileAceTypeString tests the audit bits under these names, while the applies-to and
	 * inherited helpers use the ADS_ names for the same bit values.
	 */
	public static final int OBJECT_INHERIT_ACE = 0x1;
	public static final int CONTAINER_INHERIT_ACE = 0x2;
	public static final int NO_PROPAGATE_INHERIT_ACE = 0x4;
	public static final int INHERIT_ONLY_ACE = 0x8;
	public static final int INHERITED_ACE = 0x10;
	public static final int VALID_INHERIT_FLAGS = 0x1F;
	public static final int SUCCESSFUL_ACCESS_ACE_FLAG = 0x40;
	public static final int FAILED_ACCESS_ACE_FLAG = 0x80;

	/**
	 * Allow and deny types ignore aceFlag; only audit types read its bits, e.g. 0xC0 gives All,
	 * 0x40 Success, 0x80 Failure and 0x00 the unknown-SACL label. Alarm and compound types get the
	 * unknown-DACL label. A null aceType fails on unboxing.
	 */
	public static String getFileAceTypeString(Integer aceType, Integer aceFlag) {
		String sacl = null;
		if (aceType == UserAttributeUtil.ACCESS_ALLOWED_ACE_TYPE
				|| aceType == UserAttributeUtil.ACCESS_ALLOWED_OBJECT_ACE_TYPE) {
			sacl = rb.getString("erp.DelegationConstants.Allow");
		} else if (aceType == UserAttributeUtil.ACCESS_DENIED_ACE_TYPE
				|| aceType == UserAttributeUtil.ACCESS_DENIED_OBJECT_ACE_TYPE) {
			sacl = rb.getString("erp.DelegationConstants.Deny");
		} else if (aceType == UserAttributeUtil.SYSTEM_AUDIT_ACE_TYPE
				|| aceType == UserAttributeUtil.SYSTEM_AUDIT_OBJECT_ACE_TYPE) {
			if (((aceFlag & UserAttributeUtil.SUCCESSFUL_ACCESS_ACE_FLAG) == UserAttributeUtil.SUCCESSFUL_ACCESS_ACE_FLAG)
					&& ((aceFlag & UserAttributeUtil.FAILED_ACCESS_ACE_FLAG) == UserAttributeUtil.FAILED_ACCESS_ACE_FLAG)) {
				sacl = rb.getString("erp.DelegationConstants.All");
			} else if ((aceFlag & UserAttributeUtil.SUCCESSFUL_ACCESS_ACE_FLAG) == UserAttributeUtil.SUCCESSFUL_ACCESS_ACE_FLAG) {
				sacl = rb.getString("erp.audit.Success");
			} else if ((aceFlag & UserAttributeUtil.FAILED_ACCESS_ACE_FLAG) == UserAttributeUtil.FAILED_ACCESS_ACE_FLAG) {
				sacl = rb.getString("erp.audit.Failure");
			} else {
				sacl = rb.getString("erp.DelegationConstants.Unknown_sacl_type");
			}
		} else {
			sacl = rb.getString("erp.DelegationConstants.Unknown_dacl_type");
		}
		return sacl;
	}

	/**
	 * SACL rows come first, each tagged "SACL" in its ACL column, then DACL rows; all are labelled
	 * added. A null table yields an empty list, and any exception is printed and the rows built so
	 * far are returned.
	 */
	public static ArrayList getACLList(Hashtable aclTable, String objectType) {
		ArrayList aclList = new ArrayList();
		try {
			if (aclTable != null) {
				ArrayList saclList = (ArrayList) aclTable.get("Sacl");
				ArrayList daclList = (ArrayList) aclTable.get("Dacl");

				if (saclList != null) {
					for (Object saclObject : saclList) {
						Hashtable saclTable = (Hashtable) saclObject;
						Hashtable saclhashTable = getACLTable(
								rb.getString("erp.audit.ace.added"), saclTable, objectType);
						saclhashTable.put("ACL", "SACL");
						aclList.add(saclhashTable);
					}
				}
				if (daclList != null) {
					for (Object daclObject : daclList) {
						Hashtable daclTable = (Hashtable) daclObject;
						Hashtable daclhashTable = getACLTable(
								rb.getString("erp.audit.ace.added"), daclTable, objectType);
						daclhashTable.put("ACL", "DACL");
						aclList.add(daclhashTable);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return aclList;
	}
	
	public static ArrayList compareACLs(Hashtable toDumpValues, String objectType) {
		ArrayList aclList = new ArrayList();
		String[] acls = { "Sacl" , "Dacl"};
		// Values missing from the map, empty, or "-" count as no descriptor, which leaves the
		// matching ACL table empty.
		String oldVal = (String)toDumpValues.get("ATTRIBUTES_OLD_VALUE");
		String newVal = (String)toDumpValues.get("ATTRIBUTES_NEW_VALUE");
		Long domainId = (Long)toDumpValues.get("DOMAIN_ID");
		Hashtable oldACLTable = new Hashtable();
		Hashtable newACLTable = new Hashtable();
		
		if(oldVal != null && ! oldVal.equals("") && ! oldVal.equals("-"))
		{
			oldACLTable = DefaultGatheringUtil.getSecurityDescFromSD(domainId, oldVal);
		}
		if(newVal != null && ! newVal.equals("") && ! newVal.equals("-"))
		{
			newACLTable = DefaultGatheringUtil.getSecurityDescFromSD(domainId, newVal);
		}
		int addedCount = 0, removedCount = 0;
		for(int j=0; j<2; j++)
		{
			// getSecurityDescFromSD's result is checked for null here, so a descriptor that fails
			// to decode behaves like an absent one.
			ArrayList originalAcl = (oldACLTable != null) ? (ArrayList)oldACLTable.get(acls[j]) : null;
			ArrayList newAcl = (newACLTable != null) ? (ArrayList)newACLTable.get(acls[j]) : null;
			
			// An ACL missing on both sides adds no rows and no counts.
			if(originalAcl == null && newAcl == null) continue;
			
			if(originalAcl == null)
			{
				addedCount += newAcl.size();
				for (int i = 0; i < newAcl.size(); i++) {
					Hashtable<String, Object> aceTable = (Hashtable) newAcl.get(i);					
					aclList.add(getACLTable(rb.getString("erp.audit.ace.added"), aceTable, objectType));
				}
			}
			else
			{
				if(newAcl == null)
				{
					removedCount += originalAcl.size();
					for (int i = 0; i < originalAcl.size(); i++) {
						Hashtable<String, Object> aceTable = (Hashtable) originalAcl.get(i);					
						aclList.add(getACLTable(rb.getString("erp.audit.ace.removed"), aceTable, objectType));
					}
				}
				else
				{
					// contains relies on Hashtable equality, so an entry matches only if every key
					// and value is equal; order changes alone produce no rows. Example: old [A,B],
					// new [B,C] gives C added and A removed, one of each.
					for (int i = 0; i < newAcl.size(); i++) {
						Hashtable<String, Object> aceTable = (Hashtable) newAcl.get(i);
						if(!originalAcl.contains(aceTable))
						{
							++addedCount;
							aclList.add(getACLTable(rb.getString("erp.audit.ace.added"), aceTable, objectType));
						}
					}
					for (int i = 0; i < originalAcl.size(); i++) {
						Hashtable<String, Object> aceTable = (Hashtable) originalAcl.get(i);	
						if(!newAcl.contains(aceTable))
						{
							++removedCount;
							aclList.add(getACLTable(rb.getString("erp.audit.ace.removed"), aceTable, objectType));
						}
					}
				}
			}			
		}
		// Counts sit directly in front of the localized suffix, joined by ", " when both are
		// nonzero, e.g. 1 added and 1 removed; with no changes the no-changes label is used.
		StringBuffer aclChangeSummary = new StringBuffer().append("");
		if(addedCount > 0)
		{
			aclChangeSummary.append(addedCount).append(rb.getString("erp.audit.aces_added"));
		}
		if(removedCount > 0)
		{
			if (!aclChangeSummary.toString().equals("")) aclChangeSummary.append(", ");
			aclChangeSummary.append(removedCount).append(rb.getString("erp.audit.aces_removed"));
		}
		if(addedCount == 0 && removedCount == 0)
		{
			aclChangeSummary.append(rb.getString("erp.audit.no_changes_on_sd"));
		}
		
		// The summary is stored in the caller's table as a side effect. Rows from this method
		// carry no ACL column, unlike those from getACLList.
		toDumpValues.put("REMARKS",aclChangeSummary.toString()); 
		return aclList;
	}

	/**
	 * The trustee is lowercased before lookup, then tried as NAME in the user SID cache, then
	 * COMMON_NAME in the group cache, and finally shown raw if neither has it.
	 */
	public static Hashtable getACLTable(String modificationType,
			Hashtable<String, Object> aclTable, String objectType) {
		Hashtable aclhashTable = new Hashtable();
		String trustee = (String) aclTable.get("Trustee");

		CacheManager cm = CacheManager.getInstance();
		if (trustee != null) {
			trustee = trustee.toLowerCase();
		}

		String name = (cm.getCacheValue("UserSIDCache", trustee, "NAME") == null) ? null
				: cm.getCacheValue("UserSIDCache", trustee, "NAME").toString();

		if (name == null) {
			name = (cm.getCacheValue("GroupSIDCache", trustee, "COMMON_NAME") == null) ? null
					: cm.getCacheValue("GroupSIDCache", trustee, "COMMON_NAME")
							.toString();
			if (name == null) {
				name = trustee;
			}
		}

		Integer aclType = (Integer) aclTable.get("AceType");
		Integer aclFlags = (Integer) aclTable.get("AceFlags");

		aclhashTable.put("MODIFICATION_TYPE", modificationType);
		aclhashTable.put("SECURITY_PRINCIPAL", name);
		// "DS" objects, compared case-insensitively, resolve schema-specific rights; any other
		// type decodes AccessMask against that type's schema map. A missing AccessMask or a null
		// objectType throws here.
		aclhashTable.put(
				"PERMISSION",
				(objectType.equalsIgnoreCase("DS")) ? getPermissionString(aclTable)
						: getAccessMaskString(aclTable.get("AccessMask").toString(),
								objectType));
		aclhashTable.put("ACE_TYPE",
				getFileAceTypeString(aclType, aclFlags));
		// Applies-to uses the directory-service flag meanings for every object type.
		aclhashTable.put("APPLIES_TO", getDSAppliesToString(aclFlags));
		aclhashTable.put("INHERITED_ACE", isInheritedString(aclFlags));
		return aclhashTable;
	}

	/**
	 * Tests only bit 0x10, e.g. 0x12 gives "true" and 0x02 gives "false". A null flag fails on
	 * unboxing.
	 */
	public static String isInheritedString(Integer aceFlag) {
		if ((aceFlag & ADS_ACEFLAG_INHERITED_ACE) == ADS_ACEFLAG_INHERITED_ACE) {
			return "true";
		} else {
			return "false";
		}
	}

	/**
	 * Example: 0 or 0x8 alone gives this object only, 0xA (inherit plus inherit-only) gives all
	 * descendants, and 0x2 or 0x12 gives this object and all descendants. Inherit-only without the
	 * inherit bit falls to the last branch.
	 */
	public static String getDSAppliesToString(Integer aceFlag) {
		String appliesTo = null;
		if (aceFlag == 0) {
			// This object only
			appliesTo = rb.getString("erp.DelegationConstants.This_object_only");
		} else if (((aceFlag & ADS_ACEFLAG_INHERIT_ACE) == ADS_ACEFLAG_INHERIT_ACE)
				&& ((aceFlag & ADS_ACEFLAG_INHERIT_ONLY_ACE) == ADS_ACEFLAG_INHERIT_ONLY_ACE)) {
			// All descendant objects
			appliesTo = rb.getString("erp.DelegationConstants.All_descendant_objects");
		} else if ((aceFlag & ADS_ACEFLAG_INHERIT_ACE) == ADS_ACEFLAG_INHERIT_ACE) {
			// This object and all descendant objects
			appliesTo = rb.getString("erp.DelegationConstants.This_object_all_descendant_objects");
		} else {
			// this object only
			appliesTo = rb.getString("erp.DelegationConstants.This_object_only");
		}
		return appliesTo;
	}

	/**
	 * Initialized after rb in declaration order; all schema lookups in the methods below go
	 * through it.
	 */
	private static final SchemaAPI SCHEMA_API = SchemaAPI.getInstance();

	/**
	 * Long.decode accepts decimal, 0x- or #-prefixed hex and leading-zero octal. A string it
	 * cannot parse is printed and gives an empty result.
	 */
	public static String getAccessMaskString(String accessMask,
			String objectType) {
		StringBuilder accessMaskString = new StringBuilder();
		try {
			Long accessMaskLong = Long.decode(accessMask);
			Hashtable accessMaskMap = SCHEMA_API.getAccessMaskMap(objectType);
			Enumeration enumeration = accessMaskMap.keys();
			while (enumeration.hasMoreElements()) {
				Long accMask = (Long) enumeration.nextElement();
				// A key matches only when all of its bits are set, e.g. mask 0x3 with keys 0x1,
				// 0x2 and 0x4 lists the names for 0x1 and 0x2. Names follow Hashtable enumeration
				// order, not numeric order.
				if ((accessMaskLong & accMask) == accMask) {
					if (!accessMaskString.toString().equals(""))
						accessMaskString.append(",");
					accessMaskString.append(accessMaskMap.get(accMask));
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return accessMaskString.toString();
	}

	/**
	 * Without ObjectType, the result is just the comma-joined rights. With it, the GUID is tried
	 * as a property set, then an attribute, then a schema class. If all three miss, the result is
	 * an empty string. Any exception is printed and the partial text is returned.
	 */
	public static String getPermissionString(Hashtable aceTable) {
		String permission = "";
		// Rights names always come from the "DS" access-mask map, whatever the caller's object
		// type.
		String type = "DS";
		try {
			PropertySet propertySet = null;
			SchemaClass schemaClass = null;
			Attribute attribute = null;
			String objectType = (String) aceTable.get("ObjectType");
			if (objectType != null) {
				propertySet = null;
				// Drops the first and last characters, expected to be braces around the GUID. A
				// string shorter than two characters throws and ends in the catch.
				String guid = objectType.substring(1,
						objectType.length() - 1).toLowerCase();
				propertySet = SCHEMA_API.getPropertySetMap(guid);
				if (propertySet != null) {
					// An extended-right property set is shown by its display name alone, with no
					// rights list.
					if (SCHEMA_API.isExtendedAttribute(propertySet
							.getRightsGuid())) {
						permission = propertySet.getDisplayName();
					} else {
						StringTokenizer st = new StringTokenizer(
								getAccessMaskString(aceTable.get("AccessMask")
										.toString(), type), ",");
						while (st.hasMoreTokens()) {
							// Each right is paired with the schema name as "right - name,", so the
							// result keeps a trailing comma.
							String value = st.nextToken();
							permission = permission + value + " - "
									+ propertySet.getDisplayName() + ",";
						}
					}
				} else {
					attribute = null;
					attribute = SCHEMA_API.getAttribute(guid);
					if (attribute != null) {
						StringTokenizer st = new StringTokenizer(
								getAccessMaskString(aceTable.get("AccessMask")
										.toString(), type), ",");
						while (st.hasMoreTokens()) {
							String value = st.nextToken();
							permission = permission + value + " - "
									+ attribute.getCommonName() + ",";
						}
					} else {
						schemaClass = null;
						schemaClass = SCHEMA_API.getSchemaClass(guid);
						if (schemaClass != null) {
							StringTokenizer st = new StringTokenizer(
									getAccessMaskString(aceTable.get(
											"AccessMask").toString(), type), ",");
							while (st.hasMoreTokens()) {
								String value = st.nextToken();
								permission = permission + value + " - "
										+ schemaClass.getCommonName() + ",";
							}
						}
					}
				}
			} else {
				permission = getAccessMaskString(aceTable.get("AccessMask")
						.toString(), type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return permission;
	}
}
