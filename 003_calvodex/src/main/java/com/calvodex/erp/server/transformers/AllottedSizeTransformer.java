/*
 * Substitutes a localized "unrestricted" label for a missing cell value in the mailbox size report
 * column; any non-null value is returned unchanged.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class AllottedSizeTransformer  extends DefaultTransformer{

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
		// Only null triggers the lookup, so zero or empty values are shown exactly as given.
		if (  value == null ) {			
			value = resourceBundle.getString("erp.report.mailboxes.mailboxSizeVSAllocSize.columnValue_text_unrestricted");   
		}
		return value;
	}
	
}
