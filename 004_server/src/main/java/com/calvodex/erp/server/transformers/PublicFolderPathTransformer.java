package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;

import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class PublicFolderPathTransformer extends DefaultTransformer {

    @Override
    public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
        // Paths are stored URL-encoded, so they are decoded as UTF-8 and then HTML-escaped. If
        // decoding throws, the raw value comes back HTML-escaped; null stays null.
        if (value != null) {
            String publicFolderPath = value.toString();
            try {
                publicFolderPath = CommonUtil.htmlEscape(URLDecoder.decode(publicFolderPath, "UTF-8"));
                value = publicFolderPath;
            } catch (Exception e) {
                value = CommonUtil.htmlEscape(publicFolderPath);
            }
            return value;
        }
        return value;
    }
}
