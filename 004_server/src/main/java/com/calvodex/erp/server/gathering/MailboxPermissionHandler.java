/*
 * Turns mailbox permission data into lists of database strings built by MailboxPermUtil. The data
 * comes from PowerShell result lists, EMS executable text, Exchange 2003 ESM property lists or
 * default AD gathering. Along the way it writes joined send-as and public-delegate values back to
 * mailbox rows. Trustee SIDs are resolved through the UserSIDCache and GroupSIDCache entries of
 * the shared CacheManager and through the Domains table. A NetBIOS domain plus account name
 * becomes a "user@DNS-domain" address. Helpers at the end build id and DN lookup tables for
 * mailboxes and distribution groups, and populateMailboxPermission expects the map built by
 * poulateIdVsIdentity.
 */
package com.calvodex.erp.server.gathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.powershell.PowerShellFileParser;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxPermissionHandler {
  /**
   * Shared cache read by convertsIdToDomainName and convertsIdToName to map lowercase SIDs to
   * domain ids and names.
   */
  private static CacheManager cm     = CacheManager.getInstance();
  private static Logger logger = Logger.getLogger("GatheringLogger");

/**
 * This method is used to collect the sendAs permission from powershell or EMS exe output
 * @param result powershell result list or EMS exe output
 * @param mailboxId
 * @param tableName
 * @param columnName
 * @param orgId
 * @param dataFrom
 * @return
 * @throws Exception
 */
  public static ArrayList populateSendAsProperty(Object result, String mailboxId, String tableName, String columnName, Long orgId, String dataFrom) throws Exception  {
    // Only the "powershell" and "emsexe" sources are handled. Any other source falls through and
    // returns null without updating anything.
    if(dataFrom.equalsIgnoreCase("powershell") || dataFrom.equalsIgnoreCase("emsexe") ){
      String keys[] = {"User"};
      List<Map<String, String>> propertyList= null;
      if(dataFrom.equalsIgnoreCase("emsexe")){
        // EMS executable output arrives as raw text and is parsed into maps keyed by "User", with
        // records split on newlines. A PowerShell result is already a list of such maps.
        propertyList= PowerShellFileParser.parsePowerShellString(result.toString(), keys, "\n");
      }else{
        propertyList = (List<Map<String, String>>)result;
      }
      String sendAs = "";
      for(int pos =0; pos<propertyList.size(); pos++) {
        String resultUser = propertyList.get(pos).get("User");
        // The mailbox's own SELF entry is skipped.
        if(!resultUser.equals("NT AUTHORITY\\SELF")) {
          // A value such as "CORP\ann" splits into domain and account. Entries without exactly one
          // backslash produce two parts only when well formed, and any other shape is ignored.
          String[] userDetails = resultUser.split("\\\\");
          if(userDetails.length == 2){
            String mailbox = "";
            String domain = userDetails[0];
            String mbx = userDetails[1];

            Criteria domainCrit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
            DataObject domainDataObject = DataAccess.get("Domains", domainCrit);
            Row domainRow = domainDataObject.containsTable("Domains") ? domainDataObject.getFirstRow("Domains") : null;
            if(domainRow != null && domainRow.get("DOMAIN_ID") != null) {
              domain = "@"+ domainRow.get("DOMAIN_NAME");
              mailbox = mbx +domain;
            }
             // Addresses are joined with ";". When the domain row was not found, mailbox is still
             // "" and that empty value is appended as well.
             if(!sendAs.equals("")){
               sendAs = sendAs + ";" + mailbox;
             }else{
               sendAs = mailbox ;
             }
          }
        }
      }
     // Stores the joined string in the given table and column for this mailbox id and returns what
     // MailboxPermUtil produces.
     return   MailboxPermUtil.updateSendAsProperty(tableName, columnName, sendAs, mailboxId+"");
    }
    return null;
  }

  /**
   * Used to create identity vs id of all mailboxes.
   * @param gatheringServerID
   * @return
   * @throws Exception
   */

  public static HashMap<String , Long> poulateIdVsIdentity(Long gatheringServerID) throws Exception{
    // Maps each mailbox CANONICAL_NAME to its MAILBOX_ID. populateMailboxPermission uses this map
    // to match the Identity field of each permission entry.
    HashMap<String , Long> MailboxIdentityVsId = new HashMap<String , Long>();
    Hashtable<String, String[]> mailboxPermissionData = new Hashtable<String, String[]>();
    DataObject dataObject = null;
    int i=0;
    ArrayList columnList = new ArrayList();
    columnList.add("CANONICAL_NAME");
    DataObject mailboxDO = MailboxPermUtil.getMailboxProperties(columnList, gatheringServerID);
    int doSize = mailboxDO.size("Mailbox");
    // When the server has no mailbox rows, the empty map is returned.
    if(doSize <= 0){
      return MailboxIdentityVsId ;
    }
    Iterator<Row> itr = mailboxDO.getRows("Mailbox");
    while(itr.hasNext()){
      Row row = itr.next();
      // A later row with the same canonical name overwrites an earlier one.
      MailboxIdentityVsId.put(row.get("CANONICAL_NAME").toString() , (Long)row.get("MAILBOX_ID"));
    }
    return MailboxIdentityVsId;
  }


  /**
   * This method is used to collect the permission for each exchange mailbox from powershell or EMS exe output,
   * or from the ESM call for exch2003.
   * @param result
   * @param mailboxId
   * @param serverId
   * @param orgId
   * @param dataFrom
   * @param mailboxIdentityVsId
   * @return
   * @throws Exception
   */

  public static ArrayList populateMailboxPermission(Object result, Long mailboxId, Long serverId, Long orgId, String dataFrom, HashMap<String , Long> mailboxIdentityVsId) throws Exception  {
    // "Esm" data is routed to the Exchange 2003 path, and any other source returns null.
    if(dataFrom.equalsIgnoreCase("powershell") || dataFrom.equalsIgnoreCase("emsexe") ){
      String keys[] = {"User", "AccessRights", "IsInherited", "Deny", "Identity"};
      List<Map<String, String>> permissionList = null;
      ArrayList dbStringList = new ArrayList();
      Long boolId = 0L;
      Long is_inherit_ID = 0L;
      Long deny_ID  = 0L;
      if(dataFrom.equalsIgnoreCase("emsexe")){
        // EMS text is parsed into maps with the five keys listed above, one record per
        // newline-separated block.
        permissionList = PowerShellFileParser.parsePowerShellString(result.toString(), keys, "\n");
      }else{
        permissionList = (List<Map<String, String>>)result;
      }
      for(int j=0; j<permissionList.size(); j++) {
        Map permissionMap=  permissionList.get(j);
        // Entries whose Identity is not a known mailbox are dropped. The mailboxId parameter is
        // replaced per entry by the id found in the map.
        if(mailboxIdentityVsId.containsKey((String)permissionMap.get("Identity"))){
          is_inherit_ID  = MailboxPermUtil.getBooleanID((String)permissionMap.get("IsInherited"));
          deny_ID = MailboxPermUtil.getBooleanID((String)permissionMap.get("Deny"));
          mailboxId = mailboxIdentityVsId.get((String)permissionMap.get("Identity"));
          String user = (String) permissionMap.get("User");
          String domain = "-";
          // The user is split at the first backslash only when one appears after position 0.
          // Otherwise the domain stays "-" and the whole value is the user.
          int index = user.indexOf("\\");
          if(index > 0)
          {
            domain = user.substring(0, index);
            user = user.substring(index+1,user.length());
          }
          String rights = (String)permissionMap.get("AccessRights");
          // The braces are blanked, so "{SendAs, FullAccess}" becomes " SendAs, FullAccess " and
          // splits into " SendAs" and " FullAccess ". The surrounding spaces are not trimmed here.
          rights = rights.replace('{', ' ');
          rights = rights.replace('}', ' ');
          String[] accessRights =  null;
          accessRights = rights.split(",");
          // MailboxPermUtil expands the rights array into database strings, which are appended to
          // one list for all entries.
          dbStringList.addAll(MailboxPermUtil.getPermissionStringList(accessRights, mailboxId, domain, user, is_inherit_ID, deny_ID, serverId , orgId));
        }
      }
      return dbStringList;
    }else if(dataFrom.equalsIgnoreCase("Esm")){
      return populateMailboxPermissionFor2003Server( (ArrayList)result,mailboxId , serverId, orgId,dataFrom);
    }
    return null;
  }

/**
 * This method is used to collect the permissions for each exchange mailbox exchange 2003 server
 * @param result
 * @param mailboxId
 * @param serverId
 * @param orgId
 * @param dataFrom
 * @return
 * @throws Exception
 */

  public static ArrayList populateMailboxPermissionFor2003Server(ArrayList result, Long mailboxId,Long serverId, Long orgId, String dataFrom) throws Exception {
    Properties props=null;
    String accessrights[] = null;
    String dn = "";
    String domainuserName = "";
    String domainName = "";
    String userName = "";
    String password = "";
    String gatherStatus = "";
    ArrayList dbStringList = new ArrayList();
    Long boolId = 0L;
    Long is_inherit_ID=0L;
    Long deny_ID=0L;
    // Each element of result must be a Properties map with "trustee", "isInherit", "aceType" and
    // "permission" entries. All entries are attributed to the single mailboxId given.
    for(int i=0; i<result.size(); i++)
    {
      props = (Properties)result.get(i);
      domainuserName  = (String)props.get("trustee");
      int index = domainuserName.indexOf("\\");
      if(index > 0)
      {
        domainName = domainuserName.substring(0,index).trim();
        userName = domainuserName.substring(index+1,domainuserName.length()).trim();
      }else{
          domainName = "-";
          userName = domainuserName.trim();
      }
      is_inherit_ID  = MailboxPermUtil.getBooleanID((String)props.get("isInherit"));
      // The aceType value serves as the deny flag for the permission strings.
      deny_ID = MailboxPermUtil.getBooleanID((String)props.get("aceType"));
      String temp = (String)props.get("permission");
      // Rights are separated by carets, so "Read^Delete" gives two rights.
      accessrights = temp.split("\\^");
      // An empty permission string is skipped. Otherwise splitting it would yield one empty right.
      if(temp.length()>0)
      {
        dbStringList.addAll(MailboxPermUtil.getPermissionStringList(accessrights, mailboxId, domainName, userName, is_inherit_ID, deny_ID,serverId , orgId));
      }
    }
    return dbStringList;
  }
/**
 * This method is used to collect mailbox permissions from ad using default gathering.
 * @param mu
 * @param orgId
 * @param mailboxDo
 * @param adUsersDo
 * @param distgroupDo
 * @param domainDataObject
 * @param credential
 * @param gc
 * @return
 * @throws Exception
 */
public static ArrayList<String> populateMailboxUserRights(MailboxUserPermission mu, Long orgId, DataObject mailboxDo, DataObject adUsersDo, DataObject distgroupDo, DataObject domainDataObject, Properties credential, String gc) throws Exception
{
  String sendAs = mu.getSendAs();
  String fullAccess = mu.getFullAccess();
  String distinguishedName = mu.getDistinguishedName();
  List<String> publicDelegates = mu.getPublicDelegates();
  ArrayList<String> dbStringList = new ArrayList<String>();
  Long mailboxId = 0L;
  Long serverId = 0L;
  try
  {
    // The mailbox is found by DN in the supplied mailboxDo. When the lookup fails or finds no row,
    // mailboxId stays 0, nothing below runs and an empty list is returned.
    Row row = mailboxDo.getRow("Mailbox",new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), distinguishedName, QueryConstants.EQUAL));
    if(row !=null)
    {
      mailboxId = (Long)row.get("MAILBOX_ID");
      serverId =  (Long)row.get("SERVER_ID");
      EmpUtil.log(1,"MAILBOX_ID = "+mailboxId+ " serverId = "+serverId );
    }
  }
  catch(Exception e)
  {
    e.printStackTrace();
  }
  if(mailboxId != 0)
  {
    // A non-empty delegate list yields SendOnBehalf entries and a PUBLIC_DELEGATES value. An empty
    // list clears that column with null, and a null list leaves it untouched.
    if(publicDelegates != null && publicDelegates.size() > 0)
    {
      String sendOnBehalf[] = publicDelegates.toArray(new String[publicDelegates.size()]);
      dbStringList.addAll(populatesendOnBehalfPermission(sendOnBehalf, mailboxId, serverId, orgId, adUsersDo,distgroupDo,domainDataObject));
      ArrayList ltemp=(ArrayList)publicDelegates;
      String delegate=new String();
      if(!ltemp.isEmpty())
      {
        String []dels=(String[])ltemp.toArray(new String[ltemp.size()]);
        // The delegate DNs are trimmed and joined with ";", so [" a ", "b"] becomes "a;b".
        for(int i=0;i<dels.length;i++)
        {
          delegate=delegate.concat(dels[i].trim());
          if(i!=dels.length-1)
          {
            delegate=delegate.concat(";");
          }
        }
      }
      MailboxPermUtil.updateSendAsProperties(mailboxDo, delegate , mailboxId+"", "PUBLIC_DELEGATES");
    } else  if(publicDelegates != null) {
      MailboxPermUtil.updateSendAsProperties(mailboxDo, null , mailboxId+"", "PUBLIC_DELEGATES");
    }
    // A send-as value of "-1" clears SEND_AS. Any other non-null value is parsed and stored by
    // populatePermission.
    if(sendAs!= null && !sendAs.equalsIgnoreCase("-1"))
    {
      dbStringList.addAll(populatePermission(sendAs, mailboxId, serverId, orgId, "sendAs",domainDataObject,mailboxDo,credential, gc));
    }
    else if(sendAs != null && sendAs.equalsIgnoreCase("-1")){
        MailboxPermUtil.updateSendAsProperties(mailboxDo, null , mailboxId+"", "SEND_AS");
    }
    // For full access, a null value or "-1" is skipped, and no column is cleared in either case.
    if(fullAccess!= null && !fullAccess.equalsIgnoreCase("-1"))
    {
      dbStringList.addAll(populatePermission(fullAccess, mailboxId, serverId, orgId, "FullAccess",domainDataObject,mailboxDo, credential, gc));
    }
  }
  return dbStringList;
}

