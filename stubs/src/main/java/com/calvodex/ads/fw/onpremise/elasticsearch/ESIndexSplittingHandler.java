// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler): an index that
// grew too large is continued in split indices <name>_part1, _part2, ..., each recorded as a row of ADSESIndexSplitting
// (INDEX_NAME); new documents go to the latest one.
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESIndexSplittingHandler {
    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    public static final String PART = "_part";

    /** Number of the latest split of the index, 0 when it has not been split. */
    public static int getLatestPart(String indexName) {
        int latest = 0;
        String prefix = (indexName + PART).toLowerCase();
        try {
            DataObject d = DataAccess.get("ADSESIndexSplitting", new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), indexName + PART, QueryConstants.STARTS_WITH, false));
            for (Iterator<?> it = d.getRows("ADSESIndexSplitting"); it.hasNext(); ) {
                String name = String.valueOf(((com.adventnet.persistence.Row) it.next()).get("INDEX_NAME")).toLowerCase();
                if (name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d+"))
                    latest = Math.max(latest, Integer.parseInt(name.substring(prefix.length())));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Reading the splits of " + indexName + " failed", e);
        }
        return latest;
    }

    public static String getLatestIndex(String indexName) {
        int part = getLatestPart(indexName);
        return part == 0 ? indexName : indexName + PART + part;
    }
}
