/*
 * Handles a user's personalization settings, logo upload, password change and restore of defaults
 * as Struts dispatch methods. Each method delegates to PersonalizeHandler and replies with JSON
 * through CommonUtil.setResponseText. Every method except changePassword takes the user id from
 * AuthUtil's current credential; changePassword passes only the two passwords to the handler. An
 * uploaded logo is stored under webclient/images/uploaded, and its web path is merged into the
 * settings as LOGO_PATH before they are saved.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

public class Personalize extends DispatchAction {

    /**
     * Gets Personalized Settings of the logged-in user
     * @apiGroup Admin
     */

    public ActionForward getSettings(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject personalizeSettings = PersonalizeHandler
                .getPersonalizeSettings(userId);
            CommonUtil.setResponseText(
                response,
                personalizeSettings.toString()
            );
        }
        catch (Exception e) {
            // On failure only the stack trace is printed and the client receives an empty body.
            e.printStackTrace();
        }
        return actionmapping.findForward(null);
    }

    public ActionForward updateSettings(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        // The failure text is resolved through the resource bundle before the try, so a failure
        // inside it finds the message ready; eSTATUS here is localized text, while sSTATUS stays a
        // message key.
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        String msg = rb.getString("o365.admin.personalize.failed_to_update");
        
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject personalizeSettings = new JSONObject(
                request.getParameter("PERSONALIZE_SETTINGS")
            );
            // The form must be a DynaActionForm with UPLOADED_FILE; a null file fails at
            // getFileSize, and the whole update, settings included, is reported as failed.
            FormFile browsedFile = (FormFile) ((DynaActionForm) actionform)
                .get("UPLOADED_FILE");
            // With a zero-size upload the logo step is skipped, and the settings are saved without
            // a LOGO_PATH from this request.
            if (browsedFile.getFileSize() != 0) {
                browsedFile.getContentType();
                String serverHome = System.getProperty("user.dir");
                String directory = new String(
                    serverHome +
                    File.separator +
                    ".." +
                    File.separator +
                    "webapps" +
                    File.separator +
                    "o365" +
                    File.separator +
                    "webclient" +
                    File.separator +
                    "images" +
                    File.separator +
                    "uploaded"
                );
                String fileName = null;
                // The default admin's logo is stored under a fixed name
                if (RoleHandler.isDefaultAdmin(userId)) {
                    // Each upload by the default admin replaces this same file.
                    fileName = "PRODUCT_LOGO.png";
                }
                else {
                    // Other users get a new file per upload, e.g. user 7 at 1000 ms gets
                    // 1000_7.png; the .png suffix is fixed whatever was uploaded.
                    fileName = System.currentTimeMillis() + "_" + userId + ".png";
                }
                PersonalizeHandler.storeFile(
                    browsedFile,
                    directory,
                    fileName
                );
                // LOGO_PATH is a web path with forward slashes, separate from the file system path
                // used to store the file.
                String fileDir = "/webclient/images/uploaded/" + fileName;
                personalizeSettings.put("LOGO_PATH", fileDir);
            }
            // The file is stored before this call, so it stays on disk if saving the settings
            // fails.
            PersonalizeHandler.updateSettings(
                userId,
                personalizeSettings
            );
            status.put("sSTATUS", "o365.admin.personalize.updated_success");
        }
        catch (Exception e) {
            status.put("eSTATUS", msg);
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }

    public ActionForward changePassword(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {
            String oldPass = request.getParameter("OLD_PASSWORD");
            String newPass = request.getParameter("NEW_PASSWORD");
            // When either password is null or empty nothing is changed, and the response is an
            // empty JSON object.
            if (
                oldPass != null && !oldPass.equals("")
                && newPass != null && !newPass.equals("")
            ) {
                PersonalizeHandler.changePassword(
                    oldPass,
                    newPass
                );
                status.put(
                    "sSTATUS",
                    "o365.admin.personalize.change_pwd_success"
                );
            }
        }
        catch (Exception e) {
            
            // A too-short new password is recognised only by this text in the lower-cased
            // exception message; any other failure, including one with no message, gets the
            // generic key.
            if(e.getMessage() != null && e.getMessage().toLowerCase().contains("length of the new password is smaller")){
              status.put("eSTATUS",  "o365.admin.personalize.pwd_length_smaller");
            }else {
                status.put("eSTATUS",  "o365.admin.personalize.failed_change_pwd");
            }
               
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Restore Default Personalization Settings of the logged-in user
     * @apiGroup Admin
     */

    public ActionForward restoreDefaults(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            PersonalizeHandler.restoreDefaults(userId);
            status.put("sSTATUS", "o365.admin.personalize.restored_success");
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.admin.personalize.failed_to_restore");
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }
}
