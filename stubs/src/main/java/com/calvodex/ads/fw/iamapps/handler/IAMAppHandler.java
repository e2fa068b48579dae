// Stand-in for the maker's framework (com.calvodex.ads.fw.iamapps.handler.IAMAppHandler): the configured cloud (Office
// 365) admin accounts, rows of ADSIAMAppConfig (APP_CONFIG_ID, USER_NAME, PASSWORD, IS_DEFAULT_APP). Each account is
// also the Office 365 module's tenant (O365AccountConfiguration, the same id: both take ids from one sequence), which
// the module's tasks read: tenant name after the "@", admin name and password kept in step.
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class IAMAppHandler {
    private static final String T = "ADSIAMAppConfig";

    private static Criteria byId(Long id) { return new Criteria(Column.getColumn(T, "APP_CONFIG_ID"), id, 0); }

    /** Accounts of the category (only Office 365, category 1, exists here), without passwords. */
    public static JSONArray getHosts(Long categoryId) throws Exception {
        JSONArray out = new JSONArray();
        DataObject d = DataAccess.get(T, (Criteria) null);
        for (Iterator<Row> it = d.getRows(T); it.hasNext(); ) {
            Row r = it.next();
            out.put(new JSONObject().put("APP_CONFIG_ID", r.get("APP_CONFIG_ID")).put("USER_NAME", r.get("USER_NAME"))
                    .put("IS_DEFAULT_APP", Boolean.TRUE.equals(r.get("IS_DEFAULT_APP"))));
        }
        return out;
    }

    /** Adds the account, or updates it when ACTION is "update" (APP_CONFIG_ID given); returns its id. */
    public static Long addOrUpdateHost(JSONObject params) throws Exception {
        boolean update = "update".equalsIgnoreCase(params.optString("ACTION")) && params.has("APP_CONFIG_ID");
        DataObject d = update ? DataAccess.get(T, byId(Long.valueOf(params.get("APP_CONFIG_ID").toString()))) : new WritableDataObject();
        Row r = update && !d.isEmpty() ? d.getFirstRow(T) : new Row(T);
        r.set("USER_NAME", params.getString("USER_NAME"));
        if (params.has("PASSWORD")) r.set("PASSWORD", params.getString("PASSWORD"));
        if (r.get("IS_DEFAULT_APP") == null) r.set("IS_DEFAULT_APP", false);
        if (update && !d.isEmpty()) { d.updateRow(r); DataAccess.update(d); }
        else { d = new WritableDataObject(); d.addRow(r); DataAccess.add(d); }
        Long id = ((Number) r.get("APP_CONFIG_ID")).longValue();
        DataObject t = DataAccess.get(TENANT, tenant(id));
        Row a = t.isEmpty() ? new Row(TENANT) : t.getFirstRow(TENANT);
        String user = (String) r.get("USER_NAME");
        a.set("O365_ACCOUNT_ID", id);
        a.set("O365_ACCOUNT", user.substring(user.indexOf('@') + 1));
        a.set("ACCOUNT_NAME", user);
        a.set("PASSWORD", r.get("PASSWORD"));
        if (a.get("AZURE_ENVIRONMENT") == null) a.set("AZURE_ENVIRONMENT", params.optString("AZURE_ENVIRONMENT", "AZURE")); // the tenant's cloud: the global one unless given
        if (t.isEmpty()) { a.set("IS_DEFAULT_ACCOUNT", r.get("IS_DEFAULT_APP")); t.addRow(a); } else t.updateRow(a);
        DataAccess.update(t);
        return id;
    }

    private static final String TENANT = "O365AccountConfiguration";

    private static Criteria tenant(Long id) { return new Criteria(Column.getColumn(TENANT, "O365_ACCOUNT_ID"), id, 0); }

    public static void makeConfigAsDefault(Long appConfigId) throws Exception {
        DataObject d = DataAccess.get(T, (Criteria) null);
        for (Iterator<Row> it = d.getRows(T); it.hasNext(); ) {
            Row r = it.next();
            r.set("IS_DEFAULT_APP", appConfigId != null && appConfigId.equals(((Number) r.get("APP_CONFIG_ID")).longValue()));
            d.updateRow(r);
        }
        DataAccess.update(d);
        DataObject t = DataAccess.get(TENANT, (Criteria) null);
        for (Iterator<Row> it = t.getRows(TENANT); it.hasNext(); ) {
            Row a = it.next();
            a.set("IS_DEFAULT_ACCOUNT", appConfigId != null && appConfigId.equals(((Number) a.get("O365_ACCOUNT_ID")).longValue()));
            t.updateRow(a);
        }
        DataAccess.update(t);
    }

    public static void deleteHost(Long appConfigId) throws Exception {
        DataAccess.delete(byId(appConfigId));
        DataAccess.delete(tenant(appConfigId));
    }
}
