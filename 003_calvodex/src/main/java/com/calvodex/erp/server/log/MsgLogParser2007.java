/*
 * Converts one server's tracking log into per-recipient rows for bulk loading. parse opens the log
 * through the inherited openLogFile and builds five output paths, each from a prefix,
 * logServerName and logFileName. It then reads line by line: getTokens splits each line, tokenSize
 * and getEventID filter it, and the event ID picks one of three branches that write received, sent
 * or unknown-user rows. lastParsedTimeStamp, shared with MsgLogParser, lets a run skip lines
 * already handled. It is saved through setLastParsedTimeStamp after each batch of 10000 rows on
 * one of three batch counters, and again at the end. The inherited counters and internal flag are
 * overwritten on each run or line.
 */
package com.calvodex.erp.server.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Reads comma-separated tracking log lines and writes one row per recipient, fields separated by
 * tabs in the columns MsgLogWriter loads (\N for a value the log does not give), into five
 * append-mode files. Rows split into raw or unknown and received or sent.
 */
public class MsgLogParser2007 extends MsgLogParser {

	/**
	 * Relies on MsgLogParser's constructor for all setup; whatever it throws reaches the caller.
	 */
	public MsgLogParser2007() throws Exception {
		super();
	}

	/** Whether a line has enough fields; fields up to index 20 are read. */
	protected boolean tokenSize(Object[] tokens) {
		// A line with 20 or fewer fields is dropped by parse without logging. Lines that getTokens
		// could not split come back as empty arrays and fail here too.
		return tokens.length >= 21;
	}

	/**
	 * Maps the source (token 7) and event (token 8) of a line to the event ID kept by parse: 1027,
	 * 1019 or 1028; anything else gives 9999, which parse drops.
	 */
	protected String getEventID(Object[] tokens) {
		// Both values are compared exactly, so case matters: SMTP with RECEIVE gives 1019, but
		// smtp with RECEIVE gives 9999. STOREDRIVER with DELIVER gives 1028.
		String source = (String)tokens[7];
		String eventID = (String)tokens[8];
		if (source.equals("STOREDRIVER") && eventID.equals("RECEIVE")) {
			eventID = "1027";
		}
		else if (source.equals("SMTP") && eventID.equals("RECEIVE")) {
			eventID = "1019";
		}
		else if (source.equals("STOREDRIVER") && eventID.equals("DELIVER")) {
			eventID = "1028";
		}
		else {
			eventID = "9999";
		}
		return eventID;
	}

