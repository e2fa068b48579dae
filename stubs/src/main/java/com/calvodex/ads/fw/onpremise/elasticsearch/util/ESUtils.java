// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils): indices that the node
// has made read-only (index.blocks.read_only_allow_delete, set when the disk fills up).
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import java.util.ArrayList;
import java.util.List;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.settings.Settings;

public class ESUtils {
    public static List<String> getReadOnlyIndices(String[] indices) throws Exception {
        GetSettingsRequest req = new GetSettingsRequest().indices(indices).names("index.blocks.read_only_allow_delete")
                .indicesOptions(IndicesOptions.lenientExpandOpen());
        List<String> out = new ArrayList<String>();
        for (com.carrotsearch.hppc.cursors.ObjectObjectCursor<String, Settings> c : ESHandler.getRestClient().indices().getSettings(req, RequestOptions.DEFAULT).getIndexToSettings())
            if (c.value.getAsBoolean("index.blocks.read_only_allow_delete", false)) out.add(c.key);
        return out;
    }
}
