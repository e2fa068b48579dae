// Stand-in for the maker's framework (com.calvodex.ads.fw.logforward.LogForwardHandler): log forwarding profiles (syslog,
// Splunk, Log360 Cloud), rows of ADSLogForwardConfig (CONFIG_ID, FORWARDER_NAME, TYPE, FORWARDER_CLASS, IS_ENABLED, HOST,
// PORT, PARAMS as JSON text), and the forwarder object that sends to each.
package com.calvodex.ads.fw.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogForwardHandler {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static final String T = "ADSLogForwardConfig";
    private static final String IMPL = "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.";
    private static final LogForwardHandler INSTANCE = new LogForwardHandler();
    private volatile TimeZone timeZone = TimeZone.getDefault();

    public static LogForwardHandler getInstance() { return INSTANCE; }

    public void setTimeZone(TimeZone tz) { timeZone = tz; }

    public TimeZone getTimeZone() { return timeZone; }

    private List<Row> rows() {
        List<Row> out = new ArrayList<Row>();
        try {
            DataObject d = DataAccess.get(T, (Criteria) null);
            for (Iterator<Row> it = d.getRows(T); it.hasNext(); ) out.add(it.next());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Reading " + T + " failed", e);
        }
        return out;
    }

    private static JSONObject toJSON(Row r) {
        JSONObject o = new JSONObject();
        for (String col : r.getColumns()) if (r.get(col) != null) o.put(col, r.get(col));
        o.put("IS_ENABLED", Boolean.TRUE.equals(r.get("IS_ENABLED")));
        o.put("PARAMS", r.get("PARAMS") == null ? new JSONObject() : new JSONObject(r.get("PARAMS").toString()));
        return o;
    }

    public JSONArray getAllConfigs() {
        JSONArray out = new JSONArray();
        for (Row r : rows()) out.put(toJSON(r));
        return out;
    }

    /** Saves a profile: FORWARDER_NAME, TYPE, HOST, PORT, IS_ENABLED, PARAMS, and CONFIG_ID when it exists. */
    public synchronized void setLogForwarderProfile(JSONObject settings) throws Exception {
        Row row = null;
        for (Row r : rows())
            if ((settings.has("CONFIG_ID") && !settings.isNull("CONFIG_ID") && String.valueOf(r.get("CONFIG_ID")).equals(settings.get("CONFIG_ID").toString()))
                    || String.valueOf(r.get("FORWARDER_NAME")).equalsIgnoreCase(settings.optString("FORWARDER_NAME"))) row = r;
        boolean isNew = row == null;
        if (isNew) row = new Row(T);
        String type = settings.optString("TYPE", row.get("TYPE") == null ? "syslog" : row.get("TYPE").toString());
        row.set("FORWARDER_NAME", settings.optString("FORWARDER_NAME", type + "Forward"));
        row.set("TYPE", type);
        if (settings.has("FORWARDER_CLASS")) row.set("FORWARDER_CLASS", settings.getString("FORWARDER_CLASS"));
        else if (row.get("FORWARDER_CLASS") == null) row.set("FORWARDER_CLASS", IMPL + ("splunk".equalsIgnoreCase(type) ? "SplunkForwarder" : "SyslogForwarder"));
        row.set("HOST", settings.optString("HOST", settings.optString("host", null)));
        row.set("PORT", settings.has("PORT") ? settings.get("PORT").toString() : null);
        row.set("IS_ENABLED", settings.optBoolean("IS_ENABLED", true));
        row.set("PARAMS", settings.optJSONObject("PARAMS") == null ? "{}" : settings.getJSONObject("PARAMS").toString());
        DataObject d = new WritableDataObject();
        if (isNew) { d.addRow(row); DataAccess.add(d); } else { d.updateRow(row); DataAccess.update(d); }
    }

    /** Like setLogForwarderProfile, after checking that HOST resolves (else "HostNotFoundException"). */
    public void setValidLogForwarderProfile(JSONObject settings) throws Exception {
        try {
            InetAddress.getByName(settings.optString("HOST", settings.optString("host", null)));
        } catch (Exception e) {
            throw new Exception("HostNotFoundException");
        }
        setLogForwarderProfile(settings);
    }

    public synchronized void enableDisableProfiles(String[] profiles, boolean enable) throws Exception {
        List<String> names = Arrays.asList(profiles);
        DataObject d = new WritableDataObject();
        for (Row r : rows())
            if (names.contains(String.valueOf(r.get("FORWARDER_NAME")))) { r.set("IS_ENABLED", enable); d.updateRow(r); }
        if (!d.isEmpty()) DataAccess.update(d);
    }

    public boolean isAnyProfileEnabled(String[] profiles) {
        List<String> names = Arrays.asList(profiles);
        for (Row r : rows()) if (names.contains(String.valueOf(r.get("FORWARDER_NAME"))) && Boolean.TRUE.equals(r.get("IS_ENABLED"))) return true;
        return false;
    }

    public boolean removeSyslogConfig(long configId) {
        try {
            DataAccess.delete(new Criteria(Column.getColumn(T, "CONFIG_ID"), configId, 0));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Removing log forward profile " + configId + " failed", e);
            return false;
        }
    }

    /** Names of all profiles; a message goes to each that is enabled. */
    public List<String> getDefaultProfiles() {
        List<String> names = new ArrayList<String>();
        for (Row r : rows()) names.add(String.valueOf(r.get("FORWARDER_NAME")));
        return names;
    }

    /** The profile's columns with its PARAMS entries merged in, or null when there is no such profile. */
    public HashMap getLogForwarderConfig(String profile) {
        for (Row r : rows()) {
            if (!String.valueOf(r.get("FORWARDER_NAME")).equals(profile)) continue;
            JSONObject o = toJSON(r);
            HashMap<String, Object> config = new HashMap<String, Object>(o.getJSONObject("PARAMS").toMap());
            for (String k : o.keySet()) if (!k.equals("PARAMS")) config.put(k, o.get(k));
            return config;
        }
        return null;
    }

    public LogForwardInterface getLogForwarderInstance(HashMap config) throws Exception {
        Object cls = config.get("FORWARDER_CLASS");
        return (LogForwardInterface) Class.forName(cls != null ? cls.toString() : IMPL + "SyslogForwarder").getDeclaredConstructor().newInstance();
    }
}
