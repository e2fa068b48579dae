/*
 * Keeps SMTP settings and sends mail, either one test message on demand or mails that other server
 * code queues for a single background thread. getInstance creates the one instance, which loads
 * the stored settings into a shared static map and starts the thread. update or addToQueue append
 * batches; the thread wakes at least every 300 ms, swaps the queue out under the object lock and
 * sends each entry through sendTestMail with a null bundle. setMailServerSettings saves new
 * settings through MailHandler and reloads the shared map, so later queued sends use them.
 * Failures are printed and turned into localized status messages rather than thrown.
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

/**
 * MailServerUtil : Class to get/set mail server settings and send queued mails
 *
 */
public class MailServerUtil extends Thread {

    /**
     * Lazily created instance; only getInstance assigns it, under the class lock, so at most one
     * worker thread is started.
     */
    private static MailServerUtil msu = null;

    /**
     * Set by shutDown; the run loop checks it once per pass, so the thread stops after finishing
     * at most one more wait-and-process cycle.
     */
    private boolean shutDown = false;

    /**
     * Settings map in the shape getMailServerSettings builds, shared by all queued sends. It stays
     * null when no server name is stored, and then each queued send takes the error path and
     * prints its exception.
     */
    private static HashMap mailServerProperties = null;

    /**
     * Pending batches, guarded by this object's monitor; process casts each element to an
     * ArrayList of HashMap mail details, so producers must queue that shape.
     */
    private ArrayList datalist = null;

    private MailServerUtil() {

        // Settings are loaded before start is called, so the first pass of the thread already sees
        // them.
        mailServerProperties = (HashMap) getMailServerSettings();

        datalist = new ArrayList();

        start();
    }

    public static synchronized MailServerUtil getInstance() {
        if (msu == null) {
            msu = new MailServerUtil();
        }
        return msu;
    }

