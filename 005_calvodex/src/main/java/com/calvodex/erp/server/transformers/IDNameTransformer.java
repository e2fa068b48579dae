/*
 * Turns a numeric ID cell into a display name for a report row, choosing the lookup by the
 * column's name or alias. Most ID columns read an ID-to-name map from the organisation's
 * ExchangeObjMaps, which is found through the orgId input. Department IDs go through
 * DepartmentHandler instead. The name is returned raw for export and HTML-escaped for the view.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class IDNameTransformer implements Transformer{

	/**
	 * Maps the ID value to Name value and returns is to the View
	 */
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {

		String name = null;
		if(value != null) {
			Map<Long, String> idNameMap =null;
			// orgId must be present and numeric in inputValues. The cell value must also parse as
			// a long for any lookup, or NumberFormatException leaves this method.
			Long orgId = Long.parseLong(inputValues.get("orgId"));
			ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
			String columnName = (String)columnMap.get("COLUMNNAME");
			String columnAlias = (String)columnMap.get("COLUMNALIAS");
			// Defaulting a missing alias to empty lets the equals checks below run without a null
			// guard; COLUMNNAME itself must be set.
			columnAlias = (columnAlias == null ? "" : columnAlias);
			if(columnName.equals("ADMIN_ID") || columnAlias.equals("ADMIN_ID")){
				idNameMap = exchObjMap.getAdminGroupIDNameMap();
			}
			else if(columnName.equals("SERVER_ID") || columnName.equals("DESTINATION_SERVER_ID") || columnAlias.equals("SERVER_ID") || columnAlias.equals("DESTINATION_SERVER_ID")){
				idNameMap = exchObjMap.getServersIDNameMap();  
			}
			else if(columnName.equals("ROUTE_ID") || columnAlias.equals("ROUTE_ID")){
				idNameMap = exchObjMap.getRouteGroupIDNameMap();	
			}
			else if(columnName.equals("STORAGE_ID") || columnAlias.equals("STORAGE_ID")){
				idNameMap = exchObjMap.getStorageGroupIDNameMap();
			}
			else if(columnName.equals("PRIVATE_STORE_ID") || columnAlias.equals("PRIVATE_STORE_ID")){
				idNameMap = exchObjMap.getprivatestoreNameIDMap();	
			}
			else if(columnName.equals("DEPARTMENT_ID") || columnAlias.equals("DEPARTMENT_ID")) {
				name = DepartmentHandler.getInstance().getDepartmentName(Long.parseLong(value.toString()), orgId);
			}
			else if(columnName.equals("DEPARTMENT_NAME")){
				name = value.toString();
			}
			// Runs only for the map-backed columns. An ID absent from its map gives a null name,
			// as does any column not matched above.
			if(idNameMap!=null) {
				name = idNameMap.get(Long.parseLong(value.toString()));
			}
		}
		return isForExporting ? name : CommonUtil.htmlEscape(name);
	}

}
