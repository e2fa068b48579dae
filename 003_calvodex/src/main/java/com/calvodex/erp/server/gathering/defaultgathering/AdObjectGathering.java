/*
 * Gathers department names and organizational units from the directory for one organization and
 * stores them in the database. Each method either queries the single server passed as gc when the
 * credentials' GC_DECIDER is true, or loops over the organization's configured domains using a
 * valid DC for each. Departments pass through a temp file and a temp table, which feed
 * DepartmentHandler's insert query and are then dropped and deleted. OUs are matched to their
 * Domains row by DN suffix and written with add and update in one transaction. Errors are printed
 * rather than thrown, so callers see no failure.
 */
package com.calvodex.erp.server.gathering.defaultgathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class AdObjectGathering {
	/**
	 * Department names are collected into a HashSet, so a name reported by several domains is
	 * written only once; matching is exact and case-sensitive.
	 */
	public static void departmentsGathering( Long orgId, String gc, Properties domainCredentials ) 
	{
		EmpUtil.emplog( 2, "Starting Departments Gatheirng.." );
		OutputStreamWriter outWriter = null;
		PrintWriter departmentFileHandle = null;
		String tempFile = null;
		Date today = new Date();
		java.util.Calendar i=java.util.Calendar.getInstance();

		// Subtracting the zone and DST offsets turns local time into UTC clock time: at UTC+05:30
		// the offset is 19,800,000 ms, so 12:00 local is stamped 06:30. Zeroing the nanos drops
		// the milliseconds.
		int offset=i.get(java.util.Calendar.ZONE_OFFSET)+i.get(java.util.Calendar.DST_OFFSET);
		Timestamp dateTime = new Timestamp( today.getTime()-offset);
		dateTime.setNanos( 0);

		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateTimeString = datetimeFormat.format( dateTime);

		try
		{
			EmpUtil.emplog( 2, "Staring departments Gathering Native code" );
			Set<String> departmentsSet = new HashSet<String>();
			// A missing GC_DECIDER makes get return null, and equalsIgnoreCase then throws
			// NullPointerException, which the outer catch prints before any file is created.
			String isGcDecider=(String)(domainCredentials.get("GC_DECIDER"));
			if(isGcDecider.equalsIgnoreCase("true"))
			{
				EmpUtil.emplog( 2, "Staring departments Gathering Native code GC based collection" );
				departmentsSet = com.calvodex.erp.server.gathering.DefaultGatheringUtil.getAllDepartments(gc, domainCredentials);
			}
			else
			{
				EmpUtil.emplog( 2, "Staring departments Gathering Native code Domain based collection" );
				DataObject domainList = DomainUtil.getConfiguredDomain();
				Criteria c = new Criteria( Column.getColumn( "Domains", "ORG_ID"), orgId, 0 );
				Iterator iterator=domainList.getRows( "Domains", c);


				while ( iterator.hasNext() ) {
					Row r = (Row) iterator.next();
					// gc is reassigned per domain, so the caller's server is ignored on this path.
					// Domains without a valid DC are logged and skipped rather than failing the
					// whole run.
					gc=DataCollectionUtil.getValidDCName((Long) r.get( "DOMAIN_ID"));
					if(gc == null) {
						EmpUtil.log(2,"Departments Gathering - valid DC not found : "+r.get( "DOMAIN_ID"));
						continue;
					}
					Set<String> deptSet = com.calvodex.erp.server.gathering.DefaultGatheringUtil.getAllDepartments(gc, domainCredentials);
					departmentsSet.addAll(deptSet);
				}
			}

			EmpUtil.emplog( 2, "Departments Gathering Native code completed " );
			DepartmentHandler.getInstance();
			String tempTableName=DepartmentHandler.createTempTable();
			// The temp file takes the temp table's name and is placed under server.dir/temp.
			tempFile = System.getProperty( "server.dir") + File.separator + "temp" +
					File.separator + tempTableName;
			File departmentFile = new File( tempFile);
			EmpUtil.emplog( 2, "Department temp file name : " + tempFile ); 
			outWriter = new OutputStreamWriter( new FileOutputStream( departmentFile), CommonUtil.getFileEncoding() );
			departmentFileHandle = new PrintWriter(outWriter,false);

			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

			String delimiter = DBUtil.getFieldDelimiter();
			Iterator it = departmentsSet.iterator();

			while ( it.hasNext() ) {
				// Each line holds the escaped name, orgId and the UTC timestamp joined by the
				// database field delimiter, with one department per line.
				departmentFileHandle.println( queryGenerator.getEscapedString( (String) it.next()) +
						delimiter + orgId + delimiter + dateTimeString );
			}

			// The PrintWriter was built without autoflush, so it is flushed and closed before the
			// load query reads the file.
			if ( departmentFileHandle != null) {
				departmentFileHandle.flush();
				departmentFileHandle.close();
			}
			if ( outWriter != null) {
				outWriter.close();
			}

			// Backslashes are doubled so that a Windows path such as C:\srv\temp\T stays intact
			// inside the query text.
			String sqlQuery = queryGenerator.loadDataQuery(tempTableName,
					new String[]{"DEPARTMENT_NAME,ORG_ID,TIMESTAMP"}, tempFile.replace("\\", "\\\\"), "\t",null,"\"");
			EmpUtil.emplog(2, "Temptable filedump query: " + sqlQuery);

			DepartmentHandler.getInstance();
			int numberOfRowsLoaded;
			// The temp table is dropped in finally whether or not the insert succeeds; an insert
			// failure still reaches the outer catch.
			try {
				numberOfRowsLoaded = DBUtil.executeQuery( DepartmentHandler.getInsertQuery(tempTableName,orgId),true);
			} finally {
				DBUtil.executeQuery( "drop table "+tempTableName,true);
			}

			EmpUtil.emplog( 2, "Departments table loaded with rows : " + numberOfRowsLoaded ); 
		}
		catch ( Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// If the run failed before the path was built, tempFile is null and new File throws
			// NullPointerException, which is printed here.
			try { 
				new File( tempFile).delete();
			} 
			catch ( Exception e) {
				e.printStackTrace();
			}
		}
		EmpUtil.emplog( 2, "Ending Departments Gathering.." );
	}

	/**
	 * Unlike departments, OUs keep their full attribute set, so each one can be matched to a
	 * domain and written as a complete row.
	 */
	public static void ouGathering( Long orgId, String gc, Properties domainCredentials )
	{
		EmpUtil.emplog( 2, "Starting OU Gathering..." );
		Date today = new Date();
		java.util.Calendar i=java.util.Calendar.getInstance();

		int offset=i.get(java.util.Calendar.ZONE_OFFSET)+i.get(java.util.Calendar.DST_OFFSET);
		Timestamp dateTime = new Timestamp( today.getTime()-offset);
		dateTime.setNanos( 0);

		try
		{
			EmpUtil.emplog( 2, "Starting OU Gathering Native Code..." );
			List<Properties> ous = new ArrayList<Properties>();
			String isGcDecider=(String)(domainCredentials.get("GC_DECIDER"));
			if(isGcDecider.equalsIgnoreCase("true"))
			{
				EmpUtil.emplog( 2, "Staring OU Gathering Native code GC based collection" );
				ous = com.calvodex.erp.server.gathering.DefaultGatheringUtil.getAllOUs( gc, domainCredentials );
			}
			else
			{
				EmpUtil.emplog( 2, "Staring OU Gathering Native code Domain based collection" );
				DataObject domainList = DomainUtil.getConfiguredDomain();
				Criteria c = new Criteria( Column.getColumn( "Domains", "ORG_ID"), orgId, 0 );

				Iterator iterator=domainList.getRows( "Domains", c);
				while ( iterator.hasNext() ) {
					Row r = (Row) iterator.next();
					gc=DataCollectionUtil.getValidDCName((Long) r.get( "DOMAIN_ID"));
					if(gc == null) {
						EmpUtil.log(2,"OU Gathering - valid DC not found : "+r.get( "DOMAIN_ID"));
						continue;
					}
					List<Properties> ouGathered = com.calvodex.erp.server.gathering.DefaultGatheringUtil.getAllOUs( gc, domainCredentials);
					ous.addAll(ouGathered);
				}
			}
			EmpUtil.emplog( 2, "OU Gathering Native Code Completed..." );

			EmpUtil.emplog( 2, "Populating OU Gathering Datas into database...");
			Persistence per = CommonUtil.getPersistence();

			String[] tables = {"Domains", "OrganizationalUnits"};
			String[] ouColumns = { "OBJECT_GUID", "NAME", "DISTINGUISHED_NAME", "CANONICAL_NAME", 
					"DOMAIN_ID", "ORG_ID", "DELETED", "TIMESTAMP" };

			// New OU rows are collected in writableDao. dao holds the org's Domains rows joined to
			// OrganizationalUnits on DOMAIN_ID, so domain lookups and the later update share one
			// loaded object.
			DataObject writableDao = new WritableDataObject();
			Table table1 = Table.getTable( tables[0] );
			SelectQuery sq = new SelectQueryImpl( table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria( Column.getColumn(tables[0],"DOMAIN_ID"), 
					Column.getColumn(tables[1], "DOMAIN_ID"), 0 );
			Criteria c1 = new Criteria( Column.getColumn(tables[0], "ORG_ID"), orgId, 0 );
			c = c.and(c1);
			Join join1 = new Join(tables[0], tables[1], c, 1);
			sq.addJoin(join1);
			DataObject dao = per.get(sq);

			Iterator<Properties> it = ous.iterator();

			while ( it.hasNext() ) 
			{
				Properties prop = it.next();
				EmpUtil.log( 1, "OU Name: " + prop.getProperty("name"));
				EmpUtil.log( 1, "OU Canonical Name: " + prop.getProperty("canonicalName"));
				String distinguishedName = prop.getProperty("distinguishedName");
				// The OU's domain DN is its DN from the first DC= onward; a DN without DC= is
				// logged and skipped.
				int index = distinguishedName.indexOf("DC=");
				if ( index < 0 )
				{
					EmpUtil.log( 3, "Error retrieving domainName from DN for OU - " + 
							prop.getProperty( "distinguishedName") );
					continue;
				}

				String domainName = distinguishedName.substring(index);
				// The Domains row whose DOMAIN_DN equals that suffix supplies DOMAIN_ID. An OU
				// whose domain is not in the loaded data is logged and skipped.
				c = new Criteria(Column.getColumn( "Domains", "DOMAIN_DN" ), domainName, 
						0, false );
				Row rw = dao.getRow( "Domains", c );

				if ( rw != null) 
				{
					// Values are positional and must stay in the same order as ouColumns. DELETED
					// is written as false and TIMESTAMP is this run's UTC time.
					Object[] ouValues = {
							prop.getProperty("objectGUID"),
							prop.getProperty("name"), 
							DBUtil.trimLengthyCharacters(distinguishedName,
									1000),
							DBUtil.trimLengthyCharacters(prop.getProperty("canonicalName"),
									1000),
							rw.get("DOMAIN_ID"), orgId, false, 
							dateTime };
					com.calvodex.erp.server.gathering.DefaultGatheringUtil.setRow( writableDao, dao, tables[1], ouColumns, ouValues );
				}
				else
					EmpUtil.log( 3, "Error retrieving Domain Id for the OU - " + prop.getProperty("name") );
			}
			// Dropping the list reference lets the gathered attribute sets be collected before the
			// database writes.
			ous = null;
			// setDeleted receives the same dateTime that stamps every row written in this run.
			com.calvodex.erp.server.gathering.DefaultGatheringUtil.setDeleted( dao, tables[1], dateTime );
			// New rows are added before existing ones are updated, in one transaction so a
			// failure between the two rolls back the additions.
			DataAccess.begin();
			try {
				per.add( writableDao );
				per.update( dao );
				DataAccess.commit();
			} catch ( Exception ex ) {
				// Rollback undoes the add if the update fails, and rethrowing sends the error to
				// the outer catch, which prints it.
				DataAccess.rollback();
				throw ex;
			}
			EmpUtil.emplog( 2, "Finished Populating OU Gathering Datas into database...");
			EmpUtil.emplog( 2, "OU Gathering Completed..." );
		}
		catch ( Exception e) {
			e.printStackTrace();
		}
	}
}
