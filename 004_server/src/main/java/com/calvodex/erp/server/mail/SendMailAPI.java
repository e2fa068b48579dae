/*
 * Sends mail through the SMTP server stored in MailServerUtil settings: scheduled-report mail with
 * a download link, a folder path or file attachments, and HTML alert mail. Both public methods
 * build JavaMail session properties the same way. The value "none" means plain SMTP, "tls" means
 * required STARTTLS, and any other value means an SSL socket factory on the configured port. They
 * attach an authenticator only when the stored user name and password are both non-null and not
 * both empty, then send with Transport.send. Failures go to handleSendFailedException, which walks
 * the exception chain. sendAttachedMail then rethrows, while sendAlertMail does not.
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
import javax.mail.internet.MimeUtility;

public class SendMailAPI {


	/**
	 * Returns a resource-bundle key, not text, on success. A null scheduleName produces a test
	 * mail. The type flag changes both the folder text in the body and which zip is attached.
	 */
	public static String sendAttachedMail(String[] recipients, String scheduleName, String makDirectory, Long scheduleId,
			ResourceBundle rb,String fileName, boolean type)throws Exception{
		Map<String, Object> properties =  new HashMap<String, Object>();
		try{
			properties = MailServerUtil.getMailServerSettings();

			String host = (String) properties.get("mailServer");
			String from = (String) properties.get("fromAddress");
			// A missing mailPort makes this toString throw, which goes through the catch, the
			// failure handler and the rethrow.
			String port = properties.get("mailPort").toString();
			String mailpassword = (String) properties.get("password");
			String mailusername = (String) properties.get("userName");
			String usetls = (String) properties.get("USE_SECURE_CONN");
			String subject = null;
			String message = null;
			String localfile = null;
			String attachName = null;
			String attachType = "";
			// The http.port system property is the port placed in the download link.
			String portNum = System.getProperty("http.port");
			Boolean isZipFile = true;
			InetAddress addr = InetAddress.getLocalHost();
			// Text after the last dot; with no dot the index is -1, so "report" yields "report"
			// and "r.html" yields "html".
			int index = fileName.lastIndexOf('.');	
			String fileExtension = fileName.substring(index + 1);
			String hostname = addr.getHostName(); 
			// Stays empty without a scheduleId, so subject, message and attachType keep their
			// defaults below.
			Hashtable mailSenderSettings = new Hashtable(); 
			if(scheduleId != null){
				mailSenderSettings = ReportSchedulerTaskUtil.getMailSendingSettings(scheduleId);
			}
			if (mailSenderSettings.size()>0) {
				subject = (String)mailSenderSettings.get("mailSubject");
				message = (String)mailSenderSettings.get("mailContent");
				attachType = (String)mailSenderSettings.get("sendingOptions");
			}
			if (scheduleName != null){
				// A blank stored subject falls back to the localized subject followed by " - " and
				// the schedule name.
				if (subject == null || subject.equalsIgnoreCase("")){
					subject = rb.getString("erp.admin.reportScheduler.mail.subject.exchange_reports")+" - "+scheduleName;
				}
				if (attachType == null || attachType.equalsIgnoreCase("")){
					attachType = "URLONLY";
				}
				localfile = makDirectory + File.separator + fileName;
				localfile = localfile.replace("\\", "/");
				if (message == null){ message = ""; }
			}else{
				// Test mail has a fixed localized subject and empty body, and keeps whatever
				// attachType the schedule settings gave.
				subject = rb.getString("erp.admin.mailServer.text_test_mail_from_exchange_reporter_plus");
				message = "";
				localfile = makDirectory + File.separator + fileName;
			}
			Properties prop = new Properties();
			prop.put("mail.smtp.host", host);
			prop.put("mail.smtp.port", port);
			boolean authRequired = false;
			// If either value is null, mail.smtp.auth is left unset and no authenticator is
			// attached.
			if(mailusername != null && mailpassword != null) {
				if(mailusername.equals("") && mailpassword.equals("")) {
					prop.put("mail.smtp.auth", "false");
					authRequired = false;
				}else {
					prop.put("mail.smtp.auth", "true");
					authRequired = true;
				}
			}
			// Each branch sets only its own mode's keys, so STARTTLS and socket-factory settings
			// are never both present.
			if(!(usetls.equalsIgnoreCase("none"))) {
				if(usetls.equalsIgnoreCase("tls")) {
					prop.put("mail.smtp.starttls.enable", "true");
					prop.put("mail.smtp.starttls.required", "true");
					prop.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.1 TLSv1");
					prop.remove("mail.smtp.socketFactory.port");
					prop.remove("mail.smtp.socketFactory.class");
					prop.remove("mail.smtp.socketFactory.fallback");
				}else {
					prop.put("mail.smtp.socketFactory.port", port);
					prop.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
					prop.put("mail.smtp.ssl.checkserveridentity", "true");
					prop.put("mail.smtp.socketFactory.fallback", "false");
					prop.remove("mail.smtp.starttls.enable");
					prop.remove("mail.smtp.starttls.required");
				}
			}else {
				prop.remove("mail.smtp.starttls.enable");
				prop.remove("mail.smtp.starttls.required");
				prop.remove("mail.smtp.socketFactory.port");
				prop.remove("mail.smtp.socketFactory.class");
				prop.remove("mail.smtp.socketFactory.fallback");
			}

			Authenticator auth = new SMTPAuthenticator(mailusername, mailpassword);
			Session ses1 = null;
			if (authRequired) {
				// Only an authenticated session carries the authenticator, which answers the
				// server's credential request.
				ses1 =Session.getInstance(prop, auth);
			}else {
				ses1 =Session.getInstance(prop);
			}
			MimeMessage msg = new MimeMessage(ses1);
			msg.setFrom(new InternetAddress(from));
			InternetAddress[] toInternetAddress = new InternetAddress[recipients.length];
			for(int i=0; i<recipients.length;i++) {
				// Each recipient is trimmed; a malformed address throws here, before anything is
				// sent.
				toInternetAddress[i] = new InternetAddress(recipients[i].trim());
			}
			msg.setRecipients(Message.RecipientType.TO,toInternetAddress);
			msg.setSubject(subject);
			msg.setSentDate(new Date());
			BodyPart messageBodyPart = new MimeBodyPart();
			if(!type){
				if(attachType.equalsIgnoreCase("URLONLY")){
					String path = System.getProperty("server.dir");
					File f = new File(makDirectory);
					String makDirectoryAbsolutePath = f.getAbsolutePath();
					File f1 = new File(path);
					String absolutePath = f1.getAbsolutePath();
					String userPath = absolutePath + File.separator + "webapps" + File.separator +"erp" +File.separator +"schedule-reports"+ File.separator ;
					// Case-insensitive prefix test on absolute paths decides whether the report
					// lies under server.dir/webapps/erp/schedule-reports and can be linked. With
					// "/" as separator, makDirectory ".../schedule-reports/12/run1" and fileName
					// "r.pdf" give "/exchange/schedule-reports/12/run1/r.pdf".
					if (makDirectoryAbsolutePath.toUpperCase().startsWith(userPath.toUpperCase())){
						String[] pathArray = makDirectory.split("schedule-reports");
						localfile = File.separator +"exchange" + File.separator + "schedule-reports" + pathArray[pathArray.length-1] + File.separator+ fileName;
						localfile = localfile.replace("\\", "/");
						message = message+MessageFormat.format(rb.getString("erp.admin.reportScheduling.mail_send.link_download"), hostname, portNum, localfile); 
					}else{
						// Outside the web folder, the body instead names the file path on this
						// host, written with backslashes.
						localfile = localfile.replace("/", "\\");
						message = message+ MessageFormat.format(rb.getString("erp.admin.reportSchedling.downloaded_from_the_following_folder_of_the_host_machine"), hostname, localfile);
					}	
				}
			}else{
				// When type is true, the URLONLY body names the report folder (forward slashes)
				// rather than a single file.
				if(attachType.equalsIgnoreCase("URLONLY")){
					String path = makDirectory+File.separator;
					path = path.replace("\\", "/");
					message = message + MessageFormat.format(rb.getString("erp.admin.reportSchedling.downloaded_from_the_following_folder_of_the_host_machine"), hostname, path);
				}
			}
			messageBodyPart.setText(message);
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);
			if(attachType.equalsIgnoreCase("ATTACHMENT")){
				isZipFile = (Boolean)mailSenderSettings.get("isZipFile");
				// Unzipped sending attaches every file in the directory except erp-reports.zip,
				// unless the report file is HTML, which goes to the zip branch.
				if (isZipFile == false && !(fileExtension.equalsIgnoreCase("html"))){
					File cpFile = new File(makDirectory);
					File[] fList = cpFile.listFiles();
					for(int i=0;i<fList.length;i++) {
						attachName = fList[i].getName();
						if(!attachName.equalsIgnoreCase("erp-reports.zip")){
							messageBodyPart = new MimeBodyPart();
							FileDataSource source = new FileDataSource(fList[i]);
							messageBodyPart.setDataHandler(new DataHandler(source));
							messageBodyPart.setFileName((MimeUtility.encodeText(attachName,"UTF-8",null)));
							multipart.addBodyPart(messageBodyPart);
						}
					}
				}else{
					// Defaults: the file erp-reports.zip is attached under the name REPORTS.zip.
					String sendFileName = "REPORTS.zip";
					String reportName = "erp-reports.zip";
					File cpFile = new File(makDirectory);
					File[] fList = cpFile.listFiles();
					if(!type){
						// When type is false, the last listed name containing ".zip" becomes the
						// source, kept under the name REPORTS.zip.
						for(int i=0;i<fList.length;i++) {
							attachName = fList[i].getName();
							if(attachName.contains(".zip")){
								reportName = attachName;
							}
						}
					}else{
						// When type is true, only a file named fileName plus ".zip" is used and
						// sent under its own name; for fileName "r" that is "r.zip".
						String name = fileName+".zip";
						for(int i=0;i<fList.length;i++) {
							attachName = fList[i].getName();
							if(attachName.equals(name)){
								reportName = attachName;
								sendFileName =reportName;
							}
						}
					}
					localfile = makDirectory + File.separator + reportName; 
					messageBodyPart = new MimeBodyPart();
					FileDataSource source = new FileDataSource(localfile);
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName((MimeUtility.encodeText(sendFileName,"UTF-8",null)));
					multipart.addBodyPart(messageBodyPart);
				}
			}
			msg.setContent(multipart);
			msg.setSentDate(new Date());
			Transport.send(msg);
			return "erp.admin.reportScheduling.mail.sendMailAPI.SuccessfullySent";
		}catch (Exception e){
			// The exception is printed, inspected, and rethrown so the caller sees the failure.
			e.printStackTrace();
			handleSendFailedException(e, properties);
			throw e;
		}
	}

	/**
	 * Steps through MessagingException chains. For each SendFailedException it gathers invalid,
	 * valid-unsent and valid-sent addresses into a text buffer. It also sets resend when valid
	 * addresses went unsent, when the SMTP host could not be reached and no address lists exist,
	 * or when an IOException is found.
	 */
	private static void handleSendFailedException(Exception mex, Map<String, Object> properties) {
		Exception ex = mex;
		boolean resend = false;
		do {
			if (ex instanceof SendFailedException) {
				StringBuffer error = new StringBuffer();
				SendFailedException sfex = (SendFailedException) ex;
				Address[] invalid = sfex.getInvalidAddresses();
				if (invalid != null) {
					error.append("    ** Invalid Addresses");
					for (int i = 0; i < invalid.length; i++) {
						error.append("         " + invalid[i]);
					}
				}
				Address[] validUnsent = sfex.getValidUnsentAddresses();
				if (validUnsent != null) {
					error.append("\n    ** Valid Unsent Addresses");
					for (int i = 0; i < validUnsent.length; i++) {
						error.append("         " + validUnsent[i]);
					}
					if (resend == false && validUnsent.length > 0) {
						resend = true;
					}
				}
				Address[] validSent = sfex.getValidSentAddresses();
				if (validSent != null) {
					error.append("\n    ** Valid Sent Addresses");
					for (int i = 0; i < validSent.length; i++) {
						error.append("         " + validSent[i]);
					}
				}
				if (validUnsent == null && validSent == null && invalid == null && sfex.getMessage().indexOf("Could not connect to SMTP host") != -1 && !resend) {
					resend = true;
				}
			}
			// SendFailedException is itself a MessagingException, so the walk continues to its
			// next exception; any other type ends the loop after printing.
			if (ex instanceof MessagingException) {
				ex = ((MessagingException) ex).getNextException();
			} else if (ex instanceof IOException) {
				ex.printStackTrace();
				if (resend == false) {
					resend = true;
				}
				ex = null;
			} else {
				ex.printStackTrace();
				ex = null;
			}
		} while (ex != null);
	}

	/**
	 * Supplies the stored credentials when both are non-null; with either missing it returns null.
	 */
	private static class SMTPAuthenticator extends Authenticator {
		private String userName = null;
		private String password = null;

		public SMTPAuthenticator(final String userName, final String password) {
			this.userName = userName;
			this.password = password;
		}

		public PasswordAuthentication getPasswordAuthentication() {
			if (userName != null && password != null) {
				return (new PasswordAuthentication(userName, password));
			}
			return null;
		}
	}

	/**
	 * Uses the same server, security and auth settings as sendAttachedMail, but sends the message
	 * as a UTF-8 HTML body with no attachments. Errors are printed and inspected but not thrown,
	 * so the caller cannot tell whether sending succeeded.
	 */
	public static void sendAlertMail(String[] recipients, String subject, String message){
		Map<String, Object> properties =  new HashMap<String, Object>();
		ResourceBundleMgr.getInstance().getBundle();
		try{
			properties = MailServerUtil.getMailServerSettings();

			String host = (String) properties.get("mailServer");
			String port = properties.get("mailPort").toString();
			String mailpassword = (String) properties.get("password");
			String mailusername = (String) properties.get("userName");
			String from = (String) properties.get("fromAddress");
			String usetls = (String) properties.get("USE_SECURE_CONN");
			Properties prop = new Properties();

			prop.put("mail.smtp.host", host);
			prop.put("mail.smtp.port", port);
			if(!(usetls.equalsIgnoreCase("none"))) {
				if(usetls.equalsIgnoreCase("tls")) {
					prop.put("mail.smtp.starttls.enable", "true");
					prop.put("mail.smtp.starttls.required", "true");
					prop.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.1 TLSv1");
					prop.remove("mail.smtp.socketFactory.port");
					prop.remove("mail.smtp.socketFactory.class");
					prop.remove("mail.smtp.socketFactory.fallback");
				}else {
					prop.put("mail.smtp.socketFactory.port", port);
					prop.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
					prop.put("mail.smtp.ssl.checkserveridentity", "true");
					prop.put("mail.smtp.socketFactory.fallback", "false");
					prop.remove("mail.smtp.starttls.enable");
					prop.remove("mail.smtp.starttls.required");
				}
			}else {
				prop.remove("mail.smtp.starttls.enable");
				prop.remove("mail.smtp.starttls.required");
				prop.remove("mail.smtp.socketFactory.port");
				prop.remove("mail.smtp.socketFactory.class");
				prop.remove("mail.smtp.socketFactory.fallback");
			}
			boolean authRequired = false;
			if(mailusername != null && mailpassword != null) {
				if(mailusername.equals("") && mailpassword.equals("")) {
					prop.put("mail.smtp.auth", "false");
					authRequired = false;
				}else {
					prop.put("mail.smtp.auth", "true");
					authRequired = true;
				}
			}
			Authenticator auth = new SMTPAuthenticator(mailusername, mailpassword);
			Session ses1 = null;
			if (authRequired) {
				ses1 =Session.getInstance(prop, auth);
			}else {
				ses1 =Session.getInstance(prop);
			}
			MimeMessage msg = new MimeMessage(ses1);
			msg.setFrom(new InternetAddress(from));
			InternetAddress[] toInternetAddress = new InternetAddress[recipients.length];
			for(int i=0; i<recipients.length;i++) {
				toInternetAddress[i] = new InternetAddress(recipients[i].trim());
			}
			msg.setRecipients(Message.RecipientType.TO,toInternetAddress);
			msg.setSubject(subject);
			msg.setSentDate(new Date());
			msg.setContent(message, "text/html; charset=utf-8");
			msg.setSentDate(new Date());
			Transport.send(msg);


		}catch (Exception ex){
			ex.printStackTrace();
			// Unlike sendAttachedMail, nothing is rethrown after handling.
			handleSendFailedException(ex, properties);
		}
	}
}
