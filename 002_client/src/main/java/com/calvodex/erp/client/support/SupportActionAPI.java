/*
 * Serves support-page requests through one shared instance whose methods take the servlet request
 * and response. The first method passes the request's resource bundle and the session to the
 * community setup, then returns the view name "support". The other methods write their result
 * straight into the response and return null: log creation is handed to SupportAction, product
 * details go from Properties to JSON text, and the log download streams a zip file named by the
 * session attribute "fileName" to admin users only.
 */
package com.calvodex.erp.client.support;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.client.ember.api.support.SupportAction;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SupportActionAPI
{
    private static Logger out = Logger.getLogger("ERPLogger");
    private volatile static SupportActionAPI instance = null;

    private SupportActionAPI()
    {

    }
    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads that both saw null from
     * each creating an object.
     */
    public static SupportActionAPI getInstance() {
        if (instance == null) {
            synchronized (SupportActionAPI.class) {
                if (instance == null)
                    instance = new SupportActionAPI();
            }
        }
        return instance;
    }

    public String unspecified(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        new CommunityUtil();
        CommunityUtil.initCommunityResourceBundle(rb, request.getSession());
        // Only this method returns a view name; the others fill the response body themselves and
        // return null.
        return "support";
    }

    public String createLog(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // autoLogCreation gets the response, so this method returns null like the other methods
        // that write their own output.
        SupportAction.getInstance().autoLogCreation(request, response);
        return null;
    }

    public String getProductDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
            Properties props = CommonUtil.getProductDetails();
            JSONObject productDetails = JSONUtil.getJSONObject(props);
            CommonUtil.setResponseText(response, productDetails.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // The trace is printed and the same exception is rethrown, so the caller still sees
            // the original failure.
            throw e;
        }
        return null;
    }

    public String getLogFile(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        OutputStream outStream = null;
        // The admin check comes before any session or file access, so a non-admin gets an
        // exception and nothing is written to the response.
        if (!UserHandler.isAdmin()) {
            out.log(Level.SEVERE, "User not authorized to access log files");
            throw new Exception("00000008");
        }
        try {
            HttpSession session = request.getSession();
            // With no stored file name, the reply is the i18n key as plain text, and the zip
            // content type is never set.
            if(session.getAttribute("fileName")==null){
                CommonUtil.setResponseText(response, "ads.common.text.error.file_not_found");
                return null;
            }
            String supportFile = (String)session.getAttribute("fileName");
            String homeDir = System.getProperty("server.dir");
            // The path uses backslash separators under server.dir, for example "C:\app" and
            // "s.zip" give "C:\app\logs\archive\s.zip".
            String zipFileName = homeDir + "\\logs\\archive\\" + supportFile;
            try (InputStream in = new BufferedInputStream(new FileInputStream(zipFileName))) {
                byte[] buffer = new byte[4096];
                int length;
                // Headers are set only after the file has opened, so a missing file fails before
                // the response is marked as a zip download.
                response.setContentType("application/zip");
                response.setHeader("Content-Disposition", "attachment; filename="+ supportFile);
                outStream = response.getOutputStream();
                // Copies at most 4096 bytes per pass until read returns -1. Try-with-resources
                // closes the file stream, but the response stream is not closed here.
                while ((length = in.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing file, is logged at INFO and rethrown wrapped, with
            // the original exception as its cause.
            out.log(Level.INFO, "Exception occurred while getting Log Files");
            throw new Exception(e);
        }
        return null;
    }
}
