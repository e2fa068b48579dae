package com.calvodex.erp.server.gathering.owa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * One shared instance. The column names from the last "HEADER" line apply to every later record,
 * whoever calls it.
 */
public class DynSeparatorParser extends Parser {

	private static DynSeparatorParser instance = null;
	private String[] keys = null;

	public static synchronized DynSeparatorParser get_instance(){
		if (instance == null) {
			instance = new DynSeparatorParser();
		}
		return instance;
	}
	/**
	 * parse the given data based on the specified parser rule
	 * @param data - record to be parsed
	 * @param rule - parser rule that matches with the data
	 * @param iis_fields - Hashtable to store the parsed parameters
	 * @return - false for the header line or when the field count does not match the header, otherwise true
	 */
	@Override
	public boolean getParams(String data,ParserRule rule,Hashtable iis_fields) {
		Pattern p = rule.getPattern();
		String[] params = p.split(data);
		// A header line only records the column names and returns false, so it never produces
		// fields.
		if (rule.getName().equals("HEADER")) {
			ArrayList temp = new ArrayList();
			for (int i = 0; i < params.length; i++) {
				String param = params[i];
				// Empty tokens from leading or doubled separators are dropped from the column
				// names.
				if ( param.length() > 0 ) 
					temp.add(param.replaceAll("-|\\+|\\/|\\*", "_"));
			}
			keys = new String[temp.size()];
			keys = (String[]) temp.toArray(keys);
			return false;
		} else	if (keys != null) {
			// Records whose field count differs from the header are rejected.
			if (keys.length != params.length) return false;
			for (int i = 0; i < keys.length; i++) {
				iis_fields.put(keys[i],params[i]);
			}
			// Open attributes are added after the columns, so they overwrite any column with the
			// same name.
			iis_fields.putAll(rule.getOpenAttributes());
			super.addDerivedParams(iis_fields, rule);
		}
		return true;
	}

}
