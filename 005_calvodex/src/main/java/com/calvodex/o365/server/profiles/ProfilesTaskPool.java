/*
 * Runs queued profile tasks on a background thread, each bound to an Exchange or MSOL session
 * obtained through PSNativeHandler. Profiles are added from JSON requests with addProfileToQueue
 * before the thread starts. run polls once a second, starts waiting profiles whose session can be
 * held, and removes profiles whose listener has terminated or whose session setup failed.
 * executeTask stamps audit details and the built command into the profile's JSON and hands it to a
 * listener loaded by class name. Each removal also calls
 * AbstractListener.removeAccountProfileQueue with the account and profile ids.
 */
package com.calvodex.o365.server.profiles;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.handler.ProfileCommandBuilder;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProfilesTaskPool extends Thread {

	private ArrayList<Profile> queue = new ArrayList<>();
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Chosen from CLASS_NAME in Profile; it picks which availability, hold and release calls apply
	 * to a profile.
	 */
	private enum SourceType{
		MSOL		,
		EXCHANGE	
	}
	@Override
	public void run() {
		try {
			// The loop test uses the size read at the start and after each sleep, so a thread
			// started on an empty queue returns at once, and the thread ends once a scan leaves
			// the queue empty.
			int size = queue.size();
			while(size > 0){
				Thread.sleep(1000);
				size = queue.size();
				for(int i = 0;i<queue.size();i++){
					Profile profile = queue.get(i);
					if(profile.status == Profile.WAITING) {
						switch(profile.type) {
						case EXCHANGE:
							if(PSNativeHandler.isExchangeSessionAvailable(profile.o365Credential)){
								try {
									// A result of -1 means no session was held; the profile stays
									// WAITING and later polls pass false as the allowed-to-create
									// flag.
									Long sessionId = PSNativeHandler.checkAndHoldExchange(profile.o365Credential,profile.isAllowedToCreate);
									if(sessionId != -1){
										profile.status = Profile.RUNNING;
										profile.profileProps.put("SESSION_ID", sessionId);
										profile.sessionId = sessionId;
										logger.log(Level.INFO, "executing exchange with session id " + sessionId);
										executeTask(profile);
									}else{
										profile.isAllowedToCreate = false;
									}
								} catch (NativeException ne) {
									queue.remove(profile);
									AbstractListener.removeAccountProfileQueue(profile.accountId,profile.profileId);
									size = queue.size();
								}
							}
							break;
						case MSOL:
							if(PSNativeHandler.isMsolSessionAvailable(profile.o365Credential)){
								try {
									Long sessionId = PSNativeHandler.checkAndHoldMSOnline(profile.o365Credential,profile.isAllowedToCreate);
									if(sessionId != -1){
										profile.status = Profile.RUNNING;
										profile.profileProps.put("SESSION_ID", sessionId);
										profile.sessionId = sessionId;
										logger.log(Level.INFO, "executing msol with session id"+sessionId);
										executeTask(profile);
									}else{
										profile.isAllowedToCreate = false;
									}
								}catch(NativeException ne) {
									queue.remove(profile);
									AbstractListener.removeAccountProfileQueue(profile.accountId,profile.profileId);
									size = queue.size();
								}
							}
							break;
						}
					}
					else if(profile.taskThread != null && profile.taskThread.getThreadState() == Thread.State.TERMINATED) {
						queue.remove(profile);
						AbstractListener.removeAccountProfileQueue(profile.accountId,profile.profileId);
						size = queue.size();
						break;
					}
						
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	public void executeTask(Profile profile) 
	{

		try {
			Long accountId = profile.accountId;
			Long profileId = profile.profileId;
			JSONObject auditProps = profile.profileProps;
			if(auditProps != null) {
				ProfileHandler.getExecutionStartTime(auditProps);
				auditProps.put("AUDIT_GENERATION_ID", ProfileHandler.addProfileExecutionDetails(auditProps));
				auditProps.put("COMMAND", ProfileCommandBuilder.buildCommand(profileId, auditProps));
				// The same listener class is loaded for both source types; taskThread is set only
				// after listener.executeTask returns, and run reads it to detect termination.
				Class classToInvoke = Class.forName("com.calvodex.o365.server.profiles.listener.ExchangeListener");
				ProfilesTaskInterface listener = (ProfilesTaskInterface) classToInvoke.newInstance();
				listener.executeTask(auditProps);
				profile.taskThread = listener;
			}
		} catch (Exception e) {
			if(profile.type == SourceType.EXCHANGE)
				PSNativeHandler.releaseExchangeSession(profile.o365Credential, profile.sessionId);
			else if(profile.type == SourceType.MSOL)
				PSNativeHandler.releaseMsolSession(profile.o365Credential, profile.sessionId);
			queue.remove(profile);
			AbstractListener.removeAccountProfileQueue(profile.accountId,profile.profileId);
			logger.log(Level.INFO,"Profile Execution failed :: "+profile.profileId);
			e.printStackTrace();
		}
	}
	
	/**
	 * Each request becomes one WAITING profile; if CLASS_NAME, PROFILE_ID or O365_ACCOUNT_ID is
	 * missing, the constructor throws and nothing is added.
	 */
	public void addProfileToQueue(JSONObject request)throws Exception {
		synchronized(queue) {	
			queue.add(new Profile(request));
		}
	}
	private static class Profile{
		public static final int RUNNING = 0;
		public static final int WAITING = 1;
		public static final int STOPPING = 2;
		public JSONObject profileProps;
		public SourceType type;
		public long profileId;
		public long accountId;
		public int status;
		public Long sessionId;
		public boolean isAllowedToCreate = true;
		public ProfilesTaskInterface taskThread;
		public O365CredentialProvider.O365Credential o365Credential;
		/**
		 * A CLASS_NAME containing neither listener name leaves type null. O365_CREDENTIAL must
		 * hold an O365Credential object itself, since it is cast rather than parsed.
		 */
		public Profile(JSONObject profileProps)throws Exception {
			this.profileProps = profileProps;
			String className = profileProps.getString("CLASS_NAME");
			if(className.contains("ExchangeListener")) {
				this.type = SourceType.EXCHANGE;
			}else if(className.contains("MSOnlineListener")) {
				this.type = SourceType.MSOL;
			}
			this.o365Credential	=  (O365CredentialProvider.O365Credential)profileProps.get("O365_CREDENTIAL");
			this.profileId   =  profileProps.getLong("PROFILE_ID");
			this.accountId   =  profileProps.getLong("O365_ACCOUNT_ID");
			this.status = WAITING;
		}
	}
}
