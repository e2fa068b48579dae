// Stand-in for the maker's community client (com.zoho.za.communityclient.util.CommunityUtil): keeps the user's resource
// bundle in the session for the support-community pages.
package com.zoho.za.communityclient.util;

import java.util.ResourceBundle;
import javax.servlet.http.HttpSession;

public class CommunityUtil {
    public static void initCommunityResourceBundle(ResourceBundle bundle, HttpSession session) {
        session.setAttribute("COMMUNITY_RESOURCE_BUNDLE", bundle);
    }
}
