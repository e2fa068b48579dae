// Stand-in for the maker's framework mail sender com.calvodex.ads.fw.mail.MailAction: sends a mail
// through javax.mail to the configured SMTP server. Mail keys: TO_ADDRESSES (comma separated; the
// admin address when absent), CC_ADDRESSES, FROM_MAIL_ID, SUBJECT, MESSAGE (resource keys are
// translated), ENABLE_HTML_FORMAT, attachments in FILE_NAME (a file name, or an array of objects with
// SERVER_FILE_NAME / ATTACHMENT_NAME) found in DIRECTORY_PATH (else server.home/temp).
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.FwDb;
import java.io.File;
import java.util.Date;
import java.util.Properties;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailAction {

    public static void sendMail(JSONObject mail) throws Exception {
        sendMail(mail, MailHandler.getMailSettings());
    }

    public static void sendMail(JSONObject mail, JSONObject server) throws Exception {
        if (!server.has("SERVER_NAME")) throw new Exception("ads.admin.server_settings.mail_settings.not_configured");
        String security = MailHandler.getConnectionSecurity().optString(server.optString("CONNECTION_SECURITY_ID", "0"),
                server.optString("CONNECTION_SECURITY_ID", "None")).toLowerCase();
        Properties p = new Properties();
        p.put("mail.smtp.host", server.getString("SERVER_NAME"));
        p.put("mail.smtp.port", server.optString("PORT", "25"));
        p.put("mail.smtp.connectiontimeout", "30000");
        p.put("mail.smtp.timeout", "60000");
        if (security.equals("ssl")) p.put("mail.smtp.ssl.enable", "true");
        if (security.equals("tls")) { p.put("mail.smtp.starttls.enable", "true"); p.put("mail.smtp.starttls.required", "true"); }
        final String user = server.optString("USER_NAME", "");
        final String password = server.optString("PASSWORD", "");
        Authenticator auth = null;
        if (!user.isEmpty()) {
            p.put("mail.smtp.auth", "true");
            auth = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication(user, password); }
            };
        }
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        MimeMessage msg = new MimeMessage(Session.getInstance(p, auth));
        String from = mail.optString("FROM_MAIL_ID", server.optString("FROM_MAIL_ID", user));
        msg.setFrom(new InternetAddress(from));
        String to = mail.optString("TO_ADDRESSES", server.optString("ADMIN_MAIL_ID", ""));
        if (to.trim().isEmpty()) throw new Exception("ads.admin.server_settings.mail_settings.no_recipient");
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (mail.has("CC_ADDRESSES")) msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mail.getString("CC_ADDRESSES")));
        msg.setSubject(rb.getString(mail.optString("SUBJECT", "")), "UTF-8");
        msg.setSentDate(new Date());
        boolean html = mail.optBoolean("ENABLE_HTML_FORMAT", server.optBoolean("ENABLE_HTML_FORMAT", true));
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(rb.getString(mail.optString("MESSAGE", "")), html ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
        Multipart parts = new MimeMultipart();
        parts.addBodyPart(body);
        String dir = mail.optString("DIRECTORY_PATH", new File(FwDb.home(), "temp").getPath());
        Object files = mail.opt("FILE_NAME");
        if (files instanceof JSONArray) {
            JSONArray a = (JSONArray) files;
            for (int i = 0; i < a.length(); i++) {
                JSONObject f = a.getJSONObject(i);
                attach(parts, new File(f.optString("DIRECTORY_PATH", dir), f.getString("SERVER_FILE_NAME")), f.optString("ATTACHMENT_NAME", null));
            }
        } else if (files != null) {
            attach(parts, new File(dir, files.toString()), mail.optString("ATTACHMENT_NAME", null));
        }
        msg.setContent(parts);
        Transport.send(msg);
    }

    private static void attach(Multipart parts, File file, String name) throws Exception {
        if (!file.isFile()) throw new Exception("Attachment not found: " + file);
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new FileDataSource(file)));
        part.setFileName(name != null && !name.isEmpty() ? name : file.getName());
        parts.addBodyPart(part);
    }
}
