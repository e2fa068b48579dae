/*
 * Queues outgoing mail and sends it on a background thread, and also reads, saves and applies the
 * SMTP settings. The single instance loads the settings into a shared static map and starts its
 * own thread. update and addToQueue append batches to a list under the instance lock. run waits up
 * to 300 ms at a time, then takes the whole list and sends each entry through sendTestMail.
 * setMailServerSettings stores new settings and reloads the shared map, so mail queued later uses
 * them; sendTestMail also handles a direct test send when it is given a resource bundle.
 */
package com.calvodex.erp.server.util;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;

public class MailServerUtil extends Thread {

    /**
     * Created on the first getInstance call; creating it also starts the sender thread.
     */
    private static MailServerUtil msu =null;
    /**
     * Settings map used for every queued send. It is replaced as a whole by setMailServerSettings,
     * and it is null when no SERVER_NAME is stored or reading fails.
     */
    private static HashMap mailServerProperties = null;
    /**
     * Set by shutDown. run checks it before each wait-and-process cycle, so the loop ends after
     * the current cycle.
     */
    private boolean shutDown = false;
    /**
     * Pending items, each a list of mail-detail maps as process(ArrayList) casts them. Guarded by
     * the instance monitor and swapped for a new list when drained.
     */
    private ArrayList datalist = null;

    /**
     * Settings are loaded before start(), so the thread has them for its first cycle.
     */
    private MailServerUtil(){
        mailServerProperties = (HashMap)getMailServerSettings();
        datalist = new ArrayList();
        start();
    }

    public static MailServerUtil getInstance(){

        // The first call builds the instance, which loads settings and starts the thread; later
        // calls return that same instance.
        if(msu==null){
            msu =  new MailServerUtil();
        }
        return msu;
    }

