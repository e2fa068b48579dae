/*
 * Runs the mailbox content search gathering for one report on demand. The organization is resolved
 * from the report id instead of being taken from the caller, and its credentials are loaded. The
 * report's config id is found in AUDReportConfig, and the category id is looked up by a fixed key;
 * these go in a Properties object to MailboxContentListener. The thread then waits for the
 * listener to complete, and the finally block marks the report's listener completed through
 * AuditCategoryHandler whatever happens. triggerDataListeners only logs and returns an empty JSON
 * object.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.datalisteners.MailboxContentListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class MailboxContentReportHandler extends ReportHandler {

     /**
      * Resolves the organization, credentials and report configuration, runs the report's listener
      * to completion, then returns true regardless of outcome. Any exception is printed and the finally block still marks the
      * listener completed.
      */
     @Override
     public boolean gatherReportData(Long reportId, Long orgId) {

          try {
                    EmpUtil.emplog(2, "MailboxContentReportHandler::gatherReportData() Onclick Gathering Starts... ReportId:"+reportId+"orgId:"+orgId);
                    Properties mailBoxDetails = new Properties();

                    // The orgId parameter is overwritten here, so the value the caller passed is
                    // used only in the log line above.
                    orgId = AuditCategoryHandler.getcustomorgID(reportId);
                    Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
                    String userName = credentialMap.get("userName");
                    String passWord = null;
                    if(userName != null){
                         passWord = credentialMap.get("password");
                    }
                    String domainName = credentialMap.get("domainName");
                    
                    Long repConId = null;
                    Long categoryId = null;
                    Table audRepConfig = Table.getTable("AUDReportConfig");
                    SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
                    sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
                    sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
                    // No criteria is set on this query, so it reads every AUDReportConfig row; the
                    // REPORT_ID filter is applied in memory by getRows below.
                    DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
                    Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL); // reports id
                    Iterator<Row> configItr = configDO.getRows("AUDReportConfig", c);
                         
                    // Each matching row overwrites repConId, so with several matches the last one
                    // iterated wins; with none it stays null.
                    while (configItr.hasNext()) 
                    {
                    Row configRow = configItr.next();
                    repConId = (Long) configRow.get("REPORT_CONFIG_ID");
                    }
                    // The category comes from this fixed key, not from the config row's
                    // CATEGORY_ID.
                    categoryId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search"); // category id of the mailbox content search
                    // The report's inputs go to its listener, as CustomReportTask hands them for the category's schedule.
                    if(userName != null){
                         // Properties rejects null values, so a missing password, domain name,
                         // config id or category id makes one of these puts throw; the catch then
                         // returns true without starting the listener.
                         mailBoxDetails.put("USERNAME", userName);
                         mailBoxDetails.put("PASSWORD", passWord);
                    }
                    mailBoxDetails.put("DOMAINNAME", domainName);
                    mailBoxDetails.put("REPORTCONFIGID", repConId);
                    mailBoxDetails.put("CATID", categoryId);
                    MailboxContentListener listener = new MailboxContentListener(mailBoxDetails);
                    // Polls every 100 ms with no time limit; an interrupt during sleep lands in
                    // the catch and the method still returns true.
                    while(!listener.isCompleted()){
                         Thread.sleep(100);
                    }
                    
                    EmpUtil.emplog(2, "MailboxContentReportHandler::gatherReportData() Onclick Gathering Ends...");
                    return true;

               } catch (final Exception e) {
                    e.printStackTrace();
                    return true;
               } finally {
                    EmpUtil.emplog(2, "gatherReportData() Removing listenerinuse.");
                    // Runs after either return, so the completed status is set even when the
                    // gathering threw.
                    AuditCategoryHandler.updateListenerCompletedStatus(reportId);
               }
     }

     @Override
     public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
          JSONObject json = new JSONObject();
          try {
               EmpUtil.emplog(2, "MailboxContentReportHandler::triggerDataListeners() Onclick Gathering Starts...");
          } catch (Exception e) {
               e.printStackTrace();
               return json;
          }
          return json;
     }
}
