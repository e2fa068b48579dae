// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESIndexSplitterTask): starts
// the next split of an index (see ESIndexSplittingHandler): creates <base>_part<n+1> with the given settings and records it.
package com.calvodex.ads.fw.onpremise.elasticsearch.schedule;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import org.json.JSONObject;

public class ESIndexSplitterTask {
    /** indexName: the index or its latest split. */
    public static void createNewIndex(String indexName, JSONObject indexSettings) throws Exception {
        int at = indexName.toLowerCase().lastIndexOf(ESIndexSplittingHandler.PART);
        String base = at > 0 && indexName.substring(at + ESIndexSplittingHandler.PART.length()).matches("\\d+") ? indexName.substring(0, at) : indexName;
        String next = base + ESIndexSplittingHandler.PART + (ESIndexSplittingHandler.getLatestPart(base) + 1);
        ESHandler.createIndex(next.toLowerCase(), indexSettings, true);
        Row row = new Row("ADSESIndexSplitting");
        row.set("INDEX_NAME", next);
        DataObject d = new WritableDataObject();
        d.addRow(row);
        DataAccess.add(d);
    }
}
