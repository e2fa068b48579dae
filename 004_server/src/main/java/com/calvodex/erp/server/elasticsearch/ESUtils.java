/*
 * Turns stored report definitions into Elasticsearch query inputs and formats what comes back.
 * getESQuery loads the ESQuery row for a view id. The selector and filter methods build
 * parenthesised value lists from a database query, and cache them in a per-organisation Redis hash
 * when no filter or search narrows the result. getESCriteria fills placeholders in the index
 * criteria with those lists and with report input values. getSelectionCriteria then parses the
 * resulting ";"-separated infix text into a Criteria tree by way of a postfix list. The
 * aggregation helpers parse ";"-separated "column,OPERATOR[,interval[,format]]" specs into
 * ESAggregation lists, and the remaining helpers transform or tidy result values for display.
 */
package com.calvodex.erp.server.elasticsearch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.elasticsearch.bean.aggregation.ESAggregation;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.redis.RedisCli;
import com.calvodex.erp.server.reports.ESQueryAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.transformers.Transformer;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ObjectUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members, so the Redis hash reached through REDIS_ORG_TABLE_SELECTOR_KEY is the only
 * state these calls share.
 */
public class ESUtils
{
    /**
     * Prefix of one Redis hash per organisation, e.g. orgId 7 gives the hash
     * "ORG_TABLE_SELECTOR_7", whose fields are selector or filter column names and whose values
     * are the cached "(a,b,)" lists.
     */
    public static final String REDIS_ORG_TABLE_SELECTOR_KEY = "ORG_TABLE_SELECTOR_";

