package com.calvodex.erp.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.migration.jni.ERPExchangeManagedNative;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Migrates the items of one source folder into its target folder through the native EWS library,
 * keeps the folder's counters and failed items while the library reports them, and hands the
 * folder's outcome to the mailbox task through its isSuccessfullyCompleted, isPartiallyCompleted
 * and isFailedToComplete flags.
 */
public class FolderMigrationTask implements FolderMigration
{
	private static Logger logger = Logger.getLogger("ERPMigrationLogger");

	/**
	 * Counters are written to the folder status row after this many processed items, so the
	 * folder view moves while a large folder is copied.
	 */
	private static final int COUNT_UPDATE_INTERVAL = 50;

	HashMap sourceFolder;
	HashMap folderStatus;
	MailboxMigrationTask mailboxMigrationTask;

	Long folderUniqueID;
	Long folderStatusID;
	Long failedAuditID;
	boolean isRetry;
	String previousSyncState;
	String newSyncState;
	Set<String> retriedItems = new HashSet<String>();

	long processedCount = 0;
	long successCount = 0;
	long failureCount = 0;
	long skippedCount = 0;
	long migratedSize = 0;

	/**
	 * sourceFolder is the folder map MailboxMigrationTask prepared (FOLDER_ID, SYNC_STATE,
	 * FOLDER_UNIQUE_ID, isRetry and, on retry, failedItems and failedAuditID); folderStatus is the
	 * matching target entry (folderUniqueId, totalItems, folderStatusID).
	 */
	public FolderMigrationTask(HashMap sourceFolder, HashMap folderStatus, MailboxMigrationTask mailboxMigrationTask)
	{
		this.sourceFolder = sourceFolder;
		this.folderStatus = folderStatus;
		this.mailboxMigrationTask = mailboxMigrationTask;
		this.folderUniqueID = toLong(sourceFolder.get("FOLDER_UNIQUE_ID"));
		if (this.folderUniqueID == null)
		{
			this.folderUniqueID = toLong(folderStatus.get("folderUniqueId"));
		}
		this.folderStatusID = toLong(folderStatus.get("folderStatusID"));
		this.isRetry = Boolean.TRUE.equals(sourceFolder.get("isRetry"));
		this.failedAuditID = toLong(sourceFolder.get("failedAuditID"));
		this.previousSyncState = (sourceFolder.get("SYNC_STATE") != null) ? sourceFolder.get("SYNC_STATE").toString() : null;
		Object failedItems = sourceFolder.get("failedItems");
		if (failedItems instanceof List)
		{
			for (Object itemId : (List) failedItems)
			{
				retriedItems.add(String.valueOf(itemId));
			}
		}
	}

