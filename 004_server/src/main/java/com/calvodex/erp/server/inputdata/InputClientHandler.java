/*
 * Loads three lookup maps from database tables once, when the single shared instance is first
 * built, and serves them to the code that saves and reads inputs. Input component rows become maps
 * keyed by component id, each holding the row's fields plus a live handler object. Object-class
 * rows map a class to its base and input tables, and input-type rows map a type to a table name.
 * Nothing reloads the maps afterwards, so later table changes are not seen by this instance.
 */
package com.calvodex.erp.server.inputdata;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;

public class InputClientHandler {
    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance, because the constructor does database reads before the field is set.
     */
    private static volatile InputClientHandler inputClientHandler = null;
    private HashMap componentMap = null;
    private HashMap adObjects = null;
    private HashMap uiinputs=null;

    public static InputClientHandler getInstance() {
        if (inputClientHandler == null) {
            synchronized (InputClientHandler.class) {
                if (inputClientHandler == null) {
                    inputClientHandler = new InputClientHandler();
                }
            }
        }
        return inputClientHandler;
    }

    /**
     * Runs the three loaders in order. Each loader catches its own exceptions, so one failed table
     * leaves its map empty or partial while the other two still load.
     */
    private InputClientHandler() {
        loadClientComponents();
        loadADObjects();
        loadUIInputs();
    }

    private void loadClientComponents() {
        try {
            // If this call throws, componentMap is never created and stays null, so every later
            // component lookup throws NullPointerException.
            ResourceBundleMgr.getInstance().getBundle();
            componentMap = new HashMap();

            DataObject dataObject = CommonUtil.getPersistence().get("ClientInputComponents", (Criteria) null);
            Iterator iterator = dataObject.getRows("ClientInputComponents");
            while (iterator.hasNext()) {
                Row inputRow = (Row) iterator.next();
                Long clientId = (Long) inputRow.get("INPUT_COMPONENT_ID");
                String handlerClassName = (String) inputRow.get("HANDLER_CLASS_NAME");

                HashMap componentDetails = new HashMap();
                componentDetails.put("INPUT_CLIENT_ID", clientId);
                componentDetails.put("NAME", (String) inputRow.get("NAME"));
                componentDetails.put("DISPLAY_NAME", (String) inputRow.get("DISPLAY_NAME"));
                componentDetails.put("DESCRIPTION", (String) inputRow.get("DESCRIPTION"));
                componentDetails.put("UI_DESCRIPTION", (String) inputRow.get("UI_DESCRIPTION"));
                componentDetails.put("CLASS_NAME", handlerClassName);
                componentDetails.put("POPUP_ID", inputRow.get("POPUP_ID"));

                // Each handler class needs a public no-argument constructor and must implement
                // InputHandler. One instance per component is created here and shared by every
                // caller. A bad class name throws and ends the loop, so the remaining rows are
                // skipped.
                InputHandler inputHanlder = (InputHandler) Class.forName(handlerClassName.trim()).getDeclaredConstructor().newInstance();
                componentDetails.put("CLASS_INSTANCE", inputHanlder);

                // A duplicate component id replaces the earlier entry.
                componentMap.put(clientId, componentDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadADObjects() {
        try {
            adObjects = new HashMap();
            DataObject dataObject = CommonUtil.getPersistence().get("ADObjects", (Criteria) null);
            Iterator iterator = dataObject.getRows("ADObjects");
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                String objectClass = (String) r.get("OBJECT_CLASS");

                HashMap tableDetails = new HashMap();
                tableDetails.put("baseTable", (String) r.get("BASE_TABLE_NAME"));
                tableDetails.put("inputTable", (String) r.get("INPUT_TABLE_NAME"));
                tableDetails.put("baseTableId", (String) r.get("BASE_TABLE_ID"));
                adObjects.put(objectClass, tableDetails);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    private void loadUIInputs() {
        try {
           uiinputs = new HashMap();
            DataObject dataObject = CommonUtil.getPersistence().get("InputTypes", (Criteria) null);
            Iterator iterator = dataObject.getRows("InputTypes");
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                String objectClass = (String) r.get("INPUT_TYPE");
                String table = (String) r.get("BASE_TABLE_NAME");
                uiinputs.put(objectClass, table);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the value table for a UI input type, or null for a type missing from InputTypes.
     */
    public String getuiinputDetails(String objectClass) {
        return (String) uiinputs.get(objectClass);
    }

    public HashMap getADObjectDetails(String objectClass) {
        return (HashMap) adObjects.get(objectClass);
    }

    public HashMap getClientComponentsDetails(Long clientId) {
        return (HashMap) componentMap.get(clientId);
    }

    /**
     * Throws NullPointerException when no component has that id, because the map lookup returns
     * null; getClientComponentsDetails returns null in that case instead.
     */
    public String getClassName(Long clientId) {
        HashMap temp = (HashMap) componentMap.get(clientId);
        return (String) temp.get("CLASS_NAME");
    }

    /**
     * Follows the same null rule as getClassName. The handler returned is the shared instance
     * built at load time.
     */
    public InputHandler getInputHandlerInstance(Long clientId) {
        HashMap temp = (HashMap) componentMap.get(clientId);
        return (InputHandler) temp.get("CLASS_INSTANCE");
    }
}
