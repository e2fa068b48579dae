/*
 * Runs the mailbox folder gathering for one report on demand. Credentials are loaded for the orgId
 * the caller passes, then the report's row in AUDReportConfig supplies the config, category and
 * input ids. All of these go in a Properties object to MailboxFolderListener. The thread blocks
 * until the listener completes, and the finally block marks the report's listener completed
 * through AuditCategoryHandler on every exit. triggerDataListeners only logs and returns an empty
 * JSON object.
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
import com.calvodex.erp.server.datalisteners.MailboxFolderListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class MailboxFolderReportHandler extends ReportHandler {

     /**
      * Fetches credentials for the passed orgId, reads the report's config row and runs its
      * listener to completion. Always returns true, and exceptions are printed only.
      */
     @Override
     public boolean gatherReportData(Long reportId, Long orgId) {

          try {
                    EmpUtil.emplog(2, "MailboxFolderReportHandler::gatherReportData() Onclick Gathering Starts... ReportId:"+reportId+"orgId:"+orgId);
                    Properties mailBoxFolderCrdent = new Properties();

               // Credentials are fetched with the orgId argument, before the config row is read.
               Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
               
               String userName = credentialMap.get("userName");
               String passWord = null;
               if(userName != null){
                    passWord = credentialMap.get("password");
               }
          
               String domainName = credentialMap.get("domainName");

               Long repConId = null;
               Table audRepConfig = Table.getTable("AUDReportConfig");
               SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
               sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
               sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
               sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
               sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
               sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
               // Restricts the read to this report's rows; getFirstRow takes one of them, and the
               // null check below covers a report that has none.
               Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);  // reports id
               sqConfig.setCriteria(c);
               DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
               Row configRow = configDO.getFirstRow("AUDReportConfig");

               Long mailboxFolderCatId = null;
               Long inputID = null;
                    // Without a row the config, category and input ids all stay null.
                    if(configRow != null ) {
                         repConId = (Long)configRow.get("REPORT_CONFIG_ID");
                         orgId= (Long)configRow.get("ORG_ID");
                         mailboxFolderCatId = (Long)configRow.get("CATEGORY_ID");
                         inputID = (Long)(configRow.get("INPUT_ID"));
                    }
               // The report's inputs go to its listener, as CustomReportTask hands them for the category's schedule.
               if(userName != null){
                    // Properties is a Hashtable and rejects null values: with no config row, or
                    // with a missing password or domain name, one of these puts throws and the
                    // catch returns true without starting the listener.
                    mailBoxFolderCrdent.put("USERNAME", userName);
                    mailBoxFolderCrdent.put("PASSWORD", passWord);
               }
               mailBoxFolderCrdent.put("DOMAINNAME", domainName);
               mailBoxFolderCrdent.put("REPORTCONFIGID", repConId);
               mailBoxFolderCrdent.put("CATID", mailboxFolderCatId);
               mailBoxFolderCrdent.put("INPUTID", inputID);
               MailboxFolderListener listener = new MailboxFolderListener(mailBoxFolderCrdent);
               // Polls every 100 ms with no time limit; an interrupt during sleep is caught below
               // and the method still returns true.
               while(!listener.isCompleted()){
                    Thread.sleep(100);
               }

               EmpUtil.emplog(2, "MailboxFolderReportHandler::gatherReportData() Onclick Gathering Ends...");
               return true;

          } catch (final Exception e) {
               e.printStackTrace();
               return true;
          } finally {
               EmpUtil.emplog(2, "gatherReportData() Removing listenerinuse.");
               // Reached after either return, so the report's listener is marked completed even
               // when gathering failed.
               AuditCategoryHandler.updateListenerCompletedStatus(reportId);
          }
     }

     @Override
     public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
          // No listener is started on this path; the caller always gets an empty JSON object, with
          // no generation id to track.
          JSONObject json = new JSONObject();
          try {
            EmpUtil.emplog(2, "MailboxFolderReportHandler::triggerDataListeners() Onclick Gathering Starts...");
          } catch (Exception e) {
                e.printStackTrace();
                return json;
          }
          return json;
     }
}
