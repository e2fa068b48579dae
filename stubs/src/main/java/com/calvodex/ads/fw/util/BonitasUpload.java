// Stand-in for the maker's support-log upload tracker com.calvodex.ads.fw.util.BonitasUpload: whether
// the logs of a failed build were uploaded (product parameter LOGS_UPLOADED_BUILD). The vendor's upload
// service is not reachable from here, so nothing records an upload unless the parameter is set.
package com.calvodex.ads.fw.util;

public class BonitasUpload {
    public static boolean isLogsUploaded(long buildNumber) {
        return String.valueOf(buildNumber).equals(CommonUtil.getProductParamValue("LOGS_UPLOADED_BUILD"));
    }
}
