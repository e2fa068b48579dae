/*
 * Holds the parameters of one report request: ids, paging, sort order, input and filter values,
 * and search criteria. The single-argument constructor parses a request JSONObject and keeps it.
 * getInputValues, getFilterInputs, getXColumnValue and the two search-criteria getters then build
 * their values from that JSON on first use and cache them in fields. The other constructors leave
 * the JSON null, so those getters return only what was set. getSearchCriteria calls
 * getXColumnValue and writes its parameterizedTable object back into inputValues, and
 * getEsSearchCriteria relies on getSearchCriteria to fill its field.
 */
package com.calvodex.erp.server.reports;

import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.reports.util.SearchUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportParams
{
	/**
	 * Stays -1 until setsessionRandonNumber is called.
	 */
	private long sessionRandonNumber = -1;
	/**
	 * Request JSON kept by the single-argument constructor; the lazy getters read from it and skip
	 * their work while it is null.
	 */
	private JSONObject json = null;
	
	private long reportId;
	private long currentCvId;
	private long currentOrgId;
	private String displayType;
	private String forwardTo;
	private boolean isInputNeeded = false;
	private boolean isForExport = false;
	private boolean isForSchedule = false;
	
	private List<Map<String, Object>> cvList = new ArrayList<Map<String, Object>>();
	private boolean isMandatoryInputsAvailable = false;
	private Map<String, String> inputValues = null;
	private Map<String, Map<String, String>> filterInput = null;
	private String filterCriteria = "";

	private String sortColumn;
	private String sortOrder;
	private int esBucketSortLimit;
	/**
	 * Default start row 1, kept when the request has no fromIndex or sends the string "undefined".
	 */
	private int fromIndex = 1;
	/**
	 * Stays 0 until a range is parsed or set.
	 */
	private int range = 0;
	private long expRange = 100000;
	private long expFromIndex = 1;
	private String searchString = "";
	private String searchCriteria = null;
	private String esSearchCriteria = null;
	private HashMap<String, String> searchCriteriaInMemory = null; 
	private Map<Long, List<Long>> cvGraphIdMap = null;
	private Map<Long, List<Long>> cvStatisticsIdMap = null;
	private String criteriaString = "";
	/**
	 * An empty string marks the graph criterion as not yet computed; getXColumnValue fills it on
	 * first call.
	 */
	private String xColumnValue = "";
	private String dependency = "";
	/**
	 * Chooses the search path: getSearchCriteria builds criteria only when this is false, and
	 * getSearchCriteriaInMemory only when it is true.
	 */
	public boolean inMemory = false;
	private Map<String, Object> afterKey;
	private boolean isReverse;
	private int previousIndex;
	private String lastSortColumn;
	private String lastSortOrder;
	private boolean isTransform= true;
	private String timeZone;
	private int reportRowCount;
	private boolean isDateFormat=true;
	public ReportParams()
	{
	}
	
	/**
	 * Builds params from explicit values without keeping the JSON, so the lazy getters return only
	 * the maps passed in. There is no catch here, so org.json throws when reportId or cvId is
	 * missing. The org id is read from inputValues.orgId first and is then overwritten by a
	 * top-level orgId. For example, {"orgId":"7","inputValues":{"orgId":3}} gives 7. Calling
	 * parseLong on toString accepts orgId as either a number or a numeric string.
	 */
	public ReportParams(JSONObject json, Map<String, String> inputValues, String sortOrder, String sortCol, int bucketSortLimit, boolean dateformat)
	{
		this.reportId = json.getLong("reportId");
		this.currentCvId = json.getLong("cvId");
		this.inputValues = inputValues;
		this.sortColumn = sortCol;
		this.sortOrder = sortOrder;
		this.esBucketSortLimit = bucketSortLimit;
		this.isDateFormat=dateformat;
		if(json.has("inputValues")) {
			if(json.getJSONObject("inputValues").has("orgId")) {
				this.currentOrgId = json.getJSONObject("inputValues").getLong("orgId");
			}
		}
		if(json.has("orgId")){
			this.currentOrgId = Long.parseLong(json.get("orgId").toString());
		}
	} 
	
	/**
	 * Any parse failure is caught and printed, and every field after the failing step keeps its
	 * default. For example, a missing orgId throws from getLong, so cvId, fromIndex, the sort
	 * fields and the rest stay unset.
	 */
	public ReportParams(JSONObject json)
	{
		try
		{
			this.json = json;
			this.reportId = json.getLong("reportId");
			this.currentOrgId = json.getLong("orgId");
			this.currentCvId = json.getLong("cvId");
			if(json.has("fromIndex") && !json.optString("fromIndex").equals("undefined")){
				this.fromIndex = json.getInt("fromIndex");
			}
			// optString returns "" for a missing key, so this test also skips an absent range.
			if(!json.optString("range").equals("undefined") && !json.optString("range").equals("")){
				this.range = json.getInt("range");
			}	
			this.sortColumn = json.optString("sortColumn", null);
			this.sortOrder = json.optString("sortOrder", null);
			// Normalises the sort order: "desc" in any case becomes "DESC", any other text
			// including "" becomes "ASC", and an absent value stays null.
			if (sortOrder != null)
			{
				if(sortOrder.equalsIgnoreCase("DESC"))
				{
					this.sortOrder = "DESC";
				}
				else
				{
					this.sortOrder = "ASC";
				}
			}
			this.inMemory = json.has("inMemoryFlag") ? json.getBoolean("inMemoryFlag") : false;
			this.forwardTo = json.optString("forwardTo", null);
			this.dependency = json.optString("dependency", null);	
			// A JSON null afterKey is skipped; toMap converts the nested object into plain Java
			// maps and lists.
			if(json.has("afterKey")&&!json.isNull("afterKey")) {
				this.afterKey=(((JSONObject)json.get("afterKey")).toMap());
			} 
			if(json.has("isReverse")) {
				this.isReverse=json.getBoolean("isReverse");
			}
			if(json.has("inputValues") && json.getJSONObject("inputValues").has("timeZone")){
				this.timeZone=json.getJSONObject("inputValues").getString("timeZone");
			}
			if(json.has("lastSortColumn")){
				this.lastSortColumn = json.getString("lastSortColumn");
			}
			if(json.has("lastSortOrder")){
				this.lastSortOrder = json.getString("lastSortOrder");
			}
			if(json.has("previousIndex")){
				this.previousIndex = json.getInt("previousIndex");
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the -1 default with the absolute value of a SecureRandom long; each call draws a
	 * new number.
	 */
	public void setsessionRandonNumber()
	{
		this.sessionRandonNumber = Math.abs(new SecureRandom().nextLong());
	}
	public Long getSessionRandomNumber()
	{
		return this.sessionRandonNumber;
	}
	public long getCurrentCvId()
	{
		return this.currentCvId;
	}
	
	public void setCurrentCvID(long currentCvId)
	{
		this.currentCvId = currentCvId;
	}
	
	public long getOrgId()
	{
		return currentOrgId;
	}
	
	public void setOrgId(long orgId)
	{
		this.currentOrgId = orgId;
	}
	
	public void setReportId(long newReportId)
	{
		this.reportId = newReportId;
	}

	public void setDisplayType(String newDisplayType)
	{
		this.displayType = newDisplayType;
	}
	
	public void setForwardTo(String newForwardTo)
	{
		this.forwardTo = newForwardTo;
	}
	
	public void setIsInputNeeded(boolean newIsInputNeeded)
	{
		this.isInputNeeded = newIsInputNeeded;
	}
	
	public void setCVList(List<Map<String, Object>> newcvList)
	{
		this.cvList = newcvList;
	}
	
	public void setMandatoryInputAvailable(boolean newIsMandatoryInputsAvailable)
	{
		this.isMandatoryInputsAvailable = newIsMandatoryInputsAvailable;
	}
	
	public void setInputValues(Map<String, String> newInputValues)
	{
		this.inputValues = newInputValues;
	}
	
	public void setFilterInputs(Map<String, Map<String, String>> newFilterInput)
	{
		this.filterInput = newFilterInput;
	}
	
	public void setFilterCriteria(String newFilterCriteria)
	{
		this.filterCriteria = newFilterCriteria;
	}
	
	public void setSortColumn(String newSortColumn)
	{
		this.sortColumn = newSortColumn;
	}
	
	public void setSortOrder(String newSortOrder)
	{
		this.sortOrder = newSortOrder;
	}
	
	public void setFromIndex(int newFromIndex)
	{
		this.fromIndex = newFromIndex;
	}
	
	public void setRange(int newRange)
	{
		this.range = newRange;
	}
	
	public void setExportRange(Long newExpRange)
	{
		this.expRange = newExpRange;
	}
	
	public void setExpFromIndex(Long newExpFromIndex)
	{
		this.expFromIndex = newExpFromIndex;
	}
	
	public void setSearchString(String newSearchString)
	{
		this.searchString = newSearchString;
	}
	
	public void setCriteriaString(String newCriteriaString)
	{
		this.criteriaString = newCriteriaString;
	}
	
	public void setCvGraphIdMap(Map<Long, List<Long>> newCvGraphIdMap)
	{
		this.cvGraphIdMap = newCvGraphIdMap;
	}
	
	public void setCvStatisticsIdMap(Map<Long, List<Long>> newCvStatisticsIdMap)
	{
		this.cvStatisticsIdMap = newCvStatisticsIdMap;
	}   
	
	public void setSearchCriteria(String newSearchCriteria)
	{
		this.searchCriteria = newSearchCriteria;
	}
	
	public void setSearchCriteriaInMemory(HashMap<String, String> newSearchCriteriaInMemory)
	{
		this.searchCriteriaInMemory = newSearchCriteriaInMemory;
	}   
	
	public void setXColumnValue(String newXColumnValue)
	{
		this.xColumnValue = newXColumnValue;
	}
	
	public void setDependency(String newDependency)
	{
		this.dependency = newDependency;
	}
	
	public long getReportId()
	{
		return reportId;
	}
	
	public String getDisplayType()
	{
		return displayType;
	}
	
	public String getForwardTo()
	{
		return forwardTo;
	}
	
	public boolean isInputNeeded()
	{
		return isInputNeeded;
	}
	
	public List<Map<String, Object>> getCVList()
	{
		return cvList;
	}
	
	public boolean isMandatoryInputsAvailable()
	{
		return isMandatoryInputsAvailable;
	}
	
	/**
	 * On the first call that finds the field null, parses inputValues from the kept JSON and
	 * caches the map. A parse failure is printed and leaves the field null, so the next call tries
	 * again. When the JSON is null, returns whatever was set.
	 */
	public Map<String, String> getInputValues()
	{
		try
		{
			if (inputValues == null)
			{
				if(null != json && json.has("inputValues"))
				{
					inputValues = ReportParamsUtil.getInputValues(json.getJSONObject("inputValues"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return inputValues;
	}
	
	/**
	 * Same lazy pattern as getInputValues, applied to filterInputs.
	 */
	public Map<String, Map<String, String>> getFilterInputs()
	{
		try
		{
			if (filterInput == null)
			{
				if(null != json && json.has("filterInputs"))
				{
					filterInput = ReportParamsUtil.getFilterInputs(json.getJSONObject("filterInputs"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return filterInput;
	}
	
	public String getFilterCriteria()
	{
		return filterCriteria;
	}
	
	public String getSortColumn()
	{
		return sortColumn;
	}
	
	public String getSortOrder()
	{
		return sortOrder;
	}
	
	public int getFromIndex()
	{
		return fromIndex;
	}
	
	public int getRange()
	{
		return range;
	}
	
	public long getExpRange()
	{
		return expRange;
	}
	
	public long getExpFromIndex()
	{
		return expFromIndex;
	}
	
	public String getSearchString()
	{
		return searchString;
	}
	
	public String getCriteriaString()
	{
		return criteriaString;
	}
	
	public Map<Long, List<Long>> getCvGraphIdMap()
	{
		return cvGraphIdMap;
	}
	
	public Map<Long, List<Long>> getCvStatisticsIdMap()
	{
		return cvStatisticsIdMap;
	}

	/**
	 * Builds searchCriteria and, on the isEmberAPI path, esSearchCriteria. It first makes sure
	 * inputValues exists and has a parameterizedTable entry, defaulting to an empty JSON object,
	 * because that entry is parsed and handed to every SearchUtil call.
	 */
	public String getSearchCriteria()
	{
		String searchText = null;
		JSONObject searchObj = null;
		if (getInputValues() == null) {
			inputValues = new HashMap<>();
		}
		if (!inputValues.containsKey("parameterizedTable")) {
			inputValues.put("parameterizedTable", new JSONObject().toString());
		}
		JSONObject jsonObject = new JSONObject(inputValues.get("parameterizedTable"));
		try
		{
			// On the isEmberAPI path the search arrives as a JSON object. A top-level searchText
			// takes precedence over inputValues.searchText, and it may come as an object or as a
			// JSON string. Both criteria are rebuilt on every call while a search object is
			// present.
			if (json != null && json.has("isEmberAPI") && json.getBoolean("isEmberAPI"))
			{
				if (json != null && !json.has("searchText") && json.has("inputValues")
						&& json.getJSONObject("inputValues").has("searchText")) {
					searchObj = new JSONObject(json.getJSONObject("inputValues").get("searchText").toString());
				}

				if (json != null && json.has("searchText"))
				{
					searchObj = json.get("searchText") instanceof JSONObject ? json.getJSONObject("searchText")
							: new JSONObject(json.getString("searchText"));
				}
				if (searchObj != null)
				{
					// Same arguments as the line above apart from the flag: false builds
					// searchCriteria, true builds esSearchCriteria.
					searchCriteria = SearchUtil.getColumnSearchCriteria(null, this.reportId, currentCvId, null, searchObj, false, jsonObject);
					esSearchCriteria = SearchUtil.getColumnSearchCriteria(null, this.reportId, currentCvId, null, searchObj, true, jsonObject);
				}
				if (searchCriteria == null && !inMemory && (searchText != null || (json != null && json.has("inputData"))))
				{
					searchCriteria = SearchUtil.getColumnSearchCriteria(null, this.reportId, currentCvId, this.getXColumnValue(), searchObj, false, jsonObject);
				}
			}
			else
			{

				// Otherwise searchText is a plain string and the criteria are built only once.
				// That happens only while searchCriteria is still null, only when not inMemory,
				// and only when there is search text or graph inputData, whose criterion comes
				// from getXColumnValue.
				if (json != null && json.has("searchText"))
				{
					searchText = json.optString("searchText", null);
				}
				if (searchCriteria == null && !inMemory && (searchText != null || (json != null && json.has("inputData"))))
				{
					searchCriteria = SearchUtil.getColumnSearchCriteria(searchText, this.reportId, currentCvId, this.getXColumnValue(), null, false,jsonObject);
				}
				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Written back after the try, so the entry holds the object as it stands after the
		// SearchUtil calls, even if one of them failed.
		inputValues.put("parameterizedTable", jsonObject.toString());
		return searchCriteria;
	}

	/**
	 * Computes the graph criterion once, when the field is still "" and the JSON has inputData.
	 * graphId is required: a missing one throws from getLong, is printed, and leaves the field ""
	 * so the next call retries. A null result is kept and stops further attempts.
	 */
	public String getXColumnValue()
	{
		try
		{
			if (xColumnValue !=null && json != null && ("".equalsIgnoreCase(xColumnValue)) && json.has("inputData"))
			{
				String inputData = json.optString("inputData", null);
				Long graphId = json.getLong("graphId");
				xColumnValue = SearchUtil.getGraphSearchCriteria(inputData, graphId, this.reportId, currentCvId, inMemory);
				// Collapses each doubled backslash into one, e.g. a\\b becomes a\b.
				xColumnValue = (xColumnValue != null) ? xColumnValue.replace("\\\\", "\\") : xColumnValue;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return xColumnValue;
	}
	
	public String getDependency()
	{
		return dependency;
	}

	/**
	 * In-memory counterpart of getSearchCriteria. On the isEmberAPI path searchText must already
	 * be a JSONObject; a string value makes getJSONObject throw, which is printed, and the cached
	 * map is returned. On the other path the map is rebuilt from the searchText string when the
	 * cached map is null or empty and inMemory is set.
	 */
	public HashMap<String,String> getSearchCriteriaInMemory()
	{
		String searchText = null;
		JSONObject searchObj = null;
		try
		{
			if (json != null && json.has("isEmberAPI") && json.getBoolean("isEmberAPI"))
			{
				if(json.has("searchText")){
					searchObj = json.getJSONObject("searchText");
				}
				if(searchObj!= null ){
					searchCriteriaInMemory = SearchUtil.getColumnSearchCriteriaInMemory(null, this.reportId, currentCvId, null, searchObj);
				}
				if (searchCriteriaInMemory == null && inMemory && (searchText != null || (json != null && json.has("inputData"))))
				{
					searchCriteriaInMemory = SearchUtil.getColumnSearchCriteriaInMemory(null, this.reportId, currentCvId, this.getXColumnValue(), searchObj);
				}
			}
			else
			{
			
				if (json != null && json.has("searchText"))
				{
					searchText = json.optString("searchText", null);
				}
				if ((searchCriteriaInMemory == null || searchCriteriaInMemory.size() == 0) && inMemory && (searchText != null || (json != null && json.has("inputData"))))
				{
					searchCriteriaInMemory = SearchUtil.getColumnSearchCriteriaInMemory(searchText, this.reportId, currentCvId, this.getXColumnValue(), null);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return searchCriteriaInMemory;
	}

	public void setForExport(boolean isForExport)
	{
		this.isForExport = isForExport;
	}
	public boolean isForExport()
	{
		return isForExport;
	}
	public void setForSchedule(boolean isForSchedule)
	{
		this.isForSchedule = isForSchedule;
	}
	
	public boolean isForSchedule()
	{
		return isForSchedule;
	}

	public void setInMemory(boolean inMemory) {
		this.inMemory = inMemory;
	}

	public boolean getInMemory(){
		return this.inMemory;
	}
	
	public Map<String, Object> getAfterKey() {
		return afterKey;
	}

	public void setAfterKey(Map<String, Object> afterKey) {
		this.afterKey = afterKey;
	}
	
	public boolean isReverse() {
		return isReverse;
	}

	public void setReverse(boolean reverse) {
		isReverse = reverse;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public int getEsBucketSortLimit() {
		return esBucketSortLimit;
	}

	public void setEsBucketSortLimit(int esBucketSortLimit) {
		this.esBucketSortLimit = esBucketSortLimit;
	}

	
	public boolean isDateFormat() {
		return isDateFormat;
	}

	public void setDateFormat(boolean dateFormat) {
		this.isDateFormat = dateFormat;
	}

	/**
	 * Calls getSearchCriteria only for its side effect of filling esSearchCriteria. That happens
	 * only on the isEmberAPI path with a search object; otherwise the last set value is returned.
	 */
	public String getEsSearchCriteria() {
		getSearchCriteria();
		return esSearchCriteria;
	}


	public void setEsSearchCriteria(String esSearchCriteria) {
		this.esSearchCriteria = esSearchCriteria;
	}

	public boolean isTransform() {
		return isTransform;
	}

	public void setTransform(boolean transform) {
		isTransform = transform;
	}

	public String getLastSortColumn() {
		return lastSortColumn;
	}

	public void setLastSortColumn(String lastSortColumn) {
		this.lastSortColumn = lastSortColumn;
	}

	public String getLastSortOrder() {
		return lastSortOrder;
	}

	public void setLastSortOrder(String lastSortOrder) {
		this.lastSortOrder = lastSortOrder;
	}

	public int getPreviousIndex() {
		return previousIndex;
	}

	public void setPreviousIndex(int previousIndex) {
		this.previousIndex = previousIndex;
	}

	public int getReportRowCount() {
		return reportRowCount;
	}

	public void setReportRowCount(int reportRowCount) {
		this.reportRowCount = reportRowCount;
	}
}
