// Stand-in for the maker's licence library (com.adventnet.tools.prevalent.Wield). No licence key or licence file can be
// read or validated by this build, so it answers as an install without a licence: no user type (the program's rules
// then treat it as the free edition), no edition, no licensed modules, 0 evaluation days left ending today, and every
// licence file offered is refused.
package com.adventnet.tools.prevalent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

public class Wield {
    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() { return INSTANCE; }

    /** R (registered), T (trial) or F (free) from a licence; null without one. */
    public String getUserType() { return null; }
    /** Edition code of the licence (1 = professional); -1 without one. */
    public int getLicenseType() { return -1; }
    public String getLicenseTypeString() { return "Free"; }
    public long getEvaluationDays() { return 0; }
    /** "yyyy MM dd": today, as 0 days are left. */
    public String getEvaluationExpiryDate() { return new SimpleDateFormat("yyyy MM dd").format(new Date()); }
    /** Properties of a licensed module; null as no module is licensed. */
    public Properties getModuleProperties(String module) { return null; }

    /** Validates a licence file for the user; always false, as this build holds no licence key. */
    public boolean doValidation(String homeDir, String user, String licenseFile, boolean showDialog, boolean overwrite) {
        Logger.getLogger(Wield.class.getName()).info("Licence file " + licenseFile + " refused: this build cannot validate licences");
        return false;
    }

    /** Re-reads the installed licence; there is none. */
    public void validateInvoke(String productName) { }
}
