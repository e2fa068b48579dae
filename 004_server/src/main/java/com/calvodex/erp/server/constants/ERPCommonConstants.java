/*
 * Holds the two build-type identifiers, one for the US build and one global.
 */
package com.calvodex.erp.server.constants;

public class ERPCommonConstants
{
	public static final String TAA_BUILD       = "US";
	public static final String GLOBAL_BUILD    = "GLOBAL";
}
