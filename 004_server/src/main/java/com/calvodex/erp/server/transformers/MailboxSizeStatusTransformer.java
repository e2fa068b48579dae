/*
 * Turns a mailbox size cell into a localized quota status, or shows a raw limit column with -1
 * spelled out as Unlimited. The ResultSet overload divides the size by 1024 and reads three limits
 * from the row, choosing mailbox-level or database-level columns by QUOTA_FLAG. It then reports
 * the most severe limit exceeded. The configuration overload always returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class MailboxSizeStatusTransformer implements Transformer{
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet rs, Map<String, Object> columnConfMap, Map<String, String> parameters, Object retValue, boolean isExport, boolean isFileExport) {
		try {
			String columnAlias = (String)columnConfMap.get("COLUMNALIAS");
			// The three limit aliases bypass the status logic. Their value is returned as text,
			// null stays null, and "-1" becomes the literal "Unlimited" rather than a
			// resource-bundle string.
			if("Mailbox_storage_limit".equals(columnAlias) || "Mailbox_over_limit".equals(columnAlias) || "Mailbox_hard_limit".equals(columnAlias)){
				String result = retValue != null ? retValue.toString() : null;
				if("-1".equalsIgnoreCase(result)){
					result ="Unlimited";
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Long warninglimit = 0L;
		Long prohibitsend = 0L ,prohibitsendreceive =0L;
		// Locale.ROOT keeps '.' as the decimal separator so Float.parseFloat can read the string
		// back. Setting a minimum of four fraction digits also raises the pattern's maximum, so
		// 2048 becomes "2.0000" and 1536 becomes "1.5000".
		DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ROOT));
		df.setMinimumFractionDigits(4);
		df.setMinimumIntegerDigits(1);
		retValue = df.format((Float.parseFloat(retValue.toString()))/1024.0);
		Float size = Float.parseFloat(retValue.toString());
		String output = null;
		try {
			String quotaflag = rs.getString("QUOTA_FLAG");
			// QUOTA_FLAG "false", in any letter case, selects the M_ limit columns, and any other
			// value selects the D_ columns. A null limit column leaves that limit null.
			if(quotaflag.equalsIgnoreCase("false")){
				warninglimit = rs.getString("M_STORAGE_LIMIT")!=null?Long.valueOf(Long.parseLong(rs.getString("M_STORAGE_LIMIT"))):null;
				prohibitsend = rs.getString("M_OVER_LIMIT")!=null?Long.valueOf(Long.parseLong(rs.getString("M_OVER_LIMIT"))):null;
				prohibitsendreceive = rs.getString("M_HARD_LIMIT")!=null?Long.valueOf(Long.parseLong(rs.getString("M_HARD_LIMIT"))):null;
			}
			else{
				warninglimit = rs.getString("D_STORAGE_LIMIT")!=null?Long.valueOf(Long.parseLong(rs.getString("D_STORAGE_LIMIT"))):null;
				prohibitsend = rs.getString("D_OVER_LIMIT")!=null?Long.valueOf(Long.parseLong(rs.getString("D_OVER_LIMIT"))):null;
				prohibitsendreceive = rs.getString("D_HARD_LIMIT")!=null?Long.valueOf(Long.parseLong(rs.getString("D_HARD_LIMIT"))):null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Checks run from most to least severe, so only one status is reported. For example, size
		// 5.0 with hard, over and storage limits 4, 3 and 2 gives prohibit-send-receive, while 2.5
		// gives issue-warning.
		if(prohibitsendreceive==null && prohibitsend==null && warninglimit==null){
			output = resourceBundle.getString("erp.report.common.column_value_mailbox_status_no_check");
		}else if(prohibitsendreceive!=null && size > prohibitsendreceive){
			output = resourceBundle.getString("erp.report.common.column_value_mailbox_status_prohibit_send_receive");
		}else if(prohibitsend!=null && size > prohibitsend){
			output = resourceBundle.getString("erp.report.common.column_value_mailbox_status_prohibit_send");
		}else if(warninglimit!=null && size > warninglimit){
			output = resourceBundle.getString("erp.report.common.column_value_mailbox_status_issue_warning");
		}else{
			output = resourceBundle.getString("erp.report.common.column_value_mailbox_status_below_limit");
		} 
		return output;
	}
	
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> parameters,
			Object value, boolean isExport, boolean isFileExport, List<ColumnConfiguration> columnConfigurationList, Map<String,Object> fullRow) {
		return null;
	}
}
