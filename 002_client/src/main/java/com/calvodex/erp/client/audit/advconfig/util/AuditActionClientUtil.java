package com.calvodex.erp.client.audit.advconfig.util;

import com.calvodex.erp.client.util.CommonBeanUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditActionClientUtil
{
    /**
     * Schema for nested parsing: an ACTION_GROUPS record with these attributes holds GROUP_RULES
     * children, and CHILD null ends the nesting. This is a shared static map, so changing it
     * affects every caller.
     */
    public static HashMap propsMap = null;

    static {
        propsMap = new HashMap();
        propsMap.put("NAME", "ACTION_GROUPS");
        ArrayList list = new ArrayList();
        list.add("GROUP_ID");
        list.add("GROUP_NAME");
        list.add("OPERATOR");
        list.add("LOG_SOURCE");
        list.add("IS_DEFAULT");
        propsMap.put("ATTRIBUTES", list);
        HashMap childMap = new HashMap();
        childMap.put("NAME", "GROUP_RULES");
        ArrayList list2 = new ArrayList();
        list2.add("RULE_ID");
        list2.add("VARIABLE_ID");
        list2.add("REL_OPERATOR");
        list2.add("VALUE_TEXT");
        list2.add("RULE_INDEX");
        childMap.put("ATTRIBUTES", list2);
        childMap.put("CHILD", null);
        propsMap.put("CHILD", childMap);
    }

    public static HashMap getProperties(final Enumeration enumeration, final HttpServletRequest request) {
        final HashMap valuesMap = new HashMap();
        // Every parameter name is fed through the same schema into one shared valuesMap.
        while (enumeration.hasMoreElements()) {
            final String key = (String) enumeration.nextElement();
            CommonBeanUtil.setNestedProperties(key, request, AuditActionClientUtil.propsMap, valuesMap);
        }
        return valuesMap;
    }
    
    public static HashMap getPropertiesJson(final JSONArray jsonArray) {
        final HashMap valuesMap = new HashMap();
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                // Each element is re-parsed from its string form, and its index i is passed as its
                // position. An exception stops the loop and returns the entries gathered so far.
                CommonBeanUtil.setNestedPropertiesJson(i, new JSONObject(jsonArray.get(i).toString()), AuditActionClientUtil.propsMap, valuesMap);
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        return valuesMap;
    }
}
