package com.calvodex.erp.server.authentication.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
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

public class UserHandler {
	
	private static final SecureRandom SALT_RANDOM = new SecureRandom();
	
	private static String generateSalt() {
		return String.format("%08d", SALT_RANDOM.nextInt(100000000));
	}
	
	public static List<Map<String, Object>> getADUserList(String searchPattern, String domainName, int startIndex, int numOfObjects) {
		List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
		StringBuffer queryBuf = new StringBuffer("SELECT NAME,CANONICAL_NAME FROM ADUsers WHERE DOMAIN_NAME=?");
		boolean hasPattern = searchPattern != null && !searchPattern.isEmpty();
		if(hasPattern) {
			queryBuf = queryBuf.append(" AND NAME LIKE ?");
		}
		queryBuf = queryBuf.append(" ORDER BY NAME ASC");
		queryBuf = queryBuf.append(" LIMIT "+startIndex+","+numOfObjects);
		String query = queryBuf.toString();
        EmpUtil.emplog(2, "UserHandler : getADUserList: SQL Query: "+query);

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
            while(resultSet.next()) {
            	Map<String, Object> userMap = new HashMap<String, Object>();
            	userMap.put("Name", resultSet.getObject("NAME"));
            	userMap.put("CanonicalName", resultSet.getObject("CANONICAL_NAME"));
            	userList.add(userMap);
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
        return userList;
	}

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
				domainMap.put("DOMAIN_NETBIOS_NAME", domainNetBiosName.toUpperCase());
				
				domainList.add(domainMap);
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return domainList;
	}
	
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
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return userMap;
	}

	public static void addUser(String loginName, String pwd, String domainName, String roleName) throws Exception {
		
		if(domainName.equals("")) {
			domainName = null;
		}
		if(pwd.equals("")) {
			pwd = loginName;
		}
		// Checking for existing user account
		if(isUserAccountAvailable(loginName, domainName)) {
			throw new Exception("erp.admin.userMgmt.addUser.error_msg_user_account_already_exists");
		}
		// Getting role id
		long roleId = getRoleId(roleName);
		WritableDataObject dobj = new WritableDataObject();
		Row userRow = new Row("AaaUser");
        userRow.set("FIRST_NAME", loginName);
        userRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        dobj.addRow(userRow);

        Row userStatusRow = new Row("AaaUserStatus");
        userStatusRow.set("USER_ID", userRow.get("USER_ID"));
        userStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        dobj.addRow(userStatusRow);

        Row loginRow = new Row("AaaLogin");
        loginRow.set("USER_ID", userRow.get("USER_ID"));
        loginRow.set("NAME", loginName.toLowerCase());
        loginRow.set("DOMAINNAME", domainName);
        dobj.addRow(loginRow);

        Row accRow = new Row("AaaAccount");
        accRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
        accRow.set("SERVICE_ID", 1L);
        accRow.set("ACCOUNTPROFILE_ID", 2L);
        accRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        
        String salt = generateSalt();
        Row passwordRow = new Row("AaaPassword");
        passwordRow.set("PASSWORD", AuthUtil.getEncryptedPassword(pwd, salt));
        passwordRow.set("PASSWDPROFILE_ID", 2L);
        passwordRow.set("SALT", salt);
        passwordRow.set("PASSWDRULE_ID", 1L);
        passwordRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        dobj.addRow(passwordRow);
        
        Row accPassRow = new Row("AaaAccPassword");
        accPassRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        accPassRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
        dobj.addRow(accPassRow);

        Row accAuthRow = new Row("AaaAuthorizedRole");
        accAuthRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        accAuthRow.set("ROLE_ID", roleId);
        dobj.addRow(accAuthRow);
        
        dobj.addRow(accRow);
        
        int noOfSubAccounts = -1;
        Row accOwnerProfileRow = new Row("AaaAccOwnerProfile");
        accOwnerProfileRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
        accOwnerProfileRow.set("ALLOWED_SUBACCOUNT", new Integer(noOfSubAccounts));
        dobj.addRow(accOwnerProfileRow);

        CommonUtil.getPersistence().add(dobj);
        
	}
	private static boolean isUserAccountAvailable(String loginName, String domainName) {
		boolean isAvailable = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName.toLowerCase(),QueryConstants.EQUAL,false);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName,QueryConstants.EQUAL,false));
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
			authRoleRow.set("ROLE_ID", getRoleId(roleName));
			dataObject.updateRow(authRoleRow);
			CommonUtil.getPersistence().update(dataObject);
		}
	}
	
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
			if(loginName.equalsIgnoreCase("admin")) {
				CommonUtil.setSymParameter("IS_PASSWORD_CHANGED", "true");
			}
		}
	}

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
	
	public static void disableAccount(long loginId)
	{
		DataObject accountDobj = getAccountDataObject(loginId);
		Row userStatusRow = null;
		if(accountDobj != null)
		{
			try {
				userStatusRow = accountDobj.getFirstRow("AaaUserStatus");
				userStatusRow.set("STATUS", "DISABLED");
				accountDobj.updateRow(userStatusRow);
				accountDobj = CommonUtil.getPersistence().update(accountDobj);
			}
			catch (DataAccessException e) {
				e.printStackTrace();
			}
		} else {
			EmpUtil.emplog(3, "No such account exists.");
		}
	}
	
	public static void enableAccount(Long loginId)
	{
		DataObject accountDobj = getAccountDataObject(loginId);
		Row userStatusRow = null;
		if(accountDobj != null)
		{
			try {
				userStatusRow = accountDobj.getFirstRow("AaaUserStatus");
				userStatusRow.set("STATUS", "ACTIVE");
				accountDobj.updateRow(userStatusRow);
				accountDobj = CommonUtil.getPersistence().update(accountDobj);
			}
			catch (DataAccessException e) {
				e.printStackTrace();
			}
		} else {
			EmpUtil.emplog(3, "No such account exists.");
		}
	}
	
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
}