	/** The message ID field (token 10), still in its angle brackets. */
	protected String getMessageID(Object[] tokens) {
		// parse rejects an empty value and then cuts one character from each end, so for <id> the
		// stored ID is id.
		return (String)tokens[10];
	}
	/**
	 * Runs one full pass over the open log. The output paths are recorded in the ...FileName
	 * fields before any writer opens. Lines before lastParsedTimeStamp are skipped, and each kept
	 * line writes rows in the branch for its event ID. The finally block closes all five writers
	 * and the log whatever happens. An exception while opening the log or a writer leaves the
	 * method; an exception on a single line is logged and only that line is abandoned.
	 */
	@Override
	public void parse() throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread()+" Begining Parsing The 2007 Log File - " + logFileName + " From Server : " + logServerName);
		String line = null;
		// No separator is placed between prefix, server name and log file name, so one log file of
		// one server always maps to the same five files, and parsing the same log twice appends to
		// them again.
		String rawRcvdTrafFileString = (rawRcvdTrafPrefix + logServerName + logFileName);
		String rawSentTrafFileString = (rawSentTrafPrefix + logServerName + logFileName);
		String unknownUsersFileString = (unknownUsersPrefix + logServerName + logFileName);
		String unknownRcvdTrafFileString = (unknownRcvdTrafPrefix + logServerName + logFileName);
		String unknownSentTrafFileString = (unknownSentTrafPrefix + logServerName + logFileName);
		// These local counters only drive the 10000-row flush batches and restart at zero after
		// each flush; the fields reset below are run totals logged at the end.
		long unknownUsersResetCount = 0;
		long rawRcvdResetCount = 0;
		long rawSentResetCount = 0;
		unknownUsersCount = 0;
		unknownRcvdCount = 0;
		unknownSentCount = 0;
		rawRcvdCount = 0;
		rawSentCount = 0;
		PrintWriter rawRcvdTrafFileHandle = null;
		PrintWriter rawSentTrafFileHandle = null;
		PrintWriter unknownUsersFileHandle = null;
		PrintWriter unknownRcvdTrafFileHandle = null;
		PrintWriter unknownSentTrafFileHandle = null;
		try {
			openLogFile();
			File rawRcvdTrafFile = new File(logDirectory + File.separator + rawRcvdTrafFileString);
			File rawSentTrafFile = new File(logDirectory + File.separator + rawSentTrafFileString);
			File unknownUsersFile = new File(logDirectory + File.separator + unknownUsersFileString);
			File unknownRcvdTrafFile = new File(logDirectory + File.separator + unknownRcvdTrafFileString);
			File unknownSentTrafFile = new File(logDirectory + File.separator + unknownSentTrafFileString);
			// Absolute paths are kept in fields, which outlive this call.
			unknownUsersFileName = unknownUsersFile.getAbsolutePath();
			unknownRcvdTrafFileName = unknownRcvdTrafFile.getAbsolutePath();
			unknownSentTrafFileName = unknownSentTrafFile.getAbsolutePath();
			rawRcvdTrafFileName = rawRcvdTrafFile.getAbsolutePath();
			rawSentTrafFileName = rawSentTrafFile.getAbsolutePath();
			// MsgLogWriter removes every file a parser names; this parser writes none of these four.
			rawSentExtraTrafFileName = new File(logDirectory + File.separator + rawSentExtraTrafPrefix + logServerName + logFileName).getAbsolutePath();
			ndrTrafFileName = new File(logDirectory + File.separator + ndrTrafPrefix + logServerName + logFileName).getAbsolutePath();
			externalDomainFileName = new File(logDirectory + File.separator + "ExternalDomain" + logServerName + logFileName).getAbsolutePath();
			externalUserFileName = new File(logDirectory + File.separator + "ExternalUser" + logServerName + logFileName).getAbsolutePath();
			// Append mode keeps rows from earlier runs; autoflush is off, so rows stay in the
			// writer buffers until a batch flush or the finally block.
			rawRcvdTrafFileHandle = new PrintWriter(new FileOutputStream(rawRcvdTrafFile, true), false);
			rawSentTrafFileHandle = new PrintWriter(new FileOutputStream(rawSentTrafFile, true), false);
			unknownUsersFileHandle = new PrintWriter(new FileOutputStream(unknownUsersFile, true), false);
			unknownRcvdTrafFileHandle = new PrintWriter(new FileOutputStream(unknownRcvdTrafFile, true), false);
			unknownSentTrafFileHandle = new PrintWriter(new FileOutputStream(unknownSentTrafFile, true), false);
			// A Timestamp of 0 means no checkpoint, so every line is read. lastParsedTimeStamp
			// must be non-null here, since equals is called on it.
			boolean lastParsedTimeStampFound = false;
			if (lastParsedTimeStamp.equals(new Timestamp(0))) {
				logger.log(Level.CONFIG, Thread.currentThread()+" No Rows Have Been Parsed. Starting The Parsing From First Row");
				lastParsedTimeStampFound = true;
			}
			// The label lets any branch below skip straight to the next line.
			lineRead:
				while (true) {
					try {
						// A null read is end of file and the only normal way out of the loop.
						line = logFileHandle.readLine();
						if (line == null) {
							break lineRead;
						}
						// Skips blank lines and lines with '#' anywhere in their first ten
						// characters. A non-empty line shorter than ten characters throws in
						// substring and is logged by the catch at the end of the loop.
						if (line.equals("") || line.startsWith("#") || (line.substring(0, 10)).indexOf('#') >= 0) {
							continue lineRead;
						}
						Object[] tokens = getTokens(line);
						if (!tokenSize(tokens)) {
							continue lineRead;
						}
						// Turns the log time into JDBC timestamp form: yyyy-mm-ddThh:mm:ssZ
						// becomes yyyy-mm-dd hh:mm:ss, the T replaced by a space and the Z
						// replaced and then trimmed away.
						String datetime = (String)tokens[0];
						datetime = datetime.replace('T', ' ');
						datetime = datetime.replace('Z', ' ');
						datetime = datetime.trim();
						if (datetime == null || datetime.equals("")) {
							continue lineRead;
						}
						// Parsed here only to reject bad times, so the later valueOf calls on the
						// same string cannot fail.
						try {
							Timestamp.valueOf(datetime);
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "Time date and time format in the line is invalid : " + line );
							continue lineRead;
						}
						// Older lines are skipped only until the first line at or after the
						// checkpoint. After that no line is compared again, so a later line with
						// an earlier time is still parsed. A line with exactly the checkpoint time
						// is read again.
						if (!lastParsedTimeStampFound) {
							if (lastParsedTimeStamp.after(Timestamp.valueOf(datetime))) {
								continue lineRead;
							}
							else {
								lastParsedTimeStampFound = true;
							}
						}
						// The checkpoint moves to every line that gets this far, including lines
						// dropped below for their event or missing fields.
						lastParsedTimeStamp = Timestamp.valueOf(datetime);
						String source = (String)tokens[7];
						String eventID = (String)tokens[8];
						if (source.equals("") || eventID.equals("")) {
							continue lineRead;	
						}
					
						eventID = getEventID(tokens);
						if (!eventID.equals("1027") && !eventID.equals("1019") && !eventID.equals("1028")) {
							continue lineRead;
						}
						String messageID = getMessageID(tokens);
						if (messageID.equals("")) {
							continue lineRead;
						}
						// Cuts one character from each end, whatever those characters are.
						messageID = messageID.substring(1);
						messageID = messageID.substring(0, messageID.length()-1);
						// Field positions: 11 recipients, 13 size, 14 recipient count, 17 subject,
						// 18 sender, 20 origination time.
						String recipientAddress = (String)tokens[11];
						String totalBytes = (String)tokens[13];
						String numberOfRecipients = (String)tokens[14];
						String messageSubject = (String)tokens[17];
						String senderAddress  = (String)tokens[18];
						String originationTime = (String)tokens[20];
						// Origination time may be empty here; only the 1028 branch reads it, and
						// an empty one leaves delivery time null.
						if (recipientAddress == null || recipientAddress.equals("") || totalBytes == null || totalBytes.equals("") || senderAddress == null || senderAddress.equals("") || originationTime == null) {
							continue lineRead;
						}
						// An empty subject is written as "-", while an empty recipient count is
						// written as it is.
						if (messageSubject.equals("")) {
							messageSubject = "-";
						}
						// An address tagged EX: keeps only the part from its first '/' onward,
						// which then goes through convertDNToEmail below; for example EX:/o=X/cn=Y
						// becomes /o=X/cn=Y.
						if (senderAddress.startsWith("EX:")) {
							senderAddress = senderAddress.substring(senderAddress.indexOf('/'), senderAddress.length());
						}
						if (recipientAddress.startsWith("EX:")) {
							recipientAddress = recipientAddress.substring(recipientAddress.indexOf('/'), recipientAddress.length());
						}
						// Any address still holding a '/' is converted, whether or not it had the
						// EX: tag.
						if (senderAddress.indexOf('/') >= 0) {
							senderAddress = convertDNToEmail(senderAddress);
						}
						if (recipientAddress.indexOf('/') >= 0) {
							recipientAddress = convertDNToEmail(recipientAddress);
						}
						// Per-line values. destinationServerName stays empty unless a branch sets
						// it, and an empty name still goes through getServerIDFromName.
						String deliveryTime = "";
						String sourceServerName = "";
						String destinationServerName = "";
						boolean unknownUserFlag = false;
						StringTokenizer recipientAddressesTokens = null;
						StringTokenizer recipientAddressTokens = null;
						int tempTokenCount = 0;
						// 1028 lines go to the received files, one row per recipient.
						if (eventID.equals("1028")) {
							if (checkTheDomain(senderAddress)) { //checking if the source address belongs to the managed domains
								internal = 1;
							}
							else {
								internal = 0;
							}
							// Delivery time is computed only for internal senders; external ones
							// get \N for it and an empty source server.
							if (internal == 1) { //if message originated internally
								// Origination time may hold several values split by ';'; only the
								// first is used.
								if (originationTime.contains(";")) {
									originationTime = originationTime.substring(0, originationTime.indexOf(";"));
								}
								originationTime = originationTime.replace('T', ' ');
								originationTime = originationTime.replace('Z', ' ');
								originationTime = originationTime.trim();
								if (originationTime.equals("")) {
									deliveryTime = "";
								}
								else {
									// Example: line time 10:00:05 and origination 10:00:00 give
									// 5000, in milliseconds. An origination time Timestamp cannot
									// parse falls back to the line time, so the difference is 0
									// and the column is \N, as it is for any origin at or after
									// the line time.
									long orginSeconds = 0;
									try {
										orginSeconds = Timestamp.valueOf(originationTime).getTime();	
									}
									catch (IllegalArgumentException i) {
										orginSeconds = Timestamp.valueOf(datetime).getTime();	
									}
									Long temp = Timestamp.valueOf(datetime).getTime() - orginSeconds;
									if (temp <= 0) {
										deliveryTime = "";
									}
									else {
										deliveryTime = temp.toString();
									}
								}
								sourceServerName = getServerName(senderAddress);
							}
							else {
								deliveryTime = "";
								sourceServerName = "";
							}
							// Recipients separated by ';' give one row each, and each recipient is
							// checked for unknown on its own, so one line can write to both
							// received files. StringTokenizer skips empty pieces between
							// separators.
							if (recipientAddress.contains(";")) {
								recipientAddressesTokens = new StringTokenizer(recipientAddress, ";");
								tempTokenCount = recipientAddressesTokens.countTokens();
								String recipientNextToken = null;
								for (int tokenCount = 0; tokenCount < tempTokenCount; tokenCount++) {
									recipientNextToken = recipientAddressesTokens.nextToken();
									destinationServerName = getServerName(recipientNextToken);
									unknownUserFlag = checkForUnknownUser(recipientNextToken); //checking if the recipient is an unknown user
									if (unknownUserFlag) {
										// The recipient also goes to the unknown-users list once
										// per row, so a repeated recipient is listed more than
										// once.
										unknownUsersFileHandle.println(recipientNextToken);
										// Unknown-recipient rows have no destination server ID
										// column.
										unknownRcvdTrafFileHandle.println(
												getServerIDFromName(sourceServerName) + "\t" +
												messageID + "\t" +
												recipientNextToken + "\t" +
												senderAddress + "\t" +
												messageSubject + "\t" +
												totalBytes + "\t" +
												datetime + "\t" +
												(deliveryTime.equals("") ? "\\N" : deliveryTime) + "\t" +
												internal
												);

										unknownUsersResetCount++;
										unknownUsersCount++;
										unknownRcvdCount++;
									}
									else {
										// Raw received row, 14 columns: source and destination
										// server IDs, message ID, recipient, sender, subject,
										// size, log time, delivery time, internal flag, a null
										// column, the recipient's email type, then
										// getActualSenderMailId of sender and recipient.
										rawRcvdTrafFileHandle.println(
												getServerIDFromName(sourceServerName) + "\t" +
												getServerIDFromName(destinationServerName) + "\t" +
												messageID + "\t" +
												recipientNextToken + "\t" +
												senderAddress + "\t" +
												messageSubject + "\t" +
												totalBytes + "\t" +
												datetime + "\t" +
												(deliveryTime.equals("") ? "\\N" : deliveryTime) + "\t" +
												internal + "\t" +
												"\\N" + "\t" +
												getEmailType(recipientNextToken) + "\t" +
												getActualSenderMailId(senderAddress) + "\t" +
												getActualSenderMailId(recipientNextToken)
												);

										rawRcvdResetCount++;
										rawRcvdCount++;
									}
								}
							}
							else {
								unknownUserFlag = checkForUnknownUser(recipientAddress); //checking if the recipient is an unknown user
								destinationServerName = getServerName(recipientAddress);
								if (unknownUserFlag) {
									unknownUsersFileHandle.println(recipientAddress);
									unknownRcvdTrafFileHandle.println(
											getServerIDFromName(sourceServerName) + "\t" +
											messageID + "\t" +
											recipientAddress + "\t" +
											senderAddress + "\t" +
											messageSubject + "\t" +
											totalBytes + "\t" +
											datetime + "\t" +
											(deliveryTime.equals("") ? "\\N" : deliveryTime) + "\t" +
											internal
											);

									unknownUsersResetCount++;
									unknownUsersCount++;
									unknownRcvdCount++;
								}
								else {
									rawRcvdTrafFileHandle.println(
											getServerIDFromName(sourceServerName) + "\t" +
											getServerIDFromName(destinationServerName) + "\t" +
											messageID + "\t" +
											recipientAddress + "\t" +
											senderAddress + "\t" +
											messageSubject + "\t" +
											totalBytes + "\t" +
											datetime + "\t" +
											(deliveryTime.equals("") ? "\\N" : deliveryTime) + "\t" +
											internal + "\t" +
											"\\N" + "\t" +
											getEmailType(recipientAddress) + "\t" +
											getActualSenderMailId(senderAddress) + "\t" +
											getActualSenderMailId(recipientAddress)
											);

									rawRcvdResetCount++;
									rawRcvdCount++;
								}
							}
							// Flushes only this writer, saves lastParsedTimeStamp and restarts the
							// batch. The check runs once after the whole line, so a line with many
							// recipients can push the count past 10000 before it fires.
							if (rawRcvdResetCount >= 10000) {
								rawRcvdTrafFileHandle.flush();
								rawRcvdResetCount = 0;
								setLastParsedTimeStamp(lastParsedTimeStamp);
							}
							// An unknown-users batch flushes the unknown received rows and the
							// unknown-users list together.
							if (unknownUsersResetCount >= 10000) {
								unknownRcvdTrafFileHandle.flush();
								unknownUsersFileHandle.flush();
								unknownUsersResetCount = 0;
								setLastParsedTimeStamp(lastParsedTimeStamp);
							}
						}
						else if (eventID.equals("1027")) {
							// 1027 lines go to the sent files. The source server is always this
							// log's own server, and delivery time is never computed.
							deliveryTime = "";
							sourceServerName = logServerName;
							// An unknown sender is listed once per line, and then every recipient
							// row of the line goes to the unknown sent file.
							unknownUserFlag = checkForUnknownUser(senderAddress);	//checking if the sender is an unknown user
							if (unknownUserFlag) {
								unknownUsersFileHandle.println(senderAddress);
								
								unknownUsersResetCount++;
								unknownUsersCount++;
							}
							if (recipientAddress.contains(";")) {
								recipientAddressTokens = new StringTokenizer(recipientAddress, ";");
								tempTokenCount = recipientAddressTokens.countTokens();
								String tempRecipient = null;
								for (int tokenCount = 0; tokenCount < tempTokenCount; tokenCount++) {
									tempRecipient = recipientAddressTokens.nextToken();
									
									// internal here describes each recipient, not the sender as in
									// the 1028 branch, so it can change from row to row;
									// destinationServerName is set only for managed-domain
									// recipients.
									if (checkTheDomain(tempRecipient)) { //checking if the recipient address belongs to the managed domains
										internal = 1;
										destinationServerName = getServerName(tempRecipient);
									}
									else {
										internal = 0;
									}
									if (unknownUserFlag) {
										unknownSentTrafFileHandle.println(
												getServerIDFromName(destinationServerName) + "\t" +
												messageID + "\t" +
												tempRecipient + "\t" +
												senderAddress + "\t" +
												messageSubject + "\t" +
												totalBytes + "\t" +
												numberOfRecipients + "\t" +
												datetime + "\t" +
												internal
												);

										// unknownSentCount is a run total only. Unknown sent rows
										// count toward no flush batch, so they are flushed only
										// with an unknown-users batch or at the end.
										unknownSentCount++;
									}
									else {
										// Raw sent row, 16 columns: source and destination server
										// IDs, message ID, recipient, a null column, sender,
										// subject, size, recipient count, log time, internal flag,
										// another null column, the sender's email type, the event
										// ID, then getActualSenderMailId of sender and recipient.
										rawSentTrafFileHandle.println(
												getServerIDFromName(sourceServerName) + "\t" +
												getServerIDFromName(destinationServerName) + "\t" +
												messageID + "\t" +
												tempRecipient + "\t" +
												"\\N" + "\t" +
												senderAddress + "\t" +
												messageSubject + "\t" +
												totalBytes + "\t" +
												numberOfRecipients + "\t" +
												datetime + "\t" +
												internal + "\t" +
												"\\N" + "\t" +
												getEmailType(senderAddress) + "\t" +
												eventID + "\t" +
												getActualSenderMailId(senderAddress) + "\t" +
												getActualSenderMailId(tempRecipient)
												);

										rawSentResetCount++;
										rawSentCount++;
									}
								}
							}
							else {
								// Same rules as the loop above, for a line with one recipient.
								if (checkTheDomain(recipientAddress)) { //checking if the recipient address belongs to the managed domains
									internal = 1;
									destinationServerName = getServerName(recipientAddress);
								}
								else {
									internal = 0;
								}
								if (unknownUserFlag) {
									unknownSentTrafFileHandle.println(
											getServerIDFromName(destinationServerName) + "\t" +
											messageID + "\t" +
											recipientAddress + "\t" +
											senderAddress + "\t" +
											messageSubject + "\t" +
											totalBytes + "\t" +
											numberOfRecipients + "\t" +
											datetime + "\t" +
											internal
											);

									unknownSentCount++;
								}
								else {
									rawSentTrafFileHandle.println(
											getServerIDFromName(sourceServerName) + "\t" +
											getServerIDFromName(destinationServerName) + "\t" +
											messageID + "\t" +
											recipientAddress + "\t" +
											"\\N" + "\t" +
											senderAddress + "\t" +
											messageSubject + "\t" +
											totalBytes + "\t" +
											numberOfRecipients + "\t" +
											datetime + "\t" +
											internal + "\t" +
											"\\N" + "\t" +
											getEmailType(senderAddress) + "\t" +
											eventID + "\t" +
											getActualSenderMailId(senderAddress) + "\t" +
											getActualSenderMailId(recipientAddress)
											);

									rawSentResetCount++;
									rawSentCount++;
								}
							}
							if (rawSentResetCount >= 10000) {
								rawSentTrafFileHandle.flush();
								rawSentResetCount = 0;
								setLastParsedTimeStamp(lastParsedTimeStamp);
							}
							// Here the unknown-users batch flushes the unknown sent writer, while
							// in the 1028 branch it flushes the unknown received one.
							if (unknownUsersResetCount >= 10000) {
								unknownSentTrafFileHandle.flush();
								unknownUsersFileHandle.flush();
								unknownUsersResetCount = 0;
								setLastParsedTimeStamp(lastParsedTimeStamp);
							}
						}
						else if (eventID.equals("1019") && (senderAddress!=null && !senderAddress.equals(""))) {
							// 1019 lines also go to the sent files. The sender's server is looked
							// up only for a sender that is not unknown.
							deliveryTime = "";
							unknownUserFlag = checkForUnknownUser(senderAddress);	//checking if the sender is an unknown user
							if (!unknownUserFlag) {
								sourceServerName = getServerName(senderAddress);
							}
							else {
								sourceServerName = "";
							}
							if (recipientAddress.contains(";")) {
								recipientAddressTokens = new StringTokenizer(recipientAddress, ";");
								tempTokenCount = recipientAddressTokens.countTokens();
								String tempRecipient = null;
								// The sender's server is kept aside because a recipient of type 2,
								// 3 or 4 blanks sourceServerName, and it must be restored for the
								// next recipient.
								String senderServerName = sourceServerName;
								for (int tokenCount = 0; tokenCount < tempTokenCount; tokenCount++) {
									tempRecipient = recipientAddressTokens.nextToken();
									sourceServerName = senderServerName;
									int recipientType = getEmailType(tempRecipient);
									// The unknown check is repeated per recipient, since a type 2,
									// 3 or 4 recipient clears the flag for its own row only.
									boolean tempUnknownUserFlag = checkForUnknownUser(senderAddress);
									if (recipientType == 2 || recipientType == 3 || recipientType == 4) {
										sourceServerName = "";
										tempUnknownUserFlag = false;
									}
									else if (tempUnknownUserFlag == false) {
										// For a known sender and any other recipient type, a row
										// is written only when the sender's server matches
										// logServerName ignoring case; an empty or different
										// server skips just this recipient.
										if (sourceServerName.equals("")) {
											continue;
										}
										if (!sourceServerName.toUpperCase().equals(logServerName.toUpperCase())) {
											continue;
										}
									}
									// Same per-recipient internal rule as in the 1027 branch.
									if (checkTheDomain(tempRecipient)) { //checking if the recipient address belongs to the managed domains
										internal = 1;
										destinationServerName = getServerName(tempRecipient);
									}
									else {
										internal = 0;
									}
									if (tempUnknownUserFlag) {
										unknownSentTrafFileHandle.println(
												getServerIDFromName(destinationServerName) + "\t" +
												messageID + "\t" +
												tempRecipient + "\t" +
												senderAddress + "\t" +
												messageSubject + "\t" +
												totalBytes + "\t" +
												numberOfRecipients + "\t" +
												datetime + "\t" +
												internal
												);

										unknownSentCount++;
									}
									else {
										rawSentTrafFileHandle.println(
												getServerIDFromName(sourceServerName) + "\t" +
												getServerIDFromName(destinationServerName) + "\t" +
												messageID + "\t" +
												tempRecipient + "\t" +
												"\\N" + "\t" +
												senderAddress + "\t" +
												messageSubject + "\t" +
												totalBytes + "\t" +
												numberOfRecipients + "\t" +
												datetime + "\t" +
												internal + "\t" +
												"\\N" + "\t" +
												getEmailType(senderAddress) + "\t" +
												eventID + "\t" +
												getActualSenderMailId(senderAddress) + "\t" +
												getActualSenderMailId(tempRecipient)
												);

										rawSentResetCount++;
										rawSentCount++;
									}
								}
							}
							else {
								int recipientType = getEmailType(recipientAddress);
								if (recipientType == 2 || recipientType == 3 || recipientType == 4) {
									sourceServerName = "";
									unknownUserFlag = false;
								}
								else if (unknownUserFlag == false) {
									// Here continue leaves the whole line, since the nearest loop
									// is the line loop: nothing is written, the sender is not
									// listed as unknown and no batch is checked.
									if (sourceServerName.equals("")) {
										continue;
									}
									if (!sourceServerName.toUpperCase().equals(logServerName.toUpperCase())) {
										continue;
									}
								}
								if (checkTheDomain(recipientAddress)) { //checking if the recipient address belongs to the managed domains
									internal = 1;
									destinationServerName = getServerName(recipientAddress);
								}
								else {
									internal = 0;
								}
								if (unknownUserFlag) {
									unknownSentTrafFileHandle.println(
											getServerIDFromName(destinationServerName) + "\t" +
											messageID + "\t" +
											recipientAddress + "\t" +
											senderAddress + "\t" +
											messageSubject + "\t" +
											totalBytes + "\t" +
											numberOfRecipients + "\t" +
											datetime + "\t" +
											internal
											);

									unknownSentCount++;
								}
								else {
									rawSentTrafFileHandle.println(
											getServerIDFromName(sourceServerName) + "\t" +
											getServerIDFromName(destinationServerName) + "\t" +
											messageID + "\t" +
											recipientAddress + "\t" +
											"\\N" + "\t" +
											senderAddress + "\t" +
											messageSubject + "\t" +
											totalBytes + "\t" +
											numberOfRecipients + "\t" +
											datetime + "\t" +
											internal + "\t" +
											"\\N" + "\t" +
											getEmailType(senderAddress) + "\t" +
											eventID + "\t" +
											getActualSenderMailId(senderAddress) + "\t" +
											getActualSenderMailId(recipientAddress)
											);

									rawSentResetCount++;
									rawSentCount++;
								}
							}
							// The sender is listed once per line, after its rows. In the
							// single-recipient path a type 2, 3 or 4 recipient has cleared this
							// flag, so the sender is not listed; the multi-recipient loop leaves
							// the flag unchanged.
							if (unknownUserFlag) {
								unknownUsersFileHandle.println(senderAddress);
								unknownUsersResetCount++;
								unknownUsersCount++;
							}
							if (rawSentResetCount >= 10000) {
								rawSentTrafFileHandle.flush();
								rawSentResetCount = 0;
								setLastParsedTimeStamp(lastParsedTimeStamp);
							}
							if (unknownUsersResetCount >= 10000) {
								unknownSentTrafFileHandle.flush();
								unknownUsersFileHandle.flush();
								unknownUsersResetCount = 0;
								setLastParsedTimeStamp(lastParsedTimeStamp);
							}
						}
					}
					catch (Exception e) {
						logger.log(Level.SEVERE, "Error Parsing Log : " + line);
						e.printStackTrace();
					}
				}
			// Saves the time of the last line read once the whole file is done.
			setLastParsedTimeStamp(lastParsedTimeStamp);
		}
		catch (Exception e) { throw e; }
		finally {
			// Runs on success or failure, flushing and closing each writer that was opened before
			// closing the log, so rows written before a failure are kept.
			if (rawRcvdTrafFileHandle != null) {
				rawRcvdTrafFileHandle.flush();
				rawRcvdTrafFileHandle.close();
			}
			if (rawSentTrafFileHandle != null) {
				rawSentTrafFileHandle.flush();
				rawSentTrafFileHandle.close();
			}
			if (unknownUsersFileHandle != null) {
				unknownUsersFileHandle.flush();
				unknownUsersFileHandle.close();
			}
			if (unknownRcvdTrafFileHandle != null) {
				unknownRcvdTrafFileHandle.flush();
				unknownRcvdTrafFileHandle.close();
			}
			if (unknownSentTrafFileHandle != null) {
				unknownSentTrafFileHandle.flush();
				unknownSentTrafFileHandle.close();
			}
			closeLogFile();
		}		
		// Run totals, logged only after a normal return.
		logger.log(Level.INFO, Thread.currentThread()+" unknownUsersCount : " + unknownUsersCount);
		logger.log(Level.INFO, Thread.currentThread()+" unknownRcvdCount : " + unknownRcvdCount);
		logger.log(Level.INFO, Thread.currentThread()+" unknownSentCount : " + unknownSentCount);
		logger.log(Level.INFO, Thread.currentThread()+" mailboxMsgsRcvdCount : " + rawRcvdCount);
		logger.log(Level.INFO, Thread.currentThread()+" mailboxMsgsSentCount : " + rawSentCount);
		logger.log(Level.INFO, Thread.currentThread()+" Finished Parsing The 2007  Log File : " + logFileName + " From Server : " + logServerName);
	}

	// Splits a comma separated log line into fields, honouring double-quoted fields
	private Object[] getTokens(String line) {
		// Returns the fields as Strings in an Object array. A quoted field runs to the next quote
		// and a plain field to the next comma; for example a,"b,c",,d gives a, b,c, an empty field
		// and d. A line ending in one comma gets one empty last field.
		ArrayList<String> tokens = new ArrayList<String>();
		String tempLine = new String(line);
		// Pairs of double quotes are dropped first, so an empty quoted field becomes an empty
		// field and a doubled quote inside a quoted field disappears.
		tempLine = tempLine.replace("\"\"", "");
		tempLine = tempLine.replace("&|**|&", " ");
		// Tabs become spaces so no field can add a column to the tab-separated output rows, and
		// backslashes become spaces so no field carries a backslash into them.
		tempLine = tempLine.replace('\t', ' ');
		tempLine = tempLine.replace("\\", " ");
		int firstIndex = 0;
		// If the line has no comma and does not start with a quote, secondIndex is -1, the first
		// substring throws and the line yields an empty array.
		int secondIndex = tempLine.indexOf(',');
		try{
			while(firstIndex < tempLine.length()) {				
				// secondIndex is first found relative to temps and then turned into the index just
				// past the closing quote, which is taken as the field's ending comma. An unclosed
				// quote gives -1, the substring throws and the whole line yields an empty array.
				if(tempLine.charAt(firstIndex) == '"'){
					String temps=tempLine.substring(firstIndex+1);
					secondIndex=temps.indexOf("\"");
					tokens.add(temps.substring(0, secondIndex));
					secondIndex=firstIndex+secondIndex+2;
				}
				else{
					tokens.add(tempLine.substring(firstIndex, secondIndex));
				}
				// Moves past the comma. A firstIndex equal to the length means the line ended with
				// a comma, so one empty field is added and the loop ends.
				firstIndex = secondIndex+1;
				if (firstIndex == tempLine.length()) {
					tokens.add("");
					continue;
				}
				// Past the end: the last field ran to the end of the line.
				if (firstIndex > tempLine.length()) {
					break;
				}
				// Each further comma right after a separator is an empty field, so a,,b gives a,
				// an empty field and b.
				while (tempLine.charAt(firstIndex) == ',') {
					tokens.add("");
					if ((firstIndex+1)>= tempLine.length()) {
						break;
					}
					firstIndex++;
				}
				if(firstIndex+1==tempLine.length() && tempLine.charAt(firstIndex) == ',') {
					firstIndex++;
				}
				// The next field ends at the next comma or, if none is left, at the end of the
				// line.
				secondIndex=tempLine.indexOf(',', firstIndex);
				if (secondIndex < 0) {
					secondIndex = tempLine.length();
				}
			}
			return tokens.toArray();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error Parsing Line : "+line);
			e.printStackTrace();
			return new ArrayList<>().toArray();
		}
	}
}
