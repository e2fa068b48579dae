/*
 * Loads the native management library and declares its entry points for MSOnline and Exchange
 * commands and runspace caches. It also tracks up to three Exchange and three MSOnline session
 * slots per account as boolean arrays, where true means free. For each task execution it also
 * tracks the slot indexes already tried. A caller picks a slot with getExchangeSession or
 * getMsolSession, claims it with the matching acquireLock method, and later frees it with
 * releaseLock. The execution's tried set is then dropped with releaseExchangeSessionData or
 * releaseMsolSessionData.
 */
package com.calvodex.o365.server.management.handler.powershell;

import com.calvodex.o365.client.management.TasksAction;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.powershell.NativeException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class PSNativeHandler {
    public static final int MAX_EXCHANGE_OPS_PER_ACCOUNT = 3;
    public static final int MAX_MSOL_OPS_PER_ACCOUNT = 3;

    /**
     * These are the negative results of the get-session methods. Valid session ids are 1-based, so
     * id 1 maps to array index 0.
     */
    public static final long SESSION_NOT_AVAILABLE   = -1L;
    public static final long TRIED_IN_ALL_SESSIONS = -2L;

    public static final ConcurrentHashMap<Long, boolean[]> ACCOUNT_VS_EXCHANGE_STATUS = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Long, boolean[]> ACCOUNT_VS_MSOL_STATUS = new ConcurrentHashMap<>();

    /**
     * Tried sets hold 0-based slot indexes, that is, the session id minus one.
     */
    public static final ConcurrentHashMap<Long, Set<Long>> TASK_EXECUTIONID_VS_TRIED_EXCHANGESESSIONS = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Long, Set<Long>> TASK_EXECUTIONID_VS_TRIED_MSOLSESSIONS = new ConcurrentHashMap<>();

   

    public static boolean proxyConfigured;
    static {
        // A failed load is only printed, so the class still loads, and calling a native method
        // then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("ManageEngineO365Management");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    static {
        // Runs after the first static block, since static initializers run in source order.
        // proxyConfigured stays false unless the system requirements are met and the proxy check
        // succeeds.
        proxyConfigured = false;
        try {
            if (ProductHandler.isSystemReqSatisfied()) {
                System.loadLibrary("ManageEngineO365Management");
                proxyConfigured = ProductHandler.isProxyConfigured();
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public static native Hashtable executeMsolCmd(String cmdlet, String[] outputAttribs, Properties creds, NativeException exception);

    public static native Hashtable executeExchangeCmd(String cmdlet, String[] outputAttribs, Properties creds, NativeException exception, boolean proxy);

    public static native boolean prepareExchangeSession(Properties creds, NativeException exception, boolean proxy);

    public static native boolean prepareMsolSession(Properties creds, NativeException exception);

    public static native void removeMsolRunspaceCache(Properties creds, NativeException exception);

    public static native void removeExchangeRunspaceCache(Properties creds, NativeException exception, boolean proxy);

    /**
     * The first call for an account creates its slot array with every slot free and returns
     * session 1, without marking that slot busy or tried. Later calls return the lowest free slot
     * this execution has not yet tried; e.g. status [false, true, true] with tried {1} returns 3.
     */
    public static long getExchangeSession(Long o365AccountId, Long taskExecutionId) {
        if(!TASK_EXECUTIONID_VS_TRIED_EXCHANGESESSIONS.containsKey(taskExecutionId)){
            TASK_EXECUTIONID_VS_TRIED_EXCHANGESESSIONS.put(taskExecutionId, new HashSet<Long>());
        }
        Set<Long> triedSessions  = TASK_EXECUTIONID_VS_TRIED_EXCHANGESESSIONS.get(taskExecutionId);

        if (!ACCOUNT_VS_EXCHANGE_STATUS.containsKey(o365AccountId)) {
            boolean[] status = new boolean[MAX_EXCHANGE_OPS_PER_ACCOUNT];
            Arrays.fill(status, true);
            ACCOUNT_VS_EXCHANGE_STATUS.put(o365AccountId, status);
            return 1L;
        }

        boolean[] statusMap = ACCOUNT_VS_EXCHANGE_STATUS.get(o365AccountId);
        for (int i = 0 ; i < statusMap.length ; i++) {
            if (statusMap[i] && (!triedSessions.contains((long) i)))
            {
                return i + 1L;
            }
        }
        // With three slots and all three indexes tried, this reports TRIED_IN_ALL_SESSIONS. If
        // untried slots remain but all are busy, the caller gets SESSION_NOT_AVAILABLE.
        if (statusMap.length == triedSessions.size()){
            return TRIED_IN_ALL_SESSIONS;
        }
        return SESSION_NOT_AVAILABLE;
    }

    /**
     * Uses the same selection as getExchangeSession, applied to the MSOnline slot table and tried
     * sets.
     */
    public static long getMsolSession(Long o365AccountId, Long taskExecutionId) {
        if(!TASK_EXECUTIONID_VS_TRIED_MSOLSESSIONS.containsKey(taskExecutionId)){
            TASK_EXECUTIONID_VS_TRIED_MSOLSESSIONS.put(taskExecutionId, new HashSet<Long>());
        }
        Set<Long> triedSessions  = TASK_EXECUTIONID_VS_TRIED_MSOLSESSIONS.get(taskExecutionId);

        if (!ACCOUNT_VS_MSOL_STATUS.containsKey(o365AccountId)) {
            boolean[] status = new boolean[MAX_MSOL_OPS_PER_ACCOUNT];
            Arrays.fill(status, true);
            ACCOUNT_VS_MSOL_STATUS.put(o365AccountId, status);
            return 1L;
        }
        boolean[] statusMap = ACCOUNT_VS_MSOL_STATUS.get(o365AccountId);
        for (int i = 0 ; i < statusMap.length ; i++) {
            if (statusMap[i] && (!triedSessions.contains((long) i)))
            {
                return i + 1L;
            }
        }
        if (statusMap.length == triedSessions.size()){
            return TRIED_IN_ALL_SESSIONS;
        }
        return SESSION_NOT_AVAILABLE;
    }

    /**
     * Records the slot as tried before checking it, so a failed claim still counts toward
     * TRIED_IN_ALL_SESSIONS. The account must already have a slot array and the execution a tried
     * set, both created by getExchangeSession; otherwise this throws NullPointerException.
     */
    public static boolean acquireLockExchangeSession(Long o365AccountId, Long sessionID, Long taskExecutionId) {
        boolean[] status = ACCOUNT_VS_EXCHANGE_STATUS.get(o365AccountId);
        TasksAction.logger.log(Level.INFO, TASK_EXECUTIONID_VS_TRIED_EXCHANGESESSIONS.toString());
        TASK_EXECUTIONID_VS_TRIED_EXCHANGESESSIONS.get(taskExecutionId).add(sessionID-1);
        if (status[(int) sessionID.intValue() - 1]) {
            status[(int) sessionID.intValue() - 1] = false;
            return true;
        } else return false;
    }

    /**
     * Unlike the Exchange version, a claim here adds nothing to any execution's tried set.
     */
    public static boolean acquireLockMsolSession(Long o365AccountId, Long sessionID) {
        boolean[] status = ACCOUNT_VS_MSOL_STATUS.get(o365AccountId);
        if (status[(int) sessionID.intValue() - 1]) {
            status[(int) sessionID.intValue()-1] = false;
            return true;
        } else return false;
    }

    /**
     * Marks the slot free again. The assert runs only when assertions are enabled, and an id
     * outside 1 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static void releaseLockExchangeSession(Long o365AccountId, Long sessionID) {
        assert sessionID != -1 : "Invalid Session";
        boolean[] status = ACCOUNT_VS_EXCHANGE_STATUS.get(o365AccountId);
        status[(int) sessionID.intValue() - 1] = true;
    }

    public static void releaseLockMsolSession(Long o365AccountId, Long sessionID) {
        assert sessionID != -1: "Invalid Session";
        boolean[] status = ACCOUNT_VS_MSOL_STATUS.get(o365AccountId);
        status[(int) sessionID.intValue() - 1] = true;
    }

    public static void releaseExchangeSessionData(Long taskExecutionId){
        TASK_EXECUTIONID_VS_TRIED_EXCHANGESESSIONS.remove(taskExecutionId);
    }

    public static void releaseMsolSessionData(Long taskExecutionId){
        TASK_EXECUTIONID_VS_TRIED_MSOLSESSIONS.remove(taskExecutionId);
    }

}
