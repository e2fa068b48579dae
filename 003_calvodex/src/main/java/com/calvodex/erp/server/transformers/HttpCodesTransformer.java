/*
 * Turns HTTP_STATUS_CODE cells into localized descriptions. The code is looked up in a static copy
 * of the HttpStatusCodes table, and the row's DESCRIPTION is used as a resource bundle key. A
 * value such as "404.0" that misses is retried without its fraction. Other columns, unmatched
 * codes and any exception return the value unchanged.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class HttpCodesTransformer implements Transformer {
	/**
	 * Loaded once from cached persistence on the first non-null call and never refreshed.
	 */
	private static DataObject httpCodesDob = null;
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded) {
		try {
			if (values == null)
				return "-";
			String columnValues = values.toString();
			String columnAlias = (String) columnMap.get("COLUMNALIAS");
			
			// Loads before the alias check, so the first call on any column triggers the load.
			if (httpCodesDob == null) {
				httpCodesDob = CommonUtil.getCachedPersistence().get("HttpStatusCodes",(Criteria) null);
			}
			if (!columnAlias.equalsIgnoreCase("HTTP_STATUS_CODE")) {
				return values;
			}
			Criteria c = new Criteria(Column.getColumn("HttpStatusCodes","HTTP_STATUS_CODE_ID"), columnValues, 0,false);
			Row r = httpCodesDob.getRow("HttpStatusCodes", c);
			if(r!=null){
				// A DESCRIPTION missing from the bundle throws MissingResourceException, and the
				// catch returns the raw value.
				return resourceBundle.getString(r.get("DESCRIPTION").toString());
			}else if(!columnValues.contains(".0")){
				return values;
			}
			// Cuts at the first dot: "404.0" becomes "404" and is looked up again.
			columnValues = columnValues.substring(0, columnValues.indexOf("."));
			c = new Criteria(Column.getColumn("HttpStatusCodes","HTTP_STATUS_CODE_ID"), columnValues, 0,false);
			r = httpCodesDob.getRow("HttpStatusCodes", c);
			if(r==null){
				return values;
			}
			return resourceBundle.getString(r.get("DESCRIPTION").toString());
			
		} catch (Exception e) {
			e.printStackTrace();
			return values;
		}
	}
}
