/*
 * Runs the server's local Elasticsearch node: the singleton decides once whether the feature
 * applies, starts the node on a background thread, stops it, and reports status by throwing
 * localized errors. Startup also drives a resumable two-phase data-folder migration, whose state
 * is the JSON kept in the ES_NEW_DATA_FOLDER_HANDLING system parameter. Phase 1 copies each index
 * into an "_temp" index and deletes the source, then lists two data paths in elasticsearch.yml;
 * phase 2 copies each "_temp" index back and deletes it; a later startup restores one data path
 * and deletes the parameter. The static flags isESInitCompleted, isESStartupFail and
 * esMigrationPhase pass state from the start thread to status callers.
 */
package com.calvodex.erp.server.elasticsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterActions;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Class to handle ElasticSearch status
 */
public class ESManager {
	
	private static Logger logger = Logger.getLogger("ESLogger");	
	
	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
	 * constructed instance.
	 */
	private static volatile ESManager esInstance = null;	
	/**
	 * Set only in the constructor. It stays false on a build whose architecture string contains
	 * "32", when the elasticsearch folder is missing, or when the feature details lack a true
	 * IS_ENABLED.
	 */
	private boolean isESEnabled = false;
	private ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

	
	/**
	 * Written by startES and read by isESRunning. Both false means startup is still running;
	 * isESStartupFail true means it failed or ran as a migration-only start.
	 */
	public static volatile boolean isESInitCompleted = false;
	public static volatile boolean isESStartupFail = false;
	
	/**
	 * Holds 1 during phase 1 and 2 during phase 2, 3 once phase 2 ends, and
	 * ESConstants.ES_MIGRATON_COMPLETED after a plain start or the final path revert.
	 */
	public static volatile Long esMigrationPhase = 1L;

	private static boolean doubleCheck = true;

	/**
	 * Private constructor for ESManager
	 */
	private ESManager() {
		// Any architecture string containing "32" skips the folder and feature checks, so ES stays
		// disabled.
		if(!ESConstants.BUILD_ARCHITECTURE.contains("32")) {
			//Check if elastic search installation is available
			File elasticSearchFolder = new File(ESConstants.PRODUCT_ROOT_DIRECTORY + File.separator + "elasticsearch");
			if (elasticSearchFolder.exists()) {
				JSONObject hasFeature = FeatureUtil.getFeatureDetails("ELASTICSEARCH");
				isESEnabled = hasFeature.optBoolean("IS_ENABLED");
			}
		}
	}

	/**
	 * Get the singleton instance of this class
	 *
	 * @return ESManager singleton instance
	 */
	public static ESManager getInstance() {
		// The outer null check avoids locking once the instance exists; the inner check under the
		// class lock ensures that only one instance is built when threads race.
		if(doubleCheck && esInstance==null)
	  {
		  synchronized (ESManager.class) {
			  if(esInstance==null) {
				  esInstance = new ESManager();
			  }
		  }
	  }		
	  return esInstance;
	}
	
	/**
	 * Method to check whether the elastic search feature is enabled
	 * @return isESEnabled - ES enabled true/false
	 */
	public boolean isESEnabled() {
		return this.isESEnabled;
	}
	
