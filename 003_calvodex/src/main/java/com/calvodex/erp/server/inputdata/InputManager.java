/*
 * Saves and reloads a set of input selections made up of several components. On save, one
 * InputDataList row is created, and each component's handler adds its own rows to the same
 * DataObject, which is then persisted in one add call. On load, InputDataComponentMap rows for an
 * input id are mapped back to their handlers, and each handler rebuilds its part.
 */
package com.calvodex.erp.server.inputdata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class InputManager {
    public static Object fillInputDataWithDO(DataObject dataObject, Hashtable selectedInputList) throws Exception{        
        Row row = new Row("InputDataList");        
        // The generated INPUT_ID read before the row is stored; it is passed to every handler and
        // returned so that their rows refer to this one.
        UniqueValueHolder inputId = (UniqueValueHolder)row.get("INPUT_ID");        

        row.set("CREATED_TIME",System.currentTimeMillis());
        dataObject.addRow(row);
        
        // Keys must be numeric component-id strings, because Long.parseLong throws
        // NumberFormatException on anything else; an id not loaded by InputClientHandler makes the
        // handler lookup throw.
        for(Iterator itr = selectedInputList.keySet().iterator();itr.hasNext();) {
            String inputClientId = (String)itr.next();
            JSONObject selectedInputs = (JSONObject)selectedInputList.get(inputClientId);            
            InputHandler inputHandler = InputClientHandler.getInstance().getInputHandlerInstance(Long.parseLong(inputClientId));
            inputHandler.saveInputs(dataObject,selectedInputs,inputId,Long.parseLong(inputClientId));
        }
        return inputId;
    }
    
    public static Object fillInputData(Hashtable selectedInputList) throws Exception {
        // All rows are first collected in this empty DataObject so that a single add stores the
        // whole set.
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();        
        Object inputId=fillInputDataWithDO(dataObject,selectedInputList);                
        CommonUtil.getPersistence().add(dataObject);
        return inputId;
    }
    
    public static Hashtable getMonitorInputs(Long inputID) throws Exception {
        Hashtable selectedInputList = new Hashtable();
                
        String tableName = "InputDataComponentMap";
        
        Criteria c = new Criteria(Column.getColumn(tableName,"INPUT_ID"),inputID,QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get(tableName,c);

        for(Iterator iterator = dataObject.getRows(tableName);iterator.hasNext();) {
            Row row = (Row)iterator.next();
            // INPUT_DATA_ID identifies this component's rows, while INPUT_COMPONENT_ID selects the
            // handler that knows how to read them.
            HashMap componentDetails = InputClientHandler.getInstance().getClientComponentsDetails((Long)row.get("INPUT_COMPONENT_ID"));
            String inputHandlerClassName = (String)componentDetails.get("CLASS_NAME");
            InputHandler inputHanlder = (InputHandler)componentDetails.get("CLASS_INSTANCE");
            HashMap selectedInputs  = inputHanlder.getInputs((Long)row.get("INPUT_DATA_ID"));
            // Results are keyed by component NAME, so two components with the same name overwrite
            // each other, and Hashtable throws on a null name or result.
            selectedInputList.put(componentDetails.get("NAME"),selectedInputs);
        }                
        return selectedInputList;
    }
}
