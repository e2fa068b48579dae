// Stand-in for the maker's update manager (com.adventnet.tools.update.installer.UpdateManager): settings of the
// install being patched: its build region (product.build_region of conf/product.conf) and the update-manager
// configuration (no keystore password is configured in this build). Its main is the update tool's part on an installed
// home (server.home), run as `mvn -B -q exec:java -Dexec.mainClass=com.adventnet.tools.update.installer.UpdateManager
// -Dexec.args=<patch folder>`: the patch folder holds the patch's data XML files at their paths under the home (e.g.
// conf/adsf/delegation/ADSRoleVsActions.xml) and, if the patch has them, its execution properties (patch.properties).
package com.adventnet.tools.update.installer;

import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.*;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.calvodex.erp.patchupdate.*;
import com.calvodex.erp.updatemanager.ERPDDChangeListener;
import com.calvodex.erp.updatemanager.ERPDOXMLChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.net.URL;

public class UpdateManager {
    public static class InstanceConfig {
        public String getKeyStorePassword() { return null; }
    }

    public static InstanceConfig getInstanceConfig() { return new InstanceConfig(); }

    public static String getRegion() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "product.conf").toFile())) {
            p.load(in);
        } catch (Exception e) {
            return "";
        }
        return p.getProperty("product.build_region", "");
    }

    /** The program's hooks in the tool's order: pre-invoke and the DB-params step, validator, pre-processor; for each data file (higher
     *  preference first) the table changes it needs (columns its rows name that their table lacks) through the DD change
     *  listener and its data changes (installed copy to patch copy) through the DO-XML change listener; post-processor. */
    public static void main(String[] args) throws Exception {
        Path patch = Paths.get(args[0]);
        String home = new File(PersistenceInitializer.getServerHome()).getAbsolutePath();   // as the host (Starter) sets them
        System.setProperty("server.home", home);
        if (System.getProperty("server.dir") == null) System.setProperty("server.dir", home);
        Properties exec = new Properties();
        if (Files.exists(patch.resolve("patch.properties"))) try (InputStream in = Files.newInputStream(patch.resolve("patch.properties"))) { exec.load(in); }
        exec.setProperty("home", home);
        int invoked = new ERPUMPreInvoke().install(exec), params = new DBParamsPreProcessor().install(exec);
        System.out.println("UMPreInvoke " + invoked + "\nDBParamsPreProcessor " + params);
        boolean allowed = new ERPDefaultPatchValidator().allowProductUpgrade(null, new XmlData());
        System.out.println("allowProductUpgrade " + allowed);
        if (invoked != 1 || params != 1 || !allowed) System.exit(9);    // 9: a step failed, the patch is not applied
        new ERPDefaultPreProcessor().installPatch(exec);
        ERPDDChangeListener dd = new ERPDDChangeListener();
        ERPDOXMLChangeListener doxml = new ERPDOXMLChangeListener();
        List<String> files;
        try (Stream<Path> s = Files.walk(patch)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).map(p -> patch.relativize(p).toString().replace(File.separatorChar, '/'))
                .sorted(Comparator.comparing((String f) -> -doxml.getPreference(f)).thenComparing(f -> f)).collect(Collectors.toList());
        }
        for (String rel : files) {
            if (doxml.skipXML(rel)) continue;
            URL url = patch.resolve(rel).toUri().toURL();
            alter(dd, Xml2DoConverter.transform(url));
            DataObject conf = DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), rel, QueryConstants.EQUAL));
            if (conf.isEmpty()) { Row r = new Row("ConfFile"); r.set("URL", rel); conf.addRow(r); DataAccess.add(conf); }
            Long fileId = (Long) conf.getFirstRow("ConfFile").get("FILEID");
            Map<String, Object> pv = new HashMap<>();    // every generated id recorded so far, so that files can name each other's rows
            for (Iterator<Row> it = DataAccess.get("UVHValues", (Criteria) null).getRows("UVHValues"); it.hasNext(); ) { Row r = it.next(); pv.put((String) r.get("PATTERN"), r.get("GENVALUES")); }
            File installed = new File(home, rel);
            DataObject oldDO = installed.exists() ? Xml2DoConverter.transform(installed.toURI().toURL(), true, new HashMap<>(pv)) : new WritableDataObject();
            DataObject newDO = Xml2DoConverter.transform(url, true, pv);
            DataAccess.fillGeneratedValues(oldDO);
            DataAccess.fillGeneratedValues(newDO);
            DataObject existing = new WritableDataObject();
            for (String t : newDO.getTableNames()) existing.append(DataAccess.get(t, (Criteria) null));
            XmlChangeNotifyObject change = new XmlChangeNotifyObject(existing, oldDO.diff(newDO));
            if (!doxml.preInvoke(rel, change)) continue;
            DataObject diff = change.getXMLDiffDO(), apply = new WritableDataObject();
            Set<String> inserted = new HashSet<>();
            int rows = 0;
            for (String op : new String[] {"insert", "update", "delete"}) {
                HashMap m = diff.getActionsFor(op);
                if (m != null) for (Object l : m.values()) for (Object a : (List) l) {
                    Row r = ((ActionInfo) a).getValue();
                    if (op.equals("delete")) {           // by key: the listener may have dropped the action, never the row
                        Criteria key = null;
                        for (String c : r.getPKColumns()) { Criteria k = new Criteria(Column.getColumn(r.getTableName(), c), r.get(c), QueryConstants.EQUAL); key = key == null ? k : key.and(k); }
                        if (key != null) DataAccess.delete(r.getTableName(), key);
                    } else if (diff.findRow(r) != null) { // the listener may have dropped the row, not the action
                        apply.addRow(r);
                        rows++;
                        for (String c : r.getColumns()) inserted.add((r.getTableName() + ":" + c + ":" + r.get(c)).toLowerCase());
                    }
                }
            }
            DataAccess.update(apply);
            DataObject uvh = new WritableDataObject();   // the ids generated for the file's rows, by the names the file gives them
            for (Map.Entry<String, Object> e : pv.entrySet()) if (e.getValue() instanceof UniqueValueHolder) {
                UniqueValueHolder u = (UniqueValueHolder) e.getValue();
                if (!inserted.contains((u.getTableName() + ":" + u.getColumnName() + ":" + u.getValue()).toLowerCase())) continue;
                Row r = new Row("UVHValues");
                r.set("PATTERN", e.getKey()); r.set("GENVALUES", u.getValue()); r.set("TABLE_NAME", u.getTableName()); r.set("FILEID", fileId); r.set("COLUMN_NAME", u.getColumnName());
                uvh.addRow(r);
            }
            DataAccess.add(uvh);
            installed.getParentFile().mkdirs();
            Files.copy(patch.resolve(rel), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("DO-XML " + rel + " rows " + rows);
            doxml.postInvoke(rel, apply);
        }
        new ERPDefaultPostProcessor().installPatch(exec);
        System.exit(0);
    }

    /** The columns the file's rows name that their table lacks are added (as text) through the DD change listener. */
    private static void alter(ERPDDChangeListener dd, DataObject d) throws Exception {
        for (String t : d.getTableNames()) {
            AlterTableQueryImpl atq = new AlterTableQueryImpl(t);
            Set<String> added = new HashSet<>();
            for (Iterator<Row> it = d.getRows(t); it.hasNext(); ) {
                Row r = it.next();
                if (r.getTableDefinition() != null) for (String c : r.getColumns())
                    if (r.getTableDefinition().getColumnDefinitionByName(c) == null && added.add(c.toUpperCase())) atq.addColumn(c.toUpperCase(), "CHAR");
            }
            if (atq.getAlterOperations().isEmpty() || !dd.preInvokeForAlterTable(atq)) continue;
            DataAccess.alterTable(atq);
            dd.postInvokeForAlterTable(atq);
        }
    }
}
