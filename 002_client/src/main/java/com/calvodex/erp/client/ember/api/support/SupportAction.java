/*
 * Serves support endpoints that answer in JSON through JsonResponse: RSS feeds from a checked
 * external URL, product and license details, a thread dump written to the logs folder, and a
 * bundle of compressed logs. autoLogCreation calls createThreadDump on the same request. It sets
 * the request attribute ignoreResponse so that only the outer call writes a response body. One
 * lazily created instance is shared by all callers and holds no per-request state.
 */
package com.calvodex.erp.client.ember.api.support;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.CompressLogFiles;
import com.calvodex.ads.fw.util.FeedParserUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.client.support.UploadAction;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SupportAction
{
	/**
	 * volatile lets the double-checked locking in getInstance hand other threads a fully built
	 * object.
	 */
	private static volatile SupportAction instance = null;
	private static Logger logger = Logger.getLogger("ERPLogger");
	public static Long loginId = 1L;

	private SupportAction()
	{

	}

	public static SupportAction getInstance()
	{
		if (instance == null)
		{
			synchronized(SupportAction.class)
			{
				// The second check inside the lock stops two threads that both passed the first
				// check from each creating an instance.
				if (instance == null)
				{
					instance = new SupportAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Reads the feed address from the url parameter and validates it with checkFeedURL before
	 * fetching. It sends the parsed feed under the key FEEDS. Any failure, including a rejected
	 * URL, is logged and replaced by a generic exception that carries no cause.
	 */
	public void loadFeeds(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject resp = new JSONObject();
		try
		{
			String feedURL = request.getParameter("url");
			checkFeedURL(feedURL);
			resp.put("FEEDS", FeedParserUtil.getRSSAsJSON(feedURL));
			JsonResponse.getInstance().sendResponse(response, resp.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.WARNING,"Exception while getting feeds",e);
			throw new Exception("Exception while getting feeds");
		}
	}

	public static void checkFeedURL(String feedURL) throws Exception
	{
		URL url = new URL(feedURL);
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
		{
			throw new Exception("Unsupported feed URL protocol");
		}
		// Every resolved address is checked, so a host with one public and one private address is
		// still rejected.
		for (InetAddress address : InetAddress.getAllByName(url.getHost()))
		{
			if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
					|| address.isSiteLocalAddress() || address.isMulticastAddress())
			{
				throw new Exception("Feed URL host is not allowed");
			}
		}
	}

	public void getProductSettings(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject resp = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			resp.put("licenseType", LicenseUtil.getLicenseType());
			resp.put("buildNo", LicenseUtil.getBuildNumber());
			resp.put("productVersion", LicenseUtil.getProductVersion());
			resp.put("didInfo", EmpUtil.getInstance().getdid());
			// String.valueOf turns a missing locale attribute into "null", which leaves the style
			// empty; only ar_EG, in any case, gets the smaller font.
			resp.put("arabicFont", "ar_EG".equalsIgnoreCase(String.valueOf(session.getAttribute("USER_LOCALE"))) ? "font-size:11px" : "");
			JsonResponse.getInstance().sendResponse(response, resp.toString());
		}
		catch (Exception e)
		{
			// On failure nothing is written to the response.
			e.printStackTrace();
		}
	}

	public void createThreadDump(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject resp = new JSONObject();
		StringBuilder dump = new StringBuilder();
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// Status starts as the failure text, so any exception below leaves it in the response;
			// it becomes success only after the file is written.
			resp.put("status", rb.getString("erp.support.create_thread_dump.failed"));
			// The same timestamp feeds both the header line and the file name, so the two match.
			Long time = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss  yyyy:MM:dd");
			String lastmod = format.format(new Date(time));
			dump.append("$ Log is generated at " + lastmod);
			ThreadMXBean threadmxbean = ManagementFactory.getThreadMXBean();
			// A depth of Integer.MAX_VALUE asks for complete stack traces rather than truncated
			// ones.
			ThreadInfo threadinfos[] = threadmxbean.getThreadInfo(threadmxbean.getAllThreadIds(), Integer.MAX_VALUE);
			for (ThreadInfo threadinfo : threadinfos)
			{
				dump.append("\n\nThread Name:");
				dump.append('"');
				dump.append(threadinfo.getThreadName());
				dump.append("\" ");

				dump.append("\nThread ID:");
				dump.append('"');
				dump.append(threadinfo.getThreadId());
				dump.append("\" ");

				dump.append("\n java.lang.Thread.State: ");
				Thread.State sta = threadinfo.getThreadState();
				dump.append(sta);

				StackTraceElement stacktraceElements[] = threadinfo.getStackTrace();
				for (StackTraceElement stacktraceElement : stacktraceElements)
				{
					dump.append("\n       at ");
					dump.append(stacktraceElement);
				}

				// Lock fields are null when the thread waits on no lock, and "-" is printed
				// instead.
				String lockOwnername = threadinfo.getLockOwnerName() != null ? threadinfo.getLockOwnerName() : "-";
				String lockName = threadinfo.getLockName() != null ? threadinfo.getLockName() : "-";

				dump.append("\n Lock Owner Name:" + lockOwnername);
				dump.append("\n Lock Name:" + lockName);

				dump.append("\n\n");
			}

			// Writes Thread_Dump_<millis>.txt into logs under the parent of the working directory;
			// false overwrites rather than appends.
			try (FileWriter write = new FileWriter(System.getProperty("user.dir") + File.separator + File.separator + ".." + File.separator + "logs" + File.separator + "Thread_Dump_" + time + ".txt", false))
			{
				write.write(dump.toString());
			}
			resp.put("status", rb.getString("erp.support.create_thread_dump.success"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Skipped when a caller such as autoLogCreation set ignoreResponse to true, so that caller
		// can write its own reply.
		if (request.getAttribute("ignoreResponse") == null || !(Boolean)request.getAttribute("ignoreResponse"))
		{
			JsonResponse.getInstance().sendResponse(response, resp.toString());
		}
	}

	/**
	 * Writes a thread dump, then compresses the logs under the server.dir home into logs/archive.
	 * It reports the archive name and the upload-access flag.
	 */
	public void autoLogCreation(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject resp = new JSONObject();
		String homeDir = System.getProperty("server.dir");
		String supportFile = null;
		boolean uploaded = false;
		// Must be set before createThreadDump runs, or the dump would send its own JSON and this
		// method would add a second body.
		request.setAttribute("ignoreResponse", true);
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			createThreadDump(request, response);
			String zipDir = homeDir + File.separator + "logs" + File.separator + "archive";
			supportFile = CompressLogFiles.compress(homeDir, zipDir);
			uploaded = UploadAction.checkUploadAccess();
			// supportFile is added only when compress returned a name.
			if (supportFile != null)
			{
				resp.put("supportFile", supportFile);
			}
			resp.put("uploaded", uploaded);
			// Without upload access the client gets the localized plain-text failure message
			// instead of JSON.
			if (uploaded)
			{
				JsonResponse.getInstance().sendResponse(response, resp.toString());
			}
			else
			{
				CommonUtil.setResponseText(response, rb.getString("ads.common.text.fail"));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// On exception the JSON holds only the fields set before the failure, possibly none.
			JsonResponse.getInstance().sendResponse(response, resp.toString());
		}
	}
}
