/*
 * Parses the trace file named by server, folder and file name, rejects traces whose root is not
 * failedRequest or that lack an activity id, and collects the event Data values by name. The user
 * name is split into domain and user to look up domain, mailbox and department ids in the
 * organisation's ExchangeObjMaps, and the User-Agent header is passed through the parser's derived
 * params to get browser name and version. The fourteen values are then escaped, joined and passed
 * to the writer, so one call to process yields at most one line.
 */
package com.calvodex.erp.server.gathering.owa;

import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads one IIS failed request trace file (frNNNNNN.xml, copied from the server to
 * server.dir\data\serverName[\parentFolder]) and writes the failed request it records as one line
 * for the Failed_OWA_Data table: ACTIVITY_ID, COLTIME, DOMAIN_ID, USER_NAME, CLIENT_IP,
 * BROWSER_NAME, BROWSER_VERSION, DEPARTMENT_ID, SERVER_ID, CLIENT_PORT, REQUEST_URL, SITE_ID,
 * APP_POOL_ID, TRIGGER_STATUS_CODE, separated by tabs.
 */
public class FailedOWALogTask {

	private static Logger logger = Logger.getLogger("GatheringLogger");

	private String serverName;
	private Long orgId;
	private String logFileName;
	private String parentFolder;
	/**
	 * Sink for the finished line; both public constructors adapt their writer's write method to
	 * it, so process works the same for either.
	 */
	private Consumer<String> writer;

	public FailedOWALogTask(String serverName, Long orgId, String logFileName, DumpWriter dumpWriter, String parentFolder) {
		this(serverName, orgId, logFileName, parentFolder, dumpWriter::write);
	}

	public FailedOWALogTask(String serverName, Long orgId, String logFileName, OWAWriter owaWriter, String parentFolder) {
		this(serverName, orgId, logFileName, parentFolder, owaWriter::write);
	}

	private FailedOWALogTask(String serverName, Long orgId, String logFileName, String parentFolder, Consumer<String> writer) {
		this.serverName = serverName;
		this.orgId = orgId;
		this.logFileName = logFileName;
		this.parentFolder = parentFolder;
		this.writer = writer;
	}

	/**
	 * True when the file held a failed request and its line was written; OWAException when the
	 * trace lacks the fields a failed request needs (the root element or its activity id).
	 */
	public boolean process() throws OWAException {
		// A null or empty parentFolder adds no folder: server "EX1" and file "fr000001.xml" give
		// server.dir\data\EX1\fr000001.xml, whose backslashes are turned into the platform
		// separator before parsing.
		String fileName = System.getProperty("server.dir") + "\\data\\" + serverName + "\\"
				+ (parentFolder != null && !parentFolder.equals("") ? parentFolder + "\\" : "") + logFileName;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true); // the trace events (TimeCreated, Data) are in the event namespace
			// A trace with a DOCTYPE declaration fails to parse and ends in the general catch,
			// returning false.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new File(fileName.replace('\\', File.separatorChar)));
			Element request = doc.getDocumentElement();
			// Falls back to the node name when the parser gives no local name.
			if (!"failedRequest".equals(request.getLocalName() != null ? request.getLocalName() : request.getNodeName())) {
				throw new OWAException(serverName);
			}
			Hashtable<String, String> data = getEventData(doc);
			String activityId = request.getAttribute("activityId");
			// getAttribute returns an empty string for a missing attribute, so this test also
			// covers an absent activityId.
			if (activityId.isEmpty()) {
				throw new OWAException(serverName);
			}
			String userName = request.getAttribute("userName");
			String domainName = null;
			String user = userName;
			if (userName.indexOf('\\') > 0) {
				domainName = userName.substring(0, userName.indexOf('\\'));
				user = userName.substring(userName.indexOf('\\') + 1);
			}
			Long domainId = null;
			Long departmentId = null;
			if (domainName != null) {
				ExchangeObjMaps maps = EmpUtil.getInstance().getExchangeObjMaps(orgId);
				// The domain map is keyed by lower-case name and the mailbox lookup takes the
				// upper-cased user; a department is only looked up once a mailbox id is found.
				domainId = maps.getdomainNameIDMap().get(domainName.toLowerCase());
				Long mailboxId = maps.getMailboxIdFromMap(domainName, user.toUpperCase());
				departmentId = mailboxId != null ? maps.getMailboxIdDepartmentIdMap().get(mailboxId) : null;
			}
			// Without a User-Agent header the map stays empty, so browser name and version are
			// written as the null char.
			Hashtable browser = new Hashtable();
			if (data.get("User-Agent") != null) {
				browser.put("cs(User_Agent)", data.get("User-Agent"));
				DynSeparatorParser.get_instance().addDerivedParams(browser, null);
			}
			// The order here is the column order of the line; the full user name, domain included,
			// is written, and an empty one becomes null.
			Object[] values = {activityId, getTime(doc), domainId, userName.isEmpty() ? null : userName,
					data.get("RemoteAddress"), browser.get("browser_name"), browser.get("browser_version"), departmentId,
					EmpUtil.getInstance().getExchangeObjMaps(orgId).getServersNameIDMap().get(serverName.toUpperCase()), data.get("RemotePort"),
					request.getAttribute("url"), request.getAttribute("siteId"), request.getAttribute("appPoolId"),
					request.getAttribute("triggerStatusCode")};
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String nullChar = DBUtil.getDBNullChar();
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					line.append("\t");
				}
				Object value = values[i];
				line.append(value == null || value.toString().isEmpty() ? nullChar : queryGenerator.getEscapedString(value.toString()));
			}
			// Line breaks inside values are replaced so the request stays on one line of the dump.
			writer.accept(line.toString().replaceAll("\\r|\\n", " "));
			return true;
		} catch (OWAException e) {
			throw e;
		} catch (Exception e) {
			logger.log(Level.INFO, "FailedOWALogTask: could not read " + fileName, e);
			return false;
		}
	}

	/**
	 * The named values of the trace events (RemoteAddress, RemotePort ...), the first of each
	 * name; the request headers are split into their names (User-Agent ...).
	 */
	private static Hashtable<String, String> getEventData(Document doc) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		// The "*" namespace matches Data elements whatever namespace the events use.
		NodeList items = doc.getElementsByTagNameNS("*", "Data");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String name = item.getAttribute("Name");
			String value = item.getTextContent().trim();
			if (name.isEmpty() || value.isEmpty()) {
				continue;
			}
			if (name.equals("Headers")) {
				for (String header : value.split("\\r?\\n")) {
					int colon = header.indexOf(':');
					// The first header of each name wins, and lines without a colon after the name
					// are skipped; the value is everything after the first colon, so "Host: a:80"
					// gives "a:80".
					if (colon > 0 && !data.containsKey(header.substring(0, colon).trim())) {
						data.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
					}
				}
			} else if (!data.containsKey(name)) {
				data.put(name, value);
			}
		}
		return data;
	}

	/**
	 * The time of the first trace event, in UTC as yyyy-MM-dd HH:mm:ss.
	 */
	private static String getTime(Document doc) throws Exception {
		NodeList times = doc.getElementsByTagNameNS("*", "TimeCreated");
		if (times.getLength() == 0) {
			return null;
		}
		// Instant.parse needs an ISO-8601 instant; any other text, or a missing attribute, throws
		// and makes process return false.
		String systemTime = ((Element) times.item(0)).getAttribute("SystemTime");
		SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting in UTC keeps the time independent of the server's default zone.
		out.setTimeZone(TimeZone.getTimeZone("UTC"));
		return out.format(Date.from(java.time.Instant.parse(systemTime)));
	}
}
