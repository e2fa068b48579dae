/*
 * Reads a tab-separated mail tracking log line by line and turns three event IDs into records.
 * Each record is appended to one of five output files: received traffic, sent traffic, unknown
 * users, and unknown-user received and sent traffic. The method works on state inherited from
 * MsgLogParser: the open log reader, server name, output directory, file-name prefixes, running
 * totals and the last parsed timestamp. Rows older than the saved timestamp are skipped, and the
 * timestamp moves forward with each accepted row. Every 10000 records of a kind, the matching
 * writers are flushed and the timestamp is saved through setLastParsedTimeStamp. openLogFile must
 * succeed before the read loop, and closeLogFile always runs in the finally block.
 */
package com.calvodex.erp.server.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Handles the 2003 log layout; only parse is overridden here, and all helpers and state come from
 * MsgLogParser.
 */
public class MsgLogParser2003 extends MsgLogParser {

    /**
     * Adds nothing beyond the implicit call to the MsgLogParser constructor.
     */
    public MsgLogParser2003()
    throws Exception{
    }

    @Override
    public void parse()
    throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread()+" Begining Parsing The 2003 Log File"+" - "+logFileName+" From Server : "+logServerName);
        String line = null;
        // These local counters count records written since the last flush of each output kind, and
        // drive the 10000-record flush points below.
        long unknownUsersResetCount = 0l;
        long rawRcvdResetCount = 0l;
        long rawSentResetCount = 0l;
        // The inherited totals are zeroed on each call, so the summary logged at the end covers
        // only this file.
        unknownUsersCount = 0l;
        unknownSentCount = 0l;
        unknownRcvdCount = 0l;
        rawRcvdCount = 0l;
        rawSentCount = 0l;
        // Each output name joins a prefix, the server name and the log file name, so every source
        // log gets its own set of output files.
        String rawRcvdTrafFileString = rawRcvdTrafPrefix+logServerName+logFileName;
        String rawSentTrafFileString = rawSentTrafPrefix+logServerName+logFileName;
        String unknownUsersFileString = unknownUsersPrefix+logServerName+logFileName;
        String unknownRcvdTrafFileString = unknownRcvdTrafPrefix+logServerName+logFileName;
        String unknownSentTrafFileString = unknownSentTrafPrefix+logServerName+logFileName;
        // One format serves two jobs: it parses row and origination times, and it renders them
        // back in the same zero-padded form that Timestamp.valueOf accepts.
        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        PrintWriter rawRcvdTrafFileHandle = null;
        PrintWriter rawSentTrafFileHandle = null;
        PrintWriter unknownUsersFileHandle= null;
        PrintWriter unknownRcvdTrafFileHandle = null;
        PrintWriter unknownSentTrafFileHandle = null;
        try{
            openLogFile();
            File rawRcvdTrafFile = new File(logDirectory+File.separator+rawRcvdTrafFileString);
            File rawSentTrafFile = new File(logDirectory+File.separator+rawSentTrafFileString);
            File unknownUsersFile = new File(logDirectory+File.separator+unknownUsersFileString);
            File unknownRcvdTrafFile =new File( logDirectory+File.separator+unknownRcvdTrafFileString);
            File unknownSentTrafFile = new File(logDirectory+File.separator+unknownSentTrafFileString);
            // The true flag on FileOutputStream appends to any existing file instead of truncating
            // it. Autoflush is false, so lines stay buffered until an explicit flush or close.
            rawRcvdTrafFileHandle = new PrintWriter(new FileOutputStream(rawRcvdTrafFile,true),false);
            rawSentTrafFileHandle = new PrintWriter(new FileOutputStream(rawSentTrafFile,true),false);
            unknownUsersFileHandle= new PrintWriter(new FileOutputStream(unknownUsersFile,true),false);
            unknownRcvdTrafFileHandle = new PrintWriter(new FileOutputStream(unknownRcvdTrafFile,true),false);
            unknownSentTrafFileHandle = new PrintWriter(new FileOutputStream(unknownSentTrafFile,true),false);
            // Records the absolute output paths in inherited fields.
            unknownUsersFileName = unknownUsersFile.getAbsolutePath();
            unknownRcvdTrafFileName = unknownRcvdTrafFile.getAbsolutePath();
            unknownSentTrafFileName = unknownSentTrafFile.getAbsolutePath();
            rawRcvdTrafFileName = rawRcvdTrafFile.getAbsolutePath();
            rawSentTrafFileName = rawSentTrafFile.getAbsolutePath();
            boolean lastParsedTimeStampFound = false;
            // A zero timestamp means nothing has been parsed yet, so every row is accepted from
            // the start.
            if(lastParsedTimeStamp.equals(new Timestamp(0l))){ // first time parsing
                logger.log(Level.CONFIG, Thread.currentThread()+" No Rows Have Been Parsed. Starting The Parsing From First Row");
                lastParsedTimeStampFound= true;
            }
            while((line=logFileHandle.readLine())!=null){
                /*
     * it is enough to check for '#' in 0-10 characters;
     */
                if(!line.equals("") && !line.startsWith("#"))
                    if(!(line.substring(0,Math.min(10,line.length())).indexOf('#') >= 0)){
                        // With returnDelims false, consecutive tabs collapse, so an empty field
                        // disappears instead of yielding an empty token. Twenty tokens are read
                        // below, from date through sender, so shorter rows are skipped before any
                        // nextToken call can run out.
                        StringTokenizer logLine = new StringTokenizer(line,"\t",false);
                        if(logLine.countTokens() < 20)
                            continue;
                        String lineDate = logLine.nextToken();// date
                        String lineTime = logLine.nextToken();// time
                        // Keeps only the text before the first space in the time token. This needs
                        // a space to be present in the token.
                        lineTime = lineTime.substring(0,lineTime.indexOf(' '));
                        // Rows strictly before the saved timestamp are skipped, and a row at
                        // exactly that time is processed again. Once one row passes, the flag
                        // stays true and no later row is compared.
                        if(!lastParsedTimeStampFound){
                            if(lastParsedTimeStamp.after(Timestamp.valueOf(lineDate+" "+lineTime+".000")))
                                continue;
                            else
                                lastParsedTimeStampFound = true;
                        }
                        // Parsing and reformatting pads the fields, so "2003-5-7 9:03:04" becomes
                        // "2003-05-07 09:03:04". The timestamp advances before the event filter,
                        // so rows dropped below still move it forward.
                        java.util.Date tempDate = dateFormat.parse(lineDate+" "+lineTime);
                        String formattedDateTime = dateFormat.format(tempDate);
                        lastParsedTimeStamp = Timestamp.valueOf(formattedDateTime+".000");
                        String clientIP = logLine.nextToken();// client IP
                        if(clientIP.trim().equals("-"))//if the clientIP is "-"
                            clientIP = "";//the clientIP is assigned "blank"
                        String clientHostName = logLine.nextToken(); // client hostname
                        if(clientHostName.trim().equals("-"))//if the clientHostName is "-"
                            clientHostName = "";//the clientHostName is assigned "blank"
                        logLine.nextToken();//recipient MailBox Synch Login Name, not used
                        String serverName = logLine.nextToken();//Server Name
                        if(serverName.trim().equals("-"))//if the SeverName is "-" then ....
                            serverName = "";//the ServerName is assigned "blank"
                        String serverIP = logLine.nextToken();//server IP
                        if(serverIP.trim().equals("-"))//if the serverIP is "-" ....
                            serverIP = ""; // the server IP is made as blank string.
                        String recipientAddress = logLine.nextToken();//recipient address
                        if(recipientAddress.trim().equals("-"))//if the recipientAddress is "-" then .....
                            recipientAddress = ""; //the recipientAddress is assigned "blank"
                        String eventID = logLine.nextToken();//eventID
                        // Only events 1028, 1027 and 1019 go on to produce records; every other
                        // row stops here.
                        if(!(eventID.equals("1028") || eventID.equals("1027") || eventID.equals("1019")))
                            continue;
                        String messageID = logLine.nextToken();//messageID
                        // Skips the two tokens between the message ID and the byte count.
                        logLine.nextToken();
                        logLine.nextToken();
                        String totalBytes = logLine.nextToken();// totalBytes
                        String numberOfRecipients = logLine.nextToken();// number of Recipients
                        String originationTime = logLine.nextToken();// originationTime (passed in datatime format)
                        // Cuts from one character before "GMT", which also drops the separating
                        // space, so "2003-05-07 09:00:00 GMT" becomes "2003-05-07 09:00:00". A
                        // value that starts with "GMT" is left untouched.
                        if(originationTime.indexOf("GMT") >0)
                            originationTime = originationTime.substring(0, originationTime.indexOf("GMT")-1);
                        // Empty or "-" origination times are kept as they are and are tested again
                        // before the delivery-time arithmetic.
                        if(!(originationTime.equalsIgnoreCase("") || originationTime.equalsIgnoreCase("-"))){
                            java.util.Date tempDate1 = dateFormat.parse(originationTime);
                            originationTime = dateFormat.format(tempDate1);
                        }
                        logLine.nextToken();     //This token is unwanted.
                        logLine.nextToken();  //This token is unwanted.
                        logLine.nextToken();   //This token is unwanted.
                        String messageSubject = logLine.nextToken();// messageSubject
                        if(messageSubject.trim().equals("-"))
                            messageSubject = "";
                        // Removes every backslash from the subject.
                        messageSubject = messageSubject.replace("\\","");
                        String senderAddress = logLine.nextToken();// senderAddress
                        if(senderAddress.trim().equals("-"))
                            senderAddress = "";
                        // For an "EX:" address, keeps the text from the first '/' onward. For
                        // example, "EX:/O=X/CN=Y" becomes "/O=X/CN=Y", and the next steps then
                        // route it through convertDNToEmail.
                        if(senderAddress.startsWith("EX:"))
                            senderAddress = senderAddress.substring(senderAddress.indexOf('/'),senderAddress.length());
                        if(recipientAddress.startsWith("EX:"))
                            recipientAddress = recipientAddress.substring(recipientAddress.indexOf('/'),recipientAddress.length());
                        // Any address that still contains '/' is treated as a directory name and
                        // converted to an email address.
                        if(senderAddress.indexOf('/') >= 0)
                            senderAddress = convertDNToEmail(senderAddress);
                        if(recipientAddress.indexOf('/') >= 0)
                            recipientAddress = convertDNToEmail(recipientAddress);
                        // Rows with no sender are dropped for all three events.
                        if(senderAddress.equals("")) // if sender address is null (blank) then we need not proceed any further...
                            continue;
                        // These fields default to blank. Branches that do not set them write blank
                        // values, which are passed to getServerIDFromName unchanged.
                        String deliveryTime = "";
                        String sourceServerName = "";
                        String destinationServerName = "";
                        // Event 1028 is handled as mail received on this server. The internal flag
                        // is 1 when checkTheDomain accepts the sender, otherwise 0.
                        if(eventID.equals("1028")){
                            if(checkTheDomain(senderAddress))
                                internal= 1;
                            else
                                internal=0;
                            if(internal == 1){
                                if(!(originationTime.equals("") || originationTime.equals("-"))){
                                    // Delivery time in milliseconds is the row time minus the
                                    // origination time. For example, 09:00:05 minus 09:00:00 gives
                                    // 5000. Zero or a negative difference is written as blank.
                                    Long temp = new Long(Timestamp.valueOf(formattedDateTime+".000").getTime() - Timestamp.valueOf(originationTime+".000").getTime());
                                    if(temp <=0){
                                        deliveryTime = "";
                                    }
                                    else
                                        deliveryTime = temp.toString();
                                }
                                else
                                    deliveryTime = "";
                                // For internal mail, the destination is the server that produced
                                // this log, and the source server is looked up from the sender
                                // address.
                                destinationServerName = logServerName;
                                sourceServerName = getServerName(senderAddress);
                            }
                            else{
                                // For external senders, no delivery time or source server is
                                // recorded.
                                deliveryTime = "";
                                destinationServerName = logServerName;
                                sourceServerName = "";
                            }
                            // An unknown recipient goes to both the unknown-users file and the
                            // unknown received file. That record has no destination server ID and
                            // no email type. Otherwise a full received record is written. Fields
                            // are joined by "&|**|&", with a trailing separator.
                            if(checkForUnknownUser(recipientAddress)){
                                unknownUsersFileHandle.println(recipientAddress);
                                unknownRcvdTrafFileHandle.println(getServerIDFromName(sourceServerName)+"&|**|&"+messageID+"&|**|&"+recipientAddress+"&|**|&"+senderAddress+"&|**|&"+messageSubject+"&|**|&"+totalBytes+"&|**|&"+formattedDateTime+"&|**|&"+deliveryTime+"&|**|&"+internal+"&|**|&");
                                unknownUsersResetCount++;
                                unknownUsersCount++;
                                unknownRcvdCount++;
                            }
                            else{
                                rawRcvdTrafFileHandle.println(getServerIDFromName(sourceServerName)+"&|**|&"+getServerIDFromName(destinationServerName)+"&|**|&"+messageID+"&|**|&"+recipientAddress+"&|**|&"+senderAddress+"&|**|&"+messageSubject+"&|**|&"+totalBytes+"&|**|&"+formattedDateTime+"&|**|&"+deliveryTime+"&|**|&"+internal+"&|**|&"+getEmailType(recipientAddress)+"&|**|&");
                                rawRcvdResetCount++;
                                rawRcvdCount++;
                            }
                            // After 10000 received records since the last flush, the received
                            // writer is flushed and the current timestamp is saved.
                            if(rawRcvdResetCount >=10000){
                                rawRcvdTrafFileHandle.flush();
                                rawRcvdResetCount = 0;
                                setLastParsedTimeStamp(lastParsedTimeStamp);
                            }
                            // The unknown-users counter is shared with the sent branches. So here,
                            // reaching 10000 flushes the unknown received writer, while in the
                            // sent branches it flushes the unknown sent writer.
                            if(unknownUsersResetCount >= 10000){
                                unknownUsersFileHandle.flush();
                                unknownRcvdTrafFileHandle.flush();
                                unknownUsersResetCount = 0;
                                setLastParsedTimeStamp(lastParsedTimeStamp);
                            }
                        }
                        else if(eventID.equals("1027")){
                            // Event 1027 is handled as mail sent from this server. The internal
                            // flag depends on the recipient's domain here, not the sender's.
                            if(checkTheDomain(recipientAddress))
                                internal= 1;
                            else
                                internal=0;
                            // The destination server is looked up only for internal recipients.
                            // The source is always this log's server.
                            if(internal == 1){
                                destinationServerName = getServerName(recipientAddress);
                                sourceServerName = logServerName;
                            }
                            else{
                                destinationServerName = "";
                                sourceServerName = logServerName;
                            }
                            // For sent mail, the sender is the address checked against the
                            // unknown-user list.
                            if(checkForUnknownUser(senderAddress)){
                                unknownUsersFileHandle.println(senderAddress);
                                unknownSentTrafFileHandle.println(getServerIDFromName(destinationServerName)+"&|**|&"+messageID+"&|**|&"+recipientAddress+"&|**|&"+senderAddress+"&|**|&"+messageSubject+"&|**|&"+totalBytes+"&|**|&"+numberOfRecipients+"&|**|&"+formattedDateTime+"&|**|&"+internal+"&|**|&");
                                unknownUsersResetCount++;
                                unknownUsersCount++;
                                unknownSentCount++;
                            }
                            else{
                                // Sent records carry the recipient count in place of delivery
                                // time, and the email type of the sender.
                                rawSentTrafFileHandle.println(getServerIDFromName(sourceServerName)+"&|**|&"+getServerIDFromName(destinationServerName)+"&|**|&"+messageID+"&|**|&"+recipientAddress+"&|**|&"+senderAddress+"&|**|&"+messageSubject+"&|**|&"+totalBytes+"&|**|&"+numberOfRecipients+"&|**|&"+formattedDateTime+"&|**|&"+internal+"&|**|&"+getEmailType(senderAddress)+"&|**|&");
                                rawSentResetCount++;
                                rawSentCount++;
                            }
                            if(rawSentResetCount >= 10000){
                                rawSentTrafFileHandle.flush();
                                rawSentResetCount = 0;
                                setLastParsedTimeStamp(lastParsedTimeStamp);
                            }
                            if(unknownUsersResetCount >= 10000){
                                unknownSentTrafFileHandle.flush();
                                unknownUsersFileHandle.flush();
                                unknownUsersResetCount = 0;
                                setLastParsedTimeStamp(lastParsedTimeStamp);
                            }
                        }
                        else if(eventID.equals("1019")){
                            //checking senderAddress is null
                            if((senderAddress != null) && !(senderAddress.equals(""))){
                                // For event 1019, recipient types 2, 3 and 4 take the known-user
                                // path with a blank source server. A known sender on any other
                                // recipient type must live on this log's server, compared
                                // case-insensitively, or the row is skipped. An unknown sender
                                // keeps a blank source, which the unknown record does not use.
                                boolean unknownUserFlag = checkForUnknownUser(senderAddress);
                                int recipientType = getEmailType(recipientAddress);
                                if(recipientType == 2 || recipientType == 3 || recipientType == 4){
                                    sourceServerName = "";
                                    unknownUserFlag = false;
                                }
                                else if(!unknownUserFlag){
                                    sourceServerName = getServerName(senderAddress);
                                    if(sourceServerName.equals("") || !(sourceServerName.toUpperCase().equals(this.logServerName.toUpperCase())))
                                        continue;
                                }
                                // The internal flag and destination are chosen the same way as for
                                // event 1027.
                                if(checkTheDomain(recipientAddress))
                                    internal= 1;
                                else
                                    internal=0;
                                if(internal == 1)
                                    destinationServerName = getServerName(recipientAddress);
                                else
                                    destinationServerName = "";
                                // The record layouts and counters below match the 1027 branch.
                                if(unknownUserFlag){
                                    unknownUsersFileHandle.println(senderAddress);
                                    unknownSentTrafFileHandle.println(getServerIDFromName(destinationServerName)+"&|**|&"+messageID+"&|**|&"+recipientAddress+"&|**|&"+senderAddress+"&|**|&"+messageSubject+"&|**|&"+totalBytes+"&|**|&"+numberOfRecipients+"&|**|&"+formattedDateTime+"&|**|&"+internal+"&|**|&");
                                    unknownUsersResetCount++;
                                    unknownUsersCount++;
                                    unknownSentCount++;
                                }
                                else{
                                    rawSentTrafFileHandle.println(getServerIDFromName(sourceServerName)+"&|**|&"+getServerIDFromName(destinationServerName)+"&|**|&"+messageID+"&|**|&"+recipientAddress+"&|**|&"+senderAddress+"&|**|&"+messageSubject+"&|**|&"+totalBytes+"&|**|&"+numberOfRecipients+"&|**|&"+formattedDateTime+"&|**|&"+internal+"&|**|&"+getEmailType(senderAddress)+"&|**|&");
                                    rawSentResetCount++;
                                    rawSentCount++;
                                }
                                // The flush points are the same as in the 1027 branch and share
                                // its counters.
                                if(rawSentResetCount >= 10000){
                                    rawSentTrafFileHandle.flush();
                                    rawSentResetCount = 0;
                                    setLastParsedTimeStamp(lastParsedTimeStamp);
                                }
                                if(unknownUsersResetCount >= 10000){
                                    unknownUsersFileHandle.flush();
                                    unknownSentTrafFileHandle .flush();
                                    unknownUsersResetCount = 0;
                                    setLastParsedTimeStamp(lastParsedTimeStamp);
                                }
                            }
                        }
                    }
            }
            //We set the last Parsed Row to Indicate we have finished Parsing the Selected Log File.
            setLastParsedTimeStamp(lastParsedTimeStamp);
        }catch(Exception e)
        {
            // Rethrows unchanged, so the finally block still closes everything before the
            // exception leaves parse, and the summary logging below is skipped.
            throw e;
        }finally
        {
            // Each writer is flushed and closed only if it was created. The null checks cover a
            // failure partway through opening the files.
            if(rawRcvdTrafFileHandle!=null){
                rawRcvdTrafFileHandle.flush();
                rawRcvdTrafFileHandle.close();
            }
            if(rawSentTrafFileHandle!=null){
                rawSentTrafFileHandle.flush();
                rawSentTrafFileHandle.close();
            }
            if(unknownUsersFileHandle!=null){
                unknownUsersFileHandle.flush();
                unknownUsersFileHandle.close();
            }
            if(unknownRcvdTrafFileHandle!=null){
                unknownRcvdTrafFileHandle.flush();
                unknownRcvdTrafFileHandle.close();
            }
            if(unknownSentTrafFileHandle!=null){
                unknownSentTrafFileHandle.flush();
                unknownSentTrafFileHandle.close();
            }
            // The log reader is closed last, whether parsing finished or failed.
            closeLogFile();
        }//End of Finally
        // These totals are logged only when parse completes without an exception.
        logger.log(Level.INFO, Thread.currentThread()+" unknownUsersCount : "+unknownUsersCount);
        logger.log(Level.INFO, Thread.currentThread()+" unknownRcvdCount : "+unknownRcvdCount);
        logger.log(Level.INFO, Thread.currentThread()+" unknownSentCount : "+unknownSentCount);
        logger.log(Level.INFO, Thread.currentThread()+" mailboxMsgsRcvdCount : "+rawRcvdCount);
        logger.log(Level.INFO, Thread.currentThread()+" mailboxMsgsSentCount : "+rawSentCount);
        logger.log(Level.CONFIG, Thread.currentThread()+" Finished Parsing The 2003 Log File : "+logFileName+" From Server : "+logServerName);
    }

}
