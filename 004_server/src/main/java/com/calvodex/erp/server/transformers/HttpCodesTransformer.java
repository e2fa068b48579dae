/*
 * Turns an HTTP status code cell into readable text. A null cell becomes "-". For the
 * HTTP_STATUS_CODE column, the value is matched against the HttpStatusCodes rows, and the matching
 * row's DESCRIPTION is used as a resource-bundle key. Those rows are loaded on first use into a
 * static field that every instance shares. The column-configuration overload returns its value
 * unchanged.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class HttpCodesTransformer implements Transformer{

	private static DataObject httpCodesDob=null;

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues,Object values, boolean isForExporting,boolean isLinkNeeded) 
	{
		try{
			if(values==null) {
				return "-";
			}
			String columnValues= values.toString();
			String columnAlias = (String) columnMap.get("COLUMNALIAS");
			if (httpCodesDob==null) {
				httpCodesDob = CommonUtil.getCachedPersistence().get("HttpStatusCodes",(Criteria)null);
			}
			if(columnAlias.equalsIgnoreCase("HTTP_STATUS_CODE")) {
				Criteria c=new Criteria(Column.getColumn("HttpStatusCodes", "HTTP_STATUS_CODE_ID"), columnValues, QueryConstants.EQUAL, false);
				Row r = httpCodesDob.getRow("HttpStatusCodes", c);
				if(r!=null) {
					return resourceBundle.getString(r.get("DESCRIPTION").toString());
				}else {
					// A numeric value such as "404.0" misses the first lookup, so it is cut at the
					// first "." to "404" and looked up again. If it still misses, the original
					// value is returned.
					if(columnValues.contains(".0")) {
						columnValues = columnValues.substring(0, columnValues.indexOf("."));
						c = new Criteria(Column.getColumn("HttpStatusCodes", "HTTP_STATUS_CODE_ID"), columnValues, QueryConstants.EQUAL, false);
						r = httpCodesDob.getRow("HttpStatusCodes", c);
						if(r==null) {
							return values;
						}else {
							return resourceBundle.getString(r.get("DESCRIPTION").toString());
						}
					}else {
						return values;
					}
				}
			}
			return values;
		}
		catch(Exception e) {
			e.printStackTrace();
			return values;
		}
	}
	
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues,Object value, boolean isForExporting,boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		return value;
	}
	
}
