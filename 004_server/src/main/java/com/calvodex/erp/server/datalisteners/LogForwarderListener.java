/*
 * Collects JSON log messages in a shared static list and forwards them from one background thread.
 * addToQueue appends under LOCK, and run sleeps 60 seconds, swaps the list for a new one under
 * LOCK and sends the detached batch through LogForwarderUtil. stopListening clears listen so the
 * loop ends after its current cycle, and shutdown then flushes what is left.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LogForwarderUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogForwarderListener extends Thread {
	private static Logger logger = Logger.getLogger("GatheringLogger");
	/**
	 * Volatile so the double-checked getInstance never hands out a partly constructed instance.
	 */
	private static volatile LogForwarderListener instance = null;
	public static volatile Boolean listen = false;

	public static LogForwarderListener getInstance() {
		if (instance == null) {
			synchronized (LogForwarderListener.class) {
				if (instance == null) {
					instance = new LogForwarderListener();
				}
			}
		}
		return instance;
	}

	public static void stopListening() {
		listen = false;
	}

	private static final int BATCH_COUNT = 50;
	/**
	 * The capacity is only an initial size. run and shutdown replace the list instead of clearing
	 * it, so producers keep adding to a new list while a batch is sent.
	 */
	public static ArrayList<JSONObject> messageQueue = new ArrayList<JSONObject>(BATCH_COUNT);
	public static final Object LOCK = new Object();

	public static void addToQueue(JSONObject message, String gatheringType) {
		try {
			synchronized (LOCK) {
				messageQueue.add(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				EmpUtil.logging(Level.WARNING,
						Thread.currentThread() + "LogForwarderListener::addToQueue() - Exception : " + e.getMessage(),
						gatheringType);
			} catch (Exception sub_e) {
				// empty catch - ignore
			}
		}
	}

	public synchronized void startThread() {
		try {
			// A Thread can be started only once, so a dead instance is dropped and getInstance
			// builds a fresh one. listen is set before start so the new loop does not exit at
			// once.
			if (LogForwarderListener.instance.isAlive() == false) {
				LogForwarderListener.instance = null;
				LogForwarderListener.getInstance();
				LogForwarderListener.listen = true;
				LogForwarderListener.instance.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,
					Thread.currentThread() + "LogForwarderListener::startThread() - Exception : " + e.getMessage());
		}
	}

	@Override
	public void run() {
		try {
			while (listen) {

				// An interrupt here ends the loop through the catch, and the finally still flushes
				// the queue.
				sleep(60000);

				if (messageQueue.size() >= 1) {

					ArrayList<JSONObject> logs = null;

					synchronized (LOCK) {
						logs = ((messageQueue));
						messageQueue = new ArrayList<JSONObject>(BATCH_COUNT);
					}

					sendLogs(logs);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,
					Thread.currentThread() + "LogForwarderListener::run() - Exception : " + e.getMessage());
		} finally {
			shutdown();
		}
	}

	private void sendLogs(ArrayList<JSONObject> logs) {
		try {
			for (int i = 0; i < logs.size(); i++) {
				LogForwarderUtil.sendMessage(logs.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,
					Thread.currentThread() + "LogForwarderListener::sendLogs() - Exception : " + e.getMessage());
		}

	}

	private void shutdown() {
		try {
			if (!messageQueue.isEmpty()) {

				ArrayList<JSONObject> logs = null;

				synchronized (LOCK) {
					logs = messageQueue;
					messageQueue = new ArrayList<JSONObject>(BATCH_COUNT);
				}

				sendLogs(logs);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,
					Thread.currentThread() + "LogForwarderListener::shutdown() - Exception : " + e.getMessage());
		}

	}

}
