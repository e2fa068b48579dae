/*
 * Switches METrack usage tracking on and off and supplies its proxy settings. Enabling and
 * disabling change the scheduler entry named METrack first and then METrack's own switch. If the
 * scheduler call throws, the library switch is left unchanged and the error is only logged at
 * INFO.
 */
package com.calvodex.o365.server.metrack;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.me.tools.zcutil.METrack;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class METrackConfig {

  private static Logger out = Logger.getLogger("O365Logger");

  private static final String METRACK_SCHEDULER = "METrack";

  public static void disableScheduler() {
    try {
      SchedulerUtil.disableScheduler(METRACK_SCHEDULER);
      METrack.disable();
    } catch (Exception ex) {
      out.log(Level.INFO, ex.getMessage());
    }
  }

  public static void enableScheduler() {
    try {
      SchedulerUtil.enableScheduler(METRACK_SCHEDULER);
      METrack.enable();
    } catch (Exception ex) {
        out.log(Level.INFO, ex.getMessage());
    }
  }

  /**
   * Reflects the scheduler entry only, not the library switch, and any error counts as disabled.
   */
  public static Boolean isEnabled() {
    try {
        return SchedulerUtil.isEnabled(METRACK_SCHEDULER);
    } catch(Exception e) {
        e.printStackTrace();
        return false;
    }
  }

  /**
   * Returns null when no proxy is configured. A missing field makes JSONObject.get throw, and the
   * partly filled Properties is then returned after logging.
   */
  public static Properties getProxySettings() {
    JSONObject proxy = ProxyHandler.getProxySettings();
    Properties proxySettings = null;
    try {
      if (proxy != null) {
        proxySettings = new Properties();
        proxySettings.put("host", proxy.get("SERVER_NAME"));
        proxySettings.put("port", proxy.get("PORT"));
        proxySettings.put("username", proxy.get("USER_NAME"));
        proxySettings.put("password", proxy.get("PASSWORD"));
      } 
    } catch (Exception e) {
      out.log(Level.INFO, e.getMessage());
    }
    return proxySettings;
  }
}
