// Stand-in for the maker's licence library (com.adventnet.tools.prevalent.Validation): details of the installed licence,
// the same answers as Wield (no licence installed); licence files are never installed.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Validation {
    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() { return INSTANCE; }

    public String getUserType() { return Wield.getInstance().getUserType(); }
    public long getEvaluationDays() { return Wield.getInstance().getEvaluationDays(); }
    public String getEvaluationExpiryDate() { return Wield.getInstance().getEvaluationExpiryDate(); }
    public Properties getModuleProperties(String module) { return Wield.getInstance().getModuleProperties(module); }
    /** Product and company named in the licence; null without one. */
    public String getProductName() { return null; }
    public String getCompanyName() { return null; }

    /** Installs a validated licence file; as no file passes Wield.doValidation, this refuses. */
    public void copyLicenseFile(String homeDir, String licenseFile) throws Exception {
        throw new Exception("Licence file " + licenseFile + " was not validated");
    }
}
