package com.calvodex.testutil;

import com.calvodex.erp.client.ember.api.ApiSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A described Office 365 tenant (the stand-in's o365tenant.json in the folder -Dnativehost.org names): three users, two
 * with mailboxes (Ann's with an archive and an iPhone), one licence, passwords valid 90 days (Ann's expires in 5 days), two audit-log entries of the last
 * hour and yesterday's mail traffic (inbound and outbound good mail); a second one made meanwhile is described beside it. add() adds it in the console as a user does (/admin/addAccount) and gives its id.
 */
public final class O365Tenant {
	public final String domain = "t" + System.nanoTime() + ".onmicrosoft.com";
	public final String admin = "admin@" + domain, password = "Secret1!";
	/** Its description: o365tenant.json, or o365tenant-<name>.json beside a tenant described there already. */
	public final Path file;

	public O365Tenant() throws Exception {
		this(System.currentTimeMillis());
	}

	/** A tenant whose audit entries and traffic are dated from the given time (two tenants' entries at the same time). */
	public O365Tenant(long now) throws Exception {
		long day = 86400000L;
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String sku = domain.substring(0, domain.indexOf('.')) + ":ENTERPRISEPACK";
		JSONArray users = new JSONArray()
			.put(user("ann", "Ann", "Lee", sku, iso.format(new Date(now - 85 * day))).put("mailbox", new JSONObject().put("TotalItemSize", 3145728).put("ItemCount", 42)
				.put("archive", new JSONObject().put("TotalItemSize", 2097152).put("ItemCount", 12))
				.put("devices", new JSONArray().put(new JSONObject().put("DeviceType", "iPhone").put("DeviceID", "ANNPHONE1").put("DeviceModel", "iPhone 15").put("DeviceOS", "iOS 17.4")))))
			.put(user("bob", "Bob", "Ray", sku, iso.format(new Date(now - 10 * day))).put("mailbox", new JSONObject().put("TotalItemSize", 1048576).put("ItemCount", 7)))
			.put(user("cid", "Cid", "Fox", null, iso.format(new Date(now - 20 * day))));
		JSONArray audit = new JSONArray()
			.put(new JSONObject().put("CreationDate", iso.format(new Date(now - 1800000))).put("UserIds", "ann@" + domain).put("Operations", "MailboxLogin").put("RecordType", "ExchangeItem")
				.put("AuditData", new JSONObject().put("Workload", "Exchange").put("ClientIP", "10.0.0.5")))
			.put(new JSONObject().put("CreationDate", iso.format(new Date(now - 600000))).put("UserIds", "bob@" + domain).put("Operations", "FileAccessed").put("RecordType", "SharePointFileOperation")
				.put("AuditData", new JSONObject().put("Workload", "SharePoint").put("ObjectId", "report.docx")));
		JSONObject tenant = new JSONObject().put("admin", admin).put("password", password).put("passwordValidityDays", 90)
			.put("licenses", new JSONArray().put(new JSONObject().put("AccountSkuId", sku).put("ActiveUnits", 25).put("services", new JSONArray().put("EXCHANGE_S_ENTERPRISE"))))
			.put("users", users).put("auditLog", audit).put("mailTraffic", new JSONArray()
				.put(new JSONObject().put("Date", iso.format(new Date(now - day))).put("Domain", domain).put("Direction", "Inbound").put("EventType", "GoodMail").put("MessageCount", 12))
				.put(new JSONObject().put("Date", iso.format(new Date(now - day))).put("Domain", domain).put("Direction", "Outbound").put("EventType", "GoodMail").put("MessageCount", 5)));
		String org = System.getProperty("nativehost.org"); // beside an organization already described there
		Path dir = org != null ? Path.of(org) : Files.createTempDirectory("o365");
		file = dir.resolve(Files.exists(dir.resolve("o365tenant.json")) ? "o365tenant-" + domain.substring(0, domain.indexOf('.')) + ".json" : "o365tenant.json");
		Files.writeString(file, tenant.toString(2));
		System.setProperty("nativehost.org", dir.toString());
	}

	private JSONObject user(String name, String first, String last, String sku, String passwordChanged) {
		return new JSONObject().put("UserPrincipalName", name + "@" + domain).put("DisplayName", first + " " + last).put("FirstName", first).put("LastName", last)
			.put("Licenses", sku == null ? new JSONArray() : new JSONArray().put(sku)).put("LastPasswordChangeTimestamp", passwordChanged);
	}

	/** The reply of /admin/addAccount for the admin with this password. */
	public JSONObject add(ApiSession s, String pwd) throws Exception {
		String add = new JSONObject().put("ACTION", "add").put("USER_NAME", admin).put("PASSWORD", pwd).toString();
		return new JSONObject(s.call("/admin/addAccount", ApiSession.params("params", add)).body);
	}

	/** Adds the tenant in the console; its id (the Office 365 module's account id too). */
	public Long add(ApiSession s) throws Exception {
		if (!add(s, password).getBoolean("status")) throw new AssertionError("tenant not added");
		return (Long) com.adventnet.taskengine.internal.SchedulerImpl.lng(com.adventnet.taskengine.internal.SchedulerImpl.one("SELECT app_config_id FROM adsiamappconfig WHERE user_name = ?", admin));
	}

	/** Removes the tenant as the console does and forgets the description. */
	public void remove(ApiSession s, Long id) throws Exception {
		if (id != null) s.call("/admin/deleteAccount", ApiSession.params("accountId", id.toString()));
		System.clearProperty("nativehost.org");
	}
}
