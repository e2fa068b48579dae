/*
 * Contract each input component implements: saveInputs adds its rows to a caller's DataObject,
 * getInputs reads them back, getSelList lists selectable objects.
 */
package com.calvodex.erp.server.inputdata;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;

import org.json.JSONObject;

public interface InputHandler {

	public void saveInputs(DataObject inputDataComp,JSONObject selectedInputs,Object inputId,Long inputClientId) throws Exception;
	public HashMap getInputs(Long inputDataID) throws Exception;
    public JSONObject getSelList(JSONObject unList,Long orgId,String objectType,Long categoryId) throws Exception;
    
}
