package com.calvodex.testutil;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Brings the host up before any test runs, as the program's start does (server.home and server.dir, persistence, task
 * engine), so classes that read server.dir when they load (CommonUtil's export paths) see it whichever test loads them.
 */
public class HostSetUp extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		com.adventnet.mfw.Starter.initialize();
	}
}
