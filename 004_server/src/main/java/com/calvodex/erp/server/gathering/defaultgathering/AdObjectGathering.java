/*
 * Collects department names and organizational units from the directory for one organization and
 * stores them in the database. Department gathering either runs a sync handler once for each of
 * the organization's configured domains, handing this object to it as listener, or reads
 * departments from a valid domain controller per domain; the names pile up in departmentsSet.
 * updateData must run afterwards on the same instance: it writes the set to a delimited temp file,
 * inserts rows through DepartmentHandler's query, drops the temp table and reloads departments.
 * ouGathering is static and independent: it gathers OUs, matches each to a domain by its DC=
 * suffix, stages rows and persists them.
 */
package com.calvodex.erp.server.gathering.defaultgathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.erp.server.datalisteners.ADSyncImple;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OUUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class AdObjectGathering {
	 /**
	  * Filled by departmentsGathering and addRow and read by updateData; being a set, a department
	  * name found in several domains is written once.
	  */
	 Set<String> departmentsSet = new HashSet<String> ();
	 /**
	  * Set only by departmentsGathering and written into every department row by updateData, so
	  * gathering must come first on this instance.
	  */
	 Long orgId;

	public void departmentsGathering(Long orgId,String gc , Properties domainCredentials)
	{
		EmpUtil.emplog(2,"Starting Departments Gatheirng..");
		try {
			EmpUtil.emplog(2,"Staring departments Gathering Native code");
			this.orgId = orgId;
			
			// A missing GC_DECIDER key makes the comparison below throw NullPointerException,
			// which the outer catch prints, so nothing is gathered.
			String isGcDecider = (String)domainCredentials.get("GC_DECIDER");
			if(isGcDecider.equalsIgnoreCase("true")) {
				EmpUtil.emplog(2,"Staring departments Gathering Native code GC based collection");
				// Starts false and lives outside the loop, so a domain with no stored results row
				// keeps the value left by the previous domain.
				boolean isFullSync = false;
				String className	= "com.calvodex.erp.server.datalisteners.ADSyncImple";
				Class classToInvoke	= Class.forName(className.trim());
				ADSyncImple adsyncErp 		= (ADSyncImple)classToInvoke.newInstance();
				// imple is the same object as adsyncErp; it is passed to synchronizeData as the
				// handler.
				ADSyncImple  imple = adsyncErp;
				Properties domainDetails = new  Properties();
				DataObject domainList = DomainUtil.getConfiguredDomain();
				Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
				Iterator iterator = domainList.getRows("Domains", c);
				while(iterator.hasNext()) {
					Row r = (Row)iterator.next();
					// domainDetails is one Properties object reused and refilled for each domain.
					DomainUtil.getDomainDetails((Long)r.get("DOMAIN_ID"), true, domainDetails);
					DataObject SyncDAO = null;
					// Finds the earlier department sync result for this domain, keyed by its
					// default naming context and the object type "department".
					Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults","BASE_DN"),domainDetails.get("DEFAULT_NAMING_CONTEXT"), QueryConstants.EQUAL);
					criteria=criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults","OBJECT_TYPE"), "department", QueryConstants.EQUAL ));
					SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults",criteria);
					Row row = SyncDAO.getRow("ADSAdSyncResults");
					if(row!=null){
						// The last full refresh time decides, through CommonUtil.isFullSync,
						// whether this run is full or incremental.
						long lastTime = (long)row.get("FULL_REFRESHED_TIME");
						isFullSync   	= CommonUtil.isFullSync(lastTime);
					}
					adsyncErp.updateListener(this, isFullSync);
					// Only the "department" object type is synchronized here.
					ADSyncHandler.synchronizeData(domainDetails, new String [] {"department"}, false, isFullSync, false, imple, 0, null);
				}
			} else {
				EmpUtil.emplog(2,"Staring departments Gathering Native code Domain based collection");
				DataObject domainList = DomainUtil.getConfiguredDomain();
				Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
				Iterator iterator = domainList.getRows("Domains", c);
				while(iterator.hasNext()) {
					Row r = (Row)iterator.next();
					// The gc argument is replaced per domain; domains with no valid controller are
					// logged and skipped.
					gc = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
					if(gc == null) {
						EmpUtil.log(2,"Departments Gathering - valid DC not found : "+r.get("DOMAIN_ID") );
						continue;
					}
					Set<String> deptSet = DefaultGatheringUtil.getAllDepartments(gc,domainCredentials);
					departmentsSet.addAll(deptSet);
				}
				
			}
			
		}catch(Exception e) {
			// Any failure ends gathering at that point; names already added stay in the set for
			// updateData.
			e.printStackTrace();
		}
		EmpUtil.emplog(2,"Ending Departments Gathering..");
	}
	public void addRow(Properties prop) {
		// Only the first value of the "department" list is kept; records without that key are
		// ignored.
		if(prop.get("department")!=null)
			departmentsSet.add((String)((ArrayList)prop.get("department")).get(0));
	}
	public void updateData() {

		String tempFile = null;

		try {
			OutputStreamWriter outWriter = null;
			PrintWriter departmentFileHandle = null;

			// DateTime format Handling
			Date today = new Date();//timezone
			Calendar cal = Calendar.getInstance();
			// Subtracting zone and DST offsets turns local now into UTC clock time: at UTC+5:30
			// the offset is 19,800,000 ms, so 15:30 local becomes 10:00.
			int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			Timestamp dateTime = new Timestamp(today.getTime() - offset);
			// Clears the fractional second so the formatted value and stored timestamp carry whole
			// seconds.
			dateTime.setNanos(0);
			SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateTimeString = datetimeFormat.format(dateTime);

			EmpUtil.emplog(2,"Departments Gathering Native code completed ");

			DepartmentHandler instance = DepartmentHandler.getInstance();
			String tempTableName = instance.createTempTable();
			// The file is named after the temp table and placed under the server directory's temp
			// folder.
			tempFile = System.getProperty("server.dir")+File.separator+"temp"+File.separator+tempTableName;
			File departmentFile = new File(tempFile);

			EmpUtil.emplog(2,"Department temp file name : " +tempFile );
			outWriter = new OutputStreamWriter(new FileOutputStream(departmentFile),CommonUtil.getFileEncoding());
			departmentFileHandle = new PrintWriter(outWriter, false);

			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String delimiter		   = DBUtil.getFieldDelimiter();
			Iterator<String> it = departmentsSet.iterator();
			while(it.hasNext()) {
				// Each line holds the escaped name, orgId and timestamp, joined by the database's
				// field delimiter.
				departmentFileHandle.println(queryGenerator.getEscapedString(it.next())+delimiter+orgId+delimiter+dateTimeString);
			}
			if(departmentFileHandle!=null)
			{
				departmentFileHandle.flush();
				departmentFileHandle.close();
			}
			if(outWriter!=null)
			{
				outWriter.close();
			}

			// Backslashes in the path are doubled so they stay literal inside the SQL text.
			String sqlQuery = queryGenerator.loadDataQuery(tempTableName,new String[]{"DEPARTMENT_NAME,ORG_ID,TIMESTAMP"},tempFile.replace("\\","\\\\"),"\t",null,"\"");
			EmpUtil.emplog(2,"Temptable filedump query: "+sqlQuery);

			instance = DepartmentHandler.getInstance();
			// Copies the temp table rows into the department data for this organization; the
			// returned count is logged.
			int numberOfRowsLoaded = DBUtil.executeQuery(instance.getInsertQuery(tempTableName, orgId), true);
			EmpUtil.emplog(2,"Departments table loaded with rows : "+ numberOfRowsLoaded);
			DBUtil.executeQuery("drop table "+ tempTableName, true);
			// Refreshes DepartmentHandler's loaded departments after the table has been dropped.
			DepartmentHandler.getInstance().loadDepartments();
		
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				// If createTempTable failed, tempFile is still null, new File throws
				// NullPointerException, and that is printed here.
				new File(tempFile).delete();
			}catch(Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * Static and stateless: uses only its arguments, unlike the department methods that share
	 * instance fields.
	 */
	public static void ouGathering(Long orgId,String gc , Properties domainCredentials){
		
		EmpUtil.emplog(2, "Starting OU Gathering...");		
		
		Date today = new Date();//timezone
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		// One UTC timestamp, computed as in updateData, serves both as every row's TIMESTAMP and
		// as the value handed to setDeleted.
		Timestamp dateTime = new Timestamp(today.getTime() - offset);
		dateTime.setNanos(0);
		
		try{
			
			EmpUtil.emplog(2, "Starting OU Gathering Native Code...");
			
			List<Properties> ous = new ArrayList<Properties>();
			
			String isGcDecider = (String)domainCredentials.get("GC_DECIDER");
			if(isGcDecider.equalsIgnoreCase("true")) {
				EmpUtil.emplog(2,"Staring OU Gathering Native code GC based collection");
				// GC-based collection queries the given gc once for all domains instead of per
				// domain.
				ous = DefaultGatheringUtil.getAllOUs(gc, domainCredentials);
			} else {
				EmpUtil.emplog(2, "Staring OU Gathering Native code Domain based collection");
				DataObject domainList = DomainUtil.getConfiguredDomain();
				Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
				Iterator iterator = domainList.getRows("Domains", c);
				while(iterator.hasNext()) {
					Row r = (Row)iterator.next();
					gc = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
					if(gc == null) {
						EmpUtil.log(2,"OU Gathering - valid DC not found : "+r.get("DOMAIN_ID") );
						continue;
					}
					List<Properties> ouGathered = DefaultGatheringUtil.getAllOUs(gc, domainCredentials);
					ous.addAll(ouGathered);
				}
			}
			
			EmpUtil.emplog(2, "OU Gathering Native Code Completed...");
			
			EmpUtil.emplog(2, "Populating OU Gathering Datas into database...");
			
			Persistence per = CommonUtil.getPersistence();
			
			String[] tables = new String[] { "Domains" , "OrganizationalUnits" };
			String[] ouColumns = new String[] { "OBJECT_GUID", "NAME", "DISTINGUISHED_NAME", "CANONICAL_NAME", "DOMAIN_ID", "ORG_ID", "DELETED", "TIMESTAMP"};
			
			DataObject writableDao = new WritableDataObject();
			Table table1 = Table.getTable(tables[0]);
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria(Column.getColumn(tables[0], "DOMAIN_ID"), Column.getColumn(tables[1], "DOMAIN_ID"), QueryConstants.EQUAL);
			Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
			c = c.and(c1);
			// A left join keeps domains of this organization that have no OUs yet, so their rows
			// are still available for DN matching below.
			Join join1 = new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
			sq.addJoin(join1);
			
			DataObject dao = per.get(sq);
			
			//process ou list
			Iterator<Properties> it = ous.iterator();
			while(it.hasNext()){
				Properties prop = it.next();
				EmpUtil.log(1, "OU Name: " +prop.getProperty("name"));
				EmpUtil.log(1, "OU Canonical Name: " + prop.getProperty("canonicalName"));
				
				//LdapName to handle special characters in DN.
				String escapedDN = prop.getProperty("distinguishedName");
				StringBuilder distinguishedName = new StringBuilder();
				// A malformed DN throws InvalidNameException, caught at the end, which aborts the
				// run before anything is persisted.
				LdapName dn = new LdapName(escapedDN);
				List<Rdn> rdns = dn.getRdns();
				// getRdns lists the rightmost RDN first, so walking backwards rebuilds
				// left-to-right order with unescaped values: OU=Sales,DC=corp,DC=local gives
				// [DC=local, DC=corp, OU=Sales], read back as OU=Sales,DC=corp,DC=local.
				for(int i=rdns.size()-1;i>=0;i--){
					Rdn rdn = rdns.get(i);
					distinguishedName.append(distinguishedName.length() == 0 ? rdn.getType()+"="+rdn.getValue()
							: ","+rdn.getType()+"="+rdn.getValue());
				}
				
				//Identifying domain name from DN
				int index = distinguishedName.indexOf("DC=");
				if(index<0){
					EmpUtil.log(3, "Error retrieving domainName from DN for OU - "+prop.getProperty("distinguishedName"));
					continue;
				}
				String domainName = distinguishedName.substring(index);
				c = new Criteria(Column.getColumn(tables[0], "DOMAIN_DN"), domainName, QueryConstants.EQUAL, false);
				// OUs whose domain DN matches no fetched domain row are logged and not stored.
				Row rw = dao.getRow(tables[0], c);
				if(rw != null){
					// Values follow the ouColumns order; DN and canonical name are cut to 1000
					// characters and DELETED is false.
					Object[] ouValues = new Object[] { prop.getProperty("objectGUID"), prop.getProperty("name"), DBUtil.trimLengthyCharacters(distinguishedName.toString(),1000), 
							DBUtil.trimLengthyCharacters(prop.getProperty("canonicalName"),1000), rw.get("DOMAIN_ID"), orgId, Boolean.FALSE, dateTime};
					
					DefaultGatheringUtil.setRow(writableDao, dao, tables[1], ouColumns, ouValues);
				}else
					EmpUtil.log(3, "Error retrieving Domain Id for the OU - "+prop.getProperty("name"));
			}
			ous = null;
			DefaultGatheringUtil.setDeleted(dao, tables[1], dateTime);
			
			// New rows staged in writableDao are added first, then changes made on the fetched dao
			// are written.
			per.add(writableDao);
			per.update(dao);
			
			// Reloads OUUtil's OUs once the database holds the new data.
			OUUtil.getInstance().loadOUs();
			
			EmpUtil.emplog(2, "Finished Populating OU Gathering Datas into database...");
			
			EmpUtil.emplog(2, "OU Gathering Completed...");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
