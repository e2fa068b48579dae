/*
 * Keeps one lazily created instance that caches the Departments rows (id, name, organisation) in a
 * DataObject and answers lookups by name or id within an organisation. Static helpers support bulk
 * import: createTempTable makes a uniquely named table, and getInsertQuery builds SQL that copies
 * its rows into Departments. createTempTable uses column text that the constructor stores, so
 * getInstance must have run first.
 */
package com.calvodex.erp.server.gathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
	 * Snapshot taken by loadDepartments; rows added to the table later are not seen until it is
	 * loaded again.
	 */
	private DataObject departmentsDO = null;
	/**
	 * Column definition text appended after "create table <name>"; it is static but filled only by
	 * the constructor.
	 */
	private static String createTableQuery = null;

	private DepartmentHandler() {
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		DepartmentHandler.createTableQuery = queryGenerator.getQuery("Departments");
	}

	public static DepartmentHandler getInstance() {
		// Locking on the class means concurrent first calls create only one instance.
		synchronized (DepartmentHandler.class) {
			if (departmentHandler == null) {
				departmentHandler = new DepartmentHandler();
			}
		}
		return departmentHandler;
	}

	/**
	 * On failure the stack trace is printed and any earlier snapshot is kept, since the assignment
	 * is never reached.
	 */
	public void loadDepartments() {
		try {
			Table departmentsTable = Table.getTable("Departments");
			SelectQuery sqDepartments = new SelectQueryImpl(departmentsTable);
			sqDepartments.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_ID"));
			sqDepartments.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_NAME"));
			sqDepartments.addSelectColumn(Column.getColumn("Departments", "ORG_ID"));
			this.departmentsDO = CommonUtil.getPersistence().get(sqDepartments);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when no row matches or on any failure. Unlike getDepartmentName, this does not
	 * load the cache, so without an earlier loadDepartments the null cache throws inside the try
	 * and 0 is returned.
	 */
	public long getDepartmentID(String departmentName, Long orgId) {
		Long departmentId = new Long(0L);

		try {
			Criteria c = new Criteria(Column.getColumn("Departments", "DEPARTMENT_NAME"), departmentName, 0,
					false);
			Criteria c1 = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, 0);
			c = c.and(c1);
			Row departmentRow = this.departmentsDO.getRow("Departments", c);
			if (departmentRow != null) {
				departmentId = (Long) departmentRow.get("DEPARTMENT_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return departmentId;
	}

	/**
	 * Loads the cache on first use; returns null when no row matches the id and organisation, or
	 * on failure.
	 */
	public String getDepartmentName(Long departmentID, Long orgId) {
		String departmentName = null;
		try {
			if (this.departmentsDO == null) {
				loadDepartments();
			}
			Criteria c = new Criteria(Column.getColumn("Departments", "DEPARTMENT_ID"), departmentID, 0);
			Criteria c1 = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, 0);
			c = c.and(c1);
			Row departmentRow = this.departmentsDO.getRow("Departments", c);
			if (departmentRow != null) {
				departmentName = (String) departmentRow.get("DEPARTMENT_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return departmentName;
	}

	public static String createTempTable() throws Exception {
		String retVal = "";
		try {
			// The suffix is the sum of the current milliseconds and a random integer, for example
			// 5000 + 7 gives "Departments_5007".
			retVal = "Departments_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger());
			EmpUtil.emplog(2, "Department temp table name : " + retVal);
			String query = "create table " + retVal + DepartmentHandler.createTableQuery;
			DBUtil.executeQuery(query, true);
		} catch (Exception e) {
			// Rethrows unchanged, so the caller sees the database failure.
			throw e;
		}
		return retVal;
	}

	/**
	 * Copies name, organisation and timestamp for each temp row whose name is absent for orgId in
	 * Departments. The check looks only at the existing table, so repeated names inside the temp
	 * table are each inserted. orgId is concatenated directly into the SQL text.
	 */
	public static String getInsertQuery(String tempTableName, Long orgId) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO DEPARTMENTS (DEPARTMENT_NAME,ORG_ID,TIMESTAMP) SELECT ");
		sb.append(tempTableName);
		sb.append(".DEPARTMENT_NAME, ");
		sb.append(tempTableName);
		sb.append(".ORG_ID, ");
		sb.append(tempTableName);
		sb.append(".TIMESTAMP FROM ");
		sb.append(tempTableName);
		sb.append(" WHERE NOT EXISTS (SELECT DEPARTMENT_NAME FROM Departments WHERE Departments.DEPARTMENT_NAME=");
		sb.append(tempTableName);
		sb.append(".DEPARTMENT_NAME AND DEPARTMENTS.ORG_ID = " + orgId);
		sb.append(")");
		return sb.toString();
	}
}
