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
 * Rewrites stored report SQL and column expressions in the destination database into PostgreSQL
 * syntax, such as string_agg in place of GROUP_CONCAT, AT TIME ZONE in place of CONVERT_TZ, and ||
 * in place of CONCAT.
 */
public class ChangeDBServer {

    /**
     * Runs every update on one connection, in order. The first exception stops all remaining
     * updates. It is only printed, never rethrown, so the caller cannot tell a partial run from a
     * full one. Updates that ran before the failure are not undone here.
     */
    public void postgresUpdateCustomReports(Logger logger) {
		Connection connection = null;
		Statement statement = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			logger.log(Level.INFO, "postgresUpdateCustomReports starts");
			// All reads and writes go to the migration destination, never the source.
			connection = DBMigrationUtil.getDestConnection();
			statement = connection.createStatement();
			// Each entry maps an SQLQuery id (the key, parsed as a long) to the table name that
			// replaces %TABLE_NAME% for that query.
			Hashtable hashTableList = getTableList("Age of Message by month", "AgeOfMessage", logger, "AND");
			Iterator itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				// Inside the SQL literal, a doubled quote stands for one quote, so ''GMT'' is
				// stored as 'GMT'. The ${...} placeholders are stored as written and are filled in
				// later, when the report runs. The nested AT TIME ZONE pair shifts
				// DATE_TIME_CREATED between GMT and ${QUERY_TIME_ZONE} before it is formatted, so
				// rows group by the month in the report's zone. The FM prefix stops the month name
				// from being padded with blanks to nine characters, which would otherwise make
				// every label a different width.
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''GMT'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''FMMonth (yyyy)'') as MONTH,ITEM_SIZE,tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER})as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH', count_sql_string='SELECT COUNT(MONTH) FROM (SELECT MONTH FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''FMMonth (yyyy)'') as MONTH,tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH) AS TEMP' where query_id = ?";
				// replace substitutes every occurrence, which matters because the table name
				// appears in both sql_string and count_sql_string.
				query = query.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(query);
				// A key that is not numeric throws NumberFormatException here and ends the whole
				// run.
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Age of Message by year", "AgeOfMessage", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				// Same shape as the monthly query, but it groups on the four-digit year ('yyyy')
				// instead of the month label.
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''yyyy'') as YEAR,DATE_TIME_CREATED,ITEM_SIZE,tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR', count_sql_string='SELECT COUNT(YEAR) FROM (SELECT YEAR FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''GMT'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''yyyy'') as YEAR,tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR) AS TEMP' where query_id = ?";
				query = query.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Age of Message by month", "TABLE_NAME", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''GMT'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''FMMonth (yyyy)'') as MONTH,ITEM_SIZE,tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER})as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH', count_sql_string='SELECT COUNT(MONTH) FROM (SELECT MONTH FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''FMMonth (yyyy)'') as MONTH,tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH) AS TEMP' where query_id = ?";
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Age of Message by year", "TABLE_NAME", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''yyyy'') as YEAR,DATE_TIME_CREATED,ITEM_SIZE,tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR', count_sql_string='SELECT COUNT(YEAR) FROM (SELECT YEAR FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''GMT'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''yyyy'') as YEAR,tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR) AS TEMP' where query_id = ?";
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Email Response Time Summary", "MailResponseTime", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				// The LEFT JOIN keeps received messages that have no reply, so TOTAL_ITEM_COUNT
				// counts every received message in the range. A reply must match on both
				// MESSAGE_ID = IN_REPLY_TO and the same mailbox. COUNT(IN_REPLY_TO) and SUM skip
				// the nulls from unmatched rows, so ACTION_PERFORMED and TO_RESPONSE_TIME cover
				// replied messages only. Example: three replies that took 600, 1200 and 3600
				// seconds give ACTION_PERFORMED 3 and TO_RESPONSE_TIME 5400.
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT COUNT(MESSAGE_ID) AS TOTAL_ITEM_COUNT, MAX(MAILBOX_EMAIL) AS MAILBOX_EMAIL, COUNT(IN_REPLY_TO) AS ACTION_PERFORMED,SUM(EXTRACT(EPOCH FROM (DATE_TIME_SENT-DATE_TIME_RCVD))) AS TO_RESPONSE_TIME FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from (SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=true AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=false AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=true AND DELETED=false) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} GROUP BY MAILBOX.MAILBOX_ID) AS TEMP', count_sql_string='SELECT COUNT(*) FROM (SELECT MIN(MAILBOX_EMAIL) AS MAILBOX_EMAIL FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from (SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=true AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=false AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=true AND DELETED=false) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} GROUP BY MAILBOX.MAILBOX_ID) as Temp' where query_id = ?";
				// The table name appears four times in this query, in both the data subquery and
				// the count subquery, and replace covers all of them.
				query = query.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Email Response Time Summary", "TABLE_NAME", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT COUNT(MESSAGE_ID) AS TOTAL_ITEM_COUNT, MAX(MAILBOX_EMAIL) AS MAILBOX_EMAIL, COUNT(IN_REPLY_TO) AS ACTION_PERFORMED, SUM(EXTRACT(EPOCH FROM (DATE_TIME_SENT-DATE_TIME_RCVD))) AS TO_RESPONSE_TIME FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from (SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=true AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=false AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=true AND DELETED=false) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} GROUP BY MAILBOX.MAILBOX_ID) AS TEMP', count_sql_string='SELECT COUNT(*) FROM (SELECT MIN(MAILBOX_EMAIL) AS MAILBOX_EMAIL FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from (SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=true AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=false AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=true AND DELETED=false) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} GROUP BY MAILBOX.MAILBOX_ID) as Temp' where query_id = ?";
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Folder Permission", "FolderPermissions", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				// Only COUNT_SQL_STRING is rewritten here, and SQL_STRING keeps its current value.
				// COUNT(DISTINCT(a,b)) counts distinct (display name, folder) pairs through a row
				// value. Because columns are qualified with the table name, every occurrence must
				// be replaced.
				String countQuery = "update SQLQuery set COUNT_SQL_STRING='SELECT COUNT(DISTINCT(MAILBOX_DISPLAY_NAME,FOLDER_NAME))  FROM %TABLE_NAME% INNER JOIN MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID WHERE ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID, %TABLE_NAME%.FOLDER_NAME' where query_id = ?";
				countQuery = countQuery.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(countQuery);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Folder Permission", "TABLE_NAME", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				String countQuery = "update SQLQuery set COUNT_SQL_STRING='SELECT COUNT(DISTINCT(MAILBOX_DISPLAY_NAME,FOLDER_NAME))  FROM %TABLE_NAME% INNER JOIN MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID WHERE ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID, %TABLE_NAME%.FOLDER_NAME' where query_id = ?";
				countQuery = countQuery.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(countQuery);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			// The match requires CONVERT in the current value, and the new expression contains
			// none. A second run therefore leaves these rows unchanged.
			statement.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (DELIVERY_TIME AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where  COLUMNALIAS like 'DELIVERY_TIME' and COLUMNNAME like '%CONVERT%'");
			statement.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (START_TIME AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where  COLUMNALIAS like 'START_TIME' and COLUMNNAME like '%CONVERT%'");
			statement.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (END_TIME AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where  COLUMNALIAS like 'END_TIME' and COLUMNNAME like '%CONVERT%'");
			// A LIKE pattern without % acts as an exact match, except that _ matches any single
			// character. The new value no longer equals the pattern, so this update takes effect
			// once.
			statement.executeUpdate("update ColumnConfiguration set columnname = 'MESSAGE_SIZE::numeric' where  COLUMNNAME like 'MESSAGE_SIZE'");
			statement.executeUpdate("update ColumnConfiguration set columnname = 'SIZE::numeric' where  COLUMNNAME like 'SIZE'");
			// '';'' is stored as ';', so the column becomes string_agg(FOLDER_NAME,';').
			// string_agg only accepts text, which is why the numeric columns below are cast to
			// varchar first.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_NAME,'';'')' where COLUMNALIAS like 'FOLDER_NAME' and COLUMNNAME like '%GROUP_CONCAT%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(FOLDER_MESSAGE_COUNT as varchar),'';'')' where COLUMNALIAS like 'FOLDER_MESSAGE_COUNT' and COLUMNNAME like '%GROUP_CONCAT%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_PATH,'';'')' where COLUMNALIAS like 'FOLDER_PATH' and COLUMNNAME like '%GROUP_CONCAT%'");
			// The ::numeric cast binds to (1024*1024) before the division, which makes the
			// division numeric, and round(x, 3) needs a numeric argument. Example: a FOLDER_SIZE
			// of 5242880 gives 5.000.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(ROUND(FOLDER_SIZE/(1024*1024)::numeric,3) as varchar),'';'')' where COLUMNALIAS like 'FOLDER_SIZE' and COLUMNNAME like '%GROUP_CONCAT%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(FOLDER_SIZE as varchar),'';'')' where COLUMNALIAS like 'FOLDER_SIZE_GB_FOLDER_STATISTICS' and COLUMNNAME like '%GROUP_CONCAT%'");
			// These match the exact MySQL text, including SEPARATOR ';', rather than any value
			// containing GROUP_CONCAT.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_NAME,'';'')' where COLUMNALIAS like 'FOLDER_NAME' and COLUMNNAME like 'GROUP_CONCAT(FOLDER_NAME SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(FOLDER_MESSAGE_COUNT as varchar),'';'')' where COLUMNALIAS like 'FOLDER_MESSAGE_COUNT' and COLUMNNAME like 'GROUP_CONCAT(cast(FOLDER_MESSAGE_COUNT as char) SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_PATH,'';'')' where COLUMNALIAS like 'FOLDER_PATH' and COLUMNNAME like 'GROUP_CONCAT(FOLDER_PATH SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(ROUND(FOLDER_SIZE/(1024*1024)::numeric,3) as varchar),'';'')' where COLUMNALIAS like 'FOLDER_SIZE' and COLUMNNAME like 'GROUP_CONCAT(cast(ROUND(FOLDER_SIZE/(1024*1024),3) as char) SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(FOLDER_SIZE as varchar),'';'')' where COLUMNALIAS like 'FOLDER_SIZE_GB_FOLDER_STATISTICS' and COLUMNNAME like 'GROUP_CONCAT(cast(FOLDER_SIZE as char) SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(SELECT (DELIVERY_TIME AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'DELIVERY_TIME' and COLUMNNAME like 'CONVERT_TZ(DELIVERY_TIME,''GMT'',''${QUERY_TIME_ZONE}'')'");
			// Rows are picked by their exact GROUP_BY text, so a GROUP_BY with different spacing
			// or order is not matched.
			statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where GROUP_BY like 'ROOM_NAME, SCHEDULE_ONLY_WORK_HOURS, START_WORK_TIME, END_WORK_TIME'");
			statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where GROUP_BY like 'ORGANIZER'");
			// AND binds tighter than OR, so a row matches if it belongs to the named view, or if
			// it unions RoomUsage tables and has no GROUP_BY.
			statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA} AND START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT * FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA} AND START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') AS TEMP' where cv_id in (select CV_ID from cvconfig  where cv_name like 'Room Usage-appointments') or (UNION_SQL_STRING like '%RoomUsage%' and  GROUP_BY is null)");
			// FREEHOURS is the hours in the range minus the tentative and busy hours, counting
			// only meetings that start and end inside the range. When SCHEDULE_ONLY_WORK_HOURS is
			// 'True', the result is scaled by the share of the day that is working time. Example:
			// 168 range hours, 10 tentative and 20 busy give 138. With work hours 09:00 to 17:00,
			// 138 × 8/24 = 46.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(CASE WHEN SCHEDULE_ONLY_WORK_HOURS = ''True'' THEN ( (round((EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600)-((SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))+(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END)))))*((EXTRACT(EPOCH FROM to_timestamp(END_WORK_TIME, ''hh24:mi'')-to_timestamp(START_WORK_TIME, ''hh24:mi''))/3600)/24) ) ELSE ( round((EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600)-((SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))+(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END)))) ) END)' "
					+ " where COLUMNALIAS like 'FREEHOURS'" + "");
			// Each meeting's length in hours is scaled by the work-hours share when
			// SCHEDULE_ONLY_WORK_HOURS is 'True'. Example: a 3-hour meeting with an 8-hour working
			// day counts as 1.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'' )) THEN (CASE WHEN SCHEDULE_ONLY_WORK_HOURS = ''True'' THEN ((EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600) * ((EXTRACT(EPOCH FROM to_timestamp(END_WORK_TIME, ''hh24:mi'')-to_timestamp(START_WORK_TIME, ''hh24:mi''))/3600)/24)) ELSE (EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600) END) ELSE 0 END))' "
					+ " where COLUMNALIAS like 'TENTATIVEHOURS'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'' )) THEN (CASE WHEN SCHEDULE_ONLY_WORK_HOURS = ''True'' THEN ((EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600) * ((EXTRACT(EPOCH FROM to_timestamp(END_WORK_TIME, ''hh24:mi'')-to_timestamp(START_WORK_TIME, ''hh24:mi''))/3600)/24)) ELSE (EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600) END) ELSE 0 END))' "
					+ " where COLUMNALIAS like 'BUSYHOURS'");
			// Busy hours as a percentage of the range hours. Example: 42 busy hours in a 168-hour
			// range give 25. The range must be non-empty, because FROM equal to TO makes the
			// divisor zero.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round(((SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))/(EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600))*100)' "
					+ " where COLUMNALIAS like 'BUSY'");
			// count() skips the nulls produced by the CASE, so the divisor is the number of
			// meetings that start or end in the range.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round((SUM(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then REQUIRED_ATTENDEES else null end))/(count(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then 1 else null end)))' "
					+ " where COLUMNALIAS like 'AVGREQATTENDEES'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round((SUM(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then OPTIONAL_ATTENDEES else null end))/(count(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then 1 else null end)))' "
					+ " where COLUMNALIAS like 'AVGOPTATTENDEES'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round(((SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))/(EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600))*100)' "
					+ " where COLUMNALIAS like 'TENTATIVE'");
			// 100 minus the rounded tentative and busy hours as a share of the range. Example: 10
			// tentative and 20 busy in 168 hours give 100 − 17.86, which rounds to 82.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round(100-((((round(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END)))+(round(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))))/((EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600)))*100))' "
					+ " where COLUMNALIAS like 'FREE'");
			// Meeting length in hours. Example: 90 minutes gives 1.5.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600' "
					+ " where COLUMNALIAS like 'LENGTH_OF_MEETING'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(USER_MAILBOXFOLDERPERMISSION,'';'')' where COLUMNNAME like 'GROUP_CONCAT(USER_MAILBOXFOLDERPERMISSION SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(PERMISSIONS,'';'')' where COLUMNNAME like 'GROUP_CONCAT(PERMISSIONS SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'MAILBOX_EMAIL || '''' || FOLDER_NAME' where COLUMNNAME like '%concat(MAILBOX_EMAIL ,%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(USER_MAILBOXFOLDERPERMISSION,'';'')' where COLUMNNAME like 'GROUP_CONCAT(USER_MAILBOXFOLDERPERMISSION SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(PERMISSIONS,'';'')' where COLUMNNAME like 'GROUP_CONCAT(PERMISSIONS SEPARATOR '';'')'");
			// || is PostgreSQL's string concatenation. The stored value becomes (start_work_time
			// || '-' || end_work_time), for example 09:00-17:00.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(start_work_time || ''-'' || end_work_time)' "
					+ " where COLUMNNAME like 'CONCAT(start_work_time,''-'',end_work_time)'");
			// Removes metadata rows whose lookup table no longer exists. lower() is needed because
			// PostgreSQL stores unquoted table names in lowercase in information_schema. A null
			// lookup_table_name makes NOT IN evaluate to null, so such rows are kept.
			statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name ilike 'UnknownSentTraf%') and table_name like 'UnknownSentTraf%'");
			statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name ilike 'UnknownRcvdTraf%') and table_name like 'UnknownRcvdTraf%'");
			statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name ilike 'MailboxDaily%') and table_name like 'MailboxDaily%'");
			// COLUMNALIAS is set to null, so a second run no longer matches these rows.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ERROR', COLUMNALIAS = null where COLUMNNAME like '%ERROR%' and COLUMNALIAS like 'ERROR' and DISPLAYNAME like '%erp.report.common.column_heading_text_error%' ");
			// Average seconds per reply, from the sums in the response-time query. Example: 5400
			// over 3 gives 1800.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND((TO_RESPONSE_TIME/ACTION_PERFORMED)::numeric,0)' " + " where COLUMNALIAS like 'AVG_RESPONSE'");
			// These display columns are converted between ${QUERY_TIME_ZONE} and GMT in the same
			// way as DELIVERY_TIME above. Rows are matched by alias, so each run rewrites them to
			// the same value.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATE_TIME_RCVD AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATE_TIME_RCVD'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATE_TIME_SENT AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATE_TIME_SENT'");
			// Reply delay in whole seconds. Example: a reply sent 1 minute 30.4 seconds later
			// gives 90.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(extract(epoch from (DATE_TIME_SENT-DATE_TIME_RCVD))::numeric,0)' "
					+ " where COLUMNALIAS like 'REPLY_IN'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATETIME_RECEIVED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATETIME_RECEIVED'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATATIME_SENT AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATATIME_SENT'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATETIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATETIME_CREATED'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_NAME,'';'')' "
					+ " where COLUMNNAME like 'GROUP_CONCAT(FOLDER_NAME SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(UNREAD_ITEM_COUNT as varchar),'';'')' "
					+ " where COLUMNNAME like 'GROUP_CONCAT(cast(UNREAD_ITEM_COUNT as char) SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(TOTAL_ITEM_COUNT as varchar),'';'')' "
					+ " where COLUMNNAME like 'GROUP_CONCAT(cast(TOTAL_ITEM_COUNT as char) SEPARATOR '';'')'");
			// This line is logged only when every update has succeeded.
			logger.log(Level.INFO, "postgresUpdateCustomReports ends");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// A failure to close is swallowed, so that the statement and connection below are
			// still closed.
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception e) {
					preparedStatement = null;
				}
			}
			DBUtil.safeClose(rs,statement,connection);
		}
	}
}
