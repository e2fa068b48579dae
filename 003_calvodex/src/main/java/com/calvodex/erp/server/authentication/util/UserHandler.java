/*
 * Creates, reads, changes and deletes user logins kept in the AAA tables, and lists AD users,
 * domains and roles for the admin screens. Reads use the persistence layer's DataObject API; the
 * AD user list and count use plain JDBC with paging. The base addUser writes the whole chain in
 * one add: user, status, login, account, password, password status, role link and owner profile.
 * The technician methods call it and then add an ADS role row (ADSTechnicianDelegatedRoles) and
 * permission rows (AaaUserProperty). Logins are matched by name ignoring case plus a domain, and a
 * null DOMAINNAME counts as the local "ERP Authentication" domain. Read methods mostly log errors
 * and return an empty list, 0, false or null, while write methods throw.
 */
package com.calvodex.erp.server.authentication.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.security.auth.login.LoginException;
import org.json.JSONObject;

public class UserHandler {
	
	/**
	 * One generator is shared by every call to generateSalt.
	 */
	private static final SecureRandom SALT_RANDOM = new SecureRandom();
	
	private static String generateSalt() {
		// nextInt's bound is exclusive, so the value runs from 0 to 99,999,999 and the %08d pad
		// always gives exactly 8 digits. For example, 4217 becomes "00004217".
		return String.format("%08d", SALT_RANDOM.nextInt(100000000));
	}
	
