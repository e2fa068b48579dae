package com.calvodex.erp.server.reports;

import java.util.HashMap;

/**
 * This interface is used for getting the result values of the group by 
 */
public interface InMemoryGroupByHandler {

	/**
	 * This method is used for getting the result values of the group by 
	 * @param inMemoryObj
	 * @param reportObj
	 * @return <code>HashMap</code> of the result values
	 */
	public HashMap getResultValues(InMemoryParams inMemoryObj, ReportParams reportObj);
}
