/*
 * Adapts the authentication framework to this product. Every user name is accepted as valid,
 * second-factor authenticators are narrowed to the modes enabled in the two-factor settings, and
 * the login id is put into the HTTP session at login. getAuthenticatorsList reads both the global
 * list of enabled modes and the per-user record, and prefers the single mode the user picked when
 * that mode is still enabled.
 */
package com.calvodex.erp.server.adsimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.erp.server.authentication.util.UserHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSAuthImpl extends ADSAuthDefaultImpl {
    private static Logger logger = Logger.getLogger(ADSAuthImpl.class.getName());

    /**
     * Accepts any login and domain by returning true, with no lookup.
     */
    @Override
    public boolean isValidUser(String loginName, String domainName) throws LoginException {
        return true;
    }

    /**
     * Returns an empty list for any level other than SECOND_FACTOR_AUTH, or when two-factor is
     * off. If the user's PAMMODULE_ID is still enabled, only the first authenticator with that id
     * is kept. Otherwise every authenticator with an enabled id is kept, in input order. For
     * example, enabled modes 1 and 3, user choice 2 and inputs with ids 1, 2, 3 give ids 1 and 3.
     * Exceptions are logged, and whatever was collected so far is returned.
     */
    @Override
    public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {

        List<ADSAuthDO> enabledAuthDOs = new ArrayList<ADSAuthDO>();

        try {
            if (authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH)) {
                if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {

                    List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
                    JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
                    Long selectedPAM = null;
                    if(tfaUserDetails.has("PAMMODULE_ID"))
                    {
                        selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
                        // A stored choice that is no longer enabled is dropped, so the user falls
                        // back to all enabled modes.
                        if(!tfaConfigList.contains(selectedPAM))
                        {
                            selectedPAM = null;
                        }
                    }

                    if(selectedPAM != null) {
                        for (int i = 0; i < authDOs.size(); i++) {
                            ADSAuthDO auth = authDOs.get(i);
                            if (auth.getId().equals(selectedPAM)) {
                                enabledAuthDOs.add(auth);
                                break;
                            }
                        }
                    }
                    else {
                        for (int i = 0; i < authDOs.size(); i++) {
                            ADSAuthDO auth = authDOs.get(i);
                            if (tfaConfigList.contains(auth.getId())) {
                                enabledAuthDOs.add(auth);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAuthenticatorsList", e);
        }

        return enabledAuthDOs;
    }

    /**
     * Loads the account, stores an AuthObject built from the AaaLogin row's LOGIN_ID under the
     * session attribute AUTH_OBJECT, and returns the account. getSession creates a session if none
     * exists. Any failure, including a missing row, becomes a LoginException carrying the original
     * message.
     */
    @Override
    public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {

        DataObject accountDO = null;

        try {
            accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
            Row loginRow = accountDO.getRow("AaaLogin");
            Long loginId = (Long) loginRow.get("LOGIN_ID");

            AuthObject authObject = new AuthObject(loginId);
            request.getSession().setAttribute("AUTH_OBJECT", authObject);
        }
        catch (Exception e) {
            throw new LoginException(e.getMessage());
        }

        return accountDO;
    }
}
