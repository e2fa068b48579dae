/*
 * Bridges Java callers to native methods that run command templates with arguments. It also pools
 * up to three sessions per account for each of three services: Exchange, MSOL and AzureAD. Each
 * service keeps a map from an account's unique id to a vector of slot flags, where true means
 * free, and a session id packs account and slot as uniqueId * 1000 + slot. A caller first gets a
 * held id from a checkAndHold method, which prefers slots that prepared successfully before and
 * otherwise prepares a new one. It then passes that id to an exec method, whose finally block
 * frees the slot again. removeRunspaceForCredential and handleShutdown tear down the native
 * runspace caches for one account or for all of them.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Every member is static, so the three session maps are shared by all callers in the JVM. Each
 * map's own monitor guards the check-and-set of its slot flags.
 */
public class PSNativeHandler {

    /**
     * Packs a slot index into a session id: id = uniqueId * 1000 + slot, and id % 1000 gets the
     * slot back. For example, account 42 slot 2 gives 42002, and 42002 % 1000 = 2. Slot indexes
     * must stay below 1000 for this to round-trip.
     */
    private static final Long CONST_MULTIPLIER = 1000L;
    private static Logger LOGGER = Logger.getLogger("PSNativeHandler");
    /**
     * Exchange slot flags per account unique id, where true is a free slot and false a held one.
     * Vectors are created lazily with MAX_SESSIONS entries, and acquire and release flip flags
     * only while synchronized on this map.
     */
    private static final ConcurrentHashMap<Long, Vector<Boolean>> EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK = new ConcurrentHashMap<>();
    /**
     * MSOL slot flags per account unique id, with the same true-is-free rule and lazy creation as
     * the Exchange map.
     */
    private static final ConcurrentHashMap<Long, Vector<Boolean>> MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK = new ConcurrentHashMap<>();
    /**
     * AzureAD slot flags per account unique id, with the same true-is-free rule and lazy creation
     * as the Exchange map.
     */
    private static final ConcurrentHashMap<Long, Vector<Boolean>> AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK = new ConcurrentHashMap<>();
    /**
     * Returned instead of a session id when no slot can be used, and callers compare results
     * against it. A real id is always uniqueId * 1000 + slot.
     */
    public static final long SESSIONS_ARE_BUSY = -1l;
    /**
     * Slots per account and service, so at most three sessions per account per service are held at
     * once.
     */
    private static final int MAX_SESSIONS = 3;
    /**
     * Set once in the static initializer and passed to the Exchange and authentication native
     * calls. It keeps its default false when the system requirements check fails.
     */
    public static boolean proxyConfigured = false;

