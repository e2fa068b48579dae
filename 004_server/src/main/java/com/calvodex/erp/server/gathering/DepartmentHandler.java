/*
 * Looks up department IDs and names per organization from an in-memory copy of the Departments
 * table, and builds the SQL for loading departments in bulk through a temporary table. getInstance
 * lazily creates one shared handler under a class lock; its constructor stores the table's
 * column-definition text from the query generator in a static field, which createTempTable appends
 * after "create table <name>". The first lookup loads DEPARTMENT_ID, DEPARTMENT_NAME and ORG_ID
 * for all organizations into departmentsDO, and later lookups filter that copy unless
 * loadDepartments runs again. getInsertQuery returns, without running it, an INSERT that copies
 * new departments from such a temp table.
 */
package com.calvodex.erp.server.gathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

public class DepartmentHandler {
	
	private static DepartmentHandler departmentHandler = null;
	/**
	 * Cached result of loadDepartments, null until the first successful load; if a load fails it
	 * stays null, getRow then throws inside the lookup's catch, and the lookup returns its
	 * default.
	 */
	private DataObject departmentsDO = null;
	/**
	 * Static but set only by the constructor, so createTempTable relies on getInstance having run
	 * at least once; before that the value is null and the statement becomes "create table
	 * <name>null".
	 */
	private static String createTableQuery = null;
	
	private DepartmentHandler() {
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		createTableQuery = queryGenerator.getQuery("Departments");
	}
	
	public static DepartmentHandler getInstance() {
		// The check and the creation both sit inside the class lock, so concurrent first calls
		// build only one instance.
		synchronized (DepartmentHandler.class){
			if (departmentHandler == null) {
				departmentHandler = new DepartmentHandler();
			}
		}
		return departmentHandler;
	}
	
	public void loadDepartments()
	{
		try {
			Table departmentsTable = Table.getTable("Departments");	
			SelectQuery sqDepartments = new SelectQueryImpl(departmentsTable);
			sqDepartments.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_ID"));
			sqDepartments.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"));
			sqDepartments.addSelectColumn(Column.getColumn("Departments", "ORG_ID"));
			// Any failure is printed and swallowed, leaving departmentsDO unchanged.
			departmentsDO = CommonUtil.getPersistence().get(sqDepartments);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public long getDepartmentID(String departmentName, Long orgId)
	{		
		// 0 is returned when no row matches and also when the lookup throws.
		Long departmentId = new Long(0);
		
		try
		{
			if (departmentsDO == null) {
				loadDepartments();
			}		
			// Name and org must both match, and the match runs against the cached copy rather than
			// the database, so departments added since the last load are not found.
			Criteria c = new Criteria(Column.getColumn("Departments", "DEPARTMENT_NAME"), departmentName, QueryConstants.EQUAL, true);
			Criteria c1 = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, QueryConstants.EQUAL);
			c = c.and( c1 );
			Row departmentRow = departmentsDO.getRow("Departments", c);			
			if(departmentRow != null) {				
				departmentId = (Long)departmentRow.get("DEPARTMENT_ID");				
			}		
		}
		catch (Exception e) {	
			e.printStackTrace();		
		}
		return departmentId;
	}
	
     public String getDepartmentName(Long departmentID, Long orgId)
	 {		
		// null is returned when no row matches or when the lookup throws.
		String departmentName = null; 
		try
		{
			if (departmentsDO == null) {
				loadDepartments();
			}
			Criteria c = new Criteria(Column.getColumn("Departments", "DEPARTMENT_ID"), departmentID, QueryConstants.EQUAL);
			Criteria c1 = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, QueryConstants.EQUAL);
			c = c.and( c1 );
			Row departmentRow = departmentsDO.getRow("Departments", c);
			if(departmentRow != null) {				
				departmentName = (String)departmentRow.get("DEPARTMENT_NAME");				
			}
		}
		catch (Exception e) {	
			e.printStackTrace();		
		}
		return departmentName;
	}
	
	public static String createTempTable() throws Exception{
		String retVal = "";
		try{
			// The parentheses make this a numeric sum, so a time of 1000 and a random 7 give
			// "Departments_temp_1007", not "Departments_temp_10007".
			retVal = "Departments_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger());
			EmpUtil.emplog(2,"Department temp table name : "+retVal);
			String query = "create table "+retVal+createTableQuery;
			// Creates the table at once; the returned name is what getInsertQuery needs to read
			// from it.
			DBUtil.executeQuery(query, true);
			return retVal;
		}catch(Exception e){
			throw e;
		}
		
	}
	
	public static String getInsertQuery(String tempTableName, Long orgId){
		StringBuilder sb = new StringBuilder();
		// DEPARTMENT_ID is not in the column list, so the database supplies it for each inserted
		// row.
		sb.append("INSERT INTO DEPARTMENTS (DEPARTMENT_NAME,ORG_ID,TIMESTAMP) SELECT ");
		sb.append(tempTableName);
		sb.append(".DEPARTMENT_NAME, ");
		sb.append(tempTableName);
		sb.append(".ORG_ID, ");
		sb.append(tempTableName);
		sb.append(".TIMESTAMP FROM ");		
		sb.append(tempTableName);
		// Only temp rows whose name has no Departments row for orgId are inserted; the temp row's
		// own ORG_ID is copied as is and is not compared with orgId.
		sb.append(" WHERE NOT EXISTS (SELECT DEPARTMENT_NAME FROM Departments WHERE Departments.DEPARTMENT_NAME=");
		sb.append(tempTableName);
		// orgId is concatenated as text, so 5 yields "DEPARTMENTS.ORG_ID = 5"; a null orgId yields
		// "= null", which matches no row in SQL, so every temp row passes the NOT EXISTS test.
		sb.append(".DEPARTMENT_NAME AND DEPARTMENTS.ORG_ID = "+orgId);
		sb.append(")");
		return sb.toString();
	}
}
