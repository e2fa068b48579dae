// Stand-in for the maker's framework (com.calvodex.ads.fw.ssl.SSLImpl, built by ADSObjectBuilder.getSSLImpl): keystore
// password handling on server.home/conf/server.xml. The encrypted password (AuthUtil.encryptString) is the product
// parameter KEYSTORE_PASSWORD; KEYSTORE_ENCRYPTION_ENABLED says whether server.xml holds the placeholder.
package com.calvodex.ads.fw.ssl;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSLImpl implements SSLInterface {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static final String MACRO = "${keystore.password}";
    private String keystoreFile, keystorePass, keystoreType;

    private static File serverXml() { return new File(System.getProperty("server.home", "."), "conf/server.xml"); }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String read() throws Exception { return new String(Files.readAllBytes(serverXml().toPath()), StandardCharsets.UTF_8); }

    private static void writePass(String value) throws Exception {
        String xml = read().replaceAll("\\bkeystorePass=\"[^\"]*\"", Matcher.quoteReplacement("keystorePass=\"" + value + "\""));
        Files.write(serverXml().toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void param(String name, String value) {
        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), name, value);
    }

    public void initalize(String file, String pass, String type, String alias) {
        String xml = "";
        try { xml = read(); } catch (Exception e) { LOGGER.log(Level.INFO, "Cannot read " + serverXml(), e); }
        keystoreFile = file != null ? file : attr(xml, "keystoreFile");
        keystoreType = type != null ? type : attr(xml, "keystoreType") != null ? attr(xml, "keystoreType") : "JKS";
        keystorePass = pass;
    }

    public boolean verifyKeystorePass() {
        if (keystoreFile == null || keystorePass == null) return false;
        File f = new File(keystoreFile);
        if (!f.isAbsolute()) f = new File(System.getProperty("server.home", "."), keystoreFile);
        try (InputStream in = new FileInputStream(f)) {
            KeyStore.getInstance(keystoreType).load(in, keystorePass.toCharArray());
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Keystore " + f + " does not open with the given password: " + e.getMessage());
            return false;
        }
    }

    public boolean isKeystoreEncryptionEnabled() { return "true".equals(CommonUtil.getProductParamValue("KEYSTORE_ENCRYPTION_ENABLED")); }

    public void setKeystoreEncryptionStatus(boolean enabled) { param("KEYSTORE_ENCRYPTION_ENABLED", String.valueOf(enabled)); }

    public void setKeystoreMacro() {
        try { writePass(MACRO); } catch (Exception e) { LOGGER.log(Level.INFO, "Cannot update " + serverXml(), e); }
    }

    public boolean removeKeystoreMacro() {
        try {
            String enc = CommonUtil.getProductParamValue("KEYSTORE_PASSWORD");
            if (enc == null) return false;
            writePass(AuthUtil.decryptString(enc));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot update " + serverXml(), e);
            return false;
        }
    }

    public void setEncryptedKeystorePass() {
        try { param("KEYSTORE_PASSWORD", AuthUtil.encryptString(keystorePass)); } catch (Exception e) { LOGGER.log(Level.INFO, "Keystore password not stored", e); }
    }
}
