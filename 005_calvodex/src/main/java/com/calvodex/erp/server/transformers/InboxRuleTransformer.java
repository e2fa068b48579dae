/*
 * Formats a comma-separated rule value. Export puts each item on its own line, while the view gets
 * HTML-escaped text separated by ", " with a trailing space. A null value yields null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class InboxRuleTransformer implements Transformer{

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object object, boolean isForExporting, boolean isLinkNeeded) {
		if(object !=null)
		{
			StringBuilder columnBuilder = new StringBuilder();
			try {
				String content=object.toString();
				int index =object.toString().indexOf(",");
				if (index != -1) {
					if(isForExporting) {
						// The replacement "\\\n" is an escaped newline, so each comma becomes a
						// line break.
						content=content.replaceAll(",", "\\\n");
					}else
					{
						content=content.replaceAll(",", ", ");
						content=CommonUtil.htmlEscape(content);

					}
					columnBuilder.append(content+" ");

				} else {
					// Without a comma, export returns the raw text and the view returns it
					// escaped, with no trailing space.
					columnBuilder.append(isForExporting ? object.toString() : CommonUtil.htmlEscape(object.toString()));
					if(isForExporting) {
						return object.toString();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return columnBuilder.toString();
		}
		return null;
	}

}
