/*
 * Turns Windows-style security descriptors into rows for an audit display, covering both system
 * (Sacl) and discretionary (Dacl) access control lists. compareACLs and compareACLsPopup parse the
 * old and new descriptor strings with DefaultGatheringUtil.getSecurityDescFromSD and diff each
 * list's entries. They render every added or removed entry through getACLTable (HTML fragments) or
 * getACLTableForExport (plain text), and they write a change summary into the caller's table under
 * REMARKS. Rendering resolves the trustee SID to a name through the user and then the group
 * caches, maps type and flag bits to localized labels, and turns access masks into permission
 * names through the schema API. The resource bundle and schema API are static and shared by every
 * call.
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
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.json.JSONArray;

public class UserAttributeUtil
{
    /**
     * Loaded once at class initialization, and every label this class returns comes from it. A key
     * missing from the bundle makes getString throw MissingResourceException.
     */
    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    private static final Long FILE_ALL_ACCESS = 2032127L;
    /**
     * Shared schema lookup. It supplies the mask-to-name maps and resolves object GUIDs when
     * building DS permissions.
     */
    private static final com.calvodex.erp.server.audit.schema.SchemaAPI SCHEMA_API = com.calvodex.erp.server.audit.schema.SchemaAPI.getInstance();

    /* access control entry (ACE type) */
    public static final int ACCESS_ALLOWED_ACE_TYPE = 0x0;
    /**
     * getFileAceTypeString groups the plain and object variants together: 0 and 5 mean allow, 1
     * and 6 mean deny, 2 and 7 mean audit. The compound and alarm types fall through to its
     * unknown-DACL label.
     */
    public static final int ACCESS_DENIED_ACE_TYPE = 0x1;
    public static final int SYSTEM_AUDIT_ACE_TYPE = 0x2;
    public static final int SYSTEM_ALARM_ACE_TYPE = 0x3;
    public static final int ACCESS_ALLOWED_COMPOUND_ACE_TYPE = 0x4;
    public static final int ACCESS_ALLOWED_OBJECT_ACE_TYPE = 0x5;
    public static final int ACCESS_DENIED_OBJECT_ACE_TYPE = 0x6;
    public static final int SYSTEM_AUDIT_OBJECT_ACE_TYPE = 0x7;
    public static final int SYSTEM_ALARM_OBJECT_ACE_TYPE = 0x8;

    public static final int ADS_ACEFLAG_INHERIT_ACE = 0x2;
    public static final int ADS_ACEFLAG_NO_PROPAGATE_INHERIT_ACE = 0x4;
    public static final int ADS_ACEFLAG_INHERIT_ONLY_ACE = 0x8;
    public static final int ADS_ACEFLAG_INHERITED_ACE = 0x10;
    public static final int ADS_ACEFLAG_VALID_INHERIT_FLAGS = 0x1F;
    public static final int ADS_ACEFLAG_SUCCESSFUL_ACCESS = 0x40;
    public static final int ADS_ACEFLAG_FAILED_ACCESS = 0x80;

    /* access control entry (ACE flags) */
    public static final int OBJECT_INHERIT_ACE = 0x1;
    /**
     * These are bit flags tested as (flag & bit) == bit, so several can be set at once. For
     * example, 0x0A holds both CONTAINER_INHERIT_ACE and INHERIT_ONLY_ACE.
     */
    public static final int CONTAINER_INHERIT_ACE = 0x2;
    public static final int NO_PROPAGATE_INHERIT_ACE = 0x4;
    public static final int INHERIT_ONLY_ACE = 0x8;
    public static final int INHERITED_ACE = 0x10;
    public static final int VALID_INHERIT_FLAGS = 0x1F;
    public static final int SUCCESSFUL_ACCESS_ACE_FLAG = 0x40;
    public static final int FAILED_ACCESS_ACE_FLAG = 0x80;

    /**
     * Allowed types give Allow and denied types give Deny. Audit types pick a label from the
     * success and failure bits: 0xC0 gives All, 0x40 gives Success, 0x80 gives Failure, and
     * neither gives the unknown-SACL label. Any other type gives the unknown-DACL label. Both
     * arguments are unboxed, so a null aceType throws NullPointerException. A null aceFlag throws
     * only for audit types.
     */
    public static String getFileAceTypeString(Integer aceType, Integer aceFlag)
    {
        if (aceType == ACCESS_ALLOWED_ACE_TYPE|| aceType == ACCESS_ALLOWED_OBJECT_ACE_TYPE)
        {
            return rb.getString("erp.DelegationConstants.Allow");
        }
        else if (aceType == ACCESS_DENIED_ACE_TYPE|| aceType == ACCESS_DENIED_OBJECT_ACE_TYPE)
        {
            return rb.getString("erp.DelegationConstants.Deny");
        }
        else if (aceType == SYSTEM_AUDIT_ACE_TYPE || aceType == SYSTEM_AUDIT_OBJECT_ACE_TYPE)
        {
            // The both-bits test must come before the single-bit tests. Otherwise flags 0xC0 would
            // be reported as Success only.
            if (((aceFlag & SUCCESSFUL_ACCESS_ACE_FLAG) == SUCCESSFUL_ACCESS_ACE_FLAG) && ((aceFlag & FAILED_ACCESS_ACE_FLAG) == FAILED_ACCESS_ACE_FLAG))
            {
                return rb.getString("erp.DelegationConstants.All");
            }
            if ((aceFlag & SUCCESSFUL_ACCESS_ACE_FLAG) == SUCCESSFUL_ACCESS_ACE_FLAG)
            {
                return rb.getString("erp.audit.Success");
            }
            if ((aceFlag & FAILED_ACCESS_ACE_FLAG) == FAILED_ACCESS_ACE_FLAG)
            {
                return rb.getString("erp.audit.Failure");
            }
            return rb.getString("erp.DelegationConstants.Unknown_sacl_type");
        }
        return rb.getString("erp.DelegationConstants.Unknown_dacl_type");
    }

    /**
     * Builds one JSON row per ACE in the list stored under the aclType key (for example "Sacl" or
     * "Dacl"), with cells in columnNameArr order. A null table or a missing key yields an empty
     * array. An exception is printed, and the initial empty array is returned.
     */
    public static JSONArray getACLList(Hashtable aclTable, String objectType, String aclType)
    {
        JSONArray jsonArr = new JSONArray();
        ArrayList aclArrList = new ArrayList();

        try
        {
            Hashtable aclhashTable = null;
            // This order fixes each value's position in a row. MODIFICATION_TYPE is not listed, so
            // the added marker that getACLTable builds is left out of these rows.
            String[] columnNameArr = new String[]{"ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "INHERITED_ACE"};
            if (aclTable != null)
            {
                ArrayList aclList = (ArrayList) aclTable.get(aclType);
                if (aclList != null)
                {
                    for (Iterator iterator = aclList.iterator(); iterator.hasNext();)
                    {
                        Object aclObject = iterator.next();

                        Hashtable aclHash = (Hashtable) aclObject;
                        // Each list element is treated as an ACE table. getACLTable reads its
                        // Trustee, AceType and AceFlags keys, plus AccessMask or ObjectType
                        // depending on the object type.
                        aclhashTable = getACLTable(rb.getString("erp.audit.ace.added"), aclHash, objectType);

                        JSONArray jsonArray = new JSONArray();

                        for (int k = 0; k < columnNameArr.length; k++)
                        {
                            jsonArray.put(aclhashTable.get(columnNameArr[k]));
                        }
                        aclArrList.add(jsonArray);
                    }
                }
            }
            jsonArr = APIUtil.getInstance().listToJSONArray(aclArrList);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return jsonArr;
    }

    /**
     * Does the same diff as compareACLs, but each changed ACE becomes a JSON row of HTML cells
     * from getACLTable, with MODIFICATION_TYPE first. As a side effect it stores REMARKS in
     * toDumpValues. If an exception occurs, it is printed and an empty array is returned, and
     * REMARKS is not written if the failure came before that step.
     */
    public static JSONArray compareACLsPopup(Hashtable toDumpValues, String objectType)
    {
        JSONArray jsonArr = new JSONArray();
        ArrayList aclList = new ArrayList();
        
        try
        {
            String[] columnNameArr = new String[]{"MODIFICATION_TYPE", "ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "INHERITED_ACE"};
                    
            
            String[] acls = new String[]{"Sacl", "Dacl"};
            // A null, empty or "-" value means that side has no descriptor. Its table stays empty,
            // so every ACE on the other side counts as added or removed.
            String oldVal = (String) toDumpValues.get("ATTRIBUTES_OLD_VALUE");
            String newVal = (String) toDumpValues.get("ATTRIBUTES_NEW_VALUE");
            Long domainId = (Long) toDumpValues.get("DOMAIN_ID");

            Hashtable oldACLTable = new Hashtable();
            Hashtable newACLTable = new Hashtable();
            if (oldVal != null && !oldVal.equals("") && !oldVal.equals("-"))
            {
                // The parser's result may be null. The ternaries at the top of the loop treat a
                // null table the same as a missing list.
                oldACLTable = DefaultGatheringUtil.getSecurityDescFromSD(domainId, oldVal);
            }
            if (newVal != null && !newVal.equals("") && !newVal.equals("-"))
            {
                newACLTable = DefaultGatheringUtil.getSecurityDescFromSD(domainId, newVal);
            }

            int addedCount = 0;
            int removedCount = 0;
            // Pass 0 handles Sacl and pass 1 handles Dacl. The added and removed counts accumulate
            // across both passes.
            for (int j = 0; j < 2; j++)
            {
                ArrayList originalAcl = oldACLTable != null ? (ArrayList) oldACLTable.get(acls[j]) : null;
                ArrayList newAcl = newACLTable != null ? (ArrayList) newACLTable.get(acls[j]) : null;
                // Membership uses List.contains, which relies on Hashtable.equals, so an ACE is
                // unchanged only if every key and value match. For example, old Dacl [A,B] and new
                // Dacl [B,C] give C added and A removed (1 and 1). If B appears twice in the new
                // list but once in the old, neither copy counts as added.
                if (originalAcl != null || newAcl != null)
                {
                    // Only the new side has this list, so every entry is reported as added.
                    if (originalAcl == null)
                    {
                        addedCount += newAcl.size();
                        for (int i = 0; i < newAcl.size(); i++)
                        {
                            Hashtable aceTable = (Hashtable) newAcl.get(i);
                            
                            JSONArray jsonArray = new JSONArray();
                            
                            Hashtable aclhashTable = getACLTable(rb.getString("erp.audit.ace.added"), aceTable, objectType);
                            for (int k = 0; k < columnNameArr.length; k++)
                            {
                                jsonArray.put(aclhashTable.get(columnNameArr[k]));
                            }
                            aclList.add(jsonArray);
                        }
                    }
                    else if (newAcl == null)
                    {
                        removedCount += originalAcl.size();
                        for (int i = 0; i < originalAcl.size(); i++)
                        {
                            Hashtable aceTable = (Hashtable) originalAcl.get(i);
                            
                            JSONArray jsonArray = new JSONArray();
                            
                            Hashtable aclhashTable = getACLTable(rb.getString("erp.audit.ace.removed"), aceTable, objectType);
                            for (int k = 0; k < columnNameArr.length; k++)
                            {
                                jsonArray.put(aclhashTable.get(columnNameArr[k]));
                            }
                            aclList.add(jsonArray);
                        }
                    }
                    else
                    {
                        // Added rows come before removed rows within each list, and Sacl rows come
                        // before Dacl rows.
                        for (int i = 0; i < newAcl.size(); i++)
                        {
                            Hashtable aceTable = (Hashtable) newAcl.get(i);
                            if (!originalAcl.contains(aceTable))
                            {
                                addedCount++;
                                
                                JSONArray jsonArray = new JSONArray();
                                
                                Hashtable aclhashTable = getACLTable(rb.getString("erp.audit.ace.added"), aceTable, objectType);
                                for (int k = 0; k < columnNameArr.length; k++)
                                {
                                    jsonArray.put(aclhashTable.get(columnNameArr[k]));
                                }
                                aclList.add(jsonArray);
                            }
                        }
                        for (int i = 0; i < originalAcl.size(); i++)
                        {
                            Hashtable aceTable = (Hashtable) originalAcl.get(i);
                            if (!newAcl.contains(aceTable))
                            {
                                removedCount++;
                                JSONArray jsonArray = new JSONArray();
                                
                                Hashtable aclhashTable = getACLTable(rb.getString("erp.audit.ace.removed"), aceTable, objectType);
                                for (int k = 0; k < columnNameArr.length; k++)
                                {
                                    jsonArray.put(aclhashTable.get(columnNameArr[k]));
                                }
                                aclList.add(jsonArray);
                            }
                        }
                    }
                }
            }
              // For example, 2 added and 1 removed yields "2" plus the aces_added label, then ",
              // ", then "1" plus the aces_removed label. The wording after each number comes
              // entirely from the bundle.
              StringBuffer aclChangeSummary = new StringBuffer().append("");

            if (addedCount > 0)
            {
                aclChangeSummary.append(addedCount).append(rb.getString("erp.audit.aces_added"));
            }
            if (removedCount > 0)
            {
                // The separator is added only when the added part is already present.
                if (!aclChangeSummary.toString().equals(""))
                {
                    aclChangeSummary.append(", ");
                }
                aclChangeSummary.append(removedCount).append(rb.getString("erp.audit.aces_removed"));
            }
            if (addedCount == 0 && removedCount == 0)
            {
                aclChangeSummary.append(rb.getString("erp.audit.no_changes_on_sd"));
            }
            // Written into the caller's table, replacing any earlier REMARKS value.
            toDumpValues.put("REMARKS", aclChangeSummary.toString());
            jsonArr = APIUtil.getInstance().listToJSONArray(aclList);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return jsonArr;
    }

    /**
     * Runs the same diff as compareACLsPopup but returns a list of per-ACE tables instead of JSON.
     * isForExporting selects plain text (getACLTableForExport) over HTML (getACLTable). There is
     * no try/catch here, so parsing or rendering errors reach the caller. A null isForExporting
     * throws on unboxing as soon as an ACE is rendered.
     */
    public static ArrayList compareACLs(Hashtable toDumpValues, String objectType, Boolean isForExporting)
    {
        ArrayList aclList = new ArrayList();
        String[] acls = new String[]{"Sacl", "Dacl"};
        String oldVal = (String) toDumpValues.get("ATTRIBUTES_OLD_VALUE");
        String newVal = (String) toDumpValues.get("ATTRIBUTES_NEW_VALUE");
        Long domainId = (Long) toDumpValues.get("DOMAIN_ID");

        Hashtable oldACLTable = new Hashtable();
        Hashtable newACLTable = new Hashtable();
        if (oldVal != null && !oldVal.equals("") && !oldVal.equals("-"))
        {
            oldACLTable = DefaultGatheringUtil.getSecurityDescFromSD(domainId, oldVal);
        }
        if (newVal != null && !newVal.equals("") && !newVal.equals("-"))
        {
            newACLTable = DefaultGatheringUtil.getSecurityDescFromSD(domainId, newVal);
        }

        int addedCount = 0;
        int removedCount = 0;
        for (int j = 0; j < 2; j++)
        {
            ArrayList originalAcl = oldACLTable != null ? (ArrayList) oldACLTable.get(acls[j]) : null;
            ArrayList newAcl = newACLTable != null ? (ArrayList) newACLTable.get(acls[j]) : null;
            if (originalAcl != null || newAcl != null)
            {
                if (originalAcl == null)
                {
                    addedCount += newAcl.size();
                    for (int i = 0; i < newAcl.size(); i++)
                    {
                        Hashtable aceTable = (Hashtable) newAcl.get(i);
                        // The export choice is made per ACE, and all four branches repeat it.
                        if(isForExporting)
                        {
                            aclList.add(getACLTableForExport(rb.getString("erp.audit.ace.added"), aceTable, objectType));
                        }
                        else
                        {
                            aclList.add(getACLTable(rb.getString("erp.audit.ace.added"), aceTable, objectType));
                        }
                    }
                }
                else if (newAcl == null)
                {
                    removedCount += originalAcl.size();
                    for (int i = 0; i < originalAcl.size(); i++)
                    {
                        Hashtable aceTable = (Hashtable) originalAcl.get(i);
                        if(isForExporting)
                        {
                            aclList.add(getACLTableForExport(rb.getString("erp.audit.ace.removed"), aceTable, objectType));
                        }
                        else
                        {
                            aclList.add(getACLTable(rb.getString("erp.audit.ace.removed"), aceTable, objectType));
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < newAcl.size(); i++)
                    {
                        Hashtable aceTable = (Hashtable) newAcl.get(i);
                        if (!originalAcl.contains(aceTable))
                        {
                            addedCount++;
                            if(isForExporting)
                            {
                                aclList.add(getACLTableForExport(rb.getString("erp.audit.ace.added"), aceTable, objectType));
                            }
                            else
                            {
                                aclList.add(getACLTable(rb.getString("erp.audit.ace.added"), aceTable, objectType));
                            }
                        }
                    }
                    for (int i = 0; i < originalAcl.size(); i++)
                    {
                        Hashtable aceTable = (Hashtable) originalAcl.get(i);
                        if (!newAcl.contains(aceTable))
                        {
                            removedCount++;
                            if(isForExporting)
                            {
                                aclList.add(getACLTableForExport(rb.getString("erp.audit.ace.removed"), aceTable, objectType));
                            }
                            else
                            {
                                aclList.add(getACLTable(rb.getString("erp.audit.ace.removed"), aceTable, objectType));
                            }
                        }
                    }
                }
            }
        }

        StringBuffer aclChangeSummary = new StringBuffer().append("");

        if (addedCount > 0)
        {
            aclChangeSummary.append(addedCount).append(rb.getString("erp.audit.aces_added"));
        }
        if (removedCount > 0)
        {
            if (!aclChangeSummary.toString().equals(""))
            {
                aclChangeSummary.append(", ");
            }
            aclChangeSummary.append(removedCount).append(rb.getString("erp.audit.aces_removed"));
        }
        if (addedCount == 0 && removedCount == 0)
        {
            aclChangeSummary.append(rb.getString("erp.audit.no_changes_on_sd"));
        }
        toDumpValues.put("REMARKS", aclChangeSummary.toString());
        
        return aclList;
    }

    /**
     * Renders one ACE as HTML cell values keyed by column name. The name is looked up in
     * UserSIDCache (NAME), then GroupSIDCache (COMMON_NAME), and falls back to the SID itself.
     * Each cache value is fetched twice: once to test for null and once to read it.
     */
    public static Hashtable getACLTable(String modificationType, Hashtable<String, Object> aclTable, String objectType)
    {
        Hashtable aclhashTable = new Hashtable();

        String trustee = (String) aclTable.get("Trustee");
        CacheManager cm = CacheManager.getInstance();
        if (trustee != null)
        {
            // Both cache lookups use the lowercase SID, and that lowercase form is what is shown
            // when neither cache has a name.
            trustee = trustee.toLowerCase();
        }

        String name = cm.getCacheValue("UserSIDCache", trustee, "NAME") == null ? null : cm.getCacheValue("UserSIDCache", trustee, "NAME").toString();
        if (name == null)
        {
            name = cm.getCacheValue("GroupSIDCache", trustee, "COMMON_NAME") == null ? null : cm.getCacheValue("GroupSIDCache", trustee, "COMMON_NAME").toString();
            if (name == null)
            {
                name = trustee;
            }
        }

        Integer aclType = (Integer) aclTable.get("AceType");
        Integer aclFlags = (Integer) aclTable.get("AceFlags");
        
        String changeImage = "<i class=\"erp-icon icn-plus-trans\"></i>";
        
        // Only the text "Removed" (in any case) gets the minus icon. Callers pass the localized
        // erp.audit.ace.removed label, so the icon depends on the bundle's wording.
        if(modificationType.equalsIgnoreCase("Removed"))
        {
            changeImage = "<i class=\"erp-icon icn-minus-trans\"></i>";
        }
        
        modificationType = changeImage + "<span>" + modificationType + "</span>";
        
        String aceType = getFileAceTypeString(aclType, aclFlags);
        
        String aceTypeImage = "<i class=\"erp-icon icn-circle-enable\"></i>";
        
        // Similarly, the disabled icon is chosen by comparing the localized label from
        // getFileAceTypeString with the English words "Deny" and "Failure".
        if(aceType.equalsIgnoreCase("Deny") || aceType.equalsIgnoreCase("Failure"))
        {
            aceTypeImage = "<i class=\"erp-icon icn-circle-disable\"></i>";
        }
        
        aceType = aceTypeImage + "<span>" + aceType + "</span>";
        
        // For non-DS types, the mask is decoded through that type's schema map. DS entries go to
        // getPermissionString, which also resolves ObjectType. Whenever the mask is needed, a
        // missing AccessMask throws NullPointerException on toString.
        String perm = !objectType.equalsIgnoreCase("DS") ? getAccessMaskString(aclTable.get("AccessMask").toString(), objectType) : getPermissionString(aclTable);
        
       // Splits the comma-joined permissions into list items. StringTokenizer skips empty tokens,
       // so the trailing comma from getPermissionString adds no empty item.
       StringTokenizer st = new StringTokenizer(perm, ",");
       
       String permission = "";
       
        while (st.hasMoreTokens())
         {
            String value = st.nextToken();
            // A value longer than 25 characters is shown as its first 24 characters plus "...".
            // For example, a 30-character name shows 27 characters, and the full text is kept in
            // alt and title.
            if (value.length() > 25) {
                String trimValue = value.substring(0, 24) + "...";
                permission+="<li><span alt=\""+value+"\" title=\""+value+"\">"+trimValue+"</span></li>" ;
            }
            else
            {
                permission+="<li><span>"+value+"</span></li>";
            }                 
            
        }
        
        aclhashTable.put("MODIFICATION_TYPE",modificationType);
        aclhashTable.put("SECURITY_PRINCIPAL", name);
        aclhashTable.put("PERMISSION", permission);
        aclhashTable.put("ACE_TYPE", aceType);
        // Both helpers unbox aclFlags, so an ACE without AceFlags throws here.
        aclhashTable.put("APPLIES_TO", getDSAppliesToString(aclFlags));
        aclhashTable.put("INHERITED_ACE", isInheritedString(aclFlags));

        return aclhashTable;
    }

    /**
     * Plain-text counterpart of getACLTable. It uses the same trustee resolution and the same
     * columns, but no icons or list markup, and the permission string is left comma-joined.
     */
    public static Hashtable getACLTableForExport(String modificationType, Hashtable<String, Object> aclTable,  String objectType)
    {
        Hashtable aclhashTable = new Hashtable();

        String trustee = (String) aclTable.get("Trustee");
        CacheManager cm = CacheManager.getInstance();
        if (trustee != null)
        {
            trustee = trustee.toLowerCase();
        }

        String name = cm.getCacheValue("UserSIDCache", trustee, "NAME") == null ? null : cm.getCacheValue("UserSIDCache", trustee, "NAME").toString();
        if (name == null)
        {
            name = cm.getCacheValue("GroupSIDCache", trustee, "COMMON_NAME") == null ? null : cm.getCacheValue("GroupSIDCache", trustee, "COMMON_NAME").toString();
            if (name == null)
            {
                name = trustee;
            }
        }

        Integer aclType = (Integer) aclTable.get("AceType");
        Integer aclFlags = (Integer) aclTable.get("AceFlags");
        
        aclhashTable.put("MODIFICATION_TYPE",modificationType);
        aclhashTable.put("SECURITY_PRINCIPAL", name);
        aclhashTable.put("PERMISSION", !objectType.equalsIgnoreCase("DS") ? getAccessMaskString(aclTable.get("AccessMask").toString(),objectType) : getPermissionString(aclTable));
        aclhashTable.put("ACE_TYPE", getFileAceTypeString(aclType, aclFlags));
        aclhashTable.put("APPLIES_TO", getDSAppliesToString(aclFlags));
        aclhashTable.put("INHERITED_ACE", isInheritedString(aclFlags));

        return aclhashTable;
    }

    /**
     * Returns the string "true" or "false" for display, based on bit 0x10. For example, flags 0x12
     * give "true" and 0x02 gives "false".
     */
    public static String isInheritedString(Integer aceFlag)
    {
        if ((aceFlag & INHERITED_ACE) == INHERITED_ACE)
        {
            return "true";
        }
        else
        {
            return "false";
        }
    }

    /**
     * Flags 0 give "this object only". Container-inherit plus inherit-only (for example 0x0A)
     * gives "all descendants". Container-inherit alone (0x02) gives "this object and descendants".
     * Any other combination, including OBJECT_INHERIT_ACE alone (0x01), falls back to "this object
     * only". The combined test must precede the container-only test.
     */
    public static String getDSAppliesToString(Integer aceFlag)
    {
        if (aceFlag == 0x0)
        {
            return rb.getString("erp.DelegationConstants.This_object_only");
        }
        else if ((aceFlag & CONTAINER_INHERIT_ACE) == CONTAINER_INHERIT_ACE && (aceFlag & INHERIT_ONLY_ACE) == INHERIT_ONLY_ACE)
        {
            return rb.getString("erp.DelegationConstants.All_descendant_objects");
        }
        else if ((aceFlag & CONTAINER_INHERIT_ACE) == CONTAINER_INHERIT_ACE)
        {
            return rb.getString("erp.DelegationConstants.This_object_all_descendant_objects");
        }
        else
        {
            return rb.getString("erp.DelegationConstants.This_object_only");
        }
    }

    /**
     * Long.decode accepts decimal, 0x or # hex, and leading-0 octal. Every map key whose bits are
     * all set in the mask contributes its name. For example, mask 0x30 with keys 0x10 and 0x20
     * yields both names, comma-joined. Names follow Hashtable enumeration order, not numeric
     * order. A malformed mask is printed and gives an empty string.
     */
    public static String getAccessMaskString(String accessMask, String objectType)
    {
        StringBuilder accessMaskString = new StringBuilder();
        try
        {
            Long accessMaskLong = Long.decode(accessMask);
            
            Hashtable accessMaskMap = SCHEMA_API.getAccessMaskMap(objectType);

            Enumeration enumeration = accessMaskMap.keys();

            while (enumeration.hasMoreElements())
            {
                Long accMask = (Long) enumeration.nextElement();

                // The & produces a primitive long and accMask is unboxed, so == compares
                // numerically rather than by reference.
                if ((accessMaskLong & accMask) == accMask)
                {
                    if (!accessMaskString.toString().equals(""))
                    {
                        accessMaskString.append(",");
                    }
                    accessMaskString.append(accessMaskMap.get(accMask));
                }
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        return accessMaskString.toString();
    }

    /**
     * Builds the DS permission text. With an ObjectType GUID, it tries a property set, then an
     * attribute, then a schema class. An extended right shows only the set's display name.
     * Otherwise each mask name becomes "name - target,". Without ObjectType, the result is the
     * plain mask string. A GUID matching nothing gives an empty string. Exceptions are printed and
     * the text built so far is returned.
     */
    public static String getPermissionString(Hashtable aceTable)
    {
        String permission = "";

        // Masks here are always decoded with the DS schema map, whatever object type the caller
        // had.
        String type = "DS";

        try
        {
            PropertySet propertySet = null;
            SchemaClass schemaClass = null;
            Attribute attribute = null;

            String objectType = (String) aceTable.get("ObjectType");

            if (objectType != null)
            {
                propertySet = null;
                // Drops the first and last characters (the wrapping around the GUID) and
                // lowercases the rest for lookup. A value shorter than two characters throws, and
                // the catch below handles it.
                String guid = objectType.substring(1, objectType.length() - 1).toLowerCase();
                propertySet = SCHEMA_API.getPropertySetMap(guid);

                if (propertySet != null)
                {
                    // The property set's rights GUID decides this branch. For extended rights the
                    // access mask is not consulted at all.
                    if (SCHEMA_API.isExtendedAttribute(propertySet.getRightsGuid()))
                    {
                        permission = propertySet.getDisplayName();
                    }
                    else
                    {
                        StringTokenizer st = new StringTokenizer(getAccessMaskString(aceTable.get("AccessMask").toString(),type), ",");

                        while (st.hasMoreTokens())
                        {
                            String value = st.nextToken();
                            // For example, mask names "Read,Write" and display name "P" give "Read
                            // - P,Write - P,". The trailing comma is harmless to the tokenizer in
                            // getACLTable.
                            permission += value + " - " + propertySet.getDisplayName() + ",";
                        }
                    }
                }
                else
                {
                    attribute = null;
                    // Reached only when no property set matches. The same GUID is then tried as an
                    // attribute, and failing that as a schema class.
                    attribute = SCHEMA_API.getAttribute(guid);

                    if (attribute != null)
                    {
                        StringTokenizer st = new StringTokenizer(getAccessMaskString(aceTable.get("AccessMask").toString(),type), ",");

                        while (st.hasMoreTokens())
                        {
                            String value = st.nextToken();
                            permission += value + " - " + attribute.getCommonName() + ",";
                        }
                    }
                    else
                    {
                        schemaClass = null;
                        schemaClass = SCHEMA_API.getSchemaClass(guid);

                        if (schemaClass != null)
                        {
                            StringTokenizer st = new StringTokenizer(getAccessMaskString(aceTable.get("AccessMask").toString(),type), ",");
                            while (st.hasMoreTokens())
                            {
                                String value = st.nextToken();
                                permission += value + " - " + schemaClass.getCommonName() + ",";
                            }
                        }
                    }

                }
            }
            else
            {
                // With no ObjectType, the permission is just the DS mask names, comma-joined, with
                // no target suffix.
                permission = getAccessMaskString(aceTable.get("AccessMask").toString(),type);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return permission;
    }

}
