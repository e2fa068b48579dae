package com.calvodex.erp.client.support;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends support files (the zipped logs) to the support upload service, the same service and
 * sending as the Office 365 support upload (com.calvodex.o365.client.common.UploadAction), whose
 * address is the system property o365.support.upload.url.
 */
public class UploadAction {

	private static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * True when an upload address is configured and its host accepts a connection.
	 */
	public static boolean checkUploadAccess() {
		String uploadUrl = System.getProperty("o365.support.upload.url");
		if (uploadUrl == null || uploadUrl.trim().isEmpty()) {
			return false;
		}
		try (Socket socket = new Socket()) {
			URL url = new URL(uploadUrl.trim());
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			socket.connect(new InetSocketAddress(url.getHost(), port), 10000);
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Support upload service not reachable: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Uploads the file with the sender's address and message; true when the service accepted it.
	 */
	public static boolean uploadSupportFile(HttpServletRequest request, String supportFile, String fromAddress, String userMessage) {
		return com.calvodex.o365.client.common.UploadAction.uploadSupportFile(request, supportFile, fromAddress, userMessage, "Support request");
	}
}
