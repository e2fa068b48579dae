/*
 * Runs Office 365 report syncs for the schedule that fired this task. executeTask loads that
 * Schedule row with a left join to its optional MigrationScheduleDependency row, then picks the
 * reports and accounts. If the dependency row has SCHEDULE_TYPE 3, only O365_MAILBOXES runs, for
 * the single account ID read from the row's PARAMS JSON. Otherwise LICENSE_DETAILS runs for the
 * accounts from Office365Handler.getAccounts. syncO365Reports then runs each report for each
 * account under the default admin user, and executeTask logs exceptions without rethrowing them.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled task that syncs Office 365 reports for the configured accounts.
 */
public class O365GatheringTask implements Task{

    private static Logger logger = Logger.getLogger("ERPLogger");
	
    /**
     * Loops accounts in the outer loop and reports in the inner one, so 2 accounts and 1 report
     * name give 2 executeReport calls. Each call gets a new props object, so no values carry over
     * between calls, and IS_GRAPH is always false here. An exception from any report ends the
     * remaining ones and reaches the caller.
     */
    public static void syncO365Reports(String[] reportNames, JSONArray accounts) throws Exception {
    	Long adminUserId = RoleHandler.getDefaultAdminUserId();
		for(int i = 0; i < accounts.length(); i++) {
			// Each account entry must carry a numeric O365_ACCOUNT_ID; a missing key makes getLong
			// throw before any report runs for that account.
			Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
			for(int j = 0; j < reportNames.length; j++) {
				JSONObject reportProps = new JSONObject();
				reportProps.put("O365_ACCOUNT_ID", accountId);
				reportProps.put("USER_ID", adminUserId);
				reportProps.put("IS_GRAPH", false);
				reportProps.put("REPORT_ID", ReportHandler.getReportId(reportNames[j]));
				logger.log(Level.FINE, "Sync Report Props: {0}", reportProps);
				ReportHandler.executeReport(reportProps);
			}
		}
	}
	
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		
		try {
			logger.log(Level.INFO,"O365GatheringTask Starts...");
			
			Long scheduleId = taskContext.getScheduleID();
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
			sq.addSelectColumn(Column.getColumn("Schedule","*"));
			sq.addSelectColumn(Column.getColumn("MigrationScheduleDependency","*"));
			
			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			sq.setCriteria(c);
			
			Join join1 = new Join("Schedule", "MigrationScheduleDependency", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN);
			sq.addJoin(join1);
			
			DataObject scheduleObj = CommonUtil.getPersistence().get(sq);
			
			String[] reportNames; JSONArray accounts = new JSONArray();
			
			Row dependentRow = scheduleObj.getRow("MigrationScheduleDependency");
			// Stays 0 when the left join found no dependency row, which sends control to the
			// LICENSE_DETAILS branch.
			long scheduleType = 0;
			if(dependentRow != null) {
				scheduleType = (Long) dependentRow.get("SCHEDULE_TYPE");
			}
			if(scheduleType == 3) {
				reportNames = new String[] {"O365_MAILBOXES"};
				// PARAMS must be JSON holding a numeric accountID; otherwise the JSON parse throws
				// and the catch below logs it.
				String params = (String) dependentRow.get("PARAMS");
				JSONObject dependentParams = new JSONObject(params);
				Long accountID = dependentParams.getLong("accountID");
				// Wraps the one ID in an object keyed O365_ACCOUNT_ID, because syncO365Reports
				// reads that key from every entry.
				JSONObject account = new JSONObject();
				account.put("O365_ACCOUNT_ID", accountID);
				accounts.put(account);
			} else {
				reportNames = new String[] {"LICENSE_DETAILS"};
				accounts = Office365Handler.getAccounts();
			}
            if(accounts.length()>=0) {
				syncO365Reports(reportNames, accounts);
            }
			logger.log(Level.INFO,"O365GatheringTask Ends...");
		}
		catch(Exception e)
        {
            logger.log(Level.WARNING,"Exception in O365GatheringTask message = "+ e.getMessage());
        	e.printStackTrace();
        }
		
	}

	public void stopTask() throws TaskExecutionException {
        logger.log(Level.CONFIG,Thread.currentThread() + " O365GatheringTask Task - Stopped");
	}

}
