package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datalisteners.DLListener;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a default class to get Group Members Gathering
 * It implements Task In built interface
 */
public class DistributionListMembershipGatheringTask implements Task{
    
    /**
     * This is a reference of Persistence
     */
    private Persistence persistence;
    
    /**
     * This is the reference of the schedule Id.
     */
    private Long scheduleID;
    
    /**
     * This is the reference of the task Id.
     */
    private Long taskID;
    
    /**
     * This is the reference of the task instance Id.
     */
    private Long taskInstanceID;
    
    /**
     * This is reference of Global Catalog Server.
     */
    private String globalCatalogServer;
    
    /**
     * This is the reference of Logger in gatheringlogger
     */
    private static Logger logger = Logger.getLogger("GatheringLogger");
    
/**
 * This constructor is to create the reference of persistence class.
 *
 * @throws Exception	It throws exceptions that are extended from Exception class.
 */
    public DistributionListMembershipGatheringTask() throws Exception{
        // Constructor Begin
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - Constructor Begin...");
        try {
            // Persistence is looked up once per instance. If the lookup fails, construction fails
            // and the task never runs.
            persistence = (Persistence)BeanUtil.lookup("Persistence");
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - Constructor End...");
    }

    
    /**
     * This method is called when the task is stopped; it only logs the stop.
     *
     * @throws TaskExecutionException	It throws exceptions that are extended from Exception class.
     */
    public void  stopTask() throws TaskExecutionException {
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - Stopped");
    }

    /**
     * This method is to get the string of Distribution List Membership Gathering Task.
     */
    public String tostring(){
        return new String("DistributionList Membership Gathering Task");
    }

    @Override
    public String toString() {
        return tostring();
    }
    
    /**
     * This method is to execute Distribution List Membership Gathering Task.
     *
     * @param taskContext	It is a set of parameters related to the task executed
     * @throws TaskExecutionException	It throws exceptions that are extended from Exception class.
     */
    public void  executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Execute Task Begin
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - executeTask Method Begin...");
        
        /**
        * In ScheduledDetails , this class is responsible for identifying the scheduleID whether it is waiting or running state.
        * If the call has same schedule Id waiting for us at that time RmoveIfWaiting Method will remove that schedule Id.
        */
        ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());
        scheduleID = taskContext.getScheduleID();
        taskID = taskContext.getTaskID();
        taskInstanceID = taskContext.getID();
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - The Schedule ID : "+scheduleID);
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - The Task ID     : "+taskID);
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - The Instance ID : "+taskInstanceID);
        
