/*
 * Uses each non-null cell value as a resource-bundle key and returns the localized text. Null
 * passes through unchanged. Both overloads behave the same and ignore their other arguments.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class I18NTransformer implements Transformer{
	
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues,Object value, boolean isForExporting,boolean isLinkNeeded) {
		if(value!=null) {	
			// ResourceBundle.getString throws MissingResourceException for an unknown key, so an
			// unmapped value fails this call instead of falling back.
			value = resourceBundle.getString(value.toString());
		}
		return value;
	}
	
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues,Object value, boolean isForExporting,boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		if(value!=null) {	
			value = resourceBundle.getString(value.toString());
		}
		return value;
	}

}
