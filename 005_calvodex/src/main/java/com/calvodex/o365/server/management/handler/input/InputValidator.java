/*
 * Checks a row of management-task input, keyed by attribute name, against rules loaded from the
 * database for the task's operations, and reports the first problem as a JSON result. The
 * constructor reads the task id, name and operation ids from the input handler. It then loads each
 * attribute's data type, identity flag, mandatory flag and localized messages, plus the allowed
 * values of choice attributes, into maps that all key on lower-cased parameter names. validate
 * walks a row against these maps, and getFeasibleValueError builds the message that lists allowed
 * values.
 */
package com.calvodex.o365.server.management.handler.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.management.ObjectType;
import com.calvodex.o365.server.management.TaskUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class InputValidator {
    private final HashMap<String, ObjectType> attribVsDataType = new HashMap<>();
    /**
     * Holds a mandatory flag only for attributes with no default value, so an attribute with a
     * default is never treated as required; the constructor also clears the flag for attributes
     * the UI supplies.
     */
    private final HashMap<String, Boolean> isMandatory = new HashMap<>();
    private final HashMap<String, String> msgIfNull = new HashMap<>();
    private final HashMap<String, String> msgIfWrong = new HashMap<>();
    private final ArrayList<String> identityAttribs = new ArrayList<>();
    /**
     * Allowed values per choice attribute; tree keys keep the names sorted and hash-set values
     * drop duplicates but keep no set order.
     */
    SetMultimap<String, String> attributeVsFeasibleValues = MultimapBuilder.treeKeys().hashSetValues().build();
    ADSResourceBundle rb;
    private Long taskId;
    private String taskName;
    private Long[] operationIds;
    private Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+"
            + "(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    private Pattern numberPattern = Pattern.compile("[0-9]+");
    private HashSet<String> delegatedDomans = null;
    private String objectType;

    public InputValidator(AbstractInputHandler inputHandler, HashMap<String, String> uiInputs, JSONObject taskDetails) throws Exception {
        this.taskId = inputHandler.props.getLong("TASK_ID");
        this.taskName = inputHandler.props.getString("TASK_NAME");
        // operationIds must be set before initAttributeDetails runs, since both of its lookups
        // filter on these ids.
        this.operationIds = inputHandler.operationIdVsDataTable.keySet().toArray(new Long[inputHandler.operationIdVsDataTable.size()]);
        this.rb = I18N.getInstance().getBundle();
        initAttributeDetails();
        // Any attribute the UI already provides is marked not mandatory, so an empty value for it
        // in a row does not fail validation.
        for (Map.Entry<String, String> uiInput : uiInputs.entrySet()) {
            if (isMandatory.containsKey(uiInput.getKey())) {
                isMandatory.put(uiInput.getKey(), false);
            }
        }
        if (taskDetails.has("OBJECT_TYPE")) {
            objectType = taskDetails.getString("OBJECT_TYPE");
        }
        // Stays null when the task details lack DELEGATED_DOMAINS, which turns off the domain
        // check in validate.
        delegatedDomans = (HashSet) taskDetails.opt("DELEGATED_DOMAINS");

    }

    private void initAttributeDetails() throws DataAccessException {
        TaskUtils.getInputAttributesObservable(operationIds, null).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet inputArrtibsDataset) {
                try {
                    // ATTRIB_DATA_TYPE is an ordinal index into ObjectType.values(), so the stored
                    // number must match the enum's declaration order.
                    attribVsDataType.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), ObjectType.values()[inputArrtibsDataset.getAsLong("ATTRIB_DATA_TYPE").intValue()]);
                    if (inputArrtibsDataset.getAsBoolean("IS_IDENTITY_ATTRIB")) {
                        identityAttribs.add(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase());
                    }
                    if (inputArrtibsDataset.getAsString("DEFAULT_VALUE") == null) {
                        isMandatory.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), inputArrtibsDataset.getAsBoolean("IS_MANDATORY"));
                    }
                    msgIfNull.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), rb.getString(inputArrtibsDataset.getAsString("MSG_IF_NULL")));
                    msgIfWrong.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), rb.getString(inputArrtibsDataset.getAsString("MSG_IF_WRONG")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsInputParamValues"));
            // Left joins from the operation-to-value link table pick up the parameter name and the
            // allowed value text for each link belonging to the task's operations.
            selectQuery.addJoin(new Join("O365MgmtOpsInputParamValues", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("O365MgmtOpsInputParamValues", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtOpsInputParamValues", "OPERATION_ID"), operationIds, QueryConstants.IN));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // Both name and value are lower-cased so validate can compare without regard to
                // case; for example "Enabled" is stored as "enabled".
                attributeVsFeasibleValues.put(dataSet.getAsString("PARAMETER_NAME").toLowerCase(), dataSet.getAsString("PARAMETER_VALUE").toLowerCase());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Starts with CAN_CONTINUE true and stops at the first attribute that fails, setting ERROR and
     * CAN_CONTINUE false; attributes with no loaded rule pass unchecked.
     */
    public JSONObject validate(HashMap<String, String> input) throws JSONException {
        JSONObject validationResult = new JSONObject();
        validationResult.put("CAN_CONTINUE", true);
        if (attribVsDataType == null) {
            return validationResult;
        }
        Set<String> keys = input.keySet();
        for (String key : keys) {
            key = key.toLowerCase();
            String value = input.get(key);
            // A null or blank value fails only when the attribute is mandatory and not an identity
            // attribute; choice attributes then list their allowed values instead of the null
            // message.
            if (value == null || value.trim().isEmpty()) {
                if (isMandatory.containsKey(key) && isMandatory.get(key) && !identityAttribs.contains(key)) {
                    String error = rb.getString(msgIfNull.get(key));
                    if (attribVsDataType.containsKey(key.toLowerCase()) && attribVsDataType.get(key.toLowerCase()) == ObjectType.ONE_FROM_MULTIPLE_VALS) {
                        error = getFeasibleValueError(key.toLowerCase());
                    }
                    validationResult.put("ERROR", error);
                    validationResult.put("CAN_CONTINUE", false);
                }
            } else {

                value = value.trim();
                if (objectType != null && (objectType.equalsIgnoreCase("users") || objectType.equalsIgnoreCase("MAILBOXES") || objectType.equalsIgnoreCase("SHARED_MAILBOXES"))
                        && delegatedDomans != null && delegatedDomans != null && !delegatedDomans.isEmpty() && key.equalsIgnoreCase("userprincipalname")) {
                    String domain = value.substring(value.indexOf("@") + 1, value.length());
                    if (!delegatedDomans.contains(domain)) {
                        validationResult.put("ERROR", rb.getString("o365.delegation.management_csv.unsupported_domain"));
                        validationResult.put("CAN_CONTINUE", false);
                        // break leaves the loop at once and skips the check below; the result
                        // still carries CAN_CONTINUE false when it is returned after the loop.
                        break;
                    }
                }
                if (attribVsDataType.containsKey(key.toLowerCase())) {
                    switch (attribVsDataType.get(key.toLowerCase())) {
                        case EMAIL:
                            Matcher matcher = emailPattern.matcher(value);
                            if (!matcher.matches()) {
                                validationResult.put("ERROR", rb.getString(msgIfWrong.get(key)));
                                validationResult.put("CAN_CONTINUE", false);
                            }
                            break;
                        case LONG:
                            // Only unsigned digit strings pass; "-5" and "1.0" fail, and no range
                            // check is made.
                            Matcher numberMatcher = numberPattern.matcher(value);
                            if (!numberMatcher.matches()) {
                                validationResult.put("ERROR", rb.getString(msgIfWrong.get(key)));
                                validationResult.put("CAN_CONTINUE", false);
                            }
                            break;
                        case BOOLEAN:
                            // A substring test, so any value containing "true" or "false" in any
                            // case passes, such as "TRUE"; "yes" fails.
                            if (!(value.toLowerCase().contains("true") || value.toLowerCase().contains("false") || value.toLowerCase().contains("$true") || value.toLowerCase().contains("$false"))) {
                                validationResult.put("ERROR", String.format(rb.getString("o365.mgmt.error_msg.error.invalid_value_multi_value"), "true or false", key));
                                validationResult.put("CAN_CONTINUE", false);
                            }
                            break;
                        case ONE_FROM_MULTIPLE_VALS:
                            // An attribute with no allowed values loaded accepts anything;
                            // otherwise the lower-cased value must be one of them.
                            if (!attributeVsFeasibleValues.get(key).isEmpty() && !attributeVsFeasibleValues.get(key).contains(value.toLowerCase())) {
                                validationResult.put("ERROR", getFeasibleValueError(key));
                                validationResult.put("CAN_CONTINUE", false);
                            }
                            break;
                    }
                }
            }
            // Returns as soon as one attribute has failed, so later attributes are not checked and
            // ERROR holds a single message.
            if (!(boolean) validationResult.get("CAN_CONTINUE")) {
                return validationResult;
            }
        }
        return validationResult;
    }

    /**
     * Joins the allowed values with commas and puts a localized "or" before the last one, so
     * values a, b and c give "a,b or c" in the set's own order. It then formats that list with the
     * attribute name into the invalid-value message.
     */
    private String getFeasibleValueError(String key) {
        String[] vals = attributeVsFeasibleValues.get(key).toArray(new String[0]);
        StringBuilder among = new StringBuilder();
        for (int i = 0; i < vals.length; i++) {
            among.append(vals[i]);
            if (i != vals.length - 1) {
                if (i == vals.length - 2) {
                    among.append(" ").append(rb.getString("o365.common.text.or")).append(" ");
                } else {
                    among.append(",");
                }
            }
        }
        return String.format(rb.getString("o365.mgmt.error_msg.error.invalid_value_multi_value"), among.toString(), key);
    }
}
