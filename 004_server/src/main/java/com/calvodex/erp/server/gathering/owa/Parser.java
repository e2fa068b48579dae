package com.calvodex.erp.server.gathering.owa;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits one IIS log record into named fields. Subclasses do the split; this class adds the
 * fields derived from them that the OWA, ActiveSync and Outlook gathering reads:
 * <ul>
 * <li>from cs_username "DOMAIN\\user" or "user@upn": cs_username (the user), cs_domainName or
 * userPrincipalName;</li>
 * <li>from the user agent, cs(User_Agent): browser_name and browser_version (trident_version is
 * set when only the Trident engine version of Internet Explorer is known; "Microsoft outlook" with
 * the Outlook build for Outlook clients);</li>
 * <li>from the ActiveSync query string, cs_uri_query: active_cmd, active_deviceId,
 * active_deviceType and active_log.</li>
 * </ul>
 */
public abstract class Parser {

	private static final Pattern OUTLOOK = Pattern.compile("Microsoft Outlook ([\\d.]+)", Pattern.CASE_INSENSITIVE);
	private static final String[][] BROWSERS = {{"Edge", "Edg(?:e|A|iOS)?/([\\d.]+)"}, {"Opera", "(?:OPR|Opera)/([\\d.]+)"},
			{"IE", "MSIE ([\\d.]+)"}, {"Firefox", "Firefox/([\\d.]+)"}, {"Chrome", "(?:Chrome|CriOS)/([\\d.]+)"},
			{"Safari", "Version/([\\d.]+).*Safari/"}};

	/**
	 * Fills paramMap with the fields of data; false when data is no record (a header or a line
	 * that does not fit).
	 */
	public abstract boolean getParams(String data, ParserRule rule, Hashtable paramMap);

	protected void addDerivedParams(Hashtable paramMap, ParserRule rule) {
		Object user = paramMap.get("cs_username");
		if (user != null) {
			String username = user.toString();
			int slash = username.indexOf('\\');
			int at = username.indexOf('@');
			if (slash > 0) {
				paramMap.put("cs_domainName", username.substring(0, slash));
				paramMap.put("cs_username", username.substring(slash + 1));
			} else if (at > 0) {
				paramMap.put("userPrincipalName", username.substring(at + 1));
				paramMap.put("cs_username", username.substring(0, at));
			}
		}
		Object agent = paramMap.get("cs(User_Agent)");
		if (agent != null) {
			addBrowser(paramMap, agent.toString().replace('+', ' '));
		}
		Object query = paramMap.get("cs_uri_query");
		if (query != null) {
			String[][] activeSyncParams = {{"Cmd", "active_cmd"}, {"DeviceId", "active_deviceId"},
					{"DeviceType", "active_deviceType"}, {"Log", "active_log"}};
			for (String part : query.toString().split("&")) {
				int eq = part.indexOf('=');
				if (eq <= 0) {
					continue;
				}
				for (String[] param : activeSyncParams) {
					if (part.substring(0, eq).equalsIgnoreCase(param[0])) {
						paramMap.put(param[1], decode(part.substring(eq + 1)));
					}
				}
			}
		}
	}

	private static void addBrowser(Hashtable paramMap, String agent) {
		Matcher outlook = OUTLOOK.matcher(agent);
		if (outlook.find()) {
			paramMap.put("browser_name", "Microsoft outlook");
			paramMap.put("browser_version", outlook.group(1));
			return;
		}
		for (String[] browser : BROWSERS) {
			Matcher matcher = Pattern.compile(browser[1]).matcher(agent);
			if (matcher.find()) {
				paramMap.put("browser_name", browser[0]);
				paramMap.put("browser_version", matcher.group(1));
				return;
			}
		}
		Matcher trident = Pattern.compile("Trident/([\\d.]+)").matcher(agent);
		if (trident.find()) {
			paramMap.put("browser_name", "IE");
			paramMap.put("browser_version", trident.group(1));
			paramMap.put("trident_version", trident.group(1));
			return;
		}
		paramMap.put("browser_name", "Others");
		paramMap.put("browser_version", "-");
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
