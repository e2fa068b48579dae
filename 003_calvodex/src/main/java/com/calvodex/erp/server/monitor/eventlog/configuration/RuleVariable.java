package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.adventnet.persistence.Row;

/**
 * A variable that alert and correlation rules test, read from one AUDRuleVariables row: the event
 * field name (VARIABLE_NAME), its data type code (VARIABLE_DATATYPE: 1001 string, 1002 number,
 * 1003 boolean, 1004 time, 1005 hexadecimal, 1006 size) and whether the field holds several
 * values (MULTI_VALUED, false when the table has no such column).
 */
public class RuleVariable {

	private String name;
	private long dataType;
	private boolean multiValued;

	public RuleVariable(Row row) {
		this.name = (String) row.get("VARIABLE_NAME");
		Object type = row.get("VARIABLE_DATATYPE");
		this.dataType = type == null ? 0 : Long.parseLong(type.toString());
		this.multiValued = row.getColumns().contains("MULTI_VALUED") && Boolean.parseBoolean(String.valueOf(row.get("MULTI_VALUED")));
	}

	public String getName() {
		return name;
	}

	public long getDataType() {
		return dataType;
	}

	public boolean isMultiValued() {
		return multiValued;
	}
}
