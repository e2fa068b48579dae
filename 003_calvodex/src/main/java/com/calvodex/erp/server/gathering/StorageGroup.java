package com.calvodex.erp.server.gathering;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** This is a bean class for storing the storage group objects. This object contains all the properties of a storage group.
 * 
*/
public class StorageGroup 
{
	private String guid;
	private String name;
	
	private List<PrivateStore> privateStore = new ArrayList<PrivateStore>();
	private List<PublicStore> publicStore = new ArrayList<PublicStore>();

	public StorageGroup(Properties prop)
	 {
		guid = prop.getProperty("objectGUID");
		name = prop.getProperty("cn");
	 }	

	 /**
	  * Stores are appended in call order with no duplicate check. The getters return these same
	  * lists, so changes made through them are seen here.
	  */
	 public void addPrivateStore(PrivateStore priStore)
	  {
		privateStore.add(priStore);
	  }
	
	 public void addPublicStore(PublicStore pubStore)
	  {
		publicStore.add(pubStore);	
	  }
	 
	 public String getGuid()
	 {
		return guid;
	 }	
	
	public String getName()
	 {
		return name;
	 }
	
	
	public List<PrivateStore> getPrivateStores()
	 {	
		return privateStore;
	 }
	
	public List<PublicStore> getPublicStores()
	 {
		return publicStore;
	 }
}
