/*
 * Writes a random ECTag value into the persistence's extended configuration, but only when
 * conf/customer-config.xml under server.home does not exist yet. getUniqueKey builds the value.
 * The JVM exits with code 0 after either branch and with code 1 if anything throws.
 */
package com.calvodex.erp.server.postgres;

import com.adventnet.persistence.ConfigurationParser;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;

public class ECTagGenerator {
    private static final String ALPHA_NUMERIC_STRING =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Main driver method
     */
    public static void main(String[] args) {
        try {
            String defaultPath = System.getProperty("server.home")+
                    File.separator+"conf"+
                    File.separator+"customer-config.xml";
            if(new File(defaultPath).exists()){
                System.out.println("customer-config.xml already exists");
            } else{
                System.out.println("Going to set Unique ECTag");
                HashMap<String, String> confNameVsValue = new HashMap<>();
                confNameVsValue.put("ECTag",getUniqueKey());
                ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue,null,null,null);
            }
            // Printed in both branches, including when nothing was written.
            System.out.println("Unique ECTag Updated");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Unique random string generator
     */
    public static String getUniqueKey() {
        // The key is "M" followed by 15 characters, 16 in total; each index is nextDouble, which
        // lies in [0, 1), times 36, truncated, so it falls in 0..35.
        int length =15;
        StringBuilder sb = new StringBuilder();
        sb.append("M"); // Prefix string to prevent numeric value for First letter..

        while (length-- != 0) {
            int character = (int) (Math.abs(new SecureRandom().nextDouble()) * ALPHA_NUMERIC_STRING.length());
            sb.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return sb.toString();
    }
}
