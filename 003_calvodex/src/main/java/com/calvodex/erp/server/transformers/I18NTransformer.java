/*
 * Treats a non-null cell value as a resource bundle key and returns the localized text it maps to.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class I18NTransformer implements Transformer{

	public Object renderCell(ResourceBundle resourceBundle,
			ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues,Object value,
			boolean isForExporting, boolean isLinkNeeded) {
		if(value != null){
			// Null passes through, but a key absent from the bundle makes getString throw rather
			// than return the key.
			value = resourceBundle.getString(value.toString());
		}
		return value;
	}

}
