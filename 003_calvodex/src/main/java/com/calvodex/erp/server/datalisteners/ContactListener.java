/*
 * Gathers mail-enabled contacts through a native call on its own thread and streams each one into
 * a QueueFactory registration for the "Contact" queue. The constructor stores its settings and
 * starts the thread at once. The run method registers, sends the table layout from
 * getPreInvokeDetails and runs the native collection, which hands each result back through
 * updateData. It then polls until the queue reports completion before post-invoking and
 * deregistering. Other threads watch isCompleted, which is set on success and on every caught
 * failure. The GC_DECIDER credential picks between one call against the given server and one call
 * per configured domain of this organisation.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.Contact;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ContactListener extends Thread implements NativeListener{
    /**
     * Assigned only inside run. updateData depends on the native callbacks arriving after
     * registration, and run makes the native call only after registering.
     */
    private Long registrationID;
    private Long orgId;
    private QueueFactory qf = null;
    private String gc = null;
    private Properties domainCredentials = null;
    /**
     * Volatile because this thread writes it while pollers on other threads read it.
     */
    private volatile boolean isCompleted = false;
    /**
     * Overwritten in the constructor by the GC_DECIDER credential. Only the value "true", in any
     * letter case, selects server-based collection.
     */
    private String isGcDecider = "true";

    private native void getMailEnabledContacts(String gc,Properties domainCredentials,NativeListener listener,NativeException ne);

    public ContactListener(String gc,Properties domainCredentials,long orgID) {
        this.qf = QueueFactory.getInstance();
        this.gc = gc;
        this.orgId = orgID;
        this.domainCredentials = domainCredentials;
        isGcDecider = (String)domainCredentials.get("GC_DECIDER");
        // Starting the thread here means run may begin before the constructor returns. Every field
        // it uses is assigned above, and Thread.start makes those writes visible to the new
        // thread.
        this.start();
    }

    /**
     * Callback the native collector uses for each contact. It stamps the organisation and the
     * current registration onto the contact before queueing it, so rows land under this org and
     * this run.
     */
    public void updateData(Object data){
        Contact ct = (Contact)data;
        ct.setOrgID(orgId);
        ct.setRegistrationID(registrationID);
        qf.updateData(registrationID,ct);
    }

    public boolean isCompleted(){
        return  isCompleted;
    }
    
    public Hashtable getPreInvokeDetails(){
        Hashtable retVal = new Hashtable();
        Hashtable contactPreInvokeDetails = new Hashtable();

        Hashtable tempTableDetails = new Hashtable();
        // The suffix is the numeric sum of the current millis and a random integer, not a
        // concatenation. For example, 1000 + 7 gives Contacts_temp_1007.
        tempTableDetails.put("TableName","Contacts_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey",new String[]{"CONTACT_GUID"});
        contactPreInvokeDetails.put("TempTableDetails",tempTableDetails);

        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName","Contacts");

        // Gives the queue's delete handler the target table, its TIMESTAMP column, this org id and
        // a time that is captured once, when the layout is built.
        Hashtable deleteHandler = new Hashtable();
        deleteHandler.put("DeleteHandlerType","UpdateDeleteField");
        deleteHandler.put("TableName","Contacts");
        deleteHandler.put("TimeFieldName","TIMESTAMP");
        deleteHandler.put("CurrentDateTime",TimeUtil.getCurrentDateTime());
        deleteHandler.put("OrgID",orgId);

        targetTableDetails.put("DeleteHandler",deleteHandler);

        contactPreInvokeDetails.put("TargetTableDetails",targetTableDetails);
        contactPreInvokeDetails.put("UpdateQueryCriteriaField",new String[] {"CONTACT_GUID"});
        contactPreInvokeDetails.put("InsertOrUpdate",true);

        // CONTACT_GUID is both the temp-table key and the field used to match updates in Contacts.
        String[] contact_columns = {"CONTACT_GUID","CONTACT_DISPLAY_NAME","CONTACT_EMAIL", "TARGET_ADDRESS", "LEGACY_EXCHANGE_DN", "DOMAIN_ID", "DELETED", "TIMESTAMP", "ORG_ID"};
        contactPreInvokeDetails.put("Columns",Arrays.asList(contact_columns));
        retVal.put("Contacts",contactPreInvokeDetails);
        return  retVal;
    }

    public void run(){
        try{
            registrationID = qf.registerForUpdation("Contact");
            EmpUtil.log(2,"ContactListener:run Contact Queue Registered: Reg ID "+registrationID);

            qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
            getMailEnabledContacts();

            // Waits in 100 ms steps for the queue to finish what updateData pushed. An interrupted
            // sleep is printed and the wait goes on.
            while(!qf.isCompleted(registrationID))
            {
                try{
                    Thread.sleep(100);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            qf.queuePostInvoke(registrationID);
            qf.deRegister(registrationID);
            isCompleted = true;
            EmpUtil.log(2,"ContactListener:run Ends");

        }catch (NativeException ne){
            qf.queuePostInvoke(registrationID,true);
            qf.deRegister(registrationID);isCompleted = true;
            ne.printStackTrace();
        }catch (Exception e){
            // Registration itself may be what failed, leaving the ID null, so cleanup is skipped
            // in that case.
            if(registrationID != null){
                qf.queuePostInvoke(registrationID,true);
                qf.deRegister(registrationID);
            }
            isCompleted = true;
            e.printStackTrace();
        }
    }

    public void getMailEnabledContacts() throws Exception{
        NativeException ne = new NativeException();
        String severity = null;
        if(isGcDecider.equalsIgnoreCase("true")){
        EmpUtil.log(2,"ContactListener:run Contact GCBased Collection");
        getMailEnabledContacts(gc,domainCredentials,this,ne);
        }else{
        EmpUtil.log(2,"ContactListener:run Contact Domain Based Collection");    
        DataObject domainList = DomainUtil.getConfiguredDomain();
        // Only domains of this org are walked. Each domain gets its own controller name, and a
        // domain without one is logged and skipped.
        Criteria c = new Criteria(Column.getColumn("Domains","ORG_ID"),orgId,0);
        Iterator iterator = domainList.getRows("Domains",c);
        while(iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    gc = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
                    if(gc == null){
                        EmpUtil.log(2,"ContactListener:Domain Based Collection Error - valid DC not found : "+r.get("DOMAIN_ID"));
                        continue;
                    }
                    getMailEnabledContacts(gc,domainCredentials,this,ne);
                    severity = ne.getSeverityLevel("ContactGathering");
                    // A severe error for one domain is logged and the holder is replaced.
                    // Collection then goes on with the next domain, and that error never reaches
                    // the final check below.
                    if(severity!=null && severity.equals("SEVERE")){
                        EmpUtil.log(2,"ContactListener:Domain Based Collection Error - "+r.get("DOMAIN_ID")+":"+ne);
                        ne = new NativeException();
                    }
                }
        }
        // In server-based mode this is the only check. A severe ContactGathering error is thrown
        // to run, which takes its NativeException path.
        severity = ne.getSeverityLevel("ContactGathering");
        if(severity!=null && severity.equals("SEVERE"))
        {
            throw ne;
        }
    }

    public String getDependencyType(){
        return  null;
    }

}
