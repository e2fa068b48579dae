/*
 * Collects public folder messages over MAPI and loads them into a database table.
 * gatherPublicFolderContents drives the run: it calls initialize, which stores the connection
 * settings, derives a profile name, creates the data directories and stamps GMT dates, then sets
 * the table name and the keyword filters. It then creates a MAPI profile and calls the native
 * search, which is given folderMessageFileName. After that, populateDB deletes earlier rows for
 * the listed folders and builds a load query over that file. The MAPI dependency status is
 * reported as success or failure, and the profile is deleted in finally unless one of two failure
 * cases cleared deleteProfile.
 */
package com.calvodex.erp.server.gathering.mapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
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
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PublicFolderContents
{
	/**
	 * Connection settings copied in by initialize; mapiConnectProfileName is not passed in but
	 * derived there from the mailbox email plus a random UUID.
	 */
	private String mapiConnectServerName = null;
	private String mapiConnectMailboxEmail = null;
	private String mapiConnectProfileName = null;
	private String mapiConnectDomainName = null;
	private String mapiConnectUserName = null;
	private String mapiConnectPassword = null;
	private int mapiConnectServerVersion = 0;
	private List<String> clientAccessServers = null;
	private boolean serviceInstalledFlag = false;

	/**
	 * Filter settings that initialize resets to empty strings, 0 and false, and that the two
	 * initialize...Keywords methods then overwrite; each flag pairs with the keyword string of the
	 * same name.
	 */
	private String messageSubjectKeywords;
	private String messageBodyKeywords;
	private String attachmentFileNameKeywords;
	private String attachmentFileExtensionKeywords;
	/**
	 * Relation string paired with attachmentFileSizeKeyword; both travel together into the native
	 * search.
	 */
	private String attachmentFileSizeRelation;
	private long attachmentFileSizeKeyword = 0L;
	private boolean messageSubjectKeywordsFlag = false;
	private boolean messageBodyKeywordsFlag = false;
	private boolean attachmentFileNameKeywordsFlag = false;
	private boolean attachmentFileExtensionKeywordsFlag = false;
	private boolean attachmentFileSizeKeywordFlag = false;

	/**
	 * sqlQuery receives the load statement built in populateDB; tableName is the target of both
	 * the delete and the load; currentDate and currentDateTime are GMT stamps fixed once per
	 * initialize.
	 */
	private String sqlQuery = null;
	private String tableName = null;
	private String folderMessageFileName = null;
	private String currentDate = null;
	private String currentDateTime = null;

	/**
	 * A single logger shared by all instances; every message carries the current thread so
	 * interleaved runs can be told apart.
	 */
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("GatheringLogger");

	/**
	 * Implemented in native code. It receives the output path folderMessageFileName, the two GMT
	 * stamps, the epoch-millisecond date range and a NativeException to fill, and it is told
	 * whether the database is MSSQL.
	 */
	private native void searchPublicFolderContents(String[] pfSourceKeys, String mapiConnectServerName, String mapiConnectMailboxEmail, String mapiConnectProfileName, String mapiConnectDomainName, String mapiConnectUserName, String mapiConnectPassword, int mapiConnectServerVersion, boolean serviceInstalledFlag, boolean messageSubjectKeywordsFlag, String messageSubjectKeywords, boolean messageBodyKeywordsFlag, String messageBodyKeywords, boolean attachmentFileNameKeywordsFlag, String attachmentFileNameKeywords, boolean attachmentFileExtensionKeywordsFlag, String attachmentFileExtensionKeywords,boolean attachmentFileSizeKeywordFlag, String attachmentFileSizeRelation, long attachmentFileSizeKeyword, String folderMessageFileName, String currentDate, String currentDateTime, long startDate, long endDate, NativeException nativeexception, boolean isMSSQL);

	/**
	 * Synchronized on the instance, and it resets every keyword filter, so it must run before
	 * initializeMessageKeywords and initializeAttachmentKeywords or their values are lost.
	 */
	public synchronized void initialize(String mapiConnectServerName, String mapiConnectMailboxEmail, String mapiConnectDomainName, String mapiConnectUserName, String mapiConnectPassword, int mapiConnectServerVersion,List<String> clientAccessServers, boolean serviceInstalledFlag) throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" PublicFolderContents - Constructor Begin...");

		this.mapiConnectServerName = mapiConnectServerName;
		this.mapiConnectMailboxEmail = mapiConnectMailboxEmail;
		this.mapiConnectDomainName = mapiConnectDomainName;
		this.mapiConnectUserName = mapiConnectUserName;
		this.mapiConnectPassword = mapiConnectPassword;
		this.mapiConnectServerVersion = mapiConnectServerVersion;
		this.clientAccessServers = clientAccessServers;
		this.serviceInstalledFlag = serviceInstalledFlag;

		// The profile name is at most 20 chars of the email plus a 36-char UUID; a 30-char email
		// gives 20+36 = 56 chars, and a 10-char email gives 10+36 = 46.
		if(mapiConnectMailboxEmail.length() > 20)
		{
			this.mapiConnectProfileName = mapiConnectMailboxEmail.substring(0, 20)+UUID.randomUUID().toString();
		}
		else
		{
			this.mapiConnectProfileName = mapiConnectMailboxEmail+UUID.randomUUID().toString();
		}
		if(this.mapiConnectProfileName.length() > 64)
		{
			this.mapiConnectProfileName = this.mapiConnectProfileName.substring(0, 63);
		}
		// Clearing the filters stops a reused instance from carrying the previous run's keywords
		// into this one.
		messageSubjectKeywords = "";
		messageBodyKeywords = "";
		attachmentFileNameKeywords = "";
		attachmentFileExtensionKeywords = "";
		attachmentFileSizeRelation = "";
		attachmentFileSizeKeyword = 0L;
		messageSubjectKeywordsFlag = false;
		messageBodyKeywordsFlag = false;
		attachmentFileNameKeywordsFlag = false;
		attachmentFileExtensionKeywordsFlag = false;
		attachmentFileSizeKeywordFlag = false;

		// mkdir creates only one directory level, so the data directory has to exist before the
		// per-server subdirectory beneath it is created.
		String dataPath = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator);
		File dataPathDir = new File(dataPath);
		if (!dataPathDir.exists())
		{
			logger.log(Level.CONFIG,Thread.currentThread() + " " + dataPath + " Directory Does Not Exists. Creating The Directory...");
			dataPathDir.mkdir();
		}
		else
		{
			logger.log(Level.CONFIG,Thread.currentThread() + " " + dataPath + " Directory Exists.");
		}

		// Each server gets its own subdirectory named after mapiConnectServerName, so runs against
		// different servers write different output files.
		String dataServerPath = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + this.mapiConnectServerName + File.separator);
		File dataServerPathDir = new File(dataServerPath);
		if (!dataServerPathDir.exists())
		{
			logger.log(Level.CONFIG,Thread.currentThread() + " " + dataServerPath + " Directory Does Not Exists. Creating The Directory...");
			dataServerPathDir.mkdir();
		}
		else
		{
			logger.log(Level.CONFIG,Thread.currentThread() + " " + dataServerPath + " Directory Exists.");
		}

		// Path without an extension; the native search is given it, and populateDB loads from it
		// and deletes it afterwards.
		folderMessageFileName = new String(dataServerPath + "PublicFolderMessages");

		// One Date feeds both formats so the date and the date-time always name the same instant;
		// at 23:30 GMT the time part reads 23:30:00 and the date part names that same GMT day.
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		currentDateTime = dateFormat.format(date);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		currentDate = dateFormat.format(date);

		logger.log(Level.CONFIG,Thread.currentThread()+" PublicFolderContents - Constructor End...");
	}

	/**
	 * Overwrites the empty values set by initialize, so it has to be called after initialize.
	 */
	public void initializeMessageKeywords(boolean messageSubjectKeywordsFlag, String messageSubjectKeywords, boolean messageBodyKeywordsFlag, String messageBodyKeywords)
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" PublicFolderContent - initializeMessageKeywords Method Begin...");

		this.messageSubjectKeywords = messageSubjectKeywords;
		this.messageBodyKeywords = messageBodyKeywords;
		this.messageSubjectKeywordsFlag = messageSubjectKeywordsFlag;
		this.messageBodyKeywordsFlag = messageBodyKeywordsFlag;

		logger.log(Level.CONFIG,Thread.currentThread()+" PublicFolderContent - initializeMessageKeywords Method End...");
	}

	/**
	 * Same ordering rule as initializeMessageKeywords: calling it before initialize would have its
	 * values reset.
	 */
	public void initializeAttachmentKeywords(boolean attachmentFileNameKeywordsFlag, String attachmentFileNameKeywords, boolean attachmentFileExtensionKeywordsFlag, String attachmentFileExtensionKeywords, boolean attachmentFileSizeKeywordFlag, String attachmentFileSizeRelation, long attachmentFileSizeKeyword)
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" PublicFolderContent - initializeAttachmentKeywords Method Begin...");

		this.attachmentFileNameKeywords = attachmentFileNameKeywords;
		this.attachmentFileExtensionKeywords = attachmentFileExtensionKeywords;
		this.attachmentFileSizeRelation = attachmentFileSizeRelation;
		this.attachmentFileSizeKeyword = attachmentFileSizeKeyword;
		this.attachmentFileNameKeywordsFlag = attachmentFileNameKeywordsFlag;
		this.attachmentFileExtensionKeywordsFlag = attachmentFileExtensionKeywordsFlag;
		this.attachmentFileSizeKeywordFlag = attachmentFileSizeKeywordFlag;

		logger.log(Level.CONFIG,Thread.currentThread()+" PublicFolderContent - initializeAttachmentKeywords Method End...");
	}

	/**
	 * Must be set before populateDB, which puts tableName into both the DELETE statement and the
	 * load query.
	 */
	public void initializetableName(String tableName)
	{
		this.tableName = tableName;
	}

	/**
	 * Precondition: the native search has already run, so folderMessageFileName is the file the
	 * load query will point at.
	 */
	private void populateDB(String[] pfSourceKeys) throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread() + " PublicFolderContents - populateDB Method Begin...");

		File folderMessageFile = null;
		File finalFolderMessageFile = null;
		try
		{
			folderMessageFile = new File(folderMessageFileName);
			String finalFolderMessageFileName = folderMessageFileName;
			// On MSSQL the rows are first copied into a UTF-16LE ".txt" file, and the load query
			// points at that copy instead of the raw file.
			if ((PersistenceInitializer.getConfigurationValue("DBName")).equalsIgnoreCase("mssql"))
			{
				finalFolderMessageFileName = writeDataToEncodedFile(folderMessageFileName);
				finalFolderMessageFile = new File(finalFolderMessageFileName);
			}
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// With null keys nothing is deleted, and rows already stored for any folder stay in
			// the table.
			if (pfSourceKeys != null) {
				int i=0;
				StringBuilder sb=new StringBuilder();
				for (String pfSourceKey : pfSourceKeys)	{
					if (i!=0){
						sb.append(",");
					}
					// Each key (a folder path or entry ID) gives the PUBLIC_FOLDER_ID of its folder in
					// this organization; a key of no stored folder gives -1, which deletes nothing.
					Criteria keyCriteria = new Criteria(Column.getColumn("PublicFolderProperties", "FOLDER_PATH"), pfSourceKey, QueryConstants.EQUAL).or(Column.getColumn("PublicFolderProperties", "ENTRYID"), pfSourceKey, QueryConstants.EQUAL);
					Row pfRow = CommonUtil.getPersistence().get("PublicFolderProperties", keyCriteria.and(Column.getColumn("PublicFolderProperties", "ORG_ID"), OrgSettingsUtil.getOrgId(mapiConnectDomainName), QueryConstants.EQUAL)).getFirstRow("PublicFolderProperties");
					sb.append(pfRow == null ? -1 : pfRow.get("PUBLIC_FOLDER_ID"));
					i++;
				}
				// Keys resolving to folder 12 and to no folder give "DELETE FROM <table> WHERE
				// PUBLIC_FOLDER_ID IN (12,-1)", which clears only folder 12's rows before the new
				// load.
				queryGenerator.executeQuery("DELETE FROM "+ this.tableName+ " WHERE PUBLIC_FOLDER_ID IN ("+sb.toString()+")", true);
			}
			// The column order has to match the field order in the file: tab-separated fields,
			// newline-terminated rows, double-quote enclosure. Backslashes are doubled, so C:\data
			// becomes C:\\data inside the statement.
			sqlQuery = queryGenerator.loadDataQuery(tableName,
															  new String[] {
																			"MSG_ID",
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
																			"SIZE"
																			},finalFolderMessageFileName.replace("\\", "\\\\"), "\t", "\n","\"");
			// The raw file is removed once the query is built; the MSSQL copy is removed
			// separately in finally.
			folderMessageFile.delete();
		}
		catch(Exception e)
		{
			// On failure the raw file is deleted before rethrowing, so a failed run leaves no
			// stale file for the next one.
			if(folderMessageFile.exists())
			{
				folderMessageFile.delete();
			}

			throw e;
		}
		finally
		{
			// Runs on success and on failure, so the UTF-16LE copy never outlives this call; it
			// stays null on databases other than MSSQL.
			if(finalFolderMessageFile != null)
			{
				finalFolderMessageFile.delete();
			}
		}

		logger.log(Level.CONFIG,Thread.currentThread() + " PublicFolderContents - populateDB Method Finished...");
	}


	/**
	 * Entry point. The order is initialize, table name, keyword setters, profile creation, native
	 * search, severity check, populateDB, then the status report. Every step after initialize
	 * relies on the fields it set.
	 */
	public void gatherPublicFolderContents(String[] pfSourceKeys,String mapiConnectServerName, String mapiConnectMailboxEmail, String mapiConnectDomainName, String mapiConnectUserName, String mapiConnectPassword, int mapiConnectServerVersion, List<String> clientAccessServers, boolean serviceInstalledFlag, boolean messageSubjectKeywordsFlag, String messageSubjectKeywords, boolean messageBodyKeywordsFlag, String messageBodyKeywords, boolean attachmentFileNameKeywordsFlag, String attachmentFileNameKeywords, boolean attachmentFileExtensionKeywordsFlag, String attachmentFileExtensionKeywords, boolean attachmentFileSizeKeywordFlag, String attachmentFileSizeRelation, long attachmentFileSizeKeyword, String tableName, String startdate, String enddate) throws Exception
	{

		logger.log(Level.CONFIG,Thread.currentThread() + " PublicFolderContents - gatherPublicFolderContents Method Begin...");
		// Starts true so the profile is deleted on success and on most failures; only the two
		// checks in the NativeException handler clear it.
		boolean deleteProfile = true;

		try
		{
			initialize(mapiConnectServerName,mapiConnectMailboxEmail,mapiConnectDomainName,mapiConnectUserName,mapiConnectPassword,mapiConnectServerVersion,clientAccessServers,serviceInstalledFlag);
			initializetableName(tableName);
			initializeMessageKeywords(messageSubjectKeywordsFlag,messageSubjectKeywords,messageBodyKeywordsFlag,messageBodyKeywords);
			initializeAttachmentKeywords(attachmentFileNameKeywordsFlag,attachmentFileNameKeywords,attachmentFileExtensionKeywordsFlag,attachmentFileExtensionKeywords,attachmentFileSizeKeywordFlag,attachmentFileSizeRelation,attachmentFileSizeKeyword);

			// Must come after initialize, because mapiConnectProfileName is derived there.
			MapiUtil.createProfile(mapiConnectServerName, mapiConnectMailboxEmail, mapiConnectProfileName, mapiConnectDomainName, mapiConnectUserName, mapiConnectPassword, mapiConnectServerVersion,clientAccessServers,serviceInstalledFlag);

			NativeException ne = new NativeException();
			// Both values stay 0 unless both dates are given. Dates use dd/MM/yyyy and are parsed
			// in the JVM default time zone, giving epoch milliseconds at local midnight of each
			// day; a parse failure throws out through the generic handler.
			long startdatelong=0,enddatelong=0;
			if(startdate!=null && enddate!=null){
				SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy");
				Date sDate=simpleDateFormat.parse(startdate);
				startdatelong=sDate.getTime();
				Date eDate=simpleDateFormat.parse(enddate);
				enddatelong=eDate.getTime();
			}

			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
			boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");

			//NativeEntry to native code to search Public Folder Contents
			searchPublicFolderContents(pfSourceKeys,mapiConnectServerName, mapiConnectMailboxEmail, mapiConnectProfileName, mapiConnectDomainName, mapiConnectUserName, mapiConnectPassword, mapiConnectServerVersion, serviceInstalledFlag, messageSubjectKeywordsFlag, messageSubjectKeywords, messageBodyKeywordsFlag, messageBodyKeywords, attachmentFileNameKeywordsFlag, attachmentFileNameKeywords, attachmentFileExtensionKeywordsFlag, attachmentFileExtensionKeywords, attachmentFileSizeKeywordFlag, attachmentFileSizeRelation, attachmentFileSizeKeyword, folderMessageFileName, currentDate, currentDateTime, startdatelong, enddatelong, ne, isMSSQL);
			// Only a SEVERE level recorded under "MAPI" aborts the run; lower severities or none
			// fall through to populateDB.
			String severity = ne.getSeverityLevel("MAPI");
			if(severity!=null  && severity.equals("SEVERE")){
				throw ne;
			}

			//Populate Database With Public Folder Contents
			populateDB(pfSourceKeys);

			//Report a successful MAPI dependency status
			Long orgId = OrgSettingsUtil.getOrgId(mapiConnectDomainName);
			// Success is reported as status "0" with null module, API and error code, and only
			// after the database step has completed.
			HashMap<String, String> inputs=new HashMap<>();
			inputs.put("orgId",orgId.toString());
			inputs.put("moduleName",null);
			inputs.put("apiName",null);
			inputs.put("errorCode",null);
			inputs.put("status","0");
			DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs);
		}
		catch (NativeException ne)
		{
			// The critical error supplies the module, API and error code used in the status update
			// and in the rethrown exception.
			Hashtable hash = ne.getCriticalError();

			String moduleName = (String) hash.get("MODULE_NAME");
			String apiName = (String) hash.get("API_NAME");
			String errorCode = (String) hash.get("ERROR_CODE");

			Long orgId = OrgSettingsUtil.getOrgId(mapiConnectDomainName);
			// Failure is reported as status "1" with the native error details before the exception
			// is rethrown.
			HashMap<String, String> inputs=new HashMap<>();
			inputs.put("orgId",orgId.toString());
			inputs.put("moduleName",moduleName);
			inputs.put("apiName",apiName);
			inputs.put("errorCode",errorCode);
			inputs.put("status","1");
			DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs);

			// These two failures come from MAPI initialization or profile creation, and for them
			// the finally block skips deleteProfilePF.
			if (apiName.equalsIgnoreCase("MAPIInitialize") && moduleName.equalsIgnoreCase("MAPI_Init"))
			{
				deleteProfile = false;
			}
			if(apiName.equalsIgnoreCase("MAPIAdminProfiles") && moduleName.equalsIgnoreCase("CreateProfile"))
			{
				deleteProfile = false;
			}
			ne.printStackTrace();
			// The native exception is replaced by a module exception built from the same module,
			// API and error code, tagged with the user, domain and org id.
			throw ModuleExceptionFactory.getException("MailboxMAPI",moduleName,apiName,errorCode,mapiConnectUserName,mapiConnectDomainName,orgId);
		}
		catch (Exception e)
		{
			// Any other exception propagates unchanged, still passing through the profile cleanup
			// in finally.
			throw e;
		}
		finally
		{
			logger.log(Level.CONFIG,Thread.currentThread() + " PublicFolderContents - finally Begin...");
			// Errors from deleting the profile are printed rather than thrown, so they do not
			// replace an exception already leaving the try block.
			if (deleteProfile)
			{
				// Null only if no initialize call on this instance has reached the line that
				// assigns the profile name.
				if (mapiConnectProfileName != null)
				{
					try
					{
						MapiUtil.deleteProfilePF(mapiConnectProfileName, mapiConnectDomainName, mapiConnectUserName, mapiConnectPassword);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			logger.log(Level.CONFIG,Thread.currentThread() + " PublicFolderContents - finally End...");
		}
		logger.log(Level.CONFIG,Thread.currentThread() + " PublicFolderContents - gatherPublicFolderContents Method Finished...");
	}
	/**
	 * This is static synchronized, so conversions from every instance are serialized on the class
	 * lock. FileReader decodes with the platform default charset. readLine drops line endings and
	 * println writes the platform separator. An IOException is rethrown unchecked, so no ".txt"
	 * path is returned.
	 */
	private static synchronized String writeDataToEncodedFile(String fileName)
	{
		// The copy sits next to the source file; ".../PublicFolderMessages" becomes
		// ".../PublicFolderMessages.txt".
		String retVal = fileName + ".txt";

		BufferedReader br = null;
		OutputStreamWriter outWriter = null;
		PrintWriter writer = null;
		try
		{
			// Java's UTF-16LE encoder writes no byte order mark, so the file starts directly with
			// the first character.
			outWriter = new OutputStreamWriter(new FileOutputStream(retVal), "UTF-16LE");
			writer = new PrintWriter(outWriter,false);

			br = new BufferedReader(new FileReader(fileName));

			String sCurrentLine;

			// An empty source file gives an empty copy, and the ".txt" path is still returned.
			while ((sCurrentLine = br.readLine()) != null) {
				writer.println(sCurrentLine);
			}
			writer.flush();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		finally
		{
			try
			{
				// Each close is guarded separately by a null check, because an exception in either
				// constructor leaves the later objects null.
				if (br != null)	br.close();
				if (writer != null) writer.close();
				if (outWriter != null) outWriter.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return retVal;
	}
}
