/*
 * Wraps one payload in a JSON object with "module", "objType" and "objString" keys, choosing
 * objType and the shape of objString from the payload's runtime class. DataObjects are flattened,
 * table by table, into column lists and string rows. Construction fills msgObj completely and
 * toString only serializes it. JSON errors during construction are printed, not thrown.
 */
package com.calvodex.erp.client.util.ajax;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AjaxMessageObject {

        private static final Logger LOGGER = Logger.getLogger(AjaxMessageObject.class
                        .getName());
        private static boolean escape = false;

        private JSONObject msgObj;

        private AjaxMessageObject() {

        }

        /**
         * Does the same as the three-argument form with escape set to false.
         */
        public AjaxMessageObject(String module, Object mobj) {
                this(module, mobj, false);
        }

        /**
         * Builds as for a bare payload, then overwrites objType with type when type is non-null;
         * objString keeps the shape taken from the payload class. AjaxUtil passes "error" with a
         * Hashtable, so objType "object" becomes "error".
         */
        public AjaxMessageObject(String module, String type, Object mobj) {
                this(module, mobj, false);
                if (type != null) {
                        try {
                                msgObj.put("objType", type);
                        }
                        catch (JSONException e) {
                                e.printStackTrace();
                        }
                }
        }

        /**
         * Sets the class-wide escape flag, so each new instance changes it for all instances. A
         * null payload gives objType "null" and an empty objString.
         */
        public AjaxMessageObject(String module, Object mobj, boolean escape) {
                try {
                        AjaxMessageObject.escape = escape;
                        msgObj = new JSONObject();
                        msgObj.put("module", module);
                        if (mobj != null) {
                                constructObjString(mobj);
                        }
                        else {
                                msgObj.put("objType", "null");
                                msgObj.put("objString", "");
                        }

                }
                catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        /**
         * The order of the checks decides the type: a Hashtable becomes a JSON object, a
         * Collection a JSON array, a String stays as it is, and a JSONObject is nested unchanged.
         * Any other class, HashMap included, gets objType "unknown" and its toString text.
         */
        private void constructObjString(Object mobj) {
                try {
                        if (mobj instanceof DataObject) {
                                msgObj.put("objType", "do");
                                msgObj.put("objString", constructDOString((DataObject) mobj));
                        }
                        else if (mobj instanceof Hashtable) {
                                msgObj.put("objType", "object");
                                msgObj.put("objString", new JSONObject((Hashtable) mobj));
                        }
                        else if (mobj instanceof Collection) {
                                msgObj.put("objType", "array");
                                msgObj.put("objString", new JSONArray((Collection) mobj));
                        }
                        else if (mobj instanceof java.lang.String) {
                                msgObj.put("objType", "string");
                                msgObj.put("objString", mobj.toString());
                        }
                        else if (mobj instanceof JSONObject) {
                                msgObj.put("objType", "jsonstring");
                                // The JSONObject is stored as a nested object, not as text, so the
                                // output carries it as JSON.
                                msgObj.put("objString", mobj);
                        }
                        else {
                                msgObj.put("objType", "unknown");
                                msgObj.put("objString", mobj.toString());
                        }
                }
                catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        /**
         * Produces one {"tname","cols","rows"} entry per table, where each row is an array of
         * strings in cols order. The columns come from the row that getRow(tableName) returns. Any
         * exception stops the walk, and the entries already added are returned.
         */
        private JSONArray constructDOString(DataObject dob) {
                JSONArray doArray = new JSONArray();
                try {
                        List tabNames = dob.getTableNames();
                        Object value = null;
                        for (int i = 0; i < tabNames.size(); i++) {
                                String tableName = (String) tabNames.get(i);
                                List columns = dob.getRow(tableName).getColumns();
                                int colSize = columns.size();
                                Iterator rowsInTable = dob.getRows(tableName);
                                JSONArray rows = new JSONArray();
                                while (rowsInTable.hasNext()) {
                                        JSONArray rowArray = new JSONArray();
                                        Row rw = (Row) rowsInTable.next();
                                        for (int col = 0; col < colSize; col++) {
                                                value = rw.get((String) columns.get(col));
                                                // Null becomes "" and every other value becomes its
                                                // toString text, so numbers arrive as strings; a row
                                                // holding 7 and null gives ["7",""].
                                                rowArray.put((value == null) ? "" : value.toString());
                                        }
                                        rows.put(rowArray);
                                }
                                JSONObject jobj = new JSONObject();
                                jobj.put("tname", tableName);
                                jobj.put("cols", new JSONArray(columns));
                                jobj.put("rows", rows);
                                doArray.put(jobj);
                        }
                }
                catch (Exception exp) {
                        exp.printStackTrace();
                }
                return doArray;
        }

        /**
         * Serializes msgObj to compact JSON text.
         */
        @Override
        public String toString() {
                return msgObj.toString();
        }
}
