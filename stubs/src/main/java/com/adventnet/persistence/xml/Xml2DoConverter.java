// Stand-in for the maker's persistence framework (com.adventnet.persistence.xml): reads a data XML file into a
// DataObject. Each element under the root is a row: element name = table, attributes = columns (names matched
// case-insensitively). A value of a database-generated column is a symbolic name; its pattern "Table:column:name"
// gives the id already generated for it (patternVsValue, from table UVHValues) or else a placeholder filled when the
// rows are added (put into patternVsValue too, for the caller to record in UVHValues). Other columns whose value is such
// a name (same column name, or a foreign key to it) share the id.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.*;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.File;
import java.net.URL;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

public class Xml2DoConverter {
    public static DataObject transform(String path) throws DataAccessException, org.xml.sax.SAXException, java.io.IOException {
        try { return transform(new InputSource(new File(path).toURI().toString()), null); }
        catch (DataAccessException | org.xml.sax.SAXException | java.io.IOException | RuntimeException e) { throw e; }
        catch (Exception e) { throw new org.xml.sax.SAXException(e); }
    }
    public static DataObject transform(URL url) throws Exception { return transform(new InputSource(url.toString()), null); }
    public static DataObject transform(InputSource in) throws Exception { return transform(in, null); }
    public static DataObject transform(URL url, boolean resolveGeneratedValues, Map patternVsValue) throws Exception {
        return transform(new InputSource(url.toString()), resolveGeneratedValues ? patternVsValue : null);
    }

    /** Pattern ("Table:column:name") to generated value, from the UVHValues rows of the conf file. */
    public static HashMap<String, Object> getPatternVsValue(Long fileId) throws DataAccessException {
        HashMap<String, Object> m = new HashMap<>();
        DataObject d = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), fileId, QueryConstants.EQUAL));
        for (Iterator<Row> it = d.getRows("UVHValues"); it.hasNext(); ) {
            Row r = it.next();
            m.put(((String) r.get("PATTERN")).toLowerCase(), r.get("GENVALUES"));
        }
        return m;
    }

    private static DataObject transform(InputSource in, Map patternVsValue) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
        Map<String, Object> ids = new HashMap<>();
        if (patternVsValue != null) for (Object o : patternVsValue.entrySet()) ids.put(String.valueOf(((Map.Entry) o).getKey()).toLowerCase(), ((Map.Entry) o).getValue());
        List<Element> rows = new ArrayList<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) rows.add((Element) n);
        DataObject d = new WritableDataObject();
        List<Row> made = new ArrayList<>();
        for (Element e : rows) {                       // generated columns first, so that references can find them
            Row r = new Row(e.getTagName());
            TableDefinition td = r.getTableDefinition();
            for (ColumnDefinition c : td == null ? Collections.<ColumnDefinition>emptyList() : td.getColumnList()) {
                if (c.getUniqueValueGeneration() == null) continue;
                String v = attr(e, c.getColumnName());
                if (v == null) continue;
                String pattern = (e.getTagName() + ":" + c.getColumnName() + ":" + v).toLowerCase();
                Object id = ids.get(pattern);
                if (id == null) {                      // a new pattern goes back into the caller's map too, to be recorded
                    ids.put(pattern, id = r.get(c.getColumnName()));
                    if (patternVsValue != null) patternVsValue.put(e.getTagName() + ":" + c.getColumnName() + ":" + v, id);
                }
                else r.set(c.getColumnName(), id instanceof UniqueValueHolder ? id : id);
            }
            made.add(r);
        }
        for (int i = 0; i < rows.size(); i++) {
            Element e = rows.get(i);
            Row r = made.get(i);
            TableDefinition td = r.getTableDefinition();
            NamedNodeMap attrs = e.getAttributes();
            for (int a = 0; a < attrs.getLength(); a++) {
                String col = attrs.item(a).getNodeName(), v = attrs.item(a).getNodeValue();
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col);
                if (cd != null && cd.getUniqueValueGeneration() != null) continue;
                Object ref = reference(td, cd == null ? col : cd.getColumnName(), v, ids);
                r.set(cd == null ? col : cd.getColumnName(), ref != null ? ref : v);
            }
            d.addRow(r);
        }
        return d;
    }

    private static String attr(Element e, String col) {
        NamedNodeMap attrs = e.getAttributes();
        for (int a = 0; a < attrs.getLength(); a++) if (attrs.item(a).getNodeName().equalsIgnoreCase(col)) return attrs.item(a).getNodeValue();
        return null;
    }

    /** The generated id a value names: through a foreign key of the column, else any generated column of the same name. */
    private static Object reference(TableDefinition td, String col, String v, Map<String, Object> ids) {
        if (td != null) for (ForeignKeyDefinition fk : td.FKDefs()) for (String[] p : fk.getForeignKeyColumns())
            if (p[0].equalsIgnoreCase(col)) {
                Object id = ids.get((fk.getMasterTableName() + ":" + p[1] + ":" + v).toLowerCase());
                if (id != null) return id;
            }
        String tail = (":" + col + ":" + v).toLowerCase();
        for (Map.Entry<String, Object> e : ids.entrySet()) if (e.getKey().endsWith(tail)) return e.getValue();
        return null;
    }
}
