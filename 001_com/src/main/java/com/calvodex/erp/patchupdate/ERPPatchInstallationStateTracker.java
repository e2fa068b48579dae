/*
 * Logs each patch state the update framework reports. On PATCH_VALIDATION_FAILED it tries to load
 * conf's keystore with the configured password. A wrong-password failure is shown to the user in a
 * warning dialog, and any other error is only logged.
 */
package com.calvodex.erp.patchupdate;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.PatchInstallationState;
import com.adventnet.tools.update.installer.PatchInstallationStateTracker;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.CertificateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ERPPatchInstallationStateTracker implements PatchInstallationStateTracker {

    private Logger logger = Logger.getLogger(ERPPatchInstallationStateTracker.class.getName());

    @Override
    public void onNotify(String s, PatchInstallationState patchInstallationState) {

        logger.log(Level.INFO, "PatchInstallationState: "+patchInstallationState.name());

        if(PatchInstallationState.PATCH_VALIDATION_FAILED == patchInstallationState) {

            try {

                // A null password makes toCharArray throw, which the NullPointerException handler
                // below logs.
                String keyStorePassword = UpdateManager.getInstanceConfig().getKeyStorePassword();
                String keyStoreDir = UpdateManagerUtil.getHomeDirectory() + File.separator + "conf";
                String keyStorePath = keyStoreDir + File.separator + CertificateUtil.KEYSTORE;

                // Without a keystore file there is nothing to check and no message is shown.
                if(new File(keyStorePath).exists()) {

                    logger.log(Level.INFO, keyStorePath+" file exists");

                    char[] password = keyStorePassword.toCharArray();
                    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                    try(FileInputStream stream = new FileInputStream(new File(keyStorePath))) {
                        // The load serves only as a test of the password; the loaded keystore is
                        // discarded.
                        keystore.load(stream, password);
                    }
                }

            } catch(NullPointerException ne){
            	 logger.log(Level.SEVERE, "Null Pointer Exception occurred while verifying keystore", ne);
            }catch(Exception e) {
                // Wrong-password failures are recognised only by message text, compared
                // case-insensitively.
                if(e.getMessage() != null && e.getMessage().toLowerCase().contains("password was incorrect")) {
                    logger.log(Level.SEVERE, "An unexpected error occuured while reading calvodex.keystore file. Please check the file and proceed.", e);
                    JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),"Unable to read conf/calvodex.keystore file. Please contact support.","Update Manager Information", JOptionPane.WARNING_MESSAGE);
                } else {
                    logger.log(Level.SEVERE, "Exception occurred while verifying keystore", e);
                }
            }
        }

    }
}
