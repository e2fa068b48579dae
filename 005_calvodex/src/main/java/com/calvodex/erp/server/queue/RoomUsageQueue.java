package com.calvodex.erp.server.queue;

import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The "RoomUsage" queue RoomUsageListener feeds: groups its appointment records by registration ID and writes them,
 * in the "Columns" order of the registration's "RoomUsage" process, into its temp table. A record holds the values
 * the EWS gathering was asked for (EwsDataProvider.getRoomUsage's datarequired names) with the listener's roomname,
 * mailboxid and ORG_ID; a column not named below is read under its name in lower case without underscores.
 */
public class RoomUsageQueue extends AbstractQueue {

	private static final Map<String, String> KEYS = Map.of("APPID", "appointmentid", "REQUIRED_ATTENDEES", "requiredattendeescount",
			"OPTIONAL_ATTENDEES", "optionalattendeescount", "FREE_BUSY", "freebusystatus", "OPT_ATTENDEES_LIST", "optionalattendeeslist",
			"REQ_ATTENDEES_LIST", "requiredattendeeslist", "ORG_ID", "ORG_ID");

	public void process(ArrayList items) {
		Hashtable<Long, ArrayList<Map>> byRegistration = new Hashtable<>();
		try {
			for (Object o : items) {
				byRegistration.computeIfAbsent((Long) ((Map) o).get("REGISTRATION_ID"), k -> new ArrayList<>()).add((Map) o);
			}
			for (Map.Entry<Long, ArrayList<Map>> e : byRegistration.entrySet()) {
				Hashtable details = (Hashtable) queuePrePostInvoke.getPreInvokeInfo(e.getKey()).get("RoomUsage");
				List<String> columns = (List<String>) details.get("Columns");
				FileDumpWriter dump = new FileDumpWriter((String) ((Hashtable) details.get("TempTableDetails")).get("TableName"));
				String now = TimeUtil.getCurrentDateTime();
				for (Map appointment : e.getValue()) {
					StringBuilder line = new StringBuilder();
					for (String c : columns) {
						Object v = c.equals("DELETED") ? "false" : c.equals("TIME_GENERATED") ? now : appointment.get(KEYS.getOrDefault(c, c.toLowerCase().replace("_", "")));
						if (line.length() > 0) line.append(DBUtil.getFieldDelimiter());
						line.append(v == null || "".equals(v) ? DBUtil.getDBNullChar() : QueryGeneratorFactory.getInstance().getQueryGenerator().getEscapedString(v.toString()));
					}
					dump.writeData(line.toString().replace('\n', ' '));
				}
				dump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
