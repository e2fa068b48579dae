// Stand-in for the maker's persistence framework (com.adventnet.persistence.xml): the generated values recorded for a
// data XML file.
package com.adventnet.persistence.xml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import java.util.Iterator;

public class Do2XmlConverter {
    /** "Table:column:generated value" (column in lower case, as UrlClicksHandler asks) to the pattern it was generated for, from the UVHValues rows of the conf file. */
    public static HashMap<String, Object> getUVHMap(Long confFileId) throws DataAccessException {
        HashMap<String, Object> m = new HashMap<>();
        DataObject d = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), confFileId, QueryConstants.EQUAL));
        for (Iterator<Row> it = d.getRows("UVHValues"); it.hasNext(); ) {
            Row r = it.next();
            m.put(r.get("TABLE_NAME") + ":" + String.valueOf(r.get("COLUMN_NAME")).toLowerCase() + ":" + r.get("GENVALUES"), r.get("PATTERN"));
        }
        return m;
    }
}
