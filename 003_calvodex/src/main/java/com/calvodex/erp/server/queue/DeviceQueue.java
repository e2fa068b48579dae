/*
 * Groups device records by registration ID and writes each group into a temporary table through a
 * DeviceFileDump. process() parses each Properties record's REG_ID, collects the records per ID in
 * arrival order, then passes the group to deviceProcess() once for every process type that
 * queuePrePostInvoke returns for that ID. deviceProcess() reads the temp table name and column
 * list from those details, writes the rows and flushes with the IGNORE option. Errors are printed
 * and end the current call.
 */
package com.calvodex.erp.server.queue;

import com.calvodex.erp.server.dbloaders.DeviceFileDump;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DeviceQueue extends AbstractQueue {

    @Override
    public void process(ArrayList dataList) {
        Hashtable registrationIDDataMAP = new Hashtable();
        try {
            Iterator iterator = dataList.iterator();
            while (iterator.hasNext()) {
                Properties props = (Properties) iterator.next();
                // parseLong's result autoboxes to Long, so keys match the (Long) cast in the
                // second loop; a missing or non-numeric REG_ID throws and the outer catch abandons
                // the whole batch. Example: records A(5), B(7), C(5) give {5=[A, C], 7=[B]}.
                ArrayList userList = (ArrayList) registrationIDDataMAP.get(Long.parseLong(props.getProperty("REG_ID")));
                if (userList == null) {
                    userList = new ArrayList();
                }
                userList.add(props);
                registrationIDDataMAP.put(Long.parseLong(props.getProperty("REG_ID")), userList);
            }

            Enumeration enumerate_registrationID_DataMAP = registrationIDDataMAP.keys();
            while (enumerate_registrationID_DataMAP.hasMoreElements()) {
                Long registrationID = (Long) enumerate_registrationID_DataMAP.nextElement();
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
                Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();
                while (enumerate_preInvokeInfo.hasMoreElements()) {
                    String key_processType = (String) enumerate_preInvokeInfo.nextElement();
                    Hashtable value_processDetails = (Hashtable) preInvokeInfo.get(key_processType);
                    // The group is not filtered by process type, so with two process types the
                    // same records are written twice.
                    deviceProcess((ArrayList) registrationIDDataMAP.get(registrationID), value_processDetails);
                }
                registrationIDDataMAP.remove(registrationID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void deviceProcess(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2, "DeviceQueue:process started count=" + list.size());
            // An empty group skips the dump, but both log lines still appear.
            if (list.size() != 0) {
                Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
                DeviceFileDump deviceFileDump = new DeviceFileDump((String) tempTableDetails.get("TableName"));
                deviceFileDump.writeData(list, (List) processDetails.get("Columns"));
                deviceFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);
            }
            EmpUtil.log(2, "DeviceQueue:process ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }




}
