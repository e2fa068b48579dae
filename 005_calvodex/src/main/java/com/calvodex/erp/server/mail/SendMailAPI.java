/*
 * Sends mail through the SMTP server described by MailServerUtil's settings map: scheduled report
 * notices that carry a download link, a folder path or file attachments, and HTML alert messages.
 * Both public methods read the same settings and build JavaMail Properties for a plain, STARTTLS
 * or SSL-socket connection. They add an authenticator only when credentials are configured, then
 * build a MimeMessage and pass it to Transport.send. On failure each prints the trace and hands
 * the exception to handleSendFailedException; sendAttachedMail then rethrows, while sendAlertMail
 * does not. No state is kept between calls.
 */
package com.calvodex.erp.server.mail;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.ReportSchedulerTaskUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendMailAPI {
    /**
     * Returns a resource key on success and throws on any failure. A null fulfilledTaskName
     * selects the test-mail subject; otherwise the scheduled-report defaults apply. A null
     * schedule_id skips per-schedule settings. The settings map must hold mailPort and
     * USE_SECURE_CONN, because both are dereferenced without a check.
     */
    public static String sendAttachedMail(String[] recipientsStr, String fulfilledTaskName, String makDirectory, Long schedule_id, ResourceBundle rb, String fileName) throws Exception{
        // Declared outside the try so the catch block can pass it to the failure handler; it stays
        // an empty map if reading the settings throws.
        Map<String, Object> prop1 = new HashMap<String, Object>();
        try{
            prop1 = MailServerUtil.getMailServerSettings();
            String mailhost = (String) prop1.get("mailServer");
            String from = (String)prop1.get("fromAddress");
            String port = prop1.get("mailPort").toString();
            String mailpassword = (String)prop1.get("password");
            String mailusername = (String)prop1.get("userName");
            String usetls = (String)prop1.get("USE_SECURE_CONN");
            String subject= null;
            String mailMessage = null;
            String localfile = null;
            String filename = null;
            String sendingOptions = "";
            String httpPort = System.getProperty("http.port");
            Boolean isZipFile = true;
            InetAddress addr = InetAddress.getLocalHost();
            // Example: "report.pdf" gives index 6 and extension "pdf". A name with no dot gives
            // index -1, so substring(0) makes the whole name the extension.
            int index = fileName.lastIndexOf('.');
            String extension = fileName.substring(index+1);
            String hostname = addr.getHostName();
            Hashtable otherDetails = new Hashtable();
            // Without a schedule id the table stays empty, so subject, mailMessage and
            // sendingOptions keep their initial values.
            if(schedule_id != null){
                otherDetails = ReportSchedulerTaskUtil.getMailSendingSettings(schedule_id);
            }
            if(otherDetails.size() > 0){
                subject = (String)otherDetails.get("mailSubject");
                mailMessage = (String)otherDetails.get("mailContent");
                sendingOptions = (String)otherDetails.get("sendingOptions");
            }

            // Scheduled-report path. A blank subject falls back to the localized subject plus the
            // task name, and a blank option falls back to URLONLY. A null body becomes "" so the
            // link text appended later does not follow the word "null".
            if(fulfilledTaskName != null){
                if(subject == null || subject.equalsIgnoreCase(""))
                    subject = rb.getString("erp.admin.reportScheduler.mail.subject.exchange_reports")+" - "+fulfilledTaskName;
                if(sendingOptions == null || sendingOptions.equalsIgnoreCase(""))
                    sendingOptions = "URLONLY";
                if(mailMessage == null)
                    mailMessage = "";
            	localfile=makDirectory+File.separator+fileName;
            	// Forward slashes here are later switched to backslashes if the folder-path text
            	// is used instead of a download link.
            	localfile=localfile.replace("\\", "/");
            }
            else{
                // Test-mail path. With no schedule settings sendingOptions stays "", so neither
                // the URLONLY branch nor the ATTACHMENT branch runs and the body is empty.
                subject = rb.getString("erp.admin.mailServer.text_test_mail_from_exchange_reporter_plus");
                mailMessage = "";
                localfile=makDirectory+File.separator+fileName;
            }
            Properties props = new Properties();
            props.put("mail.smtp.host", mailhost);
            props.put("mail.smtp.port", port);
            // Authentication is off only when both values are empty strings. If either value is
            // null, mail.smtp.auth is never set and allowAuth stays false. Example: user "" with
            // password "x" turns authentication on.
            boolean allowAuth= false;
            if(mailusername!=null && mailpassword!=null){
                if(mailusername.equals("") && mailpassword.equals("")){
                    props.put("mail.smtp.auth", "false");
                    allowAuth=false;
                }
                else{
                    props.put("mail.smtp.auth", "true");
                    allowAuth=true;
                }
            }
            // "none" means a plain connection and "tls" means STARTTLS is required. Any other
            // value connects over SSL from the start, through the socket factory on the same port,
            // with server identity checked and no fallback to a plain socket.
            if(!usetls.equalsIgnoreCase("none")){
                if(usetls.equalsIgnoreCase("tls")){
                    props.put("mail.smtp.starttls.enable", "true");
                    props.put("mail.smtp.starttls.required", "true");
                    props.remove("mail.smtp.socketFactory.port");
                    props.remove("mail.smtp.socketFactory.class");
                    props.remove("mail.smtp.socketFactory.fallback");
                }
                else{
                    props.put("mail.smtp.socketFactory.port", port);
                    props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.ssl.checkserveridentity", "true");
                    props.put("mail.smtp.socketFactory.fallback", "false");
                    props.remove("mail.smtp.starttls.enable");
                    props.remove("mail.smtp.starttls.required");
                }
            }
            else{
                props.remove("mail.smtp.starttls.enable");
                props.remove("mail.smtp.starttls.required");
                props.remove("mail.smtp.socketFactory.port");
                props.remove("mail.smtp.socketFactory.class");
                props.remove("mail.smtp.socketFactory.fallback");
            }
            Authenticator auth = new SMTPAuthenticator(mailusername,mailpassword);
            Session ses1 = null;
            // getInstance builds a new Session for this call, so settings do not carry over from
            // an earlier send. The authenticator is attached only when credentials were judged
            // present.
            if(allowAuth){
                ses1 = Session.getInstance(props, auth);
            }
            else{
                ses1 = Session.getInstance(props);
            }
            MimeMessage msg = new MimeMessage(ses1);
            msg.setFrom(new InternetAddress(from));
            // Each recipient is trimmed first. A malformed address throws from the InternetAddress
            // constructor and ends in the catch block before anything is sent.
            InternetAddress[] address = new InternetAddress[recipientsStr.length];
            for (int i = 0; i < recipientsStr.length; i++) {
                address[i] = new InternetAddress(recipientsStr[i].trim());
            }
            msg.setRecipients(Message.RecipientType.TO, address);
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            BodyPart messageBodyPart = new MimeBodyPart();
            if(sendingOptions.equalsIgnoreCase("URLONLY")){
                String getServerDir=System.getProperty("server.dir");
                File f=new File(makDirectory);
                String makDirectoryAbsolutePath=f.getAbsolutePath();
                File f1=new File(getServerDir);
                String serverDirAbsolutePath=f1.getAbsolutePath();
                // The prefix ends in a separator, so only folders below schedule-reports match.
                // The test ignores case.
                String rSPathABsolutePath=serverDirAbsolutePath+File.separator+"schedule-reports"+File.separator;
                // Reports under the server's schedule-reports folder get a download link; others a folder path
                if(makDirectoryAbsolutePath.toUpperCase().startsWith(rSPathABsolutePath.toUpperCase())){
                    // Keeps the text after the last "schedule-reports". Example: makDirectory
                    // "/srv/schedule-reports/daily/42" with "r.pdf" splits into "/srv/" and
                    // "/daily/42", giving "/schedule-reports/daily/42/r.pdf".
                    String[] palbun=makDirectory.split("schedule-reports");
                    localfile=File.separator+"schedule-reports"+palbun[palbun.length-1]+File.separator+fileName;
                    localfile=localfile.replace("\\", "/");
                    // The bundle pattern takes the host name, the http.port property and the
                    // relative path as arguments 0, 1 and 2.
                    mailMessage=mailMessage+ MessageFormat.format(rb.getString("erp.admin.reportScheduling.mail_send.link_download"), hostname,httpPort,localfile);
                }
                else{
                    // For a folder outside the report tree, the mail gives a local path with
                    // backslashes together with the host name.
                    localfile=localfile.replace("/", "\\");
                    mailMessage=mailMessage+ MessageFormat.format(rb.getString("erp.admin.reportSchedling.downloaded_from_the_following_folder_of_the_host_machine"), hostname,localfile);
                }
            }
            // The text part is always added first, so any attachments follow it in the multipart.
            messageBodyPart.setText(mailMessage);
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            // isZipFile comes only from the schedule settings. An HTML report always takes the zip
            // branch, whatever that flag holds.
            if(sendingOptions.equalsIgnoreCase("ATTACHMENT")){
                isZipFile = (Boolean)otherDetails.get("isZipFile");
                if(!isZipFile && !extension.equalsIgnoreCase("html")){
                    File cpFile = new File(makDirectory);
                    File[] chFile = cpFile.listFiles();
                    // Attaches every entry in the report folder under its own name, except the
                    // bundle erp-reports.zip.
                    for ( int j = 0; j < chFile.length; j++ ){
                        filename = chFile[j].getName();
                        if(!filename.equalsIgnoreCase("erp-reports.zip")){
                            messageBodyPart = new MimeBodyPart();
                            FileDataSource source = new FileDataSource(chFile[j]);
                            messageBodyPart.setDataHandler(new DataHandler(source));
                            messageBodyPart.setFileName(filename);
                            multipart.addBodyPart(messageBodyPart);
                        }
                    }
                }else{
                    // The zip on disk is attached under the name REPORTS.zip.
                    localfile=makDirectory+File.separator+"erp-reports.zip";
                    messageBodyPart = new MimeBodyPart();
                    FileDataSource source = new FileDataSource(localfile);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName("REPORTS.zip");
                    multipart.addBodyPart(messageBodyPart);
                }
            }
            msg.setContent(multipart);
            // Overwrites the date set earlier, so the header records the time just before sending.
            msg.setSentDate(new Date());
            Transport.send(msg);
            return "erp.admin.reportScheduling.mail.sendMailAPI.SuccessfullySent";
        }
        catch (Exception e) {
            e.printStackTrace();
            handleSendFailedException(e,prop1);
            throw e;
        }
    }

    /**
     * Walks the exception and its nested exceptions. For each SendFailedException it collects the
     * invalid, valid-unsent and valid-sent addresses into text. A MessagingException moves on to
     * its next exception, and any other type stops the walk after printing. Example: a
     * SendFailedException whose next exception is null is looked at once, and the loop ends.
     */
    private static void handleSendFailedException(Exception mex,Map<String, Object> prop1) {
        Exception ex = mex;
        boolean resendMail=false;
        do {
            if (ex instanceof SendFailedException) {
                StringBuffer error = new StringBuffer();
                SendFailedException sfex = (SendFailedException)ex;
                Address[] invalid = sfex.getInvalidAddresses();
                if (invalid != null) {
                    error.append("    ** Invalid Addresses");
                    for (int i = 0; i < invalid.length; i++)
                        error.append("         " + invalid[i]);
                }
                Address[] validUnsent = sfex.getValidUnsentAddresses();
                if (validUnsent != null) {
                    error.append("\n    ** Valid Unsent Addresses");
                    for (int i = 0; i < validUnsent.length; i++)
                        error.append("         "+validUnsent[i]);
                    // Sets the resend flag when at least one valid address was not sent.
                    if(!resendMail && validUnsent.length>0){
                        resendMail=true;
                    }
                }
                Address[] validSent = sfex.getValidSentAddresses();
                if (validSent != null) {
                    error.append("\n    ** Valid Sent Addresses");
                    for (int i = 0; i < validSent.length; i++)
                        error.append("         "+validSent[i]);
                }
                // Also sets the flag when the exception reports no addresses at all and its
                // message says the SMTP host could not be reached.
                if(validUnsent == null && validSent == null && invalid == null && sfex.getMessage().indexOf("Could not connect to SMTP host")!=-1 && !resendMail){
                    resendMail=true;
                }
            }
            if (ex instanceof MessagingException)
                ex = ((MessagingException)ex).getNextException();
            else if(ex instanceof IOException){
                ex.printStackTrace();
                if(!resendMail){
                    resendMail=true;
                }
                ex=null;
            }
            else {
                ex.printStackTrace();
                ex = null;
            }
        } while (ex != null);
    }

    /**
     * Supplies the configured credentials to the Session when the server asks for them. It returns
     * null unless both values are non-null, which always holds when the Session was built with it.
     */
    private static class SMTPAuthenticator extends javax.mail.Authenticator
    {
        private String userName = null;
        private String password = null;
        public SMTPAuthenticator(String userName, String password)
        {
            this.userName = userName;
            this.password = password;
        }
        public PasswordAuthentication getPasswordAuthentication()
        {
            if(userName != null && password != null){
                return new PasswordAuthentication(userName, password);
            }
            else{
                return null;
            }
        }
    }

    /**
     * Sends a single-part HTML message in UTF-8. It uses the localized no-reply address as sender,
     * not the configured fromAddress. It uses the same connection and authentication rules as
     * sendAttachedMail, in a different order with the same result. Failures are printed and passed
     * to the handler but never rethrown, so the caller gets no signal that sending failed.
     */
    public static void sendAlertMail(String[] recipients,String subject,String message) {
        Map<String, Object> mailPropertiesMap = new HashMap<String, Object>();
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            mailPropertiesMap = MailServerUtil.getMailServerSettings();
            String mailhost = (String) mailPropertiesMap.get("mailServer");
            String port = mailPropertiesMap.get("mailPort").toString();
            String mailpassword = (String) mailPropertiesMap.get("password");
            String mailusername = (String) mailPropertiesMap.get("userName");
            String usetls = (String) mailPropertiesMap.get("USE_SECURE_CONN");

            Properties props = new Properties();
            props.put("mail.smtp.host", mailhost);
            props.put("mail.smtp.port", port);
            if (!usetls.equalsIgnoreCase("none")) {
                if (usetls.equalsIgnoreCase("tls")) {
                    props.put("mail.smtp.starttls.enable", "true");
                    props.put("mail.smtp.starttls.required", "true");
                    props.remove("mail.smtp.socketFactory.port");
                    props.remove("mail.smtp.socketFactory.class");
                    props.remove("mail.smtp.socketFactory.fallback");
                } else {
                    props.put("mail.smtp.socketFactory.port", port);
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.ssl.checkserveridentity", "true");
                    props.put("mail.smtp.socketFactory.fallback", "false");
                    props.remove("mail.smtp.starttls.enable");
                    props.remove("mail.smtp.starttls.required");
                }
            } else {
                props.remove("mail.smtp.starttls.enable");
                props.remove("mail.smtp.starttls.required");
                props.remove("mail.smtp.socketFactory.port");
                props.remove("mail.smtp.socketFactory.class");
                props.remove("mail.smtp.socketFactory.fallback");
            }
            boolean allowAuth = false;
            if (mailusername != null && mailpassword != null) {
                if (mailusername.equals("") && mailpassword.equals("")) {
                    props.put("mail.smtp.auth", "false");
                    allowAuth = false;
                } else {
                    props.put("mail.smtp.auth", "true");
                    allowAuth = true;
                }
            }
            Authenticator auth = new SMTPAuthenticator(mailusername, mailpassword);
            Session ses1 = null;
            if (allowAuth) {
                ses1 = Session.getInstance(props, auth);
            } else {
                ses1 = Session.getInstance(props);
            }
            MimeMessage msg = new MimeMessage(ses1);
            msg.setFrom(new InternetAddress(resourceBundle.getString("erp.common.talkback.text.mail_id_no_reply")));
            InternetAddress[] address = new InternetAddress[recipients.length];
            for (int i = 0; i < recipients.length; i++) {
                address[i] = new InternetAddress(recipients[i].trim());
            }
            msg.setRecipients(Message.RecipientType.TO, address);
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            // A string body with an explicit type makes the whole message one text/html part, with
            // no multipart and no attachments.
            msg.setContent(message, "text/html; charset=utf-8");
            msg.setSentDate(new Date());
            Transport.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
            handleSendFailedException(e,mailPropertiesMap);
        }
    }
}