    /**
     * Queues the given event data for mailing.
     *
     * @param eventData Object
     */
    public void update(Object eventData) {
        try {
            // Null events are dropped here, so a null does not reach the queue through this path;
            // addToQueue itself takes any object.
            if (eventData == null) {
                return;
            }
            addToQueue(eventData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addToQueue(Object obj) {
        // Uses the same monitor that process holds for the swap, so an add cannot fall between
        // reading the old list and installing the new one.
        synchronized (this) {
            datalist.add(obj);
        }
    }

    public void shutDown() {
        this.shutDown = true;
    }

    public void run() {
        try {
            while (!shutDown) {
                checkAndProcess();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkAndProcess() {
        // Each pass first sleeps up to 300 ms, so a batch queued just after a swap waits for the
        // next pass.
        waitForUpdate(300);
        process();
    }

    private synchronized void waitForUpdate(long timeoutMillis) {
        try {
            // wait needs this object's monitor, which the synchronized method holds; it returns
            // after the timeout or on an earlier notify on this object.
            super.wait(timeoutMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void process() {
        try {
            ArrayList toBeProcessingList = null;
            // Takes the whole list and installs a fresh one under the lock, then sends outside it,
            // so producers are not blocked while SMTP calls run.
            synchronized (this) {
                if (datalist.size() == 0) {
                    return;
                }
                toBeProcessingList = datalist;
                datalist = new ArrayList();
            }
            process(toBeProcessingList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each outer element is one batch and each inner element one mail's details; the status that
     * sendTestMail returns is ignored, so a failed mail is only printed and not retried.
     */
    private void process(ArrayList mailDetailsList) {

        Iterator mailIterator = mailDetailsList.iterator();

        while (mailIterator.hasNext()) {

            ArrayList mailList = (ArrayList) mailIterator.next();
            Iterator mailerIterator = mailList.iterator();

            while (mailerIterator.hasNext()) {

                HashMap mailDetails = (HashMap) mailerIterator.next();

                // The null bundle selects the queued-mail mode of sendTestMail: subject, message
                // and recipients come from mailDetails, server and credentials from the shared
                // settings.
                MailServerUtil.sendTestMail(null, mailDetails, mailServerProperties);
            }
        }
    }

    /**
     * Method to get Mail Server settings
     *
     * @return Map
     */
    public static Map<String, Object> getMailServerSettings() {
        // Stays null when no SERVER_NAME is stored or the early calls throw, so callers must
        // handle a null map.
        Map<String, Object> mailServerSettings = null;
        try {
            JSONObject mailSettings = MailHandler.getMailSettings();
            JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();

            if (mailSettings.has("SERVER_NAME")) {
                mailServerSettings = new HashMap<>();
                mailServerSettings.put("mailServer", mailSettings.getString("SERVER_NAME"));
                // PORT is stored as a string but kept here as a Long, the type that sendTestMail
                // and setMailServerSettings cast to.
                mailServerSettings.put("mailPort", Long.parseLong(mailSettings.getString("PORT")));
                String conSecurityId = "NONE";
                if (mailSettings.has("CONNECTION_SECURITY_ID")) {
                    conSecurityId = mailSettings.getString("CONNECTION_SECURITY_ID");
                }
                // The stored id is translated through MailHandler's connection-security table. An
                // id missing from it is kept as is, and with no stored id the value is "NONE".
                // Both keys get the translated value, which sendTestMail compares with "none" and
                // "tls".
                String conSecurity = conSecurityId;
                if (connnectionSecurity.has(conSecurityId)) {
                    conSecurity = connnectionSecurity.getString(conSecurityId);
                }
                mailServerSettings.put("USE_SECURE_CONN", conSecurity);
                mailServerSettings.put("CONNECTION_SECURITY_ID", conSecurity);

                Boolean isAuth = mailSettings.has("USER_NAME");
                // Any secured connection marks authentication as required even without a user
                // name; for example, no USER_NAME with security "TLS" still gives true.
                if (!conSecurity.equalsIgnoreCase("None")) {
                    isAuth = true;
                }
                mailServerSettings.put("isAuthenticationRequired", isAuth);

                if (mailSettings.has("USER_NAME")) {
                    mailServerSettings.put("userName", mailSettings.getString("USER_NAME"));
                    mailServerSettings.put("password", mailSettings.getString("PASSWORD"));
                } else {
                    // Empty strings rather than missing keys, so sendTestMail sees both as empty
                    // and sends without authentication.
                    mailServerSettings.put("userName", "");
                    mailServerSettings.put("password", "");
                }

                mailServerSettings.put("fromAddress", mailSettings.optString("FROM_MAIL_ID"));
                mailServerSettings.put("toAddress", mailSettings.optString("ADMIN_MAIL_ID"));

                String LicenseExpiry = CommonUtil.getSymParameter("IS_LICENSE_EXPIRY");
                // Only the text "true", in any letter case, gives true.
                Boolean isLicenseExpiry = LicenseExpiry.equalsIgnoreCase("true") ? true : false;
                mailServerSettings.put("isLicenseExpiry", isLicenseExpiry); //No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mailServerSettings;
    }

    /**
     * Method to set Mail Server settings
     *
     * @param resourceBundle Resource Bundle
     * @param mailServerInput Map
     * @return String. null on success or error msg
     */
    public static String setMailServerSettings(ResourceBundle resourceBundle, Map<String, Object> mailServerInput) {
        String statusMessage = null;
        try {
            String mailServer = (String) mailServerInput.get("mailServer");
            // Unboxing needs mailPort present as a Long; otherwise the exception path returns the
            // error message.
            long mailPort = (Long) mailServerInput.get("mailPort");
            String userName = "";
            String password = "";
            // Credentials are stored only with a non-empty user name; otherwise both are saved as
            // empty strings, even if a password was given.
            if ((mailServerInput.get("userName") != null) && (!mailServerInput.get("userName").equals(""))) //No i18N
            {
                userName = (String) mailServerInput.get("userName");
                password = (String) mailServerInput.get("password");
            }
            String fromAddress = (String) mailServerInput.get("fromAddress");
            String toAddress = (String) mailServerInput.get("toAddress");

            JSONObject mailSettings = new JSONObject();
            mailSettings.put("SERVER_NAME", mailServer);
            mailSettings.put("PORT", mailPort);
            mailSettings.put("USER_NAME", userName);
            mailSettings.put("PASSWORD", password);
            mailSettings.put("FROM_MAIL_ID", fromAddress);
            mailSettings.put("ADMIN_MAIL_ID", toAddress); //No i18N

            JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
            // Reverse lookup: finds the key whose display value equals the input
            // ConnectionSecurityId, ignoring case, and stops there; if none matches, an empty id
            // is stored.
            Iterator it = connnectionSecurity.keys();
            String connValue = "";
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = (String) connnectionSecurity.get(key);
                if (value.equalsIgnoreCase((String) mailServerInput.get("ConnectionSecurityId"))) {
                    connValue = key;
                    break;
                } else {
                    connValue = "";
                }
            }
            mailSettings.put("CONNECTION_SECURITY_ID", connValue);
            MailHandler.setMailSettings(mailSettings, new boolean[0]);
            // Reloads the shared static map so the worker thread's next sends use the saved
            // settings.
            mailServerProperties = (HashMap) getMailServerSettings();

            // isLicenseExpiry must be present; a missing key throws after the mail settings are
            // already saved, and the error message is returned.
            CommonUtil.updateSymParameter("IS_LICENSE_EXPIRY", mailServerInput.get("isLicenseExpiry").toString()); //No I18N

        } catch (Exception e) {
            e.printStackTrace();
            statusMessage = resourceBundle.getString("erp.admin.mailServer.status_msg_error_updating_mail_server_settings");
        }
        return statusMessage;
    }

    /**
     * Method to send test mail
     *
     * @param resourceBundle Resource Bundle
     * @param mailDetails Map
     * @param mailServerInput Map
     * @return String. null on success or error msg
     */
    public static String sendTestMail(ResourceBundle resourceBundle, Map mailDetails, Map<String, Object> mailServerInput) {
        String statusMessage = null;
        boolean deleteAttachement = false;
        String fileName = null;

        try {
            // mailServerInput is the settings map, from the caller or from getMailServerSettings;
            // mailDetails is read only in queued mode and for attachments, so it may be null for a
            // test mail.
            String mailServer = (String) mailServerInput.get("mailServer");
            String mailPort = "" + (Long) mailServerInput.get("mailPort");
            MailHandler.getConnectionSecurity();
            // Callers may pass ConnectionSecurityId, while stored settings carry USE_SECURE_CONN
            // instead. If neither is present, the comparison below throws and the error message is
            // returned.
            String usetls = (String) mailServerInput.get("ConnectionSecurityId");
            if (usetls == null) {
                usetls = (String) mailServerInput.get("USE_SECURE_CONN");
            }

            String userName = null;
            String password = null;
            userName = (String) mailServerInput.get("userName");
            password = (String) mailServerInput.get("password");

            Properties props = new Properties();
            props.put("mail.smtp.host", mailServer);
            props.put("mail.smtp.port", mailPort);
            // Three modes: "none" sends plain SMTP, "tls" requires STARTTLS on the same port, and
            // any other value, such as "SSL", opens the connection through the SSL socket factory
            // on the configured port.
            if (!usetls.equalsIgnoreCase("none")) {
                if (usetls.equalsIgnoreCase("tls")) {
                    props.put("mail.smtp.starttls.enable", "true");
                    props.put("mail.smtp.starttls.required", "true");
                    props.remove("mail.smtp.socketFactory.port");
                    props.remove("mail.smtp.socketFactory.class");
                    props.remove("mail.smtp.socketFactory.fallback");

                } else {
                    props.put("mail.smtp.socketFactory.port", mailPort);
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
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
            boolean authRequired = false;
            // Authentication is on unless both credentials are empty strings; for example, user ""
            // with password "x" still turns it on. If either is null, mail.smtp.auth is left unset
            // and no authenticator is used.
            if ((userName != null) && (password != null)) {
                if (userName.equals("") && password.equals("")) {
                    props.put("mail.smtp.auth", "false");
                    authRequired = false;
                } else {
                    props.put("mail.smtp.auth", "true");
                    authRequired = true;
                }
            }
            // Created in every case but passed to the session only when authentication is on.
            Authenticator auth = new SMTPAuthenticator(userName, password);
            javax.mail.Session session = null;
            if (authRequired) {
                session = javax.mail.Session.getInstance(props, auth);
            } else {
                session = javax.mail.Session.getInstance(props);
            }
            MimeMessage msg = new MimeMessage(session);

            String fromAddress = (String) mailServerInput.get("fromAddress");
            msg.setFrom(new InternetAddress(fromAddress));

            String msgSubject;

            String msgContent;

            // A bundle means a test mail to the configured admin address with localized text; no
            // bundle means a queued mail described by mailDetails.
            if (resourceBundle != null) {
                String toAddress = (String) mailServerInput.get("toAddress"); //No I18N
                msgSubject = resourceBundle.getString("erp.admin.mailServer.text_test_mail_from_exchange_reporter_plus"); //No I18N
                msgContent = resourceBundle.getString("erp.admin.mailServer.text_test_mail_content"); //No I18N
                // parse reads the admin address string as a comma-separated list, so several
                // recipients can be configured.
                msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress, false));

            } else {
                msgSubject = (String) mailDetails.get("subject");
                msgContent = (String) mailDetails.get("message");

                // toAddress must be a String array; null and empty entries are skipped and the
                // rest are trimmed. If the key is absent, no TO recipients are set.
                if (mailDetails.get("toAddress") != null) {
                    String[] to = (String[]) (String[]) mailDetails.get("toAddress");
                    ArrayList<InternetAddress> toInternetAddress = new ArrayList<>();
                    for (int i = 0; i < to.length; i++) {
                        // skip null or empty addresses
                        if (to[i] != null && to[i].length() > 0) {
                            toInternetAddress.add(new InternetAddress(to[i].trim()));
                        }
                    }
                    msg.setRecipients(Message.RecipientType.TO, toInternetAddress.toArray(new InternetAddress[0]));
                }
            }
            msg.setSubject(msgSubject, "UTF-8");
            msg.setSentDate(new Date());

            if ((mailDetails != null) && (mailDetails.get("isAttachementPresent") != null) && ((Boolean) mailDetails.get("isAttachementPresent"))) {
                // deleteAttachementFile is unboxed, so it must be present whenever
                // isAttachementPresent is true.
                deleteAttachement = (Boolean) mailDetails.get("deleteAttachementFile");

                // The body goes in as a plain-text first part and the file as a second part, named
                // with displayFileName rather than its path on disk.
                MimeBodyPart msgBodyPart = new MimeBodyPart();
                msgBodyPart.setText(msgContent);
                MimeMultipart multipart = new MimeMultipart();
                multipart.addBodyPart(msgBodyPart);

                msgBodyPart = new MimeBodyPart();

                fileName = (String) mailDetails.get("fileName");
                String displayFileName = (String) mailDetails.get("displayFileName");
                FileDataSource source = new FileDataSource(fileName);
                msgBodyPart.setDataHandler(new DataHandler(source));
                msgBodyPart.setFileName(displayFileName);

                multipart.addBodyPart(msgBodyPart);
                msg.setContent(multipart);
            } else {
                // Without an attachment the content is sent as UTF-8 HTML; setText replaces the
                // content set on the line before.
                msg.setContent(msgContent, "text/html");
                msg.setText(msgContent, "UTF-8", "html");
            }
            Transport.send(msg);
            // The file is removed only after Transport.send returns, so a failed send leaves it on
            // disk.
            if (deleteAttachement) {
                ArrayList fileList = new ArrayList();
                fileList.add(fileName);
                FileUtil.deleteFiles(fileList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (resourceBundle == null) {
                // Queued sends pass no bundle, so the default bundle supplies the error text.
                resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            }
            statusMessage = resourceBundle.getString("erp.admin.mailServer.status_msg_error_while_sending_mail"); //No I18N
        }
        return statusMessage;
    }  //SMTPAuthenticator class is inherited from Java Authenticator class

    /**
     * Supplies the stored user name and password when the session asks for credentials; if either
     * one is null it returns null.
     */
    private static class SMTPAuthenticator extends javax.mail.Authenticator {

        private String userName = null;
        private String password = null;

        public SMTPAuthenticator(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            //Authentication credentials are assigned to a PasswordAuthentication instance  
            if ((userName != null) && (password != null)) {
                return new PasswordAuthentication(userName, password);
            } else {
                return null;
            }
        }
    }
}
