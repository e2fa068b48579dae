/*
 * Sends mail and manages the stored mail-server and notification settings. A single lazily created
 * instance runs as a background thread, but only when the stored mail settings name a server.
 * Callers hand it lists of mail-detail maps through update or addToQueue. The thread wakes every
 * 300 ms, swaps the pending list for an empty one under the instance lock, and sends each map
 * through sendMail, which converts it to the JSON form MailAction takes. The static methods read
 * and write settings through MailHandler, switch scheduler admin statuses between 3 (enabled) and
 * 4 (otherwise), and assemble the notification JSON that the update method compares against, while
 * sendTestMail builds a JavaMail session directly from caller-supplied values.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import java.util.Date;
import java.util.Properties;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailServerUtil extends Thread
{
    /**
     * Single shared instance, created on the first getInstance call and not reassigned anywhere in
     * this class afterwards.
     */
    private static MailServerUtil msu = null;
    /**
     * Cached settings map, refreshed by setMailServerSettings from the stored form right after
     * each save.
     */
    private static HashMap mailServerProperties = null;
    /**
     * Set by shutDown and checked by the run loop before each cycle, so the thread stops only
     * after finishing the cycle it is in.
     */
    private boolean shutDown = false;
    /**
     * Pending queue in which each element must be a list of mail-detail maps, as
     * process(ArrayList) casts them. Guarded by the instance lock and replaced whole during
     * processing; stays null when mail is not configured.
     */
    private ArrayList datalist = null;
    
    /**
     * Private so that getInstance is the only way to create one. When no server is configured,
     * neither the queue nor the thread is created, leaving the instance inert.
     */
    private MailServerUtil()
    {
        boolean isconfigured = isMailConfigured();
        if (isconfigured)
        {
            datalist = new ArrayList();
            start();
        }
    }

    /**
     * True only when the stored settings contain SERVER_NAME; any failure while reading them is
     * printed and treated as not configured.
     */
    public static boolean isMailConfigured()
    {
        boolean isconfigured = false;

        try
        {
            JSONObject mailsettings = MailHandler.getMailSettings();
            if(mailsettings.has("SERVER_NAME"))
            {
                isconfigured = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return isconfigured;
    }

    /**
     * Synchronized so that concurrent first calls create one instance and start one thread.
     * Configuration is checked only at creation, so configuring mail later does not start the
     * thread for an existing instance.
     */
    public static synchronized MailServerUtil getInstance()
    {
        if(msu == null)
        {
            msu = new MailServerUtil();
        }
        return msu;
    }

    /**
     * Entry point for event sources: null events are dropped, and any exception from queuing is
     * printed instead of reaching the caller.
     */
    public void update(Object eventData)
    {
        try
        {
            if(eventData == null)
            {
                return;
            }
            addToQueue(eventData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Locks the same monitor that process holds while swapping lists, so an add never lands in a
     * list that is already being sent. It does not notify, so new items are picked up at the
     * thread's next timed wake-up.
     */
    public void addToQueue(Object obj)
    {
        synchronized(this)
        {
            datalist.add(obj);
        }
    }

    /**
     * Only sets the flag; a cycle already under way still sends any batch it has taken.
     */
    public void shutDown()
    {
        shutDown = true;
    }

    /**
     * waitForUpdate and process catch their own exceptions, so the loop normally ends only when
     * the shutDown flag is set.
     */
    public void run()
    {
        try
        {
            while (!shutDown) {
                checkAndProcess();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One cycle is a bounded wait of 300 ms followed by draining the queue, so a queued item waits
     * about that long plus the time taken by earlier sends.
     */
    public void checkAndProcess()
    {
        waitForUpdate(300L);
        process();

    }

    /**
     * Synchronized because Object.wait requires holding the monitor. The wait releases the
     * monitor, letting addToQueue run meanwhile, and returns on timeout, notify or interrupt; an
     * interrupt is printed.
     */
    private synchronized void waitForUpdate(long t)
    {
        try {
            super.wait(t);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void process()
    {
        try
        {
            ArrayList toBeProcessingList = null;
            // Takes the whole queue and installs a fresh list while holding the lock, then sends
            // outside it, so slow SMTP calls never block producers. An empty queue returns at
            // once.
            synchronized(this)
            {
                if(datalist.size() == 0)
                    return;
                toBeProcessingList = datalist;
                datalist = new ArrayList();
            }
            process(toBeProcessingList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every map inside every queued list becomes one sendMail call. A failing mail is caught
     * inside sendMail, so the rest still go out, but a wrongly typed element throws a
     * ClassCastException that ends this batch in process's catch.
     */
    private void process(ArrayList mailDetailsList)
    {
        Iterator mailIterator = mailDetailsList.iterator();            
        while(mailIterator.hasNext())
        {
            Iterator mailerIterator=((ArrayList)mailIterator.next()).iterator();            
            while(mailerIterator.hasNext())
            {
                HashMap mailDetails = (HashMap)mailerIterator.next();                        
                sendMail(mailDetails);
            }
        }
    }

     /**
      * Converts the stored JSON settings into the map form used by the admin screen and
      * sendTestMail. Returns null when no server is configured or the read fails.
      */
     public static Map <String,Object> getMailServerSettings()
     {
        Map <String,Object> mailServerSettings = null;
        try
        {
            JSONObject mailSettings = MailHandler.getMailSettings();            
            JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
            if(mailSettings.has("SERVER_NAME"))
            {
                mailServerSettings = new HashMap <String,Object>();
                mailServerSettings.put("mailServer", mailSettings.optString("SERVER_NAME", null));
                // PORT must hold a numeric string. A missing or non-numeric value throws here, and
                // the catch returns the partly filled map holding only mailServer.
                mailServerSettings.put("mailPort", Long.parseLong(mailSettings.optString("PORT", null)));
                // An absent or empty id becomes NONE. The id is then looked up in the
                // connection-security table, and an id missing from the table is used unchanged;
                // for example NONE with no entry stays NONE.
                String conSecurityId = mailSettings.optString("CONNECTION_SECURITY_ID", "NONE");
                conSecurityId = conSecurityId.isEmpty() ? "NONE" : conSecurityId;
                String conSecurity = connnectionSecurity.optString(conSecurityId, conSecurityId);
                // The same resolved name goes under both keys, so readers of either see identical
                // values.
                mailServerSettings.put("USE_SECURE_CONN", conSecurity);
                mailServerSettings.put("CONNECTION_SECURITY_ID", conSecurity);                
                // Authentication is judged by the presence of USER_NAME, not by whether its value
                // is empty.
                Boolean isAuth = mailSettings.has("USER_NAME");
                mailServerSettings.put("isAuthenticationRequired", isAuth);
                if(mailSettings.has("USER_NAME"))
                {
                    mailServerSettings.put("userName", mailSettings.optString("USER_NAME", null));
                    mailServerSettings.put("password", mailSettings.optString("PASSWORD", null));
                }
                else
                {
                    // Empty strings rather than nulls keep sendTestMail on its no-authentication
                    // path, which needs both values to be empty.
                    mailServerSettings.put("userName", "");
                    mailServerSettings.put("password", "");
                }
                mailServerSettings.put("fromAddress", mailSettings.optString("FROM_MAIL_ID", ""));
                mailServerSettings.put("toAddress", mailSettings.optString("ADMIN_MAIL_ID", ""));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return mailServerSettings;
    }

    /**
     * Compares the submitted settings with the current state from getNotificationSettings and acts
     * only on what changed: the downtime alarm, the license-expiry scheduler, per-type
     * notification flags and the notification scheduler. Returns sSTATUS on success or eSTATUS on
     * any failure, and steps applied before a failure stay applied.
     */
    public static JSONObject updateNotificationSettings(ResourceBundle rb,JSONObject settings)
    {
        JSONObject status=new JSONObject();
        try
        {
            JSONObject existingSettings = getNotificationSettings();
            JSONObject oldDTSettings = (JSONObject) existingSettings.get("DOWNTIME_SETTINGS");
            // Stored IS_ENABLED is text, because getNotificationSettings writes every downtime
            // column through String.valueOf. The case-insensitive compare lets a submitted boolean
            // true, which optString turns into the text true, match it.
            String oldDTAlarm = (String) oldDTSettings.get("IS_ENABLED");
            JSONObject newDTSettings = (JSONObject) settings.get("DOWNTIME_SETTINGS");
            if (!oldDTAlarm.equalsIgnoreCase(newDTSettings.optString("IS_ENABLED", null)))
            {
                updateDownTimeAlarm(newDTSettings);
            }
            JSONObject licenseSettings = (JSONObject) settings.get("LICENSE_EXPIRY_SETTINGS");
            JSONObject oldlicenseSettings = LicenseUtil.getAlertSettings();
            Boolean oldLEAlarm = (Boolean) oldlicenseSettings.get("DAYS_NOTIFICATION");
            String schedulerName = com.calvodex.ads.fw.util.CommonUtil.getProductParamValue("LICENSE_ALARM_SCHEDULER_NAME");
            // The stored flag is unboxed for the comparison, so a null stored flag throws into the
            // error path. On a change, the task input admin status becomes 3 when expiry alerts
            // are enabled and 4 otherwise, and the schedule status is set to the matching string.
            if(oldLEAlarm != licenseSettings.getBoolean("ENABLE_LICENSE_EXPIRY"))
            {
                Long schId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
                SchedulerUtil.setTaskInputAdminStatus(schedulerName,
                        licenseSettings.optString("ENABLE_LICENSE_EXPIRY",null).equalsIgnoreCase("true") ?
                                3 : 4);
                SchedulerUtil.changeStatus(schId, 
                                            licenseSettings.optString("ENABLE_LICENSE_EXPIRY",null).equalsIgnoreCase("true") ?
                                            "3" : "4");
            }
            // Alert settings are written only for non-Enterprise licenses, matching
            // getNotificationSettings, which reads them only for those licenses.
            if(!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise"))
            {
                LicenseUtil.setAlertSettings(licenseSettings);
            }
            JSONObject oldNotifyValues = existingSettings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
            // The submitted statuses may arrive as a JSON string or as an object whose text form
            // is reparsed. Every key in the old statuses must also appear here, or getBoolean
            // throws and the update reports an error.
            JSONObject updatedNotifyValues = new JSONObject(settings.optString("INSTA_NOTIFICATION_TYPES_STATUS", null));
            Iterator<String> it = oldNotifyValues.keys();
            while (it.hasNext()) {
                String notifyId = it.next();
                boolean oldNotifyValue = oldNotifyValues.getBoolean(notifyId);
                boolean updatedNotifyValue = updatedNotifyValues.getBoolean(notifyId);
                // One difference is enough to push the complete submitted map, so the loop stops
                // at the first change it finds.
                if (oldNotifyValue != updatedNotifyValue) {
                    InstaNotificationHandler.updateNotificationTypeDetails(updatedNotifyValues);
                    break;
                }
            }
            schedulerName = com.calvodex.ads.fw.util.CommonUtil.getProductParamValue("INSTA_NOTIFICATION_SCHEDULER_NAME");
            // The scheduler counts as on when its admin status is 3. The wanted state is on if
            // either the instant or the event group is on, so it is set to 4 only when both are
            // off.
            boolean oldState = (SchedulerUtil.getTaskInputAdminStatus(schedulerName) == 3) ? true : false;
            boolean currentState = Boolean.valueOf(settings.optString("INSTANT_NOTIFICATION_STATUS", null)) || Boolean.valueOf(settings.optString("EVENT_NOTIFICATION_STATUS", null));
            if (oldState != currentState){
                SchedulerUtil.setTaskInputAdminStatus(schedulerName,
                        currentState ? 3 : 4);
            }
            status.put("sSTATUS", rb.getString("erp.admin.mailServer.status_msg_mail_server_settings_successfully_updated"));
            return status;
        }
        catch(Exception ex){
                ex.printStackTrace();
                try
                {
                status.put("eSTATUS", rb.getString("erp.admin.mailServer.status_msg_error_updating_mail_server_settings"));
                }
                catch (Exception e)
                {
                        e.printStackTrace();
                }
        }
        return status;
    }

    /**
     * Builds the settings JSON shown on the admin screen and compared by
     * updateNotificationSettings. Any failure is printed, and the object is returned with only the
     * sections added so far.
     */
    public static JSONObject getNotificationSettings()
    {
        JSONObject notificationSettings = new JSONObject();
        try
            {
                    // Reads the downtime settings rows whose PRODUCT_ID equals 5 and uses only the
                    // first one.
                    Criteria cri = new Criteria(Column.getColumn("ADSDownTimeSettings", "PRODUCT_ID"),Integer.valueOf(5),QueryConstants.EQUAL);
                    DataObject dTDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSDownTimeSettings",cri);
                    Row dTRow = dTDO.getFirstRow("ADSDownTimeSettings");
                    List <String> dTcolumns = dTRow.getColumns();
                    JSONObject DTsettings = new JSONObject();
                    // Every column value is stored as text, so booleans become true or false
                    // strings and a null value becomes the text null.
                    for(String column : dTcolumns)
                    {
                            DTsettings.put(column, String.valueOf(dTRow.get(column)));
                    }
                    notificationSettings.put("DOWNTIME_SETTINGS", DTsettings);

                    JSONObject licenseSettings = new JSONObject();
                    licenseSettings.put("UI_COMPONENT", LicenseUtil.getUIComponents());
                    if(!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise"))
                    {
                          licenseSettings.put("ALERT_SETTINGS", LicenseUtil.getAlertSettings());
                    }
                    notificationSettings.put("LICENSE_EXPIRY_SETTINGS", licenseSettings);
                    // Adds the grouped event and instant entries. A later put replaces its
                    // INSTA_NOTIFICATION_TYPES_STATUS with a flat map built from the same parented
                    // types.
                    getInstaNotificationSettings(notificationSettings);
                    // Reads the scheduler named InstaNotification directly, while
                    // getInstaNotificationSettings takes the scheduler name from product
                    // parameters.
                    notificationSettings.put("ENABLE_INSTA_NOTIFICATION",(SchedulerUtil.getTaskInputAdminStatus("InstaNotification") == 3) ? true : false);
                    notificationSettings.put("SHOW_INSTA_NOTIFY_TYPES", "true".equalsIgnoreCase(CommonUtil.getSymParameter("SHOW_INSTA_NOTIFY_TYPES")));
                    JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();                    
                    JSONObject notifyStatus = new JSONObject();
                    JSONArray requiredNotifyTypes = new JSONArray();
                    // Only types with a NOTIFICATION_PARENT_NAME are exposed. Each adds its full
                    // object to the list and its IS_ENABLED flag, keyed by ID, to the status map.
                    for (int i = 0; i < allNotifyTypes.length(); i++)
                    {        
                        JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
                        if(notifyObj.has("NOTIFICATION_PARENT_NAME"))
                        {
                            notifyStatus.put(notifyObj.optString("ID",null), notifyObj.getBoolean("IS_ENABLED"));
                            requiredNotifyTypes.put(notifyObj);
                        }
                    }
                    notificationSettings.put("INSTA_NOTIFICATION_TYPES", requiredNotifyTypes);
                    notificationSettings.put("INSTA_NOTIFICATION_TYPES_STATUS", notifyStatus);
            }
            catch(Exception ex){
                    ex.printStackTrace();
            }
        return notificationSettings;
    }
    
    /**
     * Splits parented types into the Event Notification group, matched ignoring case, and every
     * other parent, recording each type's flag by ID. A group's status is true only when the
     * scheduler admin status is 3 and at least one type in the group is enabled; with the
     * scheduler at 4, both statuses are false whatever the flags say.
     */
    private static void getInstaNotificationSettings(JSONObject notificationSettings) {
        try
        {
            JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
            JSONObject instantNotifyTypes = new JSONObject();
            JSONObject eventNotifyTypes = new JSONObject();
            boolean isInstantNotifyEnabled = false;
            boolean isEventNotifyEnabled = false;
            for (int i = 0; i < allNotifyTypes.length(); i++)
            {        
                JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
                if(notifyObj.has("NOTIFICATION_PARENT_NAME"))
                {
                    if (notifyObj.optString("NOTIFICATION_PARENT_NAME", null).equalsIgnoreCase("Event Notification"))
                    {
                        if (notifyObj.getBoolean("IS_ENABLED"))
                            isEventNotifyEnabled = true;
                        eventNotifyTypes.put(notifyObj.optString("ID", null), notifyObj.getBoolean("IS_ENABLED"));
                    }
                    else
                    {
                        if (notifyObj.getBoolean("IS_ENABLED"))
                            isInstantNotifyEnabled = true;
                        instantNotifyTypes.put(notifyObj.optString("ID", null), notifyObj.getBoolean("IS_ENABLED"));
                    }
                }
            }
            String schedulerName = com.calvodex.ads.fw.util.CommonUtil.getProductParamValue("INSTA_NOTIFICATION_SCHEDULER_NAME");
            boolean isScheduleEnabled = (SchedulerUtil.getTaskInputAdminStatus(schedulerName) == 3) ? true : false;
            notificationSettings.put("EVENT_NOTIFICATION_TYPES", eventNotifyTypes);
            notificationSettings.put("INSTANT_NOTIFICATION_TYPES", instantNotifyTypes);
            notificationSettings.put("EVENT_NOTIFICATION_STATUS", (isScheduleEnabled && isEventNotifyEnabled));
            notificationSettings.put("INSTANT_NOTIFICATION_STATUS", (isScheduleEnabled && isInstantNotifyEnabled));
            // The instant map is reparsed from its text, so the merge works on a separate copy
            // rather than on the object stored under INSTANT_NOTIFICATION_TYPES.
            notificationSettings.put("INSTA_NOTIFICATION_TYPES_STATUS",
                    JSONUtil.mergeJSON(eventNotifyTypes, new JSONObject(String.valueOf(instantNotifyTypes)), false));
        }
        catch(Exception e){
                e.printStackTrace();
        }
    }

     /**
      * Saves the alarm flag through DownTimeAlarm, then sets the admin status of the
      * AutomaticDownTimeSchedule task input to 3 when enabled or 4 when disabled. A missing
      * IS_ENABLED throws before anything is saved, and when no task input row matches, only the
      * alarm setting changes.
      */
     public static void updateDownTimeAlarm(JSONObject dTAlarmSettings)
    {
        try
        {
            boolean isDTAlarmEnabled = dTAlarmSettings.optString("IS_ENABLED",null).equalsIgnoreCase("true");
            JSONObject settings = new JSONObject();
            settings.put("PRODUCT_NAME", com.calvodex.ads.fw.util.CommonUtil.getProductName());
            settings.put("IS_ENABLED", isDTAlarmEnabled);
            DownTimeAlarm.updateDownTimeSettings(settings);
            int enable = new Integer(3);
            long scheduleId = PersistenceUtil.getIDByNameForSchedule("AutomaticDownTimeSchedule");
            if(!isDTAlarmEnabled){
                    enable = new Integer(4);
            }
            Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), Long.valueOf(scheduleId), QueryConstants.EQUAL);
            DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("Task_Input", c);
            // Only the first task input row for the schedule is edited; the edit is applied to the
            // data object and then persisted by update.
            if(!obj.isEmpty()){
                    Row r = obj.getFirstRow("Task_Input");
                    r.set("ADMIN_STATUS", Integer.valueOf(enable));
                    obj.updateRow(r);
                    com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(obj);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Saves the admin screen's mail and notification inputs and refreshes the cached map. Returns
     * null on success and localized error text on failure, leaving earlier steps applied. mailPort
     * must be a Long and isLicenseExpiry non-null, or the cast or toString sends control to the
     * error path.
     */
    public static String setMailServerSettings(ResourceBundle resourceBundle , Map <String,Object> mailServerInput)
    {
        String statusMessage = null;
        try
        {
            String mailServer = (String) mailServerInput.get("mailServer");
            long mailPort = (Long)mailServerInput.get("mailPort");
            String userName = "", password = "";
            // Credentials are taken only with a non-empty user name. Otherwise both are saved as
            // empty strings, and any submitted password is dropped.
            if(mailServerInput.get("userName") != null &&
                        !mailServerInput.get("userName").equals(""))
            {
                userName = (String) mailServerInput.get("userName");
                password = (String) mailServerInput.get("password");
            }
            String fromAddress = (String) mailServerInput.get("fromAddress") ;
            String toAddress = (String) mailServerInput.get("toAddress");
            JSONObject mailSettings = new JSONObject();
            mailSettings.put("SERVER_NAME", mailServer);
            mailSettings.put("PORT", mailPort);
            mailSettings.put("USER_NAME", userName);
            mailSettings.put("PASSWORD", password);
            mailSettings.put("FROM_MAIL_ID", fromAddress);
            mailSettings.put("ADMIN_MAIL_ID", toAddress);
            JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
            // Reverse lookup that finds the id whose display name equals the submitted
            // ConnectionSecurityId, ignoring case. With no match the saved id is the empty string,
            // which getMailServerSettings reads back as NONE.
            Iterator it = connnectionSecurity.keys();
            String  connValue= "";
            while(it.hasNext())
            {
                String key = (String) it.next();
                String value = (String) connnectionSecurity.get(key);
                if(value.equalsIgnoreCase((String)mailServerInput.get("ConnectionSecurityId")))
                {
                    connValue = key;
                    break;
                }
                connValue = "";
            }
            mailSettings.put("CONNECTION_SECURITY_ID", connValue);
            MailHandler.setMailSettings(mailSettings);
            // Reads back what was just stored, so the cache holds the persisted form and not the
            // raw input.
            mailServerProperties = (HashMap)MailServerUtil.getMailServerSettings();
            CommonUtil.updateSymParameter("IS_LICENSE_EXPIRY", mailServerInput.get("isLicenseExpiry").toString());
            // ENABLE_INSTA_NOTIFICATION must be a String; true gives admin status 3 and any other
            // text gives 4.
            SchedulerUtil.setTaskInputAdminStatus("InstaNotification",
                    ((String) mailServerInput.get("ENABLE_INSTA_NOTIFICATION")).equalsIgnoreCase("true")
                            ? 3 : 4);
            InstaNotificationHandler.updateNotificationTypeDetails((JSONObject) mailServerInput.get("INSTA_NOTIFICATION_TYPES_STATUS"));
            return statusMessage;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            statusMessage = resourceBundle.getString("erp.admin.mailServer.status_msg_error_updating_mail_server_settings");
        }
        return statusMessage;
    }

    /**
     * Sends one mail through MailAction with the stored server settings and returns a resource
     * key, either sent_success or send_fail, not translated text. With null details it sends the
     * fixed test subject and message keys and sets no recipients here. The attachment file is
     * deleted only after a successful send and only when deletion was requested.
     */
    public static String sendMail(HashMap maildetails)
    {
        String status = null;
        try
        {
            JSONObject mailInfo = new JSONObject();
            JSONObject serverSettings = MailHandler.getMailSettings();
            String fileName = null;
            boolean isDeleteAttach = false;
            if(maildetails!=null)
            {
                mailInfo.put("SUBJECT", maildetails.get("subject"));
                String message = String.valueOf(maildetails.get("message"));
                // Plain-text line breaks become HTML breaks; a missing message becomes the text
                // null.
                message = message.replaceAll("\\n","<br>");                
                mailInfo.put("MESSAGE", message);
                // toAddress must be a String array. The recipients are joined with commas and no
                // spaces, so {a@x, b@y} gives a@x,b@y.
                String [] mailIds = (String[]) maildetails.get("toAddress");
                String toAddresses = "";
                for (int i = 0; i<mailIds.length; i++)
                {
                    if(i!=0)
                    {
                        toAddresses += ",";
                    }
                    toAddresses += mailIds[i] ;
                }
                fileName = (String) maildetails.get("fileName");
                // deleteAttachmentFile must be a non-null Boolean, or unboxing throws and the mail
                // is reported as failed.
                isDeleteAttach = ((Boolean)maildetails.get("deleteAttachmentFile")).booleanValue();
                mailInfo.put("TO_ADDRESSES", toAddresses);
                if(maildetails != null)
                {
                    if(maildetails.get("isAttachmentPresent") != null)
                    {
                        boolean isAttachmentPresent = ((Boolean) maildetails.get("isAttachmentPresent")).booleanValue();
                        if(isAttachmentPresent)
                        {
                            JSONArray fileArray = new JSONArray();
                            JSONObject mailProp = new JSONObject();
                            // The server-side name is whatever follows the first temp and one more
                            // character, so /data/temp/report.pdf gives report.pdf. The display
                            // name serves as both the attachment name and the client file name.
                            mailProp.put("SERVER_FILE_NAME", fileName.substring(fileName.indexOf("temp")+5));
                            mailProp.put("ATTACHMENT_TYPE", maildetails.get("attachmentType"));
                            mailProp.put("DIRECTORY_PATH", maildetails.get("directoryPath"));
                            mailProp.put("ATTACHMENT_NAME",maildetails.get("displayFileName"));
                            mailProp.put("CLIENT_FILE_NAME", maildetails.get("displayFileName"));
                            fileArray.put(mailProp);
                            mailInfo.put("FILE_NAME", fileArray);
                        }
                    }
                }
            }
            else
            {
                mailInfo.put("SUBJECT", "ads.admin.server_settings.mail_settings.test_subject");
                mailInfo.put("MESSAGE", "ads.admin.server_settings.mail_settings.test_message");
            }
            MailAction.sendMail(mailInfo,serverSettings);
            status = "ads.admin.server_settings.mail_settings.sent_success";
            if(isDeleteAttach == true)
            {
                if(fileName != null)
                {
                    ArrayList fileList = new ArrayList();
                    fileList.add(fileName);
                    FileUtil.deleteFiles(fileList);
                }
            }            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            status = "ads.admin.server_settings.mail_settings.send_fail";
        }
        return status;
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
        // Builds a JavaMail session from the passed values and does not read stored settings. With
        // a resource bundle it sends localized test text to mailServerInput's toAddress; without
        // one it sends the subject, message and recipients from mailDetails, optionally with one
        // file. On failure the error text comes from the default bundle when none was passed.
        String statusMessage = null;
        boolean deleteAttachement = false;
        String fileName = null;

        try {
            String mailServer = (String) mailServerInput.get("mailServer");
            String mailPort = "" + (Long) mailServerInput.get("mailPort");
            MailHandler.getConnectionSecurity();
            // The security mode is a display name: none, tls, or any other value, which means SSL.
            // It comes from ConnectionSecurityId, falling back to USE_SECURE_CONN as produced by
            // getMailServerSettings; if both are absent, the comparison below throws into the
            // error path.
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
            // TLS upgrades a plain connection with STARTTLS and requires that upgrade. Any other
            // non-none value opens an SSL socket on the same port, with server identity checks and
            // no plain fallback.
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
            // Authentication is on when either credential is non-empty and off when both are
            // empty. If either is null, mail.smtp.auth stays unset and no authenticator is passed.
            boolean authRequired = false;
            if ((userName != null) && (password != null)) {
                if (userName.equals("") && password.equals("")) {
                    props.put("mail.smtp.auth", "false");
                    authRequired = false;
                } else {
                    props.put("mail.smtp.auth", "true");
                    authRequired = true;
                }
            }
            // The authenticator is attached to the session only when authentication is required.
            Authenticator auth = new SMTPAuthenticator(userName, password);
            javax.mail.Session session = null;
            if (authRequired) {
                // Session.getInstance returns a new unshared session, so these properties do not
                // affect other mail code.
                session = javax.mail.Session.getInstance(props, auth);
            } else {
                session = javax.mail.Session.getInstance(props);
            }
            MimeMessage msg = new MimeMessage(session);

            String fromAddress = (String) mailServerInput.get("fromAddress");
            msg.setFrom(new InternetAddress(fromAddress));

            String msgSubject;

            String msgContent;

            if (resourceBundle != null) {
                // toAddress may hold several comma-separated addresses, parsed non-strictly.
                String toAddress = (String) mailServerInput.get("toAddress"); //No I18N
                msgSubject = resourceBundle.getString("erp.admin.mailServer.text_test_mail_from_exchange_reporter_plus"); //No I18N
                msgContent = resourceBundle.getString("erp.admin.mailServer.text_test_mail_content"); //No I18N
                msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress, false));

            } else {
                msgSubject = (String) mailDetails.get("subject");
                msgContent = (String) mailDetails.get("message");

                // Without toAddress no recipients are set, and Transport.send then has none to
                // deliver to and fails into the error path.
                if (mailDetails.get("toAddress") != null) {
                    String[] to = (String[]) mailDetails.get("toAddress");
                    List<InternetAddress> toInternetAddress = new ArrayList<InternetAddress>();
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

            // Attachment keys here are isAttachementPresent and deleteAttachementFile, unlike
            // sendMail's isAttachmentPresent and deleteAttachmentFile, so detail maps cannot be
            // shared between the two methods. When an attachment is present, deleteAttachementFile
            // must be non-null.
            if ((mailDetails != null) && (mailDetails.get("isAttachementPresent") != null) && ((Boolean) mailDetails.get("isAttachementPresent"))) {
                deleteAttachement = (Boolean) mailDetails.get("deleteAttachementFile");

                // With an attachment, the body is a plain-text part followed by the file part, so
                // HTML markup in the message is not rendered as HTML.
                MimeBodyPart msgBodyPart = new MimeBodyPart();
                msgBodyPart.setText(msgContent);
                MimeMultipart multipart = new MimeMultipart();
                multipart.addBodyPart(msgBodyPart);

                msgBodyPart = new MimeBodyPart();

                fileName = (String) mailDetails.get("fileName");
                String displayFileName = (String) mailDetails.get("displayFileName");
                // fileName is a server path that is read at send time; displayFileName is the name
                // the recipient sees.
                FileDataSource source = new FileDataSource(fileName);
                msgBodyPart.setDataHandler(new DataHandler(source));
                msgBodyPart.setFileName(displayFileName);

                multipart.addBodyPart(msgBodyPart);
                msg.setContent(multipart);
            } else {
                // Without an attachment the message is sent as UTF-8 HTML, and the setText call
                // with the html subtype decides the final content.
                msg.setContent(msgContent, "text/html");
                msg.setText(msgContent, "UTF-8", "html");
            }
            Transport.send(msg);
            // An exception from send skips this block, so the file is removed only after a
            // successful send.
            if (deleteAttachement) {
                ArrayList fileList = new ArrayList();
                fileList.add(fileName);
                FileUtil.deleteFiles(fileList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (resourceBundle == null) {
                resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            }
            statusMessage = resourceBundle.getString("erp.admin.mailServer.status_msg_error_while_sending_mail"); //No I18N
        }
        return statusMessage;
    }  //SMTPAuthenticator class is inherited from Java Authenticator class

    /**
     * Hands the stored credentials to JavaMail when the session asks for them, and returns null,
     * meaning no credentials, when either value is null.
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
