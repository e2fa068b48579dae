package com.calvodex.o365.client.common;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a support file (the zipped logs) to the support upload service. The service's address is
 * the system property o365.support.upload.url; without it nothing is sent.
 */
public class UploadAction {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Posts the file as multipart form data with the sender's address, subject, message, product
	 * name and build. True only when the service answered with a 2xx status.
	 */
	public static boolean uploadSupportFile(HttpServletRequest request, String filePath, String fromAddress, String userMessage, String messageSubject) {
		String uploadUrl = System.getProperty("o365.support.upload.url");
		File file = new File(filePath.replace('\\', File.separatorChar));
		if (uploadUrl == null || uploadUrl.trim().isEmpty()) {
			logger.log(Level.INFO, "No support upload address configured (o365.support.upload.url); " + file.getName() + " not uploaded");
			return false;
		}
		try {
			RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("fromAddress", fromAddress != null ? fromAddress : "")
					.addFormDataPart("subject", messageSubject != null ? messageSubject : "")
					.addFormDataPart("message", userMessage != null ? userMessage : "")
					.addFormDataPart("product", CommonUtil.getProductName())
					.addFormDataPart("build", String.valueOf(CommonUtil.getBuildNumber()))
					.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/zip"), file))
					.build();
			OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.MINUTES).build();
			try (Response response = client.newCall(new Request.Builder().url(uploadUrl).post(body).build()).execute()) {
				logger.log(Level.INFO, "Support file upload of " + file.getName() + " answered " + response.code());
				return response.isSuccessful();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Support file upload failed", e);
			return false;
		}
	}
}
