/*
 * Handles one admin request to integrate with another product, or to remove that integration, and
 * then returns the product's current integration settings. The queryParams JSON carries
 * productName plus either INTEGRATE_NOW with PROTOCOL, HOST and PORT, or REMOVE; with neither flag
 * the settings are only read. After saving, a connection test against the stored settings decides
 * whether the integration is kept or rolled back. Status texts come from the request's resource
 * bundle and are attached as STATUS_MESSAGE.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class JumpToSettings {
    private static volatile JumpToSettings instance = null;
    private static Logger logger = Logger.getLogger("ERPLogger");

    private JumpToSettings() {}

    /**
     * Lazy single instance using double-checked locking on the volatile field.
     */
    public static JumpToSettings getInstance() {
        if (instance == null) {
            synchronized (JumpToSettings.class) {
                if (instance == null) {
                    instance = new JumpToSettings();
                }
            }
        }
        return instance;
    }

    /**
     * A reply is always sent. Any exception outside the inner try leaves productDetails as the
     * empty object created here, so the client receives "{}".
     */
    public void manageProductSettings(HttpServletRequest request, HttpServletResponse response) {
        JSONObject productDetails = new JSONObject();
        String statusMsg = null;
        try
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            String productName  = reqParams.getString("productName");
            if ( reqParams.has("INTEGRATE_NOW") ) {
                JSONObject productSettings = new JSONObject();
                JSONObject settings = new JSONObject();
                productSettings.put("PROTOCOL", reqParams.getString("PROTOCOL"));
                productSettings.put("HOST", reqParams.getString("HOST"));
                // PORT is sent as a string; a non-numeric value throws NumberFormatException
                // outside the inner try, so nothing is saved and the reply is "{}".
                productSettings.put("PORT", Integer.valueOf(reqParams.getString("PORT")));
                try
                {
                    integrateNow(productName, productSettings);
                    // Reads the settings back from storage so the test uses what was actually
                    // saved, including the PRODUCT_ID added by integrateNow.
                    settings = getProductSettings(productName);
                    if ( JumpToHandler.testConnection(settings, true) ) {
                        statusMsg = rb.getString("erp.admin.omp_integration.successfully_integrated");
                    }
                    else {
                        // A failed test removes the saved settings again, so an unreachable
                        // product is not left marked as integrated.
                        removeIntegration(productName);
                        statusMsg = rb.getString("erp.admin.omp_product_not_running");
                    }
                }
                catch ( Exception e ) {
                    removeIntegration(productName);
                    if (e.getMessage() != null) {
                        // The exception message is expected to be JSON whose STATUS_MESSAGE is a
                        // bundle key. integrateNow's own throw has no message, leaving statusMsg
                        // null. A non-JSON message makes this constructor throw into the outer
                        // catch, and the reply becomes "{}".
                        statusMsg = rb.getString(new JSONObject(e.getMessage()).getString("STATUS_MESSAGE"));
                    }
                    e.printStackTrace();
                }
            }
            else if (reqParams.has("REMOVE")){
                removeIntegration(productName);
                statusMsg = rb.getString("erp.admin.omp_integration.successfully_removed");
            }
            productDetails = getProductSettings(productName);
            // With no integrated entry the settings are null, so an empty object is used so that
            // STATUS_MESSAGE can still be attached.
            if(productDetails == null){
                productDetails = new JSONObject();
            }
            if(statusMsg != null){
            productDetails.put("STATUS_MESSAGE",statusMsg);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, productDetails.toString());
    }
    /**
     * Nothing is saved when productName has no product id. That case and errors are thrown, so
     * the caller skips the connection test.
     */
    private static void integrateNow(String productName, JSONObject productSettings) throws Exception{
        try{
            // A null productName skips the lookup and is treated like an unknown product.
            Long productId=productName != null ? CommonUtil.getProductId(productName) : null;
            if(productId != null){
                productSettings.put("PRODUCT_ID",productId);
                productSettings.put("INTEGRATED_PRODUCT_NAME",CommonUtil.getProductName());
                JumpToHandler.updateSettings(productSettings);
            }
            else {
                throw new Exception();
            }
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }




    /**
     * Returns the first entry that has an IS_INTEGRATED key, whatever its value, in the key order
     * JSONObject yields. It returns null when no entry has the key or when any error occurs.
     */
    private static JSONObject getProductSettings(String productName){
        try{
            JSONObject integratedProducts = JumpToHandler.getProductSettings(productName);
            Iterator it = integratedProducts.keys();
            while(it.hasNext()){
                String key=(String)it.next();
                JSONObject settings=integratedProducts.getJSONObject(key);
                if(settings.has("IS_INTEGRATED") ){
                    return settings;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Errors are printed and swallowed despite the throws clause, so callers cannot tell whether
     * removal failed.
     */
    private static void removeIntegration(String productName) throws Exception{
        try{
            JumpToHandler.removeSettings(productName);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
