// Stand-in for the maker's persistence accessor com.calvodex.ads.fw.common.db.DBHandler.
package com.calvodex.ads.fw.common.db;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.util.CommonUtil;

public class DBHandler {
    public static Persistence getPersistenceObject() {
        return CommonUtil.getPersistence();
    }
}
