/*
 * Shows retention-policy folder settings as one localized label for every non-empty aliased cell.
 * On export, FOLDERS_SETTINGS returns the label and other columns return "-". In HTML mode,
 * FOLDERS_SETTINGS also gets a "more" popup link carrying the escaped raw value and the row's
 * POLICY_ID. Null, "-", "" or unaliased cells give an empty string.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;

public class RetentionSettingsTransformer implements Transformer{
	@Override
	public Object renderCell(ResourceBundle bundle, ResultSet rs, Map<String, Object> columnProps, Map<String, String> inputs, Object columnValue, boolean isForExporting, boolean isLinkNeeded) {
		StringBuilder columnBuilder = new StringBuilder();
		try {			
			String displayName = (String) columnProps.get( "COLUMNALIAS" );
			Object values = columnValue;
			String content = "";
			if (values == null) {
				values = "-";
			}
			if (!values.equals("-") && !values.equals("") && displayName != null) {
				String val = null;
				ArrayList finalList = null;
				// The label is looked up before the export check, so a missing bundle key ends in
				// an empty result in both modes.
				content = bundle.getString("erp.report.common.column_value_text_folder_settings_value");
					if (isForExporting) {
						if (displayName.equalsIgnoreCase("FOLDERS_SETTINGS")) {
							return content;
						} else {
							return "-";
						}
					} else {
					// POLICY_ID is read only on the HTML path; getLong gives 0 for SQL NULL.
					Long policyId = rs.getLong("POLICY_ID");
					
					columnBuilder.append(content+" ");
					if (displayName.equalsIgnoreCase("FOLDERS_SETTINGS")) {
						columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" params='{\"stringSD\":\"");				
						columnBuilder.append(CommonUtil.htmlEscape(values.toString()));
						columnBuilder.append("\",\"policyId\":\"");
						columnBuilder.append(policyId);
						columnBuilder.append("\",\"methodName\":\"getRetentionFolderSettings\"}'>"+bundle.getString("erp.common.text_more")+"</a>");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return columnBuilder.toString();
	}
}
