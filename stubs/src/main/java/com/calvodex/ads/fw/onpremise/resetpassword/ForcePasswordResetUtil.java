// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil): mails the
// administrator while the default administrator account keeps its default password.
package com.calvodex.ads.fw.onpremise.resetpassword;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ForcePasswordResetUtil {
    public static void sendPasswordChangeMailAlert() {
        try {
            if (ForcePasswordResetHandler.isDefaultAdminPasswordChanged() || !MailHandler.isMailConfigured()) return;
            JSONObject mail = new JSONObject();
            mail.put("SUBJECT", CommonUtil.getProductName() + ": change the default administrator password");
            mail.put("MESSAGE", "The default administrator account of " + CommonUtil.getProductName()
                    + " still uses its default password. Log in and change it to keep the product secure.");
            MailAction.sendMail(mail);
        } catch (Exception e) {
            Logger.getLogger("ADSLogger").log(Level.INFO, "Password change alert not sent", e);
        }
    }
}
