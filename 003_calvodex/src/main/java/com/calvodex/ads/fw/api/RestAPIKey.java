package com.calvodex.ads.fw.api;

import java.security.SecureRandom;
import java.util.logging.Logger;

/**
 * Request token to handle continious access to server on single request/response
 * 
 *
 */
public class RestAPIKey{
    private static Logger out = Logger.getLogger("ADSLogger");
    private static RestAPIKey instance = null;
    private static String key = null;
    private static Long generatedTime = null;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Returns the instance of RestAPIKey
     * @return RestAPIKey
     */
    public static synchronized RestAPIKey getInstance(){
        if(instance == null){
        instance = new RestAPIKey();
        }
        return instance;
    }
    /**
     * Generates API Key
     */
    public static synchronized void generateKey(){
        Long cT = System.currentTimeMillis();
        key = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
        generatedTime = cT;
    }
    
    /**
     * Returns the valid key(if not expired).
     * @return String
     */
    public static synchronized String getKey(){
        Long cT = System.currentTimeMillis();
        // the key expires two minutes after it was generated
        if(key == null || (generatedTime + 120000L < cT)){
            generateKey();
        }
        return key;
    }
}
