package com.calvodex.o365.server.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs exceptions that end a thread, so they reach the product log instead of standard error.
 */
public class UncaughtExceptionImpl implements Thread.UncaughtExceptionHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		logger.log(Level.SEVERE, "Uncaught exception in thread " + thread.getName(), throwable);
	}
}
