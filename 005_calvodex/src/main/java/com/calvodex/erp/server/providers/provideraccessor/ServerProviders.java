/*
 * Chooses and records data providers for a server and client. The constructor caches the
 * ServerProviders rows for the current product architecture and merges in the matching
 * ServerAdditionalProviders rows. getProvidersList reads that cache to build the default and extra
 * provider IDs, and getProvider puts the provider recorded in ServerUsedProviders ahead of them.
 * updateProvider writes that record, while getDependencyType and isDataCollectedOnce query it
 * across all servers of an org. Every public method catches exceptions and prints them instead of
 * throwing, so callers get a partial or initial result.
 */
package com.calvodex.erp.server.providers.provideraccessor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.providercollection.DataProviderFactory;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ServerProviders implements IProviderAccessor{
	/**
	 * The constructor fills this once and nothing reloads it, so this instance does not see
	 * database changes made later. If loading fails it stays null, and getProvidersList then ends
	 * in its catch with an empty list.
	 */
	private DataObject serverProvidersDAO = null;
	private String productArchitecture;
	public ServerProviders(){
		loadProviders();
	}
	private void loadProviders(){
		try{
			// Both queries load rows whose PRODUCT_ARCHITECTURE equals this value or the literal
			// "all", so entries marked "all" apply to every architecture.
			productArchitecture=CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE") ;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ServerAdditionalProviders","ServerAdditionalProviders"));
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c1= new Criteria(Column.getColumn("ServerAdditionalProviders","PRODUCT_ARCHITECTURE"),productArchitecture,QueryConstants.EQUAL);
			c1=c1.or(new Criteria(Column.getColumn("ServerAdditionalProviders","PRODUCT_ARCHITECTURE"),"all",QueryConstants.EQUAL));
			sq.setCriteria(c1);
			DataObject sapDAO= CommonUtil.getPersistence().get(sq);

			SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ServerProviders","ServerProviders"));
			sq1.addSelectColumn(col);
			Criteria c2= new Criteria(Column.getColumn("ServerProviders","PRODUCT_ARCHITECTURE"),productArchitecture,QueryConstants.EQUAL);
			c2=c2.or(new Criteria(Column.getColumn("ServerProviders","PRODUCT_ARCHITECTURE"),"all",QueryConstants.EQUAL));
			sq1.setCriteria(c2);
			serverProvidersDAO = CommonUtil.getPersistence().get(sq1);

			// Merging puts the additional-provider rows into the same DataObject, so
			// getProvidersList can read both tables and their join from the cache without another
			// query.
			serverProvidersDAO.merge(sapDAO);

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Looks up the provider last recorded for this server and client. It returns 0 when no row
	 * exists or the lookup throws, and returns the fixed ID 2 without any query when the server ID
	 * is null.
	 */
	private Long getUsedProviderID(ProviderInfo providerInfo){
		Long retVal = 0L;
		try{
			if(providerInfo.getServerID()==null){
				return 2L;
			}
			Criteria c1 = new Criteria(Column.getColumn("ServerUsedProviders","SERVER_ID"),providerInfo.getServerID(),QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("ServerUsedProviders","CLIENT_NAME"),providerInfo.getClientName(),QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("ServerUsedProviders", c1.and(c2));
			Row row = dao.getRow("ServerUsedProviders");
			if(row != null){
				retVal = (Long)row.get("PROVIDER_ID");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Example: a recorded provider 5 and a list of [3, 5, 7] give providers 5, 3, 7, with the
	 * recorded one first and not added twice. With no record (0), only the list is used. An
	 * exception from the factory stops the loop and returns the providers gathered so far.
	 */
	public List<IDataProvider> getProvider(ProviderInfo providerInfo){
		List<IDataProvider> retVal = new ArrayList<IDataProvider>();
		try{
			Long usedProviderID = getUsedProviderID(providerInfo);
			if(usedProviderID!=0){
				retVal.add(DataProviderFactory.getInstance().getProvider(usedProviderID));
			}
			List<Long> defaultAndMoreProviders = getProvidersList(providerInfo);
			// This only logs. An empty list just leaves the loop below with nothing to add.
			if(defaultAndMoreProviders == null || defaultAndMoreProviders.isEmpty()){
				EmpUtil.log(Level.INFO,"ServerProviders.getProvider() -defaultAndMoreProviders == null ");
			}
			for(Long id:defaultAndMoreProviders){
				if(!id.equals(usedProviderID)){
					retVal.add(DataProviderFactory.getInstance().getProvider(id));
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Builds a list of distinct provider IDs in order. First comes DEFAULT_PROVIDER_ID from the
	 * ServerProviders row for this client and major version, then the PROVIDER_IDs of its joined
	 * ServerAdditionalProviders rows. Apart from the Servers lookup in getIsPure2003Org, it reads
	 * only the cached DataObject.
	 */
	private List<Long> getProvidersList(ProviderInfo providerInfo){
		List<Long> retVal = new ArrayList<Long>();
		try{

			// SELECT DEFAULT_PROVIDER_ID FROM SERVER_PROVIDERS WHERE CLIENT_NAME='ERPVersionsHandler' AND SERVER_VERSION='6'
			Criteria c = new Criteria(Column.getColumn("ServerProviders","SERVER_PROVIDER_ID"),Column.getColumn("ServerAdditionalProviders","SERVER_PROVIDER_ID"),QueryConstants.EQUAL);
			Join join1 = new Join("ServerProviders","ServerAdditionalProviders",c,2);
			// Only the major part of the version is compared, so servers "6.1" and "6.5" both
			// match a SERVER_VERSION of "6".
			Criteria c1 = new Criteria(Column.getColumn("ServerProviders","SERVER_VERSION"),providerInfo.getServerVersion(),QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("ServerProviders","CLIENT_NAME"),providerInfo.getClientName(),QueryConstants.EQUAL);
			Row defaultProvider = serverProvidersDAO.getRow("ServerProviders", c1.and(c2));
			boolean isPure2003Org = getIsPure2003Org(providerInfo.getServerID());
			if(defaultProvider != null ){
				// The default provider is dropped only when the row sets IS_PURE2003_CHECK_NEEDED
				// and the org counts as pure 2003. A null flag always keeps it.
				if(defaultProvider.get("IS_PURE2003_CHECK_NEEDED")==null || !isPure2003Org){
					Long defaultproviderId=(Long)defaultProvider.get("DEFAULT_PROVIDER_ID");
					if(!retVal.contains(defaultproviderId)){
						retVal.add(defaultproviderId);
					}
				}
			}

			// The same version and client criteria are applied through the join on
			// SERVER_PROVIDER_ID, so only the additional rows that belong to the matching
			// ServerProviders entry come back.
			Iterator iterator = serverProvidersDAO.getRows("ServerAdditionalProviders",c1.and(c2),join1);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// Providers marked with IS_PURE2003_CHECK_NEEDED are skipped for pure 2003 orgs.
				if((!(row.get("IS_PURE2003_CHECK_NEEDED")!=null)) || (!isPure2003Org)){
				String servicePack = (String) row.get("SERVICE_PACK");
				Long providerId = (Long)row.get("PROVIDER_ID");
				// A null SERVICE_PACK applies to every service pack. Otherwise it must equal the
				// minor version: server "6.1" keeps rows with SERVICE_PACK "1" and drops those
				// with "2". The contains checks keep only the first occurrence of each ID.
				if(servicePack == null){
					if(!retVal.contains(providerId)){
						retVal.add(providerId);
					}
				}
				else{
					if(servicePack.equals(providerInfo.getSPVersion()) && !retVal.contains(providerId)){
						retVal.add(providerId);
					}
				}
			}
			}

			EmpUtil.log(Level.INFO,"ServerProviders::getProvidersList for Server version: " + providerInfo.getServerVersion() + " Client: " + providerInfo.getClientName() + "->"  + retVal.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Synchronized, so the read-then-write below runs for one call at a time on this instance.
	 */
	public synchronized void updateProvider(ProviderInfo providerInfo, Long providerID,boolean dataCollected){
		try{
			EmpUtil.log(Level.INFO,"ServerProviders.updateProvider begins::"+providerID);
			EmpUtil.log(Level.INFO,"ServerProviders.updateProvider begins::"+dataCollected);
			Criteria c1 = new Criteria(Column.getColumn("ServerUsedProviders","SERVER_ID"),providerInfo.getServerID(),QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("ServerUsedProviders","CLIENT_NAME"),providerInfo.getClientName(),QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("ServerUsedProviders", c1.and(c2));
			Row row = dao.getRow("ServerUsedProviders");
			// An existing record is overwritten only when dataCollected is true. A call with false
			// and an existing row leaves the stored provider and flag as they are.
			if(row != null && dataCollected == true){
				row.set("PROVIDER_ID", providerID);
				row.set("DATA_COLLECTED", dataCollected);
				dao.updateRow(row);
				CommonUtil.getPersistence().update(dao);
			}
			else if(row == null){
				Row newRow = new Row("ServerUsedProviders");
				newRow.set("PROVIDER_ID", providerID);
				newRow.set("DATA_COLLECTED", dataCollected);
				newRow.set("SERVER_VERSION", providerInfo.getServerVersion());
				newRow.set("CLIENT_NAME", providerInfo.getClientName());
				newRow.set("SERVER_ID", providerInfo.getServerID());
				dao.addRow(newRow);
				CommonUtil.getPersistence().update(dao);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Counts ServerUsedProviders rows per PROVIDER_ID for this client on the org's servers, first
	 * trying only rows of admin-enabled servers whose data was not collected. For example, rows
	 * with IDs 4, 4 and 9 give {4=2, 9=1}. It returns the dependency type of the provider in the
	 * last entry of the map from CommonUtil.sortByComparator, or null when no rows match.
	 */
	public String getDependencyType(String clientName, Long orgID) {
		String dependencyType = null;
		try{
			EmpUtil.log(Level.INFO,"ServerProviders::getDependencyType beings");
			EmpUtil.log(Level.INFO,"ServerProviders::getDependencyType clientName->"+clientName+" orgID->"+orgID);
			Map<Long,Long> providerIDCountMap = new HashMap<Long, Long>();
			Table table1 = Table.getTable("ServerUsedProviders");
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c=new Criteria(Column.getColumn("ServerUsedProviders","SERVER_ID"),Column.getColumn("Servers","SERVER_ID"),QueryConstants.EQUAL);
			Join join1 = new Join("ServerUsedProviders","Servers",c,2);
			sq.addJoin(join1);
			Criteria c1 = new Criteria(Column.getColumn("Servers","ORG_ID"),orgID,QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("ServerUsedProviders","CLIENT_NAME"),clientName,QueryConstants.EQUAL);
			Criteria c3 = new Criteria(Column.getColumn("ServerUsedProviders","DATA_COLLECTED"),false,QueryConstants.EQUAL);
			c3 = c3.and(new Criteria(Column.getColumn("Servers","ADMIN_ENABLED"),true,QueryConstants.EQUAL));
			sq.setCriteria(c1.and(c2).and(c3));
			DataObject serverUsedProvider = CommonUtil.getPersistence().get(sq);
			int size = serverUsedProvider.size("ServerUsedProviders");
			// A size of -1 is taken as no matching rows. The query is then rerun with only the org
			// and client criteria, so every recorded server of the org counts.
			if(size==-1){
				sq.setCriteria(c1.and(c2));
				serverUsedProvider = CommonUtil.getPersistence().get(sq);
				EmpUtil.log(Level.INFO,"ServerProviders::getDependencyType size==-1 for data_collected false");
			}
			Iterator iterator = serverUsedProvider.getRows("ServerUsedProviders");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long providerID = (Long)row.get("PROVIDER_ID");
				Long value = providerIDCountMap.get(providerID);
				if(value == null){
					providerIDCountMap.put(providerID, 1L);
				}
				else{
					providerIDCountMap.put(providerID, value+1);
				}
			}
			Map<Long,Long> sortedMap = CommonUtil.sortByComparator(providerIDCountMap);
			Iterator iteratorMap = sortedMap.entrySet().iterator();
			Map.Entry<Long, Long> result = null;
			// Walks to the end, so result holds the last entry in the sorted map's iteration
			// order.
			while(iteratorMap.hasNext()) {
				result = (Map.Entry<Long, Long>) iteratorMap.next();
			}
			if(result!=null){
				dependencyType = DataProviderFactory.getInstance().getProvider(result.getKey()).getDependencyType();
			}
			EmpUtil.log(Level.INFO,"ServerProviders::getDependencyType ends->"+dependencyType);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return dependencyType;
	}

	/**
	 * Collects the distinct providers recorded for this client on the org's servers. It asks each
	 * one's dependency handler, in order, for its status with CHECK_CURRENT_STATUS false. A normal
	 * return means true, and a DependencyException supplies the answer through
	 * getDataCollectedOnce. The loop stops at the first true, and any other exception returns the
	 * value reached so far.
	 */
	public boolean isDataCollectedOnce(String clientName,Long orgID)
	{
		boolean retVal = false;
		try{
			EmpUtil.log(Level.INFO,"ServerProviders.isDataCollectedOnce method begins"+clientName);
			List<Long> usedProviders = new ArrayList<Long>();
			Criteria ordIDCriteria = new Criteria(Column.getColumn("Servers","ORG_ID"),orgID,QueryConstants.EQUAL);
			Criteria clientCriteria = new Criteria(Column.getColumn("ServerUsedProviders","CLIENT_NAME"),clientName,QueryConstants.EQUAL);
			Criteria joinCriteria = new Criteria(Column.getColumn("Servers","SERVER_ID"),Column.getColumn("ServerUsedProviders","SERVER_ID"),QueryConstants.EQUAL);
			Join join = new Join("ServerUsedProviders","Servers",joinCriteria,2);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ServerUsedProviders"));
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(ordIDCriteria.and(clientCriteria));
			DataObject dao =CommonUtil.getPersistence().get(sq);
			Iterator iterator = dao.getRows("ServerUsedProviders");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long providerID = (Long)row.get("PROVIDER_ID");
				if(!usedProviders.contains(providerID)){
					usedProviders.add(providerID);
				}
			}

			Iterator ite = usedProviders.iterator();
			while(ite.hasNext() && retVal  == false){
				Long providerID = (Long) ite.next();
				String dependencyType = DataProviderFactory.getInstance().getProvider(providerID).getDependencyType();
				try
				{
					HashMap<String, Object> dependencyInput=new HashMap<String, Object>();
					dependencyInput.put("CHECK_CURRENT_STATUS", false);
					DependencyChecker.getInstance().getHandler(dependencyType).checkStatus(orgID, dependencyInput);
					retVal = true;
				}
				catch(DependencyException de)
				{
					retVal = de.getDataCollectedOnce();
				}
			}
			EmpUtil.log(Level.INFO,"ServerProviders.isDataCollectedOnce method ends"+retVal);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Returns null when no provider is recorded for the server and client. With a null server ID
	 * the lookup yields ID 2, and that provider's dependency type is returned.
	 */
	public String getUsedDependencyType(ProviderInfo providerInfo){
		String retVal = null;
		try{
			Long providerID = getUsedProviderID(providerInfo);
			if(providerID.longValue() != 0){
				retVal = DataProviderFactory.getInstance().getProvider(providerID).getDependencyType();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns true when the org has no server matching the SERVER_VERSION condition. Any failure,
	 * including a missing Servers row, gives false.
	 */
	private boolean getIsPure2003Org(Long serverId)
	{
		int count = 0;
		try
		{
			Criteria c =new Criteria(new Column("Servers","SERVER_ID"),serverId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("Servers", c);
			Row row = dao.getRow("Servers");
			// Using the server's ORG_ID widens the check to every server in the same org, counted
			// under the SERVER_VERSION criterion against "6.5".
			Criteria crit = new Criteria(new Column("Servers","ORG_ID"),(Long)row.get("ORG_ID"),QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("Servers","SERVER_VERSION"),"6.5",13));
			count = CommonUtil.getCount("Servers", crit);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		if(count<=0)
		{
			return true;
		}
		return false;
	}
}
