/*
 * Runs each input object of a task as an Exchange cmdlet through the native handler, using this
 * thread's session id and the proxy flag, and releases that Exchange session once the loop ends.
 */
package com.calvodex.o365.server.management.handler.powershell;

import com.calvodex.o365.server.powershell.NativeException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class ExchangeOperationHandler extends AbstractOperationHandler {
    public ExchangeOperationHandler() {
        super();
    }

    public JSONObject getTaskStatus(){
        return null;
    }

    public void run() {
        logger.log(Level.INFO, "Session is valid going to execute task");
        while (inputProvider.hasNext() && !isStopping) {
            try {
                HashMap<String, String> inputObject = inputProvider.next();
                String cmdlet = cmdletHandler.getCmdletForInput(inputObject);
                Hashtable result;
                NativeException nativeException = new NativeException();
                result = com.calvodex.o365.server.powershell.PSNativeHandler.executeExchangeCommandSyncHashTable(cmdlet, cmdletHandler.outputAttribsArray,  o365Credentials.getCreds(), sessionId.toString(), nativeException, com.calvodex.o365.server.powershell.PSNativeHandler.proxyConfigured);
                // Input values fill only the keys the result lacks, so command output wins: input
                // {Identity: a, Name: b} with result {Name: c} gives {Name: c, Identity: a}.
                for (Map.Entry<String, String> e : inputObject.entrySet()) {
                    if (!result.containsKey(e.getKey())) {
                        result.put(e.getKey(), e.getValue());
                    }
                }
                updateResult(result, nativeException);
            } catch (Exception e) {
                e.printStackTrace();
                updateErrorMessage(e);
            }
        }
        // Reached both when the queue empties and when a stop is requested, so the session is
        // released on either path.
        releaseResources();
    }

    public void releaseResources() {
        super.releaseResources();
        com.calvodex.o365.server.powershell.PSNativeHandler.releaseExchangeSession(o365Credentials, sessionId);
    }
}
