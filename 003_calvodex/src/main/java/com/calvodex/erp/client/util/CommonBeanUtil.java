/*
 * Turns one indexed request parameter into nested maps keyed by index, following a property
 * description made of NAME, an ATTRIBUTES list and an optional CHILD description.
 */
package com.calvodex.erp.client.util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class CommonBeanUtil {
    /**
     * For the key "items[2].qty" with NAME "items" and attribute "qty", stores the parameter's
     * value as valuesMap["2"]["qty"]. If no attribute is a prefix of the text after the dot, it
     * recurses with CHILD, so "items[2].parts[0].name" lands in
     * valuesMap["2"]["parts"]["0"]["name"]. The key needs "[" and "]" after the name, or substring
     * throws.
     */
    public static void setNestedProperties(String key, HttpServletRequest request, HashMap propsMap, HashMap valuesMap) {
        String name = (String) propsMap.get("NAME");
        if(key.contains(name)) {
            int index = key.indexOf(name);
            index += name.length();
            String tempString = key.substring(index);
            String indexStr = tempString.substring(tempString.indexOf("[") + 1, tempString.indexOf("]"));
            HashMap indexMap = (HashMap) valuesMap.get(indexStr);
            if(indexMap == null) {
                indexMap = new HashMap();
            }
            String tempString2 = tempString.substring(tempString.indexOf(".") + 1);
            ArrayList attributes = (ArrayList) propsMap.get("ATTRIBUTES");
            for (Object object : attributes) {
                String string = (String) object;
                // The first attribute that is a prefix wins, so "qty" also matches "qtyMax".
                if(tempString2.startsWith(string) ) {
                    indexMap.put(string, request.getParameter(key));
                    valuesMap.put(indexStr, indexMap);
                    return;
                }
            }
            if(propsMap.get("CHILD") != null) {
                HashMap childMap = (HashMap) propsMap.get("CHILD");
                String childName = (String) childMap.get("NAME");
                HashMap childValueMap = (HashMap) indexMap.get(childName);
                if(childValueMap == null) {
                    childValueMap = new HashMap();
                }
                setNestedProperties(key, request, childMap, childValueMap);
                indexMap.put(childName, childValueMap);
                valuesMap.put(indexStr, indexMap);
            }
        }
    }
}
