/*
 * Turns a raw mailbox size into a localized status label by comparing it with three limits read
 * from the current result-set row. The raw value is divided by 1024, formatted, then parsed back
 * as a float. QUOTA_FLAG picks the M_ or D_ limit columns. The limits are tested from hard limit
 * down to warning, so a size over several limits gets only the first match, and a row with no
 * limits gets the "no check" label.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class MailboxSizeStatusTransformer implements Transformer {

	@Override
	public Object renderCell(ResourceBundle displayResource,
			ResultSet resultSet, Map<String, Object> columnData,
			Map<String, String> columnInfo, Object columnValue,
			boolean forExporting, boolean requiredForColumnLink) {

		Long warninglimit = 0L;
		Long prohibitsend = 0L;
		Long	prohibitsendreceive = 0L;

		// Locale.ROOT keeps the decimal separator a dot, so the Float.parseFloat of the formatted
		// text below works whatever the default locale is.
		DecimalFormat df =new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ROOT));
        // A minimum of four fraction digits also raises the pattern's two-digit maximum to four.
        df.setMinimumFractionDigits(4);   
        df.setMinimumIntegerDigits(1);   
        // For example, 3000 becomes 3000 / 1024 = 2.9296875, formatted as "2.9297"; this scaled
        // value, not the raw one, is compared with the limits.
        columnValue=	df.format(Float.parseFloat(columnValue.toString())/1024.0);
		
        Float size = Float.parseFloat(columnValue.toString());
        String output = null;
        try {
        String quotaflag = resultSet.getString("QUOTA_FLAG");
        // A "false" flag in any letter case selects the M_ columns; any other value selects the D_
        // columns.
        if(quotaflag.equalsIgnoreCase("false"))
        {
        	// A SQL NULL limit becomes null, and the checks below then skip that limit.
        	warninglimit = (null !=resultSet.getString("M_STORAGE_LIMIT")) ?  Long.parseLong(resultSet.getString("M_STORAGE_LIMIT")) : null;
        	prohibitsend= (null !=resultSet.getString("M_OVER_LIMIT")) ? Long.parseLong(resultSet.getString("M_OVER_LIMIT")) : null;
        	prohibitsendreceive= (null !=resultSet.getString("M_HARD_LIMIT")) ? Long.parseLong(resultSet.getString("M_HARD_LIMIT")) : null;	
        }
        else
        {
        	warninglimit = (null !=resultSet.getString("D_STORAGE_LIMIT")) ? Long.parseLong(resultSet.getString("D_STORAGE_LIMIT")) : null;
        	prohibitsend= (null !=resultSet.getString("D_OVER_LIMIT")) ? Long.parseLong(resultSet.getString("D_OVER_LIMIT")) : null;
        	prohibitsendreceive= (null !=resultSet.getString("D_HARD_LIMIT")) ? Long.parseLong(resultSet.getString("D_HARD_LIMIT")) : null; 	
        }
        
        } catch (SQLException e) {
        	// If the row cannot be read, any limit not yet assigned keeps its initial 0.
        	e.printStackTrace();
        }

        // Only a row with all three limits null is unchecked; a single non-null limit is enough to
        // run the comparisons.
        if((prohibitsendreceive==null && prohibitsend==null && warninglimit==null) )
        {
        	 output = displayResource.getString("erp.report.common.column_value_mailbox_status_no_check");
        } 
		 else if((prohibitsendreceive != null && (size > prohibitsendreceive)) )
		 {
			 output = displayResource.getString("erp.report.common.column_value_mailbox_status_prohibit_send_receive");
		 }
		else if (prohibitsend != null && (size > prohibitsend)) 
		{
			output = displayResource.getString("erp.report.common.column_value_mailbox_status_prohibit_send");
		} 
		else if (warninglimit != null && size > warninglimit) {
			output = displayResource.getString("erp.report.common.column_value_mailbox_status_issue_warning");
		} else {
			output = displayResource.getString("erp.report.common.column_value_mailbox_status_below_limit");
		}
		return output;
	}

}
