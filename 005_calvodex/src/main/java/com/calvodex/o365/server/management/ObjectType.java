package com.calvodex.o365.server.management;

/**
 * Data types of management-task inputs, report columns and UI fields. The name is stored in
 * COLUMN_DATA_TYPE and similar columns; ATTRIB_DATA_TYPE stores the ordinal, so constants are only
 * ever added at the end.
 */
public enum ObjectType {
	STRING,
	INT,
	LONG,
	BOOLEAN,
	JSON,
	JSON_ARRAY,
	EMAIL,
	ONE_FROM_MULTIPLE_VALS,
	DATE_RANGE,
	TRUE_OR_FALSE,
	YES_OR_NO,
	ENABLED_OR_DISABLED,
	SINGLE_SELECT,
	MULTI_SELECT,
	NO_OF_DAYS,
	O365_LICENSES,
	SIZE_IN_KB,
	SIZE_IN_MB;

	/**
	 * True when the name is exactly one of the constants; null and other case give false.
	 */
	public static boolean isValidEnum(String name) {
		if (name == null) {
			return false;
		}
		for (ObjectType type : values()) {
			if (type.name().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
