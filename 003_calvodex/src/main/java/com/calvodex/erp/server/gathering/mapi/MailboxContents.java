/*
 * Runs one mailbox-content gathering pass against a mail server through a native MAPI search, then
 * prepares the resulting tab-separated files for bulk loading into a database table.
 * gatherMailboxContents drives everything. It stores the connection settings, search filters and
 * target table in static fields, checks the MAPI dependencies and collects RPC-over-HTTP details
 * for servers newer than 2010. It then calls the native search with the file paths that initialize
 * chose, and hands those files to populateDB. Because the shared state is static, most entry
 * points are synchronized on the class, so only one pass runs at a time. Each outcome is reported
 * to the MAPI dependency handler as a status, either "0" for success or "1" with the native error
 * details.
 */
package com.calvodex.erp.server.gathering.mapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxContents {
	/**
	 * Connection settings for the current pass, overwritten by each call to initialize.
	 */
	public static String mapiConnectServerName;
	public static String mapiConnectMailboxEmail;
	/**
	 * Generated in initialize from the mailbox email plus a random UUID, so every pass uses a
	 * fresh profile name.
	 */
	public static String mapiConnectProfileName;
	public static String mapiConnectDomainName;
	public static String mapiConnectUserName;
	public static String mapiConnectPassword;
	public static int mapiConnectServerVersion;
	public static boolean serviceInstalledFlag;

	/**
	 * Target table for populateDB, set by initializetableName. Its prefix selects which columns
	 * and data file are loaded.
	 */
	private static String tableName;

	/**
	 * Search filters passed to the native search. Each keyword string applies only when its
	 * matching flag is true, and initialize resets them all to empty or false.
	 */
	public static String messageSubjectKeywords;
	public static String messageBodyKeywords;
	public static String attachmentFileNameKeywords;
	public static String attachmentFileExtensionKeywords;
	public static String attachmentFileSizeRelation;
	public static long attachmentFileSizeKeyword;

	public static boolean messageSubjectKeywordsFlag;
	public static boolean messageBodyKeywordsFlag;
	public static boolean attachmentFileNameKeywordsFlag;
	public static boolean attachmentFileExtensionKeywordsFlag;
	public static boolean attachmentFileSizeKeywordFlag;

	/**
	 * GMT date and date-time strings captured once in initialize and passed to the native search.
	 */
	private static String currentDate;
	private static String currentDateTime;
	/**
	 * Paths without an extension under server.dir/data/<server name>/. The native search receives
	 * them, and populateDB loads and then deletes them.
	 */
	private static String mailboxFolderFileName;
	private static String folderMessageFileName;

	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Receives every connection, filter, date-range and folder setting, plus the two data file
	 * paths. It reports errors by filling the passed NativeException rather than throwing, and the
	 * caller reads the "MAPI" severity afterwards.
	 */
	private static native void searchMailboxContentsNative(String serverDN, String[] mailboxUserDNs, String mapiConnectServerName, String mapiConnectMailboxName, String mapiConnectProfileName, String mapiConnectDomainName, String mapiConnectUserName, String mapiConnectPassword, int mapiConnectServerVersion, List<String> clientAccessServers, boolean serviceInstalledFlag, boolean isMAPICdoInstalled, Boolean[] sslEnabled, String[] hostName,
			boolean messageSubjectKeywordsFlag, String messageSubjectKeywords,
			boolean messageBodyKeywordsFlag, String messageBodyKeywords,
			boolean attachmentFileNameKeywordsFlag, String attachmentFileNameKeywords,
			boolean attachmentFileExtensionKeywordsFlag,
			String attachmentFileExtensionKeywords,
			boolean attachmentFileSizeKeywordFlag,
			String attachmentFileSizeRelation, long attachmentFileSizeKeyword,
			String mailboxFolderFileName, String folderMessageFileName, String currentDate, String currentDateTime,
			String orgID,boolean mssql, NativeException ne,long timeInMillisforStartDate,long timeInMillisforEndDate, String[] selectedFolders,boolean ageofMessagesFlag,boolean mailRespponseTimeFlag);

	/**
	 * Resets all shared state for a new pass: it stores the connection settings, builds a unique
	 * profile name, clears the keyword filters, creates the data directories and stamps the
	 * current GMT time. It must run before populateDB, which depends on the file names set here.
	 */
	public synchronized static void initialize(String mapiConnectServerName, String mapiConnectMailboxEmail,
			String mapiConnectDomainName, String mapiConnectUserName, String mapiConnectPassword, int mapiConnectServerVersion, boolean serviceInstalledFlag)  throws Exception{
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - intialize Begin...");
		MailboxContents.mapiConnectServerName = mapiConnectServerName;
		MailboxContents.mapiConnectMailboxEmail = mapiConnectMailboxEmail;
		MailboxContents.mapiConnectDomainName = mapiConnectDomainName;
		MailboxContents.mapiConnectUserName = mapiConnectUserName;
		MailboxContents.mapiConnectPassword = mapiConnectPassword;
		MailboxContents.mapiConnectServerVersion = mapiConnectServerVersion;
		MailboxContents.serviceInstalledFlag = serviceInstalledFlag;
		// Only the first 20 characters of the email are kept before the 36-character UUID is
		// appended. For example, a 25-character email gives 20 + 36 = 56 characters, and a
		// 10-character email gives 46.
		if(mapiConnectMailboxEmail.length() > 20){
			MailboxContents.mapiConnectProfileName = mapiConnectMailboxEmail.substring(0, 20)+ UUID.randomUUID().toString();
		}
		else{
			MailboxContents.mapiConnectProfileName = mapiConnectMailboxEmail+UUID.randomUUID().toString();
		}
		// Any profile name longer than 64 characters is cut to its first 63 characters.
		if(MailboxContents.mapiConnectProfileName.length() > 64){	
			MailboxContents.mapiConnectProfileName = MailboxContents.mapiConnectProfileName.substring(0,63);
		}
		// Clears filters left over from an earlier pass, so a caller that skips the keyword
		// initializers searches with no filters.
		MailboxContents.messageSubjectKeywords = "";
		MailboxContents.messageBodyKeywords = "";
		MailboxContents.attachmentFileNameKeywords = "";
		MailboxContents.attachmentFileExtensionKeywords = "";
		MailboxContents.attachmentFileSizeRelation = "";
		MailboxContents.attachmentFileSizeKeyword = 0;

		MailboxContents.messageSubjectKeywordsFlag = false;
		MailboxContents.messageBodyKeywordsFlag = false;
		MailboxContents.attachmentFileNameKeywordsFlag = false;
		MailboxContents.attachmentFileExtensionKeywordsFlag = false;
		MailboxContents.attachmentFileSizeKeywordFlag = false;

		// File.mkdir creates only the last directory level, so the data directory has to exist
		// before the per-server directory below can be created.
		String dataPath = new String(System.getProperty("server.dir")+File.separator+"data"+File.separator);
		File dataPathDir = new File(dataPath);
		if(!dataPathDir.exists()){
			logger.log (Level.CONFIG , Thread.currentThread() +" "+ dataPath +" Directory Does Not Exists. Creating The Directory...");
			dataPathDir.mkdir();
		}
		else{
			logger.log (Level.CONFIG , Thread.currentThread()  +" "+ dataPath +" Directory Exists.");
		}

		// The per-server directory keeps the data files of different servers apart, since the file
		// names themselves are fixed.
		String dataServerPath = new String(System.getProperty("server.dir")+File.separator+"data"+File.separator+MailboxContents.mapiConnectServerName+File.separator);
		File dataServerPathDir = new File(dataServerPath);
		if(!dataServerPathDir.exists()){
			logger.log (Level.CONFIG , Thread.currentThread() +" "+ dataServerPath +" Directory Does Not Exists. Creating The Directory...");
			dataServerPathDir.mkdir();
		}
		else{
			logger.log (Level.CONFIG , Thread.currentThread() +" "+ dataServerPath +" Directory Exists.");
		}

		MailboxContents.mailboxFolderFileName = new String(dataServerPath+ "MailboxFolders");
		MailboxContents.folderMessageFileName = new String(dataServerPath+ "MailboxFolderMessages");

		Date date = new Date();
		// Both stamps come from the same Date and are formatted in GMT, so they agree on the day
		// whatever the host time zone is.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
		MailboxContents.currentDateTime = dateFormat.format(date);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
		MailboxContents.currentDate = dateFormat.format(date);
		logger.log (Level.INFO, Thread.currentThread() +" Mailbox Content Gathering - Server Name : "+ mapiConnectServerName);
		logger.log (Level.INFO, Thread.currentThread() +" Mailbox Content Gathering - Server Version : "+ mapiConnectServerVersion);
		logger.log (Level.INFO, Thread.currentThread() +" Mailbox Content Gathering - MAPI Profile Email : "+ mapiConnectMailboxEmail);
		logger.log (Level.INFO, Thread.currentThread() +" Mailbox Content Gathering - User Name : "+ mapiConnectUserName);
		logger.log (Level.INFO, Thread.currentThread() +" Mailbox Content Gathering - Domain Name : "+ mapiConnectDomainName);
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - intialize End...");
	}

	/**
	 * Replaces the subject and body filters set to blank by initialize. The keyword strings are
	 * passed on to the native search without any checks.
	 */
	public synchronized static void intializeMessageKeywords(boolean messageSubjectKeywordsFlag, String messageSubjectKeywords,boolean messageBodyKeywordsFlag,
			String messageBodyKeywords){
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - initializeMessagekeywords Method begin...");
		MailboxContents.messageSubjectKeywords = messageSubjectKeywords;
		MailboxContents.messageBodyKeywords = messageBodyKeywords;
		MailboxContents.messageSubjectKeywordsFlag = messageSubjectKeywordsFlag;
		MailboxContents.messageBodyKeywordsFlag = messageBodyKeywordsFlag;
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Message Subject Keywords Flag : "+ messageSubjectKeywordsFlag);
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Message Body Keywords Flag : "+ messageBodyKeywordsFlag);
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Message Subject Keywords : "+ messageSubjectKeywords);
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Message Body Keywords : "+ messageBodyKeywords);
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - initializeMessageKeywords Method End...");
	}

	/**
	 * Replaces the attachment name, extension and size filters. The size relation string and byte
	 * count go to the native search as given.
	 */
	public synchronized static void initializeAttachmentKeywords(boolean attachmentFileNameKeywordsFlag,
			String attachmentFileNameKeywords, boolean attachmentFileExtensionKeywordsFlag,
			String attachmentFileExtensionKeywords, boolean attachmentFileSizeKeywordFlag,
			String attachmentFileSizeRelation, long attachmentFileSizeKeyword){
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - initializeAttachmentKeywords Method Begin...");
		MailboxContents.attachmentFileNameKeywords = attachmentFileNameKeywords;
		MailboxContents.attachmentFileExtensionKeywords = attachmentFileExtensionKeywords;
		MailboxContents.attachmentFileSizeRelation = attachmentFileSizeRelation;
		MailboxContents.attachmentFileSizeKeyword = attachmentFileSizeKeyword;

		MailboxContents.attachmentFileNameKeywordsFlag = attachmentFileNameKeywordsFlag;
		MailboxContents.attachmentFileExtensionKeywordsFlag = attachmentFileExtensionKeywordsFlag;
		MailboxContents.attachmentFileSizeKeywordFlag = attachmentFileSizeKeywordFlag;
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Attachment File Name Keywords Flag : "+ attachmentFileNameKeywordsFlag);
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Attachment File Extension Keywords Flag : "+attachmentFileExtensionKeywordsFlag);
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Attachment File Size Keywords Flag : "+attachmentFileSizeKeywordFlag);
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Attachment File Name Keywords : "+ attachmentFileNameKeywords);
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Attachment File Extensioin Keywords : "+ attachmentFileExtensionKeywords);
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Attachment File Size Relation : "+ attachmentFileSizeRelation);
		logger.log (Level.INFO , Thread.currentThread() +" Mailbox Content Gathering - Attachment File Size Keyword : "+ attachmentFileSizeKeyword);
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - initializeAttachmentKeywords Method End...");
	}

	/**
	 * Copies a text file line by line into fileName + ".txt", encoded as UTF-16LE. It reads with
	 * the platform default charset and ends lines with the platform separator. Only the MSSQL load
	 * path calls it.
	 */
	private synchronized static String writeDataToEncodedFile(String fileName) {
		String retVal = fileName + ".txt";
		BufferedReader br = null;
		OutputStreamWriter outWriter = null;
		PrintWriter writer = null;
		String sCurrentLine;

		try {
			outWriter = new OutputStreamWriter(new FileOutputStream(retVal), "UTF-16LE");
			writer = new PrintWriter(outWriter,false);
			// The output stream is opened before the input, so if the source file is missing an
			// empty .txt file is left behind. The finally block in populateDB deletes it.
			br = new BufferedReader(new FileReader(fileName));
			while ((sCurrentLine = br.readLine()) != null) {
				writer.println(sCurrentLine);
			}
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (writer != null) {
					writer.close();
				}
				if(outWriter != null){
					outWriter.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Clears old rows for the given mailbox ids in the table named by tableName and builds a
	 * bulk-load statement for the matching data file. It always deletes the raw files and any
	 * encoded copies afterwards. dataSources is placed as-is inside SQL IN (...), so it must be a
	 * ready-made id list, and an empty string skips the delete.
	 */
	private synchronized static void populateDB(String dataSources) throws Exception {
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - populateDB Method Begin...");
		File mailboxFolderFile = null;
		File folderMessageFile = null;
		File finalMailboxFolderFile = null;
		File finalFolderMessageFile = null;
		String sqlQuery = null;
		try{
			mailboxFolderFile = new File(MailboxContents.mailboxFolderFileName);
			folderMessageFile = new File(MailboxContents.folderMessageFileName);
			String finalMailboxFolderFileName = MailboxContents.mailboxFolderFileName;
			String finalFolderMessageFileName = MailboxContents.folderMessageFileName;
			// MSSQL needs the UTF-16LE copies, so the statement points at the ".txt" files. The
			// copies are also tracked here so that the finally block can delete them.
			if (PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql")) {
				finalMailboxFolderFileName = writeDataToEncodedFile(MailboxContents.mailboxFolderFileName);
				finalFolderMessageFileName = writeDataToEncodedFile(MailboxContents.folderMessageFileName);
				finalMailboxFolderFile = new File(finalMailboxFolderFileName);
				finalFolderMessageFile = new File(finalFolderMessageFileName);
			}
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String lineSeparator = System.getProperty("line.separator");
			// Only the first table prefix that matches is used. Folder tables load the folder
			// file, and the message, age and response-time tables all load the message file with
			// their own column lists. A name with no known prefix builds no statement.
			if(MailboxContents.tableName.startsWith("MailboxFolder")){
				if(!dataSources.isEmpty()){
					queryGenerator.executeQuery("DELETE FROM "+MailboxContents.tableName+" WHERE MAILBOX_ID IN ("+dataSources+")", true);
				}
				// Backslashes are doubled so a Windows path keeps its separators inside the
				// generated statement, for example C:\d\f becomes C:\\d\\f. Fields are split by
				// tab, rows by the platform line separator, and values may be wrapped in double
				// quotes.
				sqlQuery = queryGenerator.loadDataQuery(MailboxContents.tableName, new String[]{"FOLDER_ID","MAILBOX_ID","FOLDER_NAME","FOLDER_MESSAGE_COUNT","FOLDER_SIZE","FOLDER_PATH"}, finalMailboxFolderFileName.replace("\\", "\\\\"), "\t", lineSeparator, "\"");
			}
			else if(MailboxContents.tableName.startsWith("MailboxMessage")){
				if(!dataSources.isEmpty()){
					queryGenerator.executeQuery("DELETE FROM "+MailboxContents.tableName+" WHERE MAILBOX_ID IN ("+dataSources+")", true);
				}
				sqlQuery = queryGenerator.loadDataQuery(MailboxContents.tableName, new String[]{"MSG_ID","MAILBOX_ID","FOLDER_NAME","MESSAGE_ID","MESSAGE_SUBJECT","MESSAGE_FROM","MESSAGE_TO","MESSAGE_CLASS","MESSAGE_SIZE","DELIVERY_TIME","FILE_NAME","FILE_EXTENSION","SIZE"}, finalFolderMessageFileName.replace("\\", "\\\\"), "\t", lineSeparator, "\"");
			}
			else if(MailboxContents.tableName.startsWith("AgeOfMessage")){
				if(!dataSources.isEmpty()){
					queryGenerator.executeQuery("DELETE FROM "+MailboxContents.tableName+" WHERE MAILBOX_ID IN ("+dataSources+")", true);
				}
				sqlQuery = queryGenerator.loadDataQuery(MailboxContents.tableName, new String[]{"MSG_ID","MAILBOX_ID","FOLDER_NAME","ITEM_SIZE","DATE_TIME_CREATED"}, finalFolderMessageFileName.replace("\\", "\\\\"), "\t", lineSeparator, "\"");
			}
			else if(MailboxContents.tableName.startsWith("MailResponseTime")){
				if(!dataSources.isEmpty()){
					queryGenerator.executeQuery("DELETE FROM "+MailboxContents.tableName+" WHERE MAILBOX_ID IN ("+dataSources+")", true);
				}
				sqlQuery = queryGenerator.loadDataQuery(MailboxContents.tableName, new String[]{"MAILBOX_ID","MESSAGE_ID","IN_REPLY_TO","MESSAGE_SUBJECT","MESSAGE_FROM","MESSAGE_TO","DATE_TIME_RCVD","DATE_TIME_SENT","IS_RCVD"}, finalFolderMessageFileName.replace("\\", "\\\\"), "\t", lineSeparator, "\"");
			}
		} 
		catch (Exception e) {
			// The exception is rethrown after printing, so gatherMailboxContents still reports the
			// failure, and the finally block below still runs.
			e.printStackTrace();
			throw e;
		}
		finally{
			// The data files are deleted whether or not the load statement was built. A pass
			// therefore never leaves result files behind, and a later pass does not see stale
			// rows.
			if(mailboxFolderFile != null){
				mailboxFolderFile.delete();
			}
			if(folderMessageFile != null){
				folderMessageFile.delete();
			}
			if(finalMailboxFolderFile != null){
				finalMailboxFolderFile.delete();
			}
			if(finalFolderMessageFile != null){
				finalFolderMessageFile.delete();
			}
		}
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - populateDB Method Finished...");
	}

	/**
	 * Not synchronized, unlike the other setters. It is meant to be called from
	 * gatherMailboxContents, which already holds the class lock.
	 */
	public static void initializetableName(String tableName){
		MailboxContents.tableName = tableName;
	}

	public synchronized static void gatherMailboxContents(String serverDN, String[] mailboxUserDNs, String mapiConnectServerName, 
			String mapiConnectMailboxName, String mapiConnectDomainName, String mapiConnectUserName, String mapiConnectPassword, 
			int mapiConnectServerVersion, List<String> clientAccessServers,boolean serviceInstalledFlag, boolean messageSubjectKeywordsFlag, String messageSubjectKeywords,
			boolean messageBodyKeywordsFlag, String messageBodyKeywords, boolean attachmentFileNameKeywordsFlag,
			String attachmentFileNameKeywords, boolean attachmentFileExtensionKeywordsFlag,
			String attachmentFileExtensionKeywords, boolean attachmentFileSizeKeywordFlag,
			String attachmentFileSizeRelation, long attachmentFileSizeKeyword,String orgID,String tableName,String startdate,String enddate, String[] selectedFolders) throws Exception{
		// Delegates with an empty dataSources, so no old rows are deleted before loading, and with
		// both the age-of-messages and response-time flags set to false.
		gatherMailboxContents(serverDN, mailboxUserDNs, mapiConnectServerName, mapiConnectMailboxName, mapiConnectDomainName, mapiConnectUserName, mapiConnectPassword, mapiConnectServerVersion, clientAccessServers, serviceInstalledFlag, messageSubjectKeywordsFlag, messageSubjectKeywords, messageBodyKeywordsFlag, messageBodyKeywords, attachmentFileNameKeywordsFlag, attachmentFileNameKeywords, attachmentFileExtensionKeywordsFlag, attachmentFileExtensionKeywords, attachmentFileSizeKeywordFlag, attachmentFileSizeRelation, attachmentFileSizeKeyword, orgID, tableName, startdate, enddate, selectedFolders, "", false, false);
	}

	/**
	 * The full gathering sequence. It initializes shared state, runs the dependency checks,
	 * collects CAS details, converts the date range, runs the native search, checks its severity,
	 * prepares the load and records the status. Every failure is rethrown, and a native failure is
	 * first turned into a module exception.
	 */
	public synchronized static void gatherMailboxContents(String serverDN, String[] mailboxUserDNs, String mapiConnectServerName, 
			String mapiConnectMailboxName, String mapiConnectDomainName, String mapiConnectUserName, String mapiConnectPassword, 
			int mapiConnectServerVersion, List<String> clientAccessServers,boolean serviceInstalledFlag, boolean messageSubjectKeywordsFlag, String messageSubjectKeywords,
			boolean messageBodyKeywordsFlag, String messageBodyKeywords, boolean attachmentFileNameKeywordsFlag,
			String attachmentFileNameKeywords, boolean attachmentFileExtensionKeywordsFlag,
			String attachmentFileExtensionKeywords, boolean attachmentFileSizeKeywordFlag,
			String attachmentFileSizeRelation, long attachmentFileSizeKeyword,String orgID,String tableName,String startdate,String enddate, String[] selectedFolders, String dataSources, boolean ageofMessagesFlag, boolean mailRespponseTimeFlag) throws Exception{	
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - gatherMailboxContents Method Begin...");
		boolean isDeleteProfileNeeded = true;
		try{
			// The order matters. initialize clears the keyword filters, so the keyword
			// initializers must run after it or their values would be lost.
			initialize(mapiConnectServerName, mapiConnectMailboxName, mapiConnectDomainName, mapiConnectUserName, mapiConnectPassword, mapiConnectServerVersion,serviceInstalledFlag);
			initializetableName(tableName);
			intializeMessageKeywords(messageSubjectKeywordsFlag, messageSubjectKeywords, messageBodyKeywordsFlag, messageBodyKeywords);
			initializeAttachmentKeywords(attachmentFileNameKeywordsFlag, 
					attachmentFileNameKeywords, attachmentFileExtensionKeywordsFlag, attachmentFileExtensionKeywords, attachmentFileSizeKeywordFlag, 
					attachmentFileSizeRelation, attachmentFileSizeKeyword);
			HashMap<String, Object> mapiInputs = new HashMap<String, Object>();
			mapiInputs.put("orgId", OrgSettingsUtil.getOrgId(mapiConnectDomainName).toString());
			DependencyChecker.getInstance().getHandler("MAPI").checkActions("checkMAPI", mapiInputs);
			// Whether the CDO component is installed is passed to the native search as a flag.
			boolean isMAPICdoInstalled = DependencyChecker.getInstance().getHandler("MAPI").checkActions("checkCDOInstallation", null);
			Boolean[] sslEnabled = null;
			String[] hostName = null;
			Row row = null;
			Row rpcHttpRow = null;
			// Servers newer than 2010 (for example 2013) need RPC-over-HTTP settings, so SSL and
			// host arrays are built from the organization's CAS servers. Older versions pass null
			// arrays.
			if(mapiConnectServerVersion > 2010){
				List<Row> casServers = MapiUtil.get2013CASServers(OrgSettingsUtil.getOrgId(mapiConnectDomainName));
				sslEnabled =new Boolean[casServers.size()];
				hostName = new String[casServers.size()];
				Iterator<Row> rows = casServers.iterator();
				// Only servers with an RPC over HTTP directory take a slot
				int i = 0;
				while(rows.hasNext()){
					row = rows.next();
					Criteria c = new Criteria(Column.getColumn("RPCHTTPVirtualDirectory", "SERVER_ID"), row.get("SERVER_ID"), QueryConstants.EQUAL);
					// getRow returns the first matching row for the server, or null when the
					// server has no RPC-over-HTTP directory.
					rpcHttpRow = CommonUtil.getPersistence().get("RPCHTTPVirtualDirectory", c).getRow("RPCHTTPVirtualDirectory");
					if(rpcHttpRow != null){
						logger.log (Level.INFO , "MailboxContents createProfileNative2k13 rpcHttpRow..." + rpcHttpRow);
						sslEnabled[i] = (Boolean) rpcHttpRow.get("SSL_ENABLED");
						hostName[i++] = (String) rpcHttpRow.get("INTERNAL_HOST_NAME");
					}
				}
			}
			logger.log (Level.INFO , Thread.currentThread() +" MailboxContents - Starting search mailbox contents native method");
			NativeException ne = new NativeException();
			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
			boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
			// Both values stay 0 unless both dates are given. A start date alone therefore also
			// results in no range.
			long startdatelong = 0;
			long enddatelong = 0;
			if(startdate != null && enddate != null){
				// Parsed as day/month/year at midnight in the JVM default time zone, converted to
				// epoch milliseconds. A malformed date throws ParseException, which is handled by
				// the general catch below.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
				Date sDate = simpleDateFormat.parse(startdate);
				startdatelong = sDate.getTime();
				Date eDate = simpleDateFormat.parse(enddate);
				enddatelong = eDate.getTime();
			}
			// The profile name and file paths come from the static fields that initialize just
			// set, so the native search and populateDB work with the same files.
			searchMailboxContentsNative(serverDN, mailboxUserDNs, MailboxContents.mapiConnectServerName, 
					mapiConnectMailboxName, MailboxContents.mapiConnectProfileName, mapiConnectDomainName, mapiConnectUserName, 
					mapiConnectPassword, mapiConnectServerVersion, clientAccessServers,serviceInstalledFlag, isMAPICdoInstalled, sslEnabled, hostName, 
					messageSubjectKeywordsFlag, messageSubjectKeywords, messageBodyKeywordsFlag, messageBodyKeywords,
					attachmentFileNameKeywordsFlag, attachmentFileNameKeywords, attachmentFileExtensionKeywordsFlag,
					attachmentFileExtensionKeywords, attachmentFileSizeKeywordFlag, attachmentFileSizeRelation,
					attachmentFileSizeKeyword, MailboxContents.mailboxFolderFileName,
					MailboxContents.folderMessageFileName, MailboxContents.currentDate, MailboxContents.currentDateTime,  orgID, isMSSQL, ne,startdatelong,enddatelong, selectedFolders, ageofMessagesFlag, mailRespponseTimeFlag);
			String severity = ne.getSeverityLevel("MAPI");
			// Only a "SEVERE" MAPI severity aborts the pass. Lower severities still go on to load
			// whatever data was produced.
			if(severity != null && severity.equals("SEVERE")){
				throw ne;
			}
			logger.log (Level.INFO , Thread.currentThread() +" MailboxContents - Finished search mailbox contents native method");
			logger.log (Level.INFO , Thread.currentThread() +" MailboxContents - Starting populate DB Method method");

			populateDB(dataSources);
			// The success status "0" is recorded only after populateDB returns, with the module,
			// API and error code left null.
			Long orgId = OrgSettingsUtil.getOrgId(mapiConnectDomainName);
			HashMap<String,String> inputs = new HashMap<String, String>();
			inputs.put("orgId", orgId.toString());
			inputs.put("moduleName", null);
			inputs.put("apiName", null);
			inputs.put("errorCode", null);
			inputs.put("status", "0");
			inputs.put("userName", mapiConnectUserName);
			inputs.put("domainName", mapiConnectDomainName);
			DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs);
			logger.log (Level.INFO , Thread.currentThread() +" MailboxContents - Finished populate DB Method method");
		} 
		catch (NativeException ne) {
			// The critical error table provides the module, API and error code. These are both
			// recorded with status "1" and carried into the thrown module exception.
			Hashtable hash = ne.getCriticalError();
			String moduleName = (String) hash.get("MODULE_NAME");
			String apiName = (String) hash.get("API_NAME");
			String errorCode = (String) hash.get("ERROR_CODE");
			Long orgId = OrgSettingsUtil.getOrgId(mapiConnectDomainName);
			HashMap<String,String> inputs = new HashMap<String, String>();
			inputs.put("orgId", orgId.toString());
			inputs.put("moduleName", moduleName);
			inputs.put("apiName", apiName);
			inputs.put("errorCode", errorCode);
			inputs.put("status", "1");
			inputs.put("userName", mapiConnectUserName);
			inputs.put("domainName", mapiConnectDomainName);
			// A profile is deleted only when profile creation failed in an API other than
			// MAPIAdminProfiles. A failed deletion is printed and does not stop the status update.
			if(moduleName.equalsIgnoreCase("CreateProfile") && !apiName.equalsIgnoreCase("MAPIAdminProfiles")){
				try {
					MapiUtil.deleteProfile(mapiConnectProfileName, mapiConnectDomainName, mapiConnectUserName,mapiConnectPassword);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs);
			ne.printStackTrace();
			// The caller receives a module exception built for "MailboxMAPI" instead of the raw
			// NativeException.
			throw ModuleExceptionFactory.getException("MailboxMAPI", moduleName, apiName, errorCode, mapiConnectUserName, mapiConnectDomainName, orgId);
		} 
		catch (DependencyException e) {
			isDeleteProfileNeeded = false;
			e.printStackTrace();
			throw e;
		} 
		catch (Exception e) {
			// The message is checked for a specific installation error, which changes only the
			// local flag. Every exception in this branch is then rethrown as-is.
			String message = e.getMessage();
			e.printStackTrace();
			if(message!=null){
				if(message.contains("Exchange Reporter Plus cannot fetch data using MS Outlook. Install in another machine with MAPI CDO")){
					isDeleteProfileNeeded = false;
				}
			}
			throw e;
		} 
		// Logged only on success, because every catch branch rethrows.
		logger.log (Level.CONFIG , Thread.currentThread() +" MailboxContents - gatherMailboxContents Method Finished...");
	}

}
