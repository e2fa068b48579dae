/*
 * Exchange variant of the audit listener. executeTask initialises the listener and starts the
 * thread. run registers the generation with the queue and passes the command, attribute names,
 * session id and credential from auditProps to the asynchronous Exchange call, with this object as
 * the listener for records. Afterwards it waits for the queue and completes the audit.
 */
package com.calvodex.o365.server.profiles.listener;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Hashtable;

import org.json.JSONObject;

public class ExchangeListener extends AbstractListener{

	@Override
	public void executeTask(JSONObject auditProps) {
		try {
			init(auditProps);
			this.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Thread.State getThreadState() {
		return getState();
	}
	
	@Override
	public void run(){
		NativeException ne = new NativeException();
		try {
			Hashtable tableProps = getQueueProps();
			queue.registerForUpdation(generationId,tableProps);
			String command = (String) auditProps.get("COMMAND");
			// ATTRIBUTES must hold a String[], which is the form addSelectAttributes stores.
			String[] attribute = (String[]) auditProps.get("ATTRIBUTES");
			Long sesionid = auditProps.getLong("SESSION_ID");
			O365CredentialProvider.O365Credential cred = (O365CredentialProvider.O365Credential) auditProps.get("O365_CREDENTIAL");
			PSNativeHandler.execExchangeCommandAsync(command, attribute, cred, sesionid, ne,this);
		} catch (Exception e) {
			e.printStackTrace();
			// The finally block still runs after this return, so the queue wait and completeAudit
			// happen even when setup fails.
			return;
		}finally{
			updateQueue();
			completeAudit(ne);
		}
	}
	
}
