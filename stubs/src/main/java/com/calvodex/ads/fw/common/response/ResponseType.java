// Stand-in for the maker's response content types com.calvodex.ads.fw.common.response.ResponseType.
package com.calvodex.ads.fw.common.response;

public enum ResponseType {
    APPLICATIONJSON("application/json;charset=UTF-8");

    private final String type;

    ResponseType(String type) {
        this.type = type;
    }

    public String getResponseType() {
        return type;
    }
}
