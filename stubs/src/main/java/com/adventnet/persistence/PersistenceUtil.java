// Stand-in for the maker's persistence framework (com.adventnet.persistence): small helpers.
package com.adventnet.persistence;

import java.net.ServerSocket;
import java.security.SecureRandom;

public class PersistenceUtil {
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    public static String generateRandomPassword() {
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(CHARS.charAt(r.nextInt(CHARS.length())));
        return sb.toString();
    }

    public static boolean isPortFree(int port) {
        try (ServerSocket s = new ServerSocket(port)) { return true; } catch (Exception e) { return false; }
    }
}