	/**
	 * Method to start ES if the feature is enabled.
	 * @throws Exception
	 */
	public void startElasticSearch() throws Exception {
		// Returns at once: all work runs on a new thread, so ES may not be up when this method
		// returns, and exceptions inside the thread are only logged.
		if(isESEnabled) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {


						String paramValue = CommonUtil.getSymParameter("ES_NEW_DATA_FOLDER_HANDLING");
						// With no migration parameter this is a normal full start, and migration
						// counts as complete.
						if(paramValue == null){
							startES(false);
							esMigrationPhase = ESConstants.ES_MIGRATON_COMPLETED;
							return;
						}
						JSONObject esFolderMergeParam = new JSONObject(paramValue != null ? paramValue : "{}");

						// The last step of the migration, set when phase 2 ends. It restores the
						// single ./../data path and deletes the parameter, so the next startup
						// takes the plain path above. If the yml write fails, ES is not started at
						// all.
						if(esFolderMergeParam.optBoolean("REVERT_DATA_PATH_ON_NEXT_STARTUP", false)) {
							logger.log(Level.INFO,
									"ES_NEW_DATA_FOLDER_HANDLING :: Reverting old data path since phase1 & 2 merge was completed.");
							Map<String,Object> keysToUpdate = new HashMap();
							List data = new ArrayList<>();
							data.add("./../data");
							keysToUpdate.put("path.data",data);
							boolean updated = updateElasticsearchYml(ESConstants.ES_YML_PATH,keysToUpdate);
							if(updated) {
								Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ES_NEW_DATA_FOLDER_HANDLING", QueryConstants.EQUAL);
								CommonUtil.getPersistenceLite().delete(criteria);
								logger.log(Level.INFO,
										"ES_NEW_DATA_FOLDER_HANDLING :: Param Deleted");
								startES(false);
								esMigrationPhase = ESConstants.ES_MIGRATON_COMPLETED;
							}else {
								logger.log(Level.INFO,
										"ES_NEW_DATA_FOLDER_HANDLING :: Unable to alter ES yml... So, restricting ES to start");
							}
						}

						// Phase 1. When CHANGE_ES_PATH_FOR_REINDEX is set, the yml is pointed at
						// ./../elasticsearch/data before starting; the flag is then cleared and
						// saved so that a restarted run does not rewrite the file again.
						if(esFolderMergeParam.optBoolean("REQUIRE_REINDEX", false)) {
							esMigrationPhase = 1L;
							logger.log(Level.INFO,
									"ES_NEW_DATA_FOLDER_HANDLING :: Phase-1 merge starts");
							if(esFolderMergeParam.optBoolean("CHANGE_ES_PATH_FOR_REINDEX", false)) {
								logger.log(Level.INFO,
										"ES_NEW_DATA_FOLDER_HANDLING :: Going to add ./../elasticsearch/data path in ES before phase 1");
								Map<String,Object> keysToUpdate = new HashMap();
								List data = new ArrayList<>();
								data.add("./../elasticsearch/data");
								keysToUpdate.put("path.data",data);
								if(!updateElasticsearchYml(ESConstants.ES_YML_PATH,keysToUpdate)) {
									logger.log(Level.INFO,
											"ES_NEW_DATA_FOLDER_HANDLING ::  Unable to add ./../elasticsearch/data path in ES before phase 1");
									return;
								}
								logger.log(Level.INFO,
										"ES_NEW_DATA_FOLDER_HANDLING ::  Added ./../elasticsearch/data path in ES before phase 1");
								esFolderMergeParam.put("CHANGE_ES_PATH_FOR_REINDEX",false);
								CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING", esFolderMergeParam.toString());
							}


							// An independent start creates no EsIndices indices and leaves the
							// flags at failed/not-initialized, so status callers treat ES as
							// unavailable during the copy.
							boolean isESStarted = startES(true);
							if(!isESStarted) {
								logger.log(Level.INFO,"ES_NEW_DATA_FOLDER_HANDLING :: custom ES isn't started for Phase1 completion.");
								return;
							}
							// Resume support: indices already recorded in
							// REINDEX_COMPLETED_INDICES by an interrupted earlier run are skipped.
							JSONArray reIndexCompletedIndices = esFolderMergeParam.optJSONArray("REINDEX_COMPLETED_INDICES");
							if (reIndexCompletedIndices == null) {
								reIndexCompletedIndices = new JSONArray();
							}
							List reIndexCompletedList = reIndexCompletedIndices.toList();
							List<String> indices = getAllIndicesList(false);

							for (String index : indices) {
								if(!reIndexCompletedList.contains(index)) {
									if (ESHandler.isIndexExists(new String[]{index})) {
										JSONObject indicesStats = ESHandler.getIndicesStats(index);
										Long docsCount = indicesStats.getLong("DOCS_COUNT");

										// An empty index is deleted without a copy and is not
										// recorded as completed, so phase 2 never looks for a
										// "_temp" copy of it.
										if (docsCount == 0) {
											// delete index if doc Count is zero
											logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase 1:: Source index :: " + index + " have zero docs count. So, deleting index without reindexing.");
											logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase 1:: Deleting source index :: " + index);
											ESHandler.deleteIndex(new String[]{index});
											logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase 1:: Deleted index " + index);
											continue;
										}
										logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase 1:: Source index :: " + index + " docs Count :: " + docsCount);

										// For example, the source "audit" is copied into
										// "audit_temp".
										String destIndex = index + "_temp";
										logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase 1:: Reindexing starts. Source index :: " + index + " Destination index :: " + destIndex);
										ESHandler.reindex(destIndex, new String[]{index});
										logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase 1:: reindexed " + index + " to " + destIndex);

										logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase 1:: Deleting source index :: " + index);
										ESHandler.deleteIndex(new String[]{index});
										logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase 1:: Deleted index " + index);
										// Progress is saved after each index, so a run that stops
										// mid-loop continues with the next unrecorded index.
										reIndexCompletedList.add(index);
										reIndexCompletedIndices.put(index);
										esFolderMergeParam.put("REINDEX_COMPLETED_INDICES", reIndexCompletedIndices);

										CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING", esFolderMergeParam.toString());
									} else {
										logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING :: Index not present in ES to reindex." + index);
									}
								}
							}
							// REQUIRE_REINDEX is cleared before the node stops, so phase 1 is not
							// repeated on the next startup.
							esFolderMergeParam.put("REQUIRE_REINDEX", false);
							CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING", esFolderMergeParam.toString());
							// The no-argument stop also marks ProductHandler as not ready. If the
							// stop fails and the process is still alive, the loop polls up to
							// three more times, one second apart.
							boolean esStopped = stopElasticSearch();
							boolean isESRunning = ESStartupHandler.isESRunning();
							int retryCount = 0;
							while(!esStopped && isESRunning && retryCount<3){
								logger.log(Level.INFO,
										"ES_NEW_DATA_FOLDER_HANDLING :: Checking ES Stopped after phase 1 with retry count "+retryCount);
								Thread.sleep(1000);
								retryCount++;
								isESRunning = ESStartupHandler.isESRunning();
							}
							// The migration ends here if the process survives the retries;
							// REQUIRE_MERGE stays unset, so phase 2 does not run on a later start.
							if(!esStopped && isESRunning && retryCount == 3){
								logger.log(Level.INFO,
										"ES_NEW_DATA_FOLDER_HANDLING :: Unable to stop ES after phase 1. Terminating Migration process.");
								return;
							}

							// path.data is replaced with a list of both folders for the phase 2
							// start.
							Map<String,Object> keysToUpdate = new HashMap();
							List data = new ArrayList<>();
							data.add("./../data");
							data.add("./../elasticsearch/data");
							keysToUpdate.put("path.data",data);
							logger.log(Level.INFO,
									"ES_NEW_DATA_FOLDER_HANDLING :: Going to add two data path in ES after phase 1");
							// TWO_DATA_PATH_ADDED records whether the yml write succeeded; phase 2
							// refuses to run when it is false.
							esFolderMergeParam.put("TWO_DATA_PATH_ADDED",updateElasticsearchYml(ESConstants.ES_YML_PATH,keysToUpdate));
							esFolderMergeParam.put("REQUIRE_MERGE",true);
							CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING",esFolderMergeParam.toString());
							logger.log(Level.INFO,
									"ES_NEW_DATA_FOLDER_HANDLING :: Phase-1 merge ends");
						}
						// Phase 2 runs right after phase 1 in the same thread, or on a later
						// startup when only REQUIRE_MERGE was saved.
						if(esFolderMergeParam.optBoolean("REQUIRE_MERGE", false)) {
							esMigrationPhase = 2L;
							logger.log(Level.INFO,
									"ES_NEW_DATA_FOLDER_HANDLING :: Phase-2 merge starts");
							if( esFolderMergeParam.optBoolean("TWO_DATA_PATH_ADDED",false)){

								// When CHANGE_ES_PATH_FOR_MERGE is set, the two-path yml is
								// written again before starting, and the flag is then cleared and
								// saved.
								if(esFolderMergeParam.optBoolean("CHANGE_ES_PATH_FOR_MERGE", false)){
									Map<String,Object> keysToUpdate = new HashMap();
									List data = new ArrayList<>();
									data.add("./../data");
									data.add("./../elasticsearch/data");
									keysToUpdate.put("path.data",data);
									logger.log(Level.INFO,
											"ES_NEW_DATA_FOLDER_HANDLING :: Going to add two data path in ES before phase 2");
									if(!updateElasticsearchYml(ESConstants.ES_YML_PATH,keysToUpdate)) {
										logger.log(Level.INFO,
												"ES_NEW_DATA_FOLDER_HANDLING :: Unable to add two data path in ES before phase 2");
										return;
									}
									logger.log(Level.INFO,
											"ES_NEW_DATA_FOLDER_HANDLING :: Added two data path in ES before phase 2");
									CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING", esFolderMergeParam.toString());
									esFolderMergeParam.put("CHANGE_ES_PATH_FOR_MERGE",false);
									CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING", esFolderMergeParam.toString());
								}


								// Unlike phase 1, this is a full start: the EsIndices indices are
								// created and the flags report ES as ready.
								boolean isESStarted = startES(false);
								if(isESStarted){
									// With no completed list saved, the list is rebuilt from the
									// live indices matching each stored name plus "*". Each name
									// containing "_temp" adds the text before its first "_temp",
									// so "audit_temp" adds "audit".
									JSONArray reIndexCompletedIndices = esFolderMergeParam.optJSONArray("REINDEX_COMPLETED_INDICES");
									if(reIndexCompletedIndices==null) {
										logger.log(Level.INFO,
												"ES_NEW_DATA_FOLDER_HANDLING Phase-2 :: Adding indices to reindex Completed list in case cx already completed phase-1 via patch.");
										reIndexCompletedIndices = new JSONArray();
										List<String> indices = getAllIndicesList(true);

										String sampleIndexNames[] = indices.toArray(new String[0]);
										List<String> availableIndicesInEs = ESHandler.getIndices(sampleIndexNames);
										for(String availableIndex:availableIndicesInEs){
											if(availableIndex.contains("_temp")){
												String[] arr = availableIndex.split("_temp");
												if(arr!=null && arr.length>0) {
													reIndexCompletedIndices.put(arr[0]);
												}
											}
										}
										esFolderMergeParam.put("REINDEX_COMPLETED_INDICES",reIndexCompletedIndices);
										CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING", esFolderMergeParam.toString());

									}
									JSONArray mergeCompletedIndices = esFolderMergeParam.optJSONArray("MERGE_COMPLETED_INDICES");
									if(mergeCompletedIndices==null){
										mergeCompletedIndices = new JSONArray();
									}
									List mergeCompletedList = mergeCompletedIndices.toList();

									for (int itr = 0; itr < reIndexCompletedIndices.length(); itr++) {
										String originalIndexName = null;
										
										String indexName = reIndexCompletedIndices.getString(itr);

										// A name with an underscore is copied into the text before
										// its first "_". For example, "logon_part1" is copied from
										// "logon_part1_temp" into "logon", and its
										// ADSESIndexSplitting row is deleted. A name without one,
										// such as "audit", is copied from "audit_temp" back into
										// "audit".
										if (!mergeCompletedList.contains(indexName)) {
											if(indexName.contains("_")) {
												originalIndexName = indexName.substring(0, (indexName.indexOf("_")));
												String sourceIndexName = indexName + "_temp";
												logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase-2 :: Reindex started for " + sourceIndexName);
												ESHandler.reindex(originalIndexName, new String[]{sourceIndexName});
												logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase-2 :: Reindex done for " + sourceIndexName);

												logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase-2 :: Deleting temp index " + sourceIndexName);
												ESHandler.deleteIndex(new String[]{sourceIndexName});
												logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase-2 :: Deleted temp index " + sourceIndexName);

												mergeCompletedList.add(indexName);
												mergeCompletedIndices.put(indexName);
												esFolderMergeParam.put("MERGE_COMPLETED_INDICES", mergeCompletedIndices);
												CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING", esFolderMergeParam.toString());

												//Deleting index splitting rows.
												Criteria criteria = new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), indexName, QueryConstants.EQUAL);
												CommonUtil.getPersistenceLite().delete(criteria);
											}else{
												originalIndexName = indexName;
												String sourceIndexName = indexName + "_temp";
												logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase-2 :: Reindex started for " + sourceIndexName);
												ESHandler.reindex(originalIndexName, new String[]{sourceIndexName});
												logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase-2:: Reindex done for " + sourceIndexName);

												logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase-2 :: Deleting temp index " + sourceIndexName);
												ESHandler.deleteIndex(new String[]{sourceIndexName});
												logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING Phase-2 :: Deleted temp index " + sourceIndexName);

												mergeCompletedList.add(indexName);
												mergeCompletedIndices.put(indexName);
												esFolderMergeParam.put("MERGE_COMPLETED_INDICES", mergeCompletedIndices);
												CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING", esFolderMergeParam.toString());

											}
										}
									}

									// The next startup then takes the revert branch and restores
									// the single data path.
									esFolderMergeParam.put("REQUIRE_MERGE",false);
									esFolderMergeParam.put("REVERT_DATA_PATH_ON_NEXT_STARTUP",true);
									CommonUtil.updateSymParameter("ES_NEW_DATA_FOLDER_HANDLING", esFolderMergeParam.toString());
									esMigrationPhase = 3L;
									logger.log(Level.INFO,
											"ES_NEW_DATA_FOLDER_HANDLING :: Phase-2 merge ends");
								}else{
									logger.log(Level.INFO, "Unable to start ES for phase-2 merge..");
									return;
								}
							} else {
								// In this case ES is not started in this run.
								logger.log(Level.INFO, "ES_NEW_DATA_FOLDER_HANDLING :: Data paths weren't added to perform Phase-2 merge. so, Stopping further process and ES.");
								return;
							}
						}
					} catch (Exception ex) {
						// Any exception ends the thread. Progress already written to the parameter
						// is kept, so the next startup resumes from it.
						logger.log(Level.INFO, "ERP Exception occured while getting ES details ", ex);
					}
				}
			}).start();
		}
	}
	/**
	 * Starts the node and loads the templates from conf/erp/elasticsearch/ESTemplates.xml. A full
	 * start (false) then creates every index listed in EsIndices and marks ES ready. An
	 * independent start (true) marks it failed/not-initialized. The result is true once node start
	 * and template loading succeed, even if a later step throws.
	 */
	private boolean startES(boolean isIndependentStart){
		boolean isESStarted = false;
		try {
			ESHandler.startESNode();
			ESHandler.indexTemplate(
					ESConstants.PRODUCT_ROOT_DIRECTORY + File.separator + "conf" + File.separator + "erp" + File.separator
							+ "elasticsearch" + File.separator + "ESTemplates.xml");
			isESStarted = true;
			if(!isIndependentStart) {
				DataObject esIndicesObj = CommonUtil.getPersistence().get("EsIndices", (Criteria) null);
				if (!esIndicesObj.isEmpty()) {
					Iterator itr = esIndicesObj.getRows("EsIndices");
					while (itr.hasNext()) {
						Row esIndicesRow = (Row) itr.next();
						ESHandler.createIndex((String) esIndicesRow.get("INDEX_NAME"), null, true);
					}
				}
				isESStartupFail = false;
				isESInitCompleted = true;
			}else{
				isESStartupFail = true;
				isESInitCompleted = false;
			}
			checkAndAllowWriteOperations();
		}catch(Exception ex) {
			// Only the failure flag is set here; isESInitCompleted keeps whatever value it had.
			isESStartupFail = true;
			logger.log(Level.INFO, "Exception occurred while starting ES ", ex);
		}
		// The same as isESInitCompleted && !isESStartupFail, so post-startup handling runs only
		// after a full, successful start.
		if(!(isESStartupFail || !isESInitCompleted)){
			ProductHandler.postESStartupHandling();
		}
		return isESStarted;

	}
	
	/**
	 * Stops ES custom Service
	 */
	public boolean stopElasticSearch() {

		// These are ProductHandler's own flags, not this class's; they are marked unavailable
		// before the full shutdown.
		ProductHandler.isESInitCompleted = false;
		ProductHandler.isESStartupFail = true;
		return stopElasticSearch(true);
	}

	/**
	 * Closes the client, removes its locks and kills the process. Only a product shutdown (true)
	 * also destroys the default indexer first and stops the cluster last. The first exception
	 * skips the remaining steps and returns false.
	 */
	public boolean stopElasticSearch(boolean isShutDownProduct) {
		//Method call for ES shutdown code
		try {
			if(isShutDownProduct) {
				ESHandler.destroyDefaultIndexer();
			}
			ESStartupHandler.closeClient();			
			ESStartupHandler.removeAllLocksOnClient();		
			ESStartupHandler.killESIfRunning();
			if(isShutDownProduct) {
				ClusterActions.stopCluster(com.calvodex.ads.fw.util.CommonUtil.getProductTagName());
			}
		}catch(Exception e) {
			logger.log(Level.INFO,"Exception while stopping ES.",e);
			return false;
		}		
		return true;
	}


	/**
	 * Status check - Method
	 * @throws Exception
	 */
	public boolean isESRunning() throws Exception{
		try {
		   // A disabled feature returns false without throwing. Every other unusable state throws,
		   // and the catch below turns it into the localized "not running" message.
		   if(!isESEnabled) {
				return false;
			}
			else if(!isESInitCompleted && !isESStartupFail) {
				throw new Exception("ES startup not completed");
			}
			else if(isESStartupFail){
				throw new Exception("ES startup failed");
			}else {
				// Also tries to lift a read-only block, through isESLockedForWrite.
				if(isESLockedForWrite()) {
					throw new Exception("ES index locked to write");
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			 throw new Exception(resourceBundle.getString("erp.elasticsearch.error.not_running")); 
		}
		return true;
	}

	/**
	 * Asks whether the process itself runs, ignoring the startup flags, so it can be true while
	 * isESRunning throws.
	 */
	public boolean isESProcessRunning() throws Exception {
		try {
			boolean esStatus = ESStartupHandler.isESRunning();
			logger.log(Level.FINE,"ESManager isESProcessRunning() Status " +esStatus);
			return esStatus;
		}catch(Exception ex){
			ex.printStackTrace();
			throw new Exception(resourceBundle.getString("erp.elasticsearch.error.not_running"));
		}
	}
	
	/**
	 * Returns true only when read-only indices exist and the block remains, because "/" has at most
	 * 2147483648 bytes (2 GiB) free or clearing the block fails. It returns false in every other
	 * case, including errors.
	 */
	public boolean isESLockedForWrite(){
		try{
			List<String> readOnlyIndices = ESUtils.getReadOnlyIndices(new String[] {"*"});
			if(readOnlyIndices.size() > 0){
				File diskObj = new File("/");
				long freeSpace = diskObj.getFreeSpace();
				if(freeSpace > 2147483648l){ //if min 2 GB free space, then allow
					// updateSettings reports success, so a cleared block makes this return false,
					// meaning not locked.
					return !ESHandler.updateSettings("index.blocks.read_only_allow_delete", "false", readOnlyIndices.toArray(new String[0]));
				}
				return true;
			}
		}catch (Exception ex) {
			logger.log(Level.FINE, "Error while fetching ES Lock status.");
		}
		return false;
	}
	
	/**
	 * The threshold is 1024*1024*1024 = 1073741824 bytes (1 GiB). Free space comes from
	 * DiskSpaceHandler, not from "/" as in isESLockedForWrite, which uses 2 GiB. With 1073741824
	 * bytes or fewer free, the block is left in place and only logged.
	 */
	public void checkAndAllowWriteOperations() {
		try {
			if(isESEnabled) {
				List<String> readOnlyIndices = ESUtils.getReadOnlyIndices(new String[] {"*"});
				if(!readOnlyIndices.isEmpty()) {
					JSONObject obj = DiskSpaceHandler.getDriveSpaceDetails();
					Long freeSpace = obj.getLong("FREE_SPACE");
					if( freeSpace <= (1024*1024*1024)) {
						logger.log(Level.INFO, "Elasticsearch : Not enough free space to allow write opertaions");
					}
					else {
						allowESWriteOperations();
					}
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while verifying write operation for elasticsearch", e);
		}
	}
	
	public boolean allowESWriteOperations() {
		// Sets read_only_allow_delete to null on every index ("*").
		boolean isSuccess = ESHandler.updateSettings("index.blocks.read_only_allow_delete", null, new String[]{"*"});
		logger.log(Level.INFO, "Elastic Search - Update read_only_allow_delete status : " + isSuccess);
		return isSuccess;
	}

	/**
	 * Synchronized so that yml rewrites never interleave. The file is loaded into a map, the given
	 * keys replace whole entries (path.data becomes exactly the given list), and the map is dumped
	 * back. Because SnakeYAML's load and dump do not keep YAML comments, the rewritten file has
	 * none. A read failure or an empty file returns false and leaves the file untouched.
	 */
	private static synchronized boolean updateElasticsearchYml(String filePath,Map<String,Object> keysToUpdate) {

		DumperOptions options = new DumperOptions();
		Yaml yaml = new Yaml(options);
		Map config = null;

			try (InputStream input = new FileInputStream(filePath)) {
				config = yaml.loadAs(input, Map.class);
			}catch (Exception e){
				logger.log(Level.WARNING,"Error while reading elasticsearch.yml file");
			}

		if(config!=null) {
			config.putAll(keysToUpdate);
		}else{
			logger.log(Level.INFO,"Unable to read yml file");
			return false;
		}

		// Opening the PrintWriter truncates the file before the dump writes it again.
		try (PrintWriter writer = new PrintWriter(filePath)) {
			yaml.dump(config, writer);
			logger.log(Level.INFO, "ES data path changed...");
		} catch (FileNotFoundException fnfe) {
			logger.log(Level.INFO, "Unable to get PrintWriter instance",fnfe);
			return false;
		}
		return true;
	}

	/**
	 * Gathers INDEX_NAME from EsIndices, O365ESIndices and ADSESIndexSplitting, in that order,
	 * keeping duplicates. With the pattern flag each name gets "*", so "audit" becomes "audit*".
	 * An exception returns whatever was collected before it.
	 */
	private static List getAllIndicesList(boolean includeIndexPattern){
		List<String> indices = new ArrayList<>();
		try {
			List<String> tableList = new ArrayList<>();
			tableList.add("EsIndices");
			tableList.add("O365ESIndices");
			tableList.add("ADSESIndexSplitting");
			for(String indicesTableName : tableList) {
				DataObject indicesDO = CommonUtil.getPersistence().get(indicesTableName, (Criteria) null);
				if (!indicesDO.isEmpty()) {
					Iterator<Row> indicesRowItr = indicesDO.getRows(indicesTableName);
					while (indicesRowItr.hasNext()) {
						indices.add(indicesRowItr.next().get("INDEX_NAME").toString()+(includeIndexPattern == true ? "*" : ""));
					}
				}
			}
		}catch (Exception e){
			logger.log(Level.INFO,"Error while fetching all indices list",e);
		}
		return indices;
	}


}