    /**
     * Null events are dropped and others are queued unchanged. Any exception is printed rather
     * than passed to the caller.
     */
    public void update(Object eventData){
        try{
            if(eventData ==null){
                return;
            }

            addToQueue(eventData);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends under the same monitor that process uses to swap the list, so an item added during a
     * swap lands in either the old list or the new one.
     */
    public void addToQueue(Object obj){

        synchronized(this){
            datalist.add(obj);
        }

    }

    /**
     * Only asks the loop to stop; items still queued when the last cycle ends are not sent.
     */
    public void shutDown(){

        shutDown = true;

    }

    /**
     * Repeats wait-then-process until shutDown is set. An exception that reaches this level ends
     * the loop and the thread.
     */
    public void run(){
        try{
            while(!shutDown){
                checkAndProcess();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    public void checkAndProcess(){

        // Waits up to 300 ms on the instance monitor, so a queued batch waits about that long
        // before it is sent.
        waitForUpdate(300L);
        process();
    }

    /**
     * Synchronized because Object.wait requires holding the monitor. The wait releases the
     * monitor, so addToQueue can run meanwhile.
     */
    private synchronized void waitForUpdate(long t){

        try{
            // Returns on timeout, notify or interrupt; an interrupt is printed and the cycle goes
            // on.
            super.wait(t);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void process(){

        try{
            ArrayList toBeProcessingList = null;
            // The full list is taken out under the lock and a fresh one installed, so sending
            // happens outside the lock and does not block addToQueue.
            synchronized(this){
                // Empty queue: nothing is sent until the next cycle.
                if(datalist.size()==0){
                    return;
                }
                else{
                    toBeProcessingList = datalist;
                    datalist = new ArrayList();
                }
            }
            process(toBeProcessingList);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Each map is sent on its own with the shared settings and no bundle, so sendTestMail uses the
     * map's subject, message and recipients. A wrong item type throws a ClassCastException, which
     * ends this batch and is caught in process().
     */
    private void process(ArrayList mailDetailsList){


        for(Iterator mailIterator = mailDetailsList.iterator(); mailIterator.hasNext();){

            ArrayList mailList = (ArrayList)mailIterator.next();

            for(Iterator mailerIterator = mailList.iterator(); mailerIterator.hasNext();){
                HashMap mailDetails = (HashMap)mailerIterator.next();

                // The returned status is ignored; failures are only printed inside sendTestMail.
                sendTestMail(null, mailDetails, mailServerProperties);
            }

        }

    }

    /**
     * Builds the map that sendTestMail reads from the stored JSON settings. Returns null if
     * SERVER_NAME is missing or a read fails before the map is created; a failure after that
     * returns a partly filled map.
     */
    public static Map<String, Object> getMailServerSettings(){
        Map<String, Object> mailServerSettings = null;
        try{            
            JSONObject mailSettings = MailHandler.getMailSettings();
            JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
 
            if(mailSettings.has("SERVER_NAME")){
                mailServerSettings = new HashMap();
                mailServerSettings.put("mailServer", mailSettings.getString("SERVER_NAME"));
                // PORT is stored as a string and parsed to a Long, which sendTestMail casts back.
                // A non-numeric port throws and leaves the map holding only mailServer.
                mailServerSettings.put("mailPort", Long.parseLong(mailSettings.getString("PORT")));
                
                // A missing or empty id defaults to "NONE". The id is mapped to its display name through
                // getConnectionSecurity, and an unmapped id is kept as is.
                String conSecurityId = (mailSettings.has("CONNECTION_SECURITY_ID") && mailSettings.getString("CONNECTION_SECURITY_ID").length()>0)?mailSettings.getString("CONNECTION_SECURITY_ID"):"NONE";
                String conSecurity = connnectionSecurity.has(conSecurityId)?connnectionSecurity.getString(conSecurityId):conSecurityId;
                
                // The same name goes under both keys. sendTestMail looks for
                // "ConnectionSecurityId" first and falls back to USE_SECURE_CONN, so maps built
                // here are read through USE_SECURE_CONN.
                mailServerSettings.put("USE_SECURE_CONN", conSecurity);
                mailServerSettings.put("CONNECTION_SECURITY_ID", conSecurity);
                
                // Flagged when a USER_NAME key exists or any security mode other than None is set,
                // so no USER_NAME plus a secure mode still gives true. sendTestMail decides on
                // authentication from the user name and password instead of this flag.
                Boolean isAuth = (mailSettings.has("USER_NAME"))? true: false;
                if(!conSecurity.equalsIgnoreCase("None")){
                    isAuth = true;
                }
                
                mailServerSettings.put("isAuthenticationRequired", isAuth);
                
                if(mailSettings.has("USER_NAME")){
                    mailServerSettings.put("userName", mailSettings.getString("USER_NAME"));
                    // The stored password is encrypted; it is decrypted here so the map holds the
                    // value handed to the SMTP authenticator.
                    mailServerSettings.put("password", CommonUtil.getDecryptedString(mailSettings.getString("PASSWORD")));
                }else{
                    // Empty strings, not null, make sendTestMail set mail.smtp.auth to false.
                    mailServerSettings.put("userName", "");
                    mailServerSettings.put("password", "");
                }
                // optString gives an empty string for a missing key instead of throwing.
                mailServerSettings.put("fromAddress", mailSettings.optString("FROM_MAIL_ID"));
                mailServerSettings.put("toAddress", mailSettings.optString("ADMIN_MAIL_ID"));
                
            }

         }catch(Exception e){
             e.printStackTrace();
        }

        return mailServerSettings;
    }

    /**
     * Converts form input to the stored JSON layout, saves it and reloads the shared settings.
     * Returns null on success or the bundle's error text on failure. Expects mailPort as a Long
     * and ConnectionSecurityId as a display name, which is mapped back to its id.
     */
    public static String setMailServerSettings(ResourceBundle resourceBundle, Map<String, Object> mailServerInput){

        String statusMessage = null;
        try{
            String mailServer = (String)mailServerInput.get("mailServer");
            long mailPort = (Long)mailServerInput.get("mailPort");
            String userName = "";
            String password = "";
            // Without a user name, USER_NAME and PASSWORD are both stored empty and the password
            // input is ignored; otherwise the password is encrypted before it is stored.
            if(mailServerInput.get("userName") != null && !mailServerInput.get("userName").equals("")){
                userName = (String)mailServerInput.get("userName");
                password = CommonUtil.getEncryptedString((String)mailServerInput.get("password"));
            }
            
            String fromAddress = (String)mailServerInput.get("fromAddress");
            String toAddress = (String)mailServerInput.get("toAddress");

            JSONObject mailSettings =  new JSONObject();
            mailSettings.put("SERVER_NAME", mailServer);
            mailSettings.put("PORT", mailPort);
            mailSettings.put("USER_NAME", userName);
            mailSettings.put("PASSWORD", password);
            mailSettings.put("FROM_MAIL_ID", fromAddress);
            mailSettings.put("ADMIN_MAIL_ID", toAddress);

            JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
            // Reverse lookup: scans the id-to-name map for the given name, ignoring case, and
            // keeps the first matching id. No match, or a null input, stores an empty id, which
            // getMailServerSettings later turns into "NONE".
            Iterator it = connnectionSecurity.keys();
            String connValue = "";
            while (it.hasNext()) 
            {
                String key = (String)it.next();
                String value = (String)connnectionSecurity.get(key);
                
                if(value.equalsIgnoreCase((String)mailServerInput.get("ConnectionSecurityId")))
                {
                    connValue = key;
                    break;
                }
                else
                {
                    connValue = "";
                }
            }
            
            mailSettings.put("CONNECTION_SECURITY_ID", connValue);
            
            MailHandler.setMailSettings(mailSettings);
            
            // refresh the cached mail server properties
            mailServerProperties = (HashMap)getMailServerSettings();
        }
        catch (Exception e){
            e.printStackTrace();
            // The bundle is only read on failure, so a null bundle does no harm when the save
            // succeeds.
            statusMessage = resourceBundle.getString("erp.admin.mailServer.status_msg_error_updating_mail_server_settings");
        }

        return statusMessage;
    }
    
    
    /**
     * Sends one mail with the given settings map. With a bundle it sends the fixed test subject
     * and body to the settings' toAddress; without one it takes subject, message, recipients and
     * an optional attachment from mailDetails. Returns null on success, otherwise the localized
     * error text.
     */
    public static String sendTestMail(ResourceBundle resourceBundle, Map mailDetails,
                                      Map<String, Object> mailServerInput){

        String statusMessage = null;
        boolean deleteAttachement = false;
        String fileName = null;
        try{

            String mailServer = (String)mailServerInput.get("mailServer");
            // mailPort must be a Long; the mail properties take the port as a string, so 587L
            // becomes "587".
            String mailPort = "" + (Long)mailServerInput.get("mailPort");
            
            MailHandler.getConnectionSecurity();
            // Form input supplies ConnectionSecurityId, while maps from getMailServerSettings only
            // have USE_SECURE_CONN, hence the fallback. If both are null, the equalsIgnoreCase
            // below throws and the catch returns the error text.
            String usetls = (String)mailServerInput.get("ConnectionSecurityId");
            
            if(usetls == null)
            {
                usetls = (String)mailServerInput.get("USE_SECURE_CONN");
            }
            
            String userName = null;
            String password = null;
            
            userName = (String)mailServerInput.get("userName");
            password = (String)mailServerInput.get("password");

            Properties props = new Properties();
            
            props.put("mail.smtp.host", mailServer);
            props.put("mail.smtp.port", mailPort);
            // Three modes by name, ignoring case: "none" sends in plain text, "tls" upgrades the
            // connection with STARTTLS, and any other value connects through an SSL socket factory
            // on the same port.
            if(!usetls.equalsIgnoreCase("none")){
                
                if(usetls.equalsIgnoreCase("tls"))
                {
                    props.put("mail.smtp.starttls.enable","true");
                    props.put("mail.smtp.starttls.required", "true");
                    props.remove("mail.smtp.socketFactory.port");
                    props.remove("mail.smtp.socketFactory.class");
                    props.remove("mail.smtp.socketFactory.fallback");
                }
                else
                {
                    props.put("mail.smtp.socketFactory.port",mailPort);
                    props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.socketFactory.fallback", "false");
                    props.remove("mail.smtp.starttls.enable");
                    props.remove("mail.smtp.starttls.required");
                }
                
            } else{
                props.remove("mail.smtp.starttls.enable");
                props.remove("mail.smtp.starttls.required");
                props.remove("mail.smtp.socketFactory.port");
                props.remove("mail.smtp.socketFactory.class");
                props.remove("mail.smtp.socketFactory.fallback");
            }
            boolean authRequired = false;
            // Authentication is on unless user name and password are both empty. If either is
            // null, no auth property is set and the plain session is used.
            if(userName != null && password != null){
            if(userName.equals("") && password.equals("")){
                props.put("mail.smtp.auth","false");
                authRequired = false;
            }
            else{
                props.put("mail.smtp.auth","true");
                authRequired = true;
            }
}
            // Built on every call but given to the session only when authentication is on.
            Authenticator auth = new SMTPAuthenticator(userName,password);

            Session session = null;

            if(authRequired){
                // Session.getInstance makes a new session each call, so changed settings apply to
                // the next send.
                session = Session.getInstance(props, auth);
            }
            else{
                session = Session.getInstance(props);
            }

            MimeMessage msg = new MimeMessage(session);

            String fromAddress =(String)mailServerInput.get("fromAddress");
            msg.setFrom(new InternetAddress(fromAddress));

            String msgSubject = null;
            String msgContent = null;
            
            // A bundle marks the admin test mail. toAddress may list several addresses, which are
            // parsed with strict checking off.
            if(resourceBundle!=null){
                String toAddress =(String)mailServerInput.get("toAddress");

                msgSubject = resourceBundle.getString("erp.admin.mailServer.text_test_mail_from_exchange_reporter_plus");
                msgContent = resourceBundle.getString("erp.admin.mailServer.text_test_mail_content");
                msg.setRecipients(Message.RecipientType.TO,InternetAddress.parse(toAddress, false));
            }else{
                msgSubject = (String)mailDetails.get("subject");
                msgContent = (String)mailDetails.get("message");

                if(mailDetails.get("toAddress")!=null){
                    // Recipients come as a String array. Null or empty entries are skipped and the
                    // rest are trimmed, so {" a ", "", null} gives one address. With no toAddress
                    // entry, no TO recipients are set.
                    String[] to = (String[])(String[])mailDetails.get("toAddress");
                    ArrayList toList = new ArrayList();

                    for(int i=0; i<to.length; i++){
                        if(to[i]!=null && to[i].length()>0)
                           toList.add(new InternetAddress(to[i].trim()));
                    }
                    InternetAddress[] toInternetAddress = (InternetAddress[])toList.toArray(new InternetAddress[toList.size()]);

                    msg.setRecipients(Message.RecipientType.TO, toInternetAddress);
                }
            }

            msg.setSubject(msgSubject,"UTF-8");
            
            msg.setSentDate(new Date());
            
            // An attachment is added only when isAttachementPresent is Boolean true.
            // deleteAttachementFile must then be present too, since it is unboxed directly; a
            // missing value throws and the mail is not sent.
            if(mailDetails != null && mailDetails.get("isAttachementPresent") != null && ((Boolean)mailDetails.get("isAttachementPresent"))==true){

                deleteAttachement = (Boolean)mailDetails.get("deleteAttachementFile");

                MimeBodyPart msgBodyPart = new MimeBodyPart();
                // Multipart layout: the plain text part first, then the file part.
                msgBodyPart.setText(msgContent );

                MimeMultipart multipart = new MimeMultipart();
                multipart.addBodyPart(msgBodyPart);

                msgBodyPart = new MimeBodyPart();

                fileName = (String)mailDetails.get("fileName");
                String displayFileName = (String)mailDetails.get("displayFileName");

                // fileName is the path read from disk at send time; displayFileName is the name
                // recipients see.
                FileDataSource source = new FileDataSource(fileName);
                msgBodyPart.setDataHandler(new DataHandler(source));

                msgBodyPart.setFileName(displayFileName);
                multipart.addBodyPart(msgBodyPart);
                msg.setContent(multipart);

            }else{
                msg.setContent(msgContent, "text/html");
                // setText replaces the content set on the line above, so the body is sent as UTF-8
                // HTML.
                msg.setText(msgContent, "UTF-8", "html");
            }

            Transport.send(msg);

            // The file is deleted only after Transport.send returns; a failed send jumps to the
            // catch and keeps the file.
            if(deleteAttachement){

                ArrayList fileList = new ArrayList();
                fileList.add(fileName);
                
                FileUtil.deleteFiles(fileList);
            }

        }catch(Exception e){
            e.printStackTrace();
                if (resourceBundle == null) {
                // fall back to the default bundle
                resourceBundle = ResourceBundleMgr.getInstance().getBundle();
                }
            statusMessage = resourceBundle.getString("erp.admin.mailServer.status_msg_error_while_sending_mail");
           
        }

        return statusMessage;
    }

    /**
     * Gives the session the user name and password when it asks for credentials, and returns null
     * when either is null.
     */
    private static class SMTPAuthenticator extends javax.mail.Authenticator {

        private String userName = null;
        private String password = null;

        public SMTPAuthenticator(String userName, String password){
            this.userName = userName;
            this.password = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            if(userName!=null && password!=null){
                return new PasswordAuthentication(userName, password);
            }
            else{
                return null;
            }
        }
    }

}
