package com.calvodex.o365.server.notificationtemplates;

import com.calvodex.o365.server.authentication.account.RoleHandler;

/**
 * Who may change or read notification templates. Templates are product-wide settings, so the
 * default admin and Super Admins manage them; reading is open to the same users.
 */
public class NotificationTemplateHandler {

	public static boolean isPermissionAllowed(Long templateId, Long userId) {
		return isPermissionAllowed(templateId, userId, false);
	}

	/**
	 * @param readOnly true when the template is only read
	 */
	public static boolean isPermissionAllowed(Long templateId, Long userId, boolean readOnly) {
		return userId != null && RoleHandler.isSuperAdmin(userId);
	}

	/**
	 * True only when every template of ids is allowed.
	 */
	public static boolean isPermissionAllowed(Long[] templateIds, Long userId, boolean readOnly) {
		if (templateIds == null) {
			return false;
		}
		for (Long templateId : templateIds) {
			if (!isPermissionAllowed(templateId, userId, readOnly)) {
				return false;
			}
		}
		return true;
	}
}
