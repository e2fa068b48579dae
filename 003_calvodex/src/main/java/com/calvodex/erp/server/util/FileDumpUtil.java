/*
 * Bulk-loads a delimited file into a table by way of a scratch copy of that table.
 * advancedFileDump creates the scratch table from the target's metadata and has the QueryGenerator
 * load the file into it. It then inserts the rows whose criteria columns match no target row, runs
 * the generator's update query against the target, and finally drops the scratch table. The
 * escaping helpers format values as quoted, backslash-escaped fields.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

public class FileDumpUtil {
	
	/**
	 * Returns the sum of the executeUpdate counts for the insert and the update. The statement and
	 * connection are released in the outer finally, and any exception is rethrown unchanged.
	 */
	public static int advancedFileDump(String fileName,String targetTableName, String[] criteriaField,
			String[] columns, String feildDelimiter, String lineDelimiter, String encloseString)throws Exception{
		
		Connection conn = null;
        Statement stmt = null;
        int numOfRowsLoaded = 0;
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	    try {
	    		conn = RelationalAPI.getInstance().getConnection();
		        stmt = conn.createStatement();
		        
	            // Create a temporary table,
	            // copying the table definition from the persistence
		        String tempTableName = targetTableName + "_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger());
	            TableDefinition mbxMsgSubKey = MetaDataUtil.getTableDefinitionByName(targetTableName);
	            String tempTableDef = RelationalAPI.getInstance().getCreateTableSQL(mbxMsgSubKey);
	            // String.replace changes every occurrence of the target name in the DDL. Names
	            // that contain it, such as a constraint Foo_PK on table Foo, are renamed too and
	            // do not clash with the original table's.
	            tempTableDef = tempTableDef.replace(targetTableName, tempTableName);
	            stmt.executeUpdate(tempTableDef);

		        try {
		        queryGenerator.loadDataQuery(tempTableName,columns,fileName,feildDelimiter,lineDelimiter,encloseString);
		        numOfRowsLoaded = stmt.executeUpdate(getInsertQuery(tempTableName,targetTableName,criteriaField,columns));		        
		        numOfRowsLoaded += stmt.executeUpdate(queryGenerator.getUpdateQuery(targetTableName, tempTableName, Arrays.asList(columns), criteriaField));		        
		        } finally {
	    		// Reached whether or not every step succeeds, so the scratch table is always
	    		// dropped.
	    		stmt.executeUpdate("drop table "+tempTableName);
		        }

	    }catch(Exception e){
	    	throw e;
	    }finally{
	            DBUtil.safeClose(stmt, conn);
	    }
		return numOfRowsLoaded;
		
	}
	
    /**
     * Builds an insert that copies only the temp rows that have no target row equal on every
     * criteriaField column. For temp T_1, target T, columns A,B and criteria A it gives: INSERT
     * INTO T(A,B) SELECT T_1.A,T_1.B FROM T_1 WHERE NOT EXISTS ( SELECT * FROM T WHERE T.A=T_1.A
     * ).
     */
    public static String getInsertQuery(String tempTableName,String targetTableName,String[] criteriaField,String[] columns){
        StringBuilder sb= new StringBuilder();
        StringBuilder sb1= new StringBuilder();
        sb.append("INSERT INTO "+targetTableName+"(");
        sb1.append("SELECT ");
        List<String> columnList = Arrays.asList(columns);
        for(int i=0;i<columnList.size();i++){
        	if(i!=0){
        		sb.append(",");
        		sb1.append(",");
        	}
        	sb.append(columnList.get(i));
        	sb1.append(tempTableName+"."+columnList.get(i));
        }
        sb1.append(" FROM "+tempTableName);
        sb.append(") "+sb1.toString());
        sb.append(" WHERE NOT EXISTS ( SELECT * FROM "+targetTableName +" WHERE ");
        for(int i=0;i<criteriaField.length;i++){
            if(i>0){
            	sb.append(" AND ");
            }
            sb.append(targetTableName+".");
            sb.append(criteriaField[i]+"=");
            sb.append(tempTableName+".");
            sb.append(criteriaField[i]);
            
        }
        sb.append(" )");
        return sb.toString();
    }

	
	/**
	 * The two-character \N token is returned bare. Any other non-null value is escaped and wrapped
	 * in double quotes, so a"b becomes "a\"b". Null comes back as null, not as the "-" that
	 * getEscapedString gives.
	 */
	public static String getEscapedQuotedString(Object value) {
		if (value != null) {
			if(value.toString().equals("\\N")){
				return value.toString();
			}
			StringBuilder quotedString = new StringBuilder();
			quotedString.append("\"");
			quotedString.append(getEscapedString(value));
			quotedString.append("\"");
			value = quotedString.toString();
		}
		return (String) value;
	}
	
	/**
	 * Only String values are escaped: a backslash is doubled and a tab or double quote gets a
	 * backslash before it, so a"b\c becomes a\"b\\c. Other types use toString unchanged, and null gives "-".
	 */
	public static String getEscapedString(Object value) {
		if (value != null) {
			if (value instanceof String) {
				// Backslash comes first so that the backslashes later added before tabs and quotes
				// are not doubled again.
				String[] chars = { "\\", "\t", "\"" };
				for (String s : chars) {
					if (value.toString().contains(s)) {
						if (s.equalsIgnoreCase("\\")) {
							value = value.toString().replaceAll("\\\\",
									"\\\\\\\\");
						} else {
							value = value.toString().replaceAll(s,
									"\\\\" + s);
						}
					}
				}
			}
			return value.toString();
		}
		return "-";
	}

}
