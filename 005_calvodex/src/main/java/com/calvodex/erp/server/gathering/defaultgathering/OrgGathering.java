/*
 * Copies a gathered Exchange organization tree into database tables and keeps those tables in step
 * with it. organizationGathering fetches the Organization object, can register a new organization
 * with its credential, then calls the populate methods in a fixed order: organizations and
 * domains, admin and routing groups, DAGs, servers with their storage, public stores, a summary
 * row, then domain controller, domain and OS details. Most populate methods read existing rows
 * into a DataObject, write rows through DefaultGatheringUtil.setRow stamped with the shared
 * dateTime, and save new and changed rows in one add/update pair at the end. The orgId,
 * organization and dateTime fields carry state between these calls, so each step relies on the
 * earlier ones.
 */
package com.calvodex.erp.server.gathering.defaultgathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.errorstatus.ERPTaskStatusMessage;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.AdministrativeGroup;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.Domain;
import com.calvodex.erp.server.gathering.Organization;
import com.calvodex.erp.server.gathering.PrivateStore;
import com.calvodex.erp.server.gathering.PublicStore;
import com.calvodex.erp.server.gathering.RoutingGroup;
import com.calvodex.erp.server.gathering.Server;
import com.calvodex.erp.server.gathering.StorageGroup;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class OrgGathering
{
	/**
	 * Stamp written into the TIMESTAMP column of rows touched in one gathering run and handed to
	 * setDeleted and ExchangeStorage. It is set in organizationGathering, so the populate methods
	 * depend on that having run first.
	 */
	private java.sql.Timestamp dateTime;
	/**
	 * Primary key of this organization's Organizations row. populateOrganizations or
	 * collectAuditData sets it, and later steps use it as ORG_ID filter and foreign key. It stays
	 * 0 until then.
	 */
	private long orgId;
	/**
	 * Gathered tree of admin groups, servers, storage and domains that the populate methods read.
	 * organizationGathering assigns it and populateOrgSummary sets it to null, so any method that
	 * reads it must run before populateOrgSummary.
	 */
	private Organization organization;
	
	/**
	 * Writes the Organizations row and one Domains row per gathered domain, then flags domain
	 * rows. It must run first in a gathering run because it sets orgId, which the later populate
	 * methods filter and link on.
	 */
	public void populateOrganizations() throws Exception
	{
		Persistence per = CommonUtil.getPersistence();		
		Criteria c = null;
		String[] tables = {"Organizations","Domains"};	
		String[] orgColumns = {"ORG_GUID","ORG_NAME","MESSAGE_SENDING_SIZE","MESSAGE_RECEIVING_SIZE","RECIPIENT_LIMIT"};
		String[] domainColumns = {"DOMAIN_DN","DOMAIN_NAME","DOMAIN_NETBIOS_NAME","DELETED","TIMESTAMP","ORG_ID"};

		DataObject writableDao = new WritableDataObject();

		Table table1 = Table.getTable(tables[0]);
		// Reads Organizations joined with Domains on ORG_ID with no organization filter, so setRow
		// gets these existing rows alongside writableDao.
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null,"*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0],"ORG_ID"),Column.getColumn(tables[1],"ORG_ID"), 0);
		Join join1 = new Join(tables[0],tables[1],c,1);
		sq.addJoin(join1);

		DataObject dao = per.get(sq);

		EmpUtil.log(1, "Org GUID: " + organization.getGuid());
		EmpUtil.log(1, "Org Name: " + organization.getName());

		Object[] orgValues = {organization.getGuid(),organization.getName(),organization.getMsgSendingSize(),organization.getMsgReceivingSize(),organization.getRecipientLimit()};
		Row r = DefaultGatheringUtil.setRow(writableDao,dao,tables[0],orgColumns,orgValues);			
		// The ORG_ID read back from the row setRow returns becomes the shared orgId. The domain
		// rows below and all later steps use it as their foreign key.
		orgId = (Long) r.get("ORG_ID");		
		List<Domain> domains = organization.getDomains();

		Iterator<Domain> it1 = domains.iterator();
		while(it1.hasNext())
		{
			Domain domain = it1.next();
			EmpUtil.log(1, "Domain DN: " + domain.getDN());
			EmpUtil.log(1, "Domain Name: " + domain.getDomainName());
			
			// Each gathered domain is written with DELETED false and this run's stamp.
			Object[] domainValues = {domain.getDN(),domain.getDomainName(),domain.getNetBiosName(),false,this.dateTime,orgId};
			DefaultGatheringUtil.setRow(writableDao,dao,tables[1],domainColumns,domainValues);			
		}
		
		// Selects this organization's Domains rows by comparing TIMESTAMP with this run's stamp
		// and flags the matches DELETED. The rows are kept, not removed.
		Criteria c1 = new Criteria(Column.getColumn("Domains", "TIMESTAMP"), this.dateTime, 1);
		Criteria c2 = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
        c1 = c1.and(c2);
	    Iterator<Row> it = dao.getRows("Domains",c1);
	    while(it.hasNext())
	   	{
	    	Row r1 = it.next();
	   		r1.set("DELETED",true);
	   		dao.updateRow(r1);
	    }
		
		// New rows go in through add on writableDao and changed existing rows through update on
		// dao. Both calls come last, so nothing from this method is saved if an earlier step
		// throws.
		per.add(writableDao);
		per.update(dao);

	}

	/**
	 * Writes an AdministrativeGroups row per gathered admin group and a RoutingGroups row per
	 * routing group under it. Returns true only when the organization has at least one admin
	 * group, and organizationGathering skips all later populate steps when it returns false.
	 */
	public boolean populateAdminGroups()throws Exception
	{
		boolean status = false;

		Persistence per = CommonUtil.getPersistence();		
		Criteria c = null;
		String[] tables = {"AdministrativeGroups","RoutingGroups"};
		String[] adminColumns = {"ADMIN_GUID","ADMIN_NAME","CANONICAL_NAME","ADMIN_DN","ROUTING_GROUP_COUNT","SERVER_COUNT","DELETED","TIMESTAMP","ORG_ID"};
		String[] routeColumns = {"ROUTE_GUID","ROUTE_NAME","CANONICAL_NAME","ROUTE_DN","DELETED","TIMESTAMP","ADMIN_ID","ORG_ID"};

		DataObject writableDao = new WritableDataObject();

		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null,"*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0],"ADMIN_ID"),Column.getColumn(tables[1],"ADMIN_ID"), 0);
		Join join1 = new Join(tables[0],tables[1],c,1);
		sq.addJoin(join1);

		// Unlike populateOrganizations, this limits the existing rows to this organization's admin
		// groups by ORG_ID, so orgId must already be set.
		c = new Criteria(Column.getColumn(tables[0],"ORG_ID"),orgId, 0);

		sq.setCriteria(c);

		DataObject dao = per.get(sq);

		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();

		Iterator<AdministrativeGroup> it1 = adminGroups.iterator();
		while(it1.hasNext())
		{
			status = true;
			AdministrativeGroup adminGroup = it1.next();
			EmpUtil.log(1, "Admin GUID: " + adminGroup.getGuid());
			EmpUtil.log(1, "Admin Name: " + adminGroup.getName());
			List<RoutingGroup> routeGroups = adminGroup.getRouteGroups();
			Integer routeGroupSize = routeGroups.size();
			// A group with no routing groups or no servers stores null instead of 0 in the count
			// column. For example, 0 servers gives SERVER_COUNT null, while 2 gives 2.
			if(routeGroupSize == 0)	
				routeGroupSize = null;	
			Integer serverSize = adminGroup.getServers().size();
			if(serverSize == 0)	
				serverSize = null;	
			Object[] adminValues = {adminGroup.getGuid(),adminGroup.getName(),adminGroup.getCanonicalName(),adminGroup.getDN(),routeGroupSize,serverSize,false,this.dateTime,orgId};
			Row r1 = DefaultGatheringUtil.setRow(writableDao,dao,tables[0],adminColumns,adminValues);			
			Iterator<RoutingGroup> it2 = routeGroups.iterator();
			while(it2.hasNext())
			{
				RoutingGroup routeGroup = it2.next();
				EmpUtil.log(1, "Route GUID: " + routeGroup.getGuid());
				EmpUtil.log(1, "Route Name: " + routeGroup.getName());
				EmpUtil.log(1, "Route DN: " + routeGroup.getDN());

				// ADMIN_ID comes from the admin row setRow just returned, which links each routing
				// group to its parent within the same unsaved batch.
				Object[] routeValues = {routeGroup.getGuid(),routeGroup.getName(),routeGroup.getCanonicalName(),routeGroup.getDN(),false,this.dateTime,r1.get("ADMIN_ID"),orgId};
				DefaultGatheringUtil.setRow(writableDao,dao,tables[1],routeColumns,routeValues);
				
			}
		}
		// setDeleted receives both table names and this run's stamp. It runs before the save, so
		// its changes to dao go out in the same update.
		for(int i=0;i<tables.length;i++)
		{
			DefaultGatheringUtil.setDeleted(dao,tables[i],this.dateTime);
		}
		per.add(writableDao);
		per.update(dao);

		return status;
	}
	/**
	 * Writes one DatabaseAvailGroups row per DAG, reading each DAG's Properties by its objectGUID,
	 * cn and distinguishedName keys. It must run before populateServers, which resolves each
	 * server's DAG_ID from these rows.
	 */
	public void populateDAGs() throws Exception
	{ 
		Persistence per = CommonUtil.getPersistence();
	  	String[] dagColumns = {"DAG_GUID","DAG_NAME","DAG_DN","DELETED","TIMESTAMP","ORG_ID"};

		DataObject writableDao = new WritableDataObject();

	 	// Existing rows are limited to this organization by ORG_ID, and the same DataObject goes
	 	// to setDeleted afterwards with this run's stamp.
	 	Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups","ORG_ID"),orgId, 0);
	 	DataObject dao = per.get("DatabaseAvailGroups",c);

    	List<AdministrativeGroup> adminGroups = organization.getAdminGroups();

    	Iterator<AdministrativeGroup> it1 = adminGroups.iterator();
    	while(it1.hasNext())
		{
			AdministrativeGroup adminGroup = it1.next();
			EmpUtil.log(1, "Admin Name: " + adminGroup.getName());

    		List<Properties> dags =adminGroup.getDAGs();

    		Iterator<Properties> it2 = dags.iterator();
    		while(it2.hasNext())
			{
				Properties dag = it2.next();
				EmpUtil.log(1, "DAG GUID: " + dag.getProperty("objectGUID"));
				EmpUtil.log(1, "DAG Name: " + dag.getProperty("cn"));
				EmpUtil.log(1, "DAG DN: " + dag.getProperty("distinguishedName"));
				Object[] dagValues = {dag.getProperty("objectGUID"),dag.getProperty("cn"),dag.getProperty("distinguishedName"),false,this.dateTime,orgId};
				DefaultGatheringUtil.setRow(writableDao,dao,"DatabaseAvailGroups",dagColumns,dagValues);			
			}
		}	
		DefaultGatheringUtil.setDeleted(dao,"DatabaseAvailGroups",this.dateTime);

		per.add(writableDao);
		per.update(dao);
	}

	/**
	 * Writes Servers, StorageGroups, PrivateStores and RPCHTTPVirtualDirectory rows for each
	 * gathered server whose admin group and routing group already have rows, and links each row by
	 * the IDs of its parent rows. populateAdminGroups and populateDAGs must have run first in the
	 * same run.
	 */
	public void populateServers() throws Exception
	{
		Persistence per = CommonUtil.getPersistence();		
		Criteria c = null;
		String[] tables = {"AdministrativeGroups","Servers","StorageGroups","PrivateStores","RPCHTTPVirtualDirectory"};
		String[] serverColumns = {"SERVER_GUID","SERVER_NAME","SERVER_DNS_NAME","SERVER_FLAT_NAME","SERVER_DN","CANONICAL_NAME","SERVER_LEGACY_EXCH_DN","SERVER_IP","SERVER_VERSION","SERVER_ROLE","MSG_TRK_LOG_PATH","IIS_LOG_PATH","IIS_FAILED_LOG_PATH","HAS_PUBLIC_FOLDER","DELETED","TIMESTAMP","DAG_ID","ADMIN_ID","ROUTE_ID","ORG_ID","EWS_URL","CONNECTION_URI" , "ACTIVESYNC_INTERNAL_URL" ,"ACTIVESYNC_EXTERNAL_URL"};
		String[] storageColumns = {"STORAGE_GUID","STORAGE_NAME","PRIVATE_STORE_COUNT","PUBLIC_STORE_COUNT","DELETED","TIMESTAMP","SERVER_ID","ADMIN_ID","ORG_ID"};
		String[] priStoreColumns = {"PRIVATE_STORE_GUID","PRIVATE_STORE_NAME","PRIVATE_STORE_DN","CANONICAL_NAME","EDB_PATH","STM_PATH","STORAGE_QUOTA_LIMIT","OVER_QUOTA_LIMIT","HARD_QUOTA_LIMIT","DELETED","TIMESTAMP","STORAGE_ID","SERVER_ID","ADMIN_ID","ORG_ID","JOURNAL_MAILBOX_DN","MAILBOX_RETENTION_PERIOD","DELETED_ITEM_RETENTION_PERIOD","BACKGROUND_DB_MAINTENANCE","IS_EXCLUDED_FROM_PROVISIONING"};
		String[] rpcHttpColumns = {"GUID", "NAME","DN","INTERNAL_HOST_NAME","INTERNAL_AUTH_METHODS","RPC_HTTP_FLAGS","SSL_ENABLED","DELETED","TIMESTAMP","SERVER_ID","ORG_ID"};
		DataObject writableDao = new WritableDataObject();

		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null,"*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0],"ADMIN_ID"),Column.getColumn(tables[1],"ADMIN_ID"), 0);

		/**
		 * Restricts the joined rows to the current organization.
		 */
		Criteria c1 = new Criteria(Column.getColumn(tables[0],"ORG_ID"),orgId, 0);
		c = c.and(c1);		

		Join join1 = new Join(tables[0],tables[1],c,1);

		c = new Criteria(Column.getColumn(tables[1],"SERVER_ID"),Column.getColumn(tables[2],"SERVER_ID"), 0);
		Join join2 = new Join(tables[1],tables[2],c,1);
		
		c = new Criteria(Column.getColumn(tables[1],"SERVER_ID"),Column.getColumn(tables[4],"SERVER_ID"), 0);
		Join join4 = new Join(tables[1],tables[4],c,1);

		c = new Criteria(Column.getColumn(tables[2],"STORAGE_ID"),Column.getColumn(tables[3],"STORAGE_ID"), 0);
		Join join3 = new Join(tables[2],tables[3],c,1);

		// The joins chain AdministrativeGroups to Servers to StorageGroups to PrivateStores, plus
		// Servers to RPCHTTPVirtualDirectory. One read therefore gives existing rows for all five
		// tables, limited by the ORG_ID condition on the first join.
		sq.addJoin(join1);
		sq.addJoin(join2);
		sq.addJoin(join3);
		sq.addJoin(join4);
		DataObject dao = per.get(sq);

		// RoutingGroups and DatabaseAvailGroups are read with null criteria, so every row is
		// loaded and the ROUTE_DN and DAG_DN lookups below search them without an ORG_ID
		// condition.
		DataObject dao1 = per.get("RoutingGroups", (Criteria) null);
		DataObject DAGDataObject = per.get("DatabaseAvailGroups", (Criteria) null);

		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();

		Iterator<AdministrativeGroup> it1 = adminGroups.iterator();
		while(it1.hasNext())
		{
			AdministrativeGroup adminGroup = it1.next();
			// A gathered admin group with no row in dao gets an error log, and its servers are
			// skipped.
			c = new Criteria(Column.getColumn(tables[0],"ADMIN_GUID"),adminGroup.getGuid(), 0);
			Row r1 = dao.getRow(tables[0],c);
			if(r1!=null)
			{
				List<Server> servers = adminGroup.getServers();
				Iterator<Server> it2 = servers.iterator();
				while(it2.hasNext())
				{
					int privateStoreCount = 0;
					int publicStoreCount = 0;
					Server server = it2.next();
					EmpUtil.log(1, "Server DN: " + server.getDN());
					EmpUtil.log(1, "Server Name: " + server.getName());
					EmpUtil.log(1, "Server LegacyExchDN: " + server.getLegacyExchDN());
					// The legacy DN to version map is filled for every server of a matched admin
					// group, including servers later skipped for lack of a routing group row.
					EmpUtil.getInstance().setServerMap(server.getLegacyExchDN(),server.getVersion());
 
					c = new Criteria(Column.getColumn("RoutingGroups", "ROUTE_DN"),server.getRoutingGroupDN(), 0, false);
					Row rw = dao1.getRow("RoutingGroups",c);
					if(rw != null)
					{
						// The UPDATED_ log path columns are overwritten with the new gathered path
						// only when there is no stored row, the stored path is null, or the stored
						// path equals the UPDATED_ value ignoring case. Example: stored C:\Logs
						// with UPDATED c:\logs gives true, so the new path is copied. With UPDATED
						// D:\Track the result is false and that value is kept.
						boolean updateMsgTracPath=true, updateIISLogPath = true;
						c = new Criteria(Column.getColumn("Servers", "SERVER_GUID"),server.getGuid(), 0);
						Row serverRow = dao.getRow("Servers",c);
						if(serverRow != null) 
						{
							String msgTracPath = (String) serverRow.get("MSG_TRK_LOG_PATH");
							String iisLogPath = (String) serverRow.get("IIS_LOG_PATH");
							if(msgTracPath != null) {
								updateMsgTracPath = (msgTracPath.equalsIgnoreCase((String) serverRow.get("UPDATED_MSG_LOG_PATH")))? true: false;
							} 
							if(iisLogPath != null) {
								updateIISLogPath = (iisLogPath.equalsIgnoreCase((String) serverRow.get("UPDATED_IIS_LOG_PATH")))? true: false;
							}
						}
						String DAGDN = server.getDAGDN();
						Long DAGId = null;
						
                        // DAG_ID stays null when the server has no DAG DN or when no undeleted
                        // DatabaseAvailGroups row matches that DN.
                        if(DAGDN != null){
                        	c = new Criteria(Column.getColumn("DatabaseAvailGroups", "DAG_DN"),DAGDN, 0, false);
                        	c = c.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"),false, 0));
                        	Row dagRow = DAGDataObject.getRow("DatabaseAvailGroups",c);
                        	if(dagRow != null){
                        		DAGId=(Long) dagRow.get("DAG_ID");
                        	}
                        }
                        
                        // EWS_URL and CONNECTION_URI take the msExchInternalHostName entry of
                        // their Properties, or null when that Properties object is absent.
                        Properties ewsUrlprops = server.getEWSUrl();
                        String ewsUrl = null;
                        if(ewsUrlprops != null)
                        {
                        	ewsUrl = ewsUrlprops.getProperty("msExchInternalHostName");
                        }
                        
                        Properties connectionUriprops = server.getConnectionUri();
                        String connectionUri = null;
                        if(connectionUriprops != null)
                        {
                        	connectionUri = connectionUriprops.getProperty("msExchInternalHostName");
                        }
                        
						// These values pair with serverColumns by position, so both arrays must
						// change together. HAS_PUBLIC_FOLDER is written false here;
						// populatePublicStores sets it true for servers that have public stores.
						Object[] serverValues = {server.getGuid(),server.getName(),server.getDnsName(),server.getFlatName(),server.getDN(),server.getCanonicalName(),server.getLegacyExchDN(),server.getIPAddress(),server.getVersion(),server.getRole(),server.getMsgTrkLogPath(),server.getIISLogPath(),server.getFailedPath(), false,false,this.dateTime,DAGId,r1.get("ADMIN_ID"),rw.get("ROUTE_ID"),orgId, ewsUrl, connectionUri , server.getActivesyncInternalUrl() , server.getActivesyncExternalUrl()};
						Row r2 = DefaultGatheringUtil.setRow(writableDao, dao, tables[1], serverColumns, serverValues);
                        if(updateMsgTracPath){
                        	r2.set("UPDATED_MSG_LOG_PATH", server.getMsgTrkLogPath());	
						}
						if(updateIISLogPath){
							r2.set("UPDATED_IIS_LOG_PATH", server.getIISLogPath());
						}
                                                
                        // Once the UPDATED_ columns are set, the row is saved back into whichever
                        // DataObject holds it: dao when findRow locates it there, otherwise
                        // writableDao.
                        if(dao.findRow(r2)!=null){
			              dao.updateRow(r2);
			            } else {
						  writableDao.updateRow(r2);
			            }
			            
			            Properties rpcHttpProp = server.getRPCHTTPvirtualDirectory();
			            if(rpcHttpProp != null) {
			            	EmpUtil.log(1,"RPC_HTTP Virtual Directory GUID::"+rpcHttpProp.getProperty("objectGUID"));
			            	EmpUtil.log(1,"RPC_HTTP Virtual Directory Name::"+rpcHttpProp.getProperty("cn"));
			            	
			            	// A virtual directory gets a row only if it has an internal host name;
			            	// without msExchInternalHostName it is skipped.
			            	String hostName = rpcHttpProp.getProperty("msExchInternalHostName");
			            	if(hostName != null) {
			            		
			            		boolean sslEnabled = false;
			            		// startsWith is case sensitive, so only a lowercase https prefix
			            		// sets SSL_ENABLED.
			            		if(hostName.startsWith("https")) {
			            			sslEnabled = true;			            			
			            		}	
			            		int hostStart = hostName.lastIndexOf("//") < 0 ? 0 : hostName.lastIndexOf("//") + 2;
			            		int hostEnd = hostName.lastIndexOf("/") < hostStart ? hostName.length() : hostName.lastIndexOf("/");
			            		String modHostName = hostName.substring(hostStart , hostEnd);
			            		
			            		// The authentication methods and flags go through
			            		// Integer.parseInt. A missing or non-numeric value throws and ends
			            		// populateServers before its add and update calls.
			            		Object[] rpcHttpValues = {rpcHttpProp.getProperty("objectGUID"),rpcHttpProp.getProperty("cn"),rpcHttpProp.getProperty("distinguishedName"),modHostName,Integer.parseInt(rpcHttpProp.getProperty("msExchInternalAuthenticationMethods")),Integer.parseInt(rpcHttpProp.getProperty("msExchRpcHttpFlags")), sslEnabled,false,this.dateTime,r2.get("SERVER_ID"),orgId};
		        				DefaultGatheringUtil.setRow(writableDao, dao, tables[4], rpcHttpColumns, rpcHttpValues);
			            	}
			            }
						List<StorageGroup> strGroups = server.getStorageGroups();
						Iterator<StorageGroup> it3 = strGroups.iterator();
						while(it3.hasNext())
						{
							StorageGroup strGroup = it3.next();
							EmpUtil.log(1, "Storage GUID: " + strGroup.getGuid());
							EmpUtil.log(1, "Storage Name: " + strGroup.getName());


							List<PrivateStore> privateStores = strGroup.getPrivateStores();
							// Each storage group's private and public store counts are stored as
							// null when zero, the same convention as the admin group counts.
							Integer priStoreSize = privateStores.size();
							Integer pubStoreSize = strGroup.getPublicStores().size();

							privateStoreCount = privateStoreCount + priStoreSize;
							publicStoreCount = publicStoreCount + pubStoreSize;

							if(priStoreSize == 0)
								priStoreSize = null;
							if(pubStoreSize == 0)
								pubStoreSize = null;


							Object[] storageValues = {strGroup.getGuid(),strGroup.getName(),priStoreSize,pubStoreSize,false,this.dateTime,r2.get("SERVER_ID"),r1.get("ADMIN_ID"),orgId};
							Row r3 = DefaultGatheringUtil.setRow(writableDao,dao,tables[2],storageColumns,storageValues);

							Iterator<PrivateStore> it4 = privateStores.iterator();
							while(it4.hasNext())
							{
								PrivateStore privateStore = it4.next();
								EmpUtil.log(1, "PrivateStore GUID: " + privateStore.getGuid());
								EmpUtil.log(1, "PrivateStore Name: " + privateStore.getName());
								EmpUtil.log(1, "PrivateStore DN: " + privateStore.getDN());
								

								// UPDATED_EDB_PATH and UPDATED_STM_PATH follow the same rule as
								// the server log paths. They are refreshed only when there is no
								// stored row, no stored path, or the stored path and the UPDATED_
								// value match ignoring case.
								boolean updateEDBPath=true, updateSTMPath = true;
								c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_GUID"), privateStore.getGuid(), 0);
								Row priStoreRow = dao.getRow("PrivateStores",c);
								if(priStoreRow != null) 
								{
									String edbPath = (String) priStoreRow.get("EDB_PATH");
									String stmPath = (String) priStoreRow.get("STM_PATH");
									if(edbPath != null) {
										updateEDBPath = (edbPath.equalsIgnoreCase((String) priStoreRow.get("UPDATED_EDB_PATH")))? true: false;
									} 
									if(stmPath != null) {
										updateSTMPath = (stmPath.equalsIgnoreCase((String) priStoreRow.get("UPDATED_STM_PATH")))? true: false;
									}
								}

								// Each private store links to its storage group, server and admin
								// group through the IDs of rows setRow returned above, even while
								// those rows are still unsaved.
								Object[] priStoreValues = {privateStore.getGuid(),privateStore.getName(),privateStore.getDN(),privateStore.getCanonicalName(),privateStore.getEDBPath(),privateStore.getSTMPath(),privateStore.getStorageQuotaLimit(),privateStore.getOverQuotaLimit(),privateStore.getHardQuotaLimit(),false,this.dateTime,r3.get("STORAGE_ID"),r2.get("SERVER_ID"),r1.get("ADMIN_ID"),orgId,privateStore.getJournalMbxDN(),privateStore.getMailboxRetentionPeriod(),privateStore.getDeletedItemRetentionPeriod(),privateStore.getBackgroundDatabaseMaintenance(),privateStore.getIsExcludedFromProvisioning()};
								Row r4 = DefaultGatheringUtil.setRow(writableDao,dao,tables[3],priStoreColumns,priStoreValues);

								if(updateEDBPath) {
									r4.set("UPDATED_EDB_PATH", privateStore.getEDBPath());	
								}
								if(updateSTMPath) {
									r4.set("UPDATED_STM_PATH", privateStore.getSTMPath());
								}
								if(dao.findRow(r4) != null){
									dao.updateRow(r4);
								} 
								else {
									writableDao.updateRow(r4);
								}

							}
						}
					}	
					else
						EmpUtil.log(3, "Error in retrieving Routing Group ID while populating Server - " + server.getName());


				}
			}
			else
				EmpUtil.log(3, "Error in retrieving ID for the Administrative Group " + adminGroup.getName() + " while populating Servers.");
		}
		Iterator<Row> it;

		// STATUS Processing is set only on Servers rows held in writableDao. Rows already in dao
		// keep their STATUS.
		it = writableDao.getRows("Servers");
		while(it.hasNext())
		{
			Row r = (Row) it.next();
			r.set("STATUS","Processing");
			writableDao.updateRow(r);
		}
		
		// Marks stale servers, storage groups, private stores and RPC/HTTP virtual directories as deleted.
		for(int i=1;i<tables.length;i++)
		{
			// The index starts at 1, which leaves AdministrativeGroups out; populateAdminGroups
			// flags that table.
			DefaultGatheringUtil.setDeleted(dao,tables[i],this.dateTime);
		}


		per.add(writableDao);
		per.update(dao);

	}

	/**
	 * Writes PublicStores rows for gathered public stores whose server and storage group already
	 * have rows, and sets HAS_PUBLIC_FOLDER on servers that have any. It runs after
	 * populateServers, which writes that flag as false, so the flag reflects this run.
	 */
	public void populatePublicStores() throws Exception
	{
		Persistence per = CommonUtil.getPersistence();		
		Criteria c = null;
		String[] tables = {"Servers","StorageGroups","PublicStores"};
		String[] pubStoreColumns = {"PUBLIC_STORE_GUID","PUBLIC_STORE_NAME","CANONICAL_NAME","PUBLIC_STORE_EMAIL","PUBLIC_STORE_LEGACY_EXCH_DN","EDB_PATH","STM_PATH","STORAGE_QUOTA_LIMIT","HARD_QUOTA_LIMIT","MAXIMUM_ITEM_SIZE_LIMIT","DELETED","TIMESTAMP","STORAGE_ID","SERVER_ID","ADMIN_ID","ORG_ID"};

		DataObject writableDao = new WritableDataObject();

		Table table1 = Table.getTable(tables[0]);
		SelectQuery sq = new SelectQueryImpl(table1);
		Column col = Column.getColumn(null,"*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0],"SERVER_ID"),Column.getColumn(tables[1],"SERVER_ID"), 0);

		/**
		 * Restricts the joined rows to the current organization.
		 */
		Criteria c1 = new Criteria(Column.getColumn(tables[0],"ORG_ID"),orgId, 0);
		c = c.and(c1);	
		Join join1 = new Join(tables[0],tables[1],c,1);

		c = new Criteria(Column.getColumn(tables[1],"STORAGE_ID"),Column.getColumn(tables[2],"STORAGE_ID"), 0);
		Join join2 = new Join(tables[1],tables[2],c,1);
		sq.addJoin(join1);
		sq.addJoin(join2);
		DataObject dao = per.get(sq);

		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();

		Iterator<AdministrativeGroup> it1 = adminGroups.iterator();
		while(it1.hasNext())
		{
			AdministrativeGroup adminGroup = it1.next();
			List<Server> servers = adminGroup.getServers();
			Iterator<Server> it2 = servers.iterator();
			while(it2.hasNext())
			{
				// publicFolder resets for each server, so HAS_PUBLIC_FOLDER is set only on servers
				// where at least one public store was processed.
				boolean publicFolder = false;
				Server server = it2.next();
				c = new Criteria(Column.getColumn(tables[0],"SERVER_GUID"),server.getGuid(), 0);
				Row r1 = dao.getRow(tables[0],c);
				if(r1 != null)
				{
					List<StorageGroup> strGroups = server.getStorageGroups();
					Iterator<StorageGroup> it3 = strGroups.iterator();
					while(it3.hasNext())
					{
						StorageGroup strGroup = it3.next();
						c = new Criteria(Column.getColumn(tables[1],"STORAGE_GUID"),strGroup.getGuid(), 0);
						Row r2 = dao.getRow(tables[1],c);
						if(r2 != null) 
						{
							List<PublicStore> publicStores = strGroup.getPublicStores();
							Iterator<PublicStore> it4 = publicStores.iterator();
							while(it4.hasNext())
							{
								publicFolder = true;
								PublicStore publicStore = it4.next();
								EmpUtil.log(1, "PublicStore GUID: " + publicStore.getGuid());
								EmpUtil.log(1, "PublicStore Name: " + publicStore.getName());
								// The UPDATED_ path columns follow the same rule used for private
								// stores in populateServers.
								boolean updateEDBPath=true, updateSTMPath = true;
								c = new Criteria(Column.getColumn(tables[2],"PUBLIC_STORE_GUID"), publicStore.getGuid(), 0);
								Row pubStoreRow = dao.getRow(tables[2],c);
								if(pubStoreRow != null) 
								{
									String edbPath = (String) pubStoreRow.get("EDB_PATH");
									String stmPath = (String) pubStoreRow.get("STM_PATH");
									if(edbPath != null) {
										updateEDBPath = (edbPath.equalsIgnoreCase((String) pubStoreRow.get("UPDATED_EDB_PATH")))? true: false;
									} 
									if(stmPath != null) {
										updateSTMPath = (stmPath.equalsIgnoreCase((String) pubStoreRow.get("UPDATED_STM_PATH")))? true: false;
									}
								}
								// STORAGE_QUOTA_LIMIT and HARD_QUOTA_LIMIT take the store's
								// warning and prohibit limits. SERVER_ID and ADMIN_ID both come
								// from the existing server row r1.
								Object[] pubStoreValues = {publicStore.getGuid(),publicStore.getName(),publicStore.getCanonicalName(),publicStore.getMail(),publicStore.getLegacyExchDN(),publicStore.getEDBPath(),publicStore.getSTMPath(),publicStore.getWarningLimit(),publicStore.getProhibitLimit(),publicStore.getMaxItemSize(),false,this.dateTime,r2.get("STORAGE_ID"),r1.get("SERVER_ID"),r1.get("ADMIN_ID"),orgId};
								Row r3 = DefaultGatheringUtil.setRow(writableDao,dao,tables[2],pubStoreColumns,pubStoreValues);
								if(updateEDBPath) {
									r3.set("UPDATED_EDB_PATH", publicStore.getEDBPath());
								}
								if(updateSTMPath) {
									r3.set("UPDATED_STM_PATH", publicStore.getSTMPath());
								}
								if(dao.findRow(r3) != null){
									dao.updateRow(r3);
								} 
								else {
									writableDao.updateRow(r3);
								}
							}
						}
						else {
							EmpUtil.log(3, "Error in retrieving ID for the Storage Group " + strGroup.getName() + " while populating PublicStores.");
						}
					}
					if(publicFolder){
						r1.set("HAS_PUBLIC_FOLDER",true);
						dao.updateRow(r1);
					}
				}
				else
					EmpUtil.log(3, "Error in retrieving ID for the server " + server.getName() + " while populating PublicStores...");
			}
		}
		// Only PublicStores is passed to setDeleted here; populateServers handles Servers and
		// StorageGroups.
		DefaultGatheringUtil.setDeleted(dao,tables[2],this.dateTime);
		per.add(writableDao);
		per.update(dao);
	}

	/**
	 * Writes one OrganizationSummary row of counts taken from the in-memory tree, not from the
	 * tables. The store totals add each admin group's mailbox and public folder databases to the
	 * stores in its storage groups. For example, storage groups with 3 and 1 private stores plus 2
	 * mailbox databases give PRIVATE_STORE_COUNT 6. A count of zero is stored as 0.
	 */
	public void populateOrgSummary()throws Exception {
		int adminGroupSize = 0;
		int routeGroupSize = 0;
		int serverSize = 0;
		int storeGroupSize = 0;
		int privateStoreSize = 0;
		int publicStoreSize = 0;

		Persistence per = CommonUtil.getPersistence();	
		DataObject writableDao = new WritableDataObject();
		// OrganizationSummary is read with null criteria, so setRow sees the summary rows of every
		// organization.
		DataObject dao = per.get("OrganizationSummary", (Criteria) null);
		String tableName = "OrganizationSummary";
		String[] columnNames = {"ORG_ID","ORGANIZATION_NAME","ADMIN_GROUP_COUNT","ROUTING_GROUP_COUNT","SERVER_COUNT","STORAGE_GROUP_COUNT","PRIVATE_STORE_COUNT","PUBLIC_STORE_COUNT"};

		List<AdministrativeGroup> adminGroups = organization.getAdminGroups();

		adminGroupSize = adminGroups.size();

		Iterator<AdministrativeGroup> it1 = adminGroups.iterator();
		while(it1.hasNext())
		{
			AdministrativeGroup adminGroup = it1.next();
			List<RoutingGroup> routeGroups = adminGroup.getRouteGroups();
			routeGroupSize = routeGroupSize + routeGroups.size();

			List<Server> servers = adminGroup.getServers();
			serverSize = serverSize + servers.size();
			Iterator<Server> it2 = servers.iterator();
			while(it2.hasNext())
			{
				Server server = it2.next();
				List<StorageGroup> strGroups = server.getStorageGroups();
				storeGroupSize = storeGroupSize + strGroups.size();

				Iterator<StorageGroup> it3 = strGroups.iterator();
				while(it3.hasNext())
				{
					StorageGroup strGroup = it3.next();
					List<PrivateStore> privateStores = strGroup.getPrivateStores();
					privateStoreSize = privateStoreSize + privateStores.size();
					List<PublicStore> publicStores = strGroup.getPublicStores();
					publicStoreSize = publicStoreSize + publicStores.size();
				}
			}
			List<PrivateStore> mailboxDBs = adminGroup.getMailboxDatabases();
			privateStoreSize = privateStoreSize +  mailboxDBs.size();

			List<PublicStore> publicFolderDBs = adminGroup.getPublicFolderDatabases();
			publicStoreSize = publicStoreSize + publicFolderDBs.size();

		}
		Object[] columnValues = {orgId,organization.getName(),adminGroupSize,routeGroupSize,serverSize,storeGroupSize,privateStoreSize,publicStoreSize};
		DefaultGatheringUtil.setRow(writableDao,dao,tableName,columnNames,columnValues); 		
		per.add(writableDao);
		per.update(dao);
		// After this line no later step may read organization. The domain controller and OS steps
		// that follow work from the database and the directory.
		organization = null;
	}
	
	/**
	 * Runs one full gathering for the organization reached through gc with the given credentials
	 * and returns the populateAdminGroups result. A non-null orgProp first registers the
	 * organization; this needs at least one admin group with servers and throws otherwise. When no
	 * organization is gathered, the method only logs and records a credential error status.
	 */
	public boolean organizationGathering(String gc, Properties domainCredentials, Properties orgProp) throws Exception
    {
		EmpUtil.emplog(2, "Starting Organization Gathering...");             
		boolean status = false;

		Date today = new Date();  
		Calendar now = Calendar.getInstance();
		// Clearing nanos drops the sub-second part, so every row of this run gets the same
		// second-precision stamp. date is a separate value passed only to populateStoreSize.
		this.dateTime = new java.sql.Timestamp(today.getTime());
		this.dateTime.setNanos(0);
		Timestamp date = new java.sql.Timestamp(today.getTime());
		date = TimeUtil.setZero(date);		

		EmpUtil.emplog(2, "Starting Organization Gathering Native Code...");
		organization = DefaultGatheringUtil.getDefaultGatheringInfo(gc,domainCredentials);
		EmpUtil.emplog(2, "Returning from Organization Gathering Native Code...");

		if(organization != null){
			if(orgProp != null){
				List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
				Iterator<AdministrativeGroup> adminGrp = adminGroups.iterator();
				boolean isServerFound = false;
				// populateOrganizationDetails is called once, on the first admin group that has
				// servers, and then the loop breaks.
				while(adminGrp.hasNext()){
					AdministrativeGroup adminGroup = adminGrp.next();
					List<Server> servers = adminGroup.getServers();
										
					if(servers.size()>0){
						populateOrganizationDetails(orgProp, gc,domainCredentials);
						isServerFound=true;
						break;
					}
				}
				if(!isServerFound){
					throw new Exception("erp.admin.orgSettings.addOrg.error_msg_no_servers_in_admingroup");
				}			
			}
			EmpUtil.emplog(2, "Populating Default Gathering Datas into database...");
			// The order matters. populateOrganizations sets orgId, admin groups must exist before
			// DAGs and servers link to them, servers come before public stores, and
			// populateOrgSummary clears organization, so it runs after every step that reads it.
			populateOrganizations();				
			status = populateAdminGroups();
			if(status) {				
					EmpUtil.getInstance().setExchangeAdminRouteMaps();
					populateDAGs();
					populateServers();
					// Once servers are written, the credential and global catalog error statuses
					// are both updated for this orgId with the first flag false. The failure
					// branch below passes true.
					ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_CREDENTIAL_ERROR", null, false, true,new JSONObject("{orgId:"+orgId+"}"));
					ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_GC_ERROR", null, false, true,new JSONObject("{orgId:"+orgId+"}"));				
					ExchangeStorage.populateMailboxDatabases(organization, orgId,this.dateTime);
					populatePublicStores();
					ExchangeStorage.populatePublicFolderDatabases(organization,orgId,this.dateTime);
					EmpUtil.getInstance().setExchangeServerStorageMaps();
					ExchangeStorage.populateStoreSize(orgId,date,domainCredentials);	
					populateOrgSummary();
					/**
					 * This method is for collecting the details of the domain controllers of the domain.
					 */
					populateDomainControllers(gc, domainCredentials) ;
					populateDomainDetails(orgId);
					populateDCProperties(orgId);
					populateExchangeServerOSVersion(orgId);
			}
			// Error status setup has its own try block, so a failure there is printed and the
			// method still returns status.
			try {
				EmpUtil.emplog(2, "Initializing error status for org:"+orgId);
				DefaultGatheringUtil.initializeErrorStatusDetails(orgId);
				EmpUtil.emplog(2, "Initializing error status for org:"+orgId);				
			} catch (Exception e) {				
				e.printStackTrace();
			}
			EmpUtil.emplog(2, "Finished Populating Default Gathering Datas into database...");			
		}
		else{
			EmpUtil.emplog(3, "Unable to fetch Exchange Organization...");
			// orgId here is whatever the field already holds, because populateOrganizations did
			// not run in this branch.
			ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_CREDENTIAL_ERROR", null, true, true,new JSONObject("{orgId:"+orgId+"}"));
		}
		EmpUtil.emplog(2, "Organization Gathering Completed...");
		return status;
    }

	/**
	 * Sets OS_VERSION on this organization's undeleted Servers rows. For each domain it fetches
	 * matching directory computer objects, retrying once with the controllers' DNS host names when
	 * nothing comes back. Each result is matched to a row by comparing its name with
	 * SERVER_FLAT_NAME, and all rows are saved in one update at the end.
	 */
	public void populateExchangeServerOSVersion(Long orgID) throws Exception 
	{	
		EmpUtil.emplog(1, "populateExchangeServerOSVersion method starts");
		SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));			
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));			
		Criteria orgCriteria = new Criteria(Column.getColumn("Domains", "ORG_ID"),orgID,0);	
		sqDomains.setCriteria(orgCriteria);							
		DataObject dao = CommonUtil.getPersistence().get(sqDomains);
		
		SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));			
		sqServer.addSelectColumn(Column.getColumn(null, "*"));			
		Criteria serverorgCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"),orgID,0);
		Criteria deleted = new Criteria(Column.getColumn("Servers", "DELETED"),false,0);
		sqServer.setCriteria(serverorgCriteria.and(deleted));						
		DataObject serverDAO = CommonUtil.getPersistence().get(sqServer);
		Iterator<Row> domains = dao.getRows("Domains");
		while(domains.hasNext())
		{
			Row domain = domains.next();
			Properties domainDetails = new Properties();
			DomainUtil.getDomainDetails((Long)domain.get("DOMAIN_ID"), true, domainDetails);
			
			// The filter is rebuilt from serverDAO for each domain and lists every loaded server,
			// not only the servers of that domain.
			List<Properties> serverProperties = DefaultGatheringUtil.getComputerOSDetails(domainDetails, getFilter(serverDAO));
			// Retry using the DNS host names of the domain controllers
			if(serverProperties == null || serverProperties.isEmpty()){
				EmpUtil.emplog(2, "populateExchangeServerOSVersion is Empty! retrying with DNS host name of domain controllers");						
				domainDetails.put("DOMAIN_CONTROLLER_LIST", domainDetails.get("DOMAIN_CONTROLLER_DNS_NAME_LIST"));
				serverProperties = DefaultGatheringUtil.getComputerOSDetails(domainDetails, getFilter(serverDAO));
			}
			
			if(serverProperties!=null)
			{
				Iterator<Properties> serverPropIterator = serverProperties.iterator();
				while(serverPropIterator.hasNext())
				{
					Properties server = serverPropIterator.next();
					Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_FLAT_NAME"),server.getProperty("name"), 0,false);						
					Row serverRow = serverDAO.getRow("Servers", serverCriteria);
					if(serverRow!=null)
					{
						String osVersion = server.getProperty("operatingSystemVersion");
						if(osVersion!=null)
						{
							serverRow.set("OS_VERSION",osVersion );
						}
						// updateRow runs even when operatingSystemVersion is absent; OS_VERSION
						// then keeps its old value.
						serverDAO.updateRow(serverRow);						
					}
				}					
			}
		}
		CommonUtil.getPersistence().update(serverDAO);
		EmpUtil.emplog(1, "populateExchangeServerOSVersion method ends");
	}
	
	/**
	 * Builds an LDAP filter for computer objects whose servicePrincipalName is exchangeMDB/
	 * followed by a loaded SERVER_NAME. Example: servers EX1 and EX2 give
	 * (&(objectCategory=computer)(objectClass=computer)(|(servicePrincipalName=exchangeMDB/EX1)(servicePrincipalName=exchangeMDB/EX2))).
	 * With no rows the OR group is empty: (|).
	 */
	private String getFilter(DataObject serverDAO) throws Exception
	{
		StringBuilder filter = new StringBuilder("(&(objectCategory=computer)(objectClass=computer)(|");
		Iterator<Row> serverIterator = serverDAO.getRows("Servers");
		while(serverIterator.hasNext())
		{
			Row row = serverIterator.next();
			filter.append("(servicePrincipalName=exchangeMDB/");
			filter.append((String) row.get("SERVER_NAME"));
			filter.append(")");
		}
		filter.append("))");
		return filter.toString();
	}
	
	/**
	 * Fills the naming contexts, functional level and DNS name on each of this organization's
	 * Domains rows from the directory. It retries once with the controllers' DNS host names when
	 * the first read returns nothing.
	 */
	private void populateDomainDetails(Long orgID) 	throws Exception {

		EmpUtil.emplog(1, "populateDomainDetails method starts");
		Criteria orgCriteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgID, 0);
		DataObject dao = CommonUtil.getPersistence().get("Domains", orgCriteria);
		Iterator<Row> domains = dao.getRows("Domains");
		while(domains.hasNext())
		{
			Row domain = domains.next();
			Properties domainDetails = new Properties();
			DomainUtil.getDomainDetails((Long)domain.get("DOMAIN_ID"), true, domainDetails); 											
			NativeException ne = new NativeException();
			Properties domainProperties = DefaultGatheringUtil.getDomainDetails(domainDetails, ne); 
			// Retry using the DNS host names of the domain controllers
			if(domainProperties == null || domainProperties.isEmpty()){
				EmpUtil.emplog(2, "populateDomainDetails is Empty! retrying with DNS host name of domain controllers");				
				domainDetails.put("DOMAIN_CONTROLLER_LIST", domainDetails.get("DOMAIN_CONTROLLER_DNS_NAME_LIST"));
				// A fresh NativeException for the retry means the severity check below reflects
				// only the second attempt.
				ne = new NativeException();
				domainProperties = DefaultGatheringUtil.getDomainDetails(domainDetails, ne); 
			}
			
			EmpUtil.emplog(2, "populateDomainDetails" + domainProperties);
			// A SEVERE severity for DomainDetailsGathering skips the domain and leaves its row
			// unchanged. Any other outcome writes all six columns from domainProperties.
			String severity = ne.getSeverityLevel("DomainDetailsGathering");
			if(severity != null && severity.equals("SEVERE")){				
				continue;
			}
			Criteria domainCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"),domain.get("DOMAIN_ID"), 0);
			Row domainRow = dao.getRow("Domains", domainCriteria);
			if(domainRow!=null){
				domainRow.set("ROOT_DOMAIN_NAMING_CONTEXT", domainProperties.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"));
				domainRow.set("DEFAULT_NAMING_CONTEXT", domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"));
				domainRow.set("SCHEMA_NAMING_CONTEXT", domainProperties.getProperty("SCHEMA_NAMING_CONTEXT"));
				domainRow.set("CONFIGURATION_NAMING_CONTEXT", domainProperties.getProperty("CONFIGURATION_NAMING_CONTEXT"));
				domainRow.set("DOMAIN_FUNCTIONAL_LEVEL", domainProperties.getProperty("DOMAIN_FUNCTIONAL_LEVEL"));
				domainRow.set("DOMAIN_DNS_NAME", domainProperties.getProperty("DOMAIN_DNS_NAME"));
				dao.updateRow(domainRow);
			}
		}
		CommonUtil.getPersistence().update(dao);
		EmpUtil.emplog(1, "populateDomainDetails method ends");	
		
	}

	/**
	 * Sets OS_VERSION on this organization's DomainController rows by matching each directory
	 * result's cn to DOMAIN_CONTROLLER_NAME. It uses the same DNS host name retry as the other
	 * directory steps.
	 */
	private void populateDCProperties(Long orgID) throws Exception 
	{
		EmpUtil.emplog(1, "populateDCProperties method starts");
		String[] dcColumns = {"DNS_HOST_NAME","OS_VERSION"};
		SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));			
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));
		Criteria joinCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("DomainController", "DOMAIN_ID"),0);
		Criteria orgCriteria = new Criteria(Column.getColumn("Domains", "ORG_ID"),orgID,0);
		Join domainJoin = new Join("Domains", "DomainController", joinCriteria, 1);
		sqDomains.addJoin(domainJoin);
		sqDomains.setCriteria(orgCriteria);
		DataObject dao = CommonUtil.getPersistence().get(sqDomains);
		Iterator<Row> domains = dao.getRows("Domains");
		while(domains.hasNext())
		{	
			Row domain = domains.next();
			Properties domainDetails = new Properties();
			DomainUtil.getDomainDetails((Long)domain.get("DOMAIN_ID"), true, domainDetails); 
			
			List<Properties> dcProperties = DefaultGatheringUtil.getDCProperties(domainDetails);
			// Retry using the DNS host names of the domain controllers
			if(dcProperties == null || dcProperties.isEmpty()){
				EmpUtil.emplog(2, "populateDCProperties is Empty! retrying with DNS host name of domain controllers");				
				domainDetails.put("DOMAIN_CONTROLLER_LIST", domainDetails.get("DOMAIN_CONTROLLER_DNS_NAME_LIST"));
				dcProperties = DefaultGatheringUtil.getDCProperties(domainDetails);
			}									
			if(dcProperties!=null)
			{
				Iterator<Properties> dcPropIterator = dcProperties.iterator();
				while(dcPropIterator.hasNext())
				{
					// Each controller is handled in its own try block, so an error on one entry is
					// printed and the loop moves on to the next.
					try 
					{
						Properties dc = dcPropIterator.next();
						Criteria dcCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_NAME"),dc.getProperty("cn"), 0);						
						Row dcRow = dao.getRow("DomainController", dcCriteria);
						if(dcRow!=null)
						{
							String osVersion = dc.getProperty("operatingSystemVersion");					
							dcRow.set("OS_VERSION",osVersion );
							dao.updateRow(dcRow);						
						}
					} 
					catch (Exception e) {				
						e.printStackTrace();
					}			
				}
			}	
		}
		CommonUtil.getPersistence().update(dao);
		EmpUtil.emplog(1, "populateDCProperties method ends");	
	}

	/**
	 * Writes a DomainController row for each controller returned from gc whose domain has a
	 * Domains row. It then calls DomainUtil.deleteDomainControllers with every returned DN and the
	 * matched domain IDs for the orgId field. When no controller list comes back it returns false
	 * and saves nothing.
	 */
	private boolean populateDomainControllers(String gc, Properties domainCredentials) throws Exception
	{
		EmpUtil.emplog(1, "populateDomainControllers method starts");
		String[] dcColumns = {"DNS_HOST_NAME","DOMAIN_CONTROLLER_NAME","DOMAIN_CONTROLLER_DN","DOMAIN_ID"};		
		SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));			
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));
		Criteria joinCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("DomainController", "DOMAIN_ID"),0);
		Join domainJoin = new Join("Domains", "DomainController", joinCriteria, 1);
		sqDomains.addJoin(domainJoin);							
		// Domains is read here with no ORG_ID condition, so controllers are matched against the
		// domains of every organization.
		DataObject dao = CommonUtil.getPersistence().get(sqDomains);
		DataObject writableDao = new WritableDataObject();
		List<Properties> domainControllers = DefaultGatheringUtil.getDomainControllers(gc, domainCredentials);
		ArrayList<String> dnList = new ArrayList<String>();
		ArrayList<Long> domainIdList = new ArrayList<Long>();
		if(domainControllers != null) 
		{
			Iterator<Properties> dcIterator = domainControllers.iterator();
			while(dcIterator.hasNext())
			{				
				Properties dc = dcIterator.next();
				String dcdn = dc.getProperty("distinguishedName");
				dnList.add(dcdn);

				// The domain DN is the controller DN from its first DC= onward. For example,
				// CN=DC01,OU=Domain Controllers,DC=corp,DC=example,DC=com gives
				// DC=corp,DC=example,DC=com. A DN with no DC= gives index -1, and substring
				// throws.
				int index = dcdn.indexOf("DC=");
				Criteria domainCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_DN"),dcdn.substring(index), 0);
				Row domainRow = dao.getRow("Domains", domainCriteria);
				if(domainRow != null) {
					Object[] dcValues = {dc.getProperty("dnshostname"),dc.getProperty("name"),dc.getProperty("distinguishedName"),domainRow.get("DOMAIN_ID")};
					DefaultGatheringUtil.setRow(writableDao, dao, "DomainController", dcColumns, dcValues);			
					// domainIdList keeps each matched domain once, while dnList holds every
					// returned DN, matched or not.
					if(!domainIdList.contains(domainRow.get("DOMAIN_ID"))){
						domainIdList.add((Long)domainRow.get("DOMAIN_ID"));
					}
				}
			}

			CommonUtil.getPersistence().add(writableDao);
			CommonUtil.getPersistence().update(dao);			

			// This call reads the orgId field, not a parameter, which is why collectAuditData sets
			// the field before calling.
			DomainUtil.deleteDomainControllers(dnList, domainIdList, orgId,9);
			EmpUtil.emplog(1, "populateDomainControllers method ends");
			return true;
		}
		return false;
	}
    
	 /**
	  * Populates the domain controller, domain and server OS details needed for audit data collection
	  * when no domain controller rows exist for the organization.
	  * @param orgID organization id
	  * @return false if domain controllers could not be fetched or an error occurred, true otherwise
	  */
	public boolean collectAuditData(Long orgID)
	{		
        boolean retVal = false;
        try{
        	EmpUtil.emplog(1, "collectAuditData method starts");
			SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));			
			sqDomains.addSelectColumn(Column.getColumn(null, "*"));
			Criteria joinCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("DomainController", "DOMAIN_ID"),0);
			Join domainJoin = new Join("Domains", "DomainController", joinCriteria, 1);
			sqDomains.addJoin(domainJoin);
			Criteria orgIDCriteria = new Criteria(Column.getColumn("Domains", "ORG_ID"),orgID, 0);
			sqDomains.setCriteria(orgIDCriteria);
							
			DataObject dao = CommonUtil.getPersistence().get(sqDomains);
			Iterator<Row> dcs = dao.getRows("DomainController");
			// Updates the USERS objects in async mode
			ObjectHandler.updateADObject("USERS","async"); 
			// If the organization already has DomainController rows, the method goes straight to
			// retVal true. The USERS update above runs in both cases.
			if(!dcs.hasNext()){
				EmpUtil.emplog(1, "collectAuditData method domaincontroller table is empty");
		        Properties credential = new Properties();
		        CredentialUtil.getOrganisationCredential(orgID, credential);
		        // orgId must be set before populateDomainControllers, which reads the field for
		        // its deleteDomainControllers call.
		        this.orgId = orgID;
				if(!populateDomainControllers(OrgSettingsUtil.getGlobalCatalog(orgID), credential)){
					return false;
				}
				populateDomainDetails(orgID);
				populateDCProperties(orgID);
				populateExchangeServerOSVersion(orgID);
				EmpUtil.emplog(1, "collectAuditData method ends");
			}
			retVal = true;
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Registers a new organization: inserts a CREDENTIALS row from domainCredentials and an
	 * Organizations row with the gathered GUID, name and gc, linked to it by CREDENTIAL_ID. If an
	 * Organizations row with the same GUID already exists, it throws with a message key instead.
	 */
	private boolean populateOrganizationDetails(Properties organizationProp, String gc,Properties domainCredentials) throws Exception 
	{
		boolean status = false;

		EmpUtil.log(2, "Thread ID: " + Thread.currentThread().getId()+" : "+"Populating the Organization Details into DB...");		
				
		Persistence per = CommonUtil.getPersistence();
		String[] tables = {"CREDENTIALS","Organizations"};
		String[] credColumns = {"USER_NAME","PASSWORD","DOMAIN_NAME"};	
		String[] orgColumns = {"ORG_GUID","ORG_NAME","GLOBAL_CATALOG","IS_DEFAULT","CREDENTIAL_ID"};


		DataObject writableDao = new WritableDataObject();

		Table table = Table.getTable("CREDENTIALS");
		SelectQuery sq = new SelectQueryImpl(table);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		Criteria c = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), Column.getColumn("Organizations", "CREDENTIAL_ID"), 0);

		Join join1 = new Join("CREDENTIALS", "Organizations", c, 2);
		sq.addJoin(join1);

		DataObject dao = per.get(sq);

		// isDefault stays true only when the query returns no Organizations rows, so the first
		// organization registered becomes the default.
		boolean isDefault = true;
		
		Iterator<Row> it = dao.getRows("Organizations");
		if(it.hasNext())
		{
			isDefault = false;
		}

		String organizationGuid = organizationProp.getProperty("objectGUID");
		String organizationName = organizationProp.getProperty("cn");
		
		c = new Criteria(Column.getColumn("Organizations", "ORG_GUID"), organizationGuid,0);
		Row rw = dao.getRow("Organizations", c);
		if(rw == null)
		{
			Object[] credValues = {domainCredentials.get("USER_NAME"),(String)domainCredentials.get("PASSWORD"),domainCredentials.get("DOMAIN_NAME")};
			Row r = DefaultGatheringUtil.setRow(writableDao, dao, tables[0], credColumns, credValues);
			Object[] orgValues = {organizationGuid,organizationName,gc,isDefault,r.get("CREDENTIAL_ID")};
			DefaultGatheringUtil.setRow(writableDao, dao, tables[1], orgColumns, orgValues);
			per.add(writableDao);
			per.update(dao);		
			status = true;
			EmpUtil.log(2, "Thread ID: " + Thread.currentThread().getId()+" : "+"Successfully populated the Organization Details...");
		}
		else
		{
			EmpUtil.log(2, "Thread ID: " + Thread.currentThread().getId()+" : "+"Exchange Organization already exists...");
			throw new Exception("erp.admin.orgSettings.addOrg.error_msg_exchange_organization_already_exists");	
		}

		return status;
	}
	/**
	 * Returns orgId boxed as a Long. The value is 0 until populateOrganizations or
	 * collectAuditData sets it.
	 */
	public Long getOrgId()
	{
		return orgId;
	}
}
