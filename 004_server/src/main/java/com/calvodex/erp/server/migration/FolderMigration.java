package com.calvodex.erp.server.migration;

/**
 * One folder of a mailbox migration. The object is handed to the native
 * ERPExchangeManagedNative.migrateItems, which reports every item it handles back through the
 * callbacks below while it copies the folder; they may be called from the native worker thread.
 * Extends Runnable so implementations can be passed to MigrationThreadPool.runTask.
 */
public interface FolderMigration extends Runnable
{
	/**
	 * One source item was processed: copied to the target folder (isMigrated, itemSize bytes) or
	 * not, with the error text or resource key in errorMessage.
	 */
	public void updateItemStatus(String itemId, boolean isMigrated, long itemSize, String errorMessage);

	/**
	 * One source item was left out on purpose, e.g. above the size limit or outside the time
	 * filter.
	 */
	public void updateSkippedItem(String itemId, String reason);

	/**
	 * The synchronization state of the source folder after the items reported so far; the next run
	 * continues from it.
	 */
	public void updateSyncState(String syncState);

	@Override
	public void run();
}
