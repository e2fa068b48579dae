// Stand-in for the maker's authentication framework (com.adventnet.authentication.util.AuthDBUtil): reads a user's
// account from the AAA tables (AaaLogin, AaaUser, AaaUserStatus, AaaAccount, AaaAccountStatus, AaaService,
// AaaAccPassword, AaaPassword, AaaPasswordStatus, AaaPasswordProfile, AaaAuthorizedRole, AaaRole).
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;

public class AuthDBUtil {
    private static final String[][] JOINS = {
        {"AaaLogin", "AaaUser", "USER_ID"}, {"AaaUser", "AaaUserStatus", "USER_ID"}, {"AaaLogin", "AaaAccount", "LOGIN_ID"},
        {"AaaAccount", "AaaAccountStatus", "ACCOUNT_ID"}, {"AaaAccount", "AaaService", "SERVICE_ID"},
        {"AaaAccount", "AaaAccPassword", "ACCOUNT_ID"}, {"AaaAccPassword", "AaaPassword", "PASSWORD_ID"},
        {"AaaPassword", "AaaPasswordStatus", "PASSWORD_ID"}, {"AaaPassword", "AaaPasswordProfile", "PASSWDPROFILE_ID"},
        {"AaaAccount", "AaaAuthorizedRole", "ACCOUNT_ID"}, {"AaaAuthorizedRole", "AaaRole", "ROLE_ID"}};

    /** The account rows of the login (name and domain compared ignoring case; service by AaaService.NAME unless null); empty when there is none. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable("AaaLogin"));
        q.addSelectColumn(Column.getColumn(null, "*"));
        for (String[] j : JOINS) q.addJoin(new Join(j[0], j[1], new String[] {j[2]}, new String[] {j[2]}, Join.LEFT_JOIN));
        Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
            .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        if (serviceName != null) c = c.and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false));
        q.setCriteria(c);
        return DataAccess.get(q);
    }

    /** Names of the roles (AaaRole.NAME) in the account. */
    public static List<String> getAuthorizedRoles(DataObject accountDO) throws DataAccessException {
        List<String> roles = new ArrayList<>();
        for (Iterator<Row> it = accountDO.getRows("AaaRole"); it.hasNext(); ) roles.add((String) it.next().get("NAME"));
        return roles;
    }

    /** The Credential of the login session with this SSO id (see PAM.login), null when there is none. */
    public static Credential constructCredential(String contextPath, String ssoId, HttpServletRequest request) {
        return PAM.getCredential(ssoId);
    }
}
