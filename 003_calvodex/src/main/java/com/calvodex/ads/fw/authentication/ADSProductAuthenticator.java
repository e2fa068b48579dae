package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.delegation.role.RoleConstants;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.logging.Logger;

/**
 * This class is used to authenticate the product users using the encrypted java hashed passwords
 */
public class  ADSProductAuthenticator {

    protected static Logger out = Logger.getLogger("ADSLogger");
    protected static String service = "System";

    public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
        try {
            if (isValidProductUser(loginName, password)) {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName,  service, CommonUtil.getApplicationDomainName());
                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
                for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
                    if (rolesList.contains(superAdminRole)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            throw (e);
        }
        return false;

    }

    public Boolean isValidProductUser(String loginName, String password) throws Exception {
        try {

            Row passwordRow = null;
            DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, CommonUtil.getApplicationDomainName());
            if (accountDO == null) {
                throw new Exception("00001000");
            }
            if (!accountDO.containsTable("AaaAccount")) {
                throw new Exception("00001000");
            } else if (!accountDO.containsTable("AaaPassword")) {
                throw new Exception("00001000");
            }
            Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
            if (pstatsRow != null && pstatsRow.get("STATUS").equals("BADLOGIN")) {
                throw new Exception("00002000");
            }
            passwordRow = accountDO.getFirstRow("AaaPassword");
            String passwordFromDb = (String) passwordRow.get("PASSWORD");
            String salt = (String) passwordRow.get("SALT");
            String algorithm = (String) passwordRow.get("ALGORITHM");
            String encPassword  = AuthUtil.getEncryptedPassword(password, salt, algorithm);
            if (!passwordFromDb.equals(encPassword)) {
                throw new Exception("00003000");
            } else {
                return true;
            }
        } catch (Exception e) {
            throw new Exception(ADSErrorHandler.getErrorObject(e.getMessage()).toString());
        }
    }

}
