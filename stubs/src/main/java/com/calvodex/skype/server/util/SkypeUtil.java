// Stand-in for the Skype for Business module (com.calvodex.skype.server.util.SkypeUtil), which is not part of this
// build: answers from its tables (SkypeForest, SkypeReports, SkypeReportConfig), which stay empty without the module.
package com.calvodex.skype.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkypeUtil {
    private static final Logger LOG = Logger.getLogger(SkypeUtil.class.getName());

    /** The forest's SkypeForest row as JSON (with null: the first forest); empty when there is none. */
    public static JSONObject getForestDetails(Long forestId) {
        JSONArray forests = getForestDetails(forestId == null ? null : (Object) new Criteria(Column.getColumn("SkypeForest", "FOREST_ID"), forestId, QueryConstants.EQUAL));
        return forests.length() == 0 ? new JSONObject() : forests.getJSONObject(0);
    }

    /** The SkypeForest rows matching the Criteria (all when null), by FOREST_ID, as JSON. */
    public static JSONArray getForestDetails(Object criteria) {
        JSONArray out = new JSONArray();
        try {
            DataObject d = DataAccess.get("SkypeForest", (Criteria) criteria);
            d.sortRows("SkypeForest", new SortColumn(Column.getColumn("SkypeForest", "FOREST_ID"), true));
            for (Iterator<Row> it = d.getRows("SkypeForest"); it.hasNext(); ) out.put(json(it.next()));
        } catch (Exception e) {
            LOG.log(Level.INFO, "No Skype forests: " + e);
        }
        return out;
    }

    static JSONObject json(Row r) {
        JSONObject o = new JSONObject();
        for (String c : r.getColumns()) o.put(c, r.get(c) == null ? JSONObject.NULL : r.get(c));
        return o;
    }

    public static Long getDefaultForestId() {
        Object id = getForestDetails((Long) null).opt("FOREST_ID");
        return id instanceof Number ? ((Number) id).longValue() : null;
    }

    /** The module keeps no pool data here. */
    public static String getPoolName(Long poolId) { return null; }

    /** FOREST_ID of the report's configuration (SkypeReports.REPORT_CONF_ID to SkypeReportConfig); null when unknown. */
    public static Long getForestIdFromReportId(String reportId) {
        try {
            Object conf = DataAccess.get("SkypeReports", new Criteria(Column.getColumn("SkypeReports", "REPORT_ID"), Long.valueOf(reportId), QueryConstants.EQUAL))
                .getFirstValue("SkypeReports", "REPORT_CONF_ID");
            if (conf == null) return null;
            Object forest = DataAccess.get("SkypeReportConfig", new Criteria(Column.getColumn("SkypeReportConfig", "REPORT_CONF_ID"), conf, QueryConstants.EQUAL))
                .getFirstValue("SkypeReportConfig", "FOREST_ID");
            return forest instanceof Number ? ((Number) forest).longValue() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
