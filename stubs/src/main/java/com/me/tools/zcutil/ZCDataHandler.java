// Stand-in for the maker's usage-tracking client (com.me.tools.zcutil.ZCDataHandler): the product's provider of
// usage data.
package com.me.tools.zcutil;

import com.me.tools.upload.Response;
import java.util.Properties;

public interface ZCDataHandler {
    Properties getInstallationDetails();
    ApplicationData uploadData();
    int getProductVersion();
    Response getRecentResponse();
    void uploadODData(long dataVersion);
}
