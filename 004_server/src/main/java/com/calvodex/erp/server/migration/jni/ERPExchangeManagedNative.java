/*
 * Binds Java to a native library that connects to an Exchange organization, syncs folders, updates
 * their status and migrates items. Loading the class runs a static block that loads the library
 * when the configured .NET version is 4.5, then calls InitializeERPJNIIDs. That call must succeed
 * before any other native method here can be used.
 */
package com.calvodex.erp.server.migration.jni;

import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.migration.FolderMigration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class ERPExchangeManagedNative {
  static {
		  try{

			  String dotNetVersion=Configurator.getDotNetVersion();
			  // The comparison ignores case. A null version throws NullPointerException, and the
			  // catch block below handles it.
			  if(dotNetVersion.equalsIgnoreCase("4.5"))
	               System.loadLibrary("ExchangeManagedNative");
	          ERPExchangeManagedNative.InitializeERPJNIIDs();
			       }
			  catch(Throwable t){
				  t.printStackTrace();
				  System.loadLibrary("ExchangeManagedNative");
				  ERPExchangeManagedNative.InitializeERPJNIIDs();
			  }
   }

  public static native void InitializeERPJNIIDs();
    public static native HashMap connectToOrganization(Properties appProeprties,String domain,long accountID,int accountType);
    public static native HashMap syncFolders(Properties appProeprties,String mailBoxName,long strAccId,int accountType,boolean fullSync,int maxNoOfChanges);
    public static native ArrayList checkAndUpdateFolderStatus(Properties appProeprties,String mailBoxName,long strAccId,int accountType, ArrayList arFolderSyncStatus);
    public static native void migrateItems(Properties sourceAppProeprties,String sourceMailBoxName,long sourceStrAccId,int sourceAccountType,HashMap sourceFolderMap,
    		Properties destAppProeprties,String destMailBoxName,long destStrAccId,int destAccountType,HashMap destFolderMap,
    		FolderMigration erpFolderMigrationObj,Properties migrationProperties );
}
