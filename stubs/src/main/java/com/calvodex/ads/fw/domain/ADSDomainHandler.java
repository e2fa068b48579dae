// Stand-in for the maker's framework (com.calvodex.ads.fw.domain.ADSDomainHandler): the Active Directory domains the
// product is configured for, kept in ADSDOMAINCONFIGURATION (DOMAIN_ID, DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME,
// DEFAULT_NAMING_CONTEXT, IS_DEFAULT_DOMAIN, IS_LDAP_SSL_ENABLED, CREDENTIAL_ID), ADSCREDENTIALS and ADSDCCONFIGURATION
// (DOMAIN_ID, DOMAIN_CONTROLLER_NAME). Nothing is asked of a domain controller (none can be reached here): with no
// configured domain every lookup answers empty.
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDomainHandler {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static final String T = "ADSDOMAINCONFIGURATION";
    private static final String[] NAMES = {"DOMAIN_NAME", "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME"};

    private static List<Row> rows(String table, Criteria c) {
        List<Row> out = new ArrayList<Row>();
        try {
            DataObject d = DataAccess.get(table, c);
            for (Iterator<Row> it = d.getRows(table); it.hasNext(); ) out.add(it.next());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Reading " + table + " failed", e);
        }
        return out;
    }

    private static Row find(String name) {
        if (name == null) return null;
        for (Row r : rows(T, null))
            for (String col : NAMES) if (name.equalsIgnoreCase(String.valueOf(r.get(col)))) return r;
        return null;
    }

    private static JSONObject toJSON(Row r) {
        JSONObject o = new JSONObject();
        for (String col : r.getColumns()) if (r.get(col) != null) o.put(col, r.get(col));
        List<String> dcs = dcs(r.get("DOMAIN_ID"));
        o.put("DOMAIN_CONTROLLER_LIST", new JSONArray(dcs));
        o.put("DCLIST", String.join(",", dcs));
        return o;
    }

    private static List<String> dcs(Object domainId) {
        List<String> out = new ArrayList<String>();
        for (Row r : rows("ADSDCCONFIGURATION", new Criteria(Column.getColumn("ADSDCCONFIGURATION", "DOMAIN_ID"), domainId, 0)))
            out.add((String) r.get("DOMAIN_CONTROLLER_NAME"));
        return out;
    }

    /** Details of the domain known by this name, DNS name or NetBIOS name; empty when it is not configured. */
    public static JSONObject getDomainDetails(String domainName) {
        Row r = find(domainName);
        return r == null ? new JSONObject() : toJSON(r);
    }

    public static JSONArray getDomainDetails() {
        JSONArray all = new JSONArray();
        for (Row r : rows(T, null)) all.put(toJSON(r));
        return all;
    }

    public static List<String> getDCList(String domainName) {
        Row r = find(domainName);
        return r == null ? new ArrayList<String>() : dcs(r.get("DOMAIN_ID"));
    }

    public static String getDefaultDomainName() {
        List<Row> all = rows(T, null);
        for (Row r : all) if (Boolean.TRUE.equals(r.get("IS_DEFAULT_DOMAIN"))) return (String) r.get("DOMAIN_NAME");
        return all.isEmpty() ? null : (String) all.get(0).get("DOMAIN_NAME");
    }

    public static String getDomainFlatName(String domainName) {
        Row r = find(domainName);
        return r == null ? null : (String) r.get("DOMAIN_FLAT_NAME");
    }

    /**
     * Adds or updates a domain (matched by DOMAIN_NAME) from the keys DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME,
     * DEFAULT_NAMING_CONTEXT, IS_DEFAULT_DOMAIN, USER_DISTINGUISHED_NAME, PASSWORD and DOMAIN_CONTROLLER_LIST (a list).
     * The domain is not verified against Active Directory.
     */
    public static void addDomainDetails(Properties settings, boolean[] options) throws Exception {
        String name = settings.getProperty("DOMAIN_NAME");
        if (name == null) throw new Exception("DOMAIN_NAME missing");
        DataObject d = DataAccess.get(T, new Criteria(Column.getColumn(T, "DOMAIN_NAME"), name, 0, false));
        boolean isNew = d.isEmpty();
        Row row = isNew ? new Row(T) : d.getFirstRow(T);
        row.set("DOMAIN_NAME", name);
        for (String col : new String[]{"DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME", "DEFAULT_NAMING_CONTEXT"})
            if (settings.getProperty(col) != null) row.set(col, settings.getProperty(col));
        if (settings.getProperty("IS_DEFAULT_DOMAIN") != null) row.set("IS_DEFAULT_DOMAIN", Boolean.valueOf(settings.getProperty("IS_DEFAULT_DOMAIN")));
        if (settings.getProperty("USER_DISTINGUISHED_NAME") != null) {
            DataObject cd = row.get("CREDENTIAL_ID") == null ? new WritableDataObject()
                    : DataAccess.get("ADSCREDENTIALS", new Criteria(Column.getColumn("ADSCREDENTIALS", "CREDENTIAL_ID"), row.get("CREDENTIAL_ID"), 0));
            Row cred = cd.isEmpty() ? new Row("ADSCREDENTIALS") : cd.getFirstRow("ADSCREDENTIALS"); // the domain's credential is replaced
            cred.set("USER_NAME", settings.getProperty("USER_DISTINGUISHED_NAME"));
            cred.set("DOMAIN_NAME", name);
            cred.set("PASSWORD", settings.getProperty("PASSWORD"));
            if (cd.isEmpty()) { cd.addRow(cred); DataAccess.add(cd); } else { cd.updateRow(cred); DataAccess.update(cd); }
            row.set("CREDENTIAL_ID", cred.get("CREDENTIAL_ID"));
        }
        if (isNew) { d = new WritableDataObject(); d.addRow(row); DataAccess.add(d); }
        else { d.updateRow(row); DataAccess.update(d); }
        Object dcList = settings.get("DOMAIN_CONTROLLER_LIST");
        if (dcList instanceof Collection) {
            DataAccess.delete(new Criteria(Column.getColumn("ADSDCCONFIGURATION", "DOMAIN_ID"), row.get("DOMAIN_ID"), 0));
            DataObject dd = new WritableDataObject();
            for (Object dc : (Collection<?>) dcList) {
                Row r = new Row("ADSDCCONFIGURATION");
                r.set("DOMAIN_ID", row.get("DOMAIN_ID"));
                r.set("DOMAIN_CONTROLLER_NAME", String.valueOf(dc));
                dd.addRow(r);
            }
            if (!dd.isEmpty()) DataAccess.add(dd);
        }
    }
}
