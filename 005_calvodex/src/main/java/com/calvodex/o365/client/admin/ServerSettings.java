/*
 * Exposes server settings through three Struts dispatch methods that exchange JSON: reading the
 * current settings, saving new ones and sending a test mail. Each writes a JSON reply directly to
 * the response, with an "sSTATUS" key on success and an "eSTATUS" value on failure. Saving and
 * test mail share one error rule that replaces a generic invalid-mail message with a
 * product-specific one when the submitted mail settings include a user name.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ServerHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ServerSettings extends DispatchAction{
    public ActionForward getSettings( final ActionMapping actionmapping, final ActionForm actionform, final HttpServletRequest request, final HttpServletResponse response ) throws Exception {
        try{
            JSONObject serverSettings = ServerHandler.getSettings();
            CommonUtil.setResponseText(response, serverSettings.toString());
        }catch (Exception e){
            e.printStackTrace();
            // On failure the reply is an object whose eSTATUS holds the exception message, or
            // "null" if it has none.
            CommonUtil.setResponseText(response, new JSONObject().put("eSTATUS", String.valueOf(e.getMessage())).toString());
        }
        return actionmapping.findForward(null);
    }
    public ActionForward updateSettings( final ActionMapping actionmapping, final ActionForm actionform, final HttpServletRequest request, final HttpServletResponse response ) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject status = new JSONObject();
        JSONObject mailSettings = null;
        try{
            JSONObject serverSettings = new JSONObject(request.getParameter("SERVER_SETTINGS"));
            // Mail settings are pulled out before the save so the catch block can inspect them; if
            // this line throws, mailSettings stays null and the raw message is used.
            mailSettings = serverSettings.getJSONObject("MAIL_SETTINGS");
            ServerHandler.updateSettings(serverSettings);
            status.put("sSTATUS","o365.admin.server_settings.saved_stgs_success");
        }catch (Exception e){
            // The message is compared, ignoring case, with the localized generic invalid-mail
            // text; only then, and only when USER_NAME was sent, is the product-specific text
            // substituted.
            if(rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail").equalsIgnoreCase(e.getMessage()) && mailSettings != null && mailSettings.has("USER_NAME")){
                status.put("eSTATUS", rb.getString("o365.admin.server_settings.mail_settings_excep.invalid_mail"));
            }
            else{
                status.put("eSTATUS",String.valueOf(e.getMessage()));
            }
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }
    public ActionForward sendTestMail( final ActionMapping actionmapping, final ActionForm actionform, final HttpServletRequest request, final HttpServletResponse response ) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject status = new JSONObject();
        JSONObject mailSettings = null;
        try{
            mailSettings = new JSONObject(request.getParameter("MAIL_SETTINGS"));
            // IS_TEST_MAIL is always forced to false here, overwriting any value the client sent.
            mailSettings.put("IS_TEST_MAIL", false);
            ServerHandler.sendTestMail(mailSettings);
            status.put("sSTATUS","o365.admin.server_settings.test_mail_sent_success");
        }catch (Exception e){
            if(rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail").equalsIgnoreCase(e.getMessage()) && mailSettings != null && mailSettings.has("USER_NAME")){
                status.put("eSTATUS", rb.getString("o365.admin.server_settings.mail_settings_excep.invalid_mail"));
            }
            else{
                status.put("eSTATUS",String.valueOf(e.getMessage()));
            }
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }
}