    static {

        // The native library is loaded only when the system requirements are satisfied; otherwise
        // nothing is loaded. Exceptions here are printed rather than thrown, so class
        // initialization still completes.
        try {
            if (ProductHandler.isSystemReqSatisfied()) {
                System.loadLibrary("ManageEngineO365Reports");
                proxyConfigured = ProductHandler.isProxyConfigured();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static native void executePSCommand(String psCommand, NativeException ne);

    /**
     * Runs a command that yields no value. The NativeException goes to the native side unchanged,
     * and any Java exception is printed and swallowed.
     */
    public static void execPSCommand(String psCommand, NativeException ne) {
        try {
            executePSCommand(psCommand, ne);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static native List executePSObjectCommand(String josnTemplate, String arguments[], NativeException ne);

    /**
     * Returns the list the native call builds from the template and arguments, or null when the
     * call throws.
     */
    public static List execPSCommand(String josnTemplate, String arguments[], NativeException ne) {
        List data = null;
        try {
            data = executePSObjectCommand(josnTemplate, arguments, ne);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    private static native boolean hasInternetConnection(NativeException ne);

    /**
     * Per-service native entry points take the account credentials as Properties and the session
     * id as its decimal string. The wrappers below get the Properties from getCreds() and turn
     * 42001 into "42001".
     */
    private static native void executeMSOnlineCommandAsync(String jsonTemplate, String arguments[], Properties credentials, String sessionID, NativeException ne, NativeListener nativeListener);

    private static native List executeMSOnlineCommandSyncList(String jsonTemplate, String arguments[], Properties credentials, String sessionID, NativeException ne);

    public static native Hashtable executeMSOnlineCommandSyncHashTable(String jsonTemplate, String arguments[], Properties credentials, String sessionID, NativeException ne);
    private static native void rmvMSOnlineRunSpaceCache(Properties credentials, String nameSpace, NativeException ne);
    private static native void stopMsolOperation(Properties credentials, String nameSpace, NativeException ne);

    private static native boolean prepareMsolSession(Properties credentails, String appName, NativeException ne);

    public static boolean prepareMsolSession(O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        try {
            Boolean cantuse=true;
            if (cantuse) {
                return false;
            }

            // MSOL sessions are prepared only on a 64-bit build. Any other architecture reports
            // false without recording success or failure on the credential.
            if (!CommonUtil.getBuildArchitecture().equalsIgnoreCase("64")) {
                return false;
            }
            // A deleted credential returns false and leaves the slot's success and failure records
            // untouched.
            if(credentials.isDeleted()){
                return false;
            }

            // Success is recorded per session id, which is what isSuccessfulMsolSessionBefore
            // checks. checkAndHoldMSOnline therefore reuses a slot that prepared once before
            // preparing a new one.
            if (prepareMsolSession(credentials.getCreds(), sessionId.toString(), ne)) {
                credentials.addSuccessMsolSessions(sessionId);
                return true;
            } else {
                credentials.addFailureMsolSession(sessionId);
                return false;
            }
        } catch (Exception e) {
            // An exception counts as a failed preparation for this session id, just like a false
            // return.
            credentials.addFailureMsolSession(sessionId);
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Drops the native runspace cache for one session id. Failures are printed and not propagated,
     * so removeRunspaceForCredential and handleShutdown go on to the next slot.
     */
    public static void removeMSOnlineRunSpaceCache(O365CredentialProvider.O365Credential o365Credential, Long sessionId, NativeException ne) {
        try {
            rmvMSOnlineRunSpaceCache(o365Credential.getCreds(), sessionId.toString(), ne);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Only peeks: it returns the id of the lowest free slot without marking it held. The caller
     * must still call acquireMsolSession, which fails if another thread took the slot in between.
     * Flags [false, true, true] for account 42 give 42001, and [false, false, false] give
     * SESSIONS_ARE_BUSY.
     */
    public static long getMsolSession(O365CredentialProvider.O365Credential o365Credential) {
        Vector<Boolean> sessions;
        int i;
        long uniqueId = o365Credential.getUniqueId();
        // Creating the vector under the map's lock stops two first-time callers from installing
        // different vectors for the same account.
        synchronized (MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK) {
            if (!MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.containsKey(uniqueId)) {
                MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.put(uniqueId, getEmptyVector(MAX_SESSIONS, true));

            }
        }
        // The vector is read outside the lock, so the flags seen here are a snapshot;
        // acquireMsolSession rechecks under the lock.
        sessions = MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(uniqueId);
        for (i = 0; i < sessions.size(); i++) {
            if (sessions.get(i)) {
                return uniqueId * CONST_MULTIPLIER + i;
            }
        }
        return SESSIONS_ARE_BUSY;
    }

    /**
     * Marks the slot held and returns true only if it was free. The check and the set happen under
     * the map's lock, so two threads cannot both win one slot. The slot comes from sessionId %
     * 1000. The account's vector must already exist, as getMsolSession or getAllMsolSessions
     * create it; otherwise get returns null and the call throws NullPointerException.
     */
    public static boolean acquireMsolSession(O365CredentialProvider.O365Credential o365Credential, Long sessionId) {

        int sessionIndex = (int) (sessionId % CONST_MULTIPLIER);
        synchronized (MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK) {
            Vector<Boolean> sessions = MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(o365Credential.getUniqueId());

            if (sessions.get(sessionIndex)) {
                sessions.set(sessionIndex, false);
                return true;
            }
            return false;
        }

    }

    /**
     * Marks the slot free whether or not it was held, so a second release changes nothing. If the
     * account's vector has been removed, e.g. by removeRunspaceForCredential, the call does
     * nothing.
     */
    public static void releaseMsolSession(O365CredentialProvider.O365Credential o365Credential, Long sessionId) throws IllegalStateException {

        int sessionIndex = (int) (sessionId % CONST_MULTIPLIER);
        synchronized (MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK) {
            Vector<Boolean> sessions = MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(o365Credential.getUniqueId());
            if (sessions != null) {
                sessions.set(sessionIndex, true);
                LOGGER.log(Level.INFO, "Released msol session :" + sessionId);
            }
        }
    }

    /**
     * Same as the two-argument form with creation allowed, so a new session may be prepared and
     * its NativeException thrown on failure.
     */
    public static Long checkAndHoldMSOnline(O365CredentialProvider.O365Credential credential) throws NativeException {

        return checkAndHoldMSOnline(credential, true);
    }

    /**
     * Returns a held MSOL id or SESSIONS_ARE_BUSY. A free slot that prepared successfully before
     * is taken first; otherwise the first free slot is acquired and prepared. The preparation's
     * NativeException is thrown only when no slot of the account ever succeeded and creation is
     * allowed. Every other failing path returns SESSIONS_ARE_BUSY, which the caller treats as try
     * again later.
     */
    public static Long checkAndHoldMSOnline(O365CredentialProvider.O365Credential credential, boolean isAllowedToCreate) throws NativeException {
        // Fast exit: if all three slots are held, neither reuse nor creation can succeed.
        Long session = getMsolSession(credential);
        if (session.longValue() == PSNativeHandler.SESSIONS_ARE_BUSY) {
            return PSNativeHandler.SESSIONS_ARE_BUSY;
        }
        Vector<Boolean> availableSessions = getAllMsolSessions(credential);
        boolean hasSuccessfulSessions = false;
        // Walks every slot, e.g. ids 42000, 42001 and 42002 for account 42. hasSuccessfulSessions
        // is set even for held slots, and that flag steers the decision below.
        for (int i = 0; i < availableSessions.size(); i++) {
            if (credential.isSuccessfulMsolSessionBefore(credential.getUniqueId() * CONST_MULTIPLIER + i)) {
                hasSuccessfulSessions = true;
                if (availableSessions.get(i)) {
                    // The acquire fails if another thread took the slot after its flag was read;
                    // the loop then moves on to the next slot.
                    if (acquireMsolSession(credential, credential.getUniqueId() * CONST_MULTIPLIER + i)) {
                        return credential.getUniqueId() * CONST_MULTIPLIER + i;
                    }
                }
            }
        }

        // With creation disallowed and a previously successful slot known, the caller waits for
        // that slot instead of preparing a new one.
        if (hasSuccessfulSessions && !isAllowedToCreate) {
            /* There are successful sessions opened before but all of them are busy. 
                   So wait till any of the successful session is relased and using it. */
            return PSNativeHandler.SESSIONS_ARE_BUSY;
        } else {
            //Unable to get a successful session.
            //There is only one option left now to create a new sessoin and try now
            session = getMsolSession(credential);
            // Peeks again, since slots may have been taken or freed during the loop above.
            if (session.longValue() == PSNativeHandler.SESSIONS_ARE_BUSY) {
                return PSNativeHandler.SESSIONS_ARE_BUSY;
            } else {
                // A fresh NativeException collects this preparation's error so it can be thrown to
                // the caller.
                NativeException nativeException = new NativeException();
                // If another thread grabs this slot first, the acquire fails and control reaches
                // the final SESSIONS_ARE_BUSY.
                if (acquireMsolSession(credential, session)) {
                    if (prepareMsolSession(credential, session, nativeException)) {
                        return session;
                    } else {
                        // The slot is freed before any failure is reported, so a failed
                        // preparation never leaves it held.
                        releaseMsolSession(credential, session);
                        // If a working slot exists, the error is hidden and the caller waits for
                        // that slot. Only an account with no earlier success and creation allowed
                        // sees the exception.
                        if (hasSuccessfulSessions || !isAllowedToCreate) {
                            return PSNativeHandler.SESSIONS_ARE_BUSY;
                        } else {
                            throw nativeException;
                        }
                    }
                }
            }
        }

        return PSNativeHandler.SESSIONS_ARE_BUSY;
    }

    /**
     * Runs the command on the held session and frees the slot in the finally block, so the id is
     * no longer held once this returns. The release also happens on the deleted-credential early
     * return and after an exception, which is printed and swallowed. The slot is freed when the
     * native call returns.
     */
    public static void execMSOnlineCommandAsync(String jsonTemplate, String arguments[], O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne, NativeListener nativeListener) {

        try {
            if(credentials.isDeleted()){
                return;
            }
            executeMSOnlineCommandAsync(jsonTemplate, arguments, credentials.getCreds(), sessionId.toString(), ne, nativeListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseMsolSession(credentials, sessionId);
        }

    }

    /**
     * Returns the native list, or null when the credential is deleted or the call throws. In every
     * case the finally block frees the slot.
     */
    public static List execMSOnlineCommandSyncList(String jsonTemplate, String arguments[], O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        List data = null;
        try {
            if(credentials.isDeleted()){
                return null;
            }
            data = executeMSOnlineCommandSyncList(jsonTemplate, arguments, credentials.getCreds(), sessionId.toString(), ne);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseMsolSession(credentials, sessionId);
        }

        return data;

    }

    /**
     * Hashtable form of execMSOnlineCommandSyncList, with the same null and release rules.
     */
    public static Hashtable execMSOnlineCommandSyncHashtable(String jsonTemplate, String arguments[], O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        Hashtable data = null;
        try {
            if(credentials.isDeleted()){
                return null;
            }
            data = executeMSOnlineCommandSyncHashTable(jsonTemplate, arguments, credentials.getCreds(), sessionId.toString(), ne);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseMsolSession(credentials, sessionId);
        }
        return data;

    }

    /**
     * Reports only whether some slot is free right now and holds nothing, so a following
     * checkAndHoldMSOnline can still return SESSIONS_ARE_BUSY.
     */
    public static boolean isMsolSessionAvailable(O365CredentialProvider.O365Credential credential) {
        return getMsolSession(credential) != SESSIONS_ARE_BUSY;
    }

    /**
     * Returns the vector stored in the map, creating three free slots for an account seen for the
     * first time. Flags read from it in checkAndHoldMSOnline are rechecked by acquireMsolSession
     * under the lock.
     */
    private static Vector<Boolean> getAllMsolSessions(O365CredentialProvider.O365Credential o365Credential) {

        long uniqueId = o365Credential.getUniqueId();
        synchronized (MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK) {
            if (!MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.containsKey(uniqueId)) {
                MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.put(uniqueId, getEmptyVector(MAX_SESSIONS, true));

            }
        }
        return MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(uniqueId);

    }

    /**
     * Exchange native entry points take proxyConfigured as an extra argument, unlike the MSOL and
     * AzureAD ones.
     */
    private static native void executeExchangeCommandAsync(String jsonTemplate, String arguments[], Properties credentails, String appName, NativeException ne, NativeListener nativeListener, boolean proxyConfigured);

    private static native List executeExchangeCommandSyncList(String jsonTemplate, String arguments[], Properties credentails, String appName, NativeException ne, boolean proxyConfigured);

    public static native Hashtable executeExchangeCommandSyncHashTable(String jsonTemplate, String arguments[], Properties credentails, String appName, NativeException ne, boolean proxyConfigured);

    private static native void rmvExchangeRunSpaceCache(Properties credentails, String appName, NativeException ne);

    private static native void stopExchangeOperation(Properties credentails, String appName, NativeException ne);

    private static native boolean prepareExchangeSession(Properties credentials, String sessionId, NativeException ne, boolean proxyConfigured);

    /**
     * Has no architecture check, unlike the MSOL version. A deleted credential returns false with
     * nothing recorded, while a false native result or an exception records a failure for this
     * session id.
     */
    public static boolean prepareExchangeSession(O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        try {
            if(credentials.isDeleted()){
                return false;
            }
            if (prepareExchangeSession(credentials.getCreds(), sessionId.toString(), ne, proxyConfigured)) {
                // Recorded successes are what isSuccessfulExSessionBefore reports in
                // checkAndHoldExchange, so this slot is preferred later.
                credentials.addSuccessExSessions(sessionId);
                return true;
            } else {
                credentials.addFailureExSession(sessionId);
                return false;
            }
        } catch (Exception e) {
            credentials.addFailureExSession(sessionId);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the lowest free Exchange slot's id without holding it. Account 7 with flags [true,
     * false, true] gives 7000; all false gives SESSIONS_ARE_BUSY.
     */
    public static long getExchangeSession(O365CredentialProvider.O365Credential o365Credential) {
        Vector<Boolean> sessions;
        int i;
        long uniqueId = o365Credential.getUniqueId();
        synchronized (EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK) {
            if (!EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.containsKey(uniqueId)) {
                EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.put(uniqueId, getEmptyVector(MAX_SESSIONS, true));
            }
        }
        sessions = EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.get(uniqueId);
        for (i = 0; i < sessions.size(); i++) {
            if (sessions.get(i)) {
                return uniqueId * CONST_MULTIPLIER + i;
            }
        }
        return SESSIONS_ARE_BUSY;
    }

    /**
     * Public, and it returns the map's own vector, so the flags a caller sees are the live slot
     * state rather than a snapshot taken under the lock.
     */
    public static Vector<Boolean> getAllExchangeSessions(O365CredentialProvider.O365Credential o365Credential) {
        long uniqueId = o365Credential.getUniqueId();
        synchronized (EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK) {
            if (!EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.containsKey(uniqueId)) {
                EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.put(uniqueId, getEmptyVector(MAX_SESSIONS, true));
            }
        }
        return EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.get(uniqueId);
    }

    /**
     * Check-and-set under the map's lock: it returns false when the slot is already held, and it
     * needs the account's vector to exist already.
     */
    public static boolean acquireExchangeSession(O365CredentialProvider.O365Credential o365Credential, Long sessionId) {

        int sessionIndex = (int) (sessionId % CONST_MULTIPLIER);
        synchronized (EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK) {
            Vector<Boolean> sessions = EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.get(o365Credential.getUniqueId());

            if (sessions.get(sessionIndex)) {
                sessions.set(sessionIndex, false);
                return true;
            }
            return false;
        }

    }

    /**
     * Frees the slot unconditionally, and does nothing once the account's vector has been removed.
     */
    public static void releaseExchangeSession(O365CredentialProvider.O365Credential o365Credential, Long sessionId) throws IllegalStateException {

        int sessionIndex = (int) (sessionId % CONST_MULTIPLIER);

        synchronized (EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK) {
            Vector<Boolean> sessions = EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.get(o365Credential.getUniqueId());
            if (sessions != null) {
                sessions.set(sessionIndex, true);
                LOGGER.log(Level.INFO, "Released exchange session" + sessionId);
            }
        }
    }

    /**
     * Tells only whether some slot is free at this moment; no slot is held by the call.
     */
    public static boolean isExchangeSessionAvailable(O365CredentialProvider.O365Credential credential) {
        return getExchangeSession(credential) != SESSIONS_ARE_BUSY;
    }

    /**
     * Creation is allowed, so a failed first preparation for an account throws its
     * NativeException.
     */
    public static Long checkAndHoldExchange(O365CredentialProvider.O365Credential credential) throws NativeException {
        return checkAndHoldExchange(credential, true);
    }

    /**
     * Mirrors checkAndHoldMSOnline for Exchange. Take a free slot that prepared before, else
     * acquire and prepare the first free slot. With creation allowed and no earlier success, a
     * failed preparation releases the slot and throws; after an earlier success, the same failure
     * returns SESSIONS_ARE_BUSY.
     */
    public static Long checkAndHoldExchange(O365CredentialProvider.O365Credential credential, boolean isAllowedToCreate) throws NativeException {
        Long session = getExchangeSession(credential);
        if (session.longValue() == SESSIONS_ARE_BUSY) {
            return SESSIONS_ARE_BUSY;
        } else {
            Vector<Boolean> availableSessions = getAllExchangeSessions(credential);
            boolean hasSuccessfulSessions = false;
            //Check any of the Successful exchange session from exisitng sessions
            for (int i = 0; i < availableSessions.size(); i++) {
                if (credential.isSuccessfulExSessionBefore(credential.getUniqueId() * CONST_MULTIPLIER + i)) {
                    hasSuccessfulSessions = true;
                    if (availableSessions.get(i)) {
                        // Losing this acquire to another thread just moves the loop to the next
                        // slot.
                        if (acquireExchangeSession(credential, credential.getUniqueId() * CONST_MULTIPLIER + i)) {
                            return credential.getUniqueId() * CONST_MULTIPLIER + i;
                        }
                    }
                }
            }
            // Creation is disallowed and a working slot exists but is busy, so the caller should
            // wait for it.
            if (hasSuccessfulSessions && !isAllowedToCreate) {
                /* There are successful sessions opened before but all of them are busy. 
                   So wait till any of the successful session is relased and using it. */
                return SESSIONS_ARE_BUSY;
            } else {
                //Unable to get a successful session.
                //There is only one option left now to create a new sessoin and try now
                session = getExchangeSession(credential);
                if (session.longValue() == SESSIONS_ARE_BUSY) {
                    return SESSIONS_ARE_BUSY;
                } else {
                    // Holds the error from prepareExchangeSession so it can be rethrown below.
                    NativeException nativeException = new NativeException();
                    if (acquireExchangeSession(credential, session)) {
                        if (prepareExchangeSession(credential, session, nativeException)) {
                            return session;
                        } else {
                            // Release comes first so the slot is free whichever way this method
                            // exits.
                            releaseExchangeSession(credential, session);
                            if (hasSuccessfulSessions || !isAllowedToCreate) {
                                return SESSIONS_ARE_BUSY;
                            } else {
                                throw nativeException;
                            }
                        }
                    }
                }
            }

        }

        return SESSIONS_ARE_BUSY;
    }

    /**
     * Frees the Exchange slot when the native call returns, whether the call ran, was skipped for
     * a deleted credential, or threw.
     */
    public static void execExchangeCommandAsync(String jsonTemplate, String arguments[], O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne, NativeListener nativeListener) {
        try {
            if(credentials.isDeleted()){
                return;
            }
            executeExchangeCommandAsync(jsonTemplate, arguments, credentials.getCreds(), sessionId.toString(), ne, nativeListener, proxyConfigured);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseExchangeSession(credentials, sessionId);
        }

    }

    /**
     * Returns null for a deleted credential or a thrown exception; the slot is freed in all cases.
     */
    public static List execExchangeCommandSyncList(String jsonTemplate, String arguments[], O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        List data = null;
        try {
            if(credentials.isDeleted()){
                return null;
            }
            data = executeExchangeCommandSyncList(jsonTemplate, arguments, credentials.getCreds(), sessionId.toString(), ne, proxyConfigured);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseExchangeSession(credentials, sessionId);
        }
        return data;
    }

    /**
     * Hashtable form of execExchangeCommandSyncList, with the same null and release rules.
     */
    public static Hashtable execExchangeCommandSyncHashtable(String jsonTemplate, String arguments[], O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        Hashtable data = null;
        try {
            if(credentials.isDeleted()){
                return null;
            }
            data = executeExchangeCommandSyncHashTable(jsonTemplate, arguments, credentials.getCreds(), sessionId.toString(), ne, proxyConfigured);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseExchangeSession(credentials, sessionId);
        }
        return data;
    }

    /**
     * Failures are printed, so teardown loops go on to the remaining slots.
     */
    public static void removeExchangeRunSpaceCache(O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        try {
            rmvExchangeRunSpaceCache(credentials.getCreds(), sessionId.toString(), ne);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used on held slots during teardown; exceptions are printed rather than propagated.
     */
    public static void stopExchangeOperation(O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        try {
            stopExchangeOperation(credentials.getCreds(), sessionId.toString(), ne);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false when the native call throws an Exception, and uses its own NativeException
     * rather than one from the caller.
     */
    public static boolean hasInternetConnection() {
        NativeException ne = null;
        boolean isExists = false;
        try {
            ne = new NativeException();
            isExists = hasInternetConnection(ne);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isExists;
    }

    /**
     * Used on held MSOL slots during teardown; exceptions are printed rather than propagated.
     */
    public static void stopMsolOperation(O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        try {
            stopMsolOperation(credentials.getCreds(), sessionId.toString(), ne);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static native List checkInstallRequirements(NativeException ne);

    /**
     * Returns null when the native call throws.
     */
    public static List checkInstallRequirements() {
        NativeException ne = null;
        List requirements = null;
        try {
            ne = new NativeException();
            requirements = checkInstallRequirements(ne);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return requirements;
    }

    private static native boolean authenticateO365User(Properties credentails, String appName, NativeException ne, boolean proxyConfigured, boolean forceAuthentication);

    /**
     * Builds a fresh app name from the current time in milliseconds followed by a random int, so
     * separate calls seldom share a name. For example, 1234 and 56 give "123456", and a negative
     * int adds its minus sign. The final true is the forceAuthentication flag. Any exception,
     * including one from the credential lookup by USER_NAME and PASSWORD, yields false.
     */
    public static boolean authenticateOffice365User(Properties credentials, NativeException ne) {
        boolean authenticated = false;
        try {
            O365CredentialProvider.getO365Credential(credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
            authenticated = authenticateO365User(credentials, System.currentTimeMillis() + "" + new Random().nextInt(), ne, proxyConfigured, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return authenticated;
    }

    /**
     * Decides from a failed call's error whether to go on. Errors about bad credentials, blocked
     * or denied access, or passwords that must change or have expired give false. An
     * endpoint-not-found code or the categories operationstopped, openerror and connectionerror
     * give true, and anything else gives false. All three fields are lower-cased first, so
     * matching ignores case.
     */
    public static boolean canProceedExchange(NativeException ne) {
        String category= null,fqid;String error;
        try{
            // If CATEGORY, UNMODIFIED_ERROR_MSG or ERROR_CODE is missing, getString throws
            // JSONException and the method answers true.
            category= ne.getErrorMessage().getString("CATEGORY").toLowerCase();
            error= ne.getErrorMessage().getString("UNMODIFIED_ERROR_MSG").toLowerCase();
            fqid=  ne.getErrorMessage().getString("ERROR_CODE").toLowerCase();
        }
        catch (JSONException e){
            return true;
        }
        // These message checks run before the category switch. So "The user name or password is
        // incorrect" with category ConnectionError still returns false.
        if ((error.contains("user name") || error.contains("password")) && error.contains("incorrect")) {
            return false;
        } else if (fqid.contains("0x80048821")) {
            return false;
        } else if (error.contains("unable to authenticate")) {
            return false;
        } else if (error.contains("blocked")) {
            return false;
        } else if (error.contains("password must be changed")) {
            return false;
        } else if (error.contains("credentials could not be authenticated")) {
            return false;
        } else if (( (error.contains("user name") || error.contains("password")) && error.contains("incorrect")) || fqid.contains("0x80048821")) {
            return false;
        } else if (fqid.contains("accessdenied") || error.contains("access denied") || error.contains("access is denied")) {
            return false;
        } else if (error.contains("password expired")) {
            return false;
        } else if (error.contains("logon failure") || error.contains("unknown username") || error.contains("bad password")) {
            return false;
        } else if (fqid.contains("endpointnotfoundexception")) {
            return true;
        }
        // Reached only when no message check matched. Category OpenError lower-cases to openerror
        // and returns true, while an unlisted category returns false.
        switch (category) {
            case "operationstopped":
            case "openerror":
            case "connectionerror":
                return true;
        }
        return false;
    }

    public static void checkAndInstallMSOnlineModule() {
    }

    /**
     * AzureAD native entry points have the same shape as the MSOL ones, with no proxy flag.
     */
    private static native void executeAzureADCommandAsync(String jsonTemplate, String arguments[], Properties credentials, String sessionID, NativeException ne, NativeListener nativeListener);
    private static native List executeAzureADCommandSyncList(String jsonTemplate, String arguments[], Properties credentials, String sessionID, NativeException ne);
    public static native Hashtable executeAzureADCommandSyncHashTable(String jsonTemplate, String arguments[], Properties credentials, String sessionID, NativeException ne);
    private static native void rmvAzureADRunSpaceCache(Properties credentails, String nameSpace, NativeException ne);
    private static native void stopAzureADOperation(Properties credentails, String nameSpace, NativeException ne);
    private static native boolean prepareAzureADSession(Properties credentails, String nameSpace, NativeException ne);

    public static boolean prepareAzureADSession(O365CredentialProvider.O365Credential credentials,Long sessionId,NativeException ne){
        try {
            Boolean cantUse=true;
            if(cantUse){
                return  false;
            }

            // A deleted credential returns false with no success or failure recorded.
            if(credentials.isDeleted()){
                return false;
            }
            // Success marks this id as reusable in checkAndHoldAzureAD; a false result records a
            // failure.
            if(prepareAzureADSession(credentials.getCreds(),sessionId.toString(),ne)) {
                credentials.addSuccessAzureADSessions(sessionId);
                return  true;
            }
            else{
                credentials.addFailureAzureADSession(sessionId);
                return false;
            }

        }catch (Exception e){
            // An exception is recorded as a failed preparation for this id.
            credentials.addFailureAzureADSession(sessionId);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Failures are printed so teardown can go on with other slots.
     */
    public static void removeAzureADRunSpaceCache(O365CredentialProvider.O365Credential o365Credential, Long sessionId, NativeException ne) {

        try {
            rmvAzureADRunSpaceCache(o365Credential.getCreds(), sessionId.toString(), ne);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Peeks at the lowest free AzureAD slot without holding it, creating the account's three free
     * slots on first use.
     */
    public static long getAzureADSession(O365CredentialProvider.O365Credential o365Credential){
        Vector<Boolean> sessions;
        int i;
        long uniqueId = o365Credential.getUniqueId();
        synchronized (AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK) {
            if (!AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.containsKey(uniqueId)) {
                AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.put(uniqueId, getEmptyVector(MAX_SESSIONS,true));

            }
        }
        sessions = AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(uniqueId);
        for (i = 0; i < sessions.size(); i++) {
            if (sessions.get(i)) {
                return uniqueId * CONST_MULTIPLIER + i;
            }
        }
        return SESSIONS_ARE_BUSY;
    }

    /**
     * Check-and-set under the map's lock. The account's vector must already exist, and the slot
     * comes from sessionId % 1000.
     */
    public static boolean acquireAzureADSession(O365CredentialProvider.O365Credential o365Credential, Long sessionId){
        int sessionIndex = (int) (sessionId % CONST_MULTIPLIER);

        synchronized (AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK) {
            Vector<Boolean> sessions = AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(o365Credential.getUniqueId());

            if (sessions.get(sessionIndex)) {
                sessions.set(sessionIndex, false);
                return true;
            }
            return false;
        }
    }

    /**
     * Frees the slot unconditionally; it does nothing once the account's vector is gone.
     */
    public static void releaseAzureADSession(O365CredentialProvider.O365Credential o365Credential, Long sessionId) throws IllegalStateException{
        int sessionIndex = (int) (sessionId % CONST_MULTIPLIER);

        synchronized (AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK) {
            Vector<Boolean> sessions = AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(o365Credential.getUniqueId());
            if (sessions != null) {
                sessions.set(sessionIndex, true);
                LOGGER.log(Level.INFO, "Released AzureAD session :" + sessionId);
            }
        }

    }

    /**
     * Creation is allowed, so the preparation error can be thrown.
     */
    public static Long checkAndHoldAzureAD(O365CredentialProvider.O365Credential credential) throws NativeException {
        return checkAndHoldAzureAD(credential,true);
    }

    /**
     * Same selection as checkAndHoldMSOnline. The failure branch is written as the negated
     * condition: it throws only when no slot succeeded before and creation is allowed.
     */
    public static Long checkAndHoldAzureAD(O365CredentialProvider.O365Credential credential, boolean isAllowedToCreate) throws NativeException {
        Long session = getAzureADSession(credential);
        if(session.longValue()==PSNativeHandler.SESSIONS_ARE_BUSY){
            return PSNativeHandler.SESSIONS_ARE_BUSY;
        }
        Vector<Boolean> availableSessions = getAllAzureADSessions(credential);
        boolean hasSuccessfulSessions = false;
        for(int i=0;i<availableSessions.size();i++){
            if(credential.isSuccessfulAzureADSessionBefore(credential.getUniqueId()* CONST_MULTIPLIER +i) ){
                hasSuccessfulSessions=true;
                if(availableSessions.get(i)){
                    if(acquireAzureADSession(credential,credential.getUniqueId()* CONST_MULTIPLIER +i )){
                        return credential.getUniqueId()* CONST_MULTIPLIER +i;
                    }
                }
            }
        }

        if(hasSuccessfulSessions&&!isAllowedToCreate){
        /* There are successful sessions opened before but all of them are busy.
           So wait till any of the successful session is relased and using it. */
            return PSNativeHandler.SESSIONS_ARE_BUSY;
        }
        else{
            //Unable to get a successful session.
            //There is only one option left now to create a new sessoin and try now
            session = getAzureADSession(credential);
            if(session.longValue()==PSNativeHandler.SESSIONS_ARE_BUSY){
                return PSNativeHandler.SESSIONS_ARE_BUSY;
            }
            else{
                NativeException nativeException = new NativeException();
                // If another thread won this slot first, control falls through to
                // SESSIONS_ARE_BUSY.
                if(acquireAzureADSession(credential,session)){
                    if(prepareAzureADSession(credential,session,nativeException)){
                        return  session;
                    }
                    else{
                        releaseAzureADSession(credential,session);
                        if(!hasSuccessfulSessions&&isAllowedToCreate){
                            throw nativeException;
                        }
                        else{
                            return  PSNativeHandler.SESSIONS_ARE_BUSY;
                        }
                    }
                }
            }
        }
        return  PSNativeHandler.SESSIONS_ARE_BUSY;
    }

    /**
     * Frees the AzureAD slot when the native call returns, including the deleted-credential and
     * exception paths.
     */
    public static void execAzureADCommandAsync(String jsonTemplate,String arguments[],O365CredentialProvider.O365Credential credentials,Long sessionId,NativeException ne,NativeListener nativeListener){
        try {
            if(credentials.isDeleted()){
                return;
            }
            executeAzureADCommandAsync(jsonTemplate, arguments, credentials.getCreds(), sessionId.toString(), ne, nativeListener);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            releaseAzureADSession(credentials,sessionId);
        }
    }

    /**
     * Returns null for a deleted credential or a thrown exception, and frees the slot in every
     * case.
     */
    public static List execAzureADCommandSyncList(String jsonTemplate, String arguments[], O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        List data = null;
        try {
            if(credentials.isDeleted()){
                return null;
            }
            data = executeAzureADCommandSyncList(jsonTemplate, arguments, credentials.getCreds(), sessionId.toString(), ne);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseAzureADSession(credentials, sessionId);
        }

        return data;

    }
    /**
     * Hashtable form of execAzureADCommandSyncList, with the same null and release rules.
     */
    public static Hashtable execAzureADCommandSyncHashtable(String jsonTemplate, String arguments[], O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        Hashtable data = null;
        try {
            if(credentials.isDeleted()){
                return null;
            }
            data = executeAzureADCommandSyncHashTable(jsonTemplate, arguments, credentials.getCreds(), sessionId.toString(), ne);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseAzureADSession(credentials, sessionId);
        }
        return data;

    }



    /**
     * Tells only whether some slot is free right now; nothing is held.
     */
    public static boolean isAzureADSessionAvailable(O365CredentialProvider.O365Credential credential){
        return  getAzureADSession(credential)!=SESSIONS_ARE_BUSY;
    }

    /**
     * Returns the live vector from the map, creating three free slots on first use.
     */
    private static Vector<Boolean> getAllAzureADSessions(O365CredentialProvider.O365Credential o365Credential){
        long uniqueId = o365Credential.getUniqueId();
        synchronized (AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK){
            if (!AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.containsKey(uniqueId) ) {
                AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.put(uniqueId, getEmptyVector(MAX_SESSIONS,true));

            }
        }
        return AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(uniqueId);

    }
    /**
     * Used on held AzureAD slots during teardown; exceptions are printed.
     */
    public static void stopAzureADOperation(O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne) {
        try {
            stopAzureADOperation(credentials.getCreds(), sessionId.toString(), ne);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void checkAndInstallAzureADModule() {
    }

    /**
     * Tears down every slot of one account in each service. Free slots have their runspace cache
     * removed and held slots have their operation stopped. Then the account's vector is dropped,
     * so the next lookup starts with three free slots. Each service runs under its own map lock,
     * so that service's acquire and release wait until these native calls finish.
     */
    public static void removeRunspaceForCredential(O365CredentialProvider.O365Credential o365Credential) {
        synchronized (EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK)
        {
            if(EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.containsKey(o365Credential.getUniqueId())) {
                Vector<Boolean> sessions = EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.get(o365Credential.getUniqueId());
                for (int i = 0; i < sessions.size(); i++) {
                    if (sessions.get(i)) {
                        removeExchangeRunSpaceCache(o365Credential, o365Credential.getUniqueId() * CONST_MULTIPLIER + i, new NativeException());
                    }
                    else{
                        stopExchangeOperation(o365Credential,o365Credential.getUniqueId()*CONST_MULTIPLIER+i,new NativeException());
                    }
                }
                // After removal, releaseExchangeSession for these ids does nothing until a lookup
                // creates a new vector.
                EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.remove(o365Credential.getUniqueId());
            }
        }
        synchronized (MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK)
        {
            if(MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.containsKey(o365Credential.getUniqueId())) {
                Vector<Boolean> sessions = MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(o365Credential.getUniqueId());
                for (int i = 0; i < sessions.size(); i++) {
                    if (sessions.get(i)) {
                        removeMSOnlineRunSpaceCache(o365Credential, o365Credential.getUniqueId() * CONST_MULTIPLIER + i, new NativeException());
                    }
                    else{
                        stopMsolOperation(o365Credential,o365Credential.getUniqueId()*CONST_MULTIPLIER+i,new NativeException());
                    }
                }
                // The MSOL entry is dropped the same way, so the next getMsolSession starts fresh.
                MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.remove(o365Credential.getUniqueId());
            }
        }
        synchronized (AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK)
        {
            if(AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.containsKey(o365Credential.getUniqueId())) {
                Vector<Boolean> sessions = AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.get(o365Credential.getUniqueId());
                for (int i = 0; i < sessions.size(); i++) {
                    if (sessions.get(i)) {
                        removeAzureADRunSpaceCache(o365Credential, o365Credential.getUniqueId() * CONST_MULTIPLIER + i, new NativeException());
                    }
                    else{
                        stopAzureADOperation(o365Credential,o365Credential.getUniqueId()*CONST_MULTIPLIER+i,new NativeException());
                    }
                }
                // The AzureAD entry is dropped the same way, so the next lookup starts fresh.
                AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.remove(o365Credential.getUniqueId());
            }
        }
    }

    /**
     * Builds a vector holding size copies of defaultValue; with true every slot starts free. A
     * size of 0 gives an empty vector, and every lookup on it would report SESSIONS_ARE_BUSY.
     */
    public static Vector<Boolean> getEmptyVector(int size,boolean defaultValue){

        Vector<Boolean> session = new Vector<>();
        for(int i=0;i<size;i++){
            session.add(defaultValue);
        }
        return session;
    }

    /**
     * Removes the runspace cache for every slot of every known account in all three services, held
     * or free, looking each credential up by unique id. Unlike removeRunspaceForCredential, it
     * stops no operations and leaves map entries in place. It then blocks the calling thread for
     * 3000 ms; an interrupt ends the wait early and is printed.
     */
    public static void handleShutdown(){
        LOGGER.log(Level.INFO,"Removing runspaces");
        synchronized (EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK){
            for(Map.Entry<Long,Vector<Boolean>> longVectorEntry : EXCHANGE_ACCOUNT_UNIQUE_ID_VS_SESSIONLOCK.entrySet()){
                long uniqueId = longVectorEntry.getKey();
                // Loops over slot indexes, not flags, so every slot is cleared whatever its state.
                for (int i=0;i<longVectorEntry.getValue().size();i++){
                    removeExchangeRunSpaceCache(O365CredentialProvider.getCredentialForUniqueId(uniqueId),
                            uniqueId * CONST_MULTIPLIER + i,new NativeException());

                }
            }
        }
        synchronized (MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK){
            for(Map.Entry<Long,Vector<Boolean>> longVectorEntry : MSOL_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.entrySet()){
                long uniqueId = longVectorEntry.getKey();
                for (int i=0;i<longVectorEntry.getValue().size();i++){
                    removeMSOnlineRunSpaceCache(O365CredentialProvider.getCredentialForUniqueId(uniqueId),
                            uniqueId * CONST_MULTIPLIER + i,new NativeException());

                }
            }
        }
        synchronized (AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK){
            for(Map.Entry<Long,Vector<Boolean>> longVectorEntry : AZUREAD_ACCOUNT_UNIQUEID_VS_SESSIONLOCK.entrySet()){
                long uniqueId = longVectorEntry.getKey();
                for (int i=0;i<longVectorEntry.getValue().size();i++){
                    removeAzureADRunSpaceCache(O365CredentialProvider.getCredentialForUniqueId(uniqueId),
                            uniqueId * CONST_MULTIPLIER + i,new NativeException());

                }
            }
        }
        try {
            Thread.sleep(3000);
        }
        catch (InterruptedException e){
            e.printStackTrace();
        }
    }

}
