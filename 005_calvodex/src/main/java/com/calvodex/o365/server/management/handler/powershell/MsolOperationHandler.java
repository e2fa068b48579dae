/*
 * Follows the same per-object loop as the Exchange handler but runs MSOnline commands, passes no
 * proxy flag, and releases the MSOnline session when the loop ends.
 */
package com.calvodex.o365.server.management.handler.powershell;

import com.calvodex.o365.server.powershell.NativeException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class MsolOperationHandler extends AbstractOperationHandler {

    public MsolOperationHandler() {
        super();
    }
    public void run() {
        // isStopping is checked only between objects, so stopTask lets the current command finish
        // before the loop exits.
        while (hasNext() && !isStopping) {
            try {
                HashMap<String, String> inputObject = getNextInputObject();
                String cmdlet = cmdletHandler.getCmdletForInput(inputObject);
                NativeException nativeException = new NativeException();
                // A new NativeException is made for each object, handed to the native call, and
                // then passed on with the result to updateResult.
                Hashtable result = com.calvodex.o365.server.powershell.PSNativeHandler.executeMSOnlineCommandSyncHashTable(cmdlet, cmdletHandler.outputAttribsArray, o365Credentials.getCreds(), sessionId.toString(), nativeException);
                for (Map.Entry<String, String> e : inputObject.entrySet()) {
                    if (!result.containsKey(e.getKey())) {
                        result.put(e.getKey(), e.getValue());
                    }
                }
                updateResult(result, nativeException);
            } catch (Exception e) {
                // Errors, including those thrown while building the cmdlet, are recorded on the
                // current object rather than ending the thread.
                e.printStackTrace();
                updateErrorMessage(e);
            }
        }
        releaseResources();
    }

    public JSONObject getTaskStatus(){
        return null;
    }

    public void releaseResources() {
        super.releaseResources();
        com.calvodex.o365.server.powershell.PSNativeHandler.releaseMsolSession(o365Credentials, sessionId);
    }


}
