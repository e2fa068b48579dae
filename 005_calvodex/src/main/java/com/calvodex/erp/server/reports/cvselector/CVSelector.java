package com.calvodex.erp.server.reports.cvselector;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.Map;

/**
 * Strategy for building the criteria that picks a report's custom views from its input values.
 */
public interface CVSelector {

    /**
     * Get the criteria to select the correct Custom Views
     *
     * @param inputValues
     * @param dObj
     * @param emberAPI
     * @return the selection criteria
     */
    public Criteria getCVSelectionCriteria(Map<String, String> inputValues, DataObject dObj, boolean emberAPI) throws Exception;
}
