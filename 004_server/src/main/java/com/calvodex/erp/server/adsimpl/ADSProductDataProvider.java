/*
 * Supplies the framework with two built-in System accounts, admin and operator, both in the
 * application's domain and both forced to change their password at first login. Only admin is
 * flagged as the default administrator.
 */
package com.calvodex.erp.server.adsimpl;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSProductDataProvider extends ProductDataProvider {

    /**
     * Builds a new array on each call, so a caller can change it without affecting later calls.
     */
    @Override
    public JSONArray getAllDefaultAccounts() {

        JSONArray defaultAccounts = new JSONArray();

        JSONObject admin = new JSONObject();
        admin.put("USER_NAME", "admin");
        admin.put("SERVICE_NAME", "System");
        admin.put("DOMAIN_NAME", CommonUtil.getApplicationDomainName());
        admin.put("DEFAULT_PASSWORD", "admin");
        admin.put("IS_DEFAULT_ADMIN", true);
        admin.put("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED", true);
        defaultAccounts.put(admin);

        JSONObject operator = new JSONObject();
        operator.put("USER_NAME", "operator");
        operator.put("SERVICE_NAME", "System");
        operator.put("DOMAIN_NAME", CommonUtil.getApplicationDomainName());
        operator.put("DEFAULT_PASSWORD", "admin");
        operator.put("IS_DEFAULT_ADMIN", false);
        operator.put("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED", true); //forcing operator password change on login as well.
        defaultAccounts.put(operator);

        return defaultAccounts;
    }
}
