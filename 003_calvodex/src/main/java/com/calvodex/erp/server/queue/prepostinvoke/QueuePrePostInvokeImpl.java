/*
 * Stages bulk loads through temporary tables and merges them into their target tables, keeping
 * per-registration state between two calls. preinvoke creates a temp table for each non-"FileDump"
 * entry of a nested Hashtable description and stores that description under the registration ID.
 * postinvoke later removes it and, per entry, either drops the temp table or merges it. A merge
 * indexes the tables, runs an optional insert of missing rows and an update of matching rows as
 * raw SQL, drops the indexes and temp table, then flags stale target rows as deleted.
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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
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
import java.util.Hashtable;
import java.util.List;

public class QueuePrePostInvokeImpl implements QueuePrePostInvoke {

	/**
	 * Maps each registration ID to the preInvokeInfo stored by preinvoke; postinvoke removes the
	 * entry, so it is held only between the two calls. Hashtable gives per-call synchronization.
	 */
	Hashtable regID_preInvokeInfoMAP = null;
	
	public QueuePrePostInvokeImpl(){
		regID_preInvokeInfoMAP = new Hashtable();
	}

	/**
	 * Hashtable preInvokeInfo
	 * "FileDump" 				->	Hashtable processDetails
	 * "AdvanceFileDump" 		-> 	Hashtable processDetails
	 * 
	 * Hashtable processDetails	-> 	"TempTableDetails" 		-> Hashtable tempTableDetails
	 * 							-> 	"TargetTableDetails"	-> Hashtable targetTableDetails
	 * 							-> 	"Columns"				-> List<String> columns
	 * 							
	 * Hashtable tempTableDetails	->	"TableName"		-> String tempTableName
	 * 								->	"PrimaryKey"	-> String[] primaryKeyName
	 * 								->	"IndexColumn"	-> String indexColumnName
	 * Hashtable targetTableDetails	-> 	"TableName"		-> String targetTableName
	 * 								-> 	"DeleteHandler"	-> Hashtable deleteHandler
	 * Hashtable deleteHandler		-> 	"DeleteHandlerType"	-> 	"UpdateDeleteField"
	 * 								-> 	"TableName"			-> 	String tableName
	 * 								-> 	"TimeFieldName"		-> 	String timeFieldName
	 * 								-> 	"CurrentDateTime"	->	String currentDateTime
	 * 								->	"OrgID"				->	Long orgID
	 **/
	
	public void preinvoke(Hashtable preInvokeInfo,Long registrationID) {
				
		// Process-detail tables whose temp table was created so far, so a later failure can drop
		// exactly those.
		List<Hashtable> createdTables = new ArrayList<Hashtable>();
		try{			
			Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();
			while(enumerate_preInvokeInfo.hasMoreElements()){
				String key_processType = (String)enumerate_preInvokeInfo.nextElement(); //FileDump/AdvanceFileDump
				// Entries under the "FileDump" key get no temp table here; every other key, such
				// as "AdvanceFileDump", is staged through one.
				if(!key_processType.equals("FileDump")){
					Hashtable value_processDetails = (Hashtable)preInvokeInfo.get(key_processType);
					createTempTable((Hashtable)value_processDetails.get("TempTableDetails"),(Hashtable)value_processDetails.get("TargetTableDetails"),(List)value_processDetails.get("Columns"));
					createdTables.add(value_processDetails);
				}
			}
		
			// Stored only after every temp table was created; an exception leaves the registration
			// unstored and drops the tables already created.
			regID_preInvokeInfoMAP.put(registrationID,preInvokeInfo);
		}catch(Exception ex){
			ex.printStackTrace();
			// Each table made before the failure is dropped; dropTempTable prints and ignores its
			// own errors.
			for(Hashtable created : createdTables){
				dropTempTable(created);
			}
		}	
	}
	
	/**
	 * With doCleanUpOnly every entry's temp table is only dropped; otherwise "FileDump" entries
	 * run just the delete handler and other entries are merged. A failure in one entry drops its
	 * temp table and moves on to the next.
	 */
	public void postinvoke(Long registrationID, boolean doCleanUpOnly, String baseTable) {
		try{
			// Removing rather than reading means a registration is processed at most once;
			// getPreInvokeInfo returns null afterwards.
			Hashtable preInvokeInfo = (Hashtable)regID_preInvokeInfoMAP.remove(registrationID);
			// The baseTable entry is taken out of the map and handled first, since Hashtable key
			// order is unspecified; it is always merged as an advance dump, even under the
			// "FileDump" key, and the loop below no longer sees it.
			if( baseTable != null ) {
				Hashtable value = (Hashtable) preInvokeInfo.remove(baseTable);
				try{
					if(doCleanUpOnly){
						dropTempTable(value);
					}else{
						AdvanceFileDumpPostInvoke(value,registrationID);
					}
				}catch(Exception e){
					e.printStackTrace();
					dropTempTable(value);
				}
			}
			Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();
			while(enumerate_preInvokeInfo.hasMoreElements()){
				String key_processType = (String)enumerate_preInvokeInfo.nextElement(); //FileDump/AdvanceFileDump
				Hashtable value_processDetails = (Hashtable)preInvokeInfo.get(key_processType);
				try{
				if(doCleanUpOnly){
					dropTempTable(value_processDetails);
				}else{
					if(key_processType.equals("FileDump")){
						 FileDumpPostInvoke(value_processDetails,registrationID);
					}else{
						AdvanceFileDumpPostInvoke(value_processDetails,registrationID);
					}
				}// if doCleanUpOnly
				}catch(Exception e){
					e.printStackTrace();
					dropTempTable(value_processDetails);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}	
	}

	/**
	 * Returns the stored description while the registration is pending, and null before preinvoke
	 * stored it or after postinvoke removed it.
	 */
	public Hashtable getPreInvokeInfo(Long registrationID) {
		return (Hashtable)regID_preInvokeInfoMAP.get(registrationID);
	}
	
	//And FileDumpPostInvoke
	private void AdvanceFileDumpPostInvoke(Hashtable value_processDetails ,Long registrationID) throws Exception{
			// Indexes are made before the try, so a failure creating them skips the index drop;
			// the caller's catch still drops the temp table.
			indexCreation(value_processDetails);
			try{
			// Only the presence of the "InsertOrUpdate" key matters; with it, temp rows missing
			// from the target are inserted first, and the update then copies temp values onto
			// every matching target row.
			if(value_processDetails.containsKey("InsertOrUpdate")){
				RunUpdateQuery(getInsertQuery(value_processDetails));
			}
			RunUpdateQuery(getUpdateQuery(value_processDetails));
			}finally{
			// The indexes are dropped even if the insert or update failed; a failure skips the
			// steps below.
			indexDeletion(value_processDetails);
			}
			// The temp table is dropped only after a successful merge; FileDumpPostInvoke then
			// applies the delete handler, flagging rows whose time field is older than the
			// handler's time.
			dropTempTable(value_processDetails);
			FileDumpPostInvoke(value_processDetails,registrationID);
	}
	
	/**
	 * Only the "UpdateDeleteField" handler type does anything; other types and a missing handler
	 * leave the target table untouched.
	 */
	private void FileDumpPostInvoke(Hashtable processDetails,Long registrationID) throws Exception{
		Hashtable ht_targetTableDetails = (Hashtable)processDetails.get("TargetTableDetails");
		Object deletehandler = ht_targetTableDetails.get("DeleteHandler");
		if(deletehandler!=null){
			Hashtable ht_deletehandler = (Hashtable)deletehandler;
			String deletehandlerType = (String)ht_deletehandler.get("DeleteHandlerType");
			if(deletehandlerType.equals("UpdateDeleteField")){
				ProcessDeletedField(ht_deletehandler,registrationID);
			}
		}		
	}
	
	
	
	
	/**
	 * Builds a temp table in the "erp" module whose listed columns copy name, description, type,
	 * max length and nullability from the target table's metadata, keyed by the configured primary
	 * key columns.
	 */
	private void createTempTable(Hashtable tempTableDetails, Hashtable targetTableDetails,List<String> columns) throws Exception{
		String targetTableName = (String) targetTableDetails.get("TableName");		
		TableDefinition td_targetTable = MetaDataUtil.getTableDefinitionByName(targetTableName);
		
		TableDefinition td_tempTable = new TableDefinition();
		td_tempTable.setTableName((String) tempTableDetails.get("TableName"));
		
		for(int i = 0; i < columns.size(); i++) {
			ColumnDefinition cd_targetTable = td_targetTable.getColumnDefinitionByName(columns.get(i));
			ColumnDefinition cd_tempTable = new ColumnDefinition();
			cd_tempTable.setColumnName(cd_targetTable.getColumnName());
			cd_tempTable.setDescription(cd_targetTable.getDescription());
			cd_tempTable.setDataType(cd_targetTable.getDataType());
			cd_tempTable.setMaxLength(cd_targetTable.getMaxLength());
			cd_tempTable.setNullable(cd_targetTable.isNullable());
			td_tempTable.addColumnDefinition(cd_tempTable);			
		}

		
		// The key columns come from tempTableDetails, separate from Columns; their names also form
		// the start of the key constraint's name.
		String[] primaryKeyName = (String[])tempTableDetails.get("PrimaryKey");
		PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < primaryKeyName.length; i++) {
			sb.append(primaryKeyName[i]);
			pkDef.addColumnName(primaryKeyName[i]);
		}

		// The suffix is the sum, not a concatenation, of the clock millis and a random integer, so
		// repeated loads are unlikely to reuse a name. Example: key columns SYS_DOMAIN and NAME
		// give "SYS_DOMAINNAME_PK_" followed by that sum.
		pkDef.setName(sb.toString()+"_PK_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		pkDef.setTableName((String) tempTableDetails.get("TableName"));
		td_tempTable.setPrimaryKey(pkDef);
		CommonUtil.getPersistence().createTable("erp", td_tempTable);
	}
	
	/**
	 *  INSERT INTO TARGETTABLENAME(COLUMN-1,....,COLUMN-N)
	 *  SELECT TEMPTABLENAME.COLUMN-1,....,TEMPTABLENAME.COLUMN-N 
	 *  FROM TEMPTABLENAME 
	 *  WHERE NOT EXISTS
	 *      (
	 *      SELECT * 
	 *      FROM TARGETTABLENAME 
	 *      WHERE TARGETTABLENAME.SYS_DOMAIN=TEMPTABLENAME.SYS_DOMAIN
	 *      AND TARGETTABLENAME.NAME=TEMPTABLENAME.NAME
	 *      )
	 */
	private String getInsertQuery(Hashtable processDetails){
		// Column and criteria names pass through escapeSystemVariables; table names are inserted
		// as given.
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		
		Hashtable ht_tempTableDetails = (Hashtable)processDetails.get("TempTableDetails");
		String tempTableName = (String)ht_tempTableDetails.get("TableName");
		
		Hashtable ht_targetTableDetails = (Hashtable)processDetails.get("TargetTableDetails");
	    String targetTableName = (String)ht_targetTableDetails.get("TableName");
	    
	    // UpdateQueryCriteriaField lists the columns that pair a temp row with a target row, for
	    // both this insert and the update.
	    String criteriaField[] = (String[])processDetails.get("UpdateQueryCriteriaField");
	    
	    StringBuilder sb = new StringBuilder();
	    StringBuilder sb1 = new StringBuilder();
	    sb.append("INSERT INTO "+targetTableName+"(");
	    sb1.append("SELECT ");
	    List<String> columns = (List)processDetails.get("Columns");
	    for(int i=0;i<columns.size();i++){
	    	if(i!=0){
	    		sb.append(",");
	    		sb1.append(",");
	    	}
	    		    	
	    	sb.append(queryGenerator.escapeSystemVariables(columns.get(i)));
	    	
	    	sb1.append(tempTableName+".");
	    	sb1.append(queryGenerator.escapeSystemVariables(columns.get(i)));
	    }
	    
	    sb1.append(" FROM "+tempTableName);
	    sb.append(") "+sb1.toString());
	    
	    // Example, leaving escaping aside: columns [A, B], criteria [A], tables T and TMP yield
	    // "INSERT INTO T(A,B) SELECT TMP.A,TMP.B FROM TMP WHERE NOT EXISTS ( SELECT * FROM T WHERE
	    // T.A=TMP.A )".
	    sb.append(" WHERE NOT EXISTS ( SELECT * FROM "+targetTableName+" WHERE ");
	    for(int i=0;i<criteriaField.length;i++){
	    	if(i>0){
	    		sb.append(" AND ");
	    	}
	    	sb.append(targetTableName+".");
	    	sb.append(queryGenerator.escapeSystemVariables(criteriaField[i])+"=");
	    	sb.append(tempTableName+".");
	    	sb.append(queryGenerator.escapeSystemVariables(criteriaField[i]));
	    }
	    sb.append(" )");
	    
	    return sb.toString();
	    
	}
	
	/**
	 * Soft-deletes instead of removing rows: every row of the handler's table whose time field is
	 * earlier than CurrentDateTime gets DELETED set to true.
	 */
	private void ProcessDeletedField(Hashtable deleteHandler, Long registrationID) throws Exception{
		Persistence persistence = CommonUtil.getPersistence();
		UpdateQuery updateQuery = new UpdateQueryImpl((String)deleteHandler.get("TableName"));
		// 7: less than
		Criteria deletionCriteria = new Criteria(Column.getColumn((String)deleteHandler.get("TableName"),(String)deleteHandler.get("TimeFieldName")), Timestamp.valueOf((String) deleteHandler.get("CurrentDateTime")), 7);
		// CurrentDateTime must be in Timestamp.valueOf form, yyyy-mm-dd hh:mm:ss[.fffffffff], or
		// the call above throws IllegalArgumentException. OrgID narrows by ORG_ID and wins over
		// AccountId, which narrows by APP_CONFIG_ID; with neither, every older row in the table is
		// flagged.
		if(deleteHandler.get("OrgID")!=null){
			// 0: equal
			Criteria orgIDCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn((String)deleteHandler.get("TableName"), "ORG_ID"), (Long)deleteHandler.get("OrgID"),0);
			deletionCriteria =  deletionCriteria.and(orgIDCriteria);
		}else if(deleteHandler.get("AccountId")!=null){
			Criteria c = new Criteria(com.adventnet.ds.query.Column.getColumn((String)deleteHandler.get("TableName"), "APP_CONFIG_ID"),(Long) deleteHandler.get("AccountId"),0);
			deletionCriteria = deletionCriteria.and(c);
		}
	    updateQuery.setCriteria(deletionCriteria);
	    updateQuery.setUpdateColumn("DELETED",Boolean.TRUE );
	    persistence.update(updateQuery);
	}
	
	/**
	 *  UPDATE TARGETTABLENAME
	 *	    SET TARGETTABLENAME.COLUMN-1=TEMPTABLENAME.COLUMN-1 ,...,TARGETTABLENAME.COLUMN-N=TEMPTABLENAME.COLUMN-N 
	 *	    FROM TARGETTABLENAME,TEMPTABLENAME 
	 *  WHERE TARGETTABLENAME.SYS_DOMAIN=TEMPTABLENAME.SYS_DOMAIN 
	 *  AND TARGETTABLENAME.NAME=TEMPTABLENAME.NAME
	 */
	private String getUpdateQuery(Hashtable processDetails){
		// Unlike the insert, the UPDATE text comes entirely from the QueryGenerator, so its SQL
		// form depends on that generator.
		Hashtable ht_tempTableDetails = (Hashtable)processDetails.get("TempTableDetails");
		String tempTableName = (String)ht_tempTableDetails.get("TableName");
		
		Hashtable ht_targetTableDetails = (Hashtable)processDetails.get("TargetTableDetails");
	    String targetTableName = (String)ht_targetTableDetails.get("TableName");
	    

	    List<String> columns = (List)processDetails.get("Columns");
	    String criteriaField[] = (String[])processDetails.get("UpdateQueryCriteriaField");
	    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	    String updateQuery = queryGenerator.getUpdateQuery(targetTableName,tempTableName,columns,criteriaField);
	    return updateQuery;

	}
	
	/**
	 * Adds an index named "tempIndex" on IndexColumn of the target and of the temp table, each
	 * only when that table's details set IndexColumn; indexDeletion must get the same details to
	 * remove them.
	 */
	private void indexCreation(Hashtable value) throws Exception{
		Hashtable ht_targetTableDetails = (Hashtable)value.get("TargetTableDetails");
		Object targetTable_indexColumn = ht_targetTableDetails.get("IndexColumn");
		if(targetTable_indexColumn != null){
			String targetTableName = (String)ht_targetTableDetails.get("TableName");
			AlterTableQuery createIndexQuery = new AlterTableQueryImpl(targetTableName);
			IndexDefinition idxDef = new IndexDefinition();
			idxDef.addColumn(targetTable_indexColumn.toString());
			idxDef.setName("tempIndex");
			createIndexQuery.addIndex(idxDef);
			CommonUtil.getPersistence().alterTable(createIndexQuery);
		}
		Hashtable ht_tempTableDetails = (Hashtable)value.get("TempTableDetails");
		Object tempTable_indexColumn = ht_tempTableDetails.get("IndexColumn");
		if(tempTable_indexColumn != null){
			String tempTableName = (String)ht_tempTableDetails.get("TableName");
			AlterTableQuery createIndexQuery = new AlterTableQueryImpl(tempTableName);
			IndexDefinition idxDef = new IndexDefinition();
			idxDef.addColumn(tempTable_indexColumn.toString());
			idxDef.setName("tempIndex");
			createIndexQuery.addIndex(idxDef);
			CommonUtil.getPersistence().alterTable(createIndexQuery);
		}
	}
	
	/**
	 * Mirrors indexCreation: drops "tempIndex" from exactly the tables whose IndexColumn is set.
	 */
	private void indexDeletion(Hashtable value) throws Exception{
		Hashtable ht_targetTableDetails = (Hashtable)value.get("TargetTableDetails");
		Object targetTable_indexColumn = ht_targetTableDetails.get("IndexColumn");
		if(targetTable_indexColumn != null){
			String targetTableName = (String)ht_targetTableDetails.get("TableName");
			AlterTableQuery dropIndexQuery = new AlterTableQueryImpl(targetTableName);
			dropIndexQuery.dropIndex("tempIndex");
			CommonUtil.getPersistence().alterTable(dropIndexQuery);
		}
		Hashtable ht_tempTableDetails = (Hashtable)value.get("TempTableDetails");
		Object tempTable_indexColumn = ht_tempTableDetails.get("IndexColumn");
		if(tempTable_indexColumn != null){
			String tempTableName = (String)ht_tempTableDetails.get("TableName");
			AlterTableQuery dropIndexQuery = new AlterTableQueryImpl(tempTableName);
			dropIndexQuery.dropIndex("tempIndex");
			CommonUtil.getPersistence().alterTable(dropIndexQuery);
		}
	}
	
	/**
	 * Errors from the drop are printed and swallowed so cleanup loops keep going; a missing
	 * TableName does nothing.
	 */
	private void dropTempTable(Hashtable value){
		Hashtable ht_tempTableDetails = (Hashtable)value.get("TempTableDetails");
		if(ht_tempTableDetails.get("TableName")!=null){
			String tempTableName = (String) ht_tempTableDetails.get("TableName");
			try{
				CommonUtil.getPersistence().dropTable(tempTableName);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs raw SQL on a connection from RelationalAPI, outside the Persistence layer used
	 * elsewhere here, and returns no row count.
	 */
	private void RunUpdateQuery(String query) {
		RelationalAPI rapi = RelationalAPI.getInstance();		
		Connection con = null;
		Statement stmt = null;
		try{
			con = rapi.getConnection();
			stmt = con.createStatement();
			// Any failure is printed and rethrown, so callers stop before their next step.
			stmt.executeUpdate(query);
		} catch(Exception exp) {
			exp.printStackTrace();
			throw new RuntimeException(exp);
		} finally {
			// Statement and connection go to DBUtil.safeClose on both success and failure.
			DBUtil.safeClose(stmt, con);
		}
	}

}
