/*
 * Gates a patch install in the update tool: before a service pack is applied, it checks that the
 * server is stopped, that a JVM flag from an earlier XML-change step is absent, and that the
 * installed build number from conf/product.conf lies in the one accepted range.
 * allowProductUpgrade runs these checks in that order, stopping at the first failure with a
 * warning dialog and a false result. It calls checkERPServerRunningStatus, which wraps the
 * inherited server-down test. Settings come from two property files under the update home's conf
 * directory, and the database name comes from the persistence configuration.
 */
package com.calvodex.erp.patchupdate;

import com.adventnet.persistence.DefaultPatchValidator;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Overrides the update tool's default validator so the upgrade decision adds build-range and
 * database checks.
 */
public class ERPDefaultPatchValidator extends DefaultPatchValidator {
    private Logger logger = Logger.getLogger(ERPDefaultPatchValidator.class.getName());
    /**
     * Set to a short reason text by each build-range rejection; the dialog shown alongside uses a
     * longer wording.
     */
    String errorStr = null;

    @Override
    public boolean allowProductUpgrade(Connection con, XmlData xmlData) {

        logger.log(Level.INFO, "allowProductUpgrade ERP UMPreInvoke called");

        boolean result = true;
        boolean upgrade = true;

        // The update home directory is both the base for the conf files and the path handed to the
        // server status check.
        String dirToUnzip = UpdateManagerUtil.getHomeDirectory();

        String errorMessage = "Please shutdown/stop the server before applying the patch.";

        String fileHome = null;
        Properties installProp = null;
        File installFile = null;
        Properties customProps = null;
        File customPropsFile = null;

        try {
            fileHome = dirToUnzip + File.separator + "conf";
            installProp = new Properties();
            installFile = new File(fileHome + File.separator + "product.conf");
            customProps = new Properties();
            customPropsFile = new File(fileHome + File.separator + "custom_props.properties");
            // custom_props.properties is optional; when it is absent, customProps stays empty, so
            // the MySQL override read later falls back to "false".
            if (customPropsFile.exists()) {
                try (FileInputStream customIn = new FileInputStream(customPropsFile)) {
                    customProps.load(customIn);
                }
            }

            result = checkERPServerRunningStatus(dirToUnzip);

            // A false result means either the server port is not free or the status check itself
            // threw.
            if (result == false) {
                logger.log(Level.INFO, "Product Running: Please shutdown/stop the server before applying the patch.");
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorMessage, "Update Manager Information",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // Only the presence of this system property matters, not its value; any value blocks
            // the patch.
            if (System.getProperty("DO_XML_CHANGES_DONE") != null) {
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        "Cannot apply PPM : Please close the 'Update Manager' window before applying the patch",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                return false;
            }

            if (installFile.exists()) {
                try (FileInputStream installIn = new FileInputStream(installFile)) {
                    installProp.load(installIn);
                }
            } else {
                // Without product.conf no build or database check runs, and the patch is allowed.
                return true;
            }
            String bNum = installProp.getProperty("product.build_number");
            // parseInt throws on a missing or non-numeric build number; the catch below then
            // allows the patch.
            int buildNumber = Integer.parseInt(bNum);

            // Read here but used only in the MySQL branch, which is reached for just two build
            // numbers.
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

            logger.log(Level.INFO, "Checking the build number for Migration");
            logger.log(Level.INFO, "The build number is: " + buildNumber);
            logger.log(Level.INFO, "Database Server Name:" + dbServerName);

            // After this top bound, the branches test ascending upper bounds, so each one covers
            // the builds from the previous bound up to its own. For example, build 5650 passes the
            // 5100 through 5600 tests, is caught by the 5700 branch and is asked to move to 5.7.
            // Only builds 5800 and 5801 pass every range test.
            if (buildNumber >= 5802) {
                errorStr = "You are already having the latest version.";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        "You are already having the latest version. Contact support@product.example for more details.",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                // Rejecting branches set upgrade to false rather than returning, so control falls
                // through to the final return of upgrade.
                upgrade = false;
            } else if (buildNumber < 5100) { // lesser than 5100
                errorStr = "This Service Pack can be applied only on 5.1. So first update your product to 5.1 version";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        " This Service Pack can be applied only on 5.1 or later versions. So first update your product to 5.1 version",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                upgrade = false;
            } else if (buildNumber < 5160) { // from 5100 to lesser than 5160
                errorStr = "This Service Pack can be applied only on 5.1.6. So first update your product to 5.1.6 version";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        " This Service Pack can be applied only on 5.1.6 or later versions. So first update your product to 5.1.6 version",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                upgrade = false;
            } else if (buildNumber < 5215) { // from 5160 to lesser than 5215
                errorStr = "This Service Pack can be applied only on 5.2. So first update your product to 5.2.1.5 version";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        " This Service Pack can be applied only on 5.2.1.5 or later versions. So first update your product to 5.2.1.5 version",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                upgrade = false;
            } else if (buildNumber < 5300) { // from 5215 to lesser than 5300
                errorStr = "This Service Pack can be applied only on 5.3. So first update your product to 5.3.0.0 version";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        " This Service Pack can be applied only on 5.3.0.0 or later versions. So first update your product to 5.3.0.0 version",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                upgrade = false;
            } else if (buildNumber < 5500) { // from 5300 to lesser than 5500
                errorStr = "This Service Pack can be applied only on 5.5. So first update your product to 5.5.0.0 version";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        " This Service Pack can be applied only on 5.5.0.0 or later versions. So first update your product to 5.5.0.0 version",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                upgrade = false;
            } else if (buildNumber < 5600) { // from 5500 to lesser than 5600
                errorStr = "This Service Pack can be applied only on 5.6. So first update your product to 5.6.0.0 version";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        " This Service Pack can be applied only on 5.6.0.0 or later versions. So first update your product to 5.6.0.0 version",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                upgrade = false;
            } else if (buildNumber < 5700) { // from 5600 to lesser than 5700
                errorStr = "This Service Pack can be applied only on 5.7. So first update your product to 5.7.0.0 version";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        " This Service Pack can be applied only on 5.7.0.0 or later versions. So first update your product to 5.7.0.0 version",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                upgrade = false;
            } else if (buildNumber < 5714) { // from 5700 to lesser than 5714
                errorStr = "This Service Pack can be applied only on 5.7.1.4. So first update your product to 5.7.1.4 version";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        " This Service Pack can be applied only on 5.7.1.4. So first update your product to 5.7.1.4 version",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                upgrade = false;
            } else if (buildNumber < 5800) { // from 5714 to lesser than 5800
                errorStr = "This Service Pack can be applied only on 5800 . So first update your product to 5800 version";
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        " This Service Pack can be applied only on 5800. So first update your product to 5.8.0.0 version",
                        "Update Manager Information", JOptionPane.WARNING_MESSAGE);
                upgrade = false;
            } else if (dbServerName.equalsIgnoreCase("mysql")) {
                String allowMysqlUpgrade = customProps.getProperty("ERP.ALLOW_MYSQL_UPGRADE", "false");
                if (allowMysqlUpgrade.equalsIgnoreCase("true")) {
                    return true;
                }
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        "MySQL support has been stopped for Exchange Reporter Plus from build 5700. To upgrade the product, migrate to PostgreSQL or MS SQL database first.",
                        "Product DB Information", JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        // False only when a build-range branch rejected; builds 5800 and 5801 on a database other
        // than MySQL keep the initial true.
        return upgrade;
    }

    /**
     * Returns the inherited isServerDown result, which the log describes as whether the server
     * port is free. If that call throws, the initial false is returned, and allowProductUpgrade
     * then treats the server as running and blocks the patch.
     */
    public boolean checkERPServerRunningStatus(String homePath) {
        logger.log(Level.INFO, "checkERPServerRunningStatus Enters");
        File file = null;
        boolean serverStatus = false;
        try {
            logger.log(Level.INFO, "Entering into :: checkERPServerStatus");
            // super is called explicitly so that a subclass override of isServerDown cannot change
            // this check.
            serverStatus = super.isServerDown();
            logger.log(Level.INFO, "serverStatus - Is Server Port Free: " + serverStatus);
        } catch (Exception e) {
            logger.log(Level.INFO, "checkERPServerRunningStatus Exception Enters");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "checkERPServerRunningStatus Exits");
        return serverStatus;
    }
}
