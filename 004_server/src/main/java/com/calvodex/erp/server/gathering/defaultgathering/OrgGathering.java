/*
 * Copies an organization tree gathered through DefaultGatheringUtil into persistence tables and
 * keeps those tables in step across runs. organizationGathering drives a run: it fixes one run
 * timestamp, fetches the Organization tree, registers a new organization with its credentials when
 * orgProp is given, then calls the populate methods top-down. That path runs from the organization
 * and its domains, through admin and routing groups, DAGs, servers, storage groups and stores, to
 * a summary row and domain controller details. The tree writers stamp each row they touch with the
 * run timestamp and then flag same-table rows that carry an older timestamp as deleted. The three
 * fields carry state between these calls, so the call order matters.
 */
package com.calvodex.erp.server.gathering.defaultgathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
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
import com.calvodex.erp.server.migration.MigrationHandler;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.me.tools.zcutil.METrack;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Holds per-run state, so one instance serves one organization at a time. The populate methods
 * read organization and orgId, which organizationGathering (or collectAuditData, for orgId alone)
 * must set before they run.
 */
public class OrgGathering{
	
	/**
	 * Run timestamp with nanos cleared, set once in organizationGathering. Every row written in
	 * the run gets it as TIMESTAMP, and each deleted sweep compares stored timestamps against it.
	 */
	private Timestamp dateTime;
	/**
	 * Gathered tree that the populate methods walk. populateOrgSummary sets it back to null, so it
	 * must run after every method that reads the tree.
	 */
	private Organization organization;
	/**
	 * Row ID of the organization, read back from the Organizations row in populateOrganizations;
	 * later steps use it to scope their queries and to fill ORG_ID. It stays 0 on a fresh instance
	 * until something sets it.
	 */
	private long orgId;
	