	/**
	 * Pages through ADUsers for one domain, sorted by NAME, and returns maps with keys "Name" and
	 * "CanonicalName". The pattern is bound as it is, so the caller supplies any LIKE wildcards.
	 * Any exception is printed, and the rows read so far (possibly none) are returned.
	 */
	public static List<Map<String, Object>> getADUserList(String searchPattern, String domainName, int startIndex, int numOfObjects) {
		List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
		StringBuffer queryBuf = new StringBuffer("SELECT NAME,CANONICAL_NAME FROM ADUsers WHERE DOMAIN_NAME=?");
		// A null or empty pattern means no name filter. The same flag decides both the SQL text
		// and whether parameter 2 is bound, so the two always agree.
		boolean hasPattern = searchPattern != null && !searchPattern.isEmpty();
		if(hasPattern) {
			queryBuf = queryBuf.append(" AND NAME LIKE ?");
		}
		queryBuf = queryBuf.append(" ORDER BY NAME ASC");
		// startIndex is a zero-based row offset. startIndex 50 with numOfObjects 25 returns the
		// 51st to 75th names in NAME order.
		queryBuf = queryBuf.append(" LIMIT "+numOfObjects+" OFFSET "+startIndex); // PostgreSQL form of LIMIT start,count
		String query = queryBuf.toString();
        // Only the SQL text is logged; the domain and pattern values are bound later and do not
        // appear in it.
        EmpUtil.emplog(2, "UserHandler : getADUserList: SQL Query: "+query);

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            statement = connection.prepareStatement(query);
            // Parameter 1 is always the domain; parameter 2 exists only when a pattern was given.
            statement.setString(1, domainName);
            if(hasPattern) {
                statement.setString(2, searchPattern);
            }
            resultSet = statement.executeQuery();
            while(resultSet.next()) {
            	Map<String, Object> userMap = new HashMap<String, Object>();
            	// Values are kept as whatever objects the JDBC driver returns for these columns.
            	userMap.put("Name", resultSet.getObject("NAME"));
            	userMap.put("CanonicalName", resultSet.getObject("CANONICAL_NAME"));
            	userList.add(userMap);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Under JDBC, closing the statement also closes its result set. Errors while closing
            // are ignored, so the list is still returned.
            try {
                if(statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch(SQLException se) {
            }
        }
        return userList;
	}

	/**
	 * Counts the rows that getADUserList would page through, using the same domain and pattern
	 * filter but no ORDER BY or LIMIT. For example, a count of 120 with a page size of 25 means 5
	 * pages. Returns 0 on any failure.
	 */
	public static int getADUserCount(String searchPattern, String domainName) {
		int count = 0;
		StringBuffer queryBuf = new StringBuffer("SELECT Count(*) FROM ADUsers WHERE DOMAIN_NAME=?");
		boolean hasPattern = searchPattern != null && !searchPattern.isEmpty();
		if(hasPattern) {
			queryBuf = queryBuf.append(" AND NAME LIKE ?");
		}
		
		String query = queryBuf.toString();
		EmpUtil.emplog(2, "UserHandler : getADUserCount: SQL Count Query : "+query);
		
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            statement = connection.prepareStatement(query);
            statement.setString(1, domainName);
            if(hasPattern) {
                statement.setString(2, searchPattern);
            }
            resultSet = statement.executeQuery();
            // COUNT(*) returns a single row, so this adds that one value to the starting 0.
            while(resultSet.next()) {
        	   count += resultSet.getInt(1);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch(SQLException se) {
            }
        }
		EmpUtil.emplog(2, "UserHandler : getADUserCount: User Count : "+count);
        return count;
	}

	/**
	 * Returns one map per Domains row with the DNS name and the NetBIOS name; isADTechnician
	 * matches a domain against either name. A read failure gives an empty list.
	 */
	public static List<Map<String, String>> getDomains() {
		List<Map<String, String>> domainList = new ArrayList<Map<String, String>>();
		try {
			DataObject dao = CommonUtil.getPersistence().get("Domains", (Criteria)null);
			Iterator<Row> it = dao.getRows("Domains");
			while(it.hasNext()) {
				Map<String, String> domainMap = new HashMap<String, String>();
				Row rw = it.next();
				
				String domainName = (String)rw.get("DOMAIN_NAME");
				String domainNetBiosName = (String)rw.get("DOMAIN_NETBIOS_NAME");
				
				domainMap.put("DOMAIN_NAME", domainName);
				// The NetBIOS name is uppercased here, but isADTechnician compares ignoring case,
				// so this change does not affect that match.
				domainMap.put("DOMAIN_NETBIOS_NAME", domainNetBiosName.toUpperCase());
				
				domainList.add(domainMap);
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return domainList;
	}
	
	/**
	 * Returns only the DNS names, in the order the rows come back, or an empty list on a read
	 * failure.
	 */
	public static List<String> getDomainNameList() {
		List<String> domainList = new ArrayList<String>();
		try {
			DataObject dao = CommonUtil.getPersistence().get("Domains", (Criteria)null);
			Iterator<Row> it = dao.getRows("Domains");
			while(it.hasNext()) {
				Row rw = it.next();
				
				String domainName = (String)rw.get("DOMAIN_NAME");
				domainList.add(domainName);
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return domainList;
	}
	
	public static List<Map<String, Object>> getRoles() {
		List<Map<String, Object>> rolesList = new ArrayList<Map<String, Object>>();
		try {
			Criteria c = null;
			// A null criteria reads the whole AaaRole table. Each row becomes a map with keys
			// ROLE_NAME and ROLE_ID.
			DataObject dataObject = CommonUtil.getPersistence().get("AaaRole", c);
			if(dataObject.size("AaaRole") > 0) {
				Iterator<Row> iterator = dataObject.getRows("AaaRole");
				while(iterator.hasNext()) {
					Map<String, Object> roleMap = new HashMap<String, Object>();
					Row roleRow = iterator.next();
					roleMap.put("ROLE_NAME", (String)roleRow.get("NAME"));
					roleMap.put("ROLE_ID", (Long)roleRow.get("ROLE_ID"));
					rolesList.add(roleMap);
				}
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return rolesList;
	}

	/**
	 * Reads all six tables in a single persistence call with no criteria. Then, for each AaaUser
	 * row, it walks status, login, account, authorized role and role by matching rows inside that
	 * DataObject in memory, not by further queries. Each lookup takes one row, so a user is
	 * assumed to have a status, a login, an account and a role link; a user with several roles
	 * shows only one.
	 */
	public static List<Map<String, Object>> getUsers() {
		List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
		try {
			Criteria c = null;
			List<String> tableList = new ArrayList<String>();
			tableList.add("AaaUser");
			tableList.add("AaaUserStatus");
			tableList.add("AaaLogin");
			tableList.add("AaaAccount");
			tableList.add("AaaAuthorizedRole");
			tableList.add("AaaRole");
			List<String> leftJoinList = new ArrayList<String>();
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, leftJoinList, c);
			if(dataObject.size("AaaUser") > 0){
				Iterator<Row> iterator = dataObject.getRows("AaaUser");
				while(iterator.hasNext()) {
					Map<String, Object> userMap = new HashMap<String, Object>();
					Row userRow = iterator.next();
					
					// Get the status of the user
					Long userId = (Long)userRow.get("USER_ID");
					// c is reused for each lookup below and replaced by a new criteria every time.
					c = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId , QueryConstants.EQUAL);
					Row userStatusRow = dataObject.getRow("AaaUserStatus", c);
					userMap.put("STATUS", (String)userStatusRow.get("STATUS"));
					
					c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId , QueryConstants.EQUAL);
					Row loginRow = dataObject.getRow("AaaLogin", c);
					
					// Get the Login info of the user
					Long loginId = (Long)loginRow.get("LOGIN_ID");//AaaLogin
					userMap.put("LOGIN_ID", loginId);
					userMap.put("LOGIN_NAME", (String)loginRow.get("NAME"));
					
					String domainName = (String)loginRow.get("DOMAINNAME"); //NO I18N
					// Logins created with an empty domain are stored with a null DOMAINNAME, and
					// this list shows them as "-".
					if(domainName != null) {
						userMap.put("DOMAIN_NAME", domainName);
					} else {
						userMap.put("DOMAIN_NAME", "-");
					}
					
					// Get the role info of the user
					c = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId , QueryConstants.EQUAL);
					Row accountRow = dataObject.getRow("AaaAccount", c);
					
					c = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), (Long)accountRow.get("ACCOUNT_ID") , QueryConstants.EQUAL);
					Row authRoleRow = dataObject.getRow("AaaAuthorizedRole", c);
					
					c = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), (Long)authRoleRow.get("ROLE_ID") , QueryConstants.EQUAL);
					Row roleRow = dataObject.getRow("AaaRole", c);
					userMap.put("ROLE", (String)roleRow.get("NAME"));
					
					userList.add(userMap);
				}
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return userList;
	}
	
	/**
	 * Matches NAME ignoring case across all domains, so when the same name exists in several
	 * domains, one of them is returned. Returns 0 when there is no match or on a read failure; the
	 * two-argument overload adds a domain filter.
	 */
	public static long getLoginId(String loginName) {
		long loginId = 0;
		try {
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName , QueryConstants.EQUAL, false);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", c);
			if(dataObject.size("AaaLogin") > 0){
				Row loginRow = dataObject.getRow("AaaLogin");
				
				loginId = (Long)loginRow.get("LOGIN_ID");
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return loginId;
	}
	
	/**
	 * Returns LOGIN_NAME, DOMAIN_NAME, ROLE_NAME, ROLE_ID, STATUS and ADS_ROLE_ID for the login,
	 * or an empty map when the login is missing or the read fails. deleteUser(Long, boolean),
	 * updateTechnicianRole and changePassword rely on its DOMAIN_NAME.
	 */
	public static Map<String, Object> getUserDetails(long loginId) {
		Map<String, Object> userMap = new HashMap<String, Object>();
		try {
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Long.valueOf(loginId) , QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<String>();
			tableList.add("AaaLogin");
			tableList.add("AaaAccount");
			tableList.add("AaaAuthorizedRole");
			tableList.add("AaaRole");
			List<String> leftJoinList = new ArrayList<String>();
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, leftJoinList, c);
			if(dataObject.size("AaaLogin") > 0){
				Row loginRow = dataObject.getRow("AaaLogin");
				userMap.put("LOGIN_NAME", (String)loginRow.get("NAME"));
				
				String domainName = (String)loginRow.get("DOMAINNAME");//NO I18N
				if(domainName != null) {
					userMap.put("DOMAIN_NAME", domainName);
				}
				else {
					// This literal equals ERP_DOMAIN, so when the value is passed back through
					// domainCriteria it matches the null-domain row again.
					userMap.put("DOMAIN_NAME", "ERP Authentication");
				}
				// Get the role info of the user
				c = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), Long.valueOf(loginId) , QueryConstants.EQUAL);
				Row accountRow = dataObject.getRow("AaaAccount", c);
				
				c = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), (Long)accountRow.get("ACCOUNT_ID") , QueryConstants.EQUAL);
				Row authRoleRow = dataObject.getRow("AaaAuthorizedRole", c);
				
				c = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), (Long)authRoleRow.get("ROLE_ID") , QueryConstants.EQUAL);
				Row roleRow = dataObject.getRow("AaaRole", c);
				userMap.put("ROLE_NAME", (String)roleRow.get("NAME"));
				userMap.put("ROLE_ID", (Long)roleRow.get("ROLE_ID"));
				// the API callers (GetURIResponse, GetDashboard) also read the user's status and ADS role
				Row statusRow = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), loginRow.get("USER_ID"), QueryConstants.EQUAL)).getRow("AaaUserStatus");
				userMap.put("STATUS", statusRow == null ? null : statusRow.get("STATUS"));
				// Null when the user has no ADSTechnicianDelegatedRoles row.
				userMap.put("ADS_ROLE_ID", getADSRoleId(Long.valueOf(loginId)));
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return userMap;
	}

	/**
	 * Both domainName and pwd must be non-null; an empty string is their "none" value. An empty
	 * domain is stored as a null DOMAINNAME, and an empty password is replaced by a random UUID
	 * string. All rows are built in one WritableDataObject and written by a single add, so any
	 * error comes back to the caller.
	 */
	public static void addUser(String loginName, String pwd, String domainName, String roleName) throws Exception {
		
		if(domainName.equals("")) {
			domainName = null;
		}
		if(pwd.equals("")) {
			pwd = UUID.randomUUID().toString();
		}
		// Checking for existing user account
		if(isUserAccountAvailable(loginName, domainName)) {
			throw new Exception("erp.admin.userMgmt.addUser.error_msg_user_account_already_exists");
		}
		// Getting role id
		long roleId = getRoleId(roleName);
		// getRoleId returns 0 for an unknown role name.
		if(roleId == 0) {
			throw new Exception("No role " + roleName);
		}
		WritableDataObject dobj = new WritableDataObject();
		Row userRow = new Row("AaaUser");
        userRow.set("FIRST_NAME", loginName);
        userRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        dobj.addRow(userRow);

        Row userStatusRow = new Row("AaaUserStatus");
        // Child rows copy USER_ID from userRow before anything is written, so the key comes from
        // the new row itself and links these rows within this DataObject.
        userStatusRow.set("USER_ID", userRow.get("USER_ID"));
        userStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        userStatusRow.set("STATUS", "ACTIVE");
        dobj.addRow(userStatusRow);

        Row loginRow = new Row("AaaLogin");
        loginRow.set("USER_ID", userRow.get("USER_ID"));
        // The name is stored in lower case, and every lookup in this class compares names ignoring
        // case.
        loginRow.set("NAME", loginName.toLowerCase());
        loginRow.set("DOMAINNAME", domainName);
        dobj.addRow(loginRow);

        Row accRow = new Row("AaaAccount");
        // accRow's ACCOUNT_ID is copied into the password link, role link, status and owner
        // profile rows. accRow itself is added to dobj only further down.
        accRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
        accRow.set("SERVICE_ID", 1L);
        accRow.set("ACCOUNTPROFILE_ID", 2L);
        accRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        
        // Each user gets a fresh salt, stored next to the hash; updateUserPwd and changePassword
        // rehash with this stored SALT.
        String salt = generateSalt();
        Row passwordRow = new Row("AaaPassword");
        passwordRow.set("PASSWORD", AuthUtil.getEncryptedPassword(pwd, salt));
        passwordRow.set("PASSWDPROFILE_ID", 2L);
        passwordRow.set("SALT", salt);
        passwordRow.set("PASSWDRULE_ID", 1L);
        passwordRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        passwordRow.set("ALGORITHM", "MD5"); // the hash getEncryptedPassword makes for this salt; the login check reads it
        dobj.addRow(passwordRow);
        // status rows the login check (EMPADAuthenticator.isValidAccount) reads
        Row passwordStatusRow = new Row("AaaPasswordStatus");
        passwordStatusRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
        passwordStatusRow.set("STATUS", "ACTIVE");
        passwordStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        dobj.addRow(passwordStatusRow);
        
        Row accPassRow = new Row("AaaAccPassword");
        accPassRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        accPassRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
        dobj.addRow(accPassRow);

        Row accAuthRow = new Row("AaaAuthorizedRole");
        accAuthRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        accAuthRow.set("ROLE_ID", roleId);
        dobj.addRow(accAuthRow);
        
        dobj.addRow(accRow);
        Row accStatusRow = new Row("AaaAccountStatus");
        accStatusRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        accStatusRow.set("STATUS", "ACTIVE");
        accStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        dobj.addRow(accStatusRow);
        
        int noOfSubAccounts = -1;
        Row accOwnerProfileRow = new Row("AaaAccOwnerProfile");
        accOwnerProfileRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        accOwnerProfileRow.set("ALLOWED_SUBACCOUNT", new Integer(noOfSubAccounts));
        dobj.addRow(accOwnerProfileRow);

        // This one add writes every row built above.
        CommonUtil.getPersistence().add(dobj);
        
	}
	/**
	 * Returns true when a login exists whose name matches the lower-cased loginName (ignoring
	 * case) in the domain. For an empty domain or ERP_DOMAIN, domainCriteria also matches a null
	 * DOMAINNAME. Any exception, including a null loginName, is logged and gives false.
	 */
	public static boolean isUserAccountAvailable(String loginName, String domainName) {
		boolean isAvailable = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName.toLowerCase(),QueryConstants.EQUAL,false);
			criteria = criteria.and(domainCriteria(domainName));
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria); 
			if (!dataObject.isEmpty()) {
				isAvailable = true;
			}
		}
		catch (Exception e) {
			EmpUtil.emplog(3, "Error occured while checking user account status");
			e.printStackTrace();
		}
		return isAvailable;
	
	}

	/**
	 * Matches the role name ignoring case. 0 means no such role, and addUser and updateUser throw
	 * on 0.
	 */
	public static long getRoleId(String roleName) {
		long roleId = 0;
		try {
			Criteria c = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName , QueryConstants.EQUAL, false);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaRole", c);
			if(dataObject.size("AaaRole") > 0){
				Row roleRow = dataObject.getRow("AaaRole");
				roleId = (Long)roleRow.get("ROLE_ID");
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		
		return roleId;
	}
	
	/**
	 * Moves the login's account to another AAA role by rewriting ROLE_ID on its AaaAuthorizedRole
	 * row. Nothing is written when the login has no account. The role is resolved before the row
	 * is changed, so an unknown role name throws before any update.
	 */
	public static void updateUser(long loginId, String roleName) throws Exception {
		Criteria c = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), Long.valueOf(loginId) , QueryConstants.EQUAL);
		List<String> tableList = new ArrayList<String>();
		tableList.add("AaaAccount");
		tableList.add("AaaAuthorizedRole");
		List<String> leftJoinList = new ArrayList<String>();
		DataObject dataObject = CommonUtil.getPersistence().get(tableList, leftJoinList, c);
		if(dataObject.size("AaaAccount") > 0) {
			Row accountRow = dataObject.getRow("AaaAccount");
			c = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), (Long)accountRow.get("ACCOUNT_ID") , QueryConstants.EQUAL);
			Row authRoleRow = dataObject.getRow("AaaAuthorizedRole", c);
			long roleId = getRoleId(roleName);
			if(roleId == 0) {
				throw new Exception("No role " + roleName);
			}
			authRoleRow.set("ROLE_ID", roleId);
			dataObject.updateRow(authRoleRow);
			CommonUtil.getPersistence().update(dataObject);
		}
	}
	
	/**
	 * Walks login, account, AaaAccPassword and AaaPassword, then rehashes the new password with
	 * the row's existing SALT. Only PASSWORD changes; ALGORITHM and CREATEDTIME keep their values.
	 * Nothing happens for an unknown loginId.
	 */
	public static void updateUserPwd(long loginId, String pwd) throws Exception {
		Criteria c = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Long.valueOf(loginId) , QueryConstants.EQUAL);
		List<String> tableList = new ArrayList<String>();
		tableList.add("AaaLogin");
		tableList.add("AaaAccount");
		tableList.add("AaaAccPassword");
		tableList.add("AaaPassword");
		List<String> leftJoinList = new ArrayList<String>();
		DataObject dataObject = CommonUtil.getPersistence().get(tableList, leftJoinList, c);
		if(dataObject.size("AaaLogin") > 0) {
			Row loginRow = dataObject.getRow("AaaLogin");
			String loginName = (String)loginRow.get("NAME");
			
			c = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), (Long)loginRow.get("LOGIN_ID") , QueryConstants.EQUAL);
			Row accountRow = dataObject.getRow("AaaAccount", c);
			
			c = new Criteria(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), (Long)accountRow.get("ACCOUNT_ID") , QueryConstants.EQUAL);
			Row accPwdRow = dataObject.getRow("AaaAccPassword", c);
			
			c = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), (Long)accPwdRow.get("PASSWORD_ID") , QueryConstants.EQUAL);
			Row pwdRow = dataObject.getRow("AaaPassword", c);
			
			pwdRow.set("PASSWORD", AuthUtil.getEncryptedPassword(pwd, (String)pwdRow.get("SALT")));
			dataObject.updateRow(pwdRow);
			CommonUtil.getPersistence().update(dataObject);
			// Only after the update succeeds: for the login named admin (any case), the product
			// parameter IS_PASSWORD_CHANGED is set to "true".
			if(loginName.equalsIgnoreCase("admin")) {
				CommonUtil.setSymParameter("IS_PASSWORD_CHANGED", "true");
			}
		}
	}

	/**
	 * Deletes only the AaaUser row of the login; rows in other tables go only if the persistence
	 * layer removes dependent rows. Errors, including an unknown loginId whose row is null, are
	 * logged and not thrown. deleteUser(Long, boolean) instead deletes each table explicitly.
	 */
	public static void deleteUser(long loginId) {
		try {
			Criteria selectCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),Long.valueOf(loginId),QueryConstants.EQUAL);

			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", selectCriteria);
			Row row = dataObject.getRow("AaaLogin");
			long userId = (Long)row.get("USER_ID");
			
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"),Long.valueOf(userId),QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
		}
		catch (Exception e) {
			EmpUtil.emplog(3,"Error in deleting helpdesk user");
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the user's AaaUserStatus to DISABLED and returns true once the update is written. It
	 * returns false when the login has no rows or the update fails.
	 */
	public static boolean disableAccount(long loginId)
	{
		DataObject accountDobj = getAccountDataObject(loginId);
		Row userStatusRow = null;
		if(accountDobj != null && !accountDobj.isEmpty())
		{
			try {
				userStatusRow = accountDobj.getFirstRow("AaaUserStatus");
				userStatusRow.set("STATUS", "DISABLED");
				accountDobj.updateRow(userStatusRow);
				// Only a DataAccessException is caught here; other exceptions go to the caller.
				accountDobj = CommonUtil.getPersistence().update(accountDobj);
				return true;
			}
			catch (DataAccessException e) {
				e.printStackTrace();
			}
		} else {
			EmpUtil.emplog(3, "No such account exists.");
		}
		return false;
	}
	
	/**
	 * Same steps as disableAccount, but it writes the ACTIVE status that addUser gives new users.
	 */
	public static boolean enableAccount(Long loginId)
	{
		DataObject accountDobj = getAccountDataObject(loginId);
		Row userStatusRow = null;
		if(accountDobj != null && !accountDobj.isEmpty())
		{
			try {
				userStatusRow = accountDobj.getFirstRow("AaaUserStatus");
				userStatusRow.set("STATUS", "ACTIVE");
				accountDobj.updateRow(userStatusRow);
				accountDobj = CommonUtil.getPersistence().update(accountDobj);
				return true;
			}
			catch (DataAccessException e) {
				e.printStackTrace();
			}
		} else {
			EmpUtil.emplog(3, "No such account exists.");
		}
		return false;
	}
	
	/**
	 * Loads the login, its user and its status together. It returns null on a DataAccessException,
	 * which both callers check for along with an empty result.
	 */
	private static DataObject getAccountDataObject(Long loginId) {
		DataObject accountDobj = null;
		try {
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<String>();
			tableList.add("AaaLogin");
			tableList.add("AaaUser");
			tableList.add("AaaUserStatus");
			List<String> leftJoinList = new ArrayList<String>();
			accountDobj = CommonUtil.getPersistence().get(tableList, leftJoinList, c);
		} catch (DataAccessException e) 
		{
			EmpUtil.emplog(3,	"DataAccessException occured while retriveing the user account of Loginid : " + loginId);
			e.printStackTrace();
		}
		return accountDobj;
	}

	// ---- Technician accounts: AAA login plus its ADS role (ADSTechnicianDelegatedRoles) and its
	// permissions (AaaUserProperty "Export" / "EditPassword"). Local logins use the domain
	// "ERP Authentication".

	private static final String ERP_DOMAIN = "ERP Authentication";

	/**
	 * Null or "" becomes ERP_DOMAIN, and any other name is returned unchanged; for example, ""
	 * becomes "ERP Authentication".
	 */
	private static String loginDomain(String domainName) {
		return (domainName == null || domainName.equals("")) ? ERP_DOMAIN : domainName;
	}

	/**
	 * Compares DOMAINNAME ignoring case. For the local domain it also accepts a null DOMAINNAME,
	 * because the base addUser stores null for an empty domain while the technician addUser stores
	 * "ERP Authentication". For example, "" or "ERP Authentication" matches either form.
	 */
	private static Criteria domainCriteria(String domainName) {
		Criteria c = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), loginDomain(domainName), QueryConstants.EQUAL, false);
		return ERP_DOMAIN.equals(loginDomain(domainName)) ? c.or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL)) : c;
	}

	/** Adds a technician: the login with role "Operator", its ADS role and its permissions. */
	public static void addUser(String loginName, String pwd, String domainName, String adsRoleId, String exportPermission, Object unused, JSONObject params, boolean isCentralizedRequest) throws Exception {
		// Normalizing first makes the base addUser store "ERP Authentication" instead of null. The
		// login lookup and the ADS role row below then use the same value.
		domainName = loginDomain(domainName);
		addUser(loginName, pwd, domainName, "Operator");
		// The base addUser returns nothing, so the new login is read back by name and domain to
		// get its LOGIN_ID and then its USER_ID.
		Long loginId = getLoginId(loginName, domainName);
		Long userId = getUserId(loginId);
		WritableDataObject dobj = new WritableDataObject();
		// The ADS role row is added only when an id is given, and adsRoleId must be a decimal
		// number for Long.valueOf.
		if (adsRoleId != null && !adsRoleId.equals("")) {
			Row roleRow = new Row("ADSTechnicianDelegatedRoles");
			roleRow.set("USER_ID", userId);
			roleRow.set("ROLE_ID", Long.valueOf(adsRoleId));
			roleRow.set("DOMAIN_NAME", domainName);
			dobj.addRow(roleRow);
		}
		// Only "true" in any case is stored as "true"; null, "" or any other text is stored as
		// "false".
		dobj.addRow(propertyRow(userId, "Export", String.valueOf(Boolean.parseBoolean(exportPermission))));
		// optString with a null default returns null when the key is missing. So a missing params
		// or key stores "true", "false" stores "false", and "yes" also stores "false".
		String editPassword = params == null ? null : params.optString("editPassword", null);
		dobj.addRow(propertyRow(userId, "EditPassword", String.valueOf(editPassword == null || Boolean.parseBoolean(editPassword))));
		// This second add writes the ADS role and both permission rows; the login itself was
		// already written by the base addUser.
		CommonUtil.getPersistence().add(dobj);
	}

	/** Adds a login with an AAA role; exportPermission "true" or "false" is stored as its export right. */
	public static void addUser(String loginName, String pwd, String domainName, String roleName, String exportPermission) throws Exception {
		// The login is created first. Export is stored only for a non-empty exportPermission;
		// without that row, isShowExport treats the login as allowed. An empty domainName still
		// finds the null-domain login through domainCriteria.
		addUser(loginName, pwd, domainName, roleName);
		if (exportPermission != null && !exportPermission.equals("")) {
			setUserProperty(getUserId(getLoginId(loginName, domainName)), "Export", String.valueOf(Boolean.parseBoolean(exportPermission)));
		}
	}

	/**
	 * Builds an unsaved property row; the callers add it to a DataObject.
	 */
	private static Row propertyRow(Long userId, String name, String value) {
		Row r = new Row("AaaUserProperty");
		r.set("USER_ID", userId);
		r.set("PROP_NAME", name);
		r.set("PROP_VALUE", value);
		return r;
	}

	/**
	 * Deletes every row with this user and name, then adds one new row, so afterwards the user has
	 * exactly one value for the name.
	 */
	private static void setUserProperty(Long userId, String name, String value) throws Exception {
		Criteria c = new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), name, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(c);
		WritableDataObject dobj = new WritableDataObject();
		dobj.addRow(propertyRow(userId, name, value));
		CommonUtil.getPersistence().add(dobj);
	}

	/**
	 * Returns the value of a matching row, or null when the user has no such property.
	 */
	private static String getUserProperty(Long userId, String name) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), name, QueryConstants.EQUAL));
		Row r = CommonUtil.getPersistence().get("AaaUserProperty", c).getFirstRow("AaaUserProperty");
		return r == null ? null : (String) r.get("PROP_VALUE");
	}

	/** Changes the technician's ADS role and permissions; a null argument leaves that one as it is. */
	public static void updateTechnicianRole(long loginId, String adsRoleId, String exportPermission, String editPasswordPermission) throws Exception {
		// An unknown login throws before anything is changed.
		Long userId = getUserId(loginId);
		if (userId == null) {
			throw new Exception("No login " + loginId);
		}
		// Null or "" keeps the current ADS role. Otherwise all of the user's delegated roles are
		// deleted and one new row is added, with the domain from getUserDetails ("ERP
		// Authentication" for null-domain logins).
		if (adsRoleId != null && !adsRoleId.equals("")) {
			Criteria c = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
			Row roleRow = new Row("ADSTechnicianDelegatedRoles");
			roleRow.set("USER_ID", userId);
			roleRow.set("ROLE_ID", Long.valueOf(adsRoleId));
			roleRow.set("DOMAIN_NAME", getUserDetails(loginId).get("DOMAIN_NAME"));
			WritableDataObject dobj = new WritableDataObject();
			dobj.addRow(roleRow);
			CommonUtil.getPersistence().add(dobj);
		}
		// Null keeps a permission as it is; any other value not equal to "true" (ignoring case) is
		// stored as "false". Unlike adsRoleId, an empty string here is not treated as "keep".
		if (exportPermission != null) {
			setUserProperty(userId, "Export", String.valueOf(Boolean.parseBoolean(exportPermission)));
		}
		if (editPasswordPermission != null) {
			setUserProperty(userId, "EditPassword", String.valueOf(Boolean.parseBoolean(editPasswordPermission)));
		}
	}

	/** Deletes the login, its user and their role and property rows; true when done. */
	public static boolean deleteUser(Long loginId, boolean syncNow) {
		// Deletes explicitly in dependency order: password and account child rows, then the
		// account, the login, and the user-keyed rows ending with AaaUser. Any failure, including
		// getAccountDO's LoginException, is logged and gives false. Rows deleted before a failure
		// stay deleted.
		try {
			Long userId = getUserId(loginId);
			if (userId == null) {
				return false;
			}
			// accountDO is read before any delete, so it still holds every key even after the rows
			// it came from are removed.
			DataObject accountDO = getAccountDO(getLoginName(loginId), null, (String) getUserDetails(loginId).get("DOMAIN_NAME"));
			// Each pair is a table and the key column it is deleted by. ACCOUNT_ID values come
			// from the AaaAccount rows and PASSWORD_ID values from the AaaAccPassword rows. For
			// example, {"AaaPassword", "PASSWORD_ID"} takes its keys from AaaAccPassword, which
			// works even after AaaAccPassword is deleted earlier in this loop.
			String[][] rows = {{"AaaAccPassword", "ACCOUNT_ID"}, {"AaaAuthorizedRole", "ACCOUNT_ID"}, {"AaaAccountStatus", "ACCOUNT_ID"},
					{"AaaAccOwnerProfile", "ACCOUNT_ID"}, {"AaaPasswordStatus", "PASSWORD_ID"}, {"AaaPassword", "PASSWORD_ID"}};
			for (String[] t : rows) {
				String keyTable = t[1].equals("ACCOUNT_ID") ? "AaaAccount" : "AaaAccPassword";
				for (Iterator<?> it = accountDO.getRows(keyTable); it.hasNext(); ) {
					Object key = ((Row) it.next()).get(t[1]);
					// Left-joined rows may carry no key, and those rows are skipped.
					if (key != null) {
						CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(t[0], t[1]), key, QueryConstants.EQUAL));
					}
				}
			}
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			// All of these tables are keyed by USER_ID; AaaUser comes last, after the rows that
			// point to it.
			for (String t : new String[] {"ADSTechnicianDelegatedRoles", "AaaUserProperty", "AaaUserStatus", "AaaUser"}) {
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(t, "USER_ID"), userId, QueryConstants.EQUAL));
			}
			if (syncNow) {
				// Runs the sync in the caller's thread, before true is returned.
				synchronizeNow("Delete Technician Sync", false);
			}
			return true;
		}
		catch (Exception e) {
			EmpUtil.emplog(3, "Error in deleting helpdesk user");
			e.printStackTrace();
			return false;
		}
	}

	/** Sends queued sync events to the integrated products, in a separate thread when inBackground. */
	public static void synchronizeNow(String reason, boolean inBackground) {
		EmpUtil.emplog(1, "UserHandler : synchronizeNow : " + reason);
		// In the background case a named thread runs the sync. The caller does not wait for it,
		// and errors in that thread do not reach the caller.
		if (inBackground) {
			new Thread(DBSynchronizer::syncWithSubscribers, "DBSync - " + reason).start();
		} else {
			DBSynchronizer.syncWithSubscribers();
		}
	}

	/** LOGIN_ID of the login in the domain (empty domain: ERP Authentication); 0 when there is none. */
	public static long getLoginId(String loginName, String domainName) {
		try {
			// The name is matched ignoring case, and domainCriteria maps an empty domain to
			// ERP_DOMAIN or a null DOMAINNAME.
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
					.and(domainCriteria(domainName));
			Row loginRow = CommonUtil.getPersistence().get("AaaLogin", c).getFirstRow("AaaLogin");
			// When several logins match, the first row returned is used.
			return loginRow == null ? 0 : (Long) loginRow.get("LOGIN_ID");
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			return 0;
		}
	}

	/**
	 * Returns null when no login has this id.
	 */
	private static Row getLoginRow(Long loginId) throws DataAccessException {
		return CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
	}

	/**
	 * Callers use a null result as "no such login".
	 */
	private static Long getUserId(Long loginId) throws DataAccessException {
		Row r = getLoginRow(loginId);
		return r == null ? null : (Long) r.get("USER_ID");
	}

	public static String getLoginName(Long loginId) {
		try {
			Row r = getLoginRow(loginId);
			// Logins made by addUser have lower-case names, so this returns the lower-case form.
			return r == null ? null : (String) r.get("NAME");
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			return null;
		}
	}

	/** AAA role name of the (first) login with this name; null when there is none. */
	public static String getRoleName(String loginName) {
		// The one-argument getLoginId searches all domains. An unknown name gives 0,
		// getUserDetails then returns an empty map, and the result is null.
		Object roleName = getUserDetails(getLoginId(loginName)).get("ROLE_NAME");
		return (String) roleName;
	}

	/** True for logins of an AD domain, false for ERP Authentication logins. */
	public static boolean isDomainUser(Long loginId) {
		try {
			Row r = getLoginRow(loginId);
			String domain = r == null ? null : (String) r.get("DOMAINNAME");
			// A null, empty or "ERP Authentication" (any case) domain counts as local; for
			// example, a login with null DOMAINNAME returns false.
			return domain != null && !domain.equals("") && !domain.equalsIgnoreCase(ERP_DOMAIN);
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			return false;
		}
	}

	/** True when the domain is one of the configured AD domains (DNS or NetBIOS name). */
	public static boolean isADTechnician(String domainName) {
		// A null name is never an AD domain.
		if (domainName == null) {
			return false;
		}
		// The Domains table is read again on every call, and the name is compared ignoring case
		// with both the DNS and NetBIOS names.
		for (Map<String, String> domain : getDomains()) {
			if (domainName.equalsIgnoreCase(domain.get("DOMAIN_NAME")) || domainName.equalsIgnoreCase(domain.get("DOMAIN_NETBIOS_NAME"))) {
				return true;
			}
		}
		return false;
	}

	/** ADS role (ADSTechnicianDelegatedRoles) of the login; null when it has none. */
	public static Long getADSRoleId(Long loginId) {
		try {
			// An unknown login gives null without reading the role table.
			Long userId = getUserId(loginId);
			if (userId == null) {
				return null;
			}
			Row r = CommonUtil.getPersistence().get("ADSTechnicianDelegatedRoles", new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("ADSTechnicianDelegatedRoles");
			// When there are several delegated roles, the first row returned is used.
			return r == null ? null : (Long) r.get("ROLE_ID");
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			return null;
		}
	}

	/** ROLE_ID of the ADS role with this name (ignoring case); null when there is none. */
	public static Long getADSRoleId(String roleName) {
		try {
			// The role name is compared ignoring case; a read failure also gives null.
			Row r = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, QueryConstants.EQUAL, false)).getFirstRow("ADSRoles");
			return r == null ? null : (Long) r.get("ROLE_ID");
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			return null;
		}
	}

	/** The login's export right (AaaUserProperty "Export"); logins without that property may export. */
	public static boolean isShowExport(Long loginId) {
		try {
			// An unknown login cannot export, while a known login with no Export row can. For
			// example, a missing row gives true and "false" gives false.
			Long userId = getUserId(loginId);
			if (userId == null) {
				return false;
			}
			String value = getUserProperty(userId, "Export");
			return value == null || Boolean.parseBoolean(value);
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			return false;
		}
	}

	/** GDPR settings are on unless the product parameter GDPR_NEEDED is missing or DISABLE. */
	public static boolean isGDPREnbaled() {
		String value = CommonUtil.getSymParameter("GDPR_NEEDED");
		// For example, "ENABLE" gives true, "disable" gives false, and a missing parameter gives
		// false.
		return value != null && !value.equalsIgnoreCase("DISABLE");
	}

	/**
	 * The account rows of the login: AaaLogin, AaaUser, AaaUserStatus, AaaAccount, AaaAccountStatus,
	 * AaaService, AaaAccPassword, AaaPassword, AaaPasswordStatus, AaaPasswordProfile,
	 * AaaAuthorizedRole, AaaRole and ADSTechnicianDelegatedRoles. serviceName null: any service.
	 */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws LoginException {
		// Each triple is a parent table, a child table and their shared column. Every join is a
		// LEFT_JOIN, so a login is still returned when some of its child rows are missing.
		String[][] joins = {
				{"AaaLogin", "AaaUser", "USER_ID"}, {"AaaUser", "AaaUserStatus", "USER_ID"}, {"AaaLogin", "AaaAccount", "LOGIN_ID"},
				{"AaaAccount", "AaaAccountStatus", "ACCOUNT_ID"}, {"AaaAccount", "AaaService", "SERVICE_ID"},
				{"AaaAccount", "AaaAccPassword", "ACCOUNT_ID"}, {"AaaAccPassword", "AaaPassword", "PASSWORD_ID"},
				{"AaaPassword", "AaaPasswordStatus", "PASSWORD_ID"}, {"AaaPassword", "AaaPasswordProfile", "PASSWDPROFILE_ID"},
				{"AaaAccount", "AaaAuthorizedRole", "ACCOUNT_ID"}, {"AaaAuthorizedRole", "AaaRole", "ROLE_ID"},
				{"AaaUser", "ADSTechnicianDelegatedRoles", "USER_ID"}};
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			// Selects every column of every joined table, so the DataObject holds rows for all of
			// them.
			query.addSelectColumn(Column.getColumn(null, "*"));
			for (String[] j : joins) {
				query.addJoin(new Join(j[0], j[1], new String[] {j[2]}, new String[] {j[2]}, QueryConstants.LEFT_JOIN));
			}
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
					.and(domainCriteria(domainName));
			if (serviceName != null) {
				// With a service name given, only logins whose account belongs to that service
				// (compared ignoring case) match.
				c = c.and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false));
			}
			query.setCriteria(c);
			DataObject accountDO = CommonUtil.getPersistence().get(query);
			// No AaaLogin table in the result means no login matched. This becomes a
			// LoginException carrying a message key.
			if (!accountDO.containsTable("AaaLogin")) {
				throw new LoginException("erp.login.authentication_error_no_such_account_configured_for_the_user");
			}
			return accountDO;
		}
		catch (DataAccessException dae) {
			// A data access failure is rethrown as a LoginException with the same message.
			throw new LoginException(dae.getMessage());
		}
	}

	/** Changes the login's password after checking the old one; throws when it does not match. */
	public static void changePassword(Long loginId, String oldPwd, String newPwd) throws Exception {
		// The domain comes from getUserDetails, which turns a null DOMAINNAME into "ERP
		// Authentication", and domainCriteria maps it back, so local logins are found either way.
		Row pwdRow = getAccountDO(getLoginName(loginId), null, (String) getUserDetails(loginId).get("DOMAIN_NAME")).getFirstRow("AaaPassword");
		// The old password is hashed with the stored salt and the stored ALGORITHM and compared as
		// a string with the stored hash. A missing password row counts as a mismatch.
		if (pwdRow == null || !String.valueOf(pwdRow.get("PASSWORD")).equals(AuthUtil.getEncryptedPassword(oldPwd, (String) pwdRow.get("SALT"), (String) pwdRow.get("ALGORITHM")))) {
			throw new Exception("erp.admin.userMgmt.changePassword.error_msg_old_password_incorrect");
		}
		// Sets the new password through updateUserPwd, which keeps the salt and hashes with the
		// two-argument form.
		updateUserPwd(loginId, newPwd);
	}

	private static Row getPasswordRow(String loginName, String table) throws Exception {
		// The name is resolved across all domains, and an unknown name gives loginId 0. The
		// account is then read with that login's own stored domain.
		Row login = getLoginRow(getLoginId(loginName));
		if (login == null) {
			return null;
		}
		return getAccountDO(loginName, null, (String) login.get("DOMAINNAME")).getFirstRow(table);
	}

	/** When the login's password was last set (ms); 0 when unknown. */
	public static Long getLastPasswordSet(String loginName) {
		try {
			Row r = getPasswordRow(loginName, "AaaPassword");
			// updateUserPwd changes only PASSWORD, so CREATEDTIME stays the time addUser created
			// the row. Both a missing row and a missing value give 0.
			return r == null || r.get("CREATEDTIME") == null ? 0L : (Long) r.get("CREATEDTIME");
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0L;
		}
	}

	/** AaaPasswordStatus.STATUS of the login's password (ACTIVE, EXPIRED, BADLOGIN...). */
	public static String getPasswordStatus(String loginName) {
		try {
			// Returns null when there is no login or password status row, or when an error occurs.
			Row r = getPasswordRow(loginName, "AaaPasswordStatus");
			return r == null ? null : (String) r.get("STATUS");
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Days left before the login's password expires. No expiry age is kept for passwords, so only a
	 * password whose status is EXPIRED is due (0); the others never are.
	 */
	public static Long getPasswordExpiryDue(String loginName) {
		// For example, "EXPIRED" gives 0, while "ACTIVE" or a null status gives Long.MAX_VALUE.
		return "EXPIRED".equalsIgnoreCase(getPasswordStatus(loginName)) ? 0L : Long.MAX_VALUE;
	}

	/** Days before expiry from which the expiry alert shows: only once the password is due. */
	public static int getPasswordThreshold() {
		// Compared with getPasswordExpiryDue, only the 0 it returns for EXPIRED is at or below
		// this value; Long.MAX_VALUE never is.
		return 0;
	}

	/** Copies the user's ERP time zone and formats (ERPUsersPersonal) into O365PersonalizeSettings. */
	public static void UpdateO365Settings(long userId, Long loginId) throws Exception {
		// userId and loginId must belong to the same user: the row is keyed by userId, but the
		// settings are read by loginId.
		DataObject dobj = CommonUtil.getPersistence().get("O365PersonalizeSettings", new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("O365PersonalizeSettings");
		// With no row yet, a new one is made with USER_ID set and then filled. Otherwise the
		// existing row is overwritten column by column.
		if (row == null) {
			row = new Row("O365PersonalizeSettings");
			row.set("USER_ID", userId);
			copyERPSettings(loginId, row);
			dobj.addRow(row);
		} else {
			copyERPSettings(loginId, row);
			dobj.updateRow(row);
		}
		// One update writes either the added row or the changed one.
		CommonUtil.getPersistence().update(dobj);
	}

	private static void copyERPSettings(Long loginId, Row row) {
		// Each pair maps an ERP setting name to an O365PersonalizeSettings column; only the time
		// zone has a different name (TIMEZONE to TIME_ZONE).
		String[][] cols = {{"TIMEZONE", "TIME_ZONE"}, {"DATE_FORMAT", "DATE_FORMAT"}, {"TIME_FORMAT", "TIME_FORMAT"}};
		for (String[] col : cols) {
			String value = CommonUtil.getERPUsersPersonal(loginId, col[0]);
			// Null ERP values and columns the row lacks are skipped, so an existing value is kept
			// when the ERP side has none.
			if (value != null && row.getColumns().contains(col[1])) {
				row.set(col[1], value);
			}
		}
	}

	/** Gives every login whose user has no O365PersonalizeSettings row one, from its ERP settings. */
	public static void bulkInsertO365Settings() throws Exception {
		// Reads every login and checks each user's settings in a separate query.
		DataObject logins = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
		for (Iterator<?> it = logins.getRows("AaaLogin"); it.hasNext(); ) {
			Row login = (Row) it.next();
			Long userId = (Long) login.get("USER_ID");
			// The check runs again for each login, so when a user has several logins, only the
			// first one processed creates the row and later ones skip it.
			if (CommonUtil.getPersistence().get("O365PersonalizeSettings", new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL)).isEmpty()) {
				UpdateO365Settings(userId, (Long) login.get("LOGIN_ID"));
			}
		}
	}
}
