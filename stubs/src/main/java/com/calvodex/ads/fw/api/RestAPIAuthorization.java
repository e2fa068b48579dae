// Stand-in for the maker's REST API user check com.calvodex.ads.fw.api.RestAPIAuthorization (implemented by the program).
package com.calvodex.ads.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestAPIAuthorization {
    boolean isAuthorized(HttpServletRequest request) throws Exception;

    default void cleanupTask(HttpServletRequest request, HttpServletResponse response) {
    }
}