	/**
	 * Writes the organization row and one row per gathered domain, then flags this organization's
	 * domains that were not seen in the run. It needs organization and dateTime to be set, and it
	 * is the step that sets orgId, so it must run before the other populate methods.
	 */
	public void populateOrganizations() throws Exception{
		
		Persistence per=CommonUtil.getPersistence();
		
		Criteria c = null;
		
		String[] tables={"Organizations","Domains"};
		
		String[] orgColumns={"ORG_GUID","ORG_NAME","MESSAGE_SENDING_SIZE","MESSAGE_RECEIVING_SIZE","RECIPIENT_LIMIT","USE_LDAPS"};
		
		String[] domainColumns={"DOMAIN_DN","DOMAIN_NAME","DOMAIN_NETBIOS_NAME","DELETED","TIMESTAMP","ORG_ID"};

		DataObject writableDao=new WritableDataObject();
		
		Table table1=Table.getTable(tables[0]);
		SelectQuery sq=new SelectQueryImpl(table1);
		// The query has no organization filter: it loads every organization with its domains, and
		// the left join keeps organizations that have no domain rows yet.
		Column col=Column.getColumn(null,"*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0],"ORG_ID"),Column.getColumn(tables[1],"ORG_ID"),QueryConstants.EQUAL);
		Join join1=new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
		sq.addJoin(join1);

		DataObject dao=per.get(sq);
		
		EmpUtil.log(1,"Org GUID: "+organization.getGuid());
		EmpUtil.log(1,"Org Name: "+organization.getName());
		
		Object[] orgValues={organization.getGuid(), organization.getName(), organization.getMsgSendingSize(), organization.getMsgReceivingSize(), organization.getRecipientLimit(), organization.getUseLdaps()};

		// The returned row is read for ORG_ID, so the organization row has to be written before
		// the domain rows, which reuse that ID.
		Row r=DefaultGatheringUtil.setRow(writableDao,dao,tables[0],orgColumns,orgValues);

		orgId=((Long)r.get("ORG_ID")).longValue();
		
		// Populate Domains Table
		List<Domain> domains=organization.getDomains();
		Iterator<Domain> it1=domains.iterator();
		while(it1.hasNext()){
			Domain domain=it1.next();
			
			EmpUtil.log(1,"Domain DN: "+domain.getDN());
			EmpUtil.log(1,"Domain Name: "+domain.getDomainName());
			
			// DELETED is written false for each domain seen, so a domain flagged in an earlier run
			// comes back as live once it is gathered again.
			Object[] domainValues={domain.getDN(), domain.getDomainName(), domain.getNetBiosName(),false,dateTime,orgId};

			DefaultGatheringUtil.setRow(writableDao,dao,tables[1],domainColumns,domainValues);

		}
		
		// Update deleted flag
		Criteria c1 = new Criteria(Column.getColumn("Domains","TIMESTAMP"),dateTime,QueryConstants.NOT_EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("Domains","ORG_ID"),orgId,QueryConstants.EQUAL);
		c1 = c1.and(c2);
		// The sweep is done by hand here and limited by ORG_ID, because the unfiltered query also
		// loaded other organizations' domains. Example: stored domains A and B, a run that gathers
		// only A; B keeps its older TIMESTAMP, matches both criteria and gets DELETED true.
		Iterator<Row> it=dao.getRows("Domains",c1);
		while(it.hasNext()){
			Row r1 = it.next();
		    r1.set("DELETED",true);
			dao.updateRow(r1);
		}

		
		// New rows go in through add and changed loaded rows through update; rows may end up in
		// either object, so both calls are needed.
		per.add(writableDao);
		per.update(dao);
	}
	
	/**
	 * Writes each admin group and its routing groups for orgId, then sweeps both tables. It
	 * returns true only if the gathered organization lists at least one admin group, and
	 * organizationGathering skips the rest of the run on false.
	 */
	public boolean populateAdminGroups() throws Exception{
		
		boolean status=false;			
		
		Persistence per=CommonUtil.getPersistence();
		
		Criteria c = null;
		
		String[] tables={"AdministrativeGroups","RoutingGroups"};
		
		String[] adminColumns={"ADMIN_GUID","ADMIN_NAME","CANONICAL_NAME","ADMIN_DN","ROUTING_GROUP_COUNT","SERVER_COUNT","DELETED","TIMESTAMP","ORG_ID"};

		String[] routeColumns={"ROUTE_GUID","ROUTE_NAME","CANONICAL_NAME","ROUTE_DN","DELETED","TIMESTAMP","ADMIN_ID","ORG_ID"};

		DataObject writableDao=new WritableDataObject();
		
		Table table1=Table.getTable(tables[0]);
		SelectQuery sq=new SelectQueryImpl(table1);
		Column col=Column.getColumn(null,"*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0],"ADMIN_ID"),Column.getColumn(tables[1],"ADMIN_ID"),QueryConstants.EQUAL);
		Join join1=new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
		sq.addJoin(join1);
		// Only this organization's admin groups are loaded, and routing groups arrive through the
		// left join, so the sweep below only ever touches rows that belong to this organization.
		c = new Criteria(Column.getColumn(tables[0],"ORG_ID"),orgId,QueryConstants.EQUAL);
		sq.setCriteria(c);		

		DataObject dao=per.get(sq);
		
		List<AdministrativeGroup> adminGroups=organization.getAdminGroups();
		Iterator<AdministrativeGroup> it1=adminGroups.iterator();
		while(it1.hasNext()){
			status=true;
			
			AdministrativeGroup adminGroup=it1.next();
			
			EmpUtil.log(1,"Admin GUID: "+adminGroup.getGuid());
			EmpUtil.log(1,"Admin Name: "+adminGroup.getName());

			// populate routing group and server counts (null when empty)
			List<RoutingGroup> routeGroups=adminGroup.getRouteGroups();
			// Example: an admin group with no routing groups and 3 servers is stored with
			// ROUTING_GROUP_COUNT null and SERVER_COUNT 3. The list itself is still iterated below
			// even when its count was swapped to null.
			Integer routeGroupSize=routeGroups.size();
			if (routeGroupSize==0) routeGroupSize=null;
			Integer serverSize=adminGroup.getServers().size();
			if (serverSize==0)   serverSize=null;

			Object[] adminValues={adminGroup.getGuid(),adminGroup.getName(),adminGroup.getCanonicalName(),adminGroup.getDN(), routeGroupSize,serverSize,false,dateTime,orgId};

			// r1 supplies ADMIN_ID to each routing group row, so the admin group must be written
			// before its children.
			Row r1=DefaultGatheringUtil.setRow(writableDao,dao,tables[0],adminColumns,adminValues);

			Iterator<RoutingGroup> it2=routeGroups.iterator();
			while(it2.hasNext()){
				RoutingGroup routeGroup=it2.next();
				
				EmpUtil.log(1,"Route GUID: "+routeGroup.getGuid());
				EmpUtil.log(1,"Route Name: "+routeGroup.getName());
				EmpUtil.log(1,"Route DN: "+routeGroup.getDN());

				Object[] routeValues={routeGroup.getGuid(),routeGroup.getName(),routeGroup.getCanonicalName(),routeGroup.getDN(),false, dateTime,
					r1.get("ADMIN_ID"),orgId};

				DefaultGatheringUtil.setRow(writableDao,dao,tables[1],routeColumns,routeValues);

			}
		}
		
		// Update Deleted Flag to all the records of the table if timestamp is not equal to the current time.
		for(int i=0; i<tables.length; i++){
			// Both tables are swept against the same dateTime; a routing group that is no longer
			// listed under any admin group keeps its old timestamp and is flagged.
			DefaultGatheringUtil.setDeleted(dao,tables[i],dateTime);
		}
		
		per.add(writableDao);
		per.update(dao);
		
		return status;
	}
	
	/**
	 * Writes one DatabaseAvailGroups row per DAG property set found under any admin group, then
	 * flags this organization's DAG rows that were not seen in the run. It must be persisted
	 * before populateServers, which resolves DAG_ID by DN from the stored rows.
	 */
	public void populateDAGs() throws Exception{
		
		Persistence per=CommonUtil.getPersistence();
		
		String[] dagColumns={"DAG_GUID","DAG_NAME","DAG_DN","DELETED","TIMESTAMP","ORG_ID"};

		DataObject writableDao=new WritableDataObject();
		
		Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups","ORG_ID"),orgId,QueryConstants.EQUAL);
		DataObject dao=per.get("DatabaseAvailGroups",c);
		
		List<AdministrativeGroup> adminGroups=organization.getAdminGroups();
		Iterator<AdministrativeGroup> it1=adminGroups.iterator();
		while(it1.hasNext()){
			AdministrativeGroup adminGroup=it1.next();
			
			EmpUtil.log(1,"Admin Name: "+adminGroup.getName());

			List<Properties> dags=adminGroup.getDAGs();
			Iterator<Properties> it2=dags.iterator();
			while(it2.hasNext()){
				Properties dag=it2.next();
				
				EmpUtil.log(1,"DAG GUID: "+dag.getProperty("objectGUID"));
				EmpUtil.log(1,"DAG Name: "+dag.getProperty("cn"));
				EmpUtil.log(1,"DAG DN: "+dag.getProperty("distinguishedName"));

				// The values come from the objectGUID, cn and distinguishedName properties; an
				// absent property gives null in its column.
				Object[] dagValues={dag.getProperty("objectGUID"),dag.getProperty("cn"),dag.getProperty("distinguishedName"),false,dateTime,orgId};

				DefaultGatheringUtil.setRow(writableDao,dao,"DatabaseAvailGroups",dagColumns,dagValues);

			}
		}
		
		// Update Deleted Flag.
		DefaultGatheringUtil.setDeleted(dao,"DatabaseAvailGroups",dateTime);

		per.add(writableDao);
		per.update(dao);
	}
		
	/**
	 * Walks admin group, server, storage group and private store, and writes Servers,
	 * RPCHTTPVirtualDirectory, StorageGroups, PrivateStores and PSSessionInfo rows, each child row
	 * carrying its parents' IDs. It relies on earlier steps having been persisted, because admin
	 * groups, routing groups and DAGs are read back here to resolve foreign keys.
	 */
	public void populateServers() throws Exception{
		
		Persistence per=CommonUtil.getPersistence();
		
		Criteria c = null;
		
		String[] tables={"AdministrativeGroups","Servers","StorageGroups","PrivateStores","RPCHTTPVirtualDirectory","PSSessionInfo"};
		
		String[] serverColumns={"SERVER_GUID","SERVER_NAME","SERVER_DNS_NAME","SERVER_FLAT_NAME","SERVER_DN","CANONICAL_NAME","SERVER_LEGACY_EXCH_DN","SERVER_IP","SERVER_VERSION","SERVER_ROLE",
				"MSG_TRK_LOG_PATH","IIS_LOG_PATH","IIS_FAILED_LOG_PATH","HAS_PUBLIC_FOLDER","DELETED","TIMESTAMP","DAG_ID","ADMIN_ID","ROUTE_ID","ORG_ID","EWS_URL","CONNECTION_URI","ACTIVESYNC_INTERNAL_URL","ACTIVESYNC_EXTERNAL_URL"};

		String[] storageColumns={"STORAGE_GUID","STORAGE_NAME","PRIVATE_STORE_COUNT","PUBLIC_STORE_COUNT","DELETED","TIMESTAMP","SERVER_ID","ADMIN_ID","ORG_ID"};

		String[] priStoreColumns={"PRIVATE_STORE_GUID","PRIVATE_STORE_NAME","PRIVATE_STORE_DN","CANONICAL_NAME","EDB_PATH","STM_PATH","STORAGE_QUOTA_LIMIT","OVER_QUOTA_LIMIT","HARD_QUOTA_LIMIT",
				"DELETED","TIMESTAMP","STORAGE_ID","SERVER_ID","ADMIN_ID","ORG_ID","JOURNAL_MAILBOX_DN","MAILBOX_RETENTION_PERIOD","DELETED_ITEM_RETENTION_PERIOD","BACKGROUND_DB_MAINTENANCE","IS_EXCLUDED_FROM_PROVISIONING"};

		String[] rpcHttpColumns = {"GUID","NAME","DN","INTERNAL_HOST_NAME","INTERNAL_AUTH_METHODS","RPC_HTTP_FLAGS","SSL_ENABLED","DELETED","TIMESTAMP","SERVER_ID","ORG_ID"};

		DataObject writableDao=new WritableDataObject();
		
		Table table1=Table.getTable(tables[0]);
		SelectQuery sq=new SelectQueryImpl(table1);
		Column col=Column.getColumn(null,"*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0],"ADMIN_ID"),Column.getColumn(tables[1],"ADMIN_ID"),QueryConstants.EQUAL);
		Criteria c1 = new Criteria(Column.getColumn(tables[0],"ORG_ID"),orgId,QueryConstants.EQUAL);
		c = c.and(c1);
		// Servers hang off AdministrativeGroups; StorageGroups, RPCHTTPVirtualDirectory and
		// PSSessionInfo hang off Servers; PrivateStores hang off StorageGroups. One read therefore
		// brings in every existing row that the writes below may need to match.
		Join join1=new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
		
		c = new Criteria(Column.getColumn(tables[1],"SERVER_ID"),Column.getColumn(tables[2],"SERVER_ID"),QueryConstants.EQUAL);
		Join join2=new Join(tables[1], tables[2], c, Join.LEFT_JOIN);

		c = new Criteria(Column.getColumn(tables[1],"SERVER_ID"),Column.getColumn(tables[4],"SERVER_ID"),QueryConstants.EQUAL);
		Join join4=new Join(tables[1], tables[4], c, Join.LEFT_JOIN);
		
		c = new Criteria(Column.getColumn(tables[2],"STORAGE_ID"),Column.getColumn(tables[3],"STORAGE_ID"),QueryConstants.EQUAL);
		Join join3=new Join(tables[2], tables[3], c, Join.LEFT_JOIN);

		c = new Criteria(Column.getColumn(tables[1],"SERVER_ID"),Column.getColumn(tables[5],"SERVER_ID"),QueryConstants.EQUAL);
		Join join5=new Join(tables[1], tables[5], c, Join.LEFT_JOIN);

		sq.addJoin(join1);
		sq.addJoin(join2);
		sq.addJoin(join3);
		sq.addJoin(join4);
		sq.addJoin(join5);


		DataObject dao=per.get(sq);
		
		// RoutingGroups and DatabaseAvailGroups are read without a filter and used only for DN
		// lookups; both were persisted by earlier steps of the same run.
		DataObject dao1=per.get("RoutingGroups",(Criteria)null);
		DataObject DAGDataObject=per.get("DatabaseAvailGroups",(Criteria)null);
		
		List<AdministrativeGroup> adminGroups=organization.getAdminGroups();
		Iterator<AdministrativeGroup> it1=adminGroups.iterator();
		while(it1.hasNext()){
			
			AdministrativeGroup adminGroup=it1.next();
			
			c = new Criteria(Column.getColumn(tables[0],"ADMIN_GUID"),adminGroup.getGuid(),QueryConstants.EQUAL);
			// An admin group without a stored row is logged at level 3, and all of its servers are
			// skipped.
			Row r1=dao.getRow(tables[0],c);
			if(r1==null){
				EmpUtil.log(3,"Error in retrieving ID for the Administrative Group "+adminGroup.getName()+" while populating Servers.");
			}
			else{
			List<Server> servers=adminGroup.getServers();
			Iterator<Server> it2=servers.iterator();
			while(it2.hasNext()){
				int privateStoreCount = 0;
				int publicStoreCount = 0;
				Server server=it2.next();
				
				EmpUtil.log(1,"Server DN: "+server.getDN());
				EmpUtil.log(1,"Server Name: "+server.getName());
				EmpUtil.log(1,"Server LegacyExchDN: "+server.getLegacyExchDN());
				EmpUtil.getInstance().setServerMap(server.getLegacyExchDN(),server.getVersion());

				c = new Criteria(Column.getColumn("RoutingGroups","ROUTE_DN"),server.getRoutingGroupDN(),QueryConstants.EQUAL,false);
				
				// A server whose routing group DN has no row is skipped together with its storage
				// groups, stores, virtual directory and PSSessionInfo row, since ROUTE_ID would be
				// missing.
				Row rw=dao1.getRow("RoutingGroups",c);
				if(rw==null){
					EmpUtil.log(3,"Error in retrieving Routing Group ID while populating Server - "+server.getName());
				}
				else{
					// The UPDATED_* paths follow the gathered path only while they still match the
					// stored one. With no stored row, or a null stored path, the flag stays true.
					// Example: stored MSG_TRK_LOG_PATH and UPDATED_MSG_LOG_PATH both equal P
					// (ignoring case) gives true, so UPDATED takes the new path; if UPDATED holds
					// Q instead, the flag is false and Q is kept.
					boolean updateMsgTracPath = true;
					boolean updateIISLogPath = true;
					c = new Criteria(Column.getColumn("Servers","SERVER_GUID"),server.getGuid(),QueryConstants.EQUAL);
					Row serverRow = dao.getRow("Servers",c);
					if (serverRow != null)
					{
						String msgTracPath = (String)serverRow.get("MSG_TRK_LOG_PATH");
						String iisLogPath  = (String)serverRow.get("IIS_LOG_PATH");

						if (msgTracPath != null)
						{
							updateMsgTracPath = msgTracPath.equalsIgnoreCase((String)serverRow.get("UPDATED_MSG_LOG_PATH"));

						}
						if (iisLogPath !=null)
						{
							updateIISLogPath = iisLogPath.equalsIgnoreCase((String)serverRow.get("UPDATED_IIS_LOG_PATH"));
						}
					}
					
					// DAG_ID stays null when the server names no DAG or when no non-deleted DAG
					// row has that DN.
					String DAGDN  = server.getDAGDN();
					Long   DAGId  = null;
					if(DAGDN!=null){
						c = new Criteria(Column.getColumn("DatabaseAvailGroups","DAG_DN"),DAGDN,QueryConstants.EQUAL,false);
						c = c.and(new Criteria(Column.getColumn("DatabaseAvailGroups","DELETED"),false,QueryConstants.EQUAL));
						Row dagRow = DAGDataObject.getRow("DatabaseAvailGroups",c);
						if(dagRow!=null){
							DAGId = (Long)dagRow.get("DAG_ID");
						}
					}
					// Only msExchInternalHostName is kept from the EWS and connection URI property
					// sets; a null set leaves its column null.
					Properties ewsUrlprops = server.getEWSUrl();
					String ewsUrl = null;
					if(ewsUrlprops!=null){
						ewsUrl = ewsUrlprops.getProperty("msExchInternalHostName");
					}
					
					Properties connectionUriprops = server.getConnectionUri();
					String connectionUri = null;
					if(connectionUriprops!=null){
						connectionUri = connectionUriprops.getProperty("msExchInternalHostName");
					}
					
					// HAS_PUBLIC_FOLDER is written false here on every run; populatePublicStores
					// sets it to true again for servers that still have public stores.
					Object[] serverValues={server.getGuid(),server.getName(),server.getDnsName(),server.getFlatName(),server.getDN(),server.getCanonicalName(),server.getLegacyExchDN(),server.getIPAddress(),server.getVersion(),server.getRole(),
									server.getMsgTrkLogPath(),server.getIISLogPath(),server.getFailedPath(),false,false,dateTime,DAGId,r1.get("ADMIN_ID"),rw.get("ROUTE_ID"),orgId,ewsUrl,connectionUri,server.getActivesyncInternalUrl(),server.getActivesyncExternalUrl()};
				
					Row r2=DefaultGatheringUtil.setRow(writableDao,dao,tables[1],serverColumns,serverValues);

					
					// The UPDATED_* columns are set on the row after setRow has returned it, so
					// the change has to be pushed again below.
					if(updateMsgTracPath)
					{
						r2.set("UPDATED_MSG_LOG_PATH",server.getMsgTrkLogPath());
					}
					
					 if(updateIISLogPath)
					 {
						 r2.set("UPDATED_IIS_LOG_PATH",server.getIISLogPath());
					 }

					// findRow tells whether r2 belongs to the loaded dao (an existing server) or
					// to writableDao (a new one), and updateRow is then called on whichever object
					// holds it.
					if(dao.findRow(r2)!=null){
						dao.updateRow(r2);
					}else{
						writableDao.updateRow(r2);
					}
					
					Properties rpcHttpProp = server.getRPCHTTPvirtualDirectory();
					if(rpcHttpProp!=null){
						EmpUtil.log(1,"RPC_HTTP Virtual Directory GUID::" + rpcHttpProp.getProperty("objectGUID"));
						EmpUtil.log(1,"RPC_HTTP Virtual Directory Name::" + rpcHttpProp.getProperty("cn"));
						String hostName = rpcHttpProp.getProperty("msExchInternalHostName");
						if(hostName!=null){
							boolean sslEnabled = false;
							// The scheme check is case-sensitive: a host name starting with https
							// marks SSL, and anything else leaves it false.
							if(hostName.startsWith("https"))
							{
							 sslEnabled = true;
							}
							int hostStart = hostName.lastIndexOf("//") < 0 ? 0 : hostName.lastIndexOf("//") + 2;
							int hostEnd = hostName.lastIndexOf("/") < hostStart ? hostName.length() : hostName.lastIndexOf("/");
							String modHostName = hostName.substring(hostStart, hostEnd);
							// Both numeric properties go through Integer.parseInt, so a missing or
							// non-numeric value throws NumberFormatException and ends the whole
							// method before anything has been persisted.
							Object[] rpcHttpValues = {rpcHttpProp.getProperty("objectGUID"),rpcHttpProp.getProperty("cn"),rpcHttpProp.getProperty("distinguishedName"),modHostName,
									Integer.parseInt(rpcHttpProp.getProperty("msExchInternalAuthenticationMethods")),
									Integer.parseInt(rpcHttpProp.getProperty("msExchRpcHttpFlags")),sslEnabled,false,dateTime,r2.get("SERVER_ID"),orgId};
							DefaultGatheringUtil.setRow(writableDao,dao,tables[4],rpcHttpColumns,rpcHttpValues);
						}
						
					}
					
					List<StorageGroup> strGroups=server.getStorageGroups();
					Iterator<StorageGroup> it3=strGroups.iterator();
					while(it3.hasNext()){
						StorageGroup strGroup=it3.next();
						
						EmpUtil.log(1,"Storage GUID: "+strGroup.getGuid());
						EmpUtil.log(1,"Storage Name: "+strGroup.getName());

						// Populate privStoreCount and pubStoreCount.
						
						List<PrivateStore> privateStores=strGroup.getPrivateStores();
										
						// Storage group counts use the same zero-to-null rule as admin groups: 2
						// private and 0 public stores are stored as 2 and null. The lists
						// themselves are still used below.
						Integer priStoreSize=privateStores.size();
						Integer pubStoreSize=strGroup.getPublicStores().size();
						
						privateStoreCount += priStoreSize;
						publicStoreCount += pubStoreSize;
						
						if (priStoreSize==0) priStoreSize=null;
						if (pubStoreSize==0) pubStoreSize=null;

						Object[] storageValues={strGroup.getGuid(),strGroup.getName(),priStoreSize,pubStoreSize,false,dateTime,r2.get("SERVER_ID"),r1.get("ADMIN_ID"),orgId};
				
						Row r3=DefaultGatheringUtil.setRow(writableDao,dao,tables[2],storageColumns,storageValues);

						Iterator<PrivateStore> it4=privateStores.iterator();
						while(it4.hasNext()){
							PrivateStore privateStore=it4.next();
							
							EmpUtil.log(1,"PrivateStore GUID: "+privateStore.getGuid());
							EmpUtil.log(1,"PrivateStore Name: "+privateStore.getName());
							EmpUtil.log(1,"PrivateStore DN: "+privateStore.getDN());
							
							boolean updateEDBPath = true;
							boolean updateSTMPath = true;
							// Same path rule as for servers: UPDATED_EDB_PATH and UPDATED_STM_PATH
							// follow the gathered value only while they match the stored EDB_PATH
							// and STM_PATH, or when there is no stored value.
							c = new Criteria(Column.getColumn("PrivateStores","PRIVATE_STORE_GUID"),privateStore.getGuid(),QueryConstants.EQUAL);
							Row priStoreRow = dao.getRow("PrivateStores",c);
							if (priStoreRow != null)
							{
								String edbPath = (String)priStoreRow.get("EDB_PATH");
								String stmPath = (String)priStoreRow.get("STM_PATH");
								if (edbPath != null)
								{
									updateEDBPath = edbPath.equalsIgnoreCase((String)priStoreRow.get("UPDATED_EDB_PATH"));
								}
								if (stmPath !=null)
								{
									updateSTMPath = stmPath.equalsIgnoreCase((String)priStoreRow.get("UPDATED_STM_PATH"));
								}
							}
							
							// Each private store row carries STORAGE_ID, SERVER_ID and ADMIN_ID
							// from the rows written just above, so the order storage group, then
							// server, then store must hold inside this loop.
							Object[] priStoreValues={privateStore.getGuid(),privateStore.getName(),privateStore.getDN(),privateStore.getCanonicalName(),
								privateStore.getEDBPath(),privateStore.getSTMPath(),privateStore.getStorageQuotaLimit(),privateStore.getOverQuotaLimit(),
								privateStore.getHardQuotaLimit(),false,dateTime,r3.get("STORAGE_ID"),r2.get("SERVER_ID"),r1.get("ADMIN_ID"),orgId,
								privateStore.getJournalMbxDN(),privateStore.getMailboxRetentionPeriod(),privateStore.getDeletedItemRetentionPeriod(),
								privateStore.getBackgroundDatabaseMaintenance(),privateStore.getIsExcludedFromProvisioning()};
							
							Row r4=DefaultGatheringUtil.setRow(writableDao,dao,tables[3],priStoreColumns,priStoreValues);
							
							if(updateEDBPath)
							{
								r4.set("UPDATED_EDB_PATH",privateStore.getEDBPath());
							}
							
							if(updateSTMPath)
							{
								 r4.set("UPDATED_STM_PATH",privateStore.getSTMPath());
							}
							
							if(dao.findRow(r4)!=null){
								dao.updateRow(r4);
							}else{
								writableDao.updateRow(r4);
							}
							
						}

					}
					
					//PSSessionCount - default 
					Object[] psSessionValue = {r2.get("SERVER_ID"),dateTime};
					String[] psSessionColumn = {"SERVER_ID","TIMESTAMP"};
					DefaultGatheringUtil.setRow(writableDao,dao,"PSSessionInfo",psSessionColumn,psSessionValue);
								
				}
				
				
			}
			}
		}
		
		
		// Only Servers rows held in writableDao get STATUS "Processing"; rows that were already in
		// the loaded dao keep their stored status.
		Iterator<Row> it=writableDao.getRows("Servers");
		while(it.hasNext()){
			Row r = it.next();
			r.set("STATUS","Processing");
			writableDao.updateRow(r);
		}
	
		// Update Deleted Flag to all the records of the table if timestamp is not equal to the current time.
		for(int i=1; i<tables.length; i++){
			DefaultGatheringUtil.setDeleted(dao,tables[i],dateTime);
		}
		
		per.add(writableDao);
		per.update(dao);
	}
	
	/**
	 * Writes PublicStores rows for every server and storage group that already have stored rows,
	 * then sets HAS_PUBLIC_FOLDER on servers that have at least one public store. It must run
	 * after populateServers has been persisted, because server and storage group IDs are looked up
	 * from the database.
	 */
	public void populatePublicStores() throws Exception{
		
		Persistence per=CommonUtil.getPersistence();
		
		Criteria c = null;
		
		String[] tables={"Servers","StorageGroups","PublicStores"};
		
		String[] pubStoreColumns={"PUBLIC_STORE_GUID","PUBLIC_STORE_NAME","CANONICAL_NAME","PUBLIC_STORE_EMAIL","PUBLIC_STORE_LEGACY_EXCH_DN","EDB_PATH","STM_PATH","STORAGE_QUOTA_LIMIT","HARD_QUOTA_LIMIT","MAXIMUM_ITEM_SIZE_LIMIT",
				"DELETED","TIMESTAMP","STORAGE_ID","SERVER_ID","ADMIN_ID","ORG_ID"};

		DataObject writableDao=new WritableDataObject();
		
		Table table1=Table.getTable(tables[0]);
		SelectQuery sq=new SelectQueryImpl(table1);
		Column col=Column.getColumn(null,"*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn(tables[0],"SERVER_ID"),Column.getColumn(tables[1],"SERVER_ID"),QueryConstants.EQUAL);
		Criteria c1 = new Criteria(Column.getColumn(tables[0],"ORG_ID"),orgId,QueryConstants.EQUAL);
		c = c.and(c1);
		Join join1=new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
		
		c = new Criteria(Column.getColumn(tables[1],"STORAGE_ID"),Column.getColumn(tables[2],"STORAGE_ID"),QueryConstants.EQUAL);
		Join join2=new Join(tables[1], tables[2], c, Join.LEFT_JOIN);

		sq.addJoin(join1);
		sq.addJoin(join2);

		DataObject dao=per.get(sq);
		
		List<AdministrativeGroup> adminGroups=organization.getAdminGroups();
		Iterator<AdministrativeGroup> it1=adminGroups.iterator();
		while(it1.hasNext()){
			
			AdministrativeGroup adminGroup=it1.next();
			
			List<Server> servers=adminGroup.getServers();
			Iterator<Server> it2=servers.iterator();
			while(it2.hasNext()){
				// Reset for each server; it becomes true at the first public store found under any
				// of that server's storage groups.
				boolean publicFolder = false;
				Server server=it2.next();
				
				c = new Criteria(Column.getColumn(tables[0],"SERVER_GUID"),server.getGuid(),QueryConstants.EQUAL);
				Row r1=dao.getRow(tables[0],c);
				if(r1==null){
					EmpUtil.log(3,"Error in retrieving ID for the server "+server.getName()+" while populating PublicStores...");
				}
				else{
				List<StorageGroup> strGroups=server.getStorageGroups();
				Iterator<StorageGroup> it3=strGroups.iterator();
				while(it3.hasNext()){
					StorageGroup strGroup=it3.next();
					
					c = new Criteria(Column.getColumn(tables[1],"STORAGE_GUID"),strGroup.getGuid(),QueryConstants.EQUAL);
					Row r2=dao.getRow(tables[1],c);
					if(r2==null){
						EmpUtil.log(3,"Error in retrieving ID for the Storage Group "+strGroup.getName()+" while populating PublicStores.");
					}
					else{
					List<PublicStore> publicStores=strGroup.getPublicStores();
					Iterator<PublicStore> it4=publicStores.iterator();
					while(it4.hasNext()){
						publicFolder = true;
						PublicStore publicStore=it4.next();
						
						EmpUtil.log(1,"PublicStore GUID: "+publicStore.getGuid());
						EmpUtil.log(1,"PublicStore Name: "+publicStore.getName());
						
						// Same rule as for private stores: the UPDATED_* paths track the gathered
						// paths only while they match the stored ones.
						boolean updateEDBPath = true;
						boolean updateSTMPath = true;
						
						c = new Criteria(Column.getColumn(tables[2],"PUBLIC_STORE_GUID"),publicStore.getGuid(),QueryConstants.EQUAL);
						Row pubStoreRow = dao.getRow(tables[2],c);
						if (pubStoreRow != null)
						{
							String edbPath = (String)pubStoreRow.get("EDB_PATH");
							String stmPath = (String)pubStoreRow.get("STM_PATH");
							if (edbPath != null)
							{
								updateEDBPath = edbPath.equalsIgnoreCase((String)pubStoreRow.get("UPDATED_EDB_PATH"));
							}
							if (stmPath !=null)
							{
								updateSTMPath = stmPath.equalsIgnoreCase((String)pubStoreRow.get("UPDATED_STM_PATH"));
							}
							
						}
						
						// SERVER_ID and ADMIN_ID both come from the server row r1, which carries
						// its own ADMIN_ID.
						Object[] pubStoreValues={publicStore.getGuid(),publicStore.getName(),publicStore.getCanonicalName(),publicStore.getMail(),publicStore.getLegacyExchDN(),
							publicStore.getEDBPath(),publicStore.getSTMPath(),publicStore.getWarningLimit(),publicStore.getProhibitLimit(),publicStore.getMaxItemSize(),
							false,dateTime,r2.get("STORAGE_ID"),r1.get("SERVER_ID"),r1.get("ADMIN_ID"),orgId};

						Row r3=DefaultGatheringUtil.setRow(writableDao,dao,tables[2],pubStoreColumns,pubStoreValues);
						
						if(updateEDBPath)
						{
							r3.set("UPDATED_EDB_PATH",publicStore.getEDBPath());
						}
						
						if(updateSTMPath)
						{
							 r3.set("UPDATED_STM_PATH",publicStore.getSTMPath());
						}
						
						if(dao.findRow(r3)!=null){
							dao.updateRow(r3);
						}else{
							writableDao.updateRow(r3);
						}
						
					}
					}
				}
				
				// Only true is ever written here; the false value comes from populateServers,
				// which resets the flag on every run.
				if(publicFolder){
					r1.set("HAS_PUBLIC_FOLDER",true);
					dao.updateRow(r1);
				}
				
				}
				
			}
		}
		
		// Update Deleted Flag to all the records of the table if timestamp is not equal to the current time.
		DefaultGatheringUtil.setDeleted(dao,tables[2],dateTime);
		
		per.add(writableDao);
		per.update(dao);
	}
	
	
	/**
	 * Totals the gathered tree into one OrganizationSummary row for orgId, then releases the tree.
	 * It must be the last call of the run that reads organization.
	 */
	public void populateOrgSummary() throws Exception
	{
		int adminGroupSize   = 0;
		int routeGroupSize   = 0;
		int serverSize       = 0;
		int storeGroupSize   = 0;
		int privateStoreSize = 0;
		int publicStoreSize  = 0;
		
		Persistence per=CommonUtil.getPersistence();
		DataObject writableDao=new WritableDataObject();
		// All summary rows are loaded without a filter, so a row already stored for this
		// organization is present for setRow.
		DataObject dao=per.get("OrganizationSummary",(Criteria)null);
		
		String tableName = "OrganizationSummary";
		String[] columnNames={"ORG_ID","ORGANIZATION_NAME","ADMIN_GROUP_COUNT","ROUTING_GROUP_COUNT","SERVER_COUNT","STORAGE_GROUP_COUNT","PRIVATE_STORE_COUNT","PUBLIC_STORE_COUNT"};
		
		List<AdministrativeGroup> adminGroups=organization.getAdminGroups();
		
		adminGroupSize = adminGroups.size();
		
		Iterator<AdministrativeGroup> it1=adminGroups.iterator();
		
		// Compute counts.
		while(it1.hasNext()){
			AdministrativeGroup adminGroup=it1.next();
			
			List<RoutingGroup> routeGroups=adminGroup.getRouteGroups(); 
			
			routeGroupSize = routeGroupSize + routeGroups.size();
			
			List<Server> servers=adminGroup.getServers();
			
			serverSize = serverSize +  servers.size();
			
			Iterator<Server> it2=servers.iterator();
			
			while(it2.hasNext())
			{
				Server server=it2.next();
				
				List<StorageGroup> strGroups=server.getStorageGroups();
				
				storeGroupSize = storeGroupSize + strGroups.size();
				
				Iterator<StorageGroup> it3=strGroups.iterator();
				
				while(it3.hasNext())
				{
					StorageGroup strGroup=it3.next();
					
					List<PrivateStore> privateStores=strGroup.getPrivateStores();
					
									
					privateStoreSize = privateStoreSize + privateStores.size();
		
					List<PublicStore> publicStores=strGroup.getPublicStores();
					
					
					publicStoreSize = publicStoreSize + publicStores.size();
																	
				}				
				
			}
			
			// Databases listed directly on the admin group add to the store totals. Example: 2
			// servers, each with 1 storage group of 3 private and 1 public store, plus 2 mailbox
			// databases and 0 public folder databases, give servers 2, storage groups 2, private
			// stores 8, public stores 2.
			List<PrivateStore> mailboxDBs=adminGroup.getMailboxDatabases();
			
			privateStoreSize = privateStoreSize + mailboxDBs.size();
			
			List<PublicStore>  publicFolderDBs=adminGroup.getPublicFolderDatabases();
			
			publicStoreSize  = publicStoreSize  + publicFolderDBs.size();
			
		}
		
		Object[] columnValues = {orgId,organization.getName(),adminGroupSize,routeGroupSize,serverSize,storeGroupSize,privateStoreSize,publicStoreSize};
		DefaultGatheringUtil.setRow(writableDao,dao,tableName,columnNames,columnValues);
		per.add(writableDao);
		per.update(dao);
		
		// Releases the tree; any later call that reads organization fails until
		// organizationGathering runs again.
		organization = null;
	}

	
	/**
	 * Entry point of a gathering run. gc and domainCredentials are passed to the gatherer, and a
	 * non-null orgProp means the organization is being added, so its GUID and cn are registered
	 * with the credentials first. It returns the admin group result, so false means either no
	 * organization was fetched or it has no admin groups.
	 */
	public boolean organizationGathering(String gc, Properties domainCredentials, Properties orgProp) throws Exception{
		EmpUtil.emplog(2,"Starting Organization Gathering...");
		boolean status=false;
		Date today=new Date();
		Calendar cal=Calendar.getInstance();
		dateTime=new Timestamp(today.getTime());
		// Clearing nanos drops the sub-second part, so dateTime holds whole seconds; this single
		// value is what every row of the run is stamped with.
		dateTime.setNanos(0);
		Timestamp date=new Timestamp(today.getTime());
		
			// date is a separate copy that goes only to populateStoreSize; dateTime is not changed
			// by this call.
			date=TimeUtil.setZero(date);
			EmpUtil.emplog(2,"Starting Organization Gathering Native Code...");
			organization=DefaultGatheringUtil.getDefaultGatheringInfo(gc, domainCredentials);
			EmpUtil.emplog(2,"Returning from Organization Gathering Native Code...");
			
		if(organization!=null){ 
			
			
			// Boolean.parseBoolean gives false for a null or non-"true" USE_LDAPS value.
			organization.setUseLdaps(Boolean.parseBoolean(domainCredentials.getProperty("USE_LDAPS"))); 

			if(orgProp!=null){
					
				// check to throw exception if no servers are added into admingroup.
				List<AdministrativeGroup> adminGroups=organization.getAdminGroups();
				Iterator<AdministrativeGroup> adminGrp=adminGroups.iterator();
				boolean isServerFound=false;
				// The loop stops at the first admin group with a server, so
				// populateOrganizationDetails runs at most once; it throws if the GUID is already
				// registered.
				while(adminGrp.hasNext()){
					AdministrativeGroup adminGroup=adminGrp.next();
					List<Server> servers=adminGroup.getServers();
					if(servers.size()>0){
						populateOrganizationDetails(orgProp, gc, domainCredentials);
						isServerFound=true;
						break;
					}
				}
				if(!isServerFound)
				{
					// When no admin group has a server, nothing has been written yet, since
					// registration only happens inside the loop.
					throw new Exception("erp.admin.orgSettings.addOrg.error_msg_no_servers_in_admingroup");
				}

				
				// Counted after registration, so a count of 1 means the organization just added is
				// the only one stored.
				int orgSize=CommonUtil.getCount("ORGANIZATIONS", null);
				
				if(orgSize==1)
				{
					UpdateQuery updateQuery = new UpdateQueryImpl("SYSTEMPARAMS");
					updateQuery.setUpdateColumn("PARAM_VALUE","Successfully added the Organization");
					Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"),"ORG_ADD_ATTEMPT",QueryConstants.EQUAL);
					updateQuery.setCriteria(criteria);
					CommonUtil.getPersistenceLite().update(updateQuery);
					// The scheduler call runs on its own thread, so this method does not wait for
					// it, and an exception thrown there does not reach the caller.
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							METrack.ZCScheduler();
							
						}
					});
					t.start();					
				}
			}
				
			EmpUtil.emplog(2,"Populating Default Gathering Data into database...");
				
			// Call order matters here: populateOrganizations sets orgId for everything that
			// follows, DAGs are written before servers for the DAG_ID lookup, servers before
			// stores for SERVER_ID, and the summary comes after every step that reads
			// organization.
			this.populateOrganizations();
			status=this.populateAdminGroups();
			if(status){ //continue only if admin groups are found
					
					EmpUtil.getInstance().setExchangeAdminRouteMaps();
					this.populateDAGs();
					this.populateServers();
					MigrationHandler.registerExchangeServers();
					updatePsSessionCount();
					// The two task statuses are updated with false on this path, while the branch
					// for a failed fetch passes true for DEFAULT_CREDENTIAL_ERROR.
					ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_CREDENTIAL_ERROR", null, false, true, new JSONObject("{orgId:"+this.orgId+"}"));
					ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_GC_ERROR", null, false, true, new JSONObject("{orgId:"+this.orgId+"}"));
					ExchangeStorage.populateMailboxDatabases(organization, this.orgId, dateTime);
					
					this.populatePublicStores();
					ExchangeStorage.populatePublicFolderDatabases(organization, this.orgId, dateTime);
					
					EmpUtil.getInstance().setExchangeServerStorageMaps();
					
					ExchangeStorage.populateStoreSize(this.orgId, date,domainCredentials);
					this.populateOrgSummary();
					
					this.populateDomainControllers(gc, domainCredentials);
					
					this.populateDomainDetails(orgId);
					
					this.populateDCProperties(orgId);
					
					this.populateExchangeServerOSVersion(orgId);
			}
			
				 // Runs whether or not admin groups were found; an exception here is only printed
				 // and does not change the returned status.
				 try 
				 {
					 EmpUtil.emplog(2,"Initializing error status for org:"+orgId);
					 DefaultGatheringUtil.initializeErrorStatusDetails(orgId);
					 EmpUtil.emplog(2,"Initializing error status for org:"+orgId);
				 } catch (Exception e) 
				 {
					e.printStackTrace();
				 } 
				
			EmpUtil.emplog(2,"Finished Populating Default Gathering Datas into database...");
		} else {
			EmpUtil.emplog(3, "Unable to fetch Exchange Organization...");
			// orgId here is whatever this instance last held, which is 0 if nothing has set it.
			ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_CREDENTIAL_ERROR", null, true, true, new JSONObject("{orgId:"+this.orgId+"}"));
			
		}
		EmpUtil.emplog(2,"Organization Gathering Completed...");
		return status;
		
		
	}
	
	/**
	 * Fills OS_VERSION on this organization's non-deleted servers. For each of its domains it
	 * queries computer objects whose service principal names match the stored server names, and it
	 * matches the results back to server rows by flat name.
	 */
	public void populateExchangeServerOSVersion(Long orgID) throws Exception{
		
		EmpUtil.emplog(1,"populateExchangeServerOSVersion method starts");  

		SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));
		Criteria orgCriteria = new Criteria(Column.getColumn("Domains","ORG_ID"),orgID ,QueryConstants.EQUAL);
		sqDomains.setCriteria(orgCriteria);
		