/**
 * This method is used to insert the sendOnBehalf values for users in the particular mailbox
 * @param sendOnBehalf
 * @param mailboxId
 * @param serverId
 * @param orgId
 * @param adUsersDo
 * @param distgroupDo
 * @param domainDataObject
 * @return
 * @throws Exception
 */
private static ArrayList populatesendOnBehalfPermission( String[] sendOnBehalf,Long mailboxId,  Long serverId, Long orgId, DataObject adUsersDo, DataObject distgroupDo, DataObject domainDataObject) throws Exception
{

  ArrayList dbStringList = new ArrayList();
  String accessRights[] = {"SendOnBehalf"};
      for(int k=0; k<sendOnBehalf.length; k++)
      {
        // Defaults are used when no directory match is found. The user becomes the DN with commas
        // turned into slashes ("CN=Ann,OU=X" gives "CN=Ann/OU=X"), and the domain becomes "-".
        String dn = sendOnBehalf[k].trim();
        String user = dn.replaceAll(",","/");
        String domain = "-";
        try {
            // ADUsers is checked first and DistributionGroups second. If there is no group row,
            // the failed read is caught and the defaults are kept.
            Row row = adUsersDo.getRow("ADUsers",new Criteria(Column.getColumn("ADUsers", "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL));
            if(row != null)
            {
              user = (String)row.get("NAME");
              domain = (String)row.get("DOMAIN_NETBIOS_NAME");
            }
            else
            {
              try
              {
                Row row1 = distgroupDo.getRow("DistributionGroups",new Criteria(Column.getColumn("DistributionGroups", "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL));
                user = (String)row1.get("COMMON_NAME");
                Long domainId = (Long)row1.get("DOMAIN_ID");
                try {
                    // If the group's domain row is missing, the user has already been replaced by
                    // the group's common name but the domain stays "-".
                    Row domainRow = domainDataObject.getRow("Domains",new Criteria(Column.getColumn("Domains", "DOMAIN_ID"),domainId, QueryConstants.EQUAL));
                    domain = (String)domainRow.get("DOMAIN_NETBIOS_NAME");
                  }
                  catch(Exception exec1)
                  {
                    exec1.printStackTrace();
                  }
              }
              catch(Exception e1)
              {
                e1.printStackTrace();
              }
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
          // Every delegate yields SendOnBehalf entries with inherit and deny ids of 0, whether or
          // not it was resolved.
          dbStringList.addAll(MailboxPermUtil.getAdPermissionStringList(accessRights, mailboxId, domain, user, 0L, 0L, serverId, orgId));
      }
      return dbStringList;
}

/**
 * This method is used to collect the SendAs, FullAccess permission from the given permission string
 * @param result permission string
 * @param mailboxId
 * @param serverId
 * @param orgId
 * @param rights
 * @param domainDataObject
 * @param mailboxobj
 * @param credential
 * @param gc
 * @return
 * @throws Exception
 */
public static ArrayList populatePermission(String result, Long mailboxId, Long serverId , Long orgId, String rights,DataObject domainDataObject, DataObject mailboxobj , Properties credential, String gc) throws Exception
{
    String keys[] = {"User", "IsInherited", "Deny"};
    String sendAs = "";
    // The permission string is parsed by PowerShellFileParser with "," as the separator into maps
    // keyed User, IsInherited and Deny.
    List<Map<String, String>> permissionList = PowerShellFileParser.parsePowerShellString(result, keys, ",");
    ArrayList dbStringList = new ArrayList();
    Long is_inherit_ID=0L;
    Long deny_ID=0L;
    String accessRights[] = new String[1];
    // Every entry gets the single right passed in, either "sendAs" or "FullAccess".
    accessRights[0] = rights;
    for(int j=0; j<permissionList.size(); j++)
    {

      Map permissionMap=  permissionList.get(j);
      is_inherit_ID  = MailboxPermUtil.getBooleanID((String)permissionMap.get("IsInherited"));
      deny_ID = MailboxPermUtil.getBooleanID((String)permissionMap.get("Deny"));
      String user = (String) permissionMap.get("User");
      // User holds a SID. A null domain means the caches could not resolve it.
      String domain = MailboxPermissionHandler.convertsIdToDomainName(user);
      if(domain == null){
        // Unresolved SIDs are looked up against the global catalog using the stored credentials.
        String data[] = MailboxPermUtil.convertSidToName(((String)credential.get("USER_NAME")),((String)credential.get("PASSWORD")), ((String)credential.get("DOMAIN_NAME")), gc, user);
        String username = "";
        // A lookup result is accepted only when it has two elements and its domain part is
        // non-null, non-empty and not the text "null". Otherwise the domain becomes "-" and the
        // raw SID is kept as the user.
        if(data!=null  && data.length==2 && (data.length!=2|| (data[0]!=null && !data[0].isEmpty() && !data[0].equalsIgnoreCase("null")) ))
        {
          domain = data[0];
          user = data[1];
          username = domain+"\\"+user;
        }else {
          domain="-";
          username=user;
        }
        // Names resolved this way are appended to sendAs for both kinds of rights, but the column
        // is written only for "sendAs".
        if(sendAs.equalsIgnoreCase("")){
           sendAs = username;
        }else{
           sendAs = sendAs +";"+ username;
        }
      } else {
        user = convertsIdToName(user);
        // For send-as, SELF is left out. Other names become "user@DOMAIN_NAME" only when a Domains
        // row matches the NetBIOS name, but they still get a database entry below.
        if(rights.equalsIgnoreCase("sendAs") && !user.equalsIgnoreCase("SELF"))
        {
          Row domainRow =  domainDataObject.getRow("Domains",new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL));
          if(domainRow != null)
          {
            if(sendAs.equalsIgnoreCase("")){
              sendAs = user +"@"+domainRow.get("DOMAIN_NAME");
            }else{
              sendAs = sendAs +";"+ user +"@"+domainRow.get("DOMAIN_NAME");
            }
          }
        }
      }
      dbStringList.addAll(MailboxPermUtil.getAdPermissionStringList(accessRights, mailboxId, domain, user, is_inherit_ID, deny_ID, serverId , orgId));
    }
    if(rights.equalsIgnoreCase("sendAs"))
    {
      // Only the send-as pass writes the SEND_AS column. An empty sendAs is written as "".
      MailboxPermUtil.updateSendAsProperties(mailboxobj, sendAs, mailboxId+"", "SEND_AS");
    }
    return dbStringList;
}

/**
 * This method is used to get the mailbox permissions from ad using default gathering.
 * @param dn
 * @param gc
 * @param domainCredentials
 * @return
 * @throws Exception
 */
public static ArrayList getMailBoxRights(String dn, String gc,Properties domainCredentials)throws Exception
{
  ArrayList list=null;
  try
  {
    // The DN is escaped before the query. Any failure is printed and null is returned.
    list=DefaultGatheringUtil.GetMailBoxRights(gc, MailboxPermUtil.escapeDN(dn),domainCredentials);
  }
  catch(Exception e)
  {
    e.printStackTrace();
  }

  return list;
}


/**
 * Resolves the NetBIOS domain name of the given SID from the user and group SID caches.
 * @param sid
 * @return the domain name, or null if it cannot be resolved
 */
public static String convertsIdToDomainName(String sid)
{
  String domainName = null;
  // S-1-5-10 and S-1-1-0 are the well-known SELF and Everyone SIDs, which need no lookup.
  if(sid.equals("S-1-5-10")){
    return "NT AUTHORITY";
  }
  if(sid.equals("S-1-1-0")){
    return "-";
  }
  try {
    String domainId = null;
    String temp = null;
    // The caches are keyed by the lowercase SID, and the user cache is consulted before the group
    // cache.
    if(cm.getCacheValue("UserSIDCache", sid.toLowerCase(), "DOMAIN_ID")!=null){
      domainId =  cm.getCacheValue("UserSIDCache", sid.toLowerCase(), "DOMAIN_ID").toString();
    }else if(cm.getCacheValue("GroupSIDCache", sid.toLowerCase(), "DOMAIN_ID")!=null){
      domainId = cm.getCacheValue("GroupSIDCache", sid.toLowerCase(), "DOMAIN_ID").toString();
    }
    // The method returns null when no Domains row matches or the lookup throws. populatePermission
    // treats that null as "resolve through the global catalog".
    DataObject dataObj = CommonUtil.getCachedPersistence().get("Domains", new Criteria(Column.getColumn("Domains","DOMAIN_ID"), domainId, QueryConstants.EQUAL));
    if(dataObj.containsTable("Domains"))
    {
      Row domainRow = dataObj.getFirstRow("Domains");
      domainName = (String) domainRow.get("DOMAIN_NETBIOS_NAME");
    }
  } catch (Exception e) {
    e.printStackTrace();
  }
  return domainName;
}

/**
 * Maps a SID to a display name. The two well-known SIDs become "SELF" and "Everyone". Otherwise
 * the user cache's NAME is tried, then the group cache's COMMON_NAME, and finally the SID itself.
 * The result is null only when a cache read throws.
 */
public static String convertsIdToName(String sid)
{
  String username = null;
  if(sid.equals("S-1-5-10")){
    return "SELF";
  }
  if(sid.equals("S-1-1-0")){
    return "Everyone";
  }
  try {
    String temp = null;
    if(cm.getCacheValue("UserSIDCache", sid.toLowerCase(), "NAME")!=null){
      username =  cm.getCacheValue("UserSIDCache", sid.toLowerCase(), "NAME").toString();
    }else if(cm.getCacheValue("GroupSIDCache", sid.toLowerCase(), "COMMON_NAME")!=null){
      username = cm.getCacheValue("GroupSIDCache", sid.toLowerCase(), "COMMON_NAME").toString();
    }else{
      username = sid;
    }
  } catch (Exception e) {
    e.printStackTrace();
  }
  return username;
}

  /**
   * Builds three parallel arrays of mailbox email, id and DN for the gathering server, where the
   * same index refers to the same mailbox. The table is empty when there are no rows.
   */
  public static Hashtable<String, String[]> getMailboxPermissionData(Long gatheringServerID) throws Exception {
    logger.log(Level.INFO,Thread.currentThread()+" Mailbox Permission Gathering Task - gatherMailboxPermission Method Begin...");
    Hashtable<String, String[]> mailboxPermissionData = new Hashtable<String, String[]>();
    DataObject dataObject = null;
    int i=0;
    ArrayList columnList = new ArrayList();
    columnList.add("MAILBOX_DN");
    columnList.add("MAILBOX_EMAIL");
    DataObject mailboxDO = MailboxPermUtil.getMailboxProperties(columnList, gatheringServerID);
    int doSize = mailboxDO.size("Mailbox");
    if(doSize <= 0){
      return mailboxPermissionData ;
    }
    String mailboxEmailArray[] = new String[doSize];
    String mailboxArray[] = new String[doSize];
    String mailboxdnArray[] = new String[doSize];
    Iterator<Row> itr = mailboxDO.getRows("Mailbox");
    while(itr.hasNext()){
      Row row = itr.next();
      // The email uses toString and throws on a null value, while the id and DN use concatenation
      // and so become the text "null".
      mailboxEmailArray[i] = row.get("MAILBOX_EMAIL").toString();
      mailboxArray[i] = ""+row.get("MAILBOX_ID");
      mailboxdnArray[i] = ""+row.get("MAILBOX_DN");
      i++;
    }
    mailboxPermissionData.put("Mailbox_Email_Array", mailboxEmailArray);
    mailboxPermissionData.put("Mailbox_Id_Array", mailboxArray);
    mailboxPermissionData.put("Mailbox_Dn_Array", mailboxdnArray);
    return mailboxPermissionData;
  }

  /**
   * Builds parallel arrays of DIST_GUID and DN for the organization's distribution groups, with
   * both arrays sharing one index per group. The table is empty when there are no rows.
   */
  public static Hashtable<String, String[]> getDistributionGroupPermissionData(Long orgId) throws Exception {
    logger.log(Level.INFO,Thread.currentThread()+" DistributionGroup Permission Gathering Task - gatherDistributionGroupPermission Method Begin...");
    Hashtable<String, String[]> distributionGroupPermissionData = new Hashtable<String, String[]>();
    int i=0;
    DataObject distributionGroupDO = MailboxPermUtil.getDistributionGroupProperties(orgId);
    int doSize = distributionGroupDO.size("DistributionGroups");
    if(doSize <= 0){
      return distributionGroupPermissionData ;
    }
    String distributionGroupIdArray[] = new String[doSize];
    String distributionGroupDnArray[] = new String[doSize];
    Iterator<Row> itr = distributionGroupDO.getRows("DistributionGroups");
    while(itr.hasNext()){
      Row row = itr.next();
      distributionGroupIdArray[i] = ""+row.get("DIST_GUID");
      distributionGroupDnArray[i] = ""+row.get("DISTINGUISHED_NAME");
      i++;
    }
    distributionGroupPermissionData.put("Distribution_Id_Array", distributionGroupIdArray);
    distributionGroupPermissionData.put("Distribution_Dn_Array", distributionGroupDnArray);
    return distributionGroupPermissionData;
  }

}
