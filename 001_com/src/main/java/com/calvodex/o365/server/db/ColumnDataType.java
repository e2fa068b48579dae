package com.calvodex.o365.server.db;

/**
 * Special column data types of the manage-license filters. A filter column of one of these types
 * selects objects by their membership in groups or by UPN. The codes sit apart from the plain
 * types (-1 and 1 to 4) that O365ReportColumnDetails.COLUMN_DATA_TYPE uses.
 */
public enum ColumnDataType {
	MNG_LIC_GROUPS_IN_QUERY(101L),
	MNG_LIC_UPN_IN_QUERY(102L);

	private final long columnDataType;

	ColumnDataType(long columnDataType) {
		this.columnDataType = columnDataType;
	}

	public long getColumnDataType() {
		return columnDataType;
	}
}