		DataObject dao = CommonUtil.getPersistence().get(sqDomains);
		SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
		sqServer.addSelectColumn(Column.getColumn(null, "*"));
		Criteria serverorgCriteria = new Criteria(Column.getColumn("Servers","ORG_ID"),orgID ,QueryConstants.EQUAL);
		Criteria deleted = new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL);
		sqServer.setCriteria(serverorgCriteria.and(deleted));
		DataObject serverDAO = CommonUtil.getPersistence().get(sqServer);
		
		List<Properties> serverProperties;
		Iterator<Row> domains = dao.getRows("Domains");
		while(domains.hasNext())
		{
			Row domain = domains.next();
			Properties domainDetails = new Properties();
			DomainUtil.getDomainDetails((Long)domain.get("DOMAIN_ID"), true, domainDetails);
			serverProperties = DefaultGatheringUtil.getComputerOSDetails(domainDetails,getFilter(serverDAO));
			
			// A null or empty result is retried once with DOMAIN_CONTROLLER_LIST replaced by the
			// DNS host name list from the same domain details.
			if (serverProperties == null || serverProperties.isEmpty()) 
			{
				EmpUtil.emplog(2, "populateExchangeServerOSVersion is Empty! retrying with DNS host name of domain controllers");
				domainDetails.put("DOMAIN_CONTROLLER_LIST",domainDetails.get("DOMAIN_CONTROLLER_DNS_NAME_LIST"));
				serverProperties = DefaultGatheringUtil.getComputerOSDetails(domainDetails,getFilter(serverDAO));
			}
			
			if(serverProperties!=null)
			{
				Iterator<Properties> serverPropIterator = serverProperties.iterator();
				while(serverPropIterator.hasNext())
				{
					Properties server = serverPropIterator.next();
					// Matching compares SERVER_FLAT_NAME against the returned name property;
					// results that have no matching row are ignored.
					Criteria serverCriteria = new Criteria(Column.getColumn("Servers","SERVER_FLAT_NAME"),server.getProperty("name"),QueryConstants.EQUAL,false);
					Row serverRow = serverDAO.getRow("Servers",serverCriteria);
					if(serverRow!=null)
					{
						String osVersion = server.getProperty("operatingSystemVersion");
						if(osVersion!=null)
						{
							serverRow.set("OS_VERSION", osVersion);
						}
						// updateRow also runs when no OS version came back, which leaves
						// OS_VERSION unchanged.
						serverDAO.updateRow(serverRow);
					}
				}
			}
		}
		// One update writes all servers after every domain has been tried, so a result from a
		// later domain overwrites an earlier one for the same server.
		CommonUtil.getPersistence().update(serverDAO);
		EmpUtil.emplog(1,"populateExchangeServerOSVersion method ends");
	}
	
	/**
	 * Builds an LDAP filter that ORs one servicePrincipalName term per loaded server. Example:
	 * servers A and B give
	 * "(&(objectCategory=computer)(objectClass=computer)(|(servicePrincipalName=exchangeMDB/A)(servicePrincipalName=exchangeMDB/B)))".
	 * With no server rows, the OR group is left empty.
	 */
	private String getFilter(DataObject serverDAO) throws Exception{
		StringBuilder filter = new StringBuilder("(&(objectCategory=computer)(objectClass=computer)(|");
		Iterator<Row> serverIterator = serverDAO.getRows("Servers");
		while(serverIterator.hasNext()){
			Row row = serverIterator.next();
			filter.append("(servicePrincipalName=exchangeMDB/");
			filter.append((String) row.get("SERVER_NAME"));
			filter.append(")");
		}
		filter.append("))");
		return filter.toString();
	}

	
	/**
	 * Reads naming contexts, functional level and DNS name for each of the organization's domains
	 * and stores them on the Domains rows, persisting everything with one update at the end.
	 */
	private void populateDomainDetails(Long orgID) throws Exception
	{

		EmpUtil.emplog(1,"populateDomainDetails method starts");
		
		Criteria orgCriteria = new Criteria(Column.getColumn("Domains","ORG_ID"),orgID ,QueryConstants.EQUAL);
		
		DataObject dao = CommonUtil.getPersistence().get("Domains",orgCriteria);
		
		Iterator<Row> domains = dao.getRows("Domains");
		Row domain;
		while(domains.hasNext())
		{
			domain = domains.next();
			Properties domainDetails = new Properties();
			DomainUtil.getDomainDetails((Long)domain.get("DOMAIN_ID"), true, domainDetails);
			// A fresh NativeException collects the severity of each attempt, so the check below
			// reflects only the last call.
			NativeException ne = new NativeException();
			Properties domainProperties = DefaultGatheringUtil.getDomainDetails(domainDetails,ne);
			
			if (domainProperties == null || domainProperties.isEmpty()) {
				EmpUtil.emplog(2, "populateDomainDetails is Empty! retrying with DNS host name of domain controllers");
				domainDetails.put("DOMAIN_CONTROLLER_LIST",domainDetails.get("DOMAIN_CONTROLLER_DNS_NAME_LIST"));
				ne = new NativeException();
				// Try again
				domainProperties = DefaultGatheringUtil.getDomainDetails(domainDetails, ne);
			}

			EmpUtil.emplog(2,"populateDomainDetails" + domainProperties);
			// A SEVERE result leaves that domain's row untouched and moves on to the next domain.
			String severity = ne.getSeverityLevel("DomainDetailsGathering");
			if (severity!=null && severity.equals("SEVERE"))
			{
				continue;
			}
			// The row is looked up again by DOMAIN_ID in the same dao, so the changes land on the
			// loaded row that the final update writes.
			Criteria domainCriteria =  new Criteria(Column.getColumn("Domains","DOMAIN_ID"),domain.get("DOMAIN_ID"),QueryConstants.EQUAL);
			Row domainRow = dao.getRow("Domains",domainCriteria);
			if(domainRow!=null)
			{
				domainRow.set("ROOT_DOMAIN_NAMING_CONTEXT",domainProperties.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"));
				domainRow.set("DEFAULT_NAMING_CONTEXT",domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"));
				domainRow.set("SCHEMA_NAMING_CONTEXT",domainProperties.getProperty("SCHEMA_NAMING_CONTEXT"));
				domainRow.set("CONFIGURATION_NAMING_CONTEXT",domainProperties.getProperty("CONFIGURATION_NAMING_CONTEXT"));
				domainRow.set("DOMAIN_FUNCTIONAL_LEVEL",domainProperties.getProperty("DOMAIN_FUNCTIONAL_LEVEL"));
				domainRow.set("DOMAIN_DNS_NAME",domainProperties.getProperty("DOMAIN_DNS_NAME"));
				dao.updateRow(domainRow);
			}

		}

		CommonUtil.getPersistence().update(dao);

		EmpUtil.emplog(1,"populateDomainDetails method ends");
	}	
	
	/**
	 * Sets OS_VERSION on the stored domain controllers of each of the organization's domains,
	 * using the properties returned per domain and retrying once with DNS host names when the
	 * first result is empty.
	 */
	private void populateDCProperties(Long orgID) throws Exception
	{
		EmpUtil.emplog(1,"populateDCProperties method starts");
		String[] dcColumns = {"DNS_HOST_NAME","OS_VERSION"};

		SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));
		Criteria joinCriteria = new Criteria(Column.getColumn("Domains","DOMAIN_ID"),Column.getColumn("DomainController","DOMAIN_ID") ,QueryConstants.EQUAL);
		Criteria orgCriteria  = new Criteria(Column.getColumn("Domains","ORG_ID"),orgID,QueryConstants.EQUAL);
		Join domainJoin = new Join("Domains","DomainController",joinCriteria,Join.LEFT_JOIN);
		sqDomains.addJoin(domainJoin);
		sqDomains.setCriteria(orgCriteria);
		
		DataObject dao = CommonUtil.getPersistence().get(sqDomains);
		
		Iterator<Row> domains = dao.getRows("Domains");
		Row domain;
		Properties dc;
		while(domains.hasNext())
		{
			domain = domains.next();
			Properties domainDetails = new Properties();
			DomainUtil.getDomainDetails((Long)domain.get("DOMAIN_ID"), true, domainDetails);
			List<Properties> dcProperties = DefaultGatheringUtil.getDCProperties(domainDetails);
			if (dcProperties == null || dcProperties.isEmpty()) {
				EmpUtil.emplog(2, "populateDCProperties is Empty! retrying with DNS host name of domain controllers");
				domainDetails.put("DOMAIN_CONTROLLER_LIST",domainDetails.get("DOMAIN_CONTROLLER_DNS_NAME_LIST"));

				// Try again
				dcProperties = DefaultGatheringUtil.getDCProperties(domainDetails);
			}
			
			if(dcProperties!=null)
			{
				Iterator<Properties> dcPropIterator = dcProperties.iterator();
				while(dcPropIterator.hasNext())
				{
					// Each controller is handled in its own try block, so a failure on one is
					// printed and the loop goes on with the rest.
					try 
					{
						dc = dcPropIterator.next();
						// The name lookup runs over every controller loaded for the organization,
						// not only those of the current domain.
						Criteria dcCriteria = new Criteria(Column.getColumn("DomainController","DOMAIN_CONTROLLER_NAME"),dc.getProperty("cn"),QueryConstants.EQUAL);
						Row dcRow = dao.getRow("DomainController",dcCriteria);
						if(dcRow!=null)
						{
							String osVersion = dc.getProperty("operatingSystemVersion");
							dcRow.set("OS_VERSION", osVersion);
							dao.updateRow(dcRow);
						}
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		CommonUtil.getPersistence().update(dao);
		EmpUtil.emplog(1,"populateDCProperties method ends");
	}
	
	/**
	 * Stores the domain controllers reported through gc under the domains they belong to, minus
	 * any on the skip list, then lets DomainUtil remove the ones not kept. It returns false and
	 * writes nothing when the gatherer returns null.
	 */
	private boolean populateDomainControllers(String gc,Properties domainCredentials) throws Exception
	{
		EmpUtil.emplog(1,"populateDomainControllers method starts");
		
		String[] dcColumns   = {"DNS_HOST_NAME","DOMAIN_CONTROLLER_NAME","DOMAIN_CONTROLLER_DN","DOMAIN_ID"};
		SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));
		Criteria joinCriteria = new Criteria(Column.getColumn("Domains","DOMAIN_ID"),Column.getColumn("DomainController","DOMAIN_ID") ,QueryConstants.EQUAL);
		Join domainJoin = new Join("Domains","DomainController",joinCriteria,Join.LEFT_JOIN);
		sqDomains.addJoin(domainJoin);
		
		// There is no organization filter: all domains are loaded, so a controller attaches to any
		// stored domain whose DN matches.
		DataObject dao = CommonUtil.getPersistence().get(sqDomains);
		DataObject writableDao = new WritableDataObject();
		List<Properties> domainControllers = DefaultGatheringUtil.getDomainControllers(gc,domainCredentials);
		ArrayList<String> dnList = new ArrayList<String>();
		ArrayList<Long> domainIdList = new ArrayList<Long>();
		if(domainControllers!=null)
		{
			boolean skipDC = false;
			String skipDCProp = CommonUtil.getCustomProp("ERP.SKIP_DOMAIN_CONTROLLER");

			if(skipDCProp!=null && skipDCProp.equalsIgnoreCase("true")){
				skipDC = true;
				EmpUtil.emplog(2, "SKIP DC's Present:");
			}

			String dcListProp = CommonUtil.getCustomProp("ERP.SKIP_DOMAIN_CONTROLLER_LIST");

			// The skip list applies only when ERP.SKIP_DOMAIN_CONTROLLER is "true" (ignoring case)
			// and the list property is set. It is lowercased and split on commas without trimming,
			// so entries match only when written exactly.
			List<String> dcList = (dcListProp != null && skipDC)?Arrays.asList(dcListProp.toLowerCase().split(",")):Collections.emptyList();

			EmpUtil.emplog(2, "SKIP DC's List: "+dcList);
			Iterator<Properties> dcIterator = domainControllers.iterator();
			Properties dc;
			while(dcIterator.hasNext())
			{
				dc = dcIterator.next();
				// Only the first label of the name is compared with the skip list:
				// "DC1.corp.local" becomes "dc1".
				String dcName = dc.getProperty("name").toLowerCase();
				dcName = dcName.contains(".") ? dcName.split("\\.")[0] : dcName;
				String dcdn   = dc.getProperty("distinguishedName");
				// The domain DN is the suffix of the controller DN starting at its first "DC=".
				// Example: "CN=DC1,OU=Domain Controllers,DC=corp,DC=local" gives
				// "DC=corp,DC=local", which must equal DOMAIN_DN exactly.
				int index = dcdn.indexOf("DC=");
				Criteria domainCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_DN"), dcdn.substring(index), QueryConstants.EQUAL);
				Row domainRow = dao.getRow("Domains", domainCriteria);
				if (domainRow != null) {
					if (!dcList.contains(dcName)) {
						dnList.add(dcdn);
						Object[] dcValues = {dc.getProperty("dnshostname"),dc.getProperty("name"),dc.getProperty("distinguishedName"),domainRow.get("DOMAIN_ID")};
						DefaultGatheringUtil.setRow(writableDao, dao, "DomainController", dcColumns, dcValues);
					}
					// A skipped controller's domain still enters domainIdList, while its DN stays
					// out of dnList.
					if (!domainIdList.contains((Long) domainRow.get("DOMAIN_ID"))) {
						domainIdList.add((Long) domainRow.get("DOMAIN_ID"));
					}
				}
			}
			CommonUtil.getPersistence().add(writableDao);
			CommonUtil.getPersistence().update(dao);
			// Runs after both writes with the DNs kept in this run and each domain that had at
			// least one controller reported; it reads this.orgId, which the caller must have set.
			DomainUtil.deleteDomainControllers(dnList,domainIdList,this.orgId,9);
			EmpUtil.emplog(1,"populateDomainControllers method ends");
			return true;
		}
		return false;
	}
	/**
	 * Triggers an asynchronous USERS object update, then, if none of the organization's domains
	 * has a stored controller, gathers controllers and the details that depend on them. It returns
	 * true when controllers already existed or gathering succeeded, and false when
	 * populateDomainControllers returns false or any exception is caught.
	 */
	public boolean collectAuditData(Long orgID){
		boolean retVal=false;
		try{
			EmpUtil.emplog(1,"collectAuditData method starts");
			SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
			sqDomains.addSelectColumn(Column.getColumn(null, "*"));
			Criteria joinCriteria = new Criteria(Column.getColumn("Domains","DOMAIN_ID"),Column.getColumn("DomainController","DOMAIN_ID") ,QueryConstants.EQUAL);
			Join domainJoin = new Join("Domains","DomainController",joinCriteria,Join.LEFT_JOIN);
			sqDomains.addJoin(domainJoin);
			Criteria orgIDCriteria = new Criteria(Column.getColumn("Domains","ORG_ID"), orgID, QueryConstants.EQUAL);
			sqDomains.setCriteria(orgIDCriteria);
			DataObject dao = CommonUtil.getPersistence().get(sqDomains);
			Iterator<Row> dcs = dao.getRows("DomainController");
			ObjectHandler.updateADObject("USERS", "async");
			// With the left join, DomainController rows appear only when a controller matched a
			// domain, so an empty iterator means no controller is stored for this organization.
			if(!dcs.hasNext())
			{
				EmpUtil.emplog(1,"collectAuditData method domaincontroller table is empty");
				Properties credential = new Properties();
				CredentialUtil.getOrganisationCredential(orgID, credential);
				// orgId is set before populateDomainControllers, which passes this.orgId on to
				// DomainUtil.
				this.orgId = orgID;
				if(populateDomainControllers(OrgSettingsUtil.getGlobalCatalog(orgID), credential))
				{
					this.populateDomainDetails(orgID);
					this.populateDCProperties(orgID);
					this.populateExchangeServerOSVersion(orgID);
				} else {
					return false;
				}
				EmpUtil.emplog(1,"collectAuditData method ends");
			}
			retVal=true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Registers a new organization: writes a CREDENTIALS row from domainCredentials and an
	 * Organizations row that points to it. It throws when the GUID is already registered and
	 * otherwise returns true.
	 */
	private boolean populateOrganizationDetails(Properties organizationProp, String gc, Properties domainCredentials) throws Exception{
		
		boolean status=false;
		
		EmpUtil.log(2,"Thread ID: "+Thread.currentThread().getId()+" : Populating the Organization Details into DB...");
		
		Persistence per=CommonUtil.getPersistence();
		
		String[] tables={"CREDENTIALS","Organizations"};
		
		String[] credColumns={"USER_NAME","PASSWORD","DOMAIN_NAME"};

		String[] orgColumns={"ORG_GUID","ORG_NAME","GLOBAL_CATALOG","DISPLAY_NAME","IS_DEFAULT","CREDENTIAL_ID"};
		
		DataObject writableDao=new WritableDataObject();
		
		Table table=Table.getTable("CREDENTIALS");
		SelectQuery sq=new SelectQueryImpl(table);
		Column col=Column.getColumn(null,"*");
		sq.addSelectColumn(col);
        Criteria c = new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),Column.getColumn("Organizations","CREDENTIAL_ID"),QueryConstants.EQUAL);
        Join join1=new Join("CREDENTIALS", "Organizations", c, Join.INNER_JOIN);
        sq.addJoin(join1);
        
		DataObject dao=per.get(sq);

		// The inner join loads only organizations that have a credential row; if none come back,
		// the new organization becomes the default.
		boolean isDefault = true; // first org
					
		Iterator<Row> it =dao.getRows("Organizations");
		if (it.hasNext()) {
			isDefault = false; //different orgs
		}
				
		String organizationGuid = organizationProp.getProperty("objectGUID");
		String organizationName = organizationProp.getProperty("cn");
				
		c = new Criteria(Column.getColumn("Organizations","ORG_GUID"),organizationGuid,QueryConstants.EQUAL);
		// The duplicate check runs before any write, so an existing GUID leaves both tables
		// untouched.
		Row rw=dao.getRow("Organizations",c);
		if(rw!=null){
			EmpUtil.log(2,"Thread ID: "+Thread.currentThread().getId()+" : Exchange Organization already exists...");
			throw new Exception("erp.admin.orgSettings.addOrg.error_msg_exchange_organization_already_exists");
		}
		else{
		Object[] credValues={domainCredentials.get("USER_NAME"),(String)domainCredentials.get("PASSWORD"),domainCredentials.get("DOMAIN_NAME")};
		// The credential row is written first because its CREDENTIAL_ID goes into the organization
		// row. DISPLAY_NAME starts out as the cn value.
		Row r=DefaultGatheringUtil.setRow(writableDao,dao,tables[0],credColumns,credValues);
		
		Object[] orgValues={organizationGuid,organizationName,gc,organizationName,isDefault,r.get("CREDENTIAL_ID")};

		// Set IS_DEFAULT property
		DefaultGatheringUtil.setRow(writableDao,dao,tables[1],orgColumns,orgValues);

		per.add(writableDao);
		per.update(dao);
		status=true;
			EmpUtil.log(2,"Thread ID: "+Thread.currentThread().getId()+" : Successfully populated the Organization Details...");
	}
		return status;
	}
	

	/**
	 * Holds a real ID only after populateOrganizations or collectAuditData has set it; 0 before
	 * that.
	 */
	public Long getOrgId(){
		return orgId;
	}

    /**
     * Splits a session budget between servers whose version starts with "14" and those starting
     * with "15", in proportion to how many non-deleted, admin-enabled servers of each kind exist,
     * and stores the two shares. It acts only while IS_PSSESSION_COUNT_UPDATED is "FALSE"
     * (ignoring case), and any exception is printed and swallowed.
     */
    public void updatePsSessionCount()
    {
        try
        {
            if(CommonUtil.getSymParameter("IS_PSSESSION_COUNT_UPDATED").equalsIgnoreCase("FALSE"))
            {
                Criteria crit = new Criteria(Column.getColumn("Servers","DELETED"),false,QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("Servers","ADMIN_ENABLED"),true,QueryConstants.EQUAL));
                // Both criteria extend the shared DELETED/ADMIN_ENABLED criteria, so each count
                // covers only live, enabled servers of one version prefix.
                Criteria ex10Crit = crit.and(new Criteria(new Column("Servers","SERVER_VERSION"),"14",QueryConstants.STARTS_WITH));
                Criteria ex13Crit = crit.and(new Criteria(new Column("Servers","SERVER_VERSION"),"15",QueryConstants.STARTS_WITH));
                int ex10Count = CommonUtil.getCount("Servers", ex10Crit);
                int ex13Count = CommonUtil.getCount("Servers", ex13Crit);

                // "#.#" rounds the ratio to one decimal before it is scaled by 10, so each share
                // is a whole number from 0 to 10.
                DecimalFormat df = new DecimalFormat("#.#");
                int ex13UpdatedCount = 10,ex10UpdatedCount = 10, modulo;
                Float sessionRatio = 0f;
                // The smaller group's share is the rounded ratio times 10, and the larger group
                // gets the rest of 20. Example: 3 servers with "14" and 7 with "15" take the else
                // branch; 3/7 rounds to 0.4, so the "14" share is 4 and the "15" share is 16.
                // Equal counts, e.g. 2 and 2, give 10 and 10.
                if(ex10Count > ex13Count)
                {
                    sessionRatio = (float)ex13Count / ex10Count;
                    ex13UpdatedCount = (int)(10 * Float.parseFloat(df.format(sessionRatio)));
                    ex10UpdatedCount = 20 - ex13UpdatedCount;
                }
                else
                {
                    sessionRatio = (float)ex10Count / ex13Count;
                    ex10UpdatedCount = (int)(10 * Float.parseFloat(df.format(sessionRatio)));
                    ex13UpdatedCount = 20 - ex10UpdatedCount;
                }

                // On 32-bit, the budget becomes 10: the larger share is halved, rounding down, and
                // the other share gets the remainder. Example: 16 and 4 become 8 and 2; an odd 17
                // becomes (17 - 1) / 2 = 8, leaving 2.
                if(CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE").equals("32"))
                {
                    if(ex13UpdatedCount > ex10UpdatedCount)
                    {
                        modulo = ex13UpdatedCount % 2;
                        if(modulo != 0) {
                            ex13UpdatedCount = (ex13UpdatedCount - 1) / 2;
                            ex10UpdatedCount = 10 - ex13UpdatedCount;
                        }
                        else
                        {
                            ex13UpdatedCount = ex13UpdatedCount / 2;
                            ex10UpdatedCount = 10 - ex13UpdatedCount;
                        }
                    }
                    else
                    {
                        modulo = ex10UpdatedCount % 2;
                        if(modulo != 0) {
                            ex10UpdatedCount = (ex10UpdatedCount - 1) / 2;
                            ex13UpdatedCount = 10 - ex10UpdatedCount;
                        }
                        else
                        {
                            ex10UpdatedCount = ex10UpdatedCount / 2;
                            ex13UpdatedCount = 10 - ex10UpdatedCount;
                        }
                    }
                }
                // Both shares are stored on every pass that gets here; IS_PSSESSION_COUNT_UPDATED
                // itself is not changed in this method.
                CommonUtil.updateSymParameter("EX2K13_SESSION_COUNT", String.valueOf(ex13UpdatedCount));
                CommonUtil.updateSymParameter("EX2K10_SESSION_COUNT", String.valueOf(ex10UpdatedCount));

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	
}
