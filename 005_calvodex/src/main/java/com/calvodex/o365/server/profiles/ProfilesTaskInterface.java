package com.calvodex.o365.server.profiles;

import org.json.JSONObject;

/**
 * One profile audit run as the ProfilesTaskPool sees it. The pool drops the profile once
 * getThreadState returns TERMINATED.
 */
public interface ProfilesTaskInterface {

	public void executeTask(JSONObject auditProps);

	public Thread.State getThreadState();
}
