/*
 * Loads three lookup tables from persistence into in-memory maps once, when getInstance is first
 * called: input components (each with a handler instance created for it), object class to table
 * names, and UI input type to table name. The private constructor fills the maps, and after that
 * they are only read, with nothing that reloads them. The other input classes get handlers and
 * table names from here instead of querying those tables again. Lookups return null for an unknown
 * key.
 */
package com.calvodex.erp.server.inputdata;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;

public class InputClientHandler {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before construction has finished.
     */
    private static volatile InputClientHandler  inputClientHandler = null;
    /**
     * INPUT_COMPONENT_ID to a detail map with keys INPUT_CLIENT_ID, NAME, DISPLAY_NAME,
     * DESCRIPTION, UI_DESCRIPTION, CLASS_NAME, POPUP_ID and CLASS_INSTANCE.
     */
    private HashMap componentMap = null;
    /**
     * OBJECT_CLASS to a map with keys baseTable, inputTable and baseTableId.
     */
    private HashMap adObjects = null;
    /**
     * INPUT_TYPE to BASE_TABLE_NAME, the table that holds values of that UI input type.
     */
    private HashMap uiinputs = null;

    public static InputClientHandler getInstance() {
        if(inputClientHandler == null) {
            synchronized(InputClientHandler.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited.
                if(inputClientHandler == null) {
                    inputClientHandler = new InputClientHandler();
                }
            }
        }

        return inputClientHandler;
    }

    private InputClientHandler() {
        loadClientComponents();
        loadADObjects();
        loadUIInputs();
     }

    private void loadClientComponents() {
        try {

            // The map is created before the query, so if the query fails the map stays empty
            // rather than null and lookups return null.
            componentMap = new HashMap();
            // A null criteria fetches every row of the table.
            DataObject dataObject = CommonUtil.getPersistence().get("ClientInputComponents",(Criteria)null);
            for(Iterator iterator = dataObject.getRows("ClientInputComponents");iterator.hasNext();) {
                Row inputRow = (Row)iterator.next();
                Long clientId =   (Long)inputRow.get("INPUT_COMPONENT_ID");
                String handlerClassName = (String) inputRow.get("HANDLER_CLASS_NAME");

                HashMap componentDetails = new HashMap();

                componentDetails.put("INPUT_CLIENT_ID", clientId);
                componentDetails.put("NAME", (String)inputRow.get("NAME"));
                componentDetails.put("DISPLAY_NAME", (String)inputRow.get("DISPLAY_NAME"));
                componentDetails.put("DESCRIPTION", (String)inputRow.get("DESCRIPTION"));
                componentDetails.put("UI_DESCRIPTION", (String)inputRow.get("UI_DESCRIPTION"));
                componentDetails.put("CLASS_NAME", handlerClassName);
                componentDetails.put("POPUP_ID", inputRow.get("POPUP_ID"));

                // One handler per component, built reflectively with its no-arg constructor from
                // the trimmed class name and shared by all callers. If this throws, the loop ends
                // there: rows read earlier stay in the map, and this row and later rows are left
                // out.
                InputHandler inputHanlder = (InputHandler)Class.forName(handlerClassName.trim()).newInstance();
                componentDetails.put("CLASS_INSTANCE", inputHanlder);
                componentMap.put(clientId, componentDetails);
            }
        }
        catch(Exception e) {
            // The exception is only printed, so the singleton is still created with whatever was
            // loaded.
            e.printStackTrace();
        }
    }

    private void loadADObjects() {
        try {
            adObjects = new HashMap();
            DataObject dataObject = CommonUtil.getPersistence().get("ADObjects",(Criteria)null);
            for(Iterator iterator = dataObject.getRows("ADObjects");iterator.hasNext();) {
                Row r = (Row)iterator.next();
                String objectClass = (String)r.get("OBJECT_CLASS");
                HashMap tableDetails = new HashMap();
                tableDetails.put("baseTable",(String)r.get("BASE_TABLE_NAME"));
                tableDetails.put("inputTable",(String)r.get("INPUT_TABLE_NAME"));
                tableDetails.put("baseTableId",(String)r.get("BASE_TABLE_ID"));
                // If two rows share an OBJECT_CLASS, the later row replaces the earlier one.
                adObjects.put(objectClass,tableDetails);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUIInputs() {
        try {
            uiinputs = new HashMap();
            DataObject dataObject = CommonUtil.getPersistence().get("InputTypes",(Criteria)null);
            for(Iterator iterator = dataObject.getRows("InputTypes");iterator.hasNext();) {
                Row r = (Row)iterator.next();
                String objectClass = (String)r.get("INPUT_TYPE");
                String table= (String) r.get("BASE_TABLE_NAME");
                uiinputs.put(objectClass,table);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public String getuiinputDetails(String objectClass)  {
        return (String) uiinputs.get(objectClass);
    }
    public HashMap getADObjectDetails(String objectClass) {
        return (HashMap)adObjects.get(objectClass);
    }

    public HashMap getClientComponentsDetails(Long clientId) {
        return (HashMap)componentMap.get(clientId);
    }

    public String getClassName(Long clientId) {
        HashMap temp =(HashMap) componentMap.get(clientId);
        // An unknown clientId gives a null map here, so this line throws NullPointerException;
        // getInputHandlerInstance behaves the same way.
        return (String)temp.get("CLASS_NAME");
    }

    public InputHandler getInputHandlerInstance(Long clientId) {
        HashMap temp =(HashMap) componentMap.get(clientId);
        return (InputHandler)temp.get("CLASS_INSTANCE");
    }
}