    /**
     * This method is used to get the table es selector values from redis
     * @param orgId
     * @param param
     * @return StringBuilder
     */
    public static StringBuilder getESSelectorValues(Long orgId, String param)
    {
        // Stays null both when the field is absent and when the Redis call fails, because the
        // exception is only printed; callers treat null as "not cached" and go to the database.
        StringBuilder selectorValue = null;
        try {
            String str =  RedisCli.getFromMap(REDIS_ORG_TABLE_SELECTOR_KEY + orgId, param);
            if(str!=null) {
                selectorValue = new StringBuilder(str);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return selectorValue;
    }

    /**
     * This method is used to set ES selector values to Redis
     * @param orgId
     * @param esTableSelectorKey
     * @param esTableSelectorValue
     */
    public static synchronized void pushESSelectorValue(Long orgId, String esTableSelectorKey, String esTableSelectorValue) throws Exception
    {
        try {

            // Any exception is printed and swallowed, so callers see no failure even though the
            // signature declares Exception; the method is synchronized on the ESUtils class, so
            // pushes from this process run one at a time.
            RedisCli.putToMap(REDIS_ORG_TABLE_SELECTOR_KEY+orgId, esTableSelectorKey, esTableSelectorValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void clearESSelectorValue(Long orgId) throws Exception
    {
        try {
            RedisCli.deleteAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method is used to construct ES selector value
     * @param esQuery
     * @param orgId
     * @param filterCriteria
     * @param isTaskQuery
     * @param inputValues
     * @return String
     * @throws Exception
     */
    public static String getESSelectValueFromDB(ESQuery esQuery,Long orgId, String filterCriteria, String searchCriteria, boolean isTaskQuery,Map<String, String> inputValues) throws Exception
    {
        String tableESSelectorVal = null;
        // With no selector column configured there is nothing to substitute for
        // ${TABLE_ES_SELECTOR}, so callers get null and getESCriteria leaves that placeholder
        // alone.
        if(esQuery.getTableESSelector() == null) {
            return tableESSelectorVal;
        }

        // An ES-backed table query is "KEY=VALUE;..." text rather than SQL; it is run against the
        // index and the selector column's values come back as one string, so the Redis cache and
        // the database are bypassed entirely.
        if(esQuery.isESTableQuery()) {
            // The request's search criteria is passed on so that getESTableQuery can fill
            // ${ES_SEARCH_CRITERIA} in the parsed CRITERIA value.
            ESQuery es = getESTableQuery(esQuery.getTableQuery(), esQuery.getTableESSelector(), searchCriteria);
            ColumnConfiguration fieldVals = new ColumnConfiguration(es.getTableESSelector(), es.getTableESSelector(), true, null);
            return (String) ESQueryAPI.getESAllResults(orgId, es.getIndexName(), es.isAggregate(), es.getIndexCriteria(), new ArrayList<ColumnConfiguration>()
            {
                {add(fieldVals);}
            }, "EXTERNAL_DOMAIN_NAME", false, es.getTableESSelector());
        }

        // Task queries never read or write the Redis cache. All other queries may reuse it, but
        // only when the list is unnarrowed.
        if(!isTaskQuery) {
            StringBuilder tableESSelectorValBuilder = getESSelectorValues(orgId,esQuery.getTableESSelector());
            // The cached list is reused only if there is no filter, no search and the table query
            // does not read FROM NDRCODES. In any other case the list depends on the request or on
            // that table, so it is rebuilt from the database.
            if(tableESSelectorValBuilder != null && (filterCriteria == null || filterCriteria.trim().equalsIgnoreCase("") )&& searchCriteria == null && !esQuery.getTableQuery().contains("FROM NDRCODES")) {
                return tableESSelectorValBuilder.toString();
            }
            tableESSelectorValBuilder = new StringBuilder();
        }

        // Fills ${orgId}, ${TABLE_ES_SELECTOR}, ${FILTER} and ${SCRITERIA} in the stored SQL; the
        // filter placeholder is left unchanged because no filter column is passed here.
        String dbQuery = getTableQuery(esQuery.getTableQuery(),esQuery.getTableESSelector(),orgId,filterCriteria,searchCriteria,null);
        StringBuilder tableESSelectorValBuilder = executeQueryAndConstructSelectorField(dbQuery, esQuery.getTableESSelector(),inputValues);

        // The cache write uses the same "no filter and no search" test as the read above, so a
        // narrowed list never overwrites the full one for the organisation.
        if(!isTaskQuery && (filterCriteria == null||filterCriteria.trim().equalsIgnoreCase(""))&& searchCriteria == null) {
            pushESSelectorValue(orgId,esQuery.getTableESSelector(),tableESSelectorValBuilder.toString());
        }
        return tableESSelectorValBuilder.toString();
    }


    /**
     * Works like getESSelectValueFromDB, but for the filter column and its DB filter query. It
     * ignores search criteria and has no task-query or ES-table path, so any call with an empty
     * filter reads from and writes to the cache.
     */
    public static String getESFilterValueFromDB(ESQuery esQuery,Long orgId, String filterCriteria, Map<String, String> inputValues) throws Exception
    {
        String tableESFilterVal = null;
        if(esQuery.getTableESFilter() == null) {
            return tableESFilterVal;
        }

        // A blank or whitespace-only filter counts as no filter, so the cached full list for this
        // filter column can be returned as is.
        if(filterCriteria == null || filterCriteria.trim().equalsIgnoreCase("")) {
            StringBuilder tableFilterValBuilder = getESSelectorValues(orgId,esQuery.getTableESFilter());
            if(tableFilterValBuilder != null)
            {
                return tableFilterValBuilder.toString();
            }
        }

        // The selector argument is null, so ${TABLE_ES_SELECTOR} stays in the query; search is
        // null, so ${SCRITERIA} becomes 1=1.
        String dbQuery = getTableQuery(esQuery.getDbFilterQuery(),null,orgId,filterCriteria,null,esQuery.getTableESFilter());
        StringBuilder tableESFilterBuilder = executeQueryAndConstructSelectorField(dbQuery, esQuery.getTableESFilter(),inputValues);

        // Only the full, unfiltered list is cached, matching the read condition above.
        if(filterCriteria == null || filterCriteria.trim().equalsIgnoreCase("")) {
            pushESSelectorValue(orgId,esQuery.getTableESFilter(),tableESFilterBuilder.toString());
        }
        return tableESFilterBuilder.toString();
    }

    /**
     * This method is used to execute query and construct esselector field

     * @param query
     * @param selectorField
     * @return StringBuilder
     * @throws Exception
     */
    public static StringBuilder executeQueryAndConstructSelectorField(String query, String selectorField, Map<String, String> inputValues) throws Exception
    {
        RelationalAPI relAPI = null;
        Connection conn = null;
        DataSet ds = null;
        PreparedStatement st = null;
        StringBuilder esSelectorValBuilder = new StringBuilder();
        String tableESSelectorVal;
        // DISTINGUISHED_NAME values contain commas themselves, so they are joined with ",,"
        // instead. getCriteria splits an IN list on ",," whenever that pair appears, which keeps
        // each value whole.
        String splChar = ",";
        if(selectorField.equalsIgnoreCase("DISTINGUISHED_NAME")){
        	splChar =",,";
        }

        try {
            String dbType = PersistenceInitializer.getConfigurationValue("DBName");
            // On MS SQL Server boolean literals are written as 0 and 1, so "=false" and "=true" in
            // the stored query are rewritten before it runs.
            if(dbType.equals("mssql")){
                query = query.replaceAll("=false","=0");
                query = query.replaceAll("=true","=1");
            }
            relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            // This writes an empty "{}" parameter table into the caller's map when there is none,
            // so the JSON parsing below always has input; the caller sees this added entry
            // afterwards.
            if(!inputValues.containsKey("parameterizedTable")) {
                inputValues.put("parameterizedTable", (new JSONObject()).toString());
            }
            // Query macros found by QueryUtil are resolved from the "parameterizedTable" JSON in
            // inputValues. The macro list is taken from the query text before the replacement that
            // follows it.
            JSONObject macros = new JSONObject(inputValues.get("parameterizedTable"));
            ArrayList macroslist= QueryUtil.extractQueryMacros(query);
            query=QueryUtil.replaceQueryMacros(query,new JSONObject(inputValues.get("parameterizedTable")));
            st = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            QueryUtil.getPreparedStatement(st,macros,macroslist);
            query = QueryUtil.getMssqlStatement(query, macros,macroslist);
            // The rows are read through RelationalAPI.executeQuery on the rewritten query text and
            // the same connection.
            ds = relAPI.executeQuery(query, conn);
            while(ds != null && ds.next())
            {
                // Rows whose selector value is null are skipped, so they add neither a value nor a
                // separator.
                if(ds.getAsString(selectorField) != null){
                    tableESSelectorVal = ds.getAsString(selectorField);

                    // The first value opens the list with "("; every later value is preceded by
                    // the separator, which yields "(a,b" before the closing step below.
                    if(esSelectorValBuilder.length() > 0)
                        esSelectorValBuilder.append(splChar).append(tableESSelectorVal);
                    else
                        esSelectorValBuilder = new StringBuilder("(".concat(tableESSelectorVal));
                }
            }
            // The trailing separator is added before ")" on every call. String.split drops
            // trailing empty strings, so getCriteria still turns "(a,b,)" into just a and b.
            esSelectorValBuilder.append(splChar).append(")");
        }catch (Exception ex) {
            // Failures are rethrown unchanged; the finally block still runs and closes the
            // statement, the connection and the data set in that order, skipping any that were
            // never opened or are already closed.
            throw ex;
        }finally{
            if(st != null){
                st.close();
            }
            if(conn != null && !conn.isClosed()){
                conn.close();
            }
            if(ds != null && !ds.isClosed()){
                ds.close();
            }
        }

        return esSelectorValBuilder;
    }

    /**
     * This method is used to get modified table query .
     * @param tableQuery
     * @param tableESSelector
     * @param reportParams
     * @return String
     * @throws Exception
     */
    public static String getTableQuery(String tableQuery, String tableESSelector, ReportParams reportParams, String tableESFilter) throws Exception
    {
        // Convenience overload that takes the organisation id, filter and search criteria from the
        // report parameters.
        return getTableQuery(tableQuery, tableESSelector, Long.valueOf(reportParams.getOrgId()), reportParams.getFilterCriteria(), reportParams.getSearchCriteria(), tableESFilter);
    }

    /**
     * This method is used to get modified table query.We update orgid,filter criteria and serach criteria for all table query
     * If tableESSelector is not null ,replace table_es_selector field in query
     * @param tableQuery
     * @param tableESSelector
     * @param orgId
     * @param filterCriteria
     * @param searchCriteria
     * @return String
     * @throws Exception
     */
    public static String getTableQuery(String tableQuery, String tableESSelector, Long orgId, String filterCriteria, String searchCriteria, String tableESFilter) throws Exception
    {   //Update tableQuery with actual orgId,filterCriteria.
        // Each placeholder is replaced only when its input is non-null. A null orgId, selector or
        // filter column leaves the literal placeholder in the SQL.
        if(orgId != null){
            tableQuery = tableQuery.replace("${orgId}",orgId+"");
        }
        if(tableESSelector != null){
            tableQuery = tableQuery.replace("${TABLE_ES_SELECTOR}",tableESSelector);
        }
        if(tableESFilter != null){
            tableQuery = tableQuery.replace("${TABLE_ES_FILTER}",tableESFilter);
        }

        if(filterCriteria != null && filterCriteria.length() > 0){
            // Filters on a qualified NDR_CODE column lose everything up to the first dot and are
            // renamed to NDR_CODE_ID. For example, "N.NDR_CODE IN (5)" becomes "NDR_CODE_ID IN
            // (5)".
            if(filterCriteria.contains(".NDR_CODE")) {
                filterCriteria = filterCriteria.substring(filterCriteria.indexOf(".") + 1);
                filterCriteria = filterCriteria.replaceAll("NDR_CODE", "NDR_CODE_ID");
            }
            if(filterCriteria.contains("CustomRecpTraf."))
                filterCriteria = filterCriteria.replaceAll("CustomRecpTraf.","");
            // A filter that is non-empty (its length is checked, not trimmed content) replaces
            // ${FILTER} literally, while an empty or null filter becomes the always-true "1=1".
            tableQuery = tableQuery.replace("${FILTER}",filterCriteria);
        }
        else{
            tableQuery = tableQuery.replace("${FILTER}", "1=1");
        }
        // Only null search criteria becomes "1=1"; an empty string is substituted as it is.
        if(searchCriteria != null){
            tableQuery = tableQuery.replace("${SCRITERIA}",searchCriteria);
        }
        else{
            tableQuery = tableQuery.replace("${SCRITERIA}", "1=1");
        }
        return tableQuery;
    }

    /**
     * This method is used to get ESQuery from input query
     * @param esTableQuery
     * @param esTableSelector
     * @param esSearchCrit
     * @return ESQuery
     */
    public static ESQuery getESTableQuery(String esTableQuery,String esTableSelector, String esSearchCrit)
    {
        ESQuery esQuery = null;
        if(esTableQuery != null)
        {
            esQuery = new ESQuery();
            esQuery.setTableESSelector(esTableSelector);
            // Each pair is split on "=" and only the text between the first and second "=" is kept
            // as the value. Values therefore must not contain "=", and every pair must contain at
            // least one, or indexing [1] throws.
            String[] arr = esTableQuery.split(";");
            JSONObject values = new JSONObject();

            for(int position = 0; position < arr.length; position++){
                String[] keyValuesArr = arr[position].split("=");
                values.put(keyValuesArr[0], keyValuesArr[1]);
            }

            // Keys other than INDEX_NAME and CRITERIA are parsed but not used.
            if(values.has("INDEX_NAME") && values.get("INDEX_NAME") != null)
            {
                esQuery.setIndexName(values.get("INDEX_NAME").toString());
            }
			if(values.has("CRITERIA") && values.get("CRITERIA") != null)
			{
				String criteria = values.getString("CRITERIA");
                // A null search removes the ${ES_SEARCH_CRITERIA} placeholder entirely rather than
                // replacing it with an always-true term.
                if(esSearchCrit == null){
                    criteria= criteria.replace("${ES_SEARCH_CRITERIA}","");
                }else{
                    criteria= criteria.replace("${ES_SEARCH_CRITERIA}",esSearchCrit);
                }
				esQuery.setIndexCriteria(criteria);
			}
        }
        return esQuery;
    }

    /**
     * This method is used to build the business hours or non business hours script criteria
     * @param businessHoursSettings
     * @param type
     * @param timeZone
     * @return String
     */
    public static String getESBusinessHours(JSONObject businessHoursSettings,String type,String timeZone)
    {
        if(type.equalsIgnoreCase("businessHours"))
        {
            // FROM_TIME and TO_TIME are both inclusive hours. With FROM_TIME 9 and TO_TIME 17,
            // hours 9 through 17 match.
            String esBusinessHours = "SCRIPT:Instant.ofEpochMilli(doc['DATE'].date.millis).atZone(ZoneId.of('"+timeZone+"')).hour >= "+businessHoursSettings.get("FROM_TIME")+" && Instant.ofEpochMilli(doc['DATE'].date.millis).atZone(ZoneId.of('"+timeZone+"')).hour <="+businessHoursSettings.get("TO_TIME") ;

            // DAYS holds day numbers understood by getDayOfWeek. For example, [2,3] yields
            // "(...getDayOfWeek() == DayOfWeek.MONDAY || ...getDayOfWeek() == DayOfWeek.TUESDAY".
            JSONArray array = businessHoursSettings.getJSONArray("DAYS");
            String esBusinessDays = null;
            for(int position=0; position<array.length(); position++)
            {
                if(esBusinessDays != null)
                    esBusinessDays = esBusinessDays + " || Instant.ofEpochMilli(doc['DATE'].date.millis).atZone(ZoneId.of('"+timeZone+"')).getDayOfWeek() == " + getDayOfWeek(Integer.parseInt(array.get(position).toString()));
                else
                    esBusinessDays = "(Instant.ofEpochMilli(doc['DATE'].date.millis).atZone(ZoneId.of('"+timeZone+"')).getDayOfWeek() == " + getDayOfWeek(Integer.parseInt(array.get(position).toString()));
            }
            // Joins "hour in range && (day is one of DAYS)"; the closing parenthesis for the day
            // group is added here rather than inside the loop.
            String esCriteriaString = esBusinessHours + " && " + esBusinessDays+")";
            return esCriteriaString;
        }
        else if(type.equalsIgnoreCase("nonbusinessHours"))
        {
            // This is the complement of the business-hours test: hour < FROM_TIME or hour >
            // TO_TIME. With 9 and 17, hours 0 to 8 and 18 to 23 match.
            String esNonBusinessHours = "Instant.ofEpochMilli(doc['DATE'].date.millis).atZone(ZoneId.of('"+timeZone+"')).hour < "+businessHoursSettings.get("FROM_TIME")+" || Instant.ofEpochMilli(doc['DATE'].date.millis).atZone(ZoneId.of('"+timeZone+"')).hour >"+businessHoursSettings.get("TO_TIME") ;
            JSONArray array = businessHoursSettings.getJSONArray("DAYS");
            String esBusinessDays = null;
            for(int position=0; position<array.length(); position++){
                if(esBusinessDays != null)
                    esBusinessDays = esBusinessDays + " && Instant.ofEpochMilli(doc['DATE'].date.millis).atZone(ZoneId.of('"+timeZone+"')).getDayOfWeek() != " + getDayOfWeek(Integer.parseInt(array.get(position).toString()));
                else
                    esBusinessDays = "SCRIPT:(Instant.ofEpochMilli(doc['DATE'].date.millis).atZone(ZoneId.of('"+timeZone+"')).getDayOfWeek() != " + getDayOfWeek(Integer.parseInt(array.get(position).toString()));
            }
            // Result has the form "SCRIPT:(not any business day) || (outside business hours)". A
            // record matches if it is on a non-listed day or outside the hour range.
            String esCriteriaString = esBusinessDays + ")" + " || (" + esNonBusinessHours+")";
            return esCriteriaString;
        }
        return "1=1";
    }

    /**
     * This method is used to get ESCriteria.If esCriteria is not null,We update Es selector field in index criteria
     * @param esQuery
     * @param tableESSelectorVal
     * @param reportParams
     * @return Criteria
     */
    public static Criteria getESCriteria(ESQuery esQuery,String tableESSelectorVal,ReportParams reportParams ,String tableESFilterVal){
        String esCriteria = esQuery.getIndexCriteria();
		// Format in which FROM and TO input values arrive; they are converted to ISO
		// "yyyy-MM-dd'T'HH:mm:ss" before substitution.
		String dateFormat="yyyy-MM-dd HH:mm:ss.S";
        Long CVID = reportParams.getCurrentCvId();
        Map<String, String> inputValues = ReportParamsUtil.getRetrivedInputValues(reportParams.getInputValues());
        if(esCriteria != null){
            String esSearchCriteria = reportParams.getEsSearchCriteria();
            if(esSearchCriteria != null){
                // SQL-style " AND " is rewritten to the ";AND;" token form that
                // infixToPostfixCriteria splits on. For example, "A=1 AND B=2" becomes
                // "A=1;AND;B=2".
                esSearchCriteria = esSearchCriteria.replaceAll(" AND ",";AND;");
            }
            // An empty selector list becomes "()", so an IN term parses with an empty value list.
            // A null list leaves ${TABLE_ES_SELECTOR} in place.
            if(tableESSelectorVal != null){
                if(tableESSelectorVal.length() > 0){
                    esCriteria = esCriteria.replace("${TABLE_ES_SELECTOR}",tableESSelectorVal);
                }
                else{
                    esCriteria = esCriteria.replace("${TABLE_ES_SELECTOR}","()");
                }
            }
            if(tableESFilterVal != null){
                if(tableESFilterVal.length() > 0){
                    esCriteria = esCriteria.replace("${TABLE_ES_FILTER}",tableESFilterVal);
                }
                else{
                    esCriteria = esCriteria.replace("${TABLE_ES_FILTER}","()");
                }
            }

            if(esCriteria.contains("${ORG_ID}")){
                esCriteria= esCriteria.replace("${ORG_ID}",reportParams.getOrgId()+"");
            }
            // There are three cases. A placeholder with a search is filled; a placeholder without
            // a search is removed together with its ";AND;" joiner; a search with no placeholder
            // is appended with ";AND;".
            if(esCriteria.contains("${ES_SEARCH_CRITERIA}") && esSearchCriteria != null){
                esCriteria= esCriteria.replace("${ES_SEARCH_CRITERIA}",esSearchCriteria);
            }
            else if(esCriteria.contains("${ES_SEARCH_CRITERIA}")){
                esCriteria = esCriteria.replace(";AND;${ES_SEARCH_CRITERIA}","");
            }
            else if(esSearchCriteria != null){
                esCriteria = esCriteria + ";AND;" + esSearchCriteria;
            }

            String esFilter = reportParams.getFilterCriteria();

            // "1=1" is treated like no filter. In that case the placeholder and its leading
            // ";AND;" are removed, and a ${ES_FILTER} without that joiner stays in the text.
            if(esFilter != null && esFilter.length() > 0 && !esFilter.equalsIgnoreCase("1=1")){
                // Both joiners become tokens so that mixed AND/OR filters are parsed by precedence
                // in infixToPostfixCriteria, where AND binds tighter than OR.
                esFilter = esFilter.replaceAll(" AND ",";AND;");
                esFilter = esFilter.replaceAll(" OR ",";OR;");

                // The same macro handling as executeQueryAndConstructSelectorField is used,
                // applied to the filter text. It also adds an empty "parameterizedTable" entry to
                // the map when none is present.
                if(!inputValues.containsKey("parameterizedTable")) {
                    inputValues.put("parameterizedTable", (new JSONObject()).toString());
                }
                JSONObject macros = new JSONObject(inputValues.get("parameterizedTable"));
                ArrayList macroslist= QueryUtil.extractQueryMacros(esFilter);
                esFilter=QueryUtil.replaceQueryMacros(esFilter,new JSONObject(inputValues.get("parameterizedTable")));
                esFilter= QueryUtil.getMssqlStatement(esFilter, macros,macroslist);

                esCriteria = esCriteria.replace("${ES_FILTER}",esFilter);
            }
            else{
                esCriteria = esCriteria.replace(";AND;${ES_FILTER}","");
            }


			// Only placeholders present in the criteria are looked up in inputValues; each of FROM
			// and TO is converted separately from the dateFormat above.
			if(esCriteria.contains("${FROM}")) {
				String fromDate = inputValues.get("FROM");
				fromDate = TimeUtil.changeDateTimeFormat(fromDate, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
				esCriteria = esCriteria.replace("${FROM}", fromDate);
			}

			if(esCriteria.contains("${TO}")) {
				String fromDate = inputValues.get("TO");
				fromDate = TimeUtil.changeDateTimeFormat(fromDate, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
				esCriteria = esCriteria.replace("${TO}", fromDate);
			}


            if(esCriteria.contains("${trafficDomain}")) {
                String trafficDomain = inputValues.get("trafficDomain");
                // Absent or "1=1" traffic domain becomes "INTERNAL IN (0,1)", which keeps both
                // internal values. A given value is upper-cased before substitution.
                if(trafficDomain != null && !trafficDomain.equalsIgnoreCase("1=1")) {
                    esCriteria = esCriteria.replace("${trafficDomain}",trafficDomain.toUpperCase());
                }
                else{
                    esCriteria =  esCriteria.replace("${trafficDomain}","INTERNAL IN (0,1)");
                }
            }

            if(esCriteria.contains("${businessHoursCri}")){
                String businessHour = inputValues.get("businessHoursCri");
                // When no business-hours criterion is given, the placeholder is removed together
                // with its leading ";AND;" joiner, leaving the rest of the criteria unchanged.
                if( businessHour!=null && !businessHour.equalsIgnoreCase("1=1")){
                    esCriteria = esCriteria.replace("${businessHoursCri}",businessHour);
                }else{
                    esCriteria = esCriteria.replace(";AND;${businessHoursCri}","");
                }
            }

            if(esCriteria.contains("${inputRecipientStatus}")){
                String recipientStatus = inputValues.get("inputRecipientStatus");
                // Single quotes are stripped from the status value before substitution; a missing
                // or "1=1" value removes the term with its ";AND;".
                if(recipientStatus == null || recipientStatus.equalsIgnoreCase("1=1")){
                    esCriteria = esCriteria.replace(";AND;${inputRecipientStatus}","");
                }else{
                    esCriteria = esCriteria.replace("${inputRecipientStatus}",recipientStatus.replaceAll("'",""));
                }
            }

            // Mailbox selection is resolved in priority order: mailboxId, then receiverObjectId,
            // then receiverObjectName. A value of "-1" counts as not selected.
            if(esCriteria.contains("${mailboxId}") || esCriteria.contains("${receiverObjectId}")){
                if(inputValues.get("mailboxId")!=null && inputValues.get("mailboxId").toString().startsWith("All")) {
                    // For "All Mailboxes Selected" the cached MAILBOX_EMAIL list in Redis is
                    // preferred. Only when it is absent is the list fetched through ObjectUtil,
                    // and only ${mailboxId} is filled in this branch.
                    if (inputValues.get("mailboxId").toString().equalsIgnoreCase("All Mailboxes Selected")) {
                        StringBuilder value = ESUtils.getESSelectorValues(reportParams.getOrgId(), "MAILBOX_EMAIL");
                        if (value != null) {
                            esCriteria = esCriteria.replace("${mailboxId}", value.toString());
                        } else {
                            esCriteria = esCriteria.replace("${mailboxId}",
                                    ObjectUtil.getMailboxMailIds(Long.valueOf(Long.parseLong(inputValues.get("orgId"))), inputValues.get("mailboxId").toString(), null, true, CVID));
                        }
                    }else{
                        esCriteria = esCriteria.replace("${mailboxId}",
                                ObjectUtil.getMailboxMailIds(Long.valueOf(Long.parseLong(inputValues.get("orgId"))), inputValues.get("mailboxId").toString(), null, true, CVID));
                    }
                }
                else if(inputValues.get("mailboxId")!=null && !inputValues.get("mailboxId").equalsIgnoreCase("-1")) {
                    // A specific mailbox fills whichever of the two placeholders is present, with
                    // ${mailboxId} checked first.
                    if (esCriteria.contains("${mailboxId}")) {
                        esCriteria = esCriteria.replace("${mailboxId}",
                                ObjectUtil.getMailboxMailIds(Long.valueOf(Long.parseLong(inputValues.get("orgId"))), inputValues.get("mailboxId").toString(), inputValues.get("mailboxId").toString(), true, CVID));
                    } else if(esCriteria.contains("${receiverObjectId}")){
                        esCriteria = esCriteria.replace("${receiverObjectId}",
                                ObjectUtil.getMailboxMailIds(Long.valueOf(Long.parseLong(inputValues.get("orgId"))), inputValues.get("mailboxId").toString(), inputValues.get("mailboxId").toString(), true, CVID));
                    }
                }
                else if(inputValues.get("receiverObjectId")!=null && !inputValues.get("receiverObjectId").equalsIgnoreCase("-1")){
                    if(esCriteria.contains("${mailboxId}")){
                        esCriteria = esCriteria.replace("${mailboxId}",
                                ObjectUtil.getMailboxMailIds(Long.valueOf(Long.parseLong(inputValues.get("orgId"))),inputValues.get("receiverObjectId").toString(),inputValues.get("receiverObjectId").toString(),true,CVID));
                    }else if(esCriteria.contains("${receiverObjectId}")){
                        esCriteria = esCriteria.replace("${receiverObjectId}",
                                ObjectUtil.getMailboxMailIds(Long.valueOf(Long.parseLong(inputValues.get("orgId"))),inputValues.get("receiverObjectId").toString(),inputValues.get("receiverObjectId").toString(),true,CVID));
                    }
                }
                else if(inputValues.get("receiverObjectName")!=null ){
                    esCriteria = esCriteria.replace("${receiverObjectId}",inputValues.get("receiverObjectName"));
                }
            }

            if(esCriteria.contains("${senderObjectId}")) {
                // A usable sender id is resolved to mail ids through ObjectUtil; otherwise the
                // sender name, when present, is substituted as plain text.
                if(inputValues.get("senderObjectId")!=null && !inputValues.get("senderObjectId").equalsIgnoreCase("-1") ){
                    esCriteria = esCriteria.replace("${senderObjectId}",
                            ObjectUtil.getMailboxMailIds(Long.valueOf(Long.parseLong(inputValues.get("orgId"))),inputValues.get("senderObjectId").toString(),inputValues.get("senderObjectId").toString(),true,CVID));
                }
                else if(inputValues.get("senderObjectName")!=null ){
                    esCriteria = esCriteria.replace("${senderObjectId}",inputValues.get("senderObjectName"));
                }
            }

            if(esCriteria.contains("${objectName}")){
                // External user lists substitute the object name directly, while groups resolve
                // objectId to member mail ids. Any other object type leaves ${objectName} in
                // place.
                if( inputValues.get("objectType") != null && inputValues.get("objectType").equalsIgnoreCase("ExternalUserList")){
                    esCriteria = esCriteria.replace("${objectName}", (inputValues.get("objectName")));
                }else if( inputValues.get("objectType") != null && inputValues.get("objectType").equalsIgnoreCase("Group")){
                    esCriteria = esCriteria.replace("${objectName}", ObjectUtil.getGroupMailIds(Long.valueOf(Long.parseLong(inputValues.get("orgId"))),inputValues.get("objectId")));
                }
            }

            if(esCriteria.contains("${externalDomainName}")){
                String externalDomainName = "";
                // Single quotes are doubled in the domain name. An empty domain removes the
                // placeholder unless it appears as "@${externalDomainName}", in which case the
                // text is left unchanged.
                if( inputValues.get("externalDomainName")!=null && inputValues.get("externalDomainName").toString().length()!= 0 ){
                    externalDomainName = inputValues.get("externalDomainName").replace("'", "''");
                    esCriteria = esCriteria.replace("${externalDomainName}", externalDomainName);
                }else if(!esCriteria.contains("@${externalDomainName}")) {
                    esCriteria = esCriteria.replace("${externalDomainName}", externalDomainName);				}
            }

            // Parsing happens only after every substitution, since placeholders and their ";AND;"
            // joiners would otherwise become separate tokens.
            Criteria c = getSelectionCriteria(esCriteria);

            return c;
        }
        return null;
    }

    /**
     * This method is used to get the ESQuery object based on cvId
     * @param cvId
     * @return ESQuery
     */
    public static ESQuery getESQuery(long cvId) throws Exception {
        ESQuery esQuery = new ESQuery();
        Criteria c = new Criteria(Column.getColumn("ESQuery","CV_ID"), Long.valueOf(cvId),QueryConstants.EQUAL);
        DataObject dao = CommonUtil.getCachedPersistence().get("ESQuery", c);
        if(!dao.isEmpty()){
            Row row = dao.getFirstRow("ESQuery");
            esQuery.setEsQueryId(Long.parseLong(row.get("ES_QUERY_ID").toString()));
            esQuery.setCvId(cvId);
            esQuery.setIndexName(row.get("INDEX_NAME").toString());
            // The table query passes through CommonUtil.updateQueryForDeletedMailbox before being
            // stored on the ESQuery; a null TABLE_QUERY is passed on as null.
            esQuery.setTableQuery(CommonUtil.updateQueryForDeletedMailbox(cvId,(row.get("TABLE_QUERY")!=null?row.get("TABLE_QUERY").toString():null),false));
            esQuery.setESTableQuery((Boolean) row.get("IS_ES_TABLE_QUERY"));
            esQuery.setAggregate((Boolean) row.get("IS_AGGREGATE_INDEX"));
            esQuery.setIndexAggregationOrder((row.get("INDEX_AGGREGATE_ORDER") != null ? row.get("INDEX_AGGREGATE_ORDER").toString() : null));
            esQuery.setTableESSelector((row.get("TABLE_ES_SELECTOR") != null ? row.get("TABLE_ES_SELECTOR").toString() : null));
            esQuery.setIndexCriteria((row.get("INDEX_CRITERIA") != null ? row.get("INDEX_CRITERIA").toString() : null));
            esQuery.setDbFilterQuery((row.get("DB_FILTER_QUERY") != null ? row.get("DB_FILTER_QUERY").toString(): null));
            esQuery.setTableESFilter((row.get("TABLE_ES_FILTER") != null ? row.get("TABLE_ES_FILTER").toString(): null));
            esQuery.setMultiSearch((Boolean) row.get("IS_MULTI_SEARCH"));
        }
        return esQuery;
    }

    /**
     * Builds the aggregation from the column's name, alias and ES script with the default flags:
     * not a pipeline aggregation, and the name trimmed to its inner column.
     */
    public static ESAggregation createAggregationDetailsFromColumnConfig(ColumnConfiguration cc) throws Exception
    {
        return createAggregationDetails(cc.getColumnName(), cc.getColumnAlias(), cc.getEsScript());
    }

    public static ESAggregation createAggregationDetails(String columnName, String columnAlias, String script) throws Exception
    {
        return createAggregationDetails(columnName, columnAlias, script, false,true);
    }

    /**
     * Parses "OP(column)" names. For example, "SUM(BYTES)" with trimColumnName gives operator SUM
     * on field "BYTES". Without trimming, the full "SUM(BYTES)" is kept as the field name, and
     * names without both parentheses return null.
     */
    public static ESAggregation createAggregationDetails(String columnName, String columnAlias, String script, boolean isPipelineAggreation, boolean trimColumnName) throws Exception
    {
        try {
            Script s = null;
            // A blank script is treated as no script, so the aggregation runs on the field alone.
            if(script != null && !script.trim().equalsIgnoreCase("")){
                s = new Script(script);
            }
            if(columnName.contains("(") && columnName.contains(")")) {
                if(trimColumnName){
                    int closeParanthesisIndex = columnName.indexOf(")");
                    int openParanthesisIndex = columnName.indexOf("(");
                    String agg = columnName.substring(0, openParanthesisIndex);
                    String column = columnName.substring(openParanthesisIndex + 1, closeParanthesisIndex);

                    // The operator is taken from the text before "(" exactly as written; in
                    // non-pipeline mode a leading space or unknown name gives a null operator.
                    ESConstants.Operator operator = getAggregator(agg, isPipelineAggreation);
                    return createESAggregationDetails(operator, column.trim(), columnAlias.trim(), s,null,null,null,null);
                }else{
                    int openParanthesisIndex = columnName.indexOf("(");
                    String agg = columnName.substring(0, openParanthesisIndex);
                    ESConstants.Operator operator = getAggregator(agg, isPipelineAggreation);
                    return createESAggregationDetails(operator, columnName.trim(), columnAlias.trim(), s,null,null,null,null);
                }

            }
            else {
                return null;
            }
        }
        catch(Exception ex) {
            throw ex;
        }
    }


    /**
     * Same as the four-argument form with no sort column, so every source is sorted ascending in
     * spec order.
     */
    public static List<ESAggregation> createCompositeAggregationList(String order, String timeZone){
        return createCompositeAggregationList(order,timeZone, null, null);
    }

    /**
     * Builds composite aggregation sources from "column,OP[,interval[,format]]" entries. For
     * example, "SENDER,TERMS;DATE,DATE_HISTOGRAM,DAY,yyyy-MM-dd" gives a terms source and a daily
     * histogram formatted as yyyy-MM-dd.
     */
    public static List<ESAggregation> createCompositeAggregationList(String order, String timeZone, String sortColumn, SortOrder sortOrder){
        String[] aggOrders = order.split(";");
        List<ESAggregation> compositeAggregationDetailsList = new ArrayList<ESAggregation>();
        for(int position = 0; position < aggOrders.length; position++){
            String[] aggregationDetails = aggOrders[position].split(",");
            String columnName = aggregationDetails[0];
            String agg = aggregationDetails[1];
            ESAggregation childESAgg = null;
            ESConstants.Operator op = getAggregator(agg);

            if(op == ESConstants.Operator.DATE_HISTOGRAM) {
                DateHistogramInterval dateHistogramInterval;
                // Interval names map to DAY, 30 minutes for HALF_HOUR and 1 minute for MINUTE; any
                // other third value falls back to one hour. Histogram entries must have a third
                // field, or indexing [2] throws.
                if(aggregationDetails[2].equalsIgnoreCase("DAY")) {
                    dateHistogramInterval = DateHistogramInterval.DAY;
                } else if(aggregationDetails[2].equalsIgnoreCase("HALF_HOUR")) {
                    dateHistogramInterval = DateHistogramInterval.minutes(30);
                } else if(aggregationDetails[2].equalsIgnoreCase("MINUTE")) {
                    dateHistogramInterval = DateHistogramInterval.minutes(1);
                } else {
                    dateHistogramInterval = DateHistogramInterval.HOUR;
                }
                String dateFormat = null;
                if(aggregationDetails.length ==4){
                    dateFormat = aggregationDetails[3];
                }
                childESAgg = createESAggregationDetails(op, columnName, columnName, null, null, null,dateFormat, timeZone);
                childESAgg.setDateHistogramInterval(dateHistogramInterval);
            } else {
                childESAgg = createESAggregationDetails(op, columnName, columnName, null, null, null,null, null);
            }
            // The sort column is moved to the front with the requested order, and the rest keep
            // spec order ascending. With sortColumn DATE and DESC the example above yields [DATE
            // desc, SENDER asc]. A null sortColumn matches nothing.
            if(columnName.equalsIgnoreCase(sortColumn)){
                childESAgg.setSortOrder(sortOrder);
                compositeAggregationDetailsList.add(0, childESAgg);
            } else {
                childESAgg.setSortOrder(SortOrder.ASC);
                compositeAggregationDetailsList.add(childESAgg);
            }
        }
        return compositeAggregationDetailsList;
    }

    /**
     * Turns an index aggregation order into a nested aggregation list. The first entry becomes the
     * parent bucket, and the second entry becomes its child, with aggregationDetailsList as the
     * child's sub-aggregations. A single entry becomes a one-level list; any other count returns
     * null.
     */
    public static List<ESAggregation> createAggregationDetailsFromIndexAggregationOrder(String order, String pipelineAggregationQuery, List<ESAggregation> aggregationDetailsList,String timeZone) throws Exception {
        String[] aggOrders = order.split(";");
        if(aggOrders.length >= 2){
            // With three entries the first is dropped by shifting the other two down, so entries 2
            // and 3 become parent and child. Entries beyond the third are ignored.
            if(aggOrders.length == 3) {
                aggOrders[0] = aggOrders[1];
                aggOrders[1] = aggOrders[2];
            }
            String[] aggregationDetails = aggOrders[1].split(",");
            String columnName = aggregationDetails[0];
            String agg = aggregationDetails[1];
            ESConstants.Operator op = getAggregator(agg);
            ESAggregation childESAgg = null;
            if(op == ESConstants.Operator.DATE_HISTOGRAM){
                // Interval names become minutes, e.g. DAY 1440, HOUR 60, HALF_HOUR 30, MINUTE 1.
                // Any other third field must already be a number, or parseLong throws.
                if(aggregationDetails[2].equalsIgnoreCase("DAY")){
                    aggregationDetails[2] = "1440";
                }else if(aggregationDetails[2].equalsIgnoreCase("HOUR")){
                    aggregationDetails[2] = "60";
                }else if(aggregationDetails[2].equalsIgnoreCase("HALF_HOUR")){
                    aggregationDetails[2] = "30";
                }else if(aggregationDetails[2].equalsIgnoreCase("MINUTE")){
                    aggregationDetails[2] = "1";
                }
                childESAgg = createESAggregationDetails(op, columnName, columnName, null, aggregationDetailsList,Long.parseLong(aggregationDetails[2]),null,timeZone);
            }else{
                childESAgg = createESAggregationDetails(op, columnName, columnName, null, aggregationDetailsList,null,null,null);
            }
            List<ESAggregation> childESAggList = new ArrayList<ESAggregation>();

            childESAggList.add(childESAgg);
            // Pipeline aggregations for the child are built with trimmed paths and prefixed by the
            // child column. For example, "SUM(BYTES),TOTAL" under DATE gives a SUM_BUCKET named
            // TOTAL on "DATE>BYTES".
            childESAggList.addAll(getPipelineAggregationDetails(columnName, pipelineAggregationQuery, true));

            aggregationDetails = aggOrders[0].split(",");
            columnName = aggregationDetails[0];
            agg = aggregationDetails[1];
            op = getAggregator(agg);
            List<ESAggregation> parentESAggList = new ArrayList<ESAggregation>();
            ESAggregation parentESAgg = createESAggregationDetails(op, columnName, columnName, null, childESAggList,null,null,null);
            // The parent bucket size is set to 1000000 here. Its own pipeline aggregations are
            // built with untrimmed paths, so their field is the parent column, then ">", then the
            // full "OP(column)" text.
            parentESAgg.setPipelineSize(1000000);
            parentESAggList.add(parentESAgg);
            parentESAggList.addAll(getPipelineAggregationDetails(columnName, pipelineAggregationQuery, false));
            return parentESAggList;
        } else if(aggOrders.length == 1){
            String[] aggregationDetails = aggOrders[0].split(",");
            String columnName = aggregationDetails[0];
            String agg = aggregationDetails[1];
            ESConstants.Operator op = getAggregator(agg);
            ESAggregation childESAgg = null;
            if(op == ESConstants.Operator.DATE_HISTOGRAM){
                // In the single-entry form the interval is parsed directly, so the third field
                // must be numeric minutes; names such as DAY are not converted here.
                childESAgg = createESAggregationDetails(op, columnName, columnName, null, aggregationDetailsList,Long.parseLong(aggregationDetails[2]),null,timeZone);
                if(timeZone != null){
                    DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
                    childESAgg.setTimeZone(dateTimeZone);
                }
            }else{
                childESAgg = createESAggregationDetails(op, columnName, columnName, null, aggregationDetailsList,null,null,null);
                // Non-histogram single aggregations get the same 1000000 pipeline size as parents
                // in the two-level form.
                childESAgg.setPipelineSize(1000000);
            }
            List<ESAggregation> childESAggList = new ArrayList<ESAggregation>();

            childESAggList.add(childESAgg);
            childESAggList.addAll(getPipelineAggregationDetails(columnName, pipelineAggregationQuery,true));
            return childESAggList;
        }
        return null;
    }

    /**
     * Each ";"-separated entry is "OP(column)[,alias]"; with no alias the whole entry doubles as
     * the name. Entries must contain parentheses, since createAggregationDetails returns null
     * otherwise and the next call on that result would fail.
     */
    private static List<ESAggregation> getPipelineAggregationDetails(String childPath, String pipelineAggregationQuery, boolean trimPath) throws Exception{
        List<ESAggregation> aggregationDetailsList = new ArrayList<ESAggregation>();
        if(pipelineAggregationQuery != null){
            String[] pipelineQueryArr = pipelineAggregationQuery.split(";");
            for(int position = 0; position < pipelineQueryArr.length; position++){
                String[] query = pipelineQueryArr[position].split(",");
                String aliasName = query[0];
                String path = query[0];
                if(query.length > 1){
                    aliasName = query[1];
                }
                ESAggregation aggregationDetails = createAggregationDetails(path, aliasName, null,true, trimPath);
                aggregationDetails.setAggregationFieldName(childPath + ">" + aggregationDetails.getAggregationFieldName());
                aggregationDetails.setPipelineAggregation(true);
                aggregationDetailsList.add(aggregationDetails);

            }
        }
        return aggregationDetailsList;
    }

    /**
     * Non-pipeline lookup, so the operator name must match exactly with no surrounding spaces.
     */
    public static ESConstants.Operator getAggregator(String agg){
        return getAggregator(agg, false);
    }

    /**
     * Pipeline mode trims the name and maps only SUM, AVG, MAX and MIN to their bucket forms, so
     * COUNT or DISTINCT return null there. The normal mode covers eight names, with DISTINCT
     * mapped to CARDINALITY.
     */
    public static ESConstants.Operator getAggregator(String agg, boolean isPiplineAggregator){
        if(isPiplineAggregator) {
            switch (agg.trim()) {
                case "SUM": return ESConstants.Operator.SUM_BUCKET;
                case "AVG": return ESConstants.Operator.AVG_BUCKET;
                case "MAX": return ESConstants.Operator.MAX_BUCKET;
                case "MIN": return ESConstants.Operator.MIN_BUCKET;
                default: return null;
            }
        }else {
            switch (agg) {
                case "SUM":
                    return ESConstants.Operator.SUM;
                case "COUNT":
                    return ESConstants.Operator.COUNT;
                case "AVG":
                    return ESConstants.Operator.AVG;
                case "DISTINCT":
                    return ESConstants.Operator.CARDINALITY;
                case "MAX":
                    return ESConstants.Operator.MAX;
                case "MIN":
                    return ESConstants.Operator.MIN;
                case "TERMS":
                    return ESConstants.Operator.TERMS;
                case "DATE_HISTOGRAM":
                    return ESConstants.Operator.DATE_HISTOGRAM;
                default:
                    return null;
            }
        }
    }

    /**
     * Copies the arguments onto a new ESAggregation. The date interval is set only when one is
     * given; an unknown time zone id makes DateTimeZone.forID throw, which is printed and leaves
     * the zone unset.
     */
    public static ESAggregation createESAggregationDetails(ESConstants.Operator operator, String columnname, String alias, Script script, List<ESAggregation> childAggList, Long dateIntervalTime, String dateFormat, String timeZone){
        ESAggregation aggregationDetails = new ESAggregation();
        aggregationDetails.setOperator(operator);
        aggregationDetails.setAggregationFieldName(columnname);
        aggregationDetails.setAggregationName(alias);
        aggregationDetails.setScript(script);
        aggregationDetails.setSubAggregationDetailsList(childAggList);
        aggregationDetails.setDateFormat(dateFormat);
        if(dateIntervalTime != null){
            aggregationDetails.setDateAggregationInterval(dateIntervalTime);
        }
        if(timeZone != null){
            try{
                DateTimeZone dateTimeZone = DateTimeZone.forID(timeZone);
                aggregationDetails.setTimeZone(dateTimeZone);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return aggregationDetails;
    }
    /**
     * This method is used to get transformed data against input value .If transformer is not null ,
     * invoke transformer apaptor's render cell
     * @param resourceBundle
     * @param cc
     * @param inputValues
     * @param value
     * @return Object
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static Object transformESValues(ResourceBundle resourceBundle, ColumnConfiguration cc,Map<String, String> inputValues,Object value,boolean isForExporting,boolean isLinkNeeded,List<ColumnConfiguration> columnConfigs,Map<String,Object> resultObject) throws ClassNotFoundException, IllegalAccessException, InstantiationException{
        if(cc.getTransformer() != null){
            if(resourceBundle == null)
            {
                resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            }
            Class classToInvoke = Class.forName(cc.getTransformer().trim());
            Transformer transformer = (Transformer)classToInvoke.newInstance();
            Object resultVal = transformer.renderCell(resourceBundle, cc, inputValues, value,isForExporting,isLinkNeeded,columnConfigs,resultObject);
            if(resultVal == null){
                resultVal = value;
            }
            return resultVal;
        }else {
            return value;
        }
    }

    /**
     * Whole-number Doubles become Integers, e.g. 42.0 gives 42, while 42.5 and other types are
     * returned unchanged. NaN is also unchanged, since NaN never equals itself; Double.intValue
     * clamps values outside the int range.
     */
    public static Object parseNonDecimalValueIntoInteger(Object value){

        if( value instanceof Double && Math.ceil(((Double) value).doubleValue()) == Math.floor(((Double) value).doubleValue())){
            return ((Double) value).intValue();
        }
        return value;
    }

    /**
     * This method is used to transform aggregateresult value into json object for ui rendering
     * @param cc
     * @param resultBundle
     * @param isLinkNeeded
     * @return JSONObject
     */
    public static JSONObject getESJsonUIObject(ColumnConfiguration cc,Object resultBundle,boolean isLinkNeeded) throws ClassNotFoundException, IllegalAccessException, InstantiationException{
        JSONObject colObj = new JSONObject();
        try{
            boolean isHtml = cc.isHtml();
            colObj.put("isHTML", isHtml);
            if (resultBundle != null && !resultBundle.toString().equals("")) {
                if (resultBundle instanceof JSONObject) {
                    JSONObject json = (JSONObject) resultBundle;
                    /*
                     * Copy every entry of the json object into the
                     * result as a string
                     */
                    Iterator it = json.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        colObj.put(key, json.optString(key, null));
                    }
                    // JSON results always set isLinkNeeded to true here, whatever the isLinkNeeded
                    // argument is.
                    colObj.put("isLinkNeeded", true);
                } else {
                    colObj.put("value", resultBundle);
                }
            }
            else {
                resultBundle = "-";
                colObj.put("value", resultBundle);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return colObj;
    }

    /**
     * Modifies the given configuration in place and returns it. A name such as "COL:extra" becomes
     * "COL", and a missing alias defaults to the shortened name.
     */
    public static ColumnConfiguration getColumnConfigurationChanges(ColumnConfiguration column) {
        if(column.getColumnName().contains(":")) {
            column.setColumnName(column.getColumnName().split(":")[0]);
        }
        if(column.getColumnAlias() == null){
            column.setColumnAlias(column.getColumnName());
        }
        return column;
    }

    /**
     * This method is used to add, subtract, multiply or divide the result values.
     * @param configuration
     * @param result
     * @param additionalResult
     * @return Result after some operation
     */
    public static Object evaluateAdditionalColumnOperations(ColumnConfiguration configuration, Object result, Object additionalResult) {
        if (additionalResult != null) {
            ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
            ScriptEngine scriptEngine = scriptEngineManager.getEngineByName("JavaScript");
            String operation = configuration.getAdditionalOperation();
            operation = operation.replaceAll("_value", result.toString());
            operation = operation.replaceAll(configuration.getAdditionalColumnAlias(), additionalResult.toString());

            try {
                result = scriptEngine.eval(operation);
            } catch (ScriptException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * This method is used to get criteria object from input string
     * @param criteriaString
     * @return Criteria
     */
    public static Criteria getSelectionCriteria(String criteriaString)
    {
        ArrayList<Criteria> criteriaArrayList = new ArrayList<Criteria>();
        List<String> result = infixToPostfixCriteria(criteriaString);
        for (int pos = 0; pos < result.size(); pos++ )
        {
            if (result.get(pos).equalsIgnoreCase("AND"))
            {
                Criteria criteria1=criteriaArrayList.get(criteriaArrayList.size() - 1);
                Criteria criteria2=criteriaArrayList.get(criteriaArrayList.size() - 2);
                criteria1 = criteria1.and(criteria2);
                criteriaArrayList.remove(criteriaArrayList.size() - 1);
                criteriaArrayList.remove(criteriaArrayList.size() - 1);
                criteriaArrayList.add(criteria1);
            }
            else if (result.get(pos).equalsIgnoreCase("OR"))
            {
                Criteria criteria1=criteriaArrayList.get(criteriaArrayList.size() - 1);
                Criteria criteria2=criteriaArrayList.get(criteriaArrayList.size() - 2);
                criteria1 = criteria1.or(criteria2);
                criteriaArrayList.remove(criteriaArrayList.size() - 1);
                criteriaArrayList.remove(criteriaArrayList.size() - 1);
                criteriaArrayList.add(criteria1);
            }
            else
            {
                Criteria criteria1 = getCriteria(result.get(pos));
                criteriaArrayList.add(criteria1);
            }
        }
        if(criteriaArrayList.size() == 1)
            return criteriaArrayList.get(0);
        return null;
    }

    /**
     * This method is used to get operator order
     * @param str
     * @return int
     */
    private static int getOperandLevel(String str)
    {
        if (str.equalsIgnoreCase("AND"))
            return 2;
        else if (str.equalsIgnoreCase("OR"))
            return 1;
        else
            return -1;
    }

    /**
     * This method is used to construct infix to postfix operation
     * @param queryString
     * @return List
     */
    private static List<String> infixToPostfixCriteria(String queryString)
    {
        List<String> stack = new ArrayList<String>();
        List<String> result = new ArrayList<String>();
        // A semicolon is not a separator when the text after it up to the next quote avoids the
        // letters L, I, K, E, N and spaces. This keeps some semicolons inside quoted values in one
        // token.
        String[] esQueryParts = queryString.split(";(?![^LIKE N']*')");
        for (int pos = 0; pos < esQueryParts.length; pos++)
        {
            String str = esQueryParts[pos];
            if (str.equalsIgnoreCase("("))
            {
                stack.add(str);
            }
            else if (str.equalsIgnoreCase(")"))
            {
                // A ")" pops operators to the result until the matching "(". The "(" itself is
                // then discarded, and an unmatched ")" simply empties the stack.
                while (stack.size() > 0 && !stack.get(stack.size() - 1).equalsIgnoreCase("("))
                {
                    String tempStr = stack.get(stack.size() - 1);
                    stack.remove(stack.size() - 1);
                    result.add(tempStr);
                }
                if (stack.size() > 0 && stack.get(stack.size() - 1).equalsIgnoreCase("("))
                    stack.remove(stack.size() - 1);
            }
            else if (str.equalsIgnoreCase("AND") || str.equalsIgnoreCase("OR"))
            {
                // Operators of equal or higher rank leave the stack first, so A;OR;B;AND;C groups
                // as A OR (B AND C), and repeated operators of one kind associate left.
                while (stack.size() > 0 && getOperandLevel(str) <= getOperandLevel(stack.get(stack.size() - 1)))
                {
                    String tempStr = stack.get(stack.size() - 1);
                    stack.remove(stack.size() - 1);
                    result.add(tempStr);
                }
                stack.add(str);
            }
            else
            {
                result.add(str);
            }
        }
        // Operators still on the stack are emitted from the top down after the last token.
        for (int pos = stack.size() - 1; pos >= 0; pos--)
            result.add(stack.get(pos));
        return result;
    }
    /**
     * This method is used to get criteria using input string on basis of special characters
     * @param criteriaString
     * @return Criteria
     */
    public static Criteria getCriteria(String criteriaString)
    {
        String aliasTableName = "Temp";
        Criteria criteria = null;
        if(criteriaString.toUpperCase().contains("SCRIPT:")){
            // The script text is the part between the first and second colon. For a "SCRIPT:..."
            // term the column is "SCRIPT", and a script containing another colon would be cut at
            // that point.
            String[] arr = criteriaString.split(":");
            criteria = new Criteria(Column.getColumn(aliasTableName, arr[0]), arr[1], ESConstants.Operator.SCRIPT.operator);
        }
        else if(criteriaString.contains(" LIKE "))
        {
            String[] tempArr = criteriaString.split(" LIKE ");
            if(tempArr[0].contains(".")) {
                tempArr[0] = tempArr[0].split("\\.")[1];
            }
            // Any table prefix is dropped and an N'...' wrapper is removed from the pattern. For
            // example, "T.NAME LIKE N'%abc%'" becomes NAME LIKE %abc%.
            tempArr[1] = tempArr[1].replaceAll("^N'(.*)'$", "$1");
            criteria =new Criteria(Column.getColumn(aliasTableName, tempArr[0]), tempArr[1], QueryConstants.LIKE);

        }
        else if(criteriaString.toUpperCase().contains(" NOT IN ")) {
            String[] tempArr =  criteriaString.split(" NOT IN ");
            List<String> list = new ArrayList();
            if( tempArr.length == 2 ){
                if (tempArr[1].startsWith("(") ) {
                    tempArr[1] = tempArr[1].substring(1);
                }
                if (tempArr[1].endsWith(")")) {
                    tempArr[1] = tempArr[1].substring(0, tempArr[1].length() - 1);
                }
                if(tempArr[0].contains(".")){
                    aliasTableName=tempArr[0].split("\\.")[0];
                    tempArr[0]=tempArr[0].split("\\.")[1].trim();
                }
                // Values are split on single commas only; a term not split into exactly two parts
                // keeps the whole text as the column with an empty value list.
                list = Arrays.asList(tempArr[1].split(","));
            }

            criteria = new Criteria(Column.getColumn(aliasTableName,tempArr[0]), list.toArray(), QueryConstants.NOT_IN);
        }
        else if(criteriaString.toUpperCase().contains(" IN ")) {
            String[] tempArr =  criteriaString.split(" IN ");
            List<String> list = new ArrayList();
            if( tempArr.length == 2 ){
                if (tempArr[1].startsWith("(") ) {
                    tempArr[1] = tempArr[1].substring(1);
                }
                if (tempArr[1].endsWith(")")) {
                    tempArr[1] = tempArr[1].substring(0, tempArr[1].length() - 1);
                }
                // Lists joined with ",," keep embedded commas. For example,
                // "(cn=a,ou=b,,cn=c,ou=d,,)" gives the two values "cn=a,ou=b" and "cn=c,ou=d".
                // Trailing empty pieces from the final separator are dropped by split.
                if(tempArr[1].contains(",,")) {
					list = Arrays.asList(tempArr[1].split(",,"));
				} else {
					list = Arrays.asList(tempArr[1].split(","));
				}
				if(tempArr[0].contains(".")){
					aliasTableName=tempArr[0].split("\\.")[0];
					tempArr[0]=tempArr[0].split("\\.")[1].trim();
				}
            }
            criteria = new Criteria(Column.getColumn(aliasTableName,tempArr[0]), list.toArray(), QueryConstants.IN);
        }
        else if(criteriaString.toUpperCase().contains(" BETWEEN ")) {
            // "X BETWEEN 1 AND 5" gives the bounds ["1","5"]. The column keeps the "Temp" alias
            // and is used as written, without stripping a table prefix.
            String[] tempArr =  criteriaString.split(" BETWEEN ");
            String[] values = tempArr[1].split(" AND ");
            criteria = new Criteria(Column.getColumn(aliasTableName, tempArr[0]), values, QueryConstants.BETWEEN);
        }
        else if(criteriaString.contains("!=")){
            String[] tempArr =  criteriaString.split("!=");
            criteria = new Criteria(Column.getColumn(aliasTableName, tempArr[0]), tempArr[1], QueryConstants.NOT_EQUAL);
        }
        else if(criteriaString.contains("=")){
            String[] tempArr =  criteriaString.split("=");
            criteria = new Criteria(Column.getColumn(aliasTableName, tempArr[0]), tempArr[1], QueryConstants.EQUAL);
        }
        else if(criteriaString.toUpperCase().contains("IS NULL"))
        {
            // IS NULL is expressed as EQUAL to a null value on the text before "IS NULL".
            String[] tempArr=criteriaString.split("IS NULL");
            criteria = new Criteria(Column.getColumn(aliasTableName, tempArr[0]),null , QueryConstants.EQUAL);
        }
        return criteria;
    }

    /**
     * This method is used to get sort order
     * @param sortOrder
     * @return SortOrder
     */
    public static SortOrder getSortOrder(String sortOrder) {
        // Anything other than a case-insensitive "DESC", including null, sorts ascending.
        if (sortOrder != null) {
            if (sortOrder.equalsIgnoreCase("ASC")) {
                return SortOrder.ASC;
            } else if (sortOrder.equalsIgnoreCase("DESC")) {
                return SortOrder.DESC;
            } else {
                return SortOrder.ASC;
            }
        } else {
            return SortOrder.ASC;
        }
    }

    /**
     * Maps 1 to 6 to Sunday through Friday as script constants; 7 and any other number give
     * Saturday.
     */
    public static String getDayOfWeek(int day) {
        if(day == 1)
            return "DayOfWeek.SUNDAY";
        else if(day == 2)
            return "DayOfWeek.MONDAY";
        else if(day == 3)
            return "DayOfWeek.TUESDAY";
        else if(day == 4)
            return "DayOfWeek.WEDNESDAY";
        else if(day == 5)
            return "DayOfWeek.THURSDAY";
        else if(day == 6)
            return "DayOfWeek.FRIDAY";
        return "DayOfWeek.SATURDAY";
    }

}