	@Override
	public void run()
	{
		// Listed as running only while the folder is migrated; the list is locked for add and
		// remove, as the mailbox tasks do with theirs.
		synchronized (mailboxMigrationTask.runningFolderMigrationTask)
		{
			mailboxMigrationTask.runningFolderMigrationTask.add(this);
		}
		logger.log(Level.INFO, "FolderMigrationTask starts for folder = " + sourceFolder.get("DISPLAY_NAME") + " source = " + mailboxMigrationTask.sourceAccountProps.get("IMPERSONATION_USERNAME"));
		String errorMsg = null;
		boolean isCompleted = false;
		try
		{
			MigrationUtil.updateFolderStatus(folderStatusID, MigrationConstants.RUNNING, null, "erp.migration.folder_migration_is_running");
			Properties sourceProps = mailboxMigrationTask.sourceAccountProps;
			Properties targetProps = mailboxMigrationTask.targetAccountProps;
			ERPExchangeManagedNative.migrateItems(sourceProps, "", Long.parseLong(String.valueOf(sourceProps.get("sourceID"))), MigrationConstants.EXCHANGE_ONPREMISE, sourceFolder,
					targetProps, targetProps.getProperty("EWS_END_POINT"), Long.parseLong(String.valueOf(targetProps.get("targetID"))), MigrationConstants.EXCHANGE_ONLINE, folderStatus,
					this, getMigrationProperties());
			isCompleted = true;
		}
		catch (Throwable t)
		{
			// The native library is only present on Windows installs; a missing library ends up
			// here as an Error, and the folder is failed like any other error.
			errorMsg = t.getMessage();
			logger.log(Level.INFO, "FolderMigrationTask: migrateItems failed for folder = " + sourceFolder.get("DISPLAY_NAME"), t);
		}

		synchronized (this)
		{
			MigrationUtil.updateFolderCounts(folderStatusID, processedCount, successCount, failureCount, skippedCount, isRetry ? failedAuditID : null);
			MigrationUtil.updateMigratedCount(mailboxMigrationTask.migrationAuditID, mailboxMigrationTask.migMapStatusID, processedCount, successCount, migratedSize);
		}

		// A new sync state is kept only after a complete first run: a retry starts from the state
		// saved with its failed items and must not move the folder's own state.
		if (isCompleted && !isRetry && newSyncState != null)
		{
			saveSyncState(newSyncState);
		}

		if (!isCompleted || (failureCount > 0 && successCount == 0))
		{
			mailboxMigrationTask.isFailedToComplete = true;
			MigrationUtil.updateFolderStatus(folderStatusID, MigrationConstants.FAILED, (errorMsg != null) ? errorMsg : "erp.migration.items_failed", "erp.migration.folder_migration_failed");
		}
		else if (failureCount > 0)
		{
			mailboxMigrationTask.isPartiallyCompleted = true;
			MigrationUtil.updateFolderStatus(folderStatusID, MigrationConstants.PARTIALLY_COMPLETED, null, "erp.migration.folder_migration_partially_completed");
		}
		else
		{
			mailboxMigrationTask.isSuccessfullyCompleted = true;
			MigrationUtil.updateFolderStatus(folderStatusID, MigrationConstants.SUCCESSFUL, null, "erp.migration.folder_migration_completed_successfully");
		}

		synchronized (mailboxMigrationTask.runningFolderMigrationTask)
		{
			mailboxMigrationTask.runningFolderMigrationTask.remove(this);
		}
		logger.log(Level.INFO, "FolderMigrationTask ends for folder = " + sourceFolder.get("DISPLAY_NAME") + " migrated = " + successCount + " failed = " + failureCount + " skipped = " + skippedCount);
	}

	/**
	 * A failed item is stored with the sync state this run started from, so a retry can read the
	 * folder again from there. On retry, an item that was failed before and now went through is
	 * marked migrated in the earlier run's failed items.
	 */
	@Override
	public synchronized void updateItemStatus(String itemId, boolean isMigrated, long itemSize, String errorMessage)
	{
		processedCount++;
		if (isMigrated)
		{
			successCount++;
			migratedSize += Math.max(itemSize, 0L);
			if (isRetry && itemId != null && retriedItems.contains(itemId))
			{
				markFailedItemMigrated(itemId);
			}
		}
		else
		{
			failureCount++;
			addFailedItem(itemId, errorMessage);
		}
		if (processedCount % COUNT_UPDATE_INTERVAL == 0)
		{
			MigrationUtil.updateFolderCounts(folderStatusID, processedCount, successCount, failureCount, skippedCount, isRetry ? failedAuditID : null);
		}
	}

	@Override
	public synchronized void updateSkippedItem(String itemId, String reason)
	{
		processedCount++;
		skippedCount++;
		logger.log(Level.FINE, "FolderMigrationTask: item skipped in folder = " + sourceFolder.get("DISPLAY_NAME") + " reason = " + reason);
	}

	@Override
	public synchronized void updateSyncState(String syncState)
	{
		this.newSyncState = syncState;
	}

