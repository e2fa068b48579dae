/*
 * Reads management-task metadata from relational tables and turns it into JSON, lists, maps and a
 * built CmdletHandler. getTask assembles a task record, calling getOperationDetailsForTask for its
 * ordered operations and getReportDependencyDetails when a positive, table-bound report is joined.
 * Most per-operation input-parameter lookups go through getInputAttributesObservable, which runs
 * one joined query when subscribed and emits the same DataSet cursor for each row. Callers
 * therefore copy values inside their Action1 callbacks. Methods that query through RelationalAPI
 * take a connection and release it in finally, and most print errors and return what they gathered
 * so far. deleteTaskExecutionDetails removes an execution row on a separate thread.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.management.handler.CmdletHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class TaskUtils implements DBConstants {
    public static Logger logger = Logger.getLogger("O365TaskLogger");

    /**
     * Builds a task's JSON from O365MgmtTasks left-joined to its dependant-report link. An unknown
     * id, or a failure before the first put, yields an empty object, because exceptions are only
     * printed. Only the first joined row is read, so if a task has several dependant-report rows,
     * the rest are ignored.
     */
    public static JSONObject getTask(final Long taskId) {
        JSONObject result = new JSONObject();
        Criteria taskIdCriteria = new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskId, QueryConstants.EQUAL);
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTasks"));
            // LEFT_JOIN keeps tasks that have no dependant report; for them REPORT_ID comes back
            // null and the dependency block below is skipped.
            final Join dependantTableJoin = new Join(
                    "O365MgmtTasks",
                    "O365MgmtTasksVsDependantReport",
                    new String[]{"TASK_ID"},
                    new String[]{"TASK_ID"},
                    Join.LEFT_JOIN
            );

            selectQuery.addJoin(dependantTableJoin);

            selectQuery.setCriteria(taskIdCriteria);
            // Every task column is selected, plus only the two link columns that the dependency
            // check reads.
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTasks", "*"));

            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTasksVsDependantReport", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTasksVsDependantReport", "IS_FOR_TABLE"));

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            if (dataSet.next()) {
                result.put("TASK_ID", dataSet.getAsLong("TASK_ID"));
                result.put("TASK_NAME", dataSet.getAsString("TASK_NAME"));
                result.put("HAS_CSV_INPUT", dataSet.getAsBoolean("HAS_CSV_INPUT"));
                result.put("TASK_TITLE", dataSet.getAsString("TASK_TITLE"));
                result.put("TASK_DESC", dataSet.getAsString("TASK_DESC"));
                result.put("OBJECT_TYPE_DISPLAY_NAME", dataSet.getAsString("OBJECT_TYPE_DISPLAY_NAME"));
                // putOpt skips null values, so HELP_DOC and EXAMPLE_CSV are absent from the JSON
                // rather than present as null.
                result.putOpt("HELP_DOC", dataSet.getAsString("HELP_DOC"));
                result.putOpt("EXAMPLE_CSV", dataSet.getAsString("EXAMPLE_CSV"));
                // Lower-casing matches the lower-cased attribute names produced by the other
                // lookups here. A null column throws, and through the catch the caller gets the
                // keys already put.
                result.put("OBJECT_IDENTIFIER_ATTRIB_NAME", dataSet.getAsString("OBJECT_IDENTIFIER_ATTRIB_NAME").toLowerCase());
                // Runs on a second connection while this method's connection is still held.
                result.put("OPERATION_DETAILS", getOperationDetailsForTask(taskId));
                result.putOpt("O365_SERVICE", dataSet.getAsString("O365_SERVICE"));

                // Under a non-product licence that does not allow all services, a task whose
                // service is not listed for MANAGEMENT is still returned, but flagged with a
                // localized lSTATUS message and the product name. If there is no MANAGEMENT entry
                // at all, every task is flagged.
                if (LicenseHandler.nonProductLicense && !LicenseHandler.allowAllServices) {
                    HashMap<String, HashSet<String>> moduleVsServices = LicenseHandler.moduleVsService;
                    if (!moduleVsServices.containsKey("MANAGEMENT") || !moduleVsServices.get("MANAGEMENT").contains(dataSet.getAsString("O365_SERVICE"))) {
                        ADSResourceBundle rb=I18N.getInstance().getBundle();
                        result.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[]{LicenseHandler.modifiedProductName}));
                        result.put("PRODUCT_NAME", LicenseHandler.modifiedProductName);
                    }
                }

                // OBJECT_TYPE is copied only when the column holds a value.
                if (dataSet.getValue("OBJECT_TYPE") != null) result.putOpt("OBJECT_TYPE", dataSet.getAsString("OBJECT_TYPE"));
                // Falls back to a fixed resource key when no label is stored.
                result.put("OBJECT_SELECT_BOX_LABEL", Optional.fromNullable(dataSet.getAsString("OBJECT_SELECT_BOX_LABEL")).or("o365.mgmt.input.find_obj_to_modify"));

                // The null checks come first so the > 0 comparison never unboxes a null Long. A
                // report id of 0 or below, or IS_FOR_TABLE false, leaves out both REPORT_ID and
                // REPORT_DEPENDENCY.
                if (dataSet.getAsLong("REPORT_ID") != null && dataSet.getAsLong("REPORT_ID") > 0 && dataSet.getAsBoolean("IS_FOR_TABLE")) {
                    result.put("REPORT_ID", dataSet.getAsLong("REPORT_ID"));
                    JSONObject dependency = new JSONObject();
                    dependency.put("REPORT_ID", dataSet.getAsLong("REPORT_ID"));
                    // Passing true keeps only the mappings flagged IS_REQUIRED as dependent
                    // columns.
                    dependency.put("DEPENDENT_COLUMNS", getReportDependencyDetails(taskId, dataSet.getAsLong("REPORT_ID"), true));
                    result.put("REPORT_DEPENDENCY", dependency);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return result;
    }

    /**
     * Lists a task's operations as JSON rows, each link row joined to its O365MgmtOperations
     * record. The inner join drops links whose operation row is missing. On error, the rows
     * collected so far are returned.
     */
    public static JSONArray getOperationDetailsForTask(Long taskId) {
        JSONArray operationDetails = new JSONArray();
        SelectQuery operationSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTasksVsOperations"));
        operationSelectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTasksVsOperations", "TASK_ID"), taskId, QueryConstants.EQUAL));
        // true orders by priority ascending, so priorities 3, 1, 2 come back as 1, 2, 3.
        final SortColumn operationPrioritySortColumn = new SortColumn(Column.getColumn("O365MgmtTasksVsOperations", "OPERATION_PRIORITY"), true);
        operationSelectQuery.addSortColumn(operationPrioritySortColumn);

        final Join operationsJoin = new Join(
                "O365MgmtTasksVsOperations",
                "O365MgmtOperations",
                new String[]{"OPERATION_ID"},
                new String[]{"OPERATION_ID"},
                Join.INNER_JOIN
        );

        operationSelectQuery.addJoin(operationsJoin);
        operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTasksVsOperations", "*"));
        operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperations", "*"));
        RelationalAPI relationalAPI ;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(operationSelectQuery, connection);
            while (dataSet.next()) {
                JSONObject currRow = new JSONObject();
                currRow.put("TASK_ID", dataSet.getAsLong("TASK_ID"));
                currRow.put("OPERATION_ID", dataSet.getAsLong("OPERATION_ID"));
                currRow.put("OPERATION_PRIORITY", dataSet.getAsLong("OPERATION_PRIORITY"));
                currRow.put("OPERATION_HANDLER", dataSet.getAsString("OPERATION_HANDLER"));
                currRow.put("DATA_TABLE_NAME", dataSet.getAsString("DATA_TABLE_NAME"));
                operationDetails.put(currRow);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return operationDetails;
    }


    /**
     * Lists the report columns mapped to attributes for one task and report as JSON column
     * descriptors. The report id is matched on both the mapping table and the column table. Both
     * joins are inner, so a mapping whose column row or attribute row is missing is left out.
     */
    public static JSONArray getReportDependencyDetails(Long taskId, Long reportId, boolean getOnlyRequiredAttribute) {
        JSONArray obj = new JSONArray();
        Criteria dependencyCrit = new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "TASK_ID"), taskId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportColVsAttribMapping"));
        final Join columnJoin = new Join(
                "O365ReportColVsAttribMapping",
                "O365ReportColumnDetails",
                new String[]{"COLUMN_ID"},
                new String[]{"COLUMN_ID"},
                Join.INNER_JOIN
        );

        final Join attributeJoin = new Join(
                "O365ReportColVsAttribMapping",
                "O365AttributeDetails",
                new String[]{"ATTRIB_ID"},
                new String[]{"ATTRIB_ID"},
                Join.INNER_JOIN
        );

        selectQuery.addJoin(columnJoin);
        selectQuery.addJoin(attributeJoin);


        if (getOnlyRequiredAttribute) {
            // With false, every mapping for the task and report is returned, required or not.
            dependencyCrit = dependencyCrit
                    .and(Column.getColumn("O365ReportColVsAttribMapping", "IS_REQUIRED"), true, QueryConstants.EQUAL);
        }

        // Keeps the JSON array in COLUMN_INDEX order; indexes 2, 0, 1 come out as 0, 1, 2.
        selectQuery.addSortColumn(new SortColumn("O365ReportColumnDetails", "COLUMN_INDEX", true));
        selectQuery.setCriteria(dependencyCrit);
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColVsAttribMapping", "IS_IDENTITY_ATTRIB"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColVsAttribMapping", "IS_FOR_PREVIEW"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_SEARCH_COLUMN"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "SORT_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));

        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();

            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                JSONObject col = new JSONObject();
                col.put("COLUMN_ID", dataSet.getAsLong("COLUMN_ID"));
                col.put("COLUMN_NAME", dataSet.getAsString("COLUMN_DISPLAY_NAME"));
                // A null ATTRIB_NAME throws here, which ends the loop; the columns gathered before
                // it are returned.
                col.put("ATTRIB_NAME", dataSet.getAsString("ATTRIB_NAME").toLowerCase());
                col.put("IS_SEARCH_COLUMN", dataSet.getAsBoolean("IS_SEARCH_COLUMN"));
                col.put("IS_MANDATORY", dataSet.getAsBoolean("IS_MANDATORY"));
                col.put("COLUMN_DATA_TYPE", dataSet.getAsLong("COLUMN_DATA_TYPE"));
                // Every column gets IS_VISIBLE true and IS_HIDDEN false, whatever the stored
                // IS_VISIBLE value is.
                col.put("IS_VISIBLE", true);
                col.put("IS_HIDDEN", false);
                col.put("RESULT_COLUMN_NAME", dataSet.getAsString("RESULT_COLUMN_NAME"));
                col.put("RESULT_TABLE_NAME", dataSet.getAsString("RESULT_TABLE_NAME"));
                col.put("INDEX", dataSet.getAsLong("COLUMN_INDEX"));
                col.put("SORT_ENABLED", dataSet.getAsBoolean("SORT_ENABLED"));
                col.put("IS_FOR_PREVIEW", dataSet.getAsBoolean("IS_FOR_PREVIEW"));
                col.put("IS_IDENTITY_ATTRIB", dataSet.getAsBoolean("IS_IDENTITY_ATTRIB"));
                obj.put(col);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return obj;
    }

    /**
     * Builds a CmdletHandler for one operation. The first joined cmdlet row gives the command and
     * its append flag. Input parameters from getInputAttributesObservable add the input, identity,
     * mandatory, default-value, quoting and data-type settings. Output attributes not taken from
     * input are added last. With no cmdlet row, build() runs on a handler with none of these set.
     * Unlike the other lookups here, errors are rethrown.
     */
    public static CmdletHandler getCmdletConstructorForUser(Long operationId, Long userId, String objectType) throws Exception {
        final CmdletHandler cmdletHandler = new CmdletHandler();
        final Table O365MgmtTaskVsCmdlets = new Table("O365MgmtOpsVsCmdlets");
        final SelectQuery cmdletSelectQuery = new SelectQueryImpl(O365MgmtTaskVsCmdlets);
        final Criteria operationIdCriteria = new Criteria(new Column("O365MgmtOpsVsCmdlets", "OPERATION_ID"), operationId, QueryConstants.EQUAL);
        cmdletSelectQuery.setCriteria(operationIdCriteria);

        final Join cmdletJoin = new Join(
                "O365MgmtOpsVsCmdlets",
                "O365Cmdlets",
                new String[]{"CMDLET_ID"},
                new String[]{"CMDLET_ID"},
                Join.INNER_JOIN
        );

        cmdletSelectQuery.addJoin(cmdletJoin);

        // Only IS_DEFAULT_APPEND and CMDLET are selected from O365Cmdlets, and they are the only
        // columns read from this row.
        final String[] cols = new String[]{"IS_DEFAULT_APPEND", "CMDLET"};
        cmdletSelectQuery.addSelectColumns(DBUtil.getSelectColumnList("O365Cmdlets", cols));
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet cmdletDataset = null, outputArrtibsDataset = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            cmdletDataset = relationalAPI.executeQuery(cmdletSelectQuery, connection);

            if (cmdletDataset.next()) {
                cmdletHandler.cmdlet = cmdletDataset.getAsString("CMDLET");
                cmdletHandler.isDefaultAppend = cmdletDataset.getAsBoolean("IS_DEFAULT_APPEND");
                cmdletHandler.objectType = objectType;

                // The observable runs synchronously on this thread, on its own connection, so
                // every input setting is applied before the output query below. An input-query
                // error has no onError handler here, so RxJava throws it from subscribe, and it
                // reaches the catch that rethrows.
                getInputAttributesObservable(new Long[]{operationId}, null).subscribe(new Action1<DataSet>() {
                    @Override
                    public void call(DataSet inputArrtibsDataset) {
                        try {
                            String attribute = inputArrtibsDataset.getAsString("PARAMETER_NAME");
                            cmdletHandler.addInputAttribute(attribute);

                            // The else branch makes the two exclusive: an identity attribute is
                            // never also registered as mandatory.
                            if (inputArrtibsDataset.getAsBoolean("IS_IDENTITY_ATTRIB")) {
                                cmdletHandler.addIdentityAttribute(attribute);
                            } else if (inputArrtibsDataset.getAsBoolean("IS_MANDATORY")) {
                                cmdletHandler.addMandatoryAttribute(attribute);
                            }

                            // Defaults that are blank after trimming count as absent, as
                            // isNullOrEmpty decides.
                            if (!TaskUtils.isNullOrEmpty(inputArrtibsDataset, "DEFAULT_VALUE")) {
                                cmdletHandler.addDefaultValue(attribute, inputArrtibsDataset.getAsString("DEFAULT_VALUE"));
                            }

                            if (inputArrtibsDataset.getAsBoolean("CLOSE_WITH_QUOTES")) {
                                cmdletHandler.closeAttributeWithQuote(attribute);
                            }

                            // The stored ATTRIB_DATA_TYPE is an index into ObjectType.values(), so
                            // 0 picks the first constant. A null or out-of-range value throws and
                            // is printed; the settings already added for this attribute stay, and
                            // only its type is skipped.
                            cmdletHandler.setAttributeDataType(attribute, ObjectType.values()[inputArrtibsDataset.getAsLong("ATTRIB_DATA_TYPE").intValue()]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                final Criteria outputCriteria = new Criteria(new Column("O365MgmtOpsVsOutputAttribs", "OPERATION_ID"), operationId, QueryConstants.EQUAL);
                final SelectQuery outputAttribsSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsVsOutputAttribs"));
                outputAttribsSelectQuery.addSelectColumn(new Column("O365AttributeDetails", "ATTRIB_NAME"));
                outputAttribsSelectQuery.addSelectColumn(new Column("O365MgmtOpsVsOutputAttribs", "IS_FROM_INPUT"));

                final Join outputAttributeJoin = new Join(
                        "O365MgmtOpsVsOutputAttribs",
                        "O365AttributeDetails",
                        new String[]{"ATTRIB_ID"},
                        new String[]{"ATTRIB_ID"},
                        Join.INNER_JOIN
                );

                outputAttribsSelectQuery.addJoin(outputAttributeJoin);
                outputAttribsSelectQuery.setCriteria(outputCriteria);
                // Reuses the connection from the cmdlet query; both datasets are released together
                // in finally.
                outputArrtibsDataset = relationalAPI.executeQuery(outputAttribsSelectQuery, connection);
                while (outputArrtibsDataset.next()) {
                    // Only rows with IS_FROM_INPUT false become output attributes.
                    if (!outputArrtibsDataset.getAsBoolean("IS_FROM_INPUT"))
                        cmdletHandler.addOutputAttribute(outputArrtibsDataset.getAsString("ATTRIB_NAME"));
                }
            }
        } catch (Exception e) {
            // Failures are printed and passed on to the caller instead of building a handler.
            e.printStackTrace();
            throw e;
        } finally {
            DBUtil.safeClose(connection, cmdletDataset, outputArrtibsDataset);
        }
        return cmdletHandler.build();
    }

    /**
     * Collects the lower-cased names of output attributes not flagged IS_FROM_INPUT across all the
     * given operations, keeping duplicates across operations. A null array fails fast through
     * Preconditions. A query error is printed and the list gathered so far is returned.
     */
    public static List<String> getOutputAttributes(Long[] operationIds) {
        Preconditions.checkNotNull(operationIds);
        List<String> outputAttributes = new ArrayList<String>();
        DataSet outputArrtibsDataset = null;
        Connection connection = null;
        try {
            // IN matches any of the ids; for {4, 7}, output rows of both operations are read.
            final Criteria outputCriteria = new Criteria(new Column("O365MgmtOpsVsOutputAttribs", "OPERATION_ID"), operationIds, QueryConstants.IN);
            final SelectQuery outputAttribsSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsVsOutputAttribs"));
            outputAttribsSelectQuery.addSelectColumn(new Column("O365AttributeDetails", "ATTRIB_NAME"));
            outputAttribsSelectQuery.addSelectColumn(new Column("O365MgmtOpsVsOutputAttribs", "IS_FROM_INPUT"));

            final Join outputAttributeJoin = new Join(
                    "O365MgmtOpsVsOutputAttribs",
                    "O365AttributeDetails",
                    new String[]{"ATTRIB_ID"},
                    new String[]{"ATTRIB_ID"},
                    Join.INNER_JOIN
            );

            outputAttribsSelectQuery.addJoin(outputAttributeJoin);
            outputAttribsSelectQuery.setCriteria(outputCriteria);
            connection = RelationalAPI.getInstance().getConnection();
            outputArrtibsDataset = RelationalAPI.getInstance().executeQuery(outputAttribsSelectQuery, connection);
            while (outputArrtibsDataset.next()) {
                if (!outputArrtibsDataset.getAsBoolean("IS_FROM_INPUT"))
                    outputAttributes.add(outputArrtibsDataset.getAsString("ATTRIB_NAME").toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, outputArrtibsDataset);
        }
        return outputAttributes;
    }

    /**
     * Splits the operations' required parameters into lower-cased identity names and other
     * mandatory names. Only rows flagged IS_MANDATORY with no DEFAULT_VALUE are read, so a
     * mandatory parameter that has a default appears in neither list. Both keys are always put,
     * possibly with empty lists.
     */
    public static HashMap<String, ArrayList<String>> getRequiredAttributesForOperation(Long[] operationIds) {
        final ArrayList<String> mandatoryAttribs = new ArrayList<String>();
        final ArrayList<String> identityAttribs = new ArrayList<String>();

        Criteria inputCriteria = new Criteria(Column.getColumn("O365MgmtOpsVsInputParams", "IS_MANDATORY"), true, QueryConstants.EQUAL);
        inputCriteria = inputCriteria.and(Column.getColumn("O365MgmtOpsVsInputParams", "DEFAULT_VALUE"), null, QueryConstants.EQUAL);

        // Runs synchronously, so both lists are complete when the map is built below.
        getInputAttributesObservable(operationIds, inputCriteria).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet inputAttribsDataSet) {
                try {
                    if (inputAttribsDataSet.getAsBoolean("IS_IDENTITY_ATTRIB")) {
                        identityAttribs.add(inputAttribsDataSet.getAsString("PARAMETER_NAME").toLowerCase());
                    } else {
                        mandatoryAttribs.add(inputAttribsDataSet.getAsString("PARAMETER_NAME").toLowerCase());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
        result.put("IDENTITY_ATTRIBS", identityAttribs);
        result.put("MANDATORY_ATTRIBS", mandatoryAttribs);

        return result;
    }

    /**
     * Returns the lower-cased name of each input parameter of the given operations. A name appears
     * once for each operation row that uses it.
     */
    public static ArrayList<String> getPermittedAttribsForUser(Long[] operationIds, Long userId) {
        final ArrayList<String> permittedAttribs = new ArrayList<String>();
        getInputAttributesObservable(operationIds, null).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet inputArrtibsDataset) {
                try {
                    permittedAttribs.add(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return permittedAttribs;
    }

    /**
     * Builds four lookup maps keyed by lower-cased parameter name: the ObjectType chosen by
     * ATTRIB_DATA_TYPE as an index into ObjectType.values(), the mandatory flag, and the localized
     * messages for a missing value and for a wrong value. When several operations share a
     * parameter, the row read last wins.
     */
    public static HashMap<String, HashMap> getAttribsDetailsForOperation(Long[] operationIds) throws Exception {
        final HashMap<String, ObjectType> attribDataTypeDetails = new HashMap<String, ObjectType>();
        final HashMap<String, Boolean> isMandatory = new HashMap<String, Boolean>();
        final HashMap<String, String> msgIfNull = new HashMap<String, String>();
        final HashMap<String, String> msgIfWrong = new HashMap<String, String>();
        final ADSResourceBundle rb=I18N.getInstance().getBundle();
        getInputAttributesObservable(operationIds, null).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet inputArrtibsDataset) {
                try {
                    attribDataTypeDetails.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), ObjectType.values()[(int) ((long) inputArrtibsDataset.getAsLong("ATTRIB_DATA_TYPE"))]);
                    // A parameter with a default gets no IS_MANDATORY entry at all, so a lookup
                    // returns null rather than false.
                    if (inputArrtibsDataset.getAsString("DEFAULT_VALUE") == null)
                        isMandatory.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), inputArrtibsDataset.getAsBoolean("IS_MANDATORY"));
                    // The message columns hold resource keys resolved through the bundle. If
                    // resolving throws, the rest of this row's puts are skipped, but its type and
                    // mandatory entries are already stored.
                    msgIfNull.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), rb.getString(inputArrtibsDataset.getAsString("MSG_IF_NULL")));
                    msgIfWrong.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), rb.getString(inputArrtibsDataset.getAsString("MSG_IF_WRONG")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        HashMap<String, HashMap> result = new HashMap<String, HashMap>();
        result.put("ATTRIB_DATA_TYPE", attribDataTypeDetails);
        result.put("IS_MANDATORY", isMandatory);
        result.put("MSG_IF_NULL", msgIfNull);
        result.put("MSG_IF_WRONG", msgIfWrong);

        return result;
    }

    /**
     * Maps each lower-cased parameter name of one operation to its DATA_COLUMN_NAME, reading only
     * rows where that column is set. Returns null instead of an empty map when nothing matches, so
     * callers must check for null.
     */
    public static HashMap<String, String> getDataTableColNameMap(long operationId) {
        final HashMap<String, String> colNameMap = new HashMap<String, String>();
        final Criteria customCriteria = new Criteria(new Column("O365MgmtOpsVsInputParams","DATA_COLUMN_NAME"),null, QueryConstants.NOT_EQUAL);

        getInputAttributesObservable(new Long[]{operationId}, customCriteria).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet dataSet) {
                try {
                    colNameMap.put(dataSet.getAsString("PARAMETER_NAME").toLowerCase(), dataSet.getAsString("DATA_COLUMN_NAME"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return colNameMap.size() > 0 ? colNameMap : null;
    }

    /**
     * Loads one execution row through the persistence layer and converts it with DBUtil.rowToJson.
     * An id with no row raises an exception instead of returning an empty object.
     */
    public static JSONObject getTaskExecutionDetail(Long taskExecutionId) throws Exception {
        DataObject taskExecutionDetails = CommonUtil.getPersistence().get("O365TaskExecutionDetails", new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
        if (taskExecutionDetails.isEmpty()) {
            throw new Exception("Task Execution details is Empty");
        }
        Row row = taskExecutionDetails.getRow("O365TaskExecutionDetails");
        return DBUtil.rowToJson(row);
    }

    /**
     * Keyed the other way from getDataTableColNameMap, across several operations. The keys are
     * DATA_COLUMN_NAME and the values are the lower-cased PARAMETER_DISPLAY_NAME. A later row with
     * the same column name replaces the earlier value. Returns null when empty.
     */
    public static HashMap<String, String> getDataTableColDisplayNameMap(Long[] operationIds) {
        final HashMap<String, String> colNameMap = new HashMap<String, String>();
        final Criteria customCriteria = new Criteria(new Column("O365MgmtOpsVsInputParams","DATA_COLUMN_NAME"),null, QueryConstants.NOT_EQUAL);

        getInputAttributesObservable(operationIds, customCriteria).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet dataSet) {
                try {
                    colNameMap.put(dataSet.getAsString("DATA_COLUMN_NAME"), dataSet.getAsString("PARAMETER_DISPLAY_NAME").toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return colNameMap.size() > 0 ? colNameMap : null;
    }

    /**
     * True when the value is null, or is a String that is empty after trimming, such as "  ".
     * Non-String values such as numbers never count as empty. A null argument fails fast with
     * NullPointerException.
     */
    public static boolean isNullOrEmpty(DataSet dataSet, String column) throws SQLException {
        Preconditions.checkNotNull(dataSet);
        Preconditions.checkNotNull(column);
        return dataSet.getValue(column) == null || ((dataSet.getValue(column) instanceof String) && ((String) dataSet.getValue(column)).trim().isEmpty());
    }

    /**
     * Nothing runs until subscribe, and each subscription builds the query again and runs it on a
     * fresh connection. Rows are emitted on the subscribing thread, one onNext per row. The
     * emitted object is the same DataSet each time, positioned on the current row, so subscribers
     * must read it inside onNext and not keep it. When customCriteria is given, it is ANDed onto
     * the OPERATION_ID IN filter.
     */
    public static Observable<DataSet> getInputAttributesObservable(final Long[] operationIds, final Criteria customCriteria) {
        return Observable.create(new Observable.OnSubscribe<DataSet>() {
            @Override
            public void call(Subscriber<? super DataSet> subscriber) {
                Criteria inputCriteria = new Criteria(new Column("O365MgmtOpsVsInputParams", "OPERATION_ID"), operationIds, QueryConstants.IN);

                final SelectQuery inputAttribsSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsVsInputParams"));
                inputAttribsSelectQuery.addSelectColumn(Column.getColumn("O365Parameters", "*"));
                inputAttribsSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOpsVsInputParams", "*"));

                final Join inputAttributeJoin = new Join(
                        "O365MgmtOpsVsInputParams",
                        "O365Parameters",
                        new String[]{"PARAMETER_ID"},
                        new String[]{"PARAMETER_ID"},
                        Join.INNER_JOIN
                );

                inputAttribsSelectQuery.addJoin(inputAttributeJoin);

                if (customCriteria != null) {
                    inputCriteria = inputCriteria.and(customCriteria);
                }

                inputAttribsSelectQuery.setCriteria(inputCriteria);

                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                Connection connection = null;
                DataSet inputArrtibsDataset = null;

                try {
                    connection = relationalAPI.getConnection();
                    inputArrtibsDataset = relationalAPI.executeQuery(inputAttribsSelectQuery, connection);

                    while (inputArrtibsDataset.next()) {
                        // The live cursor is passed without copying; it is released in finally
                        // right after completion or error.
                        subscriber.onNext(inputArrtibsDataset);
                    }
                    subscriber.onCompleted();

                } catch (Exception exception) {
                    // Query failures go to onError. The Action1-only subscribers in this class
                    // supply no error handler, so RxJava throws the failure from their subscribe
                    // call.
                    subscriber.onError(exception);
                } finally {
                    DBUtil.safeClose(connection, inputArrtibsDataset);
                }
            }
        });
    }

    /**
     * Deletes the execution row on a new thread, so the call returns at once. The caller gets no
     * result or error, and failures are only printed.
     */
    public static void deleteTaskExecutionDetails(final Long taskExeId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final DeleteQuery deleteCSVDetails = new DeleteQueryImpl("O365TaskExecutionDetails");
                    Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExeId, QueryConstants.EQUAL);
                    deleteCSVDetails.setCriteria(criteria);
                    CommonUtil.getPersistence().delete(deleteCSVDetails);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The thread is not joined, so a caller that reads the row right after this call may still
        // find it.
        thread.start();
    }

}
