/*
 * Resolves the domain of each mail-enabled user and writes the resolved users into a temporary
 * table. process() groups MailEnabledUser objects by getRegistrationID() and passes each group to
 * processMailEnabledUsers() once for every process type that queuePrePostInvoke returns for that
 * ID. That method loads the Domains table once and matches each user on domain name and
 * organisation ID. Matched users get the domain ID, a shared timestamp and a zero deleted flag,
 * and are dumped with the REPLACE option. Users without a matching domain are logged and left out.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.MailEnabledUserFileDump;
import com.calvodex.erp.server.gathering.MailEnabledUser;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MailEnabledUserQueue extends AbstractQueue {

    @Override
    public void process(ArrayList dataList) {
        Hashtable registrationID_DataMAP = new Hashtable();
        try {
            Iterator iterator = dataList.iterator();
            while (iterator.hasNext()) {
                MailEnabledUser mailUser = (MailEnabledUser) iterator.next();
                // getRegistrationID() must return a Long, since keys are cast to Long when the
                // groups are read back; each list keeps the order the users arrive in.
                ArrayList mailUserList = (ArrayList) registrationID_DataMAP.get(mailUser.getRegistrationID());
                if (mailUserList == null) {
                    mailUserList = new ArrayList();
                }
                mailUserList.add(mailUser);
                registrationID_DataMAP.put(mailUser.getRegistrationID(), mailUserList);
            }

            Enumeration enumerate_registrationID_DataMAP = registrationID_DataMAP.keys();
            while (enumerate_registrationID_DataMAP.hasMoreElements()) {
                Long registrationID = (Long) enumerate_registrationID_DataMAP.nextElement();
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
                Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();
                while (enumerate_preInvokeInfo.hasMoreElements()) {
                    String key_processType = (String) enumerate_preInvokeInfo.nextElement();
                    Hashtable value_processDetails = (Hashtable) preInvokeInfo.get(key_processType);
                    // Every process type gets the same user objects, so a second pass repeats the
                    // domain lookup and overwrites the timestamp set by the first.
                    processMailEnabledUsers((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                }
                registrationID_DataMAP.remove(registrationID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void processMailEnabledUsers(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2, "MailEnabledUserQueue:process started count=" + list.size());
            ArrayList<MailEnabledUser> mailEnabledUserToProcess = new ArrayList<MailEnabledUser>();
            // Read once per call, so every user stamped in this call carries the same date-time
            // value.
            String dateTime = TimeUtil.getCurrentDateTime();
            Iterator mailEnabledUserIterator = list.iterator();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Domains"));
            selectQuery.addSelectColumn(Column.getColumn("Domains", "DOMAIN_DN"));
            selectQuery.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Domains", "ORG_ID"));
            // One query fetches DOMAIN_DN, DOMAIN_ID and ORG_ID for all domains; the loop below
            // filters this in-memory DataObject instead of querying once per user.
            DataObject domainDO = CommonUtil.getCachedPersistence().get(selectQuery);

            Row row;
            Criteria criteria;
            MailEnabledUser mailEnabledUser;
            while (mailEnabledUserIterator.hasNext()) {
                mailEnabledUser = (MailEnabledUser) mailEnabledUserIterator.next();
                // 0 is the equality comparator, last argument turns off case sensitivity
                criteria = new Criteria(Column.getColumn("Domains", "DOMAIN_DN"), mailEnabledUser.getDomainName(), QueryConstants.EQUAL, false);
                // Both conditions must hold. Example: a user with domain "CORP.local" and org 3
                // matches a row "corp.local"/3 but not "corp.local"/4.
                criteria = criteria.and(new Criteria(Column.getColumn("Domains", "ORG_ID"), mailEnabledUser.getOrgID(), QueryConstants.EQUAL));
                row = domainDO.getRow("Domains", criteria);
                // A null row means no domain matched; such a user is only logged and never reaches
                // the dump.
                if (row != null) {
                    mailEnabledUser.setDomainID((Long) row.get("DOMAIN_ID"));
                    mailEnabledUser.setDateTime(dateTime);
                    // Every matched user gets a deleted flag of 0, whatever value it held before.
                    mailEnabledUser.setDeleted(0);
                    mailEnabledUserToProcess.add(mailEnabledUser);
                } else {
                    EmpUtil.log(3, "Error retrieving Domain Id for the MailEnabledUser - " + mailEnabledUser.getDisplayName());
                }
            }
            // When no user matched, no dump object is created and nothing is written for this
            // call.
            if (mailEnabledUserToProcess.size() != 0) {
                Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
                MailEnabledUserFileDump mailUserFileDump = new MailEnabledUserFileDump((String) tempTableDetails.get("TableName"));
                mailUserFileDump.writeData(mailEnabledUserToProcess, (List) processDetails.get("Columns"));
                mailUserFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
            }
            EmpUtil.log(2, "MailEnabledUserQueue:process ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
