/*
 * Lets a report column convert a raw cell value into the value that is displayed or exported.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public interface Transformer {
	abstract Object renderCell(ResourceBundle resourceBundle, ResultSet result, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean pdfStatus, boolean isLinkNeeded);
}
