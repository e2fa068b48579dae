/*
 * Reads and writes the single-console setting for the apps pane. The parent app name comes from
 * the product parameters. When this product is the parent, single console counts as enabled
 * whatever the SINGLE_CONSOLE centralized setting holds, and saveSingleConsole writes that
 * setting.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppsPaneHandler {
	private static Logger out = Logger.getLogger("ADSLogger");

	public static String getParentApp() {
		return CommonUtil.getProductParamValue("PARENT_APP");
	}

	public static boolean isSingleConsoleEnabled() {
		if (CommonUtil.getProductName().equals(getParentApp())) {
			return true;
		}
		// Only the text "true", in any case, enables it; null or any other value gives false.
		boolean isSingleConsoleEnabled = "true"
				.equalsIgnoreCase(CommonUtil
						.getCentralizedSettings("SINGLE_CONSOLE"));
		return isSingleConsoleEnabled;
	}

	public static boolean saveSingleConsole(String isSingleConsoleEnabled) {
		boolean status = false;
		try {
			status = CommonUtil.setCentralizedSettings("SINGLE_CONSOLE",
					isSingleConsoleEnabled);
		} catch (Exception e) {
			// On failure the error is logged and false is returned.
			out.log(Level.INFO,
					"Exception in AppsPaneHandler: saveSingleConsole "
							+ e.getMessage());
		}
		return status;
	}
}
