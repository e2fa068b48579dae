/*
 * Keeps a per-thread stack of HDTAuthObject values and resolves resource bundles from the current
 * user's locale. setAuthObject clears the calling thread's stack before pushing, so the stack
 * holds at most one entry. getAuthObject returns that entry, or null when nothing was set on that
 * thread.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;


public class HDTAuthHandler {
    /**
     * Shared by all threads, but each thread sees its own list.
     */
    private static HDTAuthHandler.AuthThreadLocal authThreadLocal = new HDTAuthHandler.AuthThreadLocal();

    public HDTAuthHandler() {
    }

    /**
     * Replaces any object set earlier in the same thread rather than stacking on top of it.
     */
    public static void setAuthObject(HDTAuthObject authObject) {
        authThreadLocal.flush();
        authThreadLocal.push(authObject);
    }

    /**
     * Returns null when this thread has no object; an exception from the lookup is printed and
     * also yields null.
     */
    public static HDTAuthObject getAuthObject() throws Exception {
        HDTAuthObject authObject = null;

        try {
            authObject = authThreadLocal.peek();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return authObject;
    }

    /** The bundle in the locale of the logged-in user of this thread, or in the default locale. */
    public static ADSResourceBundle getDefaultADSResourceBundle() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? I18N.getInstance().getBundle() : getDefaultADSResourceBundle(credential.getUserId());
    }

    /** The bundle in the user's locale (the default locale when the user has none). */
    public static ADSResourceBundle getDefaultADSResourceBundle(Long userId) {
        Long localeId = I18NUtil.getLocaleId(userId);
        return I18N.getInstance().getBundle(localeId == null ? I18NUtil.getDefaultLocale() : I18NUtil.getLocale(localeId));
    }

    private static class AuthThreadLocal extends ThreadLocal<ArrayList<HDTAuthObject>> {
        private static Logger logger = Logger.getLogger(AuthThreadLocal.class.getName());

        private AuthThreadLocal() {
        }

        /**
         * Gives each thread a fresh empty list on first access, so push, peek and flush never see
         * null.
         */
        @Override
        protected ArrayList<HDTAuthObject> initialValue() {
            logger.log(Level.FINEST, "initialValue invoked");
            return new ArrayList<>();
        }

        public void push(HDTAuthObject authObject) {
            ArrayList<HDTAuthObject> authArray = (ArrayList)super.get();
            authArray.add(authObject);
        }

        /**
         * Returns the most recently pushed entry without removing it, or null when the list is
         * empty.
         */
        public HDTAuthObject peek() {
            ArrayList<HDTAuthObject> authArray = (ArrayList)super.get();
            int stackSize = authArray.size();
            logger.log(Level.FINEST, "credentialStackSize in thread local is : {0}", new Integer(stackSize));
            int lastIndex = stackSize - 1;
            HDTAuthObject authObject = null;
            if (lastIndex >= 0) {
                authObject = authArray.get(lastIndex);
            }

            return authObject;
        }

        /**
         * Empties the list but leaves it attached to the thread.
         */
        public void flush() {
            ArrayList authArray = (ArrayList)super.get();
            authArray.clear();
        }
    }
}
