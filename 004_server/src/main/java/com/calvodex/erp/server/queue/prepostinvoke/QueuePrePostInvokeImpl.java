/*
 * Stages synced data in per-registration temp tables and merges it into target tables. preinvoke
 * creates one temp table for each process type other than "FileDump", copying column definitions
 * from the target table, and stores the caller's map under the registration ID. While that map is
 * stored, getPreInvokeInfo exposes it, so loaders can find the temp table names. postinvoke
 * removes the map and handles each entry in one of two ways. With doCleanUpOnly it drops the temp
 * table. Otherwise it merges: add indexes, optionally insert missing rows, update matching rows,
 * drop indexes, drop the temp table, then apply the DeleteHandler to the target table. postinvoke
 * therefore needs an earlier successful preinvoke for the same ID.
 */
package com.calvodex.erp.server.queue.prepostinvoke;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;
import com.calvodex.erp.server.model.QueuePrePostInvoke;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class QueuePrePostInvokeImpl implements QueuePrePostInvoke {

  /**
   * Maps registration ID to the process-type map given to preinvoke; an entry lives until
   * postinvoke removes it.
   */
  Hashtable regID_preInvokeInfoMAP = null;

  // below map stores the Table Vs their corresponding guid column name

  static HashMap<String, String> tableVsGuidColumn = new HashMap<String, String>();

  static {
    // Only the tables listed here get the distribution-member name refresh in FileDumpPostInvoke;
    // DIST_MEMBER_GUID is joined to the listed GUID column.
    tableVsGuidColumn.put("ADUsers", "USER_GUID");
    tableVsGuidColumn.put("Contacts", "CONTACT_GUID");
    tableVsGuidColumn.put("PublicFolders", "PUB_FOLDER_GUID");
    tableVsGuidColumn.put("DistributionGroups", "DIST_GUID");
  }

  public QueuePrePostInvokeImpl() {
    regID_preInvokeInfoMAP = new Hashtable();
  }

  @Override
  public void preinvoke(Hashtable preInvokeInfo,
                        Long registrationID) {

    // Holds the details of each temp table created in this call, in creation order.
    List<Hashtable> createdTables = new ArrayList<Hashtable>();
    try {
      Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();

      while (enumerate_preInvokeInfo.hasMoreElements()) {
        String key_processType = (String) enumerate_preInvokeInfo.nextElement();

        // "FileDump" entries get no temp table; postinvoke runs only delete handling for them.
        if (!key_processType.equals("FileDump")) {
          Hashtable value_processDetails = (Hashtable) preInvokeInfo.get(key_processType);
          // Each other entry must hold TempTableDetails, TargetTableDetails and Columns; a missing
          // one throws, which triggers the rollback in the catch.
          createTempTable((Hashtable) value_processDetails.get("TempTableDetails"),
                          (Hashtable) value_processDetails.get("TargetTableDetails"),
                          (List) value_processDetails.get("Columns"));
          // Added only after createTempTable returns, so a table whose creation failed is never in
          // the drop list.
          createdTables.add(value_processDetails);
        }
      }
      // The caller's Hashtable is stored as is, not copied. postinvoke later removes baseTable
      // from that same object. It is stored only if every temp table was created, because an
      // exception skips this line; the temp tables created before the failure are dropped.
      regID_preInvokeInfoMAP.put(registrationID, preInvokeInfo);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      for (Hashtable created : createdTables) {
        // dropTempTable catches its own errors, so one failed drop does not stop the others.
        dropTempTable(created);
      }
    }
  }

  @Override
  public void postinvoke(Long registrationID, boolean doCleanUpOnly, String baseTable) {

    try {
      // Removing rather than reading means each stored map is used once; a repeated call, or one
      // without a preinvoke, gets null and the resulting exception is printed by the outer catch.
      Hashtable preInvokeInfo = (Hashtable) regID_preInvokeInfoMAP.remove(registrationID);

      if (baseTable != null) {
        // The base table entry is merged first, even when doCleanUpOnly is true. It is taken out
        // of the map so the loop below does not handle it again.
        Hashtable value = (Hashtable) preInvokeInfo.remove(baseTable);
        try {
          AdvanceFileDumpPostInvoke(value, registrationID);
        }
        catch (Exception e) {
          e.printStackTrace();
          dropTempTable(value);
        }
      }
      Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();
      while (enumerate_preInvokeInfo.hasMoreElements()) {

        String key_processType = (String) enumerate_preInvokeInfo.nextElement();

        Hashtable value_processDetails = (Hashtable) preInvokeInfo.get(key_processType);

        // Cleanup drops the temp table and skips both the merge and delete handling.
        if (doCleanUpOnly) {
          dropTempTable(value_processDetails);
          continue;
        }
        // A failed entry only drops its temp table; the other entries are still merged.
        try {
          // "FileDump" entries have no temp table, so only delete handling runs for them.
          if (key_processType.equals("FileDump")) {
            FileDumpPostInvoke(value_processDetails, registrationID);
          }
          else {
            AdvanceFileDumpPostInvoke(value_processDetails, registrationID);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          dropTempTable(value_processDetails);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public Hashtable getPreInvokeInfo(Long registrationID) {
    // Returns null for an ID that was never stored or that postinvoke has already removed.
    return (Hashtable) regID_preInvokeInfoMAP.get(registrationID);
  }

  /**
   * Merges one temp table into its target. The order of steps is: add indexes, optional insert,
   * update, drop indexes, drop temp table, delete handling. If a step fails, the rest are skipped
   * and the exception reaches postinvoke, which drops the temp table.
   */
  private void AdvanceFileDumpPostInvoke(Hashtable value_processDetails, Long registrationID) throws Exception {
    // Index creation runs outside the try, so if it fails the finally block does not try to drop
    // indexes that were never made.
    indexCreation(value_processDetails);

    try {
      // Only the presence of the key matters: InsertOrUpdate mapped to false still turns on the
      // insert of missing rows.
      if (value_processDetails.containsKey("InsertOrUpdate")) {
        RunUpdateQuery(getInsertQuery(value_processDetails));
      }

      RunUpdateQuery(getUpdateQuery(value_processDetails));
    }
    finally {
      // A failed insert or update skips the steps below, so no delete handling runs on rows
      // that were never merged.
      indexDeletion(value_processDetails);
    }

    // The temp table is dropped here only after a successful merge.
    dropTempTable(value_processDetails);
    FileDumpPostInvoke(value_processDetails, registrationID);
  }

  /**
   * Applies the DeleteHandler map in TargetTableDetails; with no handler, or a type other than
   * "UpdateDeleteField", it does nothing. IsFullSync set to true takes precedence and also
   * refreshes member names. A Criteria key comes next, and otherwise the plain time-based handling
   * runs.
   */
  private void FileDumpPostInvoke(Hashtable processDetails, Long registrationID) throws Exception {
    Hashtable ht_targetTableDetails = (Hashtable) processDetails.get("TargetTableDetails");
    Object deletehandler = ht_targetTableDetails.get("DeleteHandler");

    if (deletehandler != null) {
      Hashtable ht_deletehandler = (Hashtable) deletehandler;
      String deletehandlerType = (String) ht_deletehandler.get("DeleteHandlerType");

      if (deletehandlerType.equals("UpdateDeleteField")) {

        // IsFullSync must be a Boolean; if it is present but false, the Criteria check comes next.
        if (ht_deletehandler.containsKey("IsFullSync") && (Boolean) ht_deletehandler.get("IsFullSync")) {
          ProcessDeletedField(ht_deletehandler, registrationID);
          String tablename = String.valueOf(ht_deletehandler.get("TableName"));
          if (tableVsGuidColumn.containsKey(tablename)) {
            // Must be present for these tables; toArray on a null list below would throw.
            ArrayList<Long> domainIdList = (ArrayList<Long>) ht_deletehandler.get("DomainIdList");

            // refresh member distinguished names from the synced member table
            UpdateQuery uq = new UpdateQueryImpl("DistributionMembers");
            uq.setUpdateColumn("DISTINGUISHED_NAME", Column.getColumn(tablename, "DISTINGUISHED_NAME"));
            uq.addJoin(new Join("DistributionMembers", tablename,
                                new Criteria(Column.getColumn("DistributionMembers", "DIST_MEMBER_GUID"), Column.getColumn(tablename, tableVsGuidColumn.get(tablename)), QueryConstants.EQUAL), Join.INNER_JOIN));
            // Limits the refresh to rows of the synced table whose DOMAIN_ID is in the list.
            uq.setCriteria(new Criteria(Column.getColumn(tablename, "DOMAIN_ID"), domainIdList.toArray(), QueryConstants.IN));

            DataAccess.update(uq);
          }
        }
        else if (ht_deletehandler.containsKey("Criteria")) {
          CustomProcessDeletedField(ht_deletehandler, registrationID);
        }
        else {
          ProcessDeletedField(ht_deletehandler, registrationID);
        }
      }
    }
  }

  /**
   * Builds the temp table from only the listed Columns, copying five properties from the target
   * column: name, description, data type, max length and nullability. The primary key comes from
   * the PrimaryKey array in TempTableDetails.
   */
  private void createTempTable(Hashtable tempTableDetails, Hashtable targetTableDetails, List<String> columns) throws Exception {

    String targetTableName = (String) targetTableDetails.get("TableName");
    TableDefinition td_targetTable = MetaDataUtil.getTableDefinitionByName(targetTableName);

    TableDefinition td_tempTable = new TableDefinition();
    td_tempTable.setTableName((String) tempTableDetails.get("TableName"));
    for (int i = 0; i < columns.size(); i++) {
      // A column name missing from the target table gives null here; the next line then throws,
      // which makes preinvoke roll back.
      ColumnDefinition cd_targetTable = td_targetTable.getColumnDefinitionByName(columns.get(i));

      ColumnDefinition cd_tempTable = new ColumnDefinition();
      cd_tempTable.setColumnName(cd_targetTable.getColumnName());
      cd_tempTable.setDescription(cd_targetTable.getDescription());
      cd_tempTable.setDataType(cd_targetTable.getDataType());
      cd_tempTable.setMaxLength(cd_targetTable.getMaxLength());
      cd_tempTable.setNullable(cd_targetTable.isNullable());

      td_tempTable.addColumnDefinition(cd_tempTable);
    }

    String[] primaryKeyName = (String[]) tempTableDetails.get("PrimaryKey");

    PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();

    StringBuilder sb = new StringBuilder();

    // Key names are joined with no separator, so keys {"MAIL_ID", "DOMAIN_ID"} give the prefix
    // "MAIL_IDDOMAIN_ID".
    for (int i = 0; i < primaryKeyName.length; i++) {
      sb.append(primaryKeyName[i]);
      pkDef.addColumnName(primaryKeyName[i]);
    }
    // The suffix is the arithmetic sum of the current millis and a random integer, so two temp
    // tables keyed on the same columns usually get different constraint names.
    pkDef.setName(sb.toString() + "_PK_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
    pkDef.setTableName((String) tempTableDetails.get("TableName"));
    td_tempTable.setPrimaryKey(pkDef);

    CommonUtil.getPersistence().createTable("erp", td_tempTable);
  }

  /**
   * Builds the insert of missing rows. For Columns [A, B], criteria [A], temp table T and target G
   * it gives "INSERT INTO G(A,B) SELECT T.A,T.B FROM T WHERE NOT EXISTS ( SELECT * FROM G WHERE
   * G.A=T.A )". Each column name is passed through escapeSystemVariables, but table names are not.
   */
  private String getInsertQuery(Hashtable processDetails) {
    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
    Hashtable ht_tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
    String tempTableName = (String) ht_tempTableDetails.get("TableName");
    Hashtable ht_targetTableDetails = (Hashtable) processDetails.get("TargetTableDetails");
    String targetTableName = (String) ht_targetTableDetails.get("TableName");

    // The same criteria fields are the match key for the update query.
    String[] criteriaField = (String[]) processDetails.get("UpdateQueryCriteriaField");

    StringBuilder sb = new StringBuilder();
    StringBuilder sb1 = new StringBuilder();
    sb.append("INSERT INTO " + targetTableName + "(");
    sb1.append("SELECT ");

    List<String> columns = (List<String>) processDetails.get("Columns");

    for (int i = 0; i < columns.size(); i++) {
      if (i != 0) {
        sb.append(",");
        sb1.append(",");
      }
      sb.append(queryGenerator.escapeSystemVariables(columns.get(i)));
      sb1.append(tempTableName + ".");
      sb1.append(queryGenerator.escapeSystemVariables(columns.get(i)));
    }
    sb1.append(" FROM " + tempTableName);
    sb.append(") " + sb1.toString());

    // The NOT EXISTS clause skips temp rows whose criteria fields already match a target row, so
    // rerunning the insert adds no duplicates.
    sb.append(" WHERE NOT EXISTS ( SELECT * FROM " + targetTableName + " WHERE ");
    for (int i = 0; i < criteriaField.length; i++) {
      if (i > 0) {
        sb.append(" AND ");
      }
      sb.append(targetTableName + ".");
      sb.append(queryGenerator.escapeSystemVariables(criteriaField[i]) + "=");
      sb.append(tempTableName + ".");
      sb.append(queryGenerator.escapeSystemVariables(criteriaField[i]));
    }
    sb.append(" )");

    return sb.toString();
  }

  /**
   * Handles deletes for rows whose time field is older than CurrentDateTime. That value must be in
   * Timestamp.valueOf form, yyyy-[m]m-[d]d hh:mm:ss[.f...], or it throws IllegalArgumentException.
   */
  private void ProcessDeletedField(Hashtable deleteHandler, Long registrationID) throws Exception {
    Persistence persistence = CommonUtil.getPersistence();
    String tableName = (String) deleteHandler.get("TableName");
    Criteria deletionCriteria = new Criteria(Column.
                                             getColumn((String) deleteHandler.get("TableName"),
                                                       (String) deleteHandler.get("TimeFieldName")),
                                             Timestamp.valueOf((String) deleteHandler.get("CurrentDateTime")),
                                             QueryConstants.LESS_THAN);

    // For DistributionMembers, matched in any letter case, with a domain list, the matching rows
    // are really deleted. The domain filter goes through each member's group, because the
    // DOMAIN_ID column used here is on DistributionGroups.
    if (deleteHandler.containsKey("DomainIdList") && tableName.equalsIgnoreCase("DistributionMembers")) {
      ArrayList<Long> domainIdList = (ArrayList<Long>) deleteHandler.get("DomainIdList");
      DeleteQuery dq = new DeleteQueryImpl(tableName);

      dq.addJoin(new Join("DistributionMembers", "DistributionGroups", new Criteria(Column.getColumn("DistributionMembers", "DIST_GUID"), Column.getColumn("DistributionGroups", "DIST_GUID"), QueryConstants.EQUAL), Join.INNER_JOIN));
      deletionCriteria = deletionCriteria.and(new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), domainIdList.toArray(), QueryConstants.IN));
      dq.setCriteria(deletionCriteria);
      persistence.delete(dq);
    }
    else {
      // Every other table gets a soft delete: DELETED is set to true. At most one scope filter is
      // added, checked in this order: DomainIdList, then OrgID, then AccountId. With none, every
      // row older than the timestamp is marked.
      UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
      if (deleteHandler.containsKey("DomainIdList")) {
        ArrayList<Long> domainIdList = (ArrayList<Long>) deleteHandler.get("DomainIdList");
        deletionCriteria = deletionCriteria.and(new Criteria(Column.getColumn((String) deleteHandler.get("TableName"), "DOMAIN_ID"), domainIdList.toArray(), QueryConstants.IN));
      }
      else if (deleteHandler.get("OrgID") != null) {
        Criteria orgIDCriteria = new Criteria(Column.getColumn((String) deleteHandler.get("TableName"), "ORG_ID"), (Long) deleteHandler.get("OrgID"), QueryConstants.EQUAL);
        deletionCriteria = deletionCriteria.and(orgIDCriteria);
      }
      else if (deleteHandler.get("AccountId") != null) {
        Criteria c = new Criteria(Column.getColumn((String) deleteHandler.get("TableName"), "APP_CONFIG_ID"), (Long) deleteHandler.get("AccountId"), QueryConstants.EQUAL);
        deletionCriteria = deletionCriteria.and(c);
      }
      updateQuery.setCriteria(deletionCriteria);
      updateQuery.setUpdateColumn("DELETED", Boolean.TRUE);
      persistence.update(updateQuery);
    }
  }

  /**
   * Marks DELETED true on rows whose Criteria column equals CriteriaValue, with no time check; an
   * OrgID or AccountId filter is added the same way as in ProcessDeletedField.
   */
  private void CustomProcessDeletedField(Hashtable deleteHandler, Long registrationID) throws Exception {
    Persistence persistence = CommonUtil.getPersistence();

    UpdateQuery updateQuery = new UpdateQueryImpl((String) deleteHandler.get("TableName"));
    Criteria deletionCriteria;
    // CriteriaValue is cast to String for this test. The text "null", in any letter case, becomes
    // a Java null match value. An absent value also reaches the else branch with null.
    if ("null".equalsIgnoreCase((String) deleteHandler.get("CriteriaValue"))) {
      deletionCriteria = new Criteria(Column.
                                      getColumn((String) deleteHandler.get("TableName"),
                                                (String) deleteHandler.get("Criteria")), null, QueryConstants.EQUAL);
    }
    else {
      deletionCriteria = new Criteria(Column.
                                      getColumn((String) deleteHandler.get("TableName"),
                                                (String) deleteHandler.get("Criteria")), deleteHandler.get("CriteriaValue"), QueryConstants.EQUAL);
    }

    // OrgID takes precedence over AccountId; unlike ProcessDeletedField, DomainIdList is not read
    // here.
    if (deleteHandler.get("OrgID") != null) {
      Criteria orgIDCriteria = new Criteria(Column.getColumn((String) deleteHandler.get("TableName"), "ORG_ID"), (Long) deleteHandler.get("OrgID"), QueryConstants.EQUAL);
      deletionCriteria = deletionCriteria.and(orgIDCriteria);
    }
    else if (deleteHandler.get("AccountId") != null) {
      Criteria c = new Criteria(Column.getColumn((String) deleteHandler.get("TableName"), "APP_CONFIG_ID"), (Long) deleteHandler.get("AccountId"), QueryConstants.EQUAL);
      deletionCriteria = deletionCriteria.and(c);
    }

    updateQuery.setCriteria(deletionCriteria);
    updateQuery.setUpdateColumn("DELETED", Boolean.TRUE);

    persistence.update(updateQuery);
  }

  private String getUpdateQuery(Hashtable processDetails) {
    Hashtable ht_tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
    String tempTableName = (String) ht_tempTableDetails.get("TableName");
    Hashtable ht_targetTableDetails = (Hashtable) processDetails.get("TargetTableDetails");
    String targetTableName = (String) ht_targetTableDetails.get("TableName");
    List<String> columns = (List<String>) processDetails.get("Columns");
    String[] criteriaField = (String[]) processDetails.get("UpdateQueryCriteriaField");

    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

    // The UPDATE text is built by the database-specific QueryGenerator from the target table, temp
    // table, columns and criteria fields.
    String updateQuery = queryGenerator.getUpdateQuery(targetTableName, tempTableName, columns, criteriaField);

    return updateQuery;
  }

  /**
   * Adds an index named "tempIndex" on the IndexColumn of the target table and of the temp table,
   * each only when set. indexDeletion drops the indexes by that same name, so the two must stay in
   * step.
   */
  private void indexCreation(Hashtable value) throws Exception {
    Hashtable ht_targetTableDetails = (Hashtable) value.get("TargetTableDetails");
    Object targetTable_indexColumn = ht_targetTableDetails.get("IndexColumn");

    if (targetTable_indexColumn != null) {
      String targetTableName = (String) ht_targetTableDetails.get("TableName");
      AlterTableQuery createIndexQuery = new AlterTableQueryImpl(targetTableName);
      IndexDefinition idxDef = new IndexDefinition();
      // IndexColumn may be any object; its toString value is used as the column name.
      idxDef.addColumn(targetTable_indexColumn.toString());
      idxDef.setName("tempIndex");
      createIndexQuery.addIndex(idxDef);
      CommonUtil.getPersistence().alterTable(createIndexQuery);
    }

    Hashtable ht_tempTableDetails = (Hashtable) value.get("TempTableDetails");
    Object tempTable_indexColumn = ht_tempTableDetails.get("IndexColumn");

    if (tempTable_indexColumn != null) {
      String tempTableName = (String) ht_tempTableDetails.get("TableName");
      AlterTableQuery createIndexQuery = new AlterTableQueryImpl(tempTableName);
      IndexDefinition idxDef = new IndexDefinition();
      idxDef.addColumn(tempTable_indexColumn.toString());
      idxDef.setName("tempIndex");
      createIndexQuery.addIndex(idxDef);
      CommonUtil.getPersistence().alterTable(createIndexQuery);
    }
  }

  /**
   * Drops the "tempIndex" indexes that indexCreation added, checking the same IndexColumn keys so
   * that only indexes that were made are dropped.
   */
  private void indexDeletion(Hashtable value) throws Exception {
    Hashtable ht_targetTableDetails = (Hashtable) value.get("TargetTableDetails");
    Object targetTable_indexColumn = ht_targetTableDetails.get("IndexColumn");

    if (targetTable_indexColumn != null) {
      String targetTableName = (String) ht_targetTableDetails.get("TableName");
      AlterTableQuery dropIndexQuery = new AlterTableQueryImpl(targetTableName);
      dropIndexQuery.dropIndex("tempIndex");
      CommonUtil.getPersistence().alterTable(dropIndexQuery);
    }

    Hashtable ht_tempTableDetails = (Hashtable) value.get("TempTableDetails");
    Object tempTable_indexColumn = ht_tempTableDetails.get("IndexColumn");

    if (tempTable_indexColumn != null) {
      String tempTableName = (String) ht_tempTableDetails.get("TableName");
      AlterTableQuery dropIndexQuery = new AlterTableQueryImpl(tempTableName);
      dropIndexQuery.dropIndex("tempIndex");
      CommonUtil.getPersistence().alterTable(dropIndexQuery);
    }
  }

  /**
   * Does nothing when TempTableDetails has no TableName, and it prints drop errors instead of
   * throwing, so callers can use it inside catch blocks and loops. value itself must not be null
   * and must contain TempTableDetails.
   */
  private void dropTempTable(Hashtable value) {
    Hashtable ht_tempTableDetails = (Hashtable) value.get("TempTableDetails");
    if (ht_tempTableDetails.get("TableName") != null) {
      String tempTableName = (String) ht_tempTableDetails.get("TableName");
      try {
        CommonUtil.getPersistence().dropTable(tempTableName);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Failures are printed and rethrown, so the caller stops before delete handling.
   */
  private void RunUpdateQuery(String query) {
    RelationalAPI rapi = RelationalAPI.getInstance();
    Connection con = null;
    Statement stmt = null;

    try {
      // The raw SQL text runs on a plain JDBC connection from RelationalAPI rather than through
      // the Persistence API.
      con = rapi.getConnection();
      stmt = con.createStatement();
      stmt.executeUpdate(query);
    }
    catch (Exception exp) {
      exp.printStackTrace();
      throw new RuntimeException(exp);
    }
    finally {
      // The statement and connection are closed on both success and failure.
      DBUtil.safeClose(stmt, con);
    }
  }

}
