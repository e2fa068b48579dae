// Stand-in for the maker's persistence framework (com.adventnet.persistence.xml): the generated values recorded for a
// data XML file.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import java.util.HashMap;

public class Do2XmlConverter {
    /** Pattern ("Table:column:name", lower case) to generated value for the conf file. */
    public static HashMap<String, Object> getUVHMap(Long confFileId) throws DataAccessException { return Xml2DoConverter.getPatternVsValue(confFileId); }
}
