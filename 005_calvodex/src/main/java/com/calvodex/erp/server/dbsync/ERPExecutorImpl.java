/*
 * Routes each synchronised row to the base executor, with two special cases. Favourite-category
 * rows first get domain flat and DNS name columns appended, then continue to the base executor.
 * Domain-configuration rows never reach it: for add or modify of a domain that DomainUtil returns
 * details for, those details are registered with ADSDomainHandler. Any exception becomes the
 * returned message and is logged, so callers get "success" or error text.
 */
package com.calvodex.erp.server.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.erp.server.util.DomainUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ERPExecutorImpl extends ExecutorImpl
{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    @Override
	public String execute(JSONObject jsonRow)
    {
        // Domain-configuration rows return this default even when their operation is skipped.
        String result = "success";
        
        try
        {
            String moduleName = jsonRow.getString("MODULE_NAME");
            // Case-insensitive here, while the check below needs an exact match; a category row
            // still falls through to super.execute after being rewritten.
            if (moduleName.equalsIgnoreCase("ADSMyFavCategory"))
            {
                jsonRow = constructCategory(jsonRow);
            }
            if(moduleName.equals("DomainConfiguration"))
            {
                Properties domainSettings = getDomainDetails(jsonRow);
                String domainName = domainSettings.getProperty("DomainName");
                JSONObject domaindetails = DomainUtil.getDomainDetails(domainName);
                int operation = jsonRow.getInt("OPERATION");
                // Only add (1) and modify (2) operations on a known domain are applied
                if((operation == 1 || operation == 2) && domaindetails.length() != 0)
                {
                    Properties properties = new Properties();
                    Iterator<String> keys = domaindetails.keys();
                    while (keys.hasNext()) {
                        String name = keys.next();
                        properties.put(name , (String)domaindetails.getString(name));
                    }
                    // ADSDomainHandler receives the flat name taken from the NetBIOS name field.
                    properties.put("DOMAIN_FLAT_NAME",domaindetails.get("DOMAIN_NETBIOS_NAME"));
                    ADSDomainHandler.addDomainDetails(properties,new boolean[]{false});
                    return result;
                }
                return result;
            }
            result = super.execute(jsonRow);
        }
        catch (Exception e)
        {
            // getMessage may be null, so callers can receive null instead of "success".
            result = e.getMessage();
            out.log(Level.INFO, "Unable to Execute Row - Reason : " + result);
        }
        return result;
    }

    /**
     * A DOMAIN_NAME column replaces the collected map with DomainUtil's details, discarding
     * earlier columns. If there is no such column and the user is not a product user, the
     * getString calls below throw, and execute catches it.
     */
    private JSONObject constructCategory(JSONObject jsonRow) throws Exception
    {
        String is_product_user = "false";
        JSONObject json = new JSONObject();
        JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
        for (int i = 0; i < jsonColumns.length(); i++)
        {
            JSONObject jsonColumn = jsonColumns.getJSONObject(i);
            json.put(jsonColumn.getString("NAME"), jsonColumn.get("VALUE"));
            if(jsonColumn.getString("NAME").equals("IS_PRODUCT_USER"))
            {
                // Exact string compare: any value other than "false", such as "FALSE", skips the
                // appended columns; a missing column counts as "false".
                is_product_user=jsonColumn.getString("VALUE");
            }
            if(jsonColumn.getString("NAME").equals("DOMAIN_NAME"))
            {
                json = DomainUtil.getDomainDetails(jsonColumn.getString("VALUE"));
            }

        }
        if(is_product_user.equals("false"))
        {
            JSONObject jsonDom = new JSONObject();
            jsonDom.put("NAME","DOMAIN_FLAT_NAME");
            jsonDom.put("VALUE",json.getString("DOMAIN_FLAT_NAME"));
            // ORIGINAL_VALUE mirrors VALUE, so the added columns read as unchanged.
            jsonDom.put("ORIGINAL_VALUE",json.getString("DOMAIN_FLAT_NAME"));
            jsonColumns.put(jsonDom);
            jsonDom = new JSONObject();
            jsonDom.put("NAME","DOMAIN_DNS_NAME");
            jsonDom.put("VALUE",json.getString("DOMAIN_DNS_NAME"));
            jsonDom.put("ORIGINAL_VALUE",json.getString("DOMAIN_DNS_NAME"));
            jsonColumns.put(jsonDom);
        }
        // jsonColumns was modified in place, so this re-put stores the same array.
        jsonRow.put("COLUMNS", jsonColumns);
        return jsonRow;
    }


    private Properties getDomainDetails(JSONObject row) throws Exception {
        Properties properties = new Properties();
        JSONArray columns = row.getJSONArray("COLUMNS");
        for(int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            // A repeated NAME keeps only its last VALUE.
            properties.put(column.getString("NAME") , column.getString("VALUE"));
        }
        return properties;
    }
}
