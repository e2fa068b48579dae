package com.calvodex.erp.client.util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonBeanUtil {
    public CommonBeanUtil() {
    }

    /* param 1 : the request parameter name, e.g. 'SKU[0].attribute', where the part in brackets is the index of the nested member
     * param 2 : the request object created
     * param 4 : 'valuesMap' has the key as the index of the nested Child and value as a Map with all the properties of that particular nested child member.
     * It can be seen in the 'setNestedProperties(key, request, childMap, childValueMap);' code fragment below, that after the method is called with 'childValueMap'
     * the 'indexMap' is added with the 'childValueMap' for the key 'childName' and then the 'valuesMap' is added with the indexKey an the 'indexMap' as its value.
     */
    public static void setNestedProperties(String key, HttpServletRequest request, HashMap propsMap, HashMap valuesMap) {
        String arrayName = (String) propsMap.get("NAME");
        if (key.contains(arrayName)) {
            String parentSplit = key.substring(key.indexOf(arrayName) + arrayName.length());
            // The index is the text between the first "[" and "]" after the array name, e.g.
            // "SKU[2].price" gives "2". A key without both brackets there makes substring throw.
            String indexFromKey = parentSplit.substring(parentSplit.indexOf("[") + 1, parentSplit.indexOf("]"));
            HashMap indexMap = (HashMap) valuesMap.get(indexFromKey);
            if (indexMap == null) {
                indexMap = new HashMap();
            }
            String attribute = parentSplit.substring(parentSplit.indexOf(".") + 1);
            ArrayList attList = (ArrayList) propsMap.get("ATTRIBUTES");
            for (Object anAttList : attList) {
                String attName = (String) anAttList; //get attribute Name
                // The remainder must equal the attribute name exactly. The remainder can also
                // hold a nested key such as "CHILD[1].x", which matches no attribute here.
                if (attribute.equals(attName)) {
                    indexMap.put(attName, request.getParameter(key));
                    valuesMap.put(indexFromKey, indexMap); //Values goes here
                    return;
                }
            }
            if (propsMap.get("CHILD") != null) {  //Check for nested childs
                HashMap childMap = (HashMap) propsMap.get("CHILD");
                String childName = (String) childMap.get("NAME");
                HashMap childValueMap = (HashMap) indexMap.get(childName);
                if (childValueMap == null) {    //first child index
                    childValueMap = new HashMap();
                }
                // The full key is passed on, so the child finds its own name and index inside it.
                setNestedProperties(key, request, childMap, childValueMap);
                // Stored back because the maps may have just been created.
                indexMap.put(childName, childValueMap);
                valuesMap.put(indexFromKey, indexMap);
            }
        }
    }

    public static void setNestedPropertiesJson(int i, JSONObject JObj, HashMap propsMap, HashMap valuesMap) {
        try {
            // Indexes are kept as strings, the same as the keys built from request parameters.
            String indexFromKey = i + "";
            HashMap indexMap = (HashMap) valuesMap.get(indexFromKey);
            if (indexMap == null) {
                indexMap = new HashMap();
            }
            ArrayList attList = (ArrayList) propsMap.get("ATTRIBUTES");
            for (Object anAttList : attList) {
                String attName = (String) anAttList;
                if (JObj.has(attName)) {
                    indexMap.put(attName, JObj.get(attName));
                    valuesMap.put(indexFromKey, indexMap); //Values goes here
                }
            }
            if (propsMap.get("CHILD") != null) {  //Check for nested childs
                HashMap childMap = (HashMap) propsMap.get("CHILD");
                String childName = (String) childMap.get("NAME");
                HashMap childValueMap = (HashMap) indexMap.get(childName);
                if (childValueMap == null) {    //first child index
                    childValueMap = new HashMap();
                }
                // This reads the literal "CHILD" key, not the child's name. If it is missing, the
                // exception is caught below and attributes already stored stay in valuesMap.
                JSONArray childArr = JObj.getJSONArray("CHILD");
                for (int j = 0; j < childArr.length(); j++) {
                    setNestedPropertiesJson(j, (JSONObject) childArr.get(j), childMap, childValueMap);
                }
                indexMap.put(childName, childValueMap);
                valuesMap.put(indexFromKey, indexMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
