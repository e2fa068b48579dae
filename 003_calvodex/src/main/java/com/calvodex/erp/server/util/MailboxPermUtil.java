/*
 * Helpers for collecting mailbox permissions: native entry points that run shell scripts, loading
 * of the library that provides them, and database reads and writes for mailboxes, permissions,
 * rights, organizations and servers. loadManagedDLL must run before either native method is
 * called, because both are bound from the library it loads. getPermissionStringList turns each
 * known access right into a MailboxPermission row with a generated id and returns the row values
 * as comma-separated strings. The other methods are stateless lookups and string helpers.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class MailboxPermUtil
{
        public MailboxPermUtil() {

        }
        
       /**
        * Calling a native method before a library that defines it has been loaded throws
        * UnsatisfiedLinkError.
        */
       public  static native String executeShellCommand(String HeadMessage, String domainUserName, String domainpwd,  String ConnectionURI, String endMessage,
                                            String PSVersion, boolean noprefix, String powershellScript);
        
        public  static native String executeShellCommands(String[] scriptBlockArr, String[] DomainArr, PowerShellNativeListener psNativeListener, String ConnectionURI, String domainUserName, String domainPWD, String HeaderString, String endString, boolean noprofile);

        /**
         * Chooses one of two libraries by parsing the os.version property as a float: 6.2 or
         * higher loads MailboxPermWin8, anything lower loads MailboxPermUtil. A version string
         * that is not a plain number throws NumberFormatException, which is printed, and no
         * library is loaded.
         */
        public static void loadManagedDLL(){
             try {

                            Float isWin8orLater = new Float((String)System.getProperties().get("os.version"));
                            EmpUtil.log(2, "MailboxPermUtil System Version: "+isWin8orLater);

                            if(isWin8orLater>=6.2F){
                                EmpUtil.log(2, "Loading ManagedWin8 dll");
                                System.loadLibrary("MailboxPermWin8");
                            }
                            else{
                                EmpUtil.log(2, "Loading Managed dll");
                                System.loadLibrary("MailboxPermUtil");
                            }

                            EmpUtil.log(2, "Managed dll loaded");
                } catch (Exception e) {
                            e.printStackTrace();
                }
        }


        /**
         * Selects Mailbox rows for one gathering server, filtered on SERVER_ID, DELETED and
         * MANAGED. Each row holds MAILBOX_ID plus every requested column; columnList must contain
         * column-name strings.
         */
        public static DataObject  getMailboxProperties(ArrayList columnList, Long gatheringServerID) throws Exception{
            SelectQuery sq  = new SelectQueryImpl(Table.getTable("Mailbox"));
            Criteria crit = new Criteria(new Column("Mailbox","SERVER_ID"), gatheringServerID, 0);
             crit = crit.and(new Criteria(new Column("Mailbox","DELETED"), 0, 0));
             crit = crit.and(new Criteria(new Column("Mailbox","MANAGED"), true, 0));

            sq.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_ID"));
            for(int i=0; i<columnList.size(); i++){
                  sq.addSelectColumn(Column.getColumn("Mailbox",(String)columnList.get(i)));
                }
            sq.setCriteria(crit);
            DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
            return mailboxObj;
        }

         /**
          * Returns GLOBAL_CATALOG from the first matching organization row, or an empty string if
          * there is none. A row whose column is null gives null.
          */
         public static String getGlobalCatalogServer(Long orgID) throws Exception{

                String globalCatalogServer = "";

                DataObject orgDataObject = CommonUtil.getPersistence().get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, 0));

                    if (orgDataObject != null && orgDataObject.size("Organizations") > 0) {
                        Row orgRow = orgDataObject.getFirstRow("Organizations");
                        if(orgRow != null){

                            globalCatalogServer = (String)orgRow.get("GLOBAL_CATALOG");
                        }
                    }

                return globalCatalogServer;

         }

         /**
          * Returns the primary column of the last matching row iterated. With no match it returns
          * 0, which getPermissionStringList treats as not found.
          */
         public static Long getPrimaryID(String tableName,String primaryColumnName, String keyColumnName, String key) throws Exception{

                 Long primaryID = 0L;
                    DataObject dataObject = DataAccess.get(tableName, new Criteria(new Column(tableName,keyColumnName), key, 0));
                    Iterator it = dataObject.getRows(tableName);

                    while(it.hasNext())
                    {
                        Row r = (Row)it.next();
                     primaryID =(Long) r.get(primaryColumnName);
                    }
            return primaryID;
         }



         /**
          * "True" or "Deny" in any case maps to 1 and every other value to 0; a null argument
          * throws NullPointerException.
          */
         public static Long getBooleanID(String bool){

             Long booleanID =0L;
             if(bool.equalsIgnoreCase("True")|| bool.equalsIgnoreCase("Deny")){
                 booleanID = 1L;
                }else{

                     booleanID = 0L;
                }

             return booleanID;
         }

         public static String escapeDN(String string) {
        String ESCAPE_CHARACTERS[] = {"/"};
        return CommonUtil.escapeString(string, ESCAPE_CHARACTERS);
    }

        /**
         * Each known right gets its own DataObject and row; names not found in MailboxRights are
         * skipped, so the list may be shorter than accessRights.
         */
        public static ArrayList getPermissionStringList(String[] accessRights, Long mailboxId, String domain, String user, Long isInheritId, Long denyId, Long serverId, Long orgId) throws Exception{

          ArrayList dbStringList = new ArrayList();

          for(int k=0; k<accessRights.length; k++){

                DataObject obj = CommonUtil.getPersistence().constructDataObject();
                //MailboxRights Table Check
                Long rightsId = getPrimaryID("MailboxRights", "RIGHTS_ID", "RIGHTS", accessRights[k].trim());

                if(rightsId != 0L){
                        //Insert data into DataObject
                        Row r = new Row("MailboxPermission");
                        r.set("MAILBOX_ID", mailboxId);
                        r.set("DOMAIN_NAME", domain);
                        r.set("USER_MAILBOXPERMISSION", user);
                        r.set("RIGHTS_ID", rightsId);
                        r.set("IS_INHERITED", isInheritId);
                        r.set("DENY", denyId);
                        r.set("SERVER_ID", serverId);
                        r.set("ORG_ID", orgId);
                        obj.addRow(r);
                        // Fills in PERM_ID on r, which the string below reads as its first field.
                        DataAccess.fillGeneratedValues(obj);

                        //Build a comma-separated string of the row values
                         String dbString = r.get("PERM_ID")+","+ mailboxId+","+ domain+","+ user+","+ rightsId+","+ isInheritId+","+ denyId+","+orgId+","+  serverId;
                         // The field order ends with orgId then serverId, the reverse of the order
                         // the row was set in; anything that reads these strings depends on this
                         // order.
                         dbStringList.add(dbString);

                     }

               }

             return dbStringList;
          }

       /**
        * Replaces every "/", "?", "*" and "|" with "_", so "a/b*c" becomes "a_b_c"; the contains
        * check only skips replaces that would change nothing.
        */
       public static String specialCharactersHandler(String string) {
        String specialChars[] = {"/", "?", "*", "|"};
        String escapedString = string;
        for (String s : specialChars) {
            if (escapedString.contains(s)) {
                escapedString = escapedString.replace(s, "_");
            }
        }
        return escapedString;
    }

     /*
    * Method to delete entries from the table before a collect for the selected gathering servers
    */
    public static synchronized void deleteMailboxPermission(Long serverId) throws Exception {
        Connection connection = null;
        Statement statement = null;
        try {
            // The method is synchronized on the class, so two deletes never run at once in this
            // JVM. The statement and connection are closed in finally even when the delete fails,
            // and the exception is rethrown to the caller.
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            String query = "delete from MailboxPermission where SERVER_ID=" + serverId;
            statement.executeUpdate(query);
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            DBUtil.safeClose(statement, connection);
        }
    }

    /**
     * True when at least one undeleted Servers row matches "15." on SERVER_VERSION in the query;
     * it returns a flag, not a version.
     */
    public static boolean getExchangeVersion(){
        int count = 0;
        Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", 10);
        c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
         count = CommonUtil.getCount("Servers", c);

         return (count > 0) ? true : false;
    }

     public static String checkEMCorRemoteShell(Long orgId) throws Exception{
         String exType = "EMC";
        //Count servers of this org on version 15., or any server on version 14.
        Criteria crit = new Criteria(new Column("Servers","ORG_ID"), orgId, 0);
         crit = crit.and( new Criteria(new Column("Servers","SERVER_VERSION"), "15.", 10));
         crit = crit.or( new Criteria(new Column("Servers","SERVER_VERSION"), "14.", 10));
         int count = CommonUtil.getCount("Servers", crit);
         Float powerShellVersion = PowerShellUtil.getPowerShellVersion();

         // Both tests must pass, and the version test is strict: a count of 3 with version 2.0
         // still gives "EMC".
         if((count>0) &&  powerShellVersion>2.0){
             exType = "RemotePowerShell";
         }

        return exType;

     }
}
