/*
 * Saves a set of selected inputs as one input record and reads them back. Saving adds an
 * InputDataList row, then lets each chosen component's handler add its own rows to the same
 * DataObject, so everything is written by one add call. Reading walks the component map rows for
 * an input id and asks each handler for its stored inputs. Handlers come from the shared instances
 * held by InputClientHandler.
 */
package com.calvodex.erp.server.inputdata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class InputManager {
    public static Object fillInputDataWithDO(DataObject dataObject, Hashtable selectedInputList) throws Exception {
        Row row = new Row("InputDataList");
        // The new row's INPUT_ID is a holder, not yet a number. Handlers store this holder in
        // their rows, so the key is filled in for all of them when the DataObject is persisted.
        UniqueValueHolder inputId = (UniqueValueHolder) row.get("INPUT_ID");
        row.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
        dataObject.addRow(row);
        Iterator itr = selectedInputList.keySet().iterator();
        while (itr.hasNext()) {
            // Keys are component ids written as decimal strings, so "3" becomes 3L. A non-numeric
            // key throws NumberFormatException, and an unknown id throws NullPointerException from
            // the handler lookup.
            String inputClientId = (String) itr.next();
            JSONObject selectedInputs = (JSONObject) selectedInputList.get(inputClientId);
            InputHandler inputHandler = InputClientHandler.getInstance().getInputHandlerInstance(Long.parseLong(inputClientId));
            inputHandler.saveInputs(dataObject, selectedInputs, inputId, Long.parseLong(inputClientId));
        }
        return inputId;
    }

    public static Object fillInputData(Hashtable selectedInputList) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Object inputId = fillInputDataWithDO(dataObject, selectedInputList);
        // The rows are persisted before the cache is reset, so the cache is cleared only after the
        // new rows are written. If add throws, the cache is left as it was.
        CommonUtil.getPersistence().add(dataObject);
        CacheManager cm = CacheManager.getInstance();
        cm.resetCache("InputComponentCache");
        EmpUtil.emplog(2, "Reset InputComponentCache Completed");
        return inputId;
    }

    public static Hashtable getMonitorInputs(Long inputID) throws Exception {
        Hashtable selectedInputList = new Hashtable();
        String tableName = "InputDataComponentMap";
        Criteria c = new Criteria(Column.getColumn(tableName, "INPUT_ID"), inputID, 0);
        DataObject dataObject = CommonUtil.getPersistence().get(tableName, c);
        Iterator iterator = dataObject.getRows(tableName);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            HashMap componentDetails = InputClientHandler.getInstance().getClientComponentsDetails((Long) row.get("INPUT_COMPONENT_ID"));
            String inputHandlerClassName = (String) componentDetails.get("CLASS_NAME");
            InputHandler inputHanlder = (InputHandler) componentDetails.get("CLASS_INSTANCE");
            HashMap selectedInputs = inputHanlder.getInputs((Long) row.get("INPUT_DATA_ID"));
            // Result keys are component NAME values, not the id strings used when saving.
            // Hashtable rejects null, so a missing name or a null handler result throws
            // NullPointerException.
            selectedInputList.put(componentDetails.get("NAME"), selectedInputs);
        }
        return selectedInputList;
    }
}
