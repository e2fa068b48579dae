package com.calvodex.erp.server.sql;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.calvodex.erp.server.util.DBUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a migration step that rewrites stored report SQL and column expressions in the
 * destination database into T-SQL forms (STUFF with FOR XML PATH, SWITCHOFFSET, DATEDIFF, +
 * concatenation). These replace the string_agg, GROUP_CONCAT, ::numeric, || and CONVERT_TZ
 * expressions.
 */
public class ChangeDBServer {

	   // Rewrites the custom report queries and column configurations in the destination database.
	   public void updateCustomReports(Logger logger) {
		  Connection connection = null;
		  Statement statement = null;
		  PreparedStatement preparedStatement = null;
		  ResultSet rs = null;
		  String query = null;
		  Hashtable hashTableList=null;
		  Iterator itr=null;
		  // Every update runs in sequence on one destination connection. The first exception skips
		  // all later updates and is only printed, so the method returns normally whether or not
		  // the rewrite finished. The updates write fixed text, so running them again writes the
		  // same values again.
		  try{
			  Map.Entry key;
			  logger.log(Level.INFO, "updateCustomReports starts");
			  connection = DBMigrationUtil.getDestConnection();
			  statement= connection.createStatement();
			  	// ${COLUMNS}, ${UNION_QUERY}, ${FILTER}, ${SCRITERIA} and ${GROUP_BY} are stored
			  	// as literal text. The count query wraps SELECT DISTINCT ${GROUP_BY}, so it counts
			  	// the distinct group values rather than the raw rows. LIKE without % matches the
			  	// whole view name.
			  	statement.executeUpdate("update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as UnreadMails INNER JOIN Mailbox ON UnreadMails.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', COUNT_SQL_STRING=" +
			  	 "'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as UnreadMails INNER JOIN Mailbox ON UnreadMails.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where CV_ID in " +
			  	 "(select CV_ID from cvconfig  where cv_name like 'Unread Mails')");

			  	// Each entry's key is parsed as the query_id to update, and its value is spliced
			  	// into the SQL as a table name. A key that is not a decimal long throws
			  	// NumberFormatException and stops every later update. An empty table list simply
			  	// skips the loop.
			  	hashTableList=getTableList("Folder-wise Unread Mails","Folder-wise Unread Mails",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 // Doubled quotes become single quotes in the stored text, so ''; '' is stored
			  		 // as '; ' and for xml path('''') as for xml path(''). Each correlated
			  		 // STUFF(... for xml path('')) subquery joins one mailbox's folder rows into
			  		 // one string. STUFF(..., 1, 1, '') then drops the first character; for
			  		 // example, rows Inbox and Sent give "; Inbox; Sent" before the leading ";" is
			  		 // removed. The table name is concatenated into the text because a JDBC
			  		 // parameter can bind a value but not an identifier.
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM (SELECT "+ key.getValue() +".MAILBOX_ID, Max(MAILBOX.MAILBOX_ALIAS_NAME) as MAILBOX_ALIAS_NAME," +
			  		 "STUFF((select ''; '' +FOLDER_NAME from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+ key.getValue() +".MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_NAME," +
			  		 " STUFF((select ''; '' +cast(TOTAL_ITEM_COUNT AS varchar) from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+ key.getValue() +".MAILBOX_ID AND ${FILTER} AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as " +
			  		 "TOTAL_ITEM_COUNT, STUFF((select ''; '' +cast(UNREAD_ITEM_COUNT AS varchar) from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+ key.getValue() +".MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as UNREAD_ITEM_COUNT " +
			  		 "FROM MAILBOX INNER JOIN "+ key.getValue() +" ON Mailbox.MAILBOX_ID = "+ key.getValue() +".MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} " +
			  		 "GROUP BY "+ key.getValue() +".MAILBOX_ID) AS TESTTABLE', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT DISTINCT MAILBOX_ALIAS_NAME FROM ( ${UNION_COUNT_QUERY} ) as UnreadMails INNER JOIN Mailbox ON UnreadMails.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' " +
			  		 "where query_id = ?";
			  		// A new prepared statement is created per entry only to bind query_id. The ?
			  		// sits outside the quoted stored text, so it is the single parameter of the
			  		// UPDATE.
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}

			  	// The export view keeps %TABLE_NAME% as literal text in the stored query; no table
			  	// name is substituted here.
			  	statement.executeUpdate("update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}' where CV_ID in " +
					"(select CV_ID from cvconfig  where cv_name like 'Folder-wise Unread Mails Export')");

				hashTableList=getTableList("Folder - wise unread Mails with subject","Folder - wise unread Mails with subject",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		// Each folder appears once because every inner subquery groups by FOLDER_NAME.
			  		// The alias TOTAL_ITEM_COUNT holds the largest MESSAGE_SIZE per folder, and
			  		// UNREAD_ITEM_COUNT holds the count of MESSAGE_ID per folder.
			  		query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM (SELECT "+key.getValue()+".MAILBOX_ID, Max(MAILBOX.MAILBOX_ALIAS_NAME) as MAILBOX_ALIAS_NAME," +
			  				"STUFF((select ''; '' +FOLDER_NAME from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+key.getValue()+".MAILBOX_ID AND ${SCRITERIA} GROUP BY FOLDER_NAME for xml path('''')), 1, 1, '''') as FOLDER_NAME," +
			  				" STUFF((select ''; '' +cast(MAX(MESSAGE_SIZE) AS varchar) from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+key.getValue()+".MAILBOX_ID AND ${SCRITERIA} GROUP BY FOLDER_NAME for xml path('''')), 1, 1, '''') as TOTAL_ITEM_COUNT, " +
			  				"STUFF((select ''; '' +cast(COUNT(MESSAGE_ID) AS varchar) from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+key.getValue()+".MAILBOX_ID AND ${SCRITERIA} GROUP BY FOLDER_NAME for xml path('''')), 1, 1, '''') as UNREAD_ITEM_COUNT " +
			  				"FROM MAILBOX INNER JOIN "+ key.getValue() +" ON Mailbox.MAILBOX_ID = "+key.getValue()+".MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} GROUP BY "+key.getValue()+".MAILBOX_ID,Mailbox.DEPARTMENT_ID) " +
			  				"AS TESTTABLE GROUP BY MAILBOX_ALIAS_NAME,FOLDER_NAME,UNREAD_ITEM_COUNT,FOLDER_NAME,UNREAD_ITEM_COUNT,TOTAL_ITEM_COUNT', " +
			  				"COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT DISTINCT MAILBOX_ALIAS_NAME FROM ( ${UNION_COUNT_QUERY} ) as UnreadMails INNER JOIN Mailbox ON UnreadMails.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  		logger.log(Level.INFO, "Folder wise unread mails conversion ends");
			  	}

				  statement.executeUpdate("update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}' where CV_ID in " +
					"(select CV_ID from cvconfig  where cv_name like 'Folder - wise unread Mails with subject Export')");
				  // This matches on a substring of CV_DISPLAY_NAME, so every view whose display
				  // name contains the text is rewritten.
				  statement.executeUpdate("update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}' where CV_ID in (select CV_ID from cvconfig  where CV_DISPLAY_NAME like '%Folder Message Count and Size%') ");

			  	hashTableList=getTableList("Mailbox message","Mailbox Message",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 // The main and count queries share the same join and WHERE, so the count
			  		 // tracks the main query's row count.
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT TESTTABLE.MAILBOX_ID FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}

			  	hashTableList=getTableList("Instant Search","Instant Search",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT TESTTABLE.MAILBOX_ID FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}

			  	hashTableList=getTableList("Content Search","Content Search",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 // BETWEEN is inclusive at both ends. ''${FROM}'' is stored as '${FROM}', so
			  		 // whatever replaces the placeholder lands inside a quoted literal.
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND (DATETIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'')   AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT TESTTABLE.MAILBOX_ID FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND (DATETIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
					  preparedStatement=connection.prepareStatement(query);
					  preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
					  preparedStatement.executeUpdate();
			  	}

			  	hashTableList=getTableList("Public Folder message","PublicFolderMessage",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 // Public folder rows join PublicFolderProperties instead of Mailbox, so only
			  		 // the DELETED=0 check applies and there is no MANAGED condition.
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM "+ key.getValue() +" as TESTTABLE INNER JOIN PublicFolderProperties ON TESTTABLE.PUBLIC_FOLDER_ID=PublicFolderProperties.PUBLIC_FOLDER_ID WHERE PublicFolderProperties.DELETED=0 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT " +
			  		        "TESTTABLE.PUBLIC_FOLDER_ID FROM "+ key.getValue() +" as TESTTABLE INNER JOIN PublicFolderProperties ON TESTTABLE.PUBLIC_FOLDER_ID=PublicFolderProperties.PUBLIC_FOLDER_ID WHERE PublicFolderProperties.DELETED=0 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}

			  	hashTableList=getTableList("Mailbox folder","MailboxFolder",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 // %TABLE_NAME% marks each place the table name goes. It is replaced
			  		 // throughout the whole UPDATE text, SQL_STRING and COUNT_SQL_STRING alike,
			  		 // before the statement is prepared. FOLDER_SIZE/(1024.0*1024.0) uses decimal
			  		 // literals so the division is not integer division; for example, 5242880
			  		 // becomes 5.000 after ROUND(..., 3). The aliases FOLDER_NAME, FOLDER_PATH,
			  		 // FOLDER_MESSAGE_COUNT, FOLDER_SIZE and FOLDER_SIZE_GB_FOLDER_STATISTICS are
			  		 // the columns that the CAST expressions further down read.
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM (SELECT %TABLE_NAME%.MAILBOX_ID, Max(MAILBOX.MAILBOX_ALIAS_NAME) as MAILBOX_ALIAS_NAME," +
			  		 		"STUFF((select ''; '' +FOLDER_NAME from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_NAME," +
			  		 		"STUFF((select ''; '' +FOLDER_PATH from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_PATH, " +
			  		 		"STUFF((select ''; '' +cast(FOLDER_MESSAGE_COUNT AS varchar) from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_MESSAGE_COUNT, STUFF((select ''; '' +cast(CONVERT(DECIMAL(38,3),(ROUND(FOLDER_SIZE/(1024.0*1024.0),3))) AS varchar) from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_SIZE," +
			  		 		"STUFF((select ''; '' +cast(FOLDER_SIZE AS varchar) from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_SIZE_GB_FOLDER_STATISTICS " +
			  		 		"FROM MAILBOX INNER JOIN %TABLE_NAME% ON Mailbox.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID) AS TESTTABLE', " +
			  		 		"COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT DISTINCT(MAILBOX_ALIAS_NAME) FROM %TABLE_NAME% as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER}) AS TEMP' where query_id = ?";
			  		 		// The cast is needed because the entry value is typed Object; a
			  		 		// non-String value throws ClassCastException and stops the run.
			  		 		query = query.replace("%TABLE_NAME%",(String)key.getValue());
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}
			  	//age of message for mailbox
			  	hashTableList=getTableList("Age of Message by mailbox","AgeOfMessage",logger,"AND");
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
					key=(Map.Entry) itr.next();
					 // Messages are aggregated per mailbox inside the date range before Mailbox is
					 // joined, so ITEM_COUNT and ITEM_SIZE are per-mailbox totals;
					 // COUNT(UNIQUE_ID) skips NULL ids. The derived Mailbox table exposes only the
					 // listed columns, so ${FILTER} and ${SCRITERIA} can reference only those
					 // columns plus the aggregated ones.
					 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT MAILBOX_ID, COUNT(UNIQUE_ID) AS ITEM_COUNT, SUM(ITEM_SIZE) as ITEM_SIZE FROM %TABLE_NAME% WHERE (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') GROUP BY MAILBOX_ID) as TESTTABLE" +
							 " INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', " +
							 "count_sql_string='SELECT COUNT(MAILBOX_ID) FROM (SELECT TESTTABLE.MAILBOX_ID FROM (SELECT MAILBOX_ID FROM %TABLE_NAME% WHERE (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') GROUP BY MAILBOX_ID) as TESTTABLE "+
							 "INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP'" +
							 " where query_id = ?";
							 query = query.replace("%TABLE_NAME%",(String)key.getValue());
							preparedStatement=connection.prepareStatement(query);
							preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
							preparedStatement.executeUpdate();
				  }

				  //age of message by server
				  hashTableList=getTableList("Age of Message by server","AgeOfMessage",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 // ''Managed'' is stored as 'Managed', so servers with any other STATUS,
						 // or with DELETED set, drop out. GROUP BY Servers.SERVER_ID gives one row
						 // per server, and the count query counts those groups.
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID" +
								 " INNER JOIN (SELECT SERVER_ID,SERVER_NAME,DELETED,STATUS FROM Servers) as Servers ON Servers.SERVER_ID=Mailbox.SERVER_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND Servers.DELETED=0 AND Servers.STATUS=''Managed'' AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY Servers.SERVER_ID', " +
								 "count_sql_string='SELECT COUNT(SERVER_ID) FROM (SELECT Servers.SERVER_ID FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID "+
								 "INNER JOIN (SELECT SERVER_ID,SERVER_NAME,DELETED,STATUS FROM Servers) as Servers ON Servers.SERVER_ID=Mailbox.SERVER_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND Servers.DELETED=0 AND Servers.STATUS=''Managed'' "+
								 "AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY Servers.SERVER_ID) AS TEMP' where query_id = ?";
								 query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
					  }

					//age of message by storage
					hashTableList=getTableList("Age of Message by database","AgeOfMessage",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 // This has the same shape but is grouped per
						 // PrivateStores.PRIVATE_STORE_ID. Mailboxes whose store is missing or
						 // deleted drop out through the inner join.
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID" +
								" INNER JOIN (SELECT PRIVATE_STORE_ID,PRIVATE_STORE_NAME,DELETED FROM PrivateStores) as PrivateStores ON PrivateStores.PRIVATE_STORE_ID=Mailbox.PRIVATE_STORE_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND PrivateStores.DELETED=0"+
								" AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY PrivateStores.PRIVATE_STORE_ID', " +
								"count_sql_string='SELECT COUNT(PRIVATE_STORE_ID) FROM "+
								"(SELECT PrivateStores.PRIVATE_STORE_ID FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox"+
								" ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID INNER JOIN (SELECT PRIVATE_STORE_ID,PRIVATE_STORE_NAME,DELETED FROM PrivateStores) as PrivateStores ON PrivateStores.PRIVATE_STORE_ID=Mailbox.PRIVATE_STORE_ID WHERE Mailbox.DELETED=0 "+
								"AND Mailbox.MANAGED=1 AND PrivateStores.DELETED=0 AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA}"+
								" GROUP BY PrivateStores.PRIVATE_STORE_ID) AS TEMP' " +
								"where query_id = ?";
								 query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					//age of message classified by month
					hashTableList=getTableList("Age of Message by month","AgeOfMessage",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 // CONVERT(datetimeoffset, DATE_TIME_CREATED) reads the stored value with
						 // offset +00:00, SWITCHOFFSET moves it to ${QUERY_TIME_ZONE}, and style
						 // 106 formats it as "dd mon yyyy". right(..., 8) keeps "mon yyyy" as the
						 // MONTH bucket, so month boundaries follow the query time zone. The
						 // BETWEEN range filter still runs on the unshifted DATE_TIME_CREATED.
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 8) as MONTH, " +
								"ITEM_SIZE, tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} ) as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH', " +
								"count_sql_string='SELECT COUNT(MONTH) FROM"+
								" (SELECT MONTH FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 8) as MONTH, "+
								"tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}"+
								") as TESTTABLE WHERE ${SCRITERIA}"+
								" GROUP BY MONTH) AS TEMP' " +
								"where query_id = ?";
								 query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					//age of message classified by year
					hashTableList=getTableList("Age of Message by year","AgeOfMessage",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 // This is the same as the month report, but right(..., 4) keeps only
						 // "yyyy" from the style 106 text.
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 4) as YEAR, " +
								"ITEM_SIZE, tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} ) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR', " +
								"count_sql_string='SELECT COUNT(YEAR) FROM"+
								" (SELECT YEAR FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 4) as YEAR, "+
								"tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}"+
								") as TESTTABLE WHERE ${SCRITERIA}"+
								" GROUP BY YEAR) AS TEMP' " +
								"where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					// This is a second pass over the age-of-message reports with TABLE_NAME as the
					// second argument. The text is not passed through replace, so %TABLE_NAME%
					// stays in the stored query and only query_id comes from the entry.
					hashTableList=getTableList("Age of Message by mailbox","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT MAILBOX_ID, COUNT(UNIQUE_ID) AS ITEM_COUNT, SUM(ITEM_SIZE) as ITEM_SIZE FROM %TABLE_NAME% WHERE (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') GROUP BY MAILBOX_ID) as TESTTABLE" +
								" INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', " +
								"count_sql_string='SELECT COUNT(MAILBOX_ID) FROM (SELECT TESTTABLE.MAILBOX_ID FROM (SELECT MAILBOX_ID FROM %TABLE_NAME% WHERE (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') GROUP BY MAILBOX_ID) as TESTTABLE "+
								"INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
					  }

					//age of message by server
					hashTableList=getTableList("Age of Message by server","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID" +
								" INNER JOIN (SELECT SERVER_ID,SERVER_NAME,DELETED,STATUS FROM Servers) as Servers ON Servers.SERVER_ID=Mailbox.SERVER_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND Servers.DELETED=0 AND Servers.STATUS=''Managed'' AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY Servers.SERVER_ID', " +
								"count_sql_string='SELECT COUNT(SERVER_ID) FROM (SELECT Servers.SERVER_ID FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID "+
								"INNER JOIN (SELECT SERVER_ID,SERVER_NAME,DELETED,STATUS FROM Servers) as Servers ON Servers.SERVER_ID=Mailbox.SERVER_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND Servers.DELETED=0 AND Servers.STATUS=''Managed'' "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY Servers.SERVER_ID) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
					  }

					//age of message by storage
					hashTableList=getTableList("Age of Message by database","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID" +
								" INNER JOIN (SELECT PRIVATE_STORE_ID,PRIVATE_STORE_NAME,DELETED FROM PrivateStores) as PrivateStores ON PrivateStores.PRIVATE_STORE_ID=Mailbox.PRIVATE_STORE_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND PrivateStores.DELETED=0"+
								" AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY PrivateStores.PRIVATE_STORE_ID', " +
								"count_sql_string='SELECT COUNT(PRIVATE_STORE_ID) FROM "+
								"(SELECT PrivateStores.PRIVATE_STORE_ID FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox"+
								" ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID INNER JOIN (SELECT PRIVATE_STORE_ID,PRIVATE_STORE_NAME,DELETED FROM PrivateStores) as PrivateStores ON PrivateStores.PRIVATE_STORE_ID=Mailbox.PRIVATE_STORE_ID WHERE Mailbox.DELETED=0 "+
								"AND Mailbox.MANAGED=1 AND PrivateStores.DELETED=0 AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA}"+
								" GROUP BY PrivateStores.PRIVATE_STORE_ID) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					//age of message classified by month
					hashTableList=getTableList("Age of Message by month","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 8) as MONTH, " +
								"ITEM_SIZE, tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} ) as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH', " +
								"count_sql_string='SELECT COUNT(MONTH) FROM"+
								" (SELECT MONTH FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 8) as MONTH, "+
								"tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}"+
								") as TESTTABLE WHERE ${SCRITERIA}"+
								" GROUP BY MONTH) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}
					//age of message classified by year
					hashTableList=getTableList("Age of Message by year","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
						while(itr.hasNext()){
						key=(Map.Entry) itr.next();
							 query="update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 4) as YEAR, " +
								"ITEM_SIZE, tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} ) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR', " +
								"count_sql_string='SELECT COUNT(YEAR) FROM"+
								" (SELECT YEAR FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 4) as YEAR, "+
								"tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}"+
								") as TESTTABLE WHERE ${SCRITERIA}"+
								" GROUP BY YEAR) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}
				//response time
					hashTableList=getTableList("Email Response Time Summary","MailResponseTime",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 // The LEFT JOIN keeps received mails that got no reply. COUNT(MESSAGE_ID)
						 // counts every received mail, COUNT(IN_REPLY_TO) counts only matched
						 // replies, and SUM(DATEDIFF(...)) ignores the unmatched NULLs. For 5
						 // received mails with replies after 600, 1200 and 1800 seconds, this
						 // gives TOTAL_ITEM_COUNT 5, ACTION_PERFORMED 3 and TO_RESPONSE_TIME 3600.
						 // A reply matches only when both its IN_REPLY_TO and its MAILBOX_ID agree
						 // with the received mail. Each side is filtered to the range on its own,
						 // so a reply sent after ${TO} is not matched. IN_REPLY_TO!='''' is stored
						 // as IN_REPLY_TO!=''.
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT COUNT(MESSAGE_ID) AS TOTAL_ITEM_COUNT, MAX(MAILBOX_EMAIL) AS MAILBOX_EMAIL, COUNT(IN_REPLY_TO) AS ACTION_PERFORMED, " +
								"SUM(DATEDIFF(second,DATE_TIME_RCVD,DATE_TIME_SENT)) AS TO_RESPONSE_TIME FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from "+
								"(SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
								"LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% "+
								"WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
								"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} "+
								"GROUP BY MAILBOX.MAILBOX_ID) AS TEMP', " +
								"count_sql_string='SELECT COUNT(*) FROM (SELECT MIN(MAILBOX_EMAIL) AS MAILBOX_EMAIL FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from "+
								"(SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
								"LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% "+
								"WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
								"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} "+
								"GROUP BY MAILBOX.MAILBOX_ID) as Temp' " +
								"where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
					  }

					hashTableList=getTableList("Email Response Time Detailed","MailResponseTime",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 // This returns one row per received mail in the range. DATE_TIME_SENT is
						 // NULL where no reply matched, and MAILBOX_EMAIL is exposed as
						 // MESSAGE_TO.
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT MESSAGE_FROM, MESSAGE_SUBJECT, DATE_TIME_RCVD, DATE_TIME_SENT, MAILRCVD.MAILBOX_ID "+
								"FROM (SELECT MESSAGE_FROM, MESSAGE_ID, DATE_TIME_RCVD, MESSAGE_SUBJECT, MAILBOX_ID FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
								"LEFT JOIN (SELECT IN_REPLY_TO, DATE_TIME_SENT, MESSAGE_ID, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY "+
								"ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
								"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL AS MESSAGE_TO FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) "+
								"WHERE ${FILTER} AND ${SCRITERIA}', " +
								"count_sql_string='SELECT COUNT(*) FROM (SELECT  MESSAGE_FROM, MESSAGE_SUBJECT, MAILRCVD.MAILBOX_ID "+
								"FROM (SELECT MESSAGE_FROM, MESSAGE_ID, DATE_TIME_RCVD, MESSAGE_SUBJECT, MAILBOX_ID FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
								"LEFT JOIN (SELECT IN_REPLY_TO, DATE_TIME_SENT, MESSAGE_ID, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY "+
								"ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
								"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL AS MESSAGE_TO FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) "+
								"WHERE ${FILTER} AND ${SCRITERIA}' " +
								"where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					// As in the other TABLE_NAME passes, %TABLE_NAME% stays literal in the stored
					// text.
					hashTableList=getTableList("Email Response Time Summary","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
							query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT COUNT(MESSAGE_ID) AS TOTAL_ITEM_COUNT, MAX(MAILBOX_EMAIL) AS MAILBOX_EMAIL, COUNT(IN_REPLY_TO) AS ACTION_PERFORMED, " +
									"SUM(DATEDIFF(second,DATE_TIME_RCVD,DATE_TIME_SENT)) AS TO_RESPONSE_TIME FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from "+
									"(SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
									"LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% "+
									"WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
									"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} "+
									"GROUP BY MAILBOX.MAILBOX_ID) AS TEMP', " +
									"count_sql_string='SELECT COUNT(*) FROM (SELECT MIN(MAILBOX_EMAIL) AS MAILBOX_EMAIL FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from "+
									"(SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
									"LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% "+
									"WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
									"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} "+
									"GROUP BY MAILBOX.MAILBOX_ID) as Temp' " +
									"where query_id = ?";
									preparedStatement=connection.prepareStatement(query);
									preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
									preparedStatement.executeUpdate();
						  }

						hashTableList=getTableList("Email Response Time Detailed","TABLE_NAME",logger,"AND");
						itr=hashTableList.entrySet().iterator();
						while(itr.hasNext()){
							key=(Map.Entry) itr.next();
							 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT MESSAGE_FROM, MESSAGE_SUBJECT, DATE_TIME_RCVD, DATE_TIME_SENT, MAILRCVD.MAILBOX_ID "+
									"FROM (SELECT MESSAGE_FROM, MESSAGE_ID, DATE_TIME_RCVD, MESSAGE_SUBJECT, MAILBOX_ID FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
									"LEFT JOIN (SELECT IN_REPLY_TO, DATE_TIME_SENT, MESSAGE_ID, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY "+
									"ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
									"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL AS MESSAGE_TO FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) "+
									"WHERE ${FILTER} AND ${SCRITERIA}', " +
									"count_sql_string='SELECT COUNT(*) FROM (SELECT  MESSAGE_FROM, MESSAGE_SUBJECT, MAILRCVD.MAILBOX_ID "+
									"FROM (SELECT MESSAGE_FROM, MESSAGE_ID, DATE_TIME_RCVD, MESSAGE_SUBJECT, MAILBOX_ID FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
									"LEFT JOIN (SELECT IN_REPLY_TO, DATE_TIME_SENT, MESSAGE_ID, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY "+
									"ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
									"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL AS MESSAGE_TO FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) "+
									"WHERE ${FILTER} AND ${SCRITERIA}' " +
									"where query_id = ?";
									preparedStatement=connection.prepareStatement(query);
									preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
									preparedStatement.executeUpdate();
								}

					hashTableList=getTableList("Folder Permission","FolderPermissions",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 // ''\\'' is a Java escape for one backslash and is stored as '\', so
						 // MAILBOX_FOLDER_NAME is the mailbox email, a backslash and the folder
						 // name. For each such name, OUTER APPLY builds a ';'-joined user list and
						 // a ';'-joined permission list, each ordered by its own values. Calling
						 // .value('.', 'varchar(max)') on the TYPE result returns plain text, so
						 // characters such as & are not entity-escaped. STUFF(..., 1, 1, '') drops
						 // the leading ';', so ";A;B" becomes "A;B". The aliases USER_NAMES and
						 // PERMS are what the CONVERT(VARCHAR(8000), ...) column expressions
						 // further down read.
						 query="update SQLQuery set SQL_STRING='select ${COLUMNS} from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, USER_MAILBOXFOLDERPERMISSION, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID) as table1 "+
								"outer apply (select stuff((select '';'' + a.user_mailboxfolderpermission from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, user_mailboxfolderpermission, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID)as a "+
								"where a.MAILBOX_FOLDER_NAME = table1.MAILBOX_FOLDER_NAME order by a.USER_MAILBOXFOLDERPERMISSION for xml path(''''), TYPE).value(''.'', ''varchar(max)''),1,1,'''') as USER_NAMES , "+
								"stuff((select '';'' + a.PERMISSIONS from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, user_mailboxfolderpermission, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID)as a "+
								"where a.MAILBOX_FOLDER_NAME = table1.MAILBOX_FOLDER_NAME order by a.PERMISSIONS for xml path(''''), TYPE).value(''.'', ''varchar(max)'' ),1,1,'''') as PERMS) as f " +
								" group by MAILBOX_FOLDER_NAME, USER_NAMES, PERMS' where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
								// COUNT_SQL_STRING is written by a separate UPDATE on the same
								// query_id after SQL_STRING; each statement touches only its own
								// column.
								String countQuery = "update SQLQuery set COUNT_SQL_STRING='SELECT COUNT(DISTINCT(MAILBOX_DISPLAY_NAME +'' '' + FOLDER_NAME))  FROM %TABLE_NAME% "+
								 "INNER JOIN MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID "+
								 "WHERE ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID, %TABLE_NAME%.FOLDER_NAME' where query_id = ?";
								 countQuery = countQuery.replace("%TABLE_NAME%",(String)key.getValue());
								 preparedStatement=connection.prepareStatement(countQuery);
								 preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								 preparedStatement.executeUpdate();
							  }
					// Unlike the other TABLE_NAME passes, this one does replace %TABLE_NAME%, in
					// both the SQL_STRING and the count update.
					hashTableList=getTableList("Folder Permission","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
							key=(Map.Entry) itr.next();
							query="update SQLQuery set SQL_STRING='select ${COLUMNS} from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, USER_MAILBOXFOLDERPERMISSION, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID) as table1 "+
								"outer apply (select stuff((select '';'' + a.user_mailboxfolderpermission from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, user_mailboxfolderpermission, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID)as a "+
								"where a.MAILBOX_FOLDER_NAME = table1.MAILBOX_FOLDER_NAME order by a.USER_MAILBOXFOLDERPERMISSION for xml path(''''), TYPE).value(''.'', ''varchar(max)''),1,1,'''') as USER_NAMES , "+
								"stuff((select '';'' + a.PERMISSIONS from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, user_mailboxfolderpermission, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID)as a "+
								"where a.MAILBOX_FOLDER_NAME = table1.MAILBOX_FOLDER_NAME order by a.PERMISSIONS for xml path(''''), TYPE).value(''.'', ''varchar(max)'' ),1,1,'''') as PERMS) as f " +
								" group by MAILBOX_FOLDER_NAME, USER_NAMES, PERMS' where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							String countQuery = "update SQLQuery set COUNT_SQL_STRING='SELECT COUNT(DISTINCT(MAILBOX_DISPLAY_NAME +'' '' + FOLDER_NAME))  FROM %TABLE_NAME% "+
							"INNER JOIN MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID "+
							"WHERE ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID, %TABLE_NAME%.FOLDER_NAME' where query_id = ?";
							 countQuery = countQuery.replace("%TABLE_NAME%",(String)key.getValue());
							 preparedStatement=connection.prepareStatement(countQuery);
							 preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
							 preparedStatement.executeUpdate();
						  }
					//column update
			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DELIVERY_TIME), ''${QUERY_TIME_ZONE}'')))' where  COLUMNALIAS like 'DELIVERY_TIME' and COLUMNNAME like '%AT %'");
			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,START_TIME), ''${QUERY_TIME_ZONE}'')))' where  COLUMNALIAS like 'START_TIME' and COLUMNNAME like '%AT %'");
			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,END_TIME), ''${QUERY_TIME_ZONE}'')))' where  COLUMNALIAS like 'END_TIME' and COLUMNNAME like '%AT %'");

			  	// In LIKE an underscore matches any one character, so these patterns match the
			  	// given text and also the same text with other characters where the underscores
			  	// are.
			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'MESSAGE_SIZE' where  COLUMNNAME like 'MESSAGE_SIZE::numeric'");
			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'SIZE' where  COLUMNNAME like 'SIZE::numeric'");
			  	// '%string_ag%' matches any expression containing string_agg, whatever its
			  	// arguments. The CAST targets read the aliases produced by the rewritten Mailbox
			  	// folder query.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_NAME as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_NAME' and COLUMNNAME like '%string_ag%'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_MESSAGE_COUNT as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_MESSAGE_COUNT' and COLUMNNAME like '%string_ag%'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_PATH as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_PATH' and COLUMNNAME like '%string_ag%'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_SIZE as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_SIZE' and COLUMNNAME like '%string_ag%'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_SIZE as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_SIZE_GB_FOLDER_STATISTICS' and COLUMNNAME like '%string_ag%'");
			  	// These match only the exact GROUP_CONCAT text (apart from the underscore
			  	// wildcards); the same expression written with other spacing is left as it is.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_NAME as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_NAME' and COLUMNNAME like 'GROUP_CONCAT(FOLDER_NAME SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_MESSAGE_COUNT as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_MESSAGE_COUNT' and COLUMNNAME like 'GROUP_CONCAT(cast(FOLDER_MESSAGE_COUNT as char) SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_PATH as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_PATH' and COLUMNNAME like 'GROUP_CONCAT(FOLDER_PATH SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_SIZE as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_SIZE' and COLUMNNAME like 'GROUP_CONCAT(cast(ROUND(FOLDER_SIZE/(1024*1024),3) as char) SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_SIZE as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_SIZE_GB_FOLDER_STATISTICS' and COLUMNNAME like 'GROUP_CONCAT(cast(FOLDER_SIZE as char) SEPARATOR '';'')'");
			  	// This covers rows that still hold CONVERT_TZ from 'GMT'; rows containing "AT "
			  	// were rewritten above.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DELIVERY_TIME), ''${QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'DELIVERY_TIME' and COLUMNNAME like 'CONVERT_TZ(DELIVERY_TIME,''GMT'',''${QUERY_TIME_ZONE}'')'");

			  	// These rows are picked by their exact GROUP_BY text, so the column list and its
			  	// order must match what is stored. The count query counts distinct ROOM_NAME
			  	// values.
			  	statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', " +
			  			"COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT ROOM_NAME FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where GROUP_BY like 'ROOM_NAME, SCHEDULE_ONLY_WORK_HOURS, START_WORK_TIME, END_WORK_TIME'");
			  	statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', " +
			  			"COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT ORGANIZER FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where GROUP_BY like 'ORGANIZER'");
			  	// The OR also applies this text to any row whose UNION_SQL_STRING contains
			  	// RoomUsage and whose GROUP_BY is null, not just to the named view. A meeting
			  	// counts only when both its start and its end fall inside the range.
			  	statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} AND START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''', " +
			  			"COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT ROOM_NAME FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} AND START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') AS TEMP' where cv_id in (select CV_ID from cvconfig  where cv_name like 'Room Usage-appointments') or (UNION_SQL_STRING like '%RoomUsage%' and  GROUP_BY is null)" );

			  	//used in freehours + meetings report - column configuration
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND((CASE WHEN SCHEDULE_ONLY_WORK_HOURS = 1 THEN ((round((((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600))" +
			  			"-((SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))" +
			  			"+(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))),3))" +
			  			"*(((DATEDIFF(s,''19700101'',end_work_time)-DATEDIFF(s,''19700101'',start_work_time))/3600) / 24 ))  ELSE (round((((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600))" +
			  			"-((SUM (CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))" +
			  			"+(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))),3) )  END ) , 3)' "+
			  			" where COLUMNALIAS like 'FREEHOURS'");

			  	// DATEDIFF(s, fixed date, x) gives seconds from one fixed point, so the difference
			  	// of two such calls is a span in seconds. Dividing that integer by 3600 truncates
			  	// it to whole hours. Only meetings whose start and end both lie inside the range
			  	// are summed, with busy and tentative summed separately. The FREEHOURS expression
			  	// above takes the range hours minus the busy and tentative hours.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN (CASE WHEN SCHEDULE_ONLY_WORK_HOURS = 1 THEN " +
			  			"((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) * (((DATEDIFF(s,''19700101'',end_work_time)-DATEDIFF(s,''19700101'',start_work_time))/3600) / 24 ) ELSE ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) END) ELSE 0 END),2))' " +
			  			" where COLUMNALIAS like 'TENTATIVEHOURS'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN (CASE WHEN SCHEDULE_ONLY_WORK_HOURS = 1 THEN" +
			  			" ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) * (((DATEDIFF(s,''19700101'',end_work_time)-DATEDIFF(s,''19700101'',start_work_time))/3600) / 24 ) " +
			  			" ELSE ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) END) ELSE 0 END),2))' "+
			  			" where COLUMNALIAS like 'BUSYHOURS'");

			  	// BUSY is busy hours over range hours, times 100. TENTATIVE below has the same
			  	// form, and FREE is 100 minus the combined busy and tentative share.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(((SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''))" +
			  			" THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))/((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600))*100,2))'" +
			  			"  where COLUMNALIAS like 'BUSY'");

			  	// Attendee averages take meetings that overlap the range at either end (OR),
			  	// unlike the hour sums, which need both ends inside. The SUM over the matching
			  	// rows is divided by their count.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round((SUM(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then REQUIRED_ATTENDEES else null end))" +
			  			"/(count(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then 1 else null end)),2))'" +
			  			"  where COLUMNALIAS like 'AVGREQATTENDEES'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round((SUM(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then OPTIONAL_ATTENDEES else null end))" +
			  			"/(count(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then 1 else null end)),2))'" +
			  			"  where COLUMNALIAS like 'AVGOPTATTENDEES'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(((SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''))" +
			  			" THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))/((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600))*100,2))'" +
			  			"  where COLUMNALIAS like 'TENTATIVE'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(100-((((SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN" +
			  			" ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))+(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''))" +
			  			" THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END)))" +
			  			"/(((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600)))*100),2))'" +
			  			"  where COLUMNALIAS like 'FREE'");

			  	// Meeting length is in whole hours, truncated by integer division: a 5400-second
			  	// meeting gives 1.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600)' "+
			  			" where COLUMNALIAS like 'LENGTH_OF_MEETING'");

			  	// These read USER_NAMES and PERMS, the aliases built in the Folder Permission
			  	// SQL_STRING, and the two names must stay in step. + is T-SQL string concatenation
			  	// and replaces ||.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(VARCHAR(8000),USER_NAMES)' where COLUMNNAME like 'string_agg(USER_MAILBOXFOLDERPERMISSION,'';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(VARCHAR(8000),PERMS)' where COLUMNNAME like 'string_agg(PERMISSIONS,'';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'MAILBOX_EMAIL + ''\\'' + FOLDER_NAME' where COLUMNNAME like 'MAILBOX_EMAIL || ''\\'' || FOLDER_NAME'");

			  	// This is the same rewrite for the GROUP_CONCAT form.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(VARCHAR(8000),USER_NAMES)' where COLUMNNAME like 'GROUP_CONCAT(USER_MAILBOXFOLDERPERMISSION SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(VARCHAR(8000),PERMS)' where COLUMNNAME like 'GROUP_CONCAT(PERMISSIONS SEPARATOR '';'')'");

			  	// Both stored forms of the working-hours label become one + concatenation.
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(start_work_time + ''-'' + end_work_time)'  where COLUMNNAME like 'start_work_time || ''-'' || end_work_time'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(start_work_time + ''-'' + end_work_time)'  where COLUMNNAME like 'CONCAT(start_work_time,''-'',end_work_time)'");

			  	// This deletes meta rows whose lower-cased lookup_table_name is not among the
			  	// existing tables with the same prefix. Each prefix needs its own statement
			  	// because the subquery lists only tables with that prefix.
			  	statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name like 'UnknownSentTraf%') and table_name like 'UnknownSentTraf%'");
			  statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name like 'UnknownRcvdTraf%') and table_name like 'UnknownRcvdTraf%'");
			  statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name like 'MailboxDaily%') and table_name like 'MailboxDaily%'");
			  // This matches only the bare ERROR expression, so a rerun does not wrap the CAST a
			  // second time.
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(ERROR as VARCHAR(8000))', COLUMNALIAS = 'ERROR' where COLUMNNAME like 'ERROR'");

			  // Integer seconds are divided by the reply count: TO_RESPONSE_TIME 3600 over
			  // ACTION_PERFORMED 3 gives 1200 seconds.
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(CONVERT(DECIMAL(38,0),(TO_RESPONSE_TIME/ACTION_PERFORMED)),0)' "+
			  		" where COLUMNALIAS like 'AVG_RESPONSE'");

			  // Received and sent times are shown in ${QUERY_TIME_ZONE}, with the stored values
			  // read as +00:00.
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_RCVD), ''${QUERY_TIME_ZONE}'')))' "+
		  		" where COLUMNALIAS like 'DATE_TIME_RCVD'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_SENT), ''${QUERY_TIME_ZONE}'')))' "+
		  		" where COLUMNALIAS like 'DATE_TIME_SENT'");

			  // This is the seconds from receipt to reply; for example, 10:00:00 to 10:15:30 gives
			  // 930. It is NULL when no reply matched.
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'DATEDIFF(second,DATE_TIME_RCVD,DATE_TIME_SENT)' "+
		  		" where COLUMNALIAS like 'REPLY_IN'");


			  // These read the FOLDER_NAME, UNREAD_ITEM_COUNT and TOTAL_ITEM_COUNT aliases of the
			  // folder-wise unread queries.
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_NAME as VARCHAR(1000))' "+
				  		" where COLUMNNAME like 'string_agg(FOLDER_NAME,'';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(UNREAD_ITEM_COUNT as VARCHAR(1000))' "+
			  		" where COLUMNNAME like 'string_agg(cast(UNREAD_ITEM_COUNT as varchar),'';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(TOTAL_ITEM_COUNT as VARCHAR(1000))' "+
			  		" where COLUMNNAME like 'string_agg(cast(TOTAL_ITEM_COUNT as varchar),'';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_NAME as VARCHAR(1000))' "+
				  		" where COLUMNNAME like 'GROUP_CONCAT(FOLDER_NAME SEPARATOR '';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(UNREAD_ITEM_COUNT as VARCHAR(1000))' "+
			  		" where COLUMNNAME like 'GROUP_CONCAT(cast(UNREAD_ITEM_COUNT as char) SEPARATOR '';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(TOTAL_ITEM_COUNT as VARCHAR(1000))' "+
			  		" where COLUMNNAME like 'GROUP_CONCAT(cast(TOTAL_ITEM_COUNT as char) SEPARATOR '';'')'");

			  // This matches by alias, so every column with this alias is rewritten whatever its
			  // current expression.
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATETIME_RECEIVED), ''${QUERY_TIME_ZONE}'')))' "+
			  		" where COLUMNALIAS like 'DATETIME_RECEIVED'");
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATATIME_SENT), ''${QUERY_TIME_ZONE}'')))' "+
				  		" where COLUMNALIAS like 'DATATIME_SENT'");
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATETIME_CREATED), ''${QUERY_TIME_ZONE}'')))' "+
				  		" where COLUMNALIAS like 'DATETIME_CREATED'");

	 		logger.log(Level.INFO, "updateCustomReports ends");
		  }
		  catch(Exception e){
			  // The exception is only printed; it is neither logged through logger nor rethrown.
			  e.printStackTrace();
		  }
		  finally{
			  if(preparedStatement!=null){
				// A close failure is swallowed so the statement and connection below are still
				// closed.
				try {
					preparedStatement.close();
				} catch (Exception e) {
					preparedStatement=null;
				}
			  }
			  DBUtil.safeClose(rs, statement, connection);

		  }
	  }
}