	/**
	 * The mailbox filters (time filter, size limit, item limit) plus the ids the library reports
	 * against. Properties takes no null values, so missing ones are left out.
	 */
	private Properties getMigrationProperties()
	{
		Properties migrationProperties = new Properties();
		if (mailboxMigrationTask.filters != null)
		{
			migrationProperties.putAll(mailboxMigrationTask.filters);
		}
		putIfNotNull(migrationProperties, "AUDIT_ID", mailboxMigrationTask.auditPK);
		putIfNotNull(migrationProperties, "MIG_AUD_MAP_ID", mailboxMigrationTask.migrationAuditID);
		putIfNotNull(migrationProperties, "migMapStatusID", mailboxMigrationTask.migMapStatusID);
		putIfNotNull(migrationProperties, "FOLDER_UNIQUE_ID", folderUniqueID);
		putIfNotNull(migrationProperties, "folderStatusID", folderStatusID);
		putIfNotNull(migrationProperties, "SYNC_STATE", previousSyncState);
		migrationProperties.put("isRetry", isRetry);
		if (isRetry)
		{
			migrationProperties.put("failedItems", new ArrayList<String>(retriedItems));
			putIfNotNull(migrationProperties, "failedAuditID", failedAuditID);
		}
		return migrationProperties;
	}

	private void addFailedItem(String itemId, String errorMessage)
	{
		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			DataObject failedItemsDO = persistence.constructDataObject();
			Row failedItemRow = new Row(MigrationConstants.MIGRATION_FAILED_ITEMS_TABLE);
			failedItemRow.set(MigrationConstants.MIGRATION_FAILED_FOLDER_ID, folderUniqueID);
			failedItemRow.set(MigrationConstants.MIGRATION_FAILED_AUDIT_ID, mailboxMigrationTask.auditPK);
			failedItemRow.set(MigrationConstants.ITEM_ID, itemId);
			failedItemRow.set(MigrationConstants.MIGRATION_FAILED_ERROR_MESSAGE, (errorMessage != null) ? errorMessage : "erp.migration.exception.unexpectedly");
			failedItemRow.set(MigrationConstants.PREVIOUS_SYNC_STATE, previousSyncState);
			failedItemRow.set(MigrationConstants.ITEM_MIGRATED, Boolean.FALSE);
			failedItemsDO.addRow(failedItemRow);
			persistence.add(failedItemsDO);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "FolderMigrationTask addFailedItem Exception : ", e);
		}
	}

	private void markFailedItemMigrated(String itemId)
	{
		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_FAILED_ITEMS_TABLE, MigrationConstants.MIGRATION_FAILED_FOLDER_ID), folderUniqueID, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_FAILED_ITEMS_TABLE, MigrationConstants.MIGRATION_FAILED_AUDIT_ID), failedAuditID, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_FAILED_ITEMS_TABLE, MigrationConstants.ITEM_ID), itemId, QueryConstants.EQUAL));
			DataObject failedItemsDO = persistence.get(MigrationConstants.MIGRATION_FAILED_ITEMS_TABLE, c);
			if (failedItemsDO != null && !failedItemsDO.isEmpty())
			{
				failedItemsDO.set(MigrationConstants.MIGRATION_FAILED_ITEMS_TABLE, MigrationConstants.ITEM_MIGRATED, Boolean.TRUE);
				persistence.update(failedItemsDO);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "FolderMigrationTask markFailedItemMigrated Exception : ", e);
		}
	}

	private void saveSyncState(String syncState)
	{
		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_MAILBOX_FOLDERS_TABLE, MigrationConstants.MIGRATION_FOLDERS_UNIQUE_ID), folderUniqueID, QueryConstants.EQUAL);
			DataObject folderDO = persistence.get(MigrationConstants.MIGRATION_MAILBOX_FOLDERS_TABLE, c);
			if (folderDO != null && !folderDO.isEmpty())
			{
				Row folderRow = folderDO.getFirstRow(MigrationConstants.MIGRATION_MAILBOX_FOLDERS_TABLE);
				folderRow.set(MigrationConstants.MIGRATION_FOLDER_SYNC_STATE, syncState);
				folderDO.updateRow(folderRow);
				persistence.update(folderDO);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "FolderMigrationTask saveSyncState Exception : ", e);
		}
	}

	private static void putIfNotNull(Properties props, String key, Object value)
	{
		if (value != null)
		{
			props.put(key, value);
		}
	}

	private static Long toLong(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		try
		{
			return Long.valueOf(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
