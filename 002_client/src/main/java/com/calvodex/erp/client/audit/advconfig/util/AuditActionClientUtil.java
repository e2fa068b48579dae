/*
 * Describes the nested layout of audit action groups and their rules, and builds a value map from
 * either request parameters or a JSON array. Both builders pass the shared static layout and a new
 * accumulator map to CommonBeanUtil, which fills that map.
 */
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
     * A group node named ACTION_GROUPS with its attribute names and one child node, GROUP_RULES.
     * CHILD set to null marks the rules as the last level.
     */
    public static HashMap propsMap = null;

    static {
        propsMap = new HashMap();
        propsMap.put("NAME", "ACTION_GROUPS");
        ArrayList groupAttributes = new ArrayList();
        groupAttributes.add("GROUP_ID");
        groupAttributes.add("GROUP_NAME");
        groupAttributes.add("OPERATOR");
        groupAttributes.add("LOG_SOURCE");
        groupAttributes.add("IS_DEFAULT");
        propsMap.put("ATTRIBUTES", groupAttributes);
        HashMap childMap = new HashMap();
        childMap.put("NAME", "GROUP_RULES");
        ArrayList ruleAttributes = new ArrayList();
        ruleAttributes.add("RULE_ID");
        ruleAttributes.add("VARIABLE_ID");
        ruleAttributes.add("REL_OPERATOR");
        ruleAttributes.add("VALUE_TEXT");
        ruleAttributes.add("RULE_INDEX");
        childMap.put("ATTRIBUTES", ruleAttributes);
        childMap.put("CHILD", null);
        propsMap.put("CHILD", childMap);
    }

    /**
     * Each parameter name from the enumeration is handed to setNestedProperties, which reads its
     * value from the request into valuesMap.
     */
    public static HashMap getProperties(final Enumeration enumeration, final HttpServletRequest request) {
        final HashMap valuesMap = new HashMap();
        while (enumeration.hasMoreElements()) {
            final String key = (String) enumeration.nextElement();
            CommonBeanUtil.setNestedProperties(key, request, AuditActionClientUtil.propsMap, valuesMap);
        }
        return valuesMap;
    }
    
    /**
     * Each element is re-parsed into a JSONObject and passed with its index. If an element fails,
     * the exception is printed and the map built so far is returned.
     */
    public static HashMap getPropertiesJson(final JSONArray jsonArray) {
        final HashMap valuesMap = new HashMap();
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                CommonBeanUtil.setNestedPropertiesJson(i, new JSONObject(jsonArray.get(i).toString()), AuditActionClientUtil.propsMap, valuesMap);
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        return valuesMap;
    }
}
