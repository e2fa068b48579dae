/*
 * Contract for rendering one report cell value: one overload works from a JDBC ResultSet row and
 * its column map, the other from a ColumnConfiguration plus the other required columns and their
 * values, and both return the object to display.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public interface Transformer {
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded);
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfig, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> requiredColumns, Map<String, Object> columnVsValueMap);
}
