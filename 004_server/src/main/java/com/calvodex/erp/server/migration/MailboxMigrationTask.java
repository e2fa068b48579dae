/*
 * Migrates one mailbox. It reads the source and target folder trees through the native Exchange
 * layer and saves each kept source folder as a MigrationMailboxFolders row. It then has the target
 * check and create the matching folder tree, and queues a FolderMigrationTask for each created
 * folder that has items on a one-thread pool. Each of those tasks is given this object; once the
 * pool has drained, the public flags below decide the final step status. While it runs, run()
 * keeps the task in the owning migration's runningMailboxMigrationTasks list.
 */
package com.calvodex.erp.server.migration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.migration.jni.ERPExchangeManagedNative;
import com.calvodex.erp.server.util.MigrationSchedulerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxMigrationTask implements Runnable
{

	private static Logger logger = Logger.getLogger("ERPMigrationLogger");
	ServerToOnlineMigration serverToOnlineMigration;
	/**
	 * When true, only folders whose id is a key of failedItemDetails are processed, each carrying
	 * its failed items, failed audit id and any previous sync state.
	 */
	Boolean isRetry;

	Properties sourceAccountProps;
	Properties targetAccountProps;
	Properties filters;

	Long migrationAuditID;
	Long migMapStatusID;
	Long auditPK;
	Long scheduleId;
	Long mailboxMapID;
	Long migrationID;

	/**
	 * Keyed by source folder id string; each value is a map with "failedItems", "failedAuditID"
	 * and optionally "previousSyncState", read only on retry.
	 */
	HashMap failedItemDetails;
	/**
	 * Starts as success and is downgraded only after every folder task has finished, from the
	 * three flags below.
	 */
	public String statusMessage = "erp.migration.mailbox_migration_completed_successfull";
	public long status = MigrationConstants.SUCCESSFUL;
	public boolean isPartiallyCompleted = false;
	public boolean isFailedToComplete = false;
	public boolean isSuccessfullyCompleted = false;

	MigrationThreadPool folderMigrationThreadPool;
	/**
	 * Cleared once the folder pool has terminated.
	 */
	public List<FolderMigrationTask> runningFolderMigrationTask = new CopyOnWriteArrayList<FolderMigrationTask>();

	/**
	 * Applied to the source folder list before the target is synced; folders left with a
	 * "toRemove" key are skipped in the folder loop.
	 */
	List<Integer> excludedFolderIds = new ArrayList<Integer>();


	public MailboxMigrationTask(Properties sourceAccountProps, Properties targetAccountProps, Long auditPK, Long migrationAuditID, Long migMapStatusID,
			Long scheduleId, Long migrationID, Properties filters, Long mailboxMapID, List<Integer> excludedFolderIds, Boolean isRetry,
			HashMap failedItemDetails, ServerToOnlineMigration serverToOnlineMigration)
	{
		logger.log(Level.FINE, "MailboxMigrationTask initialize...");
		this.sourceAccountProps = sourceAccountProps;
		this.targetAccountProps = targetAccountProps;
		this.migrationAuditID = migrationAuditID;
		this.scheduleId = scheduleId;
		this.auditPK = auditPK;
		this.migMapStatusID = migMapStatusID;
		this.filters = filters;
		this.mailboxMapID = mailboxMapID;
		this.migrationID = migrationID;
		this.serverToOnlineMigration = serverToOnlineMigration;
		this.isRetry = isRetry;
		this.failedItemDetails = failedItemDetails;
		this.excludedFolderIds = excludedFolderIds;
	}

	@Override
	public void run()
	{
		logger.log(Level.INFO, "MailboxMigrationTask performMigration starts...");
		// The list is shared by every mailbox task of the migration, so adds and removes lock on
		// it; performMigration catches its own exceptions, so removal also follows a failed
		// migration.
		synchronized(serverToOnlineMigration.runningMailboxMigrationTasks)
		{
			serverToOnlineMigration.runningMailboxMigrationTasks.add(this);
		}

		performMigration();

		synchronized(serverToOnlineMigration.runningMailboxMigrationTasks)
		{
			serverToOnlineMigration.runningMailboxMigrationTasks.remove(this);
		}
		logger.log(Level.INFO, "MailboxMigrationTask performMigration ends...");
	}

	public void performMigration()
	{
		HashMap sourceFolderRoots = new HashMap();
		HashMap targetFolderRoots = new HashMap();

		ArrayList<HashMap> foldersList;
		ArrayList targetFolders = new ArrayList();

		try
		{
			logger.log(Level.INFO, "MailboxMigrationTask: get syncFolders for the source Mailbox = " + sourceAccountProps.getProperty("IMPERSONATION_USERNAME"));
			// The result's "MsgFolderRoot" map holds either ERROR_MSG or FOLDERS_LIST, so it is
			// checked for ERROR_MSG before the list is used.
			sourceFolderRoots = ERPExchangeManagedNative.syncFolders(sourceAccountProps, "",Long.parseLong(String.valueOf(sourceAccountProps.get("sourceID"))), 2, false,14);
			HashMap sourceMsgFolder = (HashMap) sourceFolderRoots.get("MsgFolderRoot");

			// A sync error only marks the step FAILED and returns through the empty else path; no
			// exception reaches the catch below.
			if(sourceMsgFolder.containsKey("ERROR_MSG"))
			{
				String errorMsg = (String) sourceMsgFolder.get("ERROR_MSG");
				MigrationUtil.updateSteps(migMapStatusID, auditPK, "erp.migration.source_sync_rootfolder_failed", MigrationConstants.FAILED, errorMsg);

				logger.log(Level.INFO, "MailboxMigrationTask: get syncFolders of source  failed with error =" + errorMsg);
			}
			else
			{
				MigrationUtil.updateSteps(migMapStatusID, auditPK, "erp.migration.source_sync_rootfolder_success", MigrationConstants.RUNNING, null);
				logger.log(Level.INFO, "MailboxMigrationTask: get syncFolders of source successfully...");				

				foldersList = (ArrayList<HashMap>) sourceMsgFolder.get("FOLDERS_LIST");

				MigrationUtil.removeFoldersFromList(foldersList, excludedFolderIds, false, 0);


				logger.log(Level.INFO, "MailboxMigrationTask: get syncFolders for the source Mailbox = "+targetAccountProps.getProperty("IMPERSONATION_USERNAME"));
				targetFolderRoots = ERPExchangeManagedNative.syncFolders(targetAccountProps, targetAccountProps.getProperty("EWS_END_POINT"), 
						Long.parseLong(String.valueOf(targetAccountProps.get("accountID"))), 1, false,14);
				HashMap targetMsgFolder = (HashMap) targetFolderRoots.get("MsgFolderRoot");

				if(targetMsgFolder.containsKey("ERROR_MSG"))
				{
					String errorMsg = (String) targetMsgFolder.get("ERROR_MSG");
					MigrationUtil.updateSteps(migMapStatusID, auditPK, "erp.migration.target_sync_rootfolder_failed", MigrationConstants.FAILED, errorMsg);

					logger.log(Level.INFO, "MailboxMigrationTask: get syncFolders of target  failed with error =" + errorMsg);
				}
				else
				{
					MigrationUtil.updateSteps(migMapStatusID, auditPK, "erp.migration.target_sync_rootfolder_success", MigrationConstants.RUNNING, null);
					logger.log(Level.INFO, "MailboxMigrationTask: get syncFolders of target  successfully...");

					ArrayList<HashMap> targetFoldersList = (ArrayList<HashMap>) ((HashMap) targetFolderRoots.get("MsgFolderRoot")).get("FOLDERS_LIST");	

					// Root of the target tree, used below as the starting folderId when stored
					// folders are collected for the target check.
					String targetRoot = getRootFolder(targetFoldersList); //root in target mailbox

					
					HashMap<Long, HashMap> sourceFolderDetails = new HashMap<>();

					// For each kept source folder: skip it on retry unless it failed before, save
					// or refresh its row, and fill in the keys the folder tasks read, indexed by
					// the row's UNIQUE_ID.
					for(int i = 0; i<foldersList.size(); i++)
					{
						HashMap folderInfo = foldersList.get(i);
						String folderId = folderInfo.get("FOLDER_ID").toString();

						HashMap folderFailedItemDetails = new HashMap();
						List<String> failedItems = new ArrayList<String>();

						if(!folderInfo.containsKey("toRemove"))
						{
							if(isRetry)
							{
								ArrayList<String> failedFolderIDS = new ArrayList<String>(failedItemDetails.keySet());

								if(!failedFolderIDS.contains(folderId))
								{
									continue;
								}

								// Retry data is copied onto the folder map so the folder task can
								// migrate only the failed items under the earlier audit id.
								folderFailedItemDetails = (HashMap) failedItemDetails.get(folderId);
								failedItems = (List) folderFailedItemDetails.get("failedItems");
								Long failedAuditID = (Long)folderFailedItemDetails.get("failedAuditID"); 

								foldersList.get(i).put("failedItems",failedItems);
								foldersList.get(i).put("failedAuditID",failedAuditID);
							}

							foldersList.get(i).put("isRetry",isRetry);


							String parentFolderId = folderInfo.get("PARENT_FOLDER_ID").toString();
							String folderName = folderInfo.get("DISPLAY_NAME").toString();
							// New folders, and retries with no previousSyncState, keep a null sync
							// state.
							String syncState = null;

							boolean updateFolders = false;

							DataObject folderDobj =  MigrationSchedulerUtil.getFolderDO(folderId, mailboxMapID);
							Row row = null; 
							// An empty result means no row exists yet, so a new row tied to
							// mailboxMapID is inserted; otherwise the first stored row is updated
							// in place.
							if(folderDobj != null && folderDobj.isEmpty())
							{
								row = new Row("MigrationMailboxFolders");
								row.set("MIGRATION_OBJECT_ID", mailboxMapID);
							}
							else
							{
								row = folderDobj.getFirstRow("MigrationMailboxFolders");
								updateFolders = true;
								// On retry the sync state saved with the failed run is used
								// instead of the one now stored on the row.
								if(isRetry)
								{
									if(folderFailedItemDetails.containsKey("previousSyncState"))
									{
										syncState = (String) folderFailedItemDetails.get("previousSyncState");
									}
								}
								else
								{
									syncState = row.get("SYNC_STATE") == null? null:row.get("SYNC_STATE").toString();
								}

								if(syncState != null)
								{
									foldersList.get(i).put("SYNC_STATE", syncState);
								}
							}

							row.set("FOLDER_ID", folderId);
							row.set("PARENT_FOLDER_ID", parentFolderId);
							row.set("FOLDER_CLASS", folderInfo.get("FOLDER_CLASS").toString());
							row.set("FOLDER_TYPE", folderInfo.get("FOLDER_TYPE").toString());
							row.set("DISPLAY_NAME", folderName);
							row.set("CHANGE_KEY", folderInfo.get("CHANGE_KEY").toString());
							row.set("CHILD_FOLDER_COUNT", folderInfo.get("CHILD_FOLDER_COUNT").toString());
							row.set("TOTAL_COUNT", folderInfo.get("TOTAL_COUNT").toString());

							if(updateFolders)
							{
								folderDobj.updateRow(row);
								CommonUtil.getPersistence().update(folderDobj);

							}
							else
							{
								folderDobj.addRow(row);
								CommonUtil.getPersistence().add(folderDobj);	
							}

							// Adds this folder's TOTAL_COUNT to the audit total, so on retry only
							// retried folders are counted.
							MigrationUtil.updateTotalCount(auditPK,migMapStatusID,Long.valueOf(folderInfo.get("TOTAL_COUNT").toString()));
							// Set unconditionally, so SYNC_STATE ends up null whenever none was
							// found.
							folderInfo.put("SYNC_STATE", syncState);
							folderInfo.put("MIG_AUD_MAP_ID", migrationAuditID);
							folderInfo.put("TYPE", "folder");
							// Read after the add or update; target status entries carry it as
							// "folderUniqueId", which is how startFolderWiseMigration finds the
							// source folder again.
							folderInfo.put("FOLDER_UNIQUE_ID", row.get("UNIQUE_ID"));
							folderInfo.put("TOTAL_COUNT", folderInfo.get("TOTAL_COUNT").toString());

							sourceFolderDetails.put((Long) row.get("UNIQUE_ID"), foldersList.get(i));
							
						}
					}

					HashMap targetFolderStatus1 = null;

					targetFolderStatus1 = new HashMap();
					targetFolderStatus1.put("folderId", targetRoot );
					// Stored folder rows for this mailbox, seeded with the target root id, are
					// sent to the target check; the first entry it returns carries the overall
					// folderStatus and heads the tree that is walked.
					ArrayList backupFolders = MigrationUtil.getMailBoxFolders(mailboxMapID, null,targetFolderStatus1, new ArrayList(),"");			

					HashMap targetFolderStatus = null;

					targetFolders = ERPExchangeManagedNative.checkAndUpdateFolderStatus(targetAccountProps,targetAccountProps.getProperty("EWS_END_POINT"), Long.parseLong(targetAccountProps.getProperty("targetID")), 1, backupFolders);
					targetFolderStatus = (HashMap) targetFolders.get(0);  

					if(Boolean.parseBoolean(targetFolderStatus.get("folderStatus").toString()))
					{
						MigrationUtil.updateSteps(migMapStatusID, auditPK, "erp.migration.creating_target_folder_success", MigrationConstants.RUNNING, null);
						logger.log(Level.INFO, "MailboxMigrationTask: got targetFolders successfully...");

						// One thread, so this mailbox's folders migrate one after another.
						folderMigrationThreadPool = new MigrationThreadPool(1,"FolderMigrationThreadPool");

						logger.log(Level.INFO, "MailboxMigrationTask: startFolderWiseMigration starts... source = " + sourceAccountProps.get("IMPERSONATION_USERNAME"));
						try
						{
							startFolderWiseMigration(targetFolders,sourceFolderDetails);
						}
						finally
						{
							// Shut down in finally so the pool stops taking work even if the tree
							// walk throws; queued tasks still run and are polled below.
							folderMigrationThreadPool.shutDown();
						}

						while(!folderMigrationThreadPool.isTerminated())
						{
							try
							{
								// Polls every 10 seconds, refreshing the running step each time so
								// progress stays current while folders are copied.
								Thread.sleep(10000);
								MigrationUtil.updateSteps(migMapStatusID, auditPK, "erp.migration.folder_migration_is_running", MigrationConstants.RUNNING, null);

							} 
							catch (InterruptedException e)
							{
								// An interrupt is only logged; the loop keeps waiting until the
								// pool terminates.
								logger.log(Level.INFO, "MailboxMigrationTask: folderMigrationThreadPool InterruptedException : ", e);
							}
						}

						runningFolderMigrationTask.clear();
						// Partial flag, or both success and failure, gives PARTIALLY_COMPLETED;
						// failure alone gives FAILED; with no failure, or no flag set at all, the
						// default success stays.
						if(isPartiallyCompleted || (isSuccessfullyCompleted && isFailedToComplete))
						{
							status = MigrationConstants.PARTIALLY_COMPLETED;
							statusMessage = "erp.migration.migration_partially_completed";					
						}
						else if(isFailedToComplete && !isSuccessfullyCompleted)
						{
							status = MigrationConstants.FAILED;
							statusMessage = "erp.migration.migration_failed";
						}

						MigrationUtil.updateSteps(migMapStatusID, auditPK, statusMessage, status, null);
					}
					else
					{
						// The step text and the error detail are the same key.
						String errorMsg = "erp.migration.creating_target_folder_failed";
						MigrationUtil.updateSteps(migMapStatusID, auditPK, "erp.migration.creating_target_folder_failed", MigrationConstants.FAILED, errorMsg);
						logger.log(Level.INFO, "MailboxMigrationTask: got targetFolders creation failed");
					}   
				}
			}

		} 
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception in MailboxMigrationTask trace = "+e);
			MigrationUtil.updateSteps(migMapStatusID, auditPK, "erp.migration.exception.unexpectedly", MigrationConstants.FAILED, e.getMessage());
		}
	}



	/**
	 * Walks the target status tree depth first, following each entry's "children" list. Entries
	 * with no matching source folder get no status row, and their folderStatusID stays 0, but
	 * their children are still walked. Matched folders start as YET_TO_START, then become RUNNING
	 * with a queued task when totalItems is above 0, SUCCESSFUL when it is 0, or FAILED when
	 * creation failed. Children of a folder that failed to be created are not visited.
	 */
	private void startFolderWiseMigration(ArrayList targetFolders,HashMap<Long, HashMap> sourceFolderDetails) throws Exception
	{
		for(int i=0; i<targetFolders.size(); i++)
		{
			HashMap folderStatus = (HashMap)targetFolders.get(i);
			
			Long uniqueID = (Long) folderStatus.get("folderUniqueId");
			Long totalCount = 0L;
			
			HashMap sourceFolder = sourceFolderDetails.get(folderStatus.get("folderUniqueId"));
			String folderId = null;
			if(sourceFolder != null) {
				folderId = (String) sourceFolder.get("FOLDER_ID");
			}
			// The item count comes from the target status entry, not from the source TOTAL_COUNT.
			totalCount = Long.valueOf(folderStatus.get("totalItems").toString());
			
			
			
			Long folderStatusID = 0L;
			if(folderId != null) {
				folderStatusID = MigrationUtil.populateFolderStatus(uniqueID,auditPK, totalCount,"Folder Created or already Present",MigrationConstants.YET_TO_START);
			}
			if(Boolean.parseBoolean(folderStatus.get("folderStatus").toString()))
			{
				folderStatus.put("folderStatusID",folderStatusID);
				if(folderId != null) {
					if(Integer.parseInt(folderStatus.get("totalItems").toString()) > 0)
					{					
						MigrationUtil.updateFolderStatus(folderStatusID,MigrationConstants.RUNNING,null,"erp.migration.folder_created_or_already_present");
						logger.log(Level.INFO, "MailboxMigrationTask: FolderMigrationTask for folderName = " + folderStatus.get("name") + " source = " + sourceAccountProps.get("IMPERSONATION_USERNAME"));// No I18N


						FolderMigrationTask folderBackupThread = new FolderMigrationTask(sourceFolder,folderStatus,this);
						folderMigrationThreadPool.runTask(folderBackupThread);

					}
					else
					{
						// An empty folder counts as a success, so a mailbox with empty folders and
						// one failed folder ends partially completed rather than failed.
						isSuccessfullyCompleted = true;
						MigrationUtil.updateFolderStatus(folderStatusID,MigrationConstants.SUCCESSFUL,null,"erp.migration.folder_total_count_is_zero");
					}
				}

				if(folderStatus.containsKey("children"))
				{				
					startFolderWiseMigration((ArrayList)folderStatus.get("children"), sourceFolderDetails);
				}
			}
			else if(folderId != null){
				MigrationUtil.updateFolderStatus(folderStatusID,MigrationConstants.FAILED,null,"erp.migration.failed_to_create_folder");
			}
		}
	}

	/**
	 * Returns the first parent id that is not itself a folder id in the list, i.e. the parent of
	 * the top-level folders. Example: A with parent R and B with parent A gives the map {A:R,
	 * B:A}; R is not a key, so R is returned. With several such parents, HashMap order decides
	 * which one is returned; if every parent is listed, the result is null.
	 */
	private String getRootFolder(ArrayList<HashMap> foldersList)
	{
		HashMap<String, String> idParentIdMap =new HashMap<String, String>();
		for(HashMap folder : foldersList)
		{
			idParentIdMap.put(folder.get("FOLDER_ID").toString(), folder.get("PARENT_FOLDER_ID").toString());
		}

		String rootFolder = null;
		for(String parent : idParentIdMap.values())
		{
			if (idParentIdMap.get(parent) == null) 
			{
				rootFolder = parent;
				break;
			}
		}
		return rootFolder;
	}
}
