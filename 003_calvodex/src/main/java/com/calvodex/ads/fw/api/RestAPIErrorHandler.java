package com.calvodex.ads.fw.api;

import java.util.Properties;

/**
 * Interface implementated to give the error status if given to customer code and when internal error occured.
 *  
 */
public interface RestAPIErrorHandler {
    /**
     * To get the error status from customer code
     * @param errorCode Error Code
     * @return Properties Contains the status of error occured.
     */    
    public Properties getErrorProperties(String errorCode);
    /**
     * To get the status and set necessary values to the error prop if internal error occured.
     * @param errorCode Error Code
     * @param errorProps Error Properties
     * @return Properties Contains the status of error occured.
     */    
    public Properties getErrorProperties(String errorCode,Properties errorProps);
}
