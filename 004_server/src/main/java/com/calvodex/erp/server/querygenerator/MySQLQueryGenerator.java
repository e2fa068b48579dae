/*
 * Builds MySQL-specific SQL text for the inherited query-generator contract. Most methods
 * concatenate caller-supplied table names, column names and values into fragments or whole
 * statements and return them without running anything. A smaller group acts on the database. The
 * bulk load and dump methods pass their statement to the inherited executeQuery. The two DDL
 * lookups open a RelationalAPI connection for SHOW CREATE TABLE. The column-rebuild methods run
 * ALTER and UPDATE statements one after another through AuditCategoryHandler.RunUpdateQuery.
 * Arguments are inserted verbatim, so callers supply any quoting, using the escape helpers where
 * needed.
 */
package com.calvodex.erp.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.MetaTableHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySQLQueryGenerator  extends BaseQueryGenerator{

	/**
	 * MySQL DATE_FORMAT specifiers for four-digit year, month, day, 24-hour hour, minutes and
	 * seconds; only read through getTimeStampFormat.
	 */
	private String timeStampFormat = "%Y-%m-%d %H:%i:%s";
	/**
	 * Indexed by getGranularityFunc: code 0 gives HOUR, 1 DAYNAME, 2 DAYOFMONTH, 3 MONTHNAME.
	 */
	private String[] gran = {"HOUR","DAYNAME","DAYOFMONTH","MONTHNAME"};

	/**
	 * Stores fixed MySQL fragments in the inherited createQueryMap under the keys shown; no other
	 * method in this class writes to the map.
	 */
	public MySQLQueryGenerator()
	{
		createQueryMap.put("Departments","(DEPARTMENT_NAME varchar(255),ORG_ID bigint,TIMESTAMP TIMESTAMP);");
		createQueryMap.put("ServerWarnings","date(schedule_start_time)");
		createQueryMap.put("customPeriod","999");
		createQueryMap.put("StringDataType","varchar");
	}
	/**
	 * Builds a LOAD DATA LOCAL INFILE statement for the file, runs it at once through
	 * executeQuery, and returns the same text.
	 */
	@Override
	public String loadDataQuery(String tableName, String[] columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) 
	{
		StringBuilder  loadDataBuffer = new StringBuilder();
		loadDataBuffer.append("load data local infile ");
		loadDataBuffer.append("'");
		loadDataBuffer.append(escapeFilePath(filePath));
		loadDataBuffer.append("'");
		loadDataBuffer.append(" into table ");
		loadDataBuffer.append(tableName);
		// Each optional clause is emitted only when its argument is non-null, in the order fields,
		// enclosed, lines, which is the order MySQL's grammar expects. Values are wrapped in
		// single quotes without escaping.
		if(fieldTerminator != null)
		{
			loadDataBuffer.append(" fields terminated by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(fieldTerminator);
			loadDataBuffer.append("'");
		}
		if(encloseString != null)
		{
			loadDataBuffer.append(" enclosed by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(encloseString);
			loadDataBuffer.append("'");
		}
		if(lineTerminator != null)
		{
			loadDataBuffer.append(" lines terminated by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(lineTerminator);
			loadDataBuffer.append("'");
		}
		// The column list must come last. For example, {"A","B"} appends " (A,B)" through
		// formColumnClause, and a null or empty array leaves the load to map file fields to the
		// table's own column order.
		if(columns!= null && columns.length > 0)
		{
			String columnClause = formColumnClause(columns);
			loadDataBuffer.append(columnClause);
		}
		// The statement has already run when the text is returned, so the caller must not execute
		// the returned string again.
		executeQuery(loadDataBuffer.toString(), false);
		return loadDataBuffer.toString(); 
	}
    /**
     * Builds and runs a SELECT ... INTO OUTFILE export of the table, with the same optional
     * terminator and enclosure clauses as loadDataQuery.
     */
    @Override
	public String dumpDataQuery(String tableName, String[] columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) 
	{
		StringBuilder  loadDataBuffer = new StringBuilder();
		loadDataBuffer.append("SELECT * INTO OUTFILE ");
		loadDataBuffer.append("'");
		loadDataBuffer.append(escapeFilePath(filePath));
		loadDataBuffer.append("'");
		if(fieldTerminator != null)
		{
			loadDataBuffer.append(" fields terminated by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(fieldTerminator);
			loadDataBuffer.append("'");
		}
		if(encloseString != null)
		{
			loadDataBuffer.append(" enclosed by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(encloseString);
			loadDataBuffer.append("'");
		}
		if(lineTerminator != null)
		{
			loadDataBuffer.append(" lines terminated by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(lineTerminator);
			loadDataBuffer.append("'");
		}
		if(columns!= null && columns.length > 0)
		{
			// The first '*' in the buffer is always the one in "SELECT *", because it is appended
			// before any argument. With {"A","B"} the statement becomes "SELECT A,B INTO OUTFILE
			// ...".
			String columnClause = String.join(",", columns);
			int star = loadDataBuffer.indexOf("*");
			loadDataBuffer.replace(star, star + 1, columnClause);
		}
		// FROM is appended after the INTO OUTFILE options, a placement MySQL accepts for SELECT
		// ... INTO.
		loadDataBuffer.append(" FROM " + tableName);
		executeQuery(loadDataBuffer.toString(), false);
		return loadDataBuffer.toString(); 
	}
	/**
	 * Same column type that dropAndAddPrimaryColumn writes literally when it re-creates a key
	 * column.
	 */
	@Override
    public String getAutoIncrementString()
    {
        return "INT AUTO_INCREMENT";
    }

	/**
	 * Looks up the gran array directly, so a code outside 0..3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public String getGranularityFunc(int granularity) 
	{
	
		return gran[granularity];
	}

	/**
	 * Joins the names with commas inside parentheses with a leading space. For example,
	 * {"A","B","C"} gives " (A,B,C)", and an empty array gives " ()".
	 */
	@Override
	public String formColumnClause(String[] columns) 
	{
		StringBuilder  selectClause = new StringBuilder();
		selectClause.append(" (");
		for(int i=0;i < columns.length;i++)
		{
			selectClause.append(columns[i]);
			if(i+1 < columns.length)
			{
				selectClause.append(",");
			}
		}
		selectClause.append(")");
		return selectClause.toString();
		
		
	}
	
	/**
	 * Returns the DDL used to create a table, or null when the table yields no row or the lookup
	 * fails.
	 */
	@Override
	public String getCreateTableQuery(String tableName) 
	{
		Connection connection=null;
		Statement statement=null;
		ResultSet resultSet=null;
		String tableCreateQuery = null;
		// Tables whose names start with this prefix get a fixed definition built here, without
		// querying the database.
		if(tableName.startsWith("Temp_IIS_Outlook_Data"))
		{
			tableCreateQuery="CREATE TABLE " +tableName+ " (OL_DATA_ID BIGINT,COLTIME TIMESTAMP  NOT NULL,DOMAIN_ID BIGINT NOT NULL,USER_NAME  VARCHAR(255) NOT NULL,EMAIL_ADDRESS  VARCHAR(255) NOT NULL,CLIENT_IP VARCHAR(100) NOT NULL,SESSION_ID VARCHAR(500),OUTLOOK_VERSION VARCHAR(100) NOT NULL,SERVER_ID INTEGER NOT NULL,PRIMARY KEY(OL_DATA_ID))";
		}
		else
		{
			try
			{
				RelationalAPI   rapi = RelationalAPI.getInstance();
				connection = rapi.getConnection();
				statement=connection.createStatement();
				resultSet = statement.executeQuery("show create table " + tableName);
				if(resultSet.next())
				{
					// In SHOW CREATE TABLE output, column 2 holds the full CREATE TABLE text and
					// column 1 holds the table name.
					tableCreateQuery = resultSet.getString(2);
				}

			}
			catch(final Exception exp)
			{
				// Failures are only printed, so the caller sees null rather than an exception.
				exp.printStackTrace();
			}
			finally
			{
				// Closes the result set, statement and connection whether the query succeeded or
				// not.
				DBUtil.safeClose(resultSet, statement, connection);
			}
		}
		return tableCreateQuery;
	}
	
	/**
	 * Renames a table with ALTER TABLE ... RENAME. Unlike the DDL lookups, it wraps any failure in
	 * a RuntimeException so the caller sees it.
	 */
	@Override
	public void alterTable(String oldName, String newName) 
	{
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection  con = null;
		Statement stmt = null;
		try
		{
			con = rapi.getConnection();
			stmt = con.createStatement();
			stmt.executeUpdate("alter table "+oldName+" rename "+newName);
		}
		catch(final Exception exp)
		{
			exp.printStackTrace();
			throw new RuntimeException(exp);
		}
		finally
		{
			DBUtil.safeClose(stmt, con);
		}
	}
	
	/**
	 * Builds a MySQL multi-table UPDATE copying values from the temp table into matching target
	 * rows. For example, columns [ID,NAME,AGE] with criteria [ID] give "update T, TMP SET
	 * T.NAME=TMP.NAME,T.AGE=TMP.AGE where T.ID=TMP.ID".
	 */
	@Override
	public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String[] criteriaField) 
	{
		StringBuilder  sb=new StringBuilder();
		sb.append("update "+targetTableName+", "+tempTableName+" SET ");
		List<String> criteriaColumns = Arrays.asList(criteriaField);
		for(int i=0;i<columns.size();i++)
		{
			// Key columns are left out of SET, because they are only used to match rows.
			if(!criteriaColumns.contains(columns.get(i)) ){
				sb.append(targetTableName+".");
				sb.append(columns.get(i)+"=");
				sb.append(tempTableName+".");
				sb.append(columns.get(i)+",");
			}
		}

		// Replaces the comma after the last assignment with a space before WHERE, so at least one
		// column outside criteriaField is expected.
		sb.replace(sb.lastIndexOf(","), sb.length(), " ");
		sb.append("where ");
		
		// Each key pair is joined with AND, so a row matches only when every criteria column is
		// equal.
		for(int i=0;i<criteriaField.length;i++)
		{
			if(i > 0)
			{
				sb.append(" AND ");
			}
			sb.append(targetTableName+".");
			sb.append(criteriaField[i]+"=");
			sb.append(tempTableName+".");
			sb.append(criteriaField[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Wraps a column in AES_DECRYPT with the salt expression inserted as given. For example,
	 * ("t","c","a","k","x") yields "CONVERT(AES_DECRYPT(t.c,k) USING UTF8) as a".
	 */
	@Override
	public String getDecryptedColumn(String tableName, String columnName, String aliasName, String salt, String encoding) 
	{
		StringBuilder sb=new StringBuilder();
		sb.append("AES_DECRYPT(");
		if(tableName != null)
		{
			sb.append(tableName+".");
		}
		sb.append(columnName+","+salt+")");
		// Only whether encoding is null matters; when it is not null the decrypted value is always
		// converted to UTF8, whatever the argument holds.
		if(encoding != null)
		{
			sb.insert(0,"CONVERT(");
			sb.append(" USING UTF8)");
		}
		// The alias is appended after any CONVERT wrapper, so it names the final expression.
		if(aliasName != null)
		{
			sb.append(" as "+aliasName);
		}
		return sb.toString();
	}

	/**
	 * Start and end are pasted in as SQL expressions. MySQL reads the third argument as a length,
	 * and when end is null the substring runs to the end of the value.
	 */
	@Override
	public String substring(String columnName, String startPosition, String end) 
	{
		StringBuilder  sb=new StringBuilder();
		sb.append("substring(");
		sb.append(columnName);
		sb.append(",");
		sb.append(startPosition);
		if(end != null)
		{
			sb.append(",");
			sb.append(end);
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Yields the position one past the start of the token's first match. For example, for 'ab:cd'
	 * and ':', instr gives 3 and the expression gives 4. When the token is absent, instr gives 0
	 * and the result is 1.
	 */
	@Override
	public String position(String columnName, String tokenizer) 
	{
		StringBuilder  sb=new StringBuilder();
		sb.append("instr(");
		sb.append(columnName);
		sb.append(",");
		sb.append(tokenizer);
		sb.append(")+1");
		return sb.toString();
	}

	@Override
	public String charLength(String columnName) 
	{
		StringBuilder  sb=new StringBuilder();
		sb.append("char_length(");
		sb.append(columnName);
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Matches the pattern anywhere in the column by surrounding it with % inside single quotes.
	 * The pattern is not escaped here, so quotes must already be doubled, as escapeCharacters
	 * does.
	 */
	@Override
	public String search(String columnName, String searchPattern) 
	{
		StringBuilder  searchSb = new StringBuilder();
		searchSb.append(columnName);
		searchSb.append(" LIKE '%");
		searchSb.append(searchPattern);
		searchSb.append("%'");
		return searchSb.toString();
	}
	
	/**
	 * Like getCreateTableQuery without the prefix case, but rewrites the DDL so that replaying it
	 * skips a table that already exists.
	 */
	@Override
	public String getCreateTrafTable(String tableName) 
	{
		Connection connection=null;
		Statement statement=null;
		ResultSet resultSet=null;
		String tableDef = null;
		try
		{
			RelationalAPI   rapi = RelationalAPI.getInstance();
			connection = rapi.getConnection();
			statement=connection.createStatement();
			resultSet = statement.executeQuery("show create table " + tableName);

			if(resultSet.next())
			{
				tableDef = resultSet.getString(2);
				// The (?i) flag makes the match case-insensitive, so lower-case "create table"
				// output is rewritten too.
				tableDef = tableDef.replaceAll("(?i)CREATE TABLE","CREATE TABLE IF NOT EXISTS");

			}
		}
		catch(final Exception exp)
		{
			exp.printStackTrace();
		}
		finally
		{
			DBUtil.safeClose(resultSet, statement, connection);
		}
		return tableDef;
	}
	
	@Override
	public String concat(String columnName, String appendColumnName) {
		StringBuilder  concatSb = new StringBuilder();
		concatSb.append("CONCAT(");
		concatSb.append(columnName);
		concatSb.append(",");
		concatSb.append(appendColumnName);
		concatSb.append(")");
		return concatSb.toString();
	}
	
	/**
	 * The format string is quoted here, so callers pass the bare MySQL pattern, such as the value
	 * of getDateFormat.
	 */
	@Override
	public String formatDate(String columnName, String dateFormat) {
		StringBuilder  formatSb = new StringBuilder();
		formatSb.append("DATE_FORMAT(");
		formatSb.append(columnName);
		formatSb.append(",'");
		formatSb.append(dateFormat);
		formatSb.append("')");
		return formatSb.toString();
	}
	/**
	 * MySQL needs no separate extraction function, so this returns exactly what formatDate builds.
	 */
	@Override
	public String extractDate(String columnName, String dateFormat) {
		return formatDate(columnName, dateFormat);

	}
	/**
	 * For example, ("COL","60") gives FLOOR(COL/60), which buckets a numeric value into whole
	 * multiples of the divider.
	 */
	@Override
	public String floor(String columnName, String divider) {
		StringBuilder floorSb = new StringBuilder();
		floorSb.append("FLOOR(");
		floorSb.append(columnName);
		floorSb.append("/");
		floorSb.append(divider);
		floorSb.append(")");
		return floorSb.toString();
	}
	/**
	 * Emits only "column AS alias", for example "X AS Y", with no CAST keyword; any conversion is
	 * left to the caller's text.
	 */
	@Override
	public String cast(String columnName, String aliasName) {
		StringBuilder castSb = new StringBuilder();
		castSb.append(columnName);
		castSb.append(" AS ");
		castSb.append(aliasName);
		return castSb.toString();
	}
	/**
	 * The pattern ends with a space, unlike the one getOnlyDate embeds.
	 */
	@Override
	public String getDateFormat() {
		
		return "%Y-%m-%d ";
	}
	
	@Override
	public String getLikeString() {
		
		return "like";
	}
	/**
	 * Both zone names are wrapped in single quotes; the column is inserted as an expression.
	 */
	@Override
	public String convertTimeZone(String column, String fromTZ, String toTZ) {
		StringBuilder convertSb = new StringBuilder();
		convertSb.append("CONVERT_TZ(");
		convertSb.append(column);
		convertSb.append(",'");
		convertSb.append(fromTZ);
		convertSb.append("','");
		convertSb.append(toTZ);
		convertSb.append("')");
		return convertSb.toString();
	}
	@Override
	public String getDate(String column) {
		StringBuilder dateSb = new StringBuilder();
	
		dateSb.append("date(");
		dateSb.append(column);
		dateSb.append(")");
		
		return dateSb.toString();
	}
	@Override
	public String getHour(String column) {
		StringBuilder hourSb = new StringBuilder();
	
		hourSb.append("hour(");
		hourSb.append(column);
		hourSb.append(")");
		
		return hourSb.toString();
	}
	/**
	 * The condition gets its own parentheses, so an OR inside it cannot bind to the surrounding
	 * text: IF((a OR b),x,y).
	 */
	@Override
	public String formConditionalClause(String condition, String success,String failure) {
	
		StringBuilder conditionalClause = new StringBuilder();
			conditionalClause.append("IF((");
			conditionalClause.append(condition);
			conditionalClause.append("),");
			conditionalClause.append(success);
			conditionalClause.append(",");
			conditionalClause.append(failure);
			conditionalClause.append(")");
			return conditionalClause.toString();
		
	}

	
	/**
	 * Converts a datetime column to epoch seconds; toTimeStamp below does the reverse.
	 */
	@Override
	public String extractTimeStamp(String columnName) 
	{
		StringBuilder timeStampSb = new StringBuilder();
		timeStampSb.append("UNIX_TIMESTAMP( ");
		timeStampSb.append(columnName);
		timeStampSb.append(")");
		return timeStampSb.toString();
	}

	/**
	 * The multiplier scales the stored number before conversion. For example, ("COL","0.001")
	 * gives FROM_UNIXTIME(COL*0.001).
	 */
	@Override
	public String toTimeStamp(String columnName, String multiplier) 
	{
		StringBuilder toTimeStampSb = new StringBuilder();
		toTimeStampSb.append("FROM_UNIXTIME(");
		toTimeStampSb.append(columnName);
		toTimeStampSb.append("*");
		toTimeStampSb.append(multiplier);
		toTimeStampSb.append(")");
		return toTimeStampSb.toString();
	}

	@Override
	public String getTime(String columnName) 
	{
		StringBuilder timeSb = new StringBuilder();
		timeSb.append("TIME(");
		timeSb.append(columnName);
		timeSb.append(")");
		return timeSb.toString();
	}
	
	/**
	 * No spaces are added around the operation. For example, ("A","5","=") gives "(A=5)", so word
	 * operators must be passed with their own spaces, such as " LIKE ".
	 */
	@Override
	public String formCondition(String columnName, String value, String operation) 
	{
		StringBuilder conditionSb = new StringBuilder();
		conditionSb.append("(");
		conditionSb.append(columnName);
		conditionSb.append(operation);
		conditionSb.append(value);
		conditionSb.append(")");
		return conditionSb.toString();
	}
	
	/**
	 * Uses MySQL's && operator, an alias for AND, and parenthesises the pair so it nests inside
	 * orCondition output.
	 */
	@Override
	public String andCondition(String condition, String addCondtion) 
	{
		StringBuilder andCondition = new StringBuilder();
		andCondition.append("(");
		andCondition.append(condition);
		andCondition.append(" && ");
		andCondition.append(addCondtion);
		andCondition.append(")");
		return andCondition.toString();
	}
	
	@Override
	public String orCondition(String condition, String addCondtion) 
	{
		StringBuilder orCondition = new StringBuilder();
		orCondition.append("(");
		orCondition.append(condition);
		orCondition.append(" || ");
		orCondition.append(addCondtion);
		orCondition.append(")");
		return orCondition.toString();
	}
	@Override
	public String getTimeStampFormat()
	{
		return this.timeStampFormat;
	}
	
	@Override
	public String concatNumeric(String query) {
		return query;
	}
	
	/**
	 * String.replace rewrites every COUNT(*) to count distinct values of the column, and fills
	 * each ${GROUP_BY} placeholder with the same column name.
	 */
	@Override
	public String getCountSQL(String query, String groupByColumn){
		String group_by = new String("COUNT( DISTINCT "+groupByColumn+" )");
		query = query.replace("COUNT(*)", group_by);
		query = query.replace("${GROUP_BY}", groupByColumn);
		return query;
	}
	
	/**
	 * Passes two pairs to CommonUtil.replaceString: each backslash maps to a four-backslash
	 * string, and each single quote maps to two quotes. A null input is returned unchanged.
	 */
	@Override
	public String escapeCharacters(String inputElement) {
		if(inputElement != null) {
			String []escape_char = {"\\","'"};
			String []escape_char_vals = {"\\\\\\\\","''"};
			inputElement = CommonUtil.replaceString(inputElement,escape_char,escape_char_vals);
		}
		return inputElement;
	}
	
	
	/**
	 * Puts a backslash before every double quote; for example, a"b becomes a\"b.
	 */
	@Override
	public String escapeQuery(String inputQuery) {
		inputQuery = inputQuery.replace("\"","\\\"");
		return inputQuery;
	}
	
	/**
	 * Both arguments are regexes: the pattern matches one backslash, and the replacement writes
	 * two. For example, a\b becomes a\\b.
	 */
	@Override
	public String escapeBackSlash(String inputQuery) {
		inputQuery = inputQuery.replaceAll("\\\\","\\\\\\\\");
		return inputQuery;
	}
	
	/**
	 * Begins with a comma so it can be appended to an existing ALTER TABLE statement as an extra
	 * clause. It targets the UNIQUE_ID column that copyAndDropColumn creates.
	 */
	@Override
	public String getAlterQuery() {
		String query = ", CHANGE UNIQUE_ID UNIQUE_ID int(11)"; 
		return query;
	}
	
	@Override
	public String getOnlyDate(String column) {
		String returnValue = "DATE_FORMAT("+column+",'%Y-%m-%d')";
		return returnValue;
	}
	
	/**
	 * Inserts the temp rows that have no key match in the target, the counterpart of
	 * getUpdateQuery's update of matched rows. For example, columns [ID,NAME] with key [ID] give
	 * "INSERT INTO T(ID,NAME) SELECT TMP.ID,TMP.NAME FROM TMP WHERE NOT EXISTS ( SELECT * FROM T
	 * WHERE T.ID=TMP.ID )".
	 */
	@Override
	public String getAdvInsertQuery(String targetTableName, String tempTableName, List<String> columns, String[] criteriaField) 
	{
		StringBuilder sb=new StringBuilder();
		StringBuilder sb1 = new StringBuilder();
		sb.append("INSERT INTO "+targetTableName+"(");
		sb1.append("SELECT ");
		for(int i=0;i<columns.size();i++)
		{
			if( i!= 0){
				sb.append(",");
				sb1.append(",");
			}
			sb.append(columns.get(i));
			sb1.append(tempTableName+".");
			sb1.append(columns.get(i));
		}
		sb1.append(" FROM "+tempTableName);
		sb.append(") "+sb1.toString());
		sb.append(" WHERE NOT EXISTS ( SELECT * FROM "+targetTableName+" WHERE ");
		for(int i=0;i<criteriaField.length;i++)
		{
			if(i > 0)
			{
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
	 * Builds group_concat(col separator 'sep') from the first two arguments only.
	 */
	@Override
	public String getStringGroupConcat(String columnName,String separator,String tableName,String secColumnName){
		StringBuilder  searchSb = new StringBuilder("group_concat(");
		searchSb.append(columnName);
		searchSb.append(" separator '");
		searchSb.append(separator);
		searchSb.append("')");
		return searchSb.toString();
	}
	
	/**
	 * Returns the percentage of gathered time during which the column contains the value,
	 * truncated to two decimals. For example, four 60-second samples with three matching give
	 * 180/240*100 = 75.00. The FROM list comes from the inherited getTableList for the date range.
	 */
	@Override
	public String getMonitoringUpTimeQuery(String tableName,String columnName, String columnValue,String startDateTime, String endDateTime, Long objId){
		
		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT TRUNCATE((SUM(CASE WHEN "+ columnName +" like '%"+columnValue);
		
		sb.append("%' THEN GATHERING_INTERVAL ELSE 0 END)/SUM(GATHERING_INTERVAL))*100, 2) AS RESULT FROM " + getTableList(tableName,startDateTime,endDateTime ));
		sb.append(" WHERE SERVER_ID = "+ objId);
		sb.append(" AND TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
		
		return sb.toString();
	}
	
	/**
	 * Boolean variant: matches with equality, and the value prints as true or false.
	 */
	@Override
	public String getMonitoringUpTimeQuery(String tableName,String columnName, Boolean columnValue,String startDateTime, String endDateTime, Long objId){
		
		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT TRUNCATE((SUM(CASE WHEN "+ columnName +" = "+columnValue);
		
		sb.append(" THEN GATHERING_INTERVAL ELSE 0 END)/SUM(GATHERING_INTERVAL))*100, 2) AS RESULT FROM " + getTableList(tableName,startDateTime,endDateTime ));
		sb.append(" WHERE SERVER_ID = "+ objId);
		sb.append(" AND TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
		
		return sb.toString();
	}
	
	/**
	 * Matches the value exactly with LIKE, without added wildcards, and also restricts rows to the
	 * given CHECK_NAME.
	 */
	@Override
	public String getMonitoringUpTimeQuery(String tableName,String columnName, String columnValue,String startDateTime, String endDateTime, Long objId, String serviceName){

		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT TRUNCATE((SUM(CASE WHEN "+ columnName +" like '"+columnValue+"'");
		
		sb.append(" THEN GATHERING_INTERVAL ELSE 0 END)/SUM(GATHERING_INTERVAL))*100, 2) AS RESULT FROM " + getTableList(tableName,startDateTime,endDateTime ));
		sb.append(" WHERE SERVER_ID = "+ objId+" AND CHECK_NAME LIKE '"+ serviceName+"'");
		sb.append(" AND TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
		
		return sb.toString();
	}
	
	/**
	 * Averages the column over the range for the row whose keyColumn equals objId, truncated to
	 * six decimals.
	 */
	@Override
	public String getMonitoringAvg(String tableName,String columnName, String startDateTime, String endDateTime, String keyColumn, Long objId){
		
		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT TRUNCATE(AVG("+ columnName  +"), 6) AS RESULT FROM " + getTableList(tableName,startDateTime,endDateTime ));
		sb.append(" WHERE "+ keyColumn +" = "+ objId);
		sb.append(" AND TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
		
		return sb.toString();
	}
	
	@Override
	public String getMonitoringAvgQueue(String tableName,String columnName, String startDateTime, String endDateTime, String[] dbIds){
		
		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT TRUNCATE(AVG("+ columnName  +"), 6) AS RESULT FROM " + getQueueTableList(tableName,startDateTime,endDateTime ));
		sb.append(" WHERE DATABASE_ID IN (");
		// Joins the database ids into an IN list. For example, {3,7} gives "IN (3, 7)".
		for(int i=0; i < dbIds.length;i++){
			if(i != 0){
				sb.append(", ");
			}
			sb.append(dbIds[i]);
		}
		sb.append(") AND TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
		
		return sb.toString();
	}
	
	/**
	 * One row per role: the share of gathered time, as a percentage, in which IS_SERVICES_RUNNING
	 * was false.
	 */
	@Override
	public String getRoleDownTime(String tableName,String startDateTime, String endDateTime, Long objId){
		
		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT ROLE_NAME,TRUNCATE((SUM(CASE IS_SERVICES_RUNNING WHEN FALSE THEN GATHERING_INTERVAL ELSE 0 END)/SUM(GATHERING_INTERVAL))*100, 2) AS DOWN_DURATION FROM " + getTableList(tableName,startDateTime,endDateTime ));
		sb.append(" WHERE SERVER_ID = "+ objId);
		sb.append(" AND TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
		sb.append(" GROUP BY ROLE_NAME");
		
		return sb.toString();
	}
	
	/**
	 * Sorts an inner SELECT, limited if a limit is given, then groups the outer query by
	 * distinctColName to keep one row per distinct value. The objId is appended unquoted, so a
	 * string id must carry its own quotes.
	 */
	@Override
	public String getDistinctQuery(String tableName, String distinctColName, String[] cols, String[] orderByCols, String whereClauseColName, String startDateTime, String endDateTime, Object objId, Long limit) {
		
		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT ");
		for (int i=0; i < cols.length; i++) 
		{
			if(i != 0)
			{
				sb.append(", ");
			}
			sb.append(cols[i]);
		}
		sb.append(" FROM (Select * FROM "+ tableName);
		if(whereClauseColName != null)
		{
			sb.append(" WHERE "+ whereClauseColName +" = "+ objId);
			// The time filter is added only when both bounds are given; otherwise the range is
			// open on both ends.
			if(startDateTime != null && endDateTime != null)
			{
				sb.append(" AND TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
			}
		}else{
			if(startDateTime != null && endDateTime != null)
			{
				sb.append(" WHERE TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
			}
		}
		sb.append(" ORDER BY ");
		int j = 0;
		for(int i=0; i < orderByCols.length; i++)
		{
			// The distinct column is left out of the inner ORDER BY (compared case-insensitively).
			// A counter j places commas only between the columns actually written.
			if(!(orderByCols[i].equalsIgnoreCase(distinctColName)))
			{
				if(j != 0)
				{
					sb.append(", ");
				}
				j++;
				sb.append(orderByCols[i]);
			}
			
		}
		// A single DESC follows the list, so it applies only to the last sort column; earlier ones
		// sort ascending.
		sb.append(" DESC");
		if(limit != null)
		{
			sb.append(" LIMIT "+ limit.toString());
		}
		sb.append(" ) TempTable");
		sb.append(" GROUP BY "+ distinctColName);
		
		return sb.toString();
	}
	
	/**
	 * Plain SELECT with the same optional key and time filters as getDistinctQuery, sorted
	 * descending by one column.
	 */
	@Override
	public String getSelectQuery(String tableName, String[] cols, String orderByColName, String whereClauseColName, String startDateTime, String endDateTime, Object objId, Long limit) {
		
		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT ");
		for (int i=0; i < cols.length; i++) 
		{
			if(i != 0)
			{
				sb.append(", ");
			}
			sb.append(cols[i]);
		}
		sb.append(" FROM "+ tableName);
		if(whereClauseColName != null)
		{
			sb.append(" WHERE "+ whereClauseColName +" = "+ objId);
			if(startDateTime != null && endDateTime != null)
			{
				sb.append(" AND TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
			}
		}else{
			if(startDateTime != null && endDateTime != null)
			{
				sb.append(" WHERE TIME_GENERATED BETWEEN '"+ startDateTime + "' AND '" + endDateTime + "'");
			}
		}
		sb.append(" ORDER BY "+ orderByColName);
		sb.append(" DESC");
		if(limit != null)
		{
			sb.append(" LIMIT "+ limit.toString());
		}
		
		return sb.toString();
	}
	
	/**
	 * Joins the table to a derived table tempTable, built from subcols and optionally grouped, by
	 * equality on each whereClauseCols name. Output columns are prefixed with the table name to
	 * avoid clashing with tempTable's columns.
	 */
	@Override
	public String getSelectWithSubQuery(String tableName, String[] cols,String[] whereClauseCols, String orderByColName, Long limit,String inOperatorVal , String inOperatorcol, String subGroupcol, String[] subcols) 
	{
		
		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT ");
		for (int i=0; i < cols.length; i++) 
		{
			if(i != 0)
			{
				sb.append(", ");
			}
			sb.append(tableName+"."+cols[i]);
		}
		sb.append(" FROM "+ tableName);
			sb.append(", (SELECT ");
			for(int i=0; i < subcols.length; i++)
			{
				if(i !=0)
				{
					sb.append(", ");
				}
				sb.append(subcols[i]);
			}
			sb.append(" FROM "+ tableName);
			if(subGroupcol != null)
			{
				sb.append(" GROUP BY "+ subGroupcol);
			}
			sb.append(") AS tempTable");
		if(whereClauseCols != null)
		{
			sb.append(" WHERE ");
			for(int i=0; i < whereClauseCols.length; i++)
			{
				if(i !=0)
				{
					sb.append(" AND ");
				}
				sb.append(tableName+"."+whereClauseCols[i] +"=" + "tempTable"+"."+whereClauseCols[i]);
				
			}
			// The IN filter is added only when the column and the value list are both non-empty,
			// and only inside the branch where whereClauseCols is non-null. The value list is
			// inserted as written, for example "1,2,3".
			if(inOperatorcol != null && inOperatorVal != null && !inOperatorcol.isEmpty() && !inOperatorVal.isEmpty())
			{
				if(whereClauseCols.length > 0)
				{
					sb.append(" AND ");
				}
				sb.append(tableName+"."+ inOperatorcol + " IN (" + inOperatorVal + ")");
			}
		}
		sb.append(" ORDER BY "+ orderByColName);
		sb.append(" DESC");
		if(limit != null)
		{
			sb.append(" LIMIT "+ limit.toString());
		}
		
		return sb.toString();
	}

	/**
	 * Same join as the previous overload, plus a time column range that is always applied, whether
	 * or not join columns are given.
	 */
	@Override
	public String getSelectWithSubQuery(String tableName, String[] cols, String[] whereClauseCols, String orderByColName,Long limit, String inOperatorVal, String inOperatorcol, String subGroupcol, String[] subcols, String timeString, String from, String to) 
	{
		StringBuilder  sb = new StringBuilder();
		sb.append("SELECT ");
		for (int i=0; i < cols.length; i++) 
		{
			if(i != 0)
			{
				sb.append(", ");
			}
			sb.append(tableName+"."+cols[i]);
		}
		sb.append(" FROM "+ tableName);
			sb.append(", (SELECT ");
			for(int i=0; i < subcols.length; i++)
			{
				if(i !=0)
				{
					sb.append(", ");
				}
				sb.append(subcols[i]);
			}
			sb.append(" FROM "+ tableName);
			if(subGroupcol != null)
			{
				sb.append(" GROUP BY "+ subGroupcol);
			}
			sb.append(") AS tempTable");
		if(whereClauseCols != null)
		{
			sb.append(" WHERE ");
			for(int i=0; i < whereClauseCols.length; i++)
			{
				if(i !=0)
				{
					sb.append(" AND ");
				}
				sb.append(tableName+"."+whereClauseCols[i] +"=" + "tempTable"+"."+whereClauseCols[i]);
				
			}
			if(inOperatorcol != null && inOperatorVal != null && !inOperatorcol.isEmpty() && !inOperatorVal.isEmpty())
			{
				if(whereClauseCols.length > 0)
				{
					sb.append(" AND ");
				}
				sb.append(tableName+"."+ inOperatorcol + " IN (" + inOperatorVal + ")");
			}
			// This AND is written unconditionally after the join and IN conditions.
			sb.append(" AND ");
			sb.append(tableName + "." + timeString + " BETWEEN '"+ from + "' AND '" + to + "'");
		}
		else
		{
			sb.append(" WHERE ");
			sb.append(tableName + "." + timeString + " BETWEEN '"+ from + "' AND '" + to + "'");
		}
		sb.append(" ORDER BY "+ orderByColName);
		sb.append(" DESC");
		if(limit != null)
		{
			sb.append(" LIMIT "+ limit.toString());
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds a filter on the DATE column, shifted from GMT into the ${QUERY_TIME_ZONE}
	 * placeholder, that is left unresolved here. The mode is "businessHours" or
	 * "nonbusinessHours", and any other value is returned unchanged.
	 */
	@Override
	public String getBusinessHoursQuery(JSONObject businessHoursSettings,String businessHours){
		String businessHoursQuery = "";
		try{
			Long from_time = (Long) businessHoursSettings.get("FROM_TIME");
			// hour() BETWEEN is inclusive, so the end hour is lowered by one. For example,
			// FROM_TIME 9 and TO_TIME 18 give BETWEEN 9 AND 17, which covers 09:00 to 17:59.
			Long to_time = ((Long) businessHoursSettings.get("TO_TIME")) - 1;
			JSONArray days = (JSONArray) businessHoursSettings.get("DAYS");
			String daysCri ="";
			String nonBuisnessdaysCri="";
			String prefix = "";
			// Day filters are added only when fewer than seven days are listed. The JSON array
			// text, such as [2,3,4,5,6], loses its brackets to give the IN list 2,3,4,5,6.
			if(days.length() < 7){
				daysCri=" AND DAYOFWEEK(CONVERT_TZ(DATE,'GMT','${QUERY_TIME_ZONE}')) in (" + days.toString().substring(1,(days.toString().length()-1))+")"; 
				// Combined with the "((" prefix, this yields ((outside hours AND business day) OR
				// non-business day). With seven days both the prefix and the day clause stay
				// empty.
				nonBuisnessdaysCri=" AND DAYOFWEEK(CONVERT_TZ(DATE,'GMT','${QUERY_TIME_ZONE}')) in (" + days.toString().substring(1,(days.toString().length()-1))+")) OR (DAYOFWEEK(CONVERT_TZ(DATE,'GMT','${QUERY_TIME_ZONE}')) not in ("+ days.toString().substring(1,(days.toString().length()-1))+ ")))";
				prefix = "((";
			}
			if(businessHours.equals("businessHours")){
				businessHoursQuery = "(hour(CONVERT_TZ(DATE,'GMT','${QUERY_TIME_ZONE}')) BETWEEN "+from_time+" AND "+to_time+")"+ daysCri;
			}else if(businessHours.equals("nonbusinessHours")){
				businessHoursQuery = prefix + "(hour(CONVERT_TZ(DATE,'GMT','${QUERY_TIME_ZONE}'))<"+from_time+" OR hour(CONVERT_TZ(DATE,'GMT','${QUERY_TIME_ZONE}'))>"+to_time+")" + nonBuisnessdaysCri;
			}else{
				businessHoursQuery = businessHours;
			}
		}catch(Exception e){
			// A missing key or a non-Long time value ends up here, and the method then returns an
			// empty string.
			e.printStackTrace();
		}
		return businessHoursQuery;
	}
	
	/**
	 * Same GMT-to-placeholder shift as getBusinessHoursQuery, applied to any column.
	 */
	@Override
	public String getDateTimeQuery(String columnName){
		String sql = "CONVERT_TZ("+columnName+",'GMT','${QUERY_TIME_ZONE}')";
		return sql;
	}

	/**
	 * Runs the statement at once through AuditCategoryHandler and returns nothing; it sets the
	 * table's next AUTO_INCREMENT value to maxID.
	 */
	@Override
	public void getAlterSequenceQuery(String tableName,String columnName,Long maxID){
		String sql = "ALTER TABLE "+tableName+" AUTO_INCREMENT = "+maxID;
		AuditCategoryHandler.RunUpdateQuery(sql);
	}
	
	/**
	 * The drop must run before the add because the column keeps its name. Re-adding it as
	 * AUTO_INCREMENT PRIMARY KEY makes MySQL number the existing rows afresh, so earlier values
	 * are lost. The table's metadata is refreshed afterwards.
	 */
	@Override
	public void dropAndAddPrimaryColumn(String tableName,String columnName){
		String query = "alter table "+ tableName +" drop column "+ columnName;
		AuditCategoryHandler.RunUpdateQuery(query);
		query = "alter table "+ tableName +" add "+ columnName+" INT AUTO_INCREMENT , ADD PRIMARY KEY ("+ columnName+")";
		AuditCategoryHandler.RunUpdateQuery(query);
		MetaTableHandler.updateMetatableValue(tableName);
	}
	
	/**
	 * Adds UNIQUE_ID, copies the old column's values into it, then drops the old column. This
	 * order keeps every value before the source disappears. Metadata is refreshed last.
	 */
	@Override
	public void copyAndDropColumn(String tableName,String columnName){
		String query = "alter table "+ tableName +" ADD UNIQUE_ID BIGINT";
		AuditCategoryHandler.RunUpdateQuery(query);
		query = "update " + tableName + " set UNIQUE_ID = "+ columnName;
		AuditCategoryHandler.RunUpdateQuery(query);
		query = "alter table "+ tableName +" drop column "+ columnName;
		AuditCategoryHandler.RunUpdateQuery(query);
		MetaTableHandler.updateMetatableValue(tableName);
	}

	/**
	 * Failures are printed rather than thrown, so the caller cannot tell whether the column was
	 * dropped.
	 */
	@Override
	public void dropColumn(String tableName,String columnName) 
	{
		try {
			String query = "alter table "+ tableName +" drop column "+ columnName;
			AuditCategoryHandler.RunUpdateQuery(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The data type text is inserted as given, for example "varchar(255)"; failures are printed,
	 * not thrown.
	 */
	@Override
	public void addColumn(String tableName,String columnName,String dataType) 
	{
		try {
			String query = "alter table "+ tableName +" add "+ columnName +" "+ dataType;
			AuditCategoryHandler.RunUpdateQuery(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
