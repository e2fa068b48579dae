/*
 * Reformats a comma-separated cell, turning commas into line breaks for export and into ", " for
 * display.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class InboxRuleTransformer implements Transformer {
	private static final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
	@SuppressWarnings("unchecked")
	public Object renderCell(ResourceBundle messageResourceBundle, ResultSet resultSet, Map<String, Object> columnProperties, Map<String, String> inputValues,Object values, boolean isForExport, boolean isReportNavigationNeeded) {
		StringBuilder colVal = new StringBuilder();
		String returnVal = null;
		if(values!=null){
			try {
				String val = values.toString();
				int i = values.toString().indexOf(",");
				if(i!=-1){
					if(isForExport)	{
						// The replacement "\\\n" is an escaped newline, so export turns "a,b" into
						// "a", a newline and "b". Display gives "a, b", and both get a trailing
						// space below.
						val = val.replaceAll(",", "\\\n");
					}else{
						val = val.replaceAll(",", ", ");
					}
					colVal.append(val +" ");
				}
				else{
					colVal.append(values);
					if(isForExport){
						// A value without commas comes back as its plain string in both modes.
						return values.toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			returnVal = colVal.toString();
		}
		return returnVal;	
	}

}
