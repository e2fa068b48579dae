/*
 * Hides mobile-access flags that do not apply to a server's version. It reads SERVER_ID from the
 * current result row and fetches that server's SERVER_VERSION from the Servers table. It returns
 * "-" for the ASYNC_ENABLED column on versions starting "6." and for OMA_ENABLED on any other
 * version; all other cases keep the value.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class MobileAccessTransformer extends DefaultTransformer{

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet rs, Map<String, Object> columnConfMap, Map<String, String> parameters, Object retValue, boolean isExport, boolean isFileExport) {
		Object output = retValue;
		// A null value skips the lookup and is returned as null.
		if(retValue !=null){
		
		try {
			long serverID =  rs.getLong("SERVER_ID");
			Criteria serversCri = null;
			String serverVersion = null;
			DataObject dao = null;
			SelectQuery serversSq = new SelectQueryImpl(Table.getTable("Servers"));
			serversSq.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			serversSq.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			serversCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Long.valueOf(serverID), QueryConstants.EQUAL);
			serversSq.setCriteria(serversCri);
			String columnAlias = (String)columnConfMap.get("COLUMNALIAS");
			dao = CommonUtil.getPersistence().get(serversSq);
			if (!dao.isEmpty()) {
				Row row = dao.getRow("Servers");
				if(row != null){
					serverVersion = (String) row.get("SERVER_VERSION");
				}
			}
			// An unknown version keeps the value. For example, alias OMA_ENABLED on a version
			// starting "8." reaches the final else and gives "-", while the same alias on "6.5"
			// returns the value.
			if(serverVersion == null){
				return output;
			}else if(serverVersion.startsWith("6.")&& columnAlias.equals("ASYNC_ENABLED")){
				return "-";
			}else if (serverVersion.startsWith("6.")|| !columnAlias.equals("OMA_ENABLED")){
				return output;
			} else {
				return "-";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		return output;
	}
}
