/*
 * Renders the folder-settings column of a retention-policy report. On screen, non-empty values
 * become a localized label plus a "more" popup link that carries the escaped settings string and
 * the row's POLICY_ID to getRetentionFolderSettings. On export, FOLDERS_SETTINGS gives just the
 * label and other columns give "-". Null, "-" and "" produce an empty string.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class RetentionSettingsTransformer implements Transformer{
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String,Object> columnMap, Map<String, String> inputValues,Object values, boolean isForExporting, boolean isLinkNeeded) {
		 StringBuilder columnBuilder = new StringBuilder();
	        try {
	            String displayName = (String) columnMap.get("COLUMNALIAS");
	            String content = "";
	            if (values == null) {
	                values = "-";
	            }
	            if (!values.equals("-") && !values.equals("") && displayName != null) {
	            	String val = null;
	                ArrayList finalList = null;
	                content = resourceBundle.getString("erp.report.common.column_value_text_folder_settings_value");
	                // Export returns before POLICY_ID is read, so exporting never touches the
	                // result set.
	                if (isForExporting) {
		                    if(displayName.equalsIgnoreCase("FOLDERS_SETTINGS")) {
			                	return content;
		                    } else {
		                    	return "-";
		                    }
	                    }
	                Long policyId = resultSet.getLong("POLICY_ID");
	                // Columns other than FOLDERS_SETTINGS still show the label, only without a
	                // link.
	                columnBuilder.append(content + " ");
	                if(displayName.equalsIgnoreCase("FOLDERS_SETTINGS")) {
	                	columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" params='{\"stringSD\":\"");
					   	columnBuilder.append(CommonUtil.htmlEscape(values.toString()));			
					   	columnBuilder.append("\",\"policyId\":\"");
					   	columnBuilder.append(policyId);
					   	columnBuilder.append("\",\"methodName\":\"getRetentionFolderSettings\"}'>" + resourceBundle.getString("erp.common.text_more") + "</a>");
	                }
	            }
	        } catch (Exception e) {
	            // Errors are printed, and the partial string is returned.
	            e.printStackTrace();
	        }
	        return columnBuilder.toString();
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		// Returns null. Only the ResultSet overload renders this column.
		return null;
	}

}
