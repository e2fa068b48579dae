/*
 * Starts and stops the product's background work as a service lifecycle. start launches METrack
 * usage tracking. It installs PowerShell modules only when the product is not integrated, and
 * schedules METrack's ZCScheduler when the previous upgrade failed and that build's logs are not
 * uploaded. It then installs a JVM-wide exception handler, applies license rules, and starts
 * audit, alert-mail and app-status threads. Any exception in start is printed and stops the
 * remaining steps. stop shuts down the PowerShell handler, METrack and the mailer.
 */
package com.calvodex.o365.server.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.metrack.METrackConfig;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.me.tools.zcutil.METrack;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365Service implements Service
{
    /**
     * Shared static logger used by both start and stop.
     */
    private static Logger out = Logger.getLogger("O365Logger");

    public void create(DataObject dataObject) {
    }

    public void start() {
        try {
            out.log(Level.INFO, "METrack started");
            String homeDir = ProductHandler.INSTALL_LOCATION;
            String confDir = homeDir + "\\conf";
            METrack me = new METrack(confDir, homeDir, "mickeylite", null, null, true, METrackConfig.getProxySettings(), CommonUtil.getProductName());
            final Thread metrack = new Thread(me);
            metrack.start();
            // The module checks run on their own thread, so start does not wait on them.
            if(!ProductHandler.isIntegratedProduct) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        PSNativeHandler.checkAndInstallMSOnlineModule();
                        PSNativeHandler.checkAndInstallAzureADModule();
                    }
                }).start();
            }
            String productName = CommonUtil.getProductName();
            if(RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
                JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
                // ZCScheduler is called only when the failure details carry BUILD_NO and no logs
                // are recorded as uploaded for that build number.
                if(failedDetails.has("BUILD_NO") && !BonitasUpload.isLogsUploaded(failedDetails.getLong("BUILD_NO"))) {
                    METrack.ZCScheduler(METrackConfig.getProxySettings());
                }
            }
            UncaughtExceptionImpl exceptionHandler = new UncaughtExceptionImpl();
            out.info("Setting UncaughtException Handler...");
            // The handler is process-wide, so it also covers threads started above that have no
            // handler of their own when they later throw.
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            // A license type code of "F", in any case, only runs technician management and skips
            // all expiry handling.
            if(licenseCode.equalsIgnoreCase("F")) {
                ManageLicenseHandler.manageTechnicians();
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                String productId = CommonUtil.getProductId().toString();
                // A null stored expiry is treated as no expiry recorded yet; the first branch
                // below then fills it in.
                String expiryDate = CommonUtil.getProductParamValue(Long.parseLong(productId), "LICENSE_EXPIRY_DATE");
                String licenseName = licenseDetails.getString("PRODUCT_NAME");
                if(licenseName.contains("Exchange Reporter Plus")) {
                    // The license name is stored, and the expiry is stored only when the license
                    // details include EXPIRY_DATE.
                    if(expiryDate == null){
                        CommonUtil.setProductParamValue(productId, "LICENSE_NAME", licenseName);
                        if(licenseDetails.has("EXPIRY_DATE")) {
                            expiryDate = licenseDetails.getString("EXPIRY_DATE");
                            if(expiryDate.equalsIgnoreCase("never")) {
                                // A non-expiring license is stored as one year from today
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(new Date());
                                // Field constant 1 is Calendar.YEAR, so the year advances by one
                                // while month and day stay the same.
                                calendar.add(1, 1);
                                expiryDate = sdf.format(calendar.getTime());
                            }
                            CommonUtil.setProductParamValue(productId, "LICENSE_EXPIRY_DATE", expiryDate);
                        }
                    } else {
                        // The stored value must match the "MMM dd, yyyy" pattern; a ParseException
                        // lands in the catch and skips every thread started below.
                        Date newExpiryDate = sdf.parse(expiryDate);
                        Date today = new Date();
                        // The parsed date is midnight at the start of the expiry day, so services
                        // are disabled from the first moment of that day onward.
                        if(today.after(newExpiryDate)) {
                            CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", "false");
                        } else {
                            CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", "true");
                        }
                    }
                }
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AuditHandler.enableAuditByDefault(false);
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    new AlertMailer().start();
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Proxy system properties are set first so the app status check runs with them
                    // in place.
                    ProductHandler.setProxySystemProperties(null);
                    MSRestAPIHandler.checkAndUpdateAppStatus();
                }
            }).start();
        }catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Shutdown runs unconditionally, even if start failed partway.
     */
    public void stop() {
        out.log(Level.INFO, "METrack stopped");
        PSNativeHandler.handleShutdown();
        METrack.shutdown(METrackConfig.getProxySettings());
        AlertMailer.stopMailer();
    }

    public void destroy() {
    }
}
