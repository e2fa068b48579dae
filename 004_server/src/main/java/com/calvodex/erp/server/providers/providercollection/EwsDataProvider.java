/*
 * Gathers Exchange data over EWS for reports: room usage, unread mails, mailbox folders, content
 * search, mailbox and public folder content, message age and mail response times. Each gathering
 * method first runs the "checkEWS" dependency check and builds credentials from the caller's user
 * and a resolved mailbox UPN. It then tries the connection URLs from getConnectionServerURLs in
 * order through EwsNativeHandler, sending each later URL only the items the previous one left
 * uncollected. The NativeException filled by the handler carries severity and error details, which
 * become a dependency status row for the server of the last URL tried, status "1" for an error and
 * "0" otherwise. Several methods have the handler write rows to a text file named by getFileName,
 * then pass that file to populateDB, which clears old rows and builds a bulk-load query for it.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.datacollection.Ews.EwsNativeHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.ews.FilterRule;
import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

public class EwsDataProvider extends Provider
{

	/**
	 * Gathers room usage for a last-30-days range. Returns false when the EWS check fails, when no
	 * connection URL exists, when no room mailbox is found, or on a DependencyException. It
	 * returns true on completion, after recording a missing mailbox UPN, and after any other
	 * exception, because retVal starts true and only the DependencyException handler clears it.
	 * The status row written at the end reflects only the last URL tried, even when earlier URLs
	 * collected most rooms.
	 */
	@Override
	public boolean getRoomUsage(Hashtable inputParams)
	{
		boolean retVal = true;
		try
		{
			EmpUtil.log(Level.INFO,"EwsDataProvider::getRoomUsage begins");
			Long orgID = (Long) inputParams.get("ORG_ID");
			String domainName=(String) inputParams.get("DOMAIN_NAME");
			String userName=(String) inputParams.get("USER_NAME");
			String password=(String) inputParams.get("PASSWORD");
			Long reportconfigid = (Long) inputParams.get("REP_CONF_ID");
			HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
			dependencyInput.put("orgId", orgID);
			// A false result returns at once, and no status row is written by this method for it.
			boolean ret =DependencyChecker.getInstance().getHandler(getDependencyType(),null).checkActions("checkEWS",dependencyInput,null);
			if(!ret)
			{
				return false;
			}
			ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
			if(connectionServerURLList.isEmpty())
			{
				// The "EWSno2007server" error 802 is recorded against the default server; when
				// that lookup finds no row or fails it yields 0, so the row then names server "0".
				Long defserverid = getdefaultserver(orgID);
				EmpUtil.log(Level.INFO,"No connection servers available");
				String moduleName = "EWS_NO_2007_SERVER";
				String apiName = "EWSno2007server";
				String errorCode = "802";
				HashMap<String,String> inputs = new HashMap<String,String>();
				inputs.put("orgId",orgID.toString());
				inputs.put("moduleName",moduleName);
				inputs.put("apiName",apiName);
				inputs.put("errorCode",errorCode);
				inputs.put("status","1");
				inputs.put("userName",userName);
				inputs.put("domainName",domainName);
				inputs.put("serverId",defserverid.toString());
				DependencyChecker.getInstance().getHandler("EWS",null).updateStatus(inputs);
				return false;
			}
			// The report config id leads to an input id and then to the input data id, which
			// selects the mailboxes below and also supplies the date range further down.
			Long inputid = AuditCategoryHandler.getinputid(reportconfigid);
			Long inputdataid = AuditCategoryHandler.getinputdataid(inputid,3l);
			ArrayList<String>mailboxIDs = new ArrayList<String>();
			ArrayList<String>roomarraylist=new ArrayList<String>();
			//get all mailboxid's
			mailboxIDs = CustomReport.getmailboxids(inputdataid);
			// With configured mailbox ids, every Mailbox row is loaded once from the cached
			// persistence (the query has no criteria) and each id is matched in memory. These ids
			// are not filtered on MANAGED, DELETED or type, an id with no row adds nothing, and a
			// null email is added as is. Each id goes through Long.parseLong, so a non-numeric
			// entry throws and ends in the generic handler, which returns true.
			if(mailboxIDs.size()!=0)
			{
				//get data from mailbox DO
				Table mbxtable=Table.getTable("Mailbox");
				SelectQuery sqmbx=new SelectQueryImpl(mbxtable);
				sqmbx.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
				sqmbx.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
				DataObject mailboxDO = CommonUtil.getCachedPersistence().get(sqmbx);
				for(Iterator iterator=mailboxIDs.iterator();iterator.hasNext();)
				{
					Long mbxid = Long.parseLong(iterator.next().toString());
					Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxid, QueryConstants.EQUAL);
					Iterator<Row> mbxItr = mailboxDO.getRows("Mailbox", c);
					while(mbxItr.hasNext()){
						Row mbxRow = mbxItr.next();
						roomarraylist.add((String)mbxRow.get("MAILBOX_EMAIL"));
					}
				}
			}
			else
			{
				//no entry in inputs, so add all room mailbox
				EmpUtil.log(Level.INFO,"EwsDataProvider::no entry in mailboxinputs, so adding all room mbx");
				Table mbxtable=Table.getTable("Mailbox");
				SelectQuery sqmbx=new SelectQueryImpl(mbxtable);
				sqmbx.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
				sqmbx.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
				sqmbx.addSelectColumn(Column.getColumn("Mailbox","ORG_ID"));
				sqmbx.addSelectColumn(Column.getColumn("Mailbox","MANAGED"));
				sqmbx.addSelectColumn(Column.getColumn("Mailbox","DELETED"));
				sqmbx.addSelectColumn(Column.getColumn("Mailbox","RECIPIENT_TYPE_DETAILS"));
				// With no configured ids, the org's managed, non-deleted mailboxes whose
				// RECIPIENT_TYPE_DETAILS is 16 are read fresh from persistence rather than the
				// cache, and rows with a null email are skipped.
				Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
				c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
				c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 16, QueryConstants.EQUAL));
				sqmbx.setCriteria(c);
				DataObject mailboxDO = CommonUtil.getPersistence().get(sqmbx);
				//gets valid rooms
				Iterator<Row> iterator =  mailboxDO.getRows("Mailbox");
				while(iterator.hasNext()){
					Row mbxRow = iterator.next();
					if(mbxRow.get("MAILBOX_EMAIL")!=null){
						roomarraylist.add((String)mbxRow.get("MAILBOX_EMAIL"));
					}
				}
			}
			// An empty list, whether from ids without rows or from an org with no matching
			// mailbox, records the "NoMailboxSelected" error 807 and returns false.
			if(roomarraylist.isEmpty())
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::No room mailboxes available to gather data. Either mailbox not managed, or deleted");
				fillNoMbxSelectedError(userName,domainName,orgID);
				return false;
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::Number of room mailboxes initially:"+roomarraylist.size());
			// roomarray is the set sent to the current URL; the URL loop below replaces it with
			// the rooms the previous URL left uncollected.
			String roomarray[] = roomarraylist.toArray(new String[roomarraylist.size()]);
			Hashtable<String,String>dates=new Hashtable<String,String>();
			//set start,end date to last30days now
			dates=CustomReport.getstartenddate(inputdataid,"last30days");
			String startdate=dates.get("START_DATE");
			String enddate=dates.get("END_DATE");
			EmpUtil.log(Level.INFO,"EwsDataProvider::getroomUsage userName->"+userName);
			EmpUtil.log(Level.INFO,"EwsDataProvider::getroomUsage domainName->"+domainName);
			NativeListener callBackObject = (NativeListener)inputParams.get("CALLBACK_OBJ");
			NativeException ne = null;
			String severity = null;
			// These names tell the native handler which meeting fields to return for each room.
			String datarequired[] = {"freebusystatus","starttime","endtime","subject","appointmentid","organizer","requiredattendeescount","optionalattendeescount","requiredattendeeslist","optionalattendeeslist"};
			String fid = "";
			//first reset the status of all servers of this organization that are in error state
			HashMap<String,String> dbInputs = new HashMap<String,String>();
			dbInputs.put("orgId",orgID.toString());
			dbInputs.put("moduleName",null);
			dbInputs.put("apiName",null);
			dbInputs.put("errorCode",null);
			dbInputs.put("status","0");
			DataObject data = DependencyDBHandler.getDependencyData("EWS");
			if(data.size("ServerDependencyStatus") > 0)
			{
				Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"),orgID,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus","STATUS"),1,QueryConstants.EQUAL));
				Iterator<Row> rows = data.getRows("ServerDependencyStatus",crit);
				while(rows.hasNext())
				{
					Row r = rows.next();
					dbInputs.put("serverId",r.get("SERVER_ID").toString());
					DependencyChecker.getInstance().getHandler("EWS", null).updateStatus(dbInputs);
				}
			}
			Properties credentials = new Properties();
			
			// With no user name the credentials stay empty and the handler gets an empty
			// Properties. A null UPN records the "EWSnoValidMailbox" error 800 and returns true; a
			// UPN of "-1" also adds the mailbox email found for the org and domain under
			// MAILBOX_EMAIL.
			if(userName != null)
			{
				String mailboxupn = CustomReport.getmailboxupn(userName,orgID,domainName);
				if(mailboxupn == null)
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getRoomUsage() - mailboxUPN is null");
					fillValidMbxError(userName,domainName,orgID);
					return true;
				}
				credentials.put("USER_NAME",userName);
				credentials.put("DOMAIN_NAME",domainName);
				credentials.put("PASSWORD",password);
				credentials.put("MAILBOX_UPN",mailboxupn);
				if("-1".equals(mailboxupn))
				{
					String mailboxEmail=CustomReport.getMailboxEmail(orgID,domainName);
					credentials.put("MAILBOX_EMAIL",mailboxEmail);
				}
			}
			EmpUtil.log(Level.INFO,"Credentials set");
			ArrayList<String> notCollectedmbx = new ArrayList<String>();
			boolean isPermission = false;
			// Each URL is tried with the current room array. A clean result, no severity and an
			// empty not-collected list, ends the loop. A non-empty list narrows the room array for
			// the next URL, and an "EWSnotenoughpermission" error is written at once for this
			// URL's server. With nothing left but a SEVERE "EWSnotenoughpermission" the loop
			// stops; other outcomes go on. Example: URLs A and B, 10 rooms; A leaves 3 with a
			// permission error, so A's server gets status 1 and B is asked only for those 3.
			for(Iterator urlIterator = connectionServerURLList.iterator();urlIterator.hasNext();)
			{
				String ewsUrl = urlIterator.next().toString();
				Long lid = getServerIDfromURL(ewsUrl,orgID);
				String id = lid.toString();
				ne = new NativeException();
				// fid keeps the current URL's server id, so the final status after the loop is
				// written for the last URL tried.
				fid = id;
				//for getting EWS Version
				String serverversion = ExchangeServerUtil.getServerVersion(lid);
				EmpUtil.log(Level.INFO,"EwsDataProvider::getroomUsage ServerVersion:"+serverversion);
				Object notcollobj = EwsNativeHandler.getRoomUsageEws(roomarray,ewsUrl,serverversion,credentials,callBackObject,ne,startdate,enddate,datarequired);
				notCollectedmbx = (ArrayList<String>)notcollobj;
				// A null severity means the handler recorded no EWS error for this URL.
				severity = ne.getSeverityLevel("EWS");
				if(severity==null&&notCollectedmbx!=null&&notCollectedmbx.isEmpty())
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getroomUsage Clean Gathering");
					break;
				}
				else
				{
					if(notCollectedmbx!=null&&!notCollectedmbx.isEmpty()&&!notCollectedmbx.isEmpty())
					{
						//not collected mailbox
						EmpUtil.log(Level.INFO,"EwsDataProvider::getroomUsage some mbx not collected. NotCollectedsize:"+notCollectedmbx.size());
						
						roomarray = notCollectedmbx.toArray(new String[notCollectedmbx.size()]);
						if(severity != null)
						{
							Hashtable hash = ne.getCriticalError();
							String apiName = (String)hash.get("API_NAME");
							if(apiName.equals("EWSnotenoughpermission"))
							{
								String moduleName = (String)hash.get("MODULE_NAME");
								
								String errorCode = (String)hash.get("ERROR_CODE");
								HashMap<String,String> inputs = new HashMap<String,String>();
								inputs.put("orgId",orgID.toString());
								inputs.put("moduleName",moduleName);
								inputs.put("apiName",apiName);
								inputs.put("errorCode",errorCode);
								inputs.put("status","1");
								inputs.put("userName",userName);
								inputs.put("domainName",domainName);
								inputs.put("serverId",fid);
								DependencyChecker.getInstance().getHandler("EWS",null).updateStatus(inputs);
								isPermission = true;
							}
						}
					}
					else if(severity != null && severity.equals("SEVERE"))
					{
						EmpUtil.log(Level.INFO,"EwsDataProvider::getroomUsage only severe error");
						Hashtable hash = ne.getCriticalError();
						String moduleName = (String)hash.get("MODULE_NAME");
						String apiName = (String)hash.get("API_NAME");
						if(apiName.equals("EWSnotenoughpermission"))
						{
							break;
						}
					}
				}
			}
			// ne and severity hold the outcome of the last URL only. A SEVERE "EWSnotavailable"
			// after a permission error was recorded returns true and leaves that permission row in
			// place; any other SEVERE error is written with status 1, and anything else writes
			// status 0 for the same server.
			if(severity != null && severity.equals("SEVERE"))
			{
				Hashtable hash = ne.getCriticalError();
				String moduleName=null;
				String apiName=null;
				moduleName = (String)hash.get("MODULE_NAME");
				apiName = (String)hash.get("API_NAME");
				if(apiName.equals("EWSnotavailable") && isPermission)
				{
					return true;
				}
				String errorCode = (String)hash.get("ERROR_CODE");
				

				HashMap<String,String> inputs = new HashMap<String,String>();
				inputs.put("orgId",orgID.toString());
				inputs.put("moduleName",moduleName);
				inputs.put("apiName",apiName);
				inputs.put("errorCode",errorCode);
				inputs.put("status","1");
				inputs.put("userName",userName);
				inputs.put("domainName",domainName);
				inputs.put("serverId",fid);
				DependencyChecker.getInstance().getHandler("EWS",null).updateStatus(inputs);
			}
			else
			{
				HashMap<String,String> inputs = new HashMap<String,String>();
				inputs.put("orgId",orgID.toString());
				inputs.put("moduleName",null);
				inputs.put("apiName",null);
				inputs.put("errorCode",null);
				inputs.put("status","0");
				inputs.put("userName",userName);
				inputs.put("domainName",domainName);
				inputs.put("serverId",fid);
				DependencyChecker.getInstance().getHandler("EWS",null).updateStatus(inputs);
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::getRoomUsage ends->"+retVal);
		}
		catch(DependencyException ex)
		{
			retVal = false;
			ex.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Returns the EWS URLs to connect to for the given organization: the custom EWS URL if one is set,
	 * otherwise the URLs of the Exchange CAS servers.
	 */
	private ArrayList<String> getConnectionServerURLs(Long orgID)
	{
		// The org's EWS_URL is read from every matching Organizations row and the last one read
		// wins; a non-empty value is used alone, and no Servers row is consulted then.
		ArrayList<String> retVal = new ArrayList<String>();
		Criteria criteria = null,crit = null;

		try
		{
			criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("Organizations", criteria);
            Iterator iter = dataObject.getRows("Organizations");
            String url = null;
            while(iter.hasNext()){
            	Row row = (Row) iter.next();
            	url = (String) row.get("EWS_URL");
            }
            if(url != null && !url.isEmpty()){
            	retVal.add(url);
            	EmpUtil.log(Level.INFO,"Get Data Using Custom EWS Url Only : "+url);
            }
            else{
			// Servers rows match when SERVER_VERSION starts with "14.", "15." or "8.", the server
			// is not deleted and it belongs to the org; the or() calls are chained first, so the
			// three version tests form one group that both and() conditions then narrow.
			SelectQuery sqServer=new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers","SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers","SERVER_NAME"));
			sqServer.addSelectColumn(Column.getColumn("Servers","SERVER_VERSION"));
			sqServer.addSelectColumn(Column.getColumn("Servers","SERVER_ROLE"));
			sqServer.addSelectColumn(Column.getColumn("Servers","EWS_URL"));
			
			crit = new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"14.",QueryConstants.STARTS_WITH);
			crit = crit.or(new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"15.",QueryConstants.STARTS_WITH));
			crit = crit.or(new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"8.",QueryConstants.STARTS_WITH) );
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers","ORG_ID"), orgID, QueryConstants.EQUAL));
			sqServer.setCriteria(crit);	
			for(Iterator iterator=CommonUtil.getPersistence().get(sqServer).getRows("Servers");iterator.hasNext();)
			{
				Row row=(Row)iterator.next();
				String servername     = (String)row.get("SERVER_NAME");
				// SERVER_ROLE is unboxed from Integer, so a null role throws; the catch below then
				// returns the URLs gathered from earlier rows.
				int serverrole = (Integer) row.get("SERVER_ROLE");
				String serverVersion = (String)row.get("SERVER_VERSION");
				String ewsinternalUrl = (String) row.get("EWS_URL");
				// Each qualifying server adds its default URL built from SERVER_NAME, then its
				// stored EWS_URL when that is non-null and differs ignoring case, so a server
				// contributes one or two URLs in that order. URLs are not deduplicated across
				// servers.
				String ewsdefaultUrl = "https://"+servername+"/EWS/Exchange.asmx";
				
				// Only a version equal to "15.0" uses the 16385 mask, which needs both bits 16384
				// and 1: role 16385 or 16387 passes, role 16384 fails. Every other version, such
				// as "15.1", "14.3" or "8.3", tests bit 4 alone: role 6 passes, role 2 fails.
				if(serverVersion.equalsIgnoreCase("15.0")){
					//server is E13. check role and get only CAS servers
					if((serverrole&16385)==16385){
						EmpUtil.log(Level.INFO,"getConnectionServer: Adding Exchange13 CAS servers:"+servername);
						Long serverid = (Long)row.get("SERVER_ID");
						retVal.add(ewsdefaultUrl);
						if(ewsinternalUrl != null && !ewsdefaultUrl.equalsIgnoreCase(ewsinternalUrl)){
							EmpUtil.log(Level.INFO,"getConnectionServer: Adding internal URL for Exchange13 CAS server "+servername+": "+ewsinternalUrl);
							retVal.add(ewsinternalUrl);
						}
					}
					else{
						EmpUtil.log(Level.INFO,"getConnectionServer: Skipping other Exchange13 servers:"+servername);
					}
				}else{
				//Get other Servers with CAS role
				if((serverrole&4)==4){
					EmpUtil.log(Level.INFO,"getConnectionServer: Adding other Exchange CAS servers:"+servername);
					Long serverid = (Long)row.get("SERVER_ID");
					retVal.add(ewsdefaultUrl);
					if(ewsinternalUrl != null && !ewsdefaultUrl.equalsIgnoreCase(ewsinternalUrl)){
						EmpUtil.log(Level.INFO,"getConnectionServer: Adding internal URL for "+servername+": "+ewsinternalUrl);
						retVal.add(ewsinternalUrl);
					}
					
				}
				else{
					EmpUtil.log(Level.INFO,"getConnectionServer: Skipped other servers:"+servername);
				}
			}
			}
            }
		}
		catch(Exception ex)
		{
			// Any failure part-way returns the URLs added so far; an empty list makes every
			// gathering caller record the "EWSno2007server" error 802 and return false.
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Returns the SERVER_ID of the non-deleted server of the organization, matching "14.", "15."
	 * or "8." on SERVER_VERSION, whose default or stored EWS URL equals the given URL. When none
	 * matches, the first such server is used, reading rows in ascending version order. The sort is
	 * on a string column, so "15.0" comes before "8.3", and with both present the "15.0" server is
	 * chosen. With no matching row, or on an error, the default server id is returned.
	 */
	private Long getServerIDfromURL(String ewsUrl, Long orgID)
	{
		Long retVal = 0L;
		Criteria crit = null;
		try
		{
			// The row filter matches getConnectionServerURLs, so a default URL built there from a
			// server row has a matching row here.
			SelectQuery sqServer=new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers","SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers","SERVER_NAME"));
			sqServer.addSelectColumn(Column.getColumn("Servers","EWS_URL"));
			crit = new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"14.",QueryConstants.STARTS_WITH);
			crit = crit.or(new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"15.",QueryConstants.STARTS_WITH));
			crit = crit.or(new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"8.",QueryConstants.STARTS_WITH) );
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers","ORG_ID"), orgID, QueryConstants.EQUAL));
			sqServer.setCriteria(crit);	
			sqServer.addSortColumn(new SortColumn("Servers","SERVER_VERSION",true));
			Long firstID = null;
			for(Iterator iterator=CommonUtil.getPersistence().get(sqServer).getRows("Servers");iterator.hasNext();)
			{
				Row row=(Row)iterator.next();
				String ewsdefaultUrl = "https://"+row.get("SERVER_NAME")+"/EWS/Exchange.asmx";
				// A row matches when the built default URL or its stored EWS_URL equals the given
				// URL ignoring case, and the first match in sort order is returned at once.
				if(ewsdefaultUrl.equalsIgnoreCase(ewsUrl) || ewsUrl.equalsIgnoreCase((String)row.get("EWS_URL")))
				{
					return ((Long)row.get("SERVER_ID"));
				}
				// The first row seen is kept so that a URL matching no row, such as a custom
				// Organizations URL naming no listed server, is still attributed to a server for
				// status rows.
				if(firstID == null)
				{
					firstID = (Long)row.get("SERVER_ID");
				}
			}
			if(firstID != null)
			{
				return firstID;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Reached when the query returns no row or throws.
		return getdefaultserver(orgID);
	}
	/**
	 * Returns the server id chosen by getServerIDfromURL for the URL, not a version string.
	 */
	public Long getEWSServerVersion(String ewsUrl,Long orgID)
	{
		return getServerIDfromURL(ewsUrl,orgID);
	}
	/**
	 * Picks the first non-deleted server row of the org in the order the query returns, with no
	 * sort. With no row, or on any error, the catch leaves the initial 0 as the result, and
	 * callers turn it into the string "0".
	 */
	private static Long getdefaultserver(Long orgID)
	{
		Long server = 0l;
		Criteria crit = null;
		try
		{
			SelectQuery sqServer=new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers","SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers","DELETED"));
			sqServer.addSelectColumn(Column.getColumn("Servers","ORG_ID"));
			crit = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Servers","ORG_ID"), orgID, QueryConstants.EQUAL));
			sqServer.setCriteria(crit);	
			Row row=CommonUtil.getPersistence().get(sqServer).getFirstRow("Servers");
			server=(Long)row.get("SERVER_ID");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return server;
	}
	/**
	 * Returns false without contacting EWS; the other overrides below whose body is only return
	 * false behave the same way.
	 */
	@Override
	public boolean getRoomDetails(Hashtable inputParams, int type)
	{
		return false;
	}
	@Override
	public boolean getMailboxSize(Hashtable inputParams)
	{
		return false;
	}
	@Override
	public boolean getArchiveMailboxSize(Hashtable inputParams)
	{
		return false;
	}
	@Override
	public boolean getPublicFolderSize(Hashtable inputParams)
	{
		return false;
	}
	@Override
	public boolean getOrphanMailboxesData(Hashtable inputParams)
	{
		return false;
	}
	@Override
	public boolean getCreationTime(Hashtable inputParams)
	{
		return false;
	}
	@Override
	public boolean getPFAdminPermission(Hashtable inputParams)
	{
		return false;
	}
	@Override
	public boolean getPFClientPermission(Hashtable inputParams)
	{
		return false;
	}
	@Override
	public boolean getInboxRuleData(Hashtable inputParams)
	{
		return false;
	}
	/**
	 * Leaves the given data as it is.
	 */
	@Override
	public void formatData(Hashtable data)
	{
		
	}
	@Override
	public String getProviderName()
	{
		return "EWS";
	}
	@Override
	public String getDependencyType()
	{
       return "EWS";
    }
	/**
	 * Looks up the Providers row whose PROVIDER_NAME is "EWS" and returns its PROVIDER_ID; with no
	 * row, or on any error, 0 is returned.
	 */
	@Override
	public Long getProviderID()
	{
		Long retVal = 0l;
		try
		{
			Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"), "EWS", QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("Providers", c1);
			Row row = dao.getRow("Providers");
			if (row != null)
				retVal = (Long)row.get("PROVIDER_ID");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Gathers unread mail data for the mailboxes named by "dataSources". Returns true on a clean
	 * run, after recording a missing UPN or an empty selection, and after a SEVERE
	 * "EWSnotavailable" following a permission error. Returns false when the check fails, when no
	 * URL exists, on any other SEVERE error and on any exception.
	 */
	@Override
	public boolean getUnreadMails(Hashtable inputParams)
	{
		Long orgID = (Long) inputParams.get("ORG_ID");
		Long serverID = (Long) inputParams.get("SERVER_ID");
		String domainName=(String) inputParams.get("DOMAIN_NAME");
		String userName=(String) inputParams.get("USER_NAME");
		String password=(String) inputParams.get("PASSWORD");
		NativeListener callBackObject = (NativeListener)inputParams.get("CALLBACK_OBJ");
		try
		{
			EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() method Begins...");
			EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() userName -->"+userName);
			EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() domainName -->"+domainName);
			HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
			dependencyInput.put("orgId", orgID);
			boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType(),null).checkActions("checkEWS",dependencyInput,null);
			if(!ret)
			{
				return false;
			}
			// Stored EWS exceptions for this user, domain and org are cleared before credentials
			// and servers are resolved; the last argument is passed as given.
			DependencyDBHandler.clearExceptions("EWS",userName,domainName,orgID,1);
			Properties credentials = new Properties();
			if(userName != null)
			{
				String mailboxUPN = CustomReport.getmailboxupn(userName,orgID,domainName);
				if(mailboxUPN == null)
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - mailboxUPN is null");
					fillValidMbxError(userName,domainName,orgID);
					return true;
				}
				credentials.put("USER_NAME",userName);
				credentials.put("DOMAIN_NAME",domainName);
				credentials.put("PASSWORD",password);
				credentials.put("MAILBOX_UPN",mailboxUPN);
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - Credentials set");
			NativeException ne = null;
			String severity=null;
			String fid="";
			ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
			if(connectionServerURLList.isEmpty())
			{
				Long defserverid = getdefaultserver(orgID);
				// The arguments follow the moduleName, apiName, errorCode, status, userName,
				// domainName and serverId entries of the map form used in getRoomUsage.
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),"EWS_NO_2007_SERVER","EWSno2007server","802","1",userName,domainName,defserverid.toString());
				return false;
			}
			String dataSources = (String)inputParams.get("dataSources");
			ArrayList<String> mailboxDNArrayList = CustomReport.getMbxEmailfromID(dataSources);
			EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - Number of mailboxes initially:"+mailboxDNArrayList.size());
			// An empty selection records the 807 error and returns true, whereas getRoomUsage
			// returns false for the same error.
			if(mailboxDNArrayList.size()==0)
			{ 
				EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - No Mailbox were selected");
				//To fill no mailboxes error.
				fillNoMbxSelectedError(userName,domainName,orgID);
				return true;
			}
			String mailboxUserDNs[] = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
			// A missing FOLDER_ARRAY is passed to the handler as null.
			String folderArray[] = inputParams.get("FOLDER_ARRAY") != null?(String [])inputParams.get("FOLDER_ARRAY"):null;
			ArrayList<String> notCollectedmbx = new ArrayList<String>();
			boolean isPermission = false;
			// Same URL loop as getRoomUsage, except that the permission error recorded for a
			// non-empty not-collected list is "EWSnofullaccess", compared ignoring case.
			for(Iterator urlIterator = connectionServerURLList.iterator();urlIterator.hasNext();)
			{
				String ewsUrl = urlIterator.next().toString();
				Long lid = getServerIDfromURL(ewsUrl,orgID);
				String id = lid.toString();
				ne = new NativeException();
				fid = id;
				String serverVersion = ExchangeServerUtil.getServerVersion(lid);
				Object notcollobj = EwsNativeHandler.getUnreadMailsEws(ewsUrl,serverVersion,credentials,ne,mailboxUserDNs,folderArray,callBackObject);
				notCollectedmbx = (ArrayList<String>)notcollobj;
				severity = ne.getSeverityLevel("EWS");
				if(severity==null&&notCollectedmbx!=null&&notCollectedmbx.isEmpty())
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - Clean Gathering");
					break;
				}
				else
				{
					if(notCollectedmbx!=null&&!notCollectedmbx.isEmpty())
					{
						//not collected mailbox
						EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - Few mailboxes are not collected... Not Collected Mbx size:"+notCollectedmbx.size());
						mailboxUserDNs = notCollectedmbx.toArray(new String[notCollectedmbx.size()]);
						if(severity != null)
						{
							EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - severity !=null");
							Hashtable hash = ne.getCriticalError();
							String apiName = (String)hash.get("API_NAME");
							if(apiName.equalsIgnoreCase("EWSnofullaccess"))
							{
								EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - EWSnofullaccess");
								DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
								isPermission = true;
							}
						}
					}
					// Not an else branch, so it also runs after the not-collected handling; its
					// break needs an empty list, so it fires only when no mailbox is left but a
					// SEVERE "EWSnofullaccess" was reported.
					if(severity != null && severity.equals("SEVERE"))
					{
						EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - Severe error");
						Hashtable hash = ne.getCriticalError();
						String apiName = (String)hash.get("API_NAME");
						if(apiName!=null&&apiName.equalsIgnoreCase("EWSnofullaccess"))
						{
							if(notCollectedmbx != null && notCollectedmbx.isEmpty())
							{
								//all mailboxes are collected so break
								EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() - Going to break");
								break;
							}
						}
					}
				}
			}
			//If mailboxes were not collected, set not collected mailbox details.
			if(notCollectedmbx != null && notCollectedmbx.size()>0)
			{
				// Mailboxes still uncollected after the last URL are stored as access-denied
				// against the SERVER_ID given by the caller, not the server of the URL.
				ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx,orgID,serverID);
			}
			if(severity != null && severity.equals("SEVERE"))
			{
				Hashtable hash = ne.getCriticalError();
				String apiName = (String)hash.get("API_NAME");
				// Returning true here keeps the permission error already written in the loop
				// instead of replacing it with the availability error.
				if(apiName.equals("EWSnotavailable") && isPermission)
				{
					return true;
				}
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
				return false;
			}else{
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),null,null,null,"0",userName,domainName,fid);
			}
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getUnreadMails() method Ends...");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Gathers mailbox folder data with the URL loop and final status rules of getUnreadMails. The
	 * selection is checked before exceptions are cleared and credentials built, URLs are fetched
	 * last, and a SEVERE "EWSnofullaccess" with no mailbox left stops the loop from an else
	 * branch.
	 */
	@Override
	public boolean getMailboxFolder(Hashtable inputParams)
	{
		Long orgID = (Long) inputParams.get("ORG_ID");
		Long serverID = (Long) inputParams.get("SERVER_ID");
		String domainName=(String) inputParams.get("DOMAIN_NAME");
		String userName=(String) inputParams.get("USER_NAME");
		String password=(String) inputParams.get("PASSWORD");
		NativeListener callBackObject = (NativeListener)inputParams.get("CALLBACK_OBJ");
		try
		{
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder() method Begins...");
			HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
			dependencyInput.put("orgId", orgID);
			boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType(),null).checkActions("checkEWS",dependencyInput,null);
			if(!ret)
			{
				return false;
			}
			NativeException ne = null;
			String severity=null;
			String fid="";
			boolean isPermission = false;
			ArrayList<String> mailboxDNArrayList = CustomReport.getMbxEmailfromID((String)inputParams.get("dataSources"));
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder() - Number of mailboxes initially:"+mailboxDNArrayList.size());
			if(mailboxDNArrayList.size()==0)
			{ 
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder() - No Mailbox were selected");
				//To fill no mailboxes error.
				fillNoMbxSelectedError(userName,domainName,orgID);
				return true;
			}
			String mailboxUserDNs[] = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
			String folderArray[] = inputParams.get("FOLDER_ARRAY") != null?(String [])inputParams.get("FOLDER_ARRAY"):null;
			// Exceptions are cleared only after a non-empty selection, so the 807 error of an
			// empty selection is written without clearing earlier ones.
			DependencyDBHandler.clearExceptions("EWS",userName,domainName,orgID,1);
			Properties credentials = new Properties();
			if(userName != null)
			{
				String mailboxUPN = CustomReport.getmailboxupn(userName,orgID,domainName);
				if(mailboxUPN == null)
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder() - mailboxUPN is null");
					fillValidMbxError(userName,domainName,orgID);
					return true;
				}
				credentials.put("USER_NAME",userName);
				credentials.put("DOMAIN_NAME",domainName);
				credentials.put("PASSWORD",password);
				credentials.put("MAILBOX_UPN",mailboxUPN);
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder() - Credentials set");
			ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
			if(connectionServerURLList.isEmpty())
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder() - No connection servers available");
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),"EWS_NO_2007_SERVER","EWSno2007server","802","1",userName,domainName,getdefaultserver(orgID).toString());
				return false;
			}
			ArrayList<String> notCollectedmbx = new ArrayList<String>();
			for(Iterator urlIterator = connectionServerURLList.iterator();urlIterator.hasNext();)
			{
				String ewsUrl = urlIterator.next().toString();
				Long lid = getServerIDfromURL(ewsUrl,orgID);
				String id = lid.toString();
				ne = new NativeException();
				fid = id;
				String serverversion = ExchangeServerUtil.getServerVersion(lid);
				Object notcollobj = EwsNativeHandler.getMailboxFolderEws(ewsUrl,serverversion,credentials,ne,mailboxUserDNs,folderArray,callBackObject);
				severity = ne.getSeverityLevel("EWS");
				notCollectedmbx = (ArrayList<String>)notcollobj;
				if(severity==null&&notCollectedmbx!=null&&notCollectedmbx.isEmpty())
				{
					//Clean data. Break from loop
					EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder Clean Gathering");
					break;
				}
				else
				{
					if(notCollectedmbx!=null&&!notCollectedmbx.isEmpty())
					{
						//not collected mailbox
						EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder some mbx not collected. NotCollectedsize:"+notCollectedmbx.size());
						mailboxUserDNs = notCollectedmbx.toArray(new String[notCollectedmbx.size()]);
						if(severity != null)
						{
							Hashtable hash = ne.getCriticalError();
							String apiName = (String)hash.get("API_NAME");
							if(apiName.equals("EWSnofullaccess"))
							{
								DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
								isPermission = true;
							}
						}
					}
					else if(severity != null && severity.equals("SEVERE"))
					{
						EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder only severe error");
						Hashtable hash = ne.getCriticalError();
						String apiName = (String)hash.get("API_NAME");
						if(apiName.equals("EWSnofullaccess"))
						{
							break;
						}
					}
				}
			}
			//If mailboxes were not collected, set not collected mailbox details.
			if(notCollectedmbx != null && notCollectedmbx.size()>0)
			{
				ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx,orgID,serverID);
			}
			if(severity != null && severity.equals("SEVERE"))
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder() going to fill severe error");
				Hashtable hash = ne.getCriticalError();
				String apiName = (String)hash.get("API_NAME");
				if(apiName.equals("EWSnotavailable") && isPermission)
				{
					return true;
				}
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
				return false;
			}else{
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),null,null,null,"0",userName,domainName,fid);
			}
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxFolder() method Ends...");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Runs an EWS content search. Without a "bodyColumn" key it is a report run: the report's
	 * filter rules become column, operator, value and postfix pattern arrays and results are
	 * loaded from a file into the AllMails table. With the key it targets the single row whose ID
	 * is the "id" parameter, storing a BODY file path in it or replacing the row. There is no
	 * empty-selection check: with no mailbox no batch is sent and the first URL counts as clean.
	 */
	@Override
	public boolean getContentSearch(Hashtable inputParams)
	{
		Long orgID = (Long) inputParams.get("ORG_ID");
		Long serverID = (Long) inputParams.get("SERVER_ID");
		String domainName=(String) inputParams.get("DOMAIN_NAME");
		String userName=(String) inputParams.get("USER_NAME");
		Long inputdataid = (Long) inputParams.get("INPUT_DATA_ID");
		// The en_US bundle turns each rule's variable key into the column name sent to the native
		// handler.
		Locale locale = new Locale("en", "US");
		ResourceBundle rb = new CalvoDexResourceBundle(locale);
		NativeListener callBackObject = null;
		String bodyColumn = null;
		String extraId = null;
		if(inputParams.containsKey("bodyColumn")){
			bodyColumn = (String)inputParams.get("bodyColumn");
			extraId = (String)inputParams.get("id");
		}
		try
		{
			EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() method Begins...");
			HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
			dependencyInput.put("orgId", orgID);
			boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType(),null).checkActions("checkEWS",dependencyInput,null);
			if(!ret)
			{
				return false;
			}
			DependencyDBHandler.clearExceptions("EWS",userName,domainName,orgID,1);
			if(inputParams.containsKey("CALLBACK_OBJ"))
			callBackObject = (NativeListener)inputParams.get("CALLBACK_OBJ");
			// The table name is the prefix with CATEGORY_ID and REPORT_CONFIG_ID appended as text:
			// 5 and 12 give "AllMails512", and a missing value appears as "null".
			String tableName = "AllMails" + inputParams.get("CATEGORY_ID")+inputParams.get("REPORT_CONFIG_ID");
			// The file path ends with the caller's SERVER_ID, and any existing file at that path
			// is deleted first.
			String fileName = getFileName(tableName, serverID, true);
			// mkdir creates only the last directory, so the attachment folder is made only when
			// its parent exists; the result is not checked.
			String fileDownloadPath = System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"erp"+File.separator+"mail-attachments"+File.separator;
			File dataServerPathDir = new File(fileDownloadPath);
			if(!dataServerPathDir.exists())
			{
				EmpUtil.log(Level.CONFIG, Thread.currentThread() + " " + fileDownloadPath + " Directory Does Not Exists. Creating The Attachemtn Directory...");
				dataServerPathDir.mkdir();
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() : fileName : "+fileName);
			String folderArray[] = inputParams.get("FOLDER_ARRAY") != null?(String [])inputParams.get("FOLDER_ARRAY"):null;
			String startdate = null ;
			String enddate = null ;
			// Caller START_DATE and END_DATE are used only when ERP.CONTENT_SEARCH_LIMIT is set to
			// a non-empty value; otherwise both stay null unless a report run sets the start from
			// stored rows below.
			String contentSearchLimit = CommonUtil.getCustomProp("ERP.CONTENT_SEARCH_LIMIT");
			if(contentSearchLimit != null && !contentSearchLimit.isEmpty()){
				startdate = inputParams.get("START_DATE") != null?(String)inputParams.get("START_DATE"):null;
				enddate = inputParams.get("END_DATE") != null?(String)inputParams.get("END_DATE"):null;
			}
			Properties credentials = new Properties();
			String dataSources = (String)inputParams.get("dataSources");
			Hashtable<String, ArrayList> mbxEmailIdMap = new Hashtable<String, ArrayList>();
			// In fetch mode the row with the given ID is read and its MAILBOX_ID alone becomes the
			// selection; when no row matches, reading the missing first row throws and the method
			// returns false.
			if(inputParams.containsKey("bodyColumn")){
				ArrayList<Object> mailboxId = new ArrayList<Object>();
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
				selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "ID"), extraId, QueryConstants.EQUAL, true));
				selectQuery.addSelectColumn(Column.getColumn(null,"*"));
				DataObject dob = CommonUtil.getPersistence().get(selectQuery);
				String mId = String.valueOf(dob.getFirstRow(tableName).get("MAILBOX_ID"));
				mailboxId.add(mId);
				mbxEmailIdMap = CustomReport.getMbxEmailIdList(mId);
			}else{
				mbxEmailIdMap = CustomReport.getMbxEmailIdList(dataSources);
			}
			// Emails and ids are split into parallel batches of 1000, which the batch loop walks
			// together.
			ArrayList<String[]> emailBatchArray = convertToBatchArrayString(mbxEmailIdMap.get("EMAIL_LIST"));
			ArrayList<Long[]> mbxIdBatchArray = convertToBatchArrayLong(mbxEmailIdMap.get("MAILBOX_ID_LIST"));
			DependencyDBHandler.clearExceptions("EWS",userName,domainName,orgID,1);
			if(userName != null)
			{
				String mailboxUPN = CustomReport.getmailboxupn(userName,orgID,domainName);
				if(mailboxUPN == null)
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() - mailboxUPN is null");
					fillValidMbxError(userName,domainName,orgID);
					return true;
				}
				credentials.put("USER_NAME",userName);
				credentials.put("DOMAIN_NAME",domainName);
				credentials.put("PASSWORD",inputParams.get("PASSWORD"));
				credentials.put("MAILBOX_UPN",mailboxUPN);
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() - Credentials set");
			
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
			// The configured database name, compared ignoring case, decides whether populateDB and
			// populateData first re-encode the file as UTF-16LE.
			boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
			boolean isUpdate = false;
			String[] columnNameArray;
			String[] operationArray;
			String[] valuesArray;
			String[] patternArray;
			
			ArrayList<String> patterns = new ArrayList<String>();
			ArrayList<String> columnNames = new ArrayList<String>();
			ArrayList<String> operations = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			String messageBodyKeywords = null;
			String attachmentFileKeywords = "";
			String attachmentFileSizeRelation = null;
			int attachmentFileSizeKeyword = 0;
			// Report run: the pattern from FilterRule is turned to postfix and each character
			// becomes one token, so every token is a single character.
			if(bodyColumn == null){
				isUpdate = false;
				Long reportId = (Long)inputParams.get("REPORT_ID");
				JSONObject patt = FilterRule.getPattern(reportId);
				String pattern = patt.getString("pattern");
				String groupId = patt.getString("groupId");
				pattern = FilterRule.infixToPostfix(pattern);
				for(int i = 0; i < pattern.length(); i++){
					patterns.add(String.valueOf(pattern.charAt(i)));
				}
				// Rules are sorted by RULE_ID so the column, operator and value lists stay aligned
				// by index in rule order.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDRULE"));
				Criteria c1 = new Criteria(Column.getColumn("AUDRULE", "GROUP_ID"), groupId, QueryConstants.EQUAL);
				Join join =  new Join("AUDRULE", "AUDRuleVariables",new String[]{"VARIABLE_ID"}, new String[]{"VARIABLE_ID"}, Join.INNER_JOIN);
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));
				selectQuery.addJoin(join);
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("AUDRULE", "RULE_ID"), true));
				selectQuery.setCriteria(c1);
				DataObject ruleObj = CommonUtil.getPersistence().get(selectQuery);
				for(Iterator iterator = ruleObj.getRows("AUDRULE"); iterator.hasNext(); ){
					Row row1 = (Row) iterator.next();
					// The inner join gives each rule a variable row, so next() has a row to
					// return.
					Row variableRow = (Row) ruleObj.getRows("AUDRuleVariables", new Criteria(Column.getColumn("AUDRuleVariables", "VARIABLE_ID"), row1.get("VARIABLE_ID").toString(), QueryConstants.EQUAL)).next();
					String variableName = variableRow.get("VARIABLE_NAME").toString();
					columnNames.add(rb.getString(variableName));
					operations.add(row1.get("OPERATOR").toString());
					
					// Date values are parsed and re-formatted with the same pattern, so a value
					// without the time part throws ParseException and the whole search returns
					// false.
					if(variableName.equals("erp.report.common.column_heading_text_message_created_date") || variableName.equals("erp.report.common.column_heading_text_message_received_date") || variableName.equals("erp.report.common.column_heading_text_message_sent_date")){
						DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateTime = formatter.format(formatter.parse(row1.get("VALUE").toString()));
						values.add(dateTime);
						continue;
					}
					else if(variableName.equals("erp.report.common.column_heading_text_message_body")){
						// A trailing "*" is added to message body values: "invoice" becomes
						// "invoice*".
						String getValue = row1.get("VALUE").toString();
						StringBuilder sb = new StringBuilder(getValue);
						sb.append("*");
						values.add(sb.toString());
						continue;
					}
					else{
						values.add(row1.get("VALUE").toString());
					}
				}
				// The string "false" is sent as the body column in report runs, while isUpdate
				// stays false.
				bodyColumn = "false";
				//Audit Filter Ends Here
				selectQuery = new SelectQueryImpl(Table.getTable(tableName));
				selectQuery.addSelectColumn(Column.getColumn(null,"*"));
				selectQuery.addSortColumn(new SortColumn(tableName, "DATETIME_CREATED", false));
				DataObject dateDateObject = CommonUtil.getPersistence().get(selectQuery);
				if(!dateDateObject.isEmpty()){
					Row firstRow = dateDateObject.getFirstRow(tableName);
					if(firstRow != null){
						SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Timestamp date = Timestamp.valueOf(firstRow.get("DATETIME_CREATED").toString());
						date.setSeconds(date.getSeconds()+1);
						date =  TimeUtil.converToLocalTimeZone(date);
						startdate = sdf.format(date).toString();
					}
				}
			}
			else{
				// Fetch mode sends one condition: column "id", operator code "1" (IsEqualTo), the
				// row ID as value and pattern "1".
				isUpdate = true;
				patterns.add("1");
				columnNames.add("id");
				operations.add("1");
				values.add(extraId);
			}
			columnNameArray = new String[columnNames.size()];
			for(int i = 0; i < columnNames.size(); i++){
				columnNameArray[i] = columnNames.get(i);
			}
			operationArray = new String[operations.size()];
			// Operator codes map to EWS comparison names; codes 9, 10, 12 and 14 become
			// NotContains, and any code not listed, such as "7" or "11", becomes Contains.
			for(int i = 0; i < operations.size(); i++){
				if(operations.get(i).equalsIgnoreCase("1")){
					operationArray[i] = "IsEqualTo";
				}
				else if(operations.get(i).equalsIgnoreCase("2")){
					operationArray[i] = "IsNotEqualTo";
				}
				else if(operations.get(i).equalsIgnoreCase("3")){
					operationArray[i] = "IsLessThan";
				}
				else if(operations.get(i).equalsIgnoreCase("4")){
					operationArray[i] = "IsLessThanOrEqualTo";
				}
				else if(operations.get(i).equalsIgnoreCase("5")){
					operationArray[i] = "IsGreaterThan";
				}
				else if(operations.get(i).equalsIgnoreCase("6")){
					operationArray[i] = "IsGreaterThanOrEqualTo";
				}
				else if(operations.get(i).equalsIgnoreCase("15")){
					operationArray[i] = "Exists";
				}
				else if(operations.get(i).equalsIgnoreCase("16")){
					operationArray[i] = "Not Exists";
				}
				else if(operations.get(i).equalsIgnoreCase("12") || operations.get(i).equalsIgnoreCase("14") || operations.get(i).equalsIgnoreCase("9") || operations.get(i).equalsIgnoreCase("10") ){
					operationArray[i] = "NotContains";
				}
				else{
					operationArray[i] = "Contains";
				}
			}
			valuesArray = new String[values.size()];
			for(int i = 0; i < values.size(); i++){
				valuesArray[i] = values.get(i);
			}
			patternArray = new String[patterns.size()];
			for(int i = 0; i < patterns.size(); i++){
				patternArray[i] = patterns.get(i);
			}
			ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
			if(connectionServerURLList.isEmpty())
			{
				Long defaultServerID = getdefaultserver(orgID);
				EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() - No connection servers available");
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),"EWS_NO_2007_SERVER","EWSno2007server","802","1",userName,domainName,defaultServerID.toString());
				return false;
			}
			Iterator<Long[]> mbxIdBatchIter = mbxIdBatchArray.iterator();
			Iterator<String[]> emailBatchIter = emailBatchArray.iterator();
			Iterator urlIterator = connectionServerURLList.iterator();
			ArrayList<String> notCollectedmbx = new ArrayList<String>();
			NativeException ne = null;
			String severity=null;
			String fid="";
			boolean isPermission = false;
			String[] columns = null;
			// serverID is overwritten with each URL's server id, so access-denied rows and logs
			// after the loop use the last URL's server.
			urlLoop:
			for(;urlIterator.hasNext();)
			{
				String ewsUrl = urlIterator.next().toString();
				Long lid = getServerIDfromURL(ewsUrl,orgID);
				String id = lid.toString();
				ne = new NativeException();
				fid = id;
				serverID = Long.parseLong(fid);
				String serverversion = ExchangeServerUtil.getServerVersion(lid);
				Object notcollobj;
				// This order names the tab-separated fields of each file line in the load query
				// that populateDB or populateData builds.
				columns = new String[] {"MSG_ID",
						"MAILBOX_ID",
						"FOLDER_NAME",
						"INTERNET_MESSAGE_ID",
						"INTERNET_MESSAGE_HEADERS",
						"SUBJECT",
						"BODY",
						"FROM_RECIPIENTS",
						"TO_RECIPIENTS",
						"CC_RECIPIENTS",
						"BCC_RECIPIENTS",
						"MESSAGE_SIZE",
						"MESSAGE_CLASS",
						"IN_REPLYTO",
						"ALLOWED_RESPONSE_ACTIONS",
						"EFFECTIVE_RIGHTS",
						"CONVERSATION_ID",
						"CONVERSATION_INDEX",
						"CONVERSATION_TOPIC",
						"IS_READ",
						"IS_DRAFT",
						"IS_FROM_ME",
						"IS_READRECIPT_REQUESTED",
						"IS_RESEND",
						"IS_SUBMITTED",
						"IS_ASSOCIATED",
						"IS_UNMODIFIED",
						"IMPORTANCE",
						"SENSITIVITY",
						"FLAG",
						"WEBCLIENT_READ_FORM_QUERYSTRING",
						"DATETIME_CREATED",
						"DATETIME_RECEIVED",
						"DATATIME_SENT",
						"HAS_ATTACHMENT"	,
						"ID"				,//Item Id
						"FILE_NAME",
						"FILE_EXTENSION",
						"FILE_CONTENT_LOCATION",
						"FILE_ID",
						"FILE_SIZE",
						"FILE_DOWNLOADED_LOCATION"
						};
						// From the second URL on, batches are rebuilt from the uncollected emails,
						// with getMbxIds mapping them back to mailbox ids in the org.
						if(!notCollectedmbx.isEmpty()){
							mbxIdBatchArray = convertToBatchArrayLong(CustomReport.getMbxIds(notCollectedmbx,orgID));
							mbxIdBatchIter = mbxIdBatchArray.iterator();
							emailBatchArray = convertToBatchArrayString(notCollectedmbx);
							emailBatchIter = emailBatchArray.iterator();
							EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch()::mxbEmailBatchArray not collectedmbx size: "+emailBatchArray.size());
						}
						ArrayList<String> urlNotCollected = new ArrayList<String>();
						// Both iterators advance together and the loop stops when either runs out;
						// 2500 mailboxes run as batches of 1000, 1000 and 500.
						while(emailBatchIter.hasNext() && mbxIdBatchIter.hasNext()){
							String[] emailIds = emailBatchIter.next();
							Long[] mbxIds = mbxIdBatchIter.next();
							ne = new NativeException();
							severity = null;
							// Without a callback the handler gets the full filter and writes rows
							// to fileName; with one, the operators, values, pattern, download
							// path, file name and body column are sent as null and isMSSQL as
							// false.
							if(callBackObject == null)
								notcollobj= EwsNativeHandler.getContentSearchEws(ewsUrl,serverversion,credentials,ne,emailIds,mbxIds,columnNameArray,operationArray,valuesArray,patternArray,fileDownloadPath,folderArray,startdate,enddate,fileName,isMSSQL,bodyColumn,callBackObject);
							else
								notcollobj= EwsNativeHandler.getContentSearchEws(ewsUrl,serverversion,credentials,ne,emailIds,mbxIds,columnNameArray,null,null,null,null,folderArray,startdate,enddate,null,false,null,callBackObject);
							severity = ne.getSeverityLevel("EWS");
							notCollectedmbx = (ArrayList<String>)notcollobj;
							// A HashSet removes duplicates within one batch's result, losing its
							// order; urlNotCollected then gathers the results of all batches of
							// this URL.
							if(notCollectedmbx != null){
								Set<String> hs = new HashSet<String>();
								hs.addAll(notCollectedmbx);
								notCollectedmbx.clear();
								notCollectedmbx.addAll(hs);
								urlNotCollected.addAll(notCollectedmbx);
							}
							if(severity==null&&notCollectedmbx!=null&&notCollectedmbx.isEmpty())
							{
								//Clean batch. Go on to the next batch
								EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() - Clean Gathering");
								continue;
							}
							else
							{
								if(notCollectedmbx!=null&&!notCollectedmbx.isEmpty())
								{
									//not collected mailbox
									EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() - Few mailboxes are not collected... Not Collected Mbx size:"+notCollectedmbx.size());
									if(severity != null)
									{
										EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() - severity !=null");
										Hashtable hash = ne.getCriticalError();
										String apiName = (String)hash.get("API_NAME");
										if(apiName.equalsIgnoreCase("EWSnofullaccess"))
										{
											EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() - EWSnofullaccess");
											DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
											isPermission=true;
										}
									}
								}
								else if(severity != null && severity.equals("SEVERE"))
								{
									EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() - Severe error");
									Hashtable hash = ne.getCriticalError();
									String apiName = (String)hash.get("API_NAME");
									if(apiName!=null&&apiName.equalsIgnoreCase("EWSnofullaccess"))
									{
										if(notCollectedmbx != null && notCollectedmbx.isEmpty())
										{
											//all mailboxes are collected so break
											EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() - Going to break");
											if(!urlNotCollected.isEmpty())
											{
												notCollectedmbx = urlNotCollected;
											}
											break urlLoop;
										}
									}
								}
							}
						}
						// The URL loop stops as soon as no batch left anything uncollected.
						if(!urlNotCollected.isEmpty())
						{
							notCollectedmbx = urlNotCollected;
						}
						if(notCollectedmbx == null || notCollectedmbx.isEmpty()){
							EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch Clean Gathering serverId:"+serverID );
							break;
						}
					}
					//If mailboxes were not collected, set not collected mailbox details.
					if(notCollectedmbx != null && notCollectedmbx.size()>0 && !isUpdate)
					{
						ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx,orgID,serverID);
					}
					// In fetch mode a "BODY" column stores the file path in that row's BODY; any
					// other column deletes the row and reloads it from the file through
					// populateData, but only when no mailbox was left uncollected.
					if(isUpdate){
						if(bodyColumn.equalsIgnoreCase("BODY")){
							UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
							updateQuery.setCriteria(new Criteria(Column.getColumn(tableName,"ID"), extraId, QueryConstants.EQUAL, true));
							updateQuery.setUpdateColumn("BODY", fileName);
							CommonUtil.getPersistence().update(updateQuery);
						}
						else{
							if(notCollectedmbx.size() == 0){
									DeleteQuery deleteQuery =  new DeleteQueryImpl(tableName);
									deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName,"ID"),extraId,QueryConstants.EQUAL, true));
									CommonUtil.getPersistence().delete(deleteQuery);
									populateData(tableName, fileName, columns, isMSSQL, dataSources, isUpdate);
							}
						}
					}
					else{
						// Report runs with a callback write no file, so the load is skipped.
						if(callBackObject == null){
							populateDB(tableName, fileName, columns, isMSSQL, dataSources);
						}
					}
					// Same final status rules as getUnreadMails, using the last batch's result and
					// the last URL's server id.
					if(severity != null && severity.equals("SEVERE"))
					{
						EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() going to fill severe error");
						Hashtable hash = ne.getCriticalError();
						String apiName = (String)hash.get("API_NAME");
						if(apiName.equals("EWSnotavailable") && isPermission)
						{
							return true;
						}
						DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
						return false;
					}else{
						DependencyDBHandler.updateStatus("EWS",orgID.toString(),null,null,null,"0",userName,domainName,fid);
					}
					return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getContentSearch() method Ends...");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Gathers message data per mailbox, optionally filtered by the keywords stored for
	 * INPUT_DATA_ID and by read state, in batches of 1000 across URLs, then loads the file the
	 * handler wrote. Return values follow getUnreadMails.
	 */
	@Override
	public boolean getMailboxContent(Hashtable inputParams)
	{
		Long orgID = (Long) inputParams.get("ORG_ID");
		Long serverID = (Long) inputParams.get("SERVER_ID");
		String domainName=(String) inputParams.get("DOMAIN_NAME");
		String userName=(String) inputParams.get("USER_NAME");
		Long inputdataid = (Long) inputParams.get("INPUT_DATA_ID");
		// OnlyUnread and OnlyRead must hold Boolean objects; a missing key means false.
		boolean onlyUnread = inputParams.get("OnlyUnread") != null?(boolean)inputParams.get("OnlyUnread"):false;
		boolean onlyRead = inputParams.get("OnlyRead") != null?(boolean)inputParams.get("OnlyRead"):false;
		try
		{
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() method Begins...");
			HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
			dependencyInput.put("orgId", orgID);
			boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType(),null).checkActions("checkEWS",dependencyInput,null);
			if(!ret)
			{
				return false;
			}
			String tableName = "MailboxMessage" + inputParams.get("CATEGORY_ID")+inputParams.get("REPORT_CONFIG_ID");			
			String fileName = getFileName(tableName, serverID, true);
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() : fileName : "+fileName);
			
			String folderArray[] = inputParams.get("FOLDER_ARRAY") != null?(String [])inputParams.get("FOLDER_ARRAY"):null;
			String startdate = inputParams.get("START_DATE") != null?(String)inputParams.get("START_DATE"):null;
			String enddate = inputParams.get("END_DATE") != null?(String)inputParams.get("END_DATE"):null;
			Properties credentials = new Properties();
			String dataSources = (String)inputParams.get("dataSources");
			Hashtable<String, ArrayList> mbxEmailIdMap = new Hashtable<String, ArrayList>();
			mbxEmailIdMap = CustomReport.getMbxEmailIdList(dataSources);
			ArrayList<String[]> emailBatchArray = convertToBatchArrayString(mbxEmailIdMap.get("EMAIL_LIST"));
			ArrayList<Long[]> mbxIdBatchArray = convertToBatchArrayLong(mbxEmailIdMap.get("MAILBOX_ID_LIST"));
			// If either batch list is empty, from an empty selection or a failed conversion, the
			// 807 error is recorded and true is returned.
			if(emailBatchArray.size()==0||mbxIdBatchArray.size()==0){ 
				//To fill no mailboxes error.
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - No Mailbox were selected");
				fillNoMbxSelectedError(userName,domainName,orgID);
				return true;
			}
			DependencyDBHandler.clearExceptions("EWS",userName,domainName,orgID,1);
			if(userName != null)
			{
				String mailboxUPN = CustomReport.getmailboxupn(userName,orgID,domainName);
				if(mailboxUPN == null)
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - mailboxUPN is null");
					fillValidMbxError(userName,domainName,orgID);
					return true;
				}
				credentials.put("USER_NAME",userName);
				credentials.put("DOMAIN_NAME",domainName);
				credentials.put("PASSWORD",inputParams.get("PASSWORD"));
				credentials.put("MAILBOX_UPN",mailboxUPN);
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - Credentials set");
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
			boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
			
			DataObject contentGatheringKeywordsDataObject = CommonUtil.getPersistence().get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), inputdataid, QueryConstants.EQUAL));
			
			String messageSubjectKeywords = null;
			String messageBodyKeywords = null;
			String attachmentFileNameKeywords = null;
			String attachmentFileExtensionKeywords = null;
			String attachmentFileKeywords = "";
			String attachmentFileSizeRelation = null;
			int attachmentFileSizeKeyword = 0;
			// Subject and body keys have each doubled backslash collapsed to one, so a stored a\\b
			// becomes a\b; an empty result becomes null and means no filter.
			if(contentGatheringKeywordsDataObject.size("ContentKeywords") > 0)
			{
				messageSubjectKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Message Subject");
				messageSubjectKeywords= messageSubjectKeywords.replace("\\\\","\\");
				if(messageSubjectKeywords.equals(""))
				{
					messageSubjectKeywords = null;
				}
				messageBodyKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Message Body");
				messageBodyKeywords = messageBodyKeywords.replace("\\\\","\\");
				if(messageBodyKeywords.equals(""))
				{
					messageBodyKeywords = null;
				}
				// Attachment name and extension keys are joined into one string with nothing added
				// between them, "report" and "pdf" giving "reportpdf"; when both are empty the
				// joined value becomes null further down.
				attachmentFileNameKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Attachment File Name");
				
				if(attachmentFileNameKeywords.equals(""))
				{
					attachmentFileNameKeywords = null;
				}
				else
					attachmentFileKeywords = attachmentFileKeywords + attachmentFileNameKeywords;
				attachmentFileExtensionKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Attachment File Extension");
				
				if(attachmentFileExtensionKeywords.equals(""))
				{
					attachmentFileExtensionKeywords = null;
				}
				else
					attachmentFileKeywords = attachmentFileKeywords + attachmentFileExtensionKeywords;
				// The size filter is read as megabytes and turned into bytes: "2" gives 2 * 1024 *
				// 1024 = 2097152. A value of 0 becomes 1; a value of 2048 or more exceeds the int
				// range and wraps, 2048 giving -2147483648. A non-integer value throws and the
				// method returns false.
				Row r = contentGatheringKeywordsDataObject.getRow("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Size", QueryConstants.EQUAL));
				if(r != null)
				{
					attachmentFileSizeRelation = (String)r.get("FILTER_RELATION");
					attachmentFileSizeKeyword = Integer.parseInt((String)r.get("FILTER_VALUE"))*1024*1024;
					if(attachmentFileSizeKeyword == 0){
						attachmentFileSizeKeyword = 1;
					}
				}
			}
			if(attachmentFileKeywords.equals(""))
			{
				attachmentFileKeywords = null;
			}
			String[] columns = null;
			// The short column list, without file name, extension and size, is used when there is
			// no attachment filter or when OnlyUnread or OnlyRead is set.
			if(((attachmentFileKeywords == null) && (attachmentFileSizeRelation == null)) || onlyUnread || onlyRead){
				columns = new String[] {"MSG_ID",
						"MAILBOX_ID",
						"FOLDER_NAME",
						"MESSAGE_ID",
						"MESSAGE_SUBJECT",
						"MESSAGE_FROM",
						"MESSAGE_TO",
						"MESSAGE_CLASS",
						"MESSAGE_SIZE",
						"DELIVERY_TIME",
				};
			}
			else{
				columns = new String[] {"MSG_ID",
						"MAILBOX_ID",
						"FOLDER_NAME",
						"MESSAGE_ID",
						"MESSAGE_SUBJECT",
						"MESSAGE_FROM",
						"MESSAGE_TO",
						"MESSAGE_CLASS",
						"MESSAGE_SIZE",
						"DELIVERY_TIME",
						"FILE_NAME",
						"FILE_EXTENSION",
						"SIZE",
				};
			}
			ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
			if(connectionServerURLList.isEmpty())
			{
				Long defaultServerID = getdefaultserver(orgID);
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - No connection servers available");
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),"EWS_NO_2007_SERVER","EWSno2007server","802","1",userName,domainName,defaultServerID.toString());
				return false;
			}
			Iterator<Long[]> mbxIdBatchIter = mbxIdBatchArray.iterator();
			Iterator<String[]> emailBatchIter = emailBatchArray.iterator();
			Iterator urlIterator = connectionServerURLList.iterator();
			ArrayList<String> notCollectedmbx = new ArrayList<String>();
			NativeException ne = null;
			String severity=null;
			String fid="";
			boolean isPermission = false;
			urlLoop:
			for(;urlIterator.hasNext();)
			{
				String ewsUrl = urlIterator.next().toString();
				Long lid = getServerIDfromURL(ewsUrl,orgID);
				String id = lid.toString();
				ne = new NativeException();
				fid = id;
				String serverversion = ExchangeServerUtil.getServerVersion(lid);
				// From the second URL on, both batch lists are rebuilt from the mailboxes the
				// previous URL left uncollected.
				if(!notCollectedmbx.isEmpty()){
					mbxIdBatchArray = convertToBatchArrayLong(CustomReport.getMbxIds(notCollectedmbx,orgID));
					mbxIdBatchIter = mbxIdBatchArray.iterator();
					emailBatchArray = convertToBatchArrayString(notCollectedmbx);
					emailBatchIter = emailBatchArray.iterator();
					EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent()::mxbEmailBatchArray not collectedmbx size: "+emailBatchArray.size());
				}
				ArrayList<String> urlNotCollected = new ArrayList<String>();
				// ne and severity are reset for each batch, so a SEVERE result is copied here
				// before a later batch replaces it.
				NativeException urlSevereNe = null;
				while(emailBatchIter.hasNext() && mbxIdBatchIter.hasNext()){
					String[] emailIds = emailBatchIter.next();
					Long[] mbxIds = mbxIdBatchIter.next();
					ne = new NativeException();
					severity = null;
					Object notcollobj= EwsNativeHandler.getMailboxContentEws(ewsUrl,serverversion,credentials,ne,emailIds,mbxIds,messageSubjectKeywords,messageBodyKeywords,attachmentFileKeywords,attachmentFileSizeRelation,attachmentFileSizeKeyword,folderArray,startdate,enddate,fileName,isMSSQL,onlyUnread,onlyRead);
					severity = ne.getSeverityLevel("EWS");
					if(severity != null && severity.equals("SEVERE"))
					{
						urlSevereNe = ne;
					}
					notCollectedmbx = (ArrayList<String>)notcollobj;
					if(notCollectedmbx != null){
						Set<String> hs = new HashSet<String>();
						hs.addAll(notCollectedmbx);
						notCollectedmbx.clear();
						notCollectedmbx.addAll(hs);
						urlNotCollected.addAll(notCollectedmbx);
					}
					// A clean batch goes on to the next batch, and the check after the batch loop
					// ends the URL loop when no batch left anything uncollected.
					if(severity==null&&notCollectedmbx!=null&&notCollectedmbx.isEmpty())
					{
						//Clean batch. Go on to the next batch
						EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - Clean Gathering");
						continue;
					}
					else
					{
						if(notCollectedmbx!=null&&!notCollectedmbx.isEmpty())
						{
							//not collected mailbox
							EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - Few mailboxes are not collected... Not Collected Mbx size:"+notCollectedmbx.size());

							if(severity != null)
							{
								EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - severity !=null");
								Hashtable hash = ne.getCriticalError();
								String apiName = (String)hash.get("API_NAME");
								if(apiName.equalsIgnoreCase("EWSnofullaccess"))
								{
									EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - EWSnofullaccess");
									DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
									isPermission=true;
								}
							}
						}
						else if(severity != null && severity.equals("SEVERE"))
						{
							EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - Severe error");
							Hashtable hash = ne.getCriticalError();
							String apiName = (String)hash.get("API_NAME");
							if(apiName!=null&&apiName.equalsIgnoreCase("EWSnofullaccess"))
							{
								if(notCollectedmbx != null && notCollectedmbx.isEmpty())
								{
									//all mailboxes are collected so break
									EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() - Going to break");
									if(!urlNotCollected.isEmpty())
									{
										notCollectedmbx = urlNotCollected;
									}
									break urlLoop;
								}
							}
						}
					}
				}
				// A severe error of an earlier batch of this URL is kept for the status below.
				if(urlSevereNe != null)
				{
					ne = urlSevereNe;
					severity = "SEVERE";
				}
				if(!urlNotCollected.isEmpty())
				{
					notCollectedmbx = urlNotCollected;
				}
				if(notCollectedmbx == null || notCollectedmbx.isEmpty()){
					EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent Clean Gathering serverId:"+serverID);
					break;
				}
			}
			//If mailboxes were not collected, set not collected mailbox details.
			if(notCollectedmbx != null && notCollectedmbx.size()>0)
			{
				ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx,orgID,serverID);
			}
			// The file is loaded whatever the outcome; populateDB first deletes this table's rows
			// for the mailbox ids in dataSources.
			populateDB(tableName, fileName, columns, isMSSQL, dataSources);
			if(severity != null && severity.equals("SEVERE"))
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() going to fill severe error");
				Hashtable hash = ne.getCriticalError();
				String apiName = (String)hash.get("API_NAME");
				if(apiName.equals("EWSnotavailable") && isPermission)
				{
					return true;
				}
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
				return false;
			}else{
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),null,null,null,"0",userName,domainName,fid);
			}
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailboxContent() method Ends...");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Gathers public folder messages for the parallel PF_ID_LIST and ENTRY_ID_LIST inputs in one
	 * call per URL, without batching, using the keyword rules of getMailboxContent. Uncollected
	 * entries narrow both arrays for the next URL, and "EWSnofullaccesspf" is the permission error
	 * recorded.
	 */
	@Override
	public boolean getPublicFolderContent(Hashtable inputParams)
	{
		Long orgID = (Long) inputParams.get("ORG_ID");
		Long serverID = (Long) inputParams.get("SERVER_ID");
		String domainName=(String) inputParams.get("DOMAIN_NAME");
		String userName=(String) inputParams.get("USER_NAME");
		String password=(String) inputParams.get("PASSWORD");
		NativeListener callBackObject = (NativeListener)inputParams.get("CALLBACK_OBJ");
		Long inputdataid = (Long) inputParams.get("INPUT_DATA_ID");
		try
		{
			EmpUtil.log(Level.INFO,"EwsDataProvider::getPublicFolderContent() method Begins...");
			HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
			dependencyInput.put("orgId", orgID);
			boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType(),null).checkActions("checkEWS",dependencyInput,null);
			if(!ret)
			{
				return false;
			}
			ArrayList<Long> pfIdlist=(ArrayList)inputParams.get("PF_ID_LIST");
			ArrayList<String> entryIdlist=(ArrayList)inputParams.get("ENTRY_ID_LIST");
			// Both lists must be present; a missing one throws and the method returns false.
			Long pfIds[]=(Long[])pfIdlist.toArray(new Long[pfIdlist.size()]);
			String entryIds[]=(String[])entryIdlist.toArray(new String[entryIdlist.size()]);
			DataObject contentGatheringKeywordsDataObject = CommonUtil.getPersistence().get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), inputdataid, QueryConstants.EQUAL));
			
			String messageSubjectKeywords = null;
			String messageBodyKeywords = null;
			String attachmentFileNameKeywords = null;
			String attachmentFileExtensionKeywords = null;
			String attachmentFileKeywords = "";
			String attachmentFileSizeRelation = null;
			int attachmentFileSizeKeyword = 0;
			if(contentGatheringKeywordsDataObject.size("ContentKeywords") > 0)
			{
				messageSubjectKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Message Subject");
				messageSubjectKeywords= messageSubjectKeywords.replace("\\\\","\\");
				if(messageSubjectKeywords.equals(""))
				{
					messageSubjectKeywords = null;
				}
				messageBodyKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Message Body");
				messageBodyKeywords= messageBodyKeywords.replace("\\\\","\\");
				if(messageBodyKeywords.equals(""))
				{
					messageBodyKeywords = null;
				}
				attachmentFileNameKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Attachment File Name");
				
				if(attachmentFileNameKeywords.equals(""))
				{
					attachmentFileNameKeywords = null;
				}
				else
					attachmentFileKeywords = attachmentFileKeywords + attachmentFileNameKeywords;
				attachmentFileExtensionKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Attachment File Extension");
				
				if(attachmentFileExtensionKeywords.equals(""))
				{
					attachmentFileExtensionKeywords = null;
				}
				else
					attachmentFileKeywords = attachmentFileKeywords + attachmentFileExtensionKeywords;
				Row r = contentGatheringKeywordsDataObject.getRow("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Size", QueryConstants.EQUAL));
				if(r != null)
				{
					attachmentFileSizeRelation = (String)r.get("FILTER_RELATION");
					attachmentFileSizeKeyword = Integer.parseInt((String)r.get("FILTER_VALUE"))*1024*1024;
					if(attachmentFileSizeKeyword == 0){
						attachmentFileSizeKeyword = 1;
					}
				}
			}
			if(attachmentFileKeywords.equals(""))
			{
				attachmentFileKeywords = null;
			}
			String startDate = inputParams.get("START_DATE") != null?(String)inputParams.get("START_DATE"):null;
			String endDate = inputParams.get("END_DATE") != null?(String)inputParams.get("END_DATE"):null;
			DependencyDBHandler.clearExceptions("EWS",userName,domainName,orgID,1);
			Properties credentials = new Properties();
			if(userName != null)
			{
				String mailboxUPN = CustomReport.getmailboxupn(userName,orgID,domainName);
				if(mailboxUPN == null)
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getPublicFolderContent() - mailboxUPN is null");
					fillValidMbxError(userName,domainName,orgID);
					return true;
				}
				// A UPN of "-1" adds the org's mailbox email for the domain under MAILBOX_EMAIL.
				if("-1".equals(mailboxUPN))
				{
					String mailboxEmail=CustomReport.getMailboxEmail(orgID,domainName);
					credentials.put("MAILBOX_EMAIL",mailboxEmail);
				}
				credentials.put("USER_NAME",userName);
				credentials.put("DOMAIN_NAME",domainName);
				credentials.put("PASSWORD",password);
				credentials.put("MAILBOX_UPN",mailboxUPN);
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::getPublicFolderContent() - Credentials set");
			String tableName = "PublicFolderMessage" + inputParams.get("CATEGORY_ID")+inputParams.get("REPORT_CONFIG_ID");
			String fileName = getFileName(tableName, serverID, true);
			EmpUtil.log(Level.INFO,"EwsDataProvider::getPublicFolderContent() : fileName : "+fileName);
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
			boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
			String[] columns = null;
			// Public folder rows carry PUBLIC_FOLDER_ID instead of MAILBOX_ID; file name,
			// extension and size are added only with an attachment filter.
			if((attachmentFileKeywords == null) && (attachmentFileSizeRelation == null)){
				columns = new String[] {"MSG_ID",
						"PUBLIC_FOLDER_ID",
						"MESSAGE_ID",
						"MESSAGE_SUBJECT",
						"MESSAGE_FROM",
						"MESSAGE_TO",
						"MESSAGE_CLASS",
						"MESSAGE_SIZE",
						"DELIVERY_TIME",
				};
			}
			else{
				columns = new String[] {"MSG_ID",
						"PUBLIC_FOLDER_ID",
						"MESSAGE_ID",
						"MESSAGE_SUBJECT",
						"MESSAGE_FROM",
						"MESSAGE_TO",
						"MESSAGE_CLASS",
						"MESSAGE_SIZE",
						"DELIVERY_TIME",
						"FILE_NAME",
						"FILE_EXTENSION",
						"SIZE",
				};
			}
			NativeException ne = null;
			String severity=null;
			String fid="";
			ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
			if(connectionServerURLList.isEmpty())
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getPublicFolderContent() - No connection servers available");
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),"EWS_NO_2007_SERVER","EWSno2007server","802","1",userName,domainName,getdefaultserver(orgID).toString());
				return false;
			}
			Iterator urlIterator = connectionServerURLList.iterator();
			ArrayList<String> notCollectedpf = new ArrayList<String>();
			boolean isPermission = false;
			for(;urlIterator.hasNext();)
			{
				String ewsUrl = urlIterator.next().toString();
				Long lid = getServerIDfromURL(ewsUrl,orgID);
				String id = lid.toString();
				ne = new NativeException();
				fid = id;
				String serverversion = ExchangeServerUtil.getServerVersion(lid);
				Object notcollobj = EwsNativeHandler.getPublicFolderContentEws(ewsUrl,serverversion,credentials,ne,entryIds,pfIds,messageSubjectKeywords,messageBodyKeywords,attachmentFileKeywords,attachmentFileSizeRelation,attachmentFileSizeKeyword,startDate, endDate,fileName,isMSSQL);
				severity = ne.getSeverityLevel("EWS");
				notCollectedpf = (ArrayList<String>)notcollobj;
				// Duplicates are removed through a HashSet, so the entry ids sent to the next URL
				// lose their order.
				if(notCollectedpf != null){
					Set<String> hs = new HashSet<String>();
					hs.addAll(notCollectedpf);
					notCollectedpf.clear();
					notCollectedpf.addAll(hs);
				}
				if(severity==null&&notCollectedpf!=null&&notCollectedpf.isEmpty())
				{
					//Clean data. Break from loop
					EmpUtil.log(Level.INFO,"EwsDataProvider::getPFContent Clean Gathering");
					break;
				}
				else
				{
					if(notCollectedpf!=null&&!notCollectedpf.isEmpty())
					{
						//not collected public folder entries
						EmpUtil.log(Level.INFO,"EwsDataProvider::getPFContent some mbx not collected. NotCollectedsize:"+notCollectedpf.size());
						// The uncollected entry ids are looked up again through getPfIdEntyMap;
						// pfIds is then replaced by CustomReport.getPfIds for the resulting entry
						// ids, so that call decides the folder ids sent next.
						entryIds = notCollectedpf.toArray(new String[notCollectedpf.size()]);
						HashMap<String,ArrayList> pfIdEntryMap=ContentUtil.getContentUtilInstance().getPfIdEntyMap(null, orgID, entryIds);
						pfIdlist=pfIdEntryMap.get("PF_ID_LIST");
						entryIdlist=pfIdEntryMap.get("ENTRY_ID_LIST");
						pfIds=(Long[])pfIdlist.toArray(new Long[pfIdlist.size()]);
						entryIds=(String[])entryIdlist.toArray(new String[entryIdlist.size()]);
						pfIds=CustomReport.getPfIds(entryIds);
						if(severity != null)
						{
							Hashtable hash = ne.getCriticalError();
							String apiName = (String)hash.get("API_NAME");
							if(apiName.equals("EWSnofullaccesspf"))
							{
								DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
								isPermission = true;
							}
						}
					}
					else if(severity != null && severity.equals("SEVERE"))
					{
						EmpUtil.log(Level.INFO,"EwsDataProvider::getPFContent only severe error");
						Hashtable hash = ne.getCriticalError();
						String apiName = (String)hash.get("API_NAME");
						if(apiName.equals("EWSnofullaccesspf"))
						{
							break;
						}
					}
				}
				
			}
			// dataSources is null here, so populateDB deletes every row of the table before
			// building the load.
			populateDB(tableName, fileName, columns, isMSSQL, null);
			if(severity != null && severity.equals("SEVERE"))
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getPfContent() going to fill severe error");
				Hashtable hash = ne.getCriticalError();
				String apiName = (String)hash.get("API_NAME");
				if(apiName.equals("EWSnotavailable") && isPermission)
				{
					return true;
				}
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
				return false;
			}else{
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),null,null,null,"0",userName,domainName,fid);
			}
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getPublicFolderContent() method Ends...");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	@Override
	public boolean getMailboxAutoReply(Hashtable inputParams)
	{
		return false;
	}

	@Override
	public boolean getMailboxPermission(Hashtable inputParams)
	{
		return false;
	}
	/**
	 * Gathers message age data in batches of 1000 across URLs. The handler gets the table name and
	 * columns itself and no populateDB call follows. As in getMailRespTime, and unlike the other
	 * gathering methods, a SEVERE "EWSnotavailable" after a permission error returns false.
	 */
	@Override
	public boolean getAgeOfMessage(Hashtable inputParams) {
		Long orgID = (Long)inputParams.get("ORG_ID");
        Long serverID = (Long)inputParams.get("SERVER_ID");
        String domainName = (String)inputParams.get("DOMAIN_NAME");
        String userName = (String)inputParams.get("USER_NAME");
        String password = (String)inputParams.get("PASSWORD");
        try
		{
			String startdate,enddate;
			Properties credentials;
			HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
			dependencyInput.put("orgId", orgID);
			boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType(),null).checkActions("checkEWS",dependencyInput,null);
			if(!ret)
			{
				return false;
			}
			String tableName = "AgeOfMessage" + inputParams.get("CATEGORY_ID")+inputParams.get("REPORT_CONFIG_ID");
			String fileName = getFileName(tableName, serverID, true);
			String columns[]={"MSG_ID","MAILBOX_ID","FOLDER_NAME","ITEM_SIZE","DATE_TIME_CREATED"};
			// A trailing ".txt" is cut off: "AgeOfMessage5123.txt" becomes "AgeOfMessage5123".
			fileName = fileName.endsWith(".txt")?fileName.substring(0,fileName.length()-4):fileName;
			EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage() method Begins... "+fileName);
			NativeException ne = null;
			String severity = null;
			boolean isPermission = false;
			startdate = inputParams.get("START_DATE") != null?(String)inputParams.get("START_DATE"):null;
			enddate = inputParams.get("END_DATE") != null?(String)inputParams.get("END_DATE"):null;
			String folderArray[] = inputParams.get("FOLDER_ARRAY") != null?(String [])inputParams.get("FOLDER_ARRAY"):null;
			String dataSources = (String)inputParams.get("dataSources");
			DependencyDBHandler.clearExceptions("EWS",userName,domainName,orgID,1);			
			credentials=new Properties();
			if(userName != null)
			{
				String mailboxUPN = CustomReport.getmailboxupn(userName,orgID,domainName);
				if(mailboxUPN == null)
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage() - mailboxUPN is null");
					fillValidMbxError(userName,domainName,orgID);
					return true;
				}
				credentials.put("USER_NAME",userName);
				credentials.put("DOMAIN_NAME",domainName);
				credentials.put("PASSWORD",password);
				credentials.put("MAILBOX_UPN",mailboxUPN);
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage() - Credentials set");
			
			Hashtable<String, ArrayList> mbxEmailIdMap = new Hashtable<String, ArrayList>();
			mbxEmailIdMap = CustomReport.getMbxEmailIdList(dataSources);
			ArrayList<String[]> emailBatchArray = convertToBatchArrayString(mbxEmailIdMap.get("EMAIL_LIST"));
			ArrayList<Long[]> mbxIdBatchArray = convertToBatchArrayLong(mbxEmailIdMap.get("MAILBOX_ID_LIST"));
			
			if(emailBatchArray.size()==0||mbxIdBatchArray.size()==0)
			{ 
				EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage() - No Mailbox were selected");
				fillNoMbxSelectedError(userName,domainName,orgID);
				return true;
			}
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
			boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
			
			ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
			if(connectionServerURLList.isEmpty())
			{
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),"EWS_NO_2007_SERVER","EWSno2007server","802","1",userName,domainName,getdefaultserver(orgID).toString());
				return false;
			}
			Iterator<Long[]> mbxIdBatchIter = mbxIdBatchArray.iterator();
			Iterator<String[]> emailBatchIter = emailBatchArray.iterator();
			Iterator urlIterator = connectionServerURLList.iterator();
			ArrayList<String> notCollectedmbx = new ArrayList<String>();
			String fid="";
			urlLoop:
			for(;urlIterator.hasNext();)
			{
				String ewsUrl = urlIterator.next().toString();
				Long lid = getServerIDfromURL(ewsUrl,orgID);
				String id = lid.toString();
				fid = id;
				String serverversion = ExchangeServerUtil.getServerVersion(lid);
				if(!notCollectedmbx.isEmpty()){
					mbxIdBatchArray = convertToBatchArrayLong(CustomReport.getMbxIds(notCollectedmbx,orgID));
					mbxIdBatchIter = mbxIdBatchArray.iterator();
					emailBatchArray = convertToBatchArrayString(notCollectedmbx);
					emailBatchIter = emailBatchArray.iterator();
					EmpUtil.log(Level.INFO,"EwsDataProvider::mxbEmailBatchArray not collectedmbx size: "+emailBatchArray.size());
				}
				// Collects the uncollected mailboxes of every batch of this URL, so the next URL
				// retries all of them.
				ArrayList<String> urlNotCollected = new ArrayList<String>();
				while(emailBatchIter.hasNext() && mbxIdBatchIter.hasNext()){
					String[] emailIds = emailBatchIter.next();
					Long[] mbxIds = mbxIdBatchIter.next();
					ne = new NativeException();
					severity = null;
					Object notcollobj = EwsNativeHandler.getAgeOfMessageEws(ewsUrl,serverversion,credentials,ne,emailIds,mbxIds,folderArray,startdate,enddate,fileName,isMSSQL,tableName,columns);
					severity = ne.getSeverityLevel("EWS");
					notCollectedmbx = (ArrayList<String>)notcollobj;
					if(notCollectedmbx != null){
						Set<String> hs = new HashSet<String>();
						hs.addAll(notCollectedmbx);
						notCollectedmbx.clear();
						notCollectedmbx.addAll(hs);
						urlNotCollected.addAll(notCollectedmbx);
					}
					// There is no separate clean-batch test; a clean batch passes both branches. A
					// SEVERE "EWSnofullaccess" with no mailbox left stops all URLs at once.
					if(notCollectedmbx!=null&&!notCollectedmbx.isEmpty())
					{
						EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage some mbx not collected. NotCollectedsize:"+notCollectedmbx.size());
						if(severity != null)
						{
							Hashtable hash = ne.getCriticalError();
							String apiName = (String)hash.get("API_NAME");
							if(apiName.equals("EWSnofullaccess"))
							{
								DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
								isPermission = true;
							}
						}
					}
					else if(severity != null && severity.equals("SEVERE"))
					{
						EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage only severe error");
						Hashtable hash = ne.getCriticalError();
						String apiName = (String)hash.get("API_NAME");								
						if(apiName.equals("EWSnofullaccess"))
						{
							EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage() breaking from urlLoop");
							if(!urlNotCollected.isEmpty())
							{
								notCollectedmbx = urlNotCollected;
							}
							break urlLoop;
						}
					}
				}
				// The union over this URL's batches replaces the last batch's list before the
				// clean test, so one failed batch sends its mailboxes to the next URL.
				if(!urlNotCollected.isEmpty())
				{
					notCollectedmbx = urlNotCollected;
				}
				if(notCollectedmbx == null || notCollectedmbx.isEmpty())
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage Clean Gathering serverId:"+serverID);
					break;
				}
			}
			if(notCollectedmbx != null && !notCollectedmbx.isEmpty())
			{
				ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx,orgID,serverID);
			}
			if(severity != null && severity.equals("SEVERE"))
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage() going to fill severe error");
				Hashtable hash = ne.getCriticalError();
				String apiName = hash!=null ? ((String)hash.get("API_NAME")) : "";
				if(apiName.equals("EWSnotavailable") && isPermission)
					{
						return false;
					}
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
				return false;
			}else{
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),null,null,null,"0",userName,domainName,fid);
			}
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
        finally{
        	try
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage() method Ends...");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        }
	}
	@Override
	public boolean getVolume(Hashtable inputParams)
	{
		return false;
	}
	/**
	 * Records the "EWSnoValidMailbox" error 800 with status 1 against the org's default server;
	 * failures are only printed.
	 */
	private void fillValidMbxError(String userName,String domainName,Long orgID)
	{
		try
		{
			EmpUtil.log(Level.INFO,"EwsDataProvider::fillValidMbxError() Starts...");
			Long defaultServerID=getdefaultserver(orgID);
			String moduleName = "EWS_NO_VALID_MAILBOX";
			String apiName = "EWSnoValidMailbox";
			String errorCode = "800";
			HashMap<String,String> inputs = new HashMap<String,String>();
			inputs.put("orgId",orgID.toString());
			inputs.put("moduleName",moduleName);
			inputs.put("apiName",apiName);
			inputs.put("errorCode",errorCode);
			inputs.put("status","1");
			inputs.put("userName",userName);
			inputs.put("domainName",domainName);
			inputs.put("serverId",defaultServerID.toString());
			DependencyChecker.getInstance().getHandler("EWS",null).updateStatus(inputs);
			EmpUtil.log(Level.INFO,"EwsDataProvider::fillValidMbxError() Ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}	
	}
	/**
	 * Records the "NoMailboxSelected" error 807 with status 1 against the org's default server; it
	 * is static, so it can be called without an instance.
	 */
	public static void fillNoMbxSelectedError(String userName,String domainName,Long orgID){
		try{
			EmpUtil.log(Level.INFO,"EwsDataProvider::fillNoMbxSelectedError() Starts...");
			Long defaultServerID=getdefaultserver(orgID);
			String moduleName = "NO_MAILBOX_SELECTED";
			String apiName = "NoMailboxSelected";
			String errorCode = "807";
			HashMap<String,String> inputs = new HashMap<String,String>();
			inputs.put("orgId",orgID.toString());
			inputs.put("moduleName",moduleName);
			inputs.put("apiName",apiName);
			inputs.put("errorCode",errorCode);
			inputs.put("status","1");
			inputs.put("userName",userName);
			inputs.put("domainName",domainName);
			inputs.put("serverId",defaultServerID.toString());
			DependencyChecker.getInstance().getHandler("EWS",null).updateStatus(inputs);
			EmpUtil.log(Level.INFO,"EwsDataProvider::fillNoMbxSelectedError() Ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Loads the AccessDeniedMbx rows matching cri, adds one new row per name with the given org id
	 * and writes the data object back; synchronized on this instance, so two calls on it do not
	 * interleave. A name listed twice gives two rows.
	 */
	private synchronized void setAccessDeniedMbxDO(ArrayList<String> notCollectedmbx,Criteria cri,Long orgID)
	  {
	    try{
	      DataObject mbxDO = CommonUtil.getPersistence().get("AccessDeniedMbx",cri);
	      if (mbxDO != null)
	      {
	        for (int i = 0; i < notCollectedmbx.size(); i++)
	        {
	          Row row = new Row("AccessDeniedMbx");
	          row.set("MAILBOX_NAME", notCollectedmbx.get(i));
	          row.set("ORG_ID", orgID);
	          mbxDO.addRow(row);
	          
	        }
	        CommonUtil.getPersistence().update(mbxDO);
	      }
	    }
	    catch(DataAccessException e){
	    	e.printStackTrace();
	    }
	  }

	/**
	 * Gathers mail response times in batches of 1000 across URLs, loads the file through
	 * populateDB whatever the outcome, and writes the final status from the last batch's result. A
	 * SEVERE "EWSnotavailable" after a permission error returns false here.
	 */
	@Override
	public boolean getMailRespTime(Hashtable inputParams){
		Long orgID = (Long)inputParams.get("ORG_ID");
        Long serverID = (Long)inputParams.get("SERVER_ID");
        String domainName = (String)inputParams.get("DOMAIN_NAME");
        String userName = (String)inputParams.get("USER_NAME");
        String password = (String)inputParams.get("PASSWORD");
        try
		{
			String startdate,enddate;
			Properties credentials;
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() method Begins...");
			HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() userName -->"+userName);
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() domainName -->"+domainName);
			dependencyInput.put("orgId", orgID);
			boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType(),null).checkActions("checkEWS",dependencyInput,null);
			if(!ret)
			{
				return false;
			}
			String tableName = "MailResponseTime" + inputParams.get("CATEGORY_ID")+inputParams.get("REPORT_CONFIG_ID");
			String fileName = getFileName(tableName, serverID, true);
			String columns[]={"MESSAGE_FROM","MESSAGE_TO","MESSAGE_SUBJECT","MESSAGE_ID","IN_REPLY_TO","DATE_TIME_RCVD","DATE_TIME_SENT","MAILBOX_ID","IS_RCVD"};
			NativeException ne = null;
			String severity = null;
			boolean isPermission = false;
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() : fileName : "+fileName);
			startdate = inputParams.get("START_DATE") != null?(String)inputParams.get("START_DATE"):null;
			enddate = inputParams.get("END_DATE") != null?(String)inputParams.get("END_DATE"):null;
			String dataSources = (String)inputParams.get("dataSources");
			DependencyDBHandler.clearExceptions("EWS",userName,domainName,orgID,1);			
			credentials=new Properties();
			if(userName != null)
			{
				String mailboxUPN = CustomReport.getmailboxupn(userName,orgID,domainName);
				if(mailboxUPN == null)
				{
					EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - mailboxUPN is null");
					fillValidMbxError(userName,domainName,orgID);
					return true;
				}
				credentials.put("USER_NAME",userName);
				credentials.put("DOMAIN_NAME",domainName);
				credentials.put("PASSWORD",password);
				credentials.put("MAILBOX_UPN",mailboxUPN);
			}
			EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - Credentials set");
			
			Hashtable<String, ArrayList> mbxEmailIdMap = new Hashtable<String, ArrayList>();
			mbxEmailIdMap = CustomReport.getMbxEmailIdList(dataSources);
			ArrayList<String[]> emailBatchArray = convertToBatchArrayString(mbxEmailIdMap.get("EMAIL_LIST"));
			ArrayList<Long[]> mbxIdBatchArray = convertToBatchArrayLong(mbxEmailIdMap.get("MAILBOX_ID_LIST"));
			
			if(emailBatchArray.size()==0||mbxIdBatchArray.size()==0)
			{ 
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - No Mailbox were selected");
				fillNoMbxSelectedError(userName,domainName,orgID);
				return true;
			}
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
			boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
			
			ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
			if(connectionServerURLList.isEmpty())
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - No connection servers available");
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),"EWS_NO_2007_SERVER","EWSno2007server","802","1",userName,domainName,getdefaultserver(orgID).toString());
				return false;
			}
			String fid="";
			Iterator<Long[]> mbxIdBatchIter = mbxIdBatchArray.iterator();
			Iterator<String[]> emailBatchIter = emailBatchArray.iterator();
			Iterator urlIterator = connectionServerURLList.iterator();
			ArrayList<String> notCollectedmbx = new ArrayList<String>();
			urlLoop:
			for(;urlIterator.hasNext();)
			{
				String ewsUrl = urlIterator.next().toString();
				Long lid = getServerIDfromURL(ewsUrl,orgID);
				String id = lid.toString();
				// ne is set per URL as well as per batch, so the final status reads a non-null
				// exception even when a URL gets no batch.
				ne = new NativeException();
				fid = id;
				String serverVersion = ExchangeServerUtil.getServerVersion(lid);
				if(!notCollectedmbx.isEmpty()){
					mbxIdBatchArray = convertToBatchArrayLong(CustomReport.getMbxIds(notCollectedmbx,orgID));
					mbxIdBatchIter = mbxIdBatchArray.iterator();
					emailBatchArray = convertToBatchArrayString(notCollectedmbx);
					emailBatchIter = emailBatchArray.iterator();
					EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime()::mxbEmailBatchArray not collectedmbx size: "+emailBatchArray.size());
				}
				ArrayList<String> urlNotCollected = new ArrayList<String>();
				while(emailBatchIter.hasNext() && mbxIdBatchIter.hasNext()){
					String[] emailIds = emailBatchIter.next();
					Long[] mbxIds = mbxIdBatchIter.next();
					ne = new NativeException();
					severity = null;
					Object notcollobj = EwsNativeHandler.getMailTrespTimeEws(ewsUrl,serverVersion,credentials,ne,emailIds,mbxIds,startdate,enddate,fileName,isMSSQL);
					severity = ne.getSeverityLevel("EWS");
					notCollectedmbx = (ArrayList<String>)notcollobj;
					if(notCollectedmbx != null){
						Set<String> hs = new HashSet<String>();
						hs.addAll(notCollectedmbx);
						notCollectedmbx.clear();
						notCollectedmbx.addAll(hs);
						urlNotCollected.addAll(notCollectedmbx);
					}
					if(severity==null&&notCollectedmbx!=null&&notCollectedmbx.isEmpty())
					{
						//Clean batch. Go on to the next batch
						EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - Clean Gathering");
						continue;
					}
					else
					{
						if(notCollectedmbx!=null&&!notCollectedmbx.isEmpty())
						{
							//not collected mailbox
							EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - Few mailboxes are not collected... Not Collected Mbx size:"+notCollectedmbx.size());
							if(severity != null)
							{
								EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - severity !=null");
								Hashtable hash = ne.getCriticalError();
								String apiName = (String)hash.get("API_NAME");
								if(apiName.equalsIgnoreCase("EWSnofullaccess"))
								{
									EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - EWSnofullaccess");
									DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
									isPermission=true;
								}
							}
						}
						else if(severity != null && severity.equals("SEVERE"))
						{
							EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - Severe error");
							Hashtable hash = ne.getCriticalError();
							String apiName = (String)hash.get("API_NAME");
							if(apiName!=null && apiName.equalsIgnoreCase("EWSnofullaccess"))
							{
								if(notCollectedmbx != null && notCollectedmbx.isEmpty())
								{
									//all mailboxes are collected so break
									EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() - Going to break");
									if(!urlNotCollected.isEmpty())
									{
										notCollectedmbx = urlNotCollected;
									}
									break urlLoop;
								}
							}
						}
					}
				}
				if(!urlNotCollected.isEmpty())
				{
					notCollectedmbx = urlNotCollected;
				}
				if(notCollectedmbx == null || notCollectedmbx.isEmpty()){
					EmpUtil.log(Level.INFO,"EwsDataProvider::getAgeOfMessage Clean Gathering serverId:"+serverID);
					break;
				}
			}
			if(notCollectedmbx != null && notCollectedmbx.size()>0)
			{
				ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx,orgID,serverID);
			}populateDB(tableName, fileName, columns, isMSSQL, dataSources);
			if(severity != null && severity.equals("SEVERE"))
			{
				Hashtable hash = ne.getCriticalError();
				String apiName = (String)hash.get("API_NAME");
				if(apiName.equals("EWSnotavailable") && isPermission)
					{
						return false;
					}
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),(String)hash.get("MODULE_NAME"),apiName,(String)hash.get("ERROR_CODE"),"1",userName,domainName,fid);
				return false;
			}else
			{
				DependencyDBHandler.updateStatus("EWS",orgID.toString(),null,null,null,"0",userName,domainName,fid);
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() method Ends...");
			}
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
        finally{
        	try
			{
				EmpUtil.log(Level.INFO,"EwsDataProvider::getMailRespTime() method Ends...");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Rebuilds the file load for the one row replaced in fetch mode; unlike populateDB it deletes
	 * no rows first. For MSSQL the file is first copied as UTF-16LE. The load query names the
	 * table and columns, passes a tab, the platform line separator and a double-quote character,
	 * and is logged. Both files are deleted in the finally block.
	 */
	private void populateData(String tableName, String fileName, String[] columns, boolean isMSSQL, String dataSources, boolean isUpdate){
		File file = null;
		File finalFile = null;
		try {
			file = new File(fileName);
			String finalFileName = fileName;
			if (isMSSQL) {
				finalFileName = writeDataToEncodedFile(fileName);
				finalFile = new File(finalFileName);
			}
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String lineSeparator = System.getProperty("line.separator");
			// Backslashes in the path are doubled for the query text: C:\data\x.txt becomes
			// C:\\data\\x.txt.
			String sqlQuery = queryGenerator.loadDataQuery(tableName, columns, finalFileName.replace("\\", "\\\\"), "\t",
					lineSeparator, "\"");
			EmpUtil.log(Level.INFO,"EwsDataProvider::populateData() sqlQuery: "+sqlQuery);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(file != null){
				file.delete();
			}
			if(finalFile != null){
				finalFile.delete();
			}
		}	
		return;
	}
	
	/**
	 * Except for AllMails tables, rows are deleted before the load: all rows when dataSources is
	 * null or empty, otherwise rows whose MAILBOX_ID is listed. Both files are deleted in the
	 * finally block even when a step fails.
	 */
	private void populateDB(String tableName, String fileName, String[] columns, boolean isMSSQL, String dataSources){
		File file = null;
		File finalFile = null;
		try {
			file = new File(fileName);
			String finalFileName = fileName;
			if (isMSSQL) {
				finalFileName = writeDataToEncodedFile(fileName);
				finalFile = new File(finalFileName);
			}
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			if(!tableName.contains("AllMails")){
				if(dataSources == null || dataSources.isEmpty()){
					queryGenerator.executeQuery("DELETE FROM " + tableName, true);
				}
				else{
					// Ids go through toMailboxIdList, so only parsed numbers reach the SQL text; a
					// non-numeric id throws and the catch skips the query building.
					queryGenerator.executeQuery("DELETE FROM " + tableName + " WHERE MAILBOX_ID IN ("
						+ toMailboxIdList(dataSources) + ")", true);
				}
			}
			String lineSeparator = System.getProperty("line.separator");
			String sqlQuery = queryGenerator.loadDataQuery(tableName, columns, finalFileName.replace("\\", "\\\\"), "\t",
					lineSeparator, "\"");
			EmpUtil.log(Level.INFO,"EwsDataProvider::populateDB() sqlQuery: "+sqlQuery);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(file != null){
				file.delete();
			}
			if(finalFile != null){
				finalFile.delete();
			}
		}	
		return;
	}

	/**
	 * Trims each comma-separated token, skips empty ones and prints each again as a Long: " 4,
	 * ,17" gives "4,17", and "a" throws NumberFormatException. A string of only commas gives an
	 * empty result.
	 */
	private String toMailboxIdList(String dataSources){
		StringBuilder ids = new StringBuilder();
		for(String token : dataSources.split(",")){
			String id = token.trim();
			if(id.isEmpty()){
				continue;
			}
			if(ids.length() > 0){
				ids.append(",");
			}
			ids.append(Long.parseLong(id));
		}
		return ids.toString();
	}

	/**
	 * Copies the file line by line into fileName + ".txt" as UTF-16LE, which Java writes without a
	 * byte order mark: x.txt becomes x.txt.txt. Input is read in the platform default charset, and
	 * println ends each line with the platform separator, the one given to the load query. The
	 * name is returned even after an IOException, when the copy may be partial.
	 */
	private String writeDataToEncodedFile(String fileName)
	  {
	    BufferedReader br = null;
	    OutputStreamWriter outWriter = null;
	    PrintWriter writer = null;
	    String encodedDataFileName = fileName + ".txt";
	    try
	    {
	      String sCurrentLine;
	      outWriter = new OutputStreamWriter(new FileOutputStream(encodedDataFileName), "UTF-16LE");
	      writer = new PrintWriter(outWriter, false);
	      br = new BufferedReader(new FileReader(fileName));
	      while ((sCurrentLine = br.readLine()) != null)
	      {
	        writer.println(sCurrentLine);
	      }
	      writer.flush();
	    }
	    catch (IOException e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      try
	      {
	        if (br != null) {
	          br.close();
	        }
	        if (writer != null) {
	          writer.close();
	        }
	        if (outWriter != null) {
				outWriter.close();
	        }
	      }
	      catch (IOException ex)
	      {
	        ex.printStackTrace();
	      }
	    }
	    return encodedDataFileName;
	  }
	
	/**
	 * Splits the list into arrays of at most 1000 in order: 2001 items give 1000, 1000 and 1. A
	 * null list throws inside the try and yields an empty result, which getMailboxContent,
	 * getAgeOfMessage and getMailRespTime treat as no mailbox selected.
	 */
	private ArrayList<String[]> convertToBatchArrayString(ArrayList<String> list){
		ArrayList<String[]> retVal = new ArrayList<String[]>();
		try{
			ArrayList<String> tempList = new ArrayList<String>();
			Iterator<String> iter = list.iterator();
			while(iter.hasNext()){
				tempList.add(iter.next());
				if(tempList.size() % 1000 == 0){
					retVal.add(tempList.toArray(new String[tempList.size()]));
					tempList = new ArrayList<String>();
				}
			}
			if(tempList.size() > 0){
				retVal.add(tempList.toArray(new String[tempList.size()]));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Same 1000-item chunking as convertToBatchArrayString, for mailbox ids.
	 */
	private ArrayList<Long[]> convertToBatchArrayLong(ArrayList<Long> list){
		ArrayList<Long[]> retVal = new ArrayList<Long[]>();
		try{
			ArrayList<Long> tempList = new ArrayList<Long>();
			Iterator<Long> iter = list.iterator();
			while(iter.hasNext()){
				tempList.add(iter.next());
				if(tempList.size() % 1000 == 0){
					retVal.add(tempList.toArray(new Long[tempList.size()]));
					tempList = new ArrayList<Long>();
				}
			}
			if(tempList.size() > 0){
				retVal.add(tempList.toArray(new Long[tempList.size()]));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Builds server.dir/data/ews/ plus table name, server id and ".txt", creating the ews folder
	 * when missing: "MailboxMessage512" and server 3 give MailboxMessage5123.txt. mkdir makes only
	 * the last level, and a null serverId appears as "null".
	 */
	private String getFileName(String tableName, Object serverId, boolean deleteIfExist) throws Exception{
		String fileName = null;
		String dataServerPath = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + "ews" + File.separator);
		File dataServerPathDir = new File(dataServerPath);
		if(!dataServerPathDir.exists()){					
			EmpUtil.log(Level.CONFIG, Thread.currentThread() + " " + dataServerPath + " Directory Does Not Exists. Creating The Directory...");
			dataServerPathDir.mkdir();
		}
		else{
			EmpUtil.log(Level.CONFIG, Thread.currentThread() + " " + dataServerPath + " Directory Exists.");
		}
		fileName = dataServerPath + tableName + serverId + ".txt";
		if(deleteIfExist){
			deleteIfExist(fileName);
		}
		return fileName;
	}
	
	/**
	 * Deletes the path only when it is an existing regular file; a directory of that name is left
	 * alone, and errors are printed.
	 */
	private void deleteIfExist(String fileName){
		try{
			File file = new File(fileName);
			if (file.exists()&&file.isFile()) {
				file.delete();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return;
	}
}
