/*
 * Builds the criteria that select a report's CV mapping from the user's input values.
 */
package com.calvodex.erp.server.reports.cvselector;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.Map;

public interface CVSelector {
	public  Criteria getCVSelectionCriteria(Map<String, String> inputValues, DataObject dataObject) throws Exception;
}
