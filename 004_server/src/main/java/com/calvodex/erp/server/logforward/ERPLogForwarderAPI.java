/*
 * Forwards JSON log messages to configured log-forwarder profiles on one background thread. The
 * sendMessage overloads wrap a message and its target profiles in a MessageObject and put it on an
 * unbounded queue. run is the only consumer. getInstance starts it once on a one-thread pool, and
 * it drains the queue, sending each message through the LogForwardInterface of every enabled
 * profile. The "CloudFlag" entry is stripped before sending; it decides whether the
 * "log360cloudForward" profile gets the message, in which case Name and Value are reformatted on a
 * copy first.
 */
package com.calvodex.erp.server.logforward;

import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.logforward.MessageObject;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ERPLogForwarderAPI extends LogForwarderAPI{
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * A single worker thread means queued messages are forwarded one at a time, in the order they
     * were queued.
     */
    private static final ExecutorService THREADEXECUTOR = Executors.newFixedThreadPool(1);
    private static ERPLogForwarderAPI instance = null;
    private LinkedBlockingQueue<MessageObject> messageQueue = new LinkedBlockingQueue<MessageObject>();

    /**
     * Synchronized, so only one instance is created and its run loop is submitted to the pool
     * once; every later call returns that same instance.
     */
    public static synchronized ERPLogForwarderAPI getInstance() {
        if (instance == null) {
            instance = new ERPLogForwarderAPI();
            THREADEXECUTOR.execute(instance);
        }
        return instance;
    }
    public static void ExecutorServiceShutdown()
    {
        THREADEXECUTOR.shutdown();
    }
    /**
     * If the calling thread is interrupted, the message is logged and dropped rather than queued.
     */
    public void sendMessage(JSONObject msg, List profiles)
    {
        try {
            MessageObject obj = new MessageObject(msg,profiles);
            messageQueue.put(obj);
        }
        catch (InterruptedException e) {
            logger.log(Level.INFO, "ERPLogForwarderAPI.sendMessage", (Throwable)e);
        }
    }
    public void sendMessage(JSONObject msg)
    {
        try {
            // Default profiles are resolved when the message is queued, not when it is sent.
            MessageObject obj = new MessageObject(msg,LogForwardHandler.getInstance().getDefaultProfiles());
            messageQueue.put(obj);
        }
        catch (InterruptedException e) {
            logger.log(Level.INFO, "ERPLogForwarderAPI.sendMessage", (Throwable)e);
        }
    }
    public void sendMessage(JSONObject msg, Long time)
    {
        try {
            // The time travels with the message and selects the three-argument forwarder call in
            // run.
            MessageObject obj = new MessageObject(msg,LogForwardHandler.getInstance().getDefaultProfiles(), time);
            messageQueue.put(obj);
        }
        catch (InterruptedException e) {
            logger.log(Level.INFO, "ERPLogForwarderAPI.sendMessage", (Throwable)e);
        }
    }
    public void run() {
        MessageObject obj = null;
        while (true) {
            // Emptiness is checked first so take never blocks; an empty queue leads to the 300 ms
            // sleep below instead.
            if (!this.messageQueue.isEmpty()) {
                try {
                    obj = this.messageQueue.take();
                    String key = "CloudFlag";
                    HashMap<String, String> message = obj.getMessage();
                        // The flag is read once before the profile loop because the first enabled
                        // profile removes it from the shared message map.
                        String cloud_flag = message.getOrDefault(key, null);
                    for (String profile : obj.getProfiles()) {
                        try {
                        HashMap config = LogForwardHandler.getInstance().getLogForwarderConfig(profile);
                        // Profiles with no config, or whose IS_ENABLED is not "true"
                        // (case-insensitive), are skipped; a config lacking IS_ENABLED throws here
                        // and is caught per profile.
                        if (config == null || !Boolean.parseBoolean(config.get("IS_ENABLED").toString())) continue;
                        LogForwardInterface logForwardInterface = LogForwardHandler.getInstance().getLogForwarderInstance(config);
                        // The same map is reused for every profile, so once removed the flag is
                        // never forwarded to any of them.
                        if(message.getOrDefault(key,null) != null) message.remove(key);
                        if(profile != null && profile.equalsIgnoreCase("log360cloudForward"))
                        {
                            // The cloud profile receives the message only when the flag was "TRUE"
                            // in any case; otherwise nothing is sent to that profile.
                            if(cloud_flag !=null && cloud_flag.equalsIgnoreCase("TRUE")) {
                                HashMap<String, String> cloudMessage = new HashMap<String, String>(message);
                                if(cloudMessage.containsKey("Name"))
                                {
                                    // This changes a copy, so any profiles processed after
                                    // this one get the original Name and Value.
                                    formatParams(cloudMessage);
                                }
                                boolean z = obj.getTime() == null ? logForwardInterface.sendMessage(cloudMessage, config) : logForwardInterface.sendMessage(cloudMessage, config, obj.getTime());
                            }
                        }
                        else {
                            boolean z = obj.getTime() == null ? logForwardInterface.sendMessage(message, config) : logForwardInterface.sendMessage(message, config, obj.getTime());
                        }
                        }
                        catch (Exception e) {
                            // A failure for one profile is logged and the loop moves on to the
                            // remaining profiles.
                            logger.log(Level.INFO, "ERPLogForwarderAPI.run", (Throwable)e);
                        }
                    }
                }
                catch (Exception e) {
                    logger.log(Level.INFO, "ERPLogForwarderAPI.run", (Throwable)e);
                }
                // Skips the sleep so the next queued message is taken right away.
                continue;
            }
            try {
                Thread.sleep(300L);
            }
            catch (InterruptedException e) {
                logger.log(Level.INFO, "ERPLogForwarderAPI.run", (Throwable)e);
                // Restores the interrupt status and returns, which ends the worker thread.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Replaces Name and then Value with their transformParams form. If Value is absent, its
     * toString throws after Name has already been replaced, and the exception is only printed.
     */
    public void formatParams(HashMap logForwardData){
        try{
            String parameters = logForwardData.get("Name").toString();
            if (parameters != null) {
                parameters = transformParams(parameters);
                logForwardData.put("Name", parameters);
            }
            String parametersValue = logForwardData.get("Value").toString();
            if (parametersValue != null) {
                parametersValue = transformParams(parametersValue);
                logForwardData.put("Value", parametersValue);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splits on space-comma (" ,"), escapes and trims each piece, quotes it, and prints the list
     * with ArrayList formatting. For "a ,b", if escaping leaves both pieces unchanged, the result
     * is ["a", "b"]; "a, b" has no " ," so it stays one piece.
     */
    public String transformParams(String param){
        ArrayList<String> list = new ArrayList<String>();
        for (String item : param.split(" ,")) {
            item = CommonUtil.scriptEscape(item);
            list.add("\""+item.trim()+"\"");
        }
        return String.valueOf(list);
    }

}
