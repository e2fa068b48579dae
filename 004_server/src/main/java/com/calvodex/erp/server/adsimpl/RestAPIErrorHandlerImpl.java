package com.calvodex.erp.server.adsimpl;

import com.calvodex.ads.fw.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.util.Properties;

import org.json.JSONObject;

/**
 * The error answer of the REST API filters (API_ERROR_HANDLER of RestAPIFilter in web.xml): the error code
 * with its message, as the framework's ADSErrorHandler gives them.
 */
public class RestAPIErrorHandlerImpl implements RestAPIErrorHandler {

    @Override
    public Properties getErrorProperties(String errorCode) {
        return getErrorProperties(errorCode, new Properties());
    }

    @Override
    public Properties getErrorProperties(String errorCode, Properties errorProps) {
        JSONObject error = ADSErrorHandler.getErrorObject(errorCode);
        for (String key : error.keySet()) {
            errorProps.setProperty(key, error.getString(key));
        }
        return errorProps;
    }
}
