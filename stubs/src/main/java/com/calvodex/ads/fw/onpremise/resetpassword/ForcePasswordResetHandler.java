// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler): whether a
// built-in account (ProductDataProvider.getAllDefaultAccounts) still has its default password, by hashing the default
// with the account's stored salt and algorithm and comparing.
package com.calvodex.ads.fw.onpremise.resetpassword;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForcePasswordResetHandler {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /** account: USER_NAME, SERVICE_NAME, DOMAIN_NAME, DEFAULT_PASSWORD. True also when the account does not exist. */
    public static boolean isDefaultPasswordChanged(JSONObject account) throws Exception {
        DataObject accountDO = AuthDBUtil.getAccountDO(account.getString("USER_NAME"), account.optString("SERVICE_NAME", "System"), account.getString("DOMAIN_NAME"));
        if (accountDO == null || !accountDO.containsTable("AaaPassword")) return true;
        Row pwd = accountDO.getFirstRow("AaaPassword");
        String hash = AuthUtil.getEncryptedPassword(account.getString("DEFAULT_PASSWORD"), (String) pwd.get("SALT"), (String) pwd.get("ALGORITHM"));
        return !hash.equals(pwd.get("PASSWORD"));
    }

    /** False while the default administrator keeps the default password, or when that cannot be checked. */
    public static boolean isDefaultAdminPasswordChanged() {
        try {
            JSONArray accounts = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getAllDefaultAccounts();
            for (int i = 0; i < accounts.length(); i++)
                if (accounts.getJSONObject(i).optBoolean("IS_DEFAULT_ADMIN")) return isDefaultPasswordChanged(accounts.getJSONObject(i));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Default admin password check failed", e);
            return false;
        }
    }
}