            try {
                //Start the Distribution List Membership Gathering.
                startDistributionListGathering();

            } catch (Exception e){
                e.printStackTrace();
                String message=e.getMessage();
                if(message==null){
		    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                    taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
                }
                else{
                    taskContext.setAuditStatusMessage(e.getMessage());
                }
                throw new TaskExecutionException(e.getMessage());
            }
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - executeTask Method End...");
    }
    
    /**
     * This method is to get the details of Distribution Group from the schedule. ands save the gathered result in database.
     *
     * @throws Exception	It throws exceptions that are extended from Exception class.
     */
    public void startDistributionListGathering() throws Exception{
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - startDistributionListGathering Method Begin...");
        Long orgID = null;
        Long credentialId =null;
        // Get Details of GC from Schedule.
        DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
        // With no ScheduleInfo row, orgID and credentialId stay null. globalCatalogServer is an
        // instance field, so it keeps any value from an earlier run of this instance.
        if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0)
        {
            Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
            if(scRow != null)
            {
               orgID = (Long) scRow.get("ORG_ID");
               credentialId = (Long) scRow.get("CREDENTIAL_ID");
               DataObject orgDataObject = persistence.get("Organizations",new Criteria(Column.getColumn("Organizations","ORG_ID"),scRow.get("ORG_ID"),QueryConstants.EQUAL));
               if(orgDataObject != null && orgDataObject.size("Organizations") > 0)
               {
                    Row orgRow = orgDataObject.getFirstRow("Organizations");
                    if(orgRow != null)
                    {
                        globalCatalogServer = (String)orgRow.get("GLOBAL_CATALOG");         
                    }
               }
            }
        }
        
        // credentialId is null here when the schedule row was missing.
        Properties domainCredentials = DefaultGatheringUtil.getDomainCredentials(credentialId);
        
        //Method For Gathering Distribution Group Members
        this.groupMembersGathering(orgID,domainCredentials,globalCatalogServer);
        
        //Insert or Update Last Collected Time
        Date today= new Date();
        Calendar cal = Calendar.getInstance();
        int offset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
        Timestamp currentTime =new Timestamp(today.getTime()-offset);
        currentTime.setNanos(0);

        
        CommonUtil.setTaskCollectedTime("Distribution List Membership", orgID, currentTime);
        
   
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - startDistributionListGathering Method End");
    }
    
    /**
     * This gathers distribution group membership for the organization matched by gc, then
     * refreshes member counts and member types. It throws the listener's error when the listener
     * reports one.
     */
    public void groupMembersGathering(Long orgId, Properties domainCredentials, String gc) throws Exception  //NO I18N
    {
        EmpUtil.emplog(2,"Starting Distribution Group Membership Gathering...");

        Persistence per=CommonUtil.getPersistence();
        Criteria c = new Criteria(Column.getColumn("Organizations", "GLOBAL_CATALOG"), gc, QueryConstants.EQUAL, false); //NO I18N
        if (orgId != null) {
            c = c.and(new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL)); //NO I18N
        }
        // This loads all Organizations rows and picks the one whose GLOBAL_CATALOG matches gc
        // (and whose ORG_ID matches orgId when one is given).
        Row orgRow = per.get("Organizations", (Criteria) null).getRow("Organizations", c);  //NO I18N

        // The orgId passed in is replaced by the matched row's ORG_ID, which equals it when one
        // was given.
        orgId=(Long) orgRow.get("ORG_ID"); //NO I18N

        String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);


        // This adds GC_DECIDER to the caller's own Properties object, not to a copy.
        domainCredentials.put("GC_DECIDER", isGcDecider);

        ObjectHandler.updateADObject("GROUPS", "sync", orgId.toString());  //NO I18N
        
        DLListener dlListener=new DLListener(gc, domainCredentials, orgId);

        // This polls every 100 ms with no timeout. An InterruptedException from the sleep
        // propagates and ends gathering.
        while(!dlListener.isCompleted()) {
            Thread.sleep(100);
        }
        if(dlListener.getError()!= null) {
            logger.log(Level.CONFIG, Thread.currentThread()+" Distribution List Membership Task - throwing error ");
            // The listener's error must be a ModuleException; any other type surfaces as a
            // ClassCastException instead.
            throw (ModuleException) dlListener.getError(); 
        }


        //Reset Member count in Groups
        groupMemberCountUpdate(orgId);
        // This runs after groupMemberCountUpdate, so GUIDs written by this step are not seen by
        // the counts just computed.
        populateMemberTable(orgId);
        
        EmpUtil.emplog(2,"Distribution Group Membership Gathering Completed...");
    }
    
    /**
     * This fills DIST_MEMBER_GUID and DIST_MEMBER_TYPE for member rows still typed "-1", matching
     * them by distinguished name.
     */
    public void populateMemberTable(Long orgId) {

        EmpUtil.emplog(2,"Starting Distribution Group Membership DB Post-processing...");

        try {
               String baseTable = "DistributionMembers"; //NO I18N
                    String groupByColumn = "DISTINGUISHED_NAME" ; //NO I18N
                    String userTable = "ADUsers"; //NO I18N
                    String pfTable = "PublicFolders"; //NO I18N
                    String contactTable = "Contacts"; //NO I18N
                    String groupTable = "DistributionGroups"; //NO I18N

                    // Only rows of this organization still typed "-1" are touched. Each update
                    // below retypes the rows it matches, so later updates no longer see them. A
                    // DISTINGUISHED_NAME found in both ADUsers and Contacts therefore ends up as
                    // "user". Rows with no match in any table stay "-1".
                    Criteria c1 = new Criteria(Column.getColumn(baseTable,"DIST_MEMBER_TYPE"),"-1",QueryConstants.EQUAL,false); //NO I18N
                    Criteria c2 = new Criteria(Column.getColumn(baseTable,"ORG_ID"),orgId,QueryConstants.EQUAL,false); //NO I18N
                    
                    Join userJoin = new Join(baseTable,userTable,new Criteria(Column.getColumn(baseTable,groupByColumn),Column.getColumn(userTable,groupByColumn),QueryConstants.EQUAL),Join.INNER_JOIN);
                    Join pfJoin = new Join(baseTable,pfTable,new Criteria(Column.getColumn(baseTable,groupByColumn),Column.getColumn(pfTable,groupByColumn),QueryConstants.EQUAL),Join.INNER_JOIN);
                    Join contactJoin = new Join(baseTable,contactTable,new Criteria(Column.getColumn(baseTable,groupByColumn),Column.getColumn(contactTable,groupByColumn),QueryConstants.EQUAL),Join.INNER_JOIN);
                    Join groupJoin = new Join(baseTable,groupTable,new Criteria(Column.getColumn(baseTable,groupByColumn),Column.getColumn(groupTable,groupByColumn),QueryConstants.EQUAL),Join.INNER_JOIN);
                    
                    UpdateQuery userQuery = new UpdateQueryImpl(baseTable);
                    userQuery.setCriteria(c1.and(c2));
                    userQuery.addJoin(userJoin);
                    userQuery.setUpdateColumn("DIST_MEMBER_GUID", new Column(userTable,"USER_GUID")); //NO I18N
                    userQuery.setUpdateColumn("DIST_MEMBER_TYPE","user"); //NO I18N
                    DataAccess.update(userQuery);
                    
                    UpdateQuery contactQuery = new UpdateQueryImpl(baseTable);
                    contactQuery.setCriteria(c1.and(c2));
                    contactQuery.addJoin(contactJoin);
                    contactQuery.setUpdateColumn("DIST_MEMBER_GUID", new Column(contactTable,"CONTACT_GUID")); //NO I18N
                    contactQuery.setUpdateColumn("DIST_MEMBER_TYPE","contact"); //NO I18N
                    DataAccess.update(contactQuery);
                    
                    UpdateQuery pfQuery = new UpdateQueryImpl(baseTable);
                    pfQuery.setCriteria(c1.and(c2));
                    pfQuery.addJoin(pfJoin);
                    pfQuery.setUpdateColumn("DIST_MEMBER_GUID", new Column(pfTable,"PUB_FOLDER_GUID")); //NO I18N
                    pfQuery.setUpdateColumn("DIST_MEMBER_TYPE","publicfolder"); //NO I18N
                    DataAccess.update(pfQuery);
                    
                    UpdateQuery groupQuery = new UpdateQueryImpl(baseTable);
                    groupQuery.setCriteria(c1.and(c2));
                    groupQuery.addJoin(groupJoin);
                    groupQuery.setUpdateColumn("DIST_MEMBER_GUID", new Column(groupTable,"DIST_GUID")); //NO I18N
                    groupQuery.setUpdateColumn("DIST_MEMBER_TYPE","group"); //NO I18N
                    DataAccess.update(groupQuery);
             
             EmpUtil.emplog(2,"Distribution Group Membership DB Post-processing Completed...");
                
        }
        catch(Exception e)
        {
            // Errors are printed and swallowed, so gathering still completes and the collected
            // time is still saved.
            e.printStackTrace();
        }
        
    }
    /**
     * This recomputes TOTAL_RECIPIENTS for every group of the organization from its non-deleted
     * member rows.
     */
    public void groupMemberCountUpdate(Long orgId){
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        EmpUtil.emplog(2,"Updating the member count for Distribution Groups");
        try
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            
            String groupTable= "DistributionGroups" ; //NO I18N
            String membersTable = "DistributionMembers"; //NO I18N
            String primaryCol = "DIST_GUID"; //NO I18N
            String targetCol ="TOTAL_RECIPIENTS"; //NO I18N
            List<Column> groupCol = new ArrayList<Column>();
            groupCol.add(Column.getColumn(groupTable,primaryCol));
            groupCol.add(Column.getColumn(groupTable,targetCol));
            
            UpdateQuery updateQuery= new UpdateQueryImpl(groupTable);
            updateQuery.setCriteria(new Criteria(Column.getColumn(groupTable,"ORG_ID"),orgId,QueryConstants.EQUAL,false)); //NO I18N
            // Every group of the organization is reset to 0 first. The DELETED filter below
            // applies to the joined member rows in the WHERE clause, so groups without non-deleted
            // members drop out of the select and keep this 0.
            updateQuery.setUpdateColumn(targetCol,0);
            CommonUtil.getPersistenceLite().update(updateQuery);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(groupTable));
            selectQuery.addSelectColumn(Column.getColumn(groupTable,primaryCol));
            selectQuery.addSelectColumn(Column.getColumn(groupTable,targetCol));
            Column column = new Column(membersTable,"DIST_MEMBER_GUID"); //NO I18N
            // COUNT on DIST_MEMBER_GUID counts only non-null GUIDs.
            Column countCol  = column.count();
            countCol.setColumnAlias("MEM_COUNT");
            selectQuery.addSelectColumn(countCol);
            Join join = new Join(groupTable, membersTable, new Criteria(Column.getColumn(groupTable, primaryCol), Column.getColumn(membersTable, primaryCol), QueryConstants.EQUAL), Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn(groupTable, "ORG_ID"), orgId, QueryConstants.EQUAL); // NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn(membersTable, "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL)); // NO I18N
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(new GroupByClause(groupCol));
            
            // This counts the grouped rows, one per group with at least one non-deleted member;
            // the result bounds the paging loop.
            rs = statement.executeQuery("SELECT COUNT(*) AS GROUP_COUNT FROM (" + relationalAPI.getSelectSQL(selectQuery) + ") grouped;"); //NO I18N
            int count = 0;
            if(rs.next()){
                count = rs.getInt(1);
            }
            logger.log(Level.INFO, "Groups update count: " + count); //NO I18N
            int i=1;
            // A fixed order on DIST_GUID keeps the pages from overlapping or skipping groups
            // between windows.
            selectQuery.addSortColumn(new SortColumn(groupTable, primaryCol, true));
            // Update the counts in pages of 1000 groups
            Range range = new Range(i, 1000);
            // The range starts at row 1 and takes 1000 rows. With count 2500 the windows start at
            // 1, 1001 and 2001; then i becomes 3001 and the loop stops. With count 0 the do-while
            // still runs once over an empty page.
            selectQuery.setRange(range);
            do{
                    // This uses the UPDATE ... FROM form accepted by PostgreSQL. The quoted
                    // MEM_COUNT matches the alias set on the count column above.
                    String query="UPDATE DistributionGroups SET TOTAL_RECIPIENTS =  DISTMEMB.\"MEM_COUNT\" from ("+ relationalAPI.getSelectSQL(selectQuery) +") DISTMEMB WHERE DistributionGroups.dist_guid = DISTMEMB.dist_guid;";
                    logger.log(Level.FINE, "Query: " + query); //NO I18N
                    statement.execute(query) ;
                    i += 1000;
                    range = new Range(i, 1000);
                    selectQuery.setRange(range);
            } while(i <= count);
        }
        catch(Exception e){
            // Failures are logged and rethrown, so the task reports a failure when the counts
            // may be left at the 0 written by the reset above.
            logger.log(Level.SEVERE,"Distribution Group Member Count Update error : " + e);
            throw new RuntimeException(e);
        }
        finally
        {
            // This closes the result set, statement and connection on every path, including when a
            // step above threw.
            DBUtil.safeClose(rs, statement, connection);
        }
    }
}
