/*
 * Builds the header notification list for a user as a JSON array of alerts. Each alert holds a
 * localized MESSAGE, an ACTION name, localized ACTION_TEXT and a NOTIFICATION_NAME. At most two
 * alerts are produced, with the service-installation alert placed before the mail-settings alert.
 */
package com.calvodex.o365.server.common;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.WrapperUtil;
import com.calvodex.o365.server.admin.Office365Handler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the Notification Center to get Notifications
 */
public class NotificationCenter {

	public static JSONArray getNotifications(Long userId) {
		JSONArray notifications = null;
		try {
			JSONArray noOfAccounts = Office365Handler.getAccounts(userId);
			// Returns null when the account lookup yields null or throws before this point.
			// Otherwise it returns an array, which is empty when both checks pass.
			if (noOfAccounts != null) {
				JSONObject obj = null;
				notifications = new JSONArray();
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				if (!WrapperUtil.isInstalledAsService()) {
					obj = new JSONObject();
					obj.put("MESSAGE", rb.getString("o365.header.tab_component.notification.product_not_installed_service"));
					obj.put("ACTION", "installAsService");
					obj.put("ACTION_TEXT", rb.getString("o365.header.tab_component.notification.install_now"));
					obj.put("NOTIFICATION_NAME", "SERVICE_INSTALLATION_ALERT");
					notifications.put(obj);
				}
				if (!MailHandler.isMailConfigured()) {
					obj = new JSONObject();
					obj.put("MESSAGE", rb.getString("o365.header.tab_component.notification.mail_not_configured"));
					obj.put("ACTION", "redirectToMailSettings");
					obj.put("ACTION_TEXT", rb.getString("o365.header.tab_component.notification.configure_now"));
					obj.put("NOTIFICATION_NAME", "MAIL_SETTINGS_ALERT");
					notifications.put(obj);
				}
			}
		} catch (Exception e) {
			// A failure after the array exists returns whatever alerts were already added.
			e.printStackTrace();
		}
		return notifications;
	}
}
