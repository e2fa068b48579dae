/*
 * Holds the parameters of one report request: report, org and custom-view ids, paging, sorting,
 * form input and filter values, and search criteria. It is filled either through setters after the
 * no-argument constructor, or from a request JSON object whose scalar keys the JSON constructor
 * reads. Input values, filter inputs, search criteria and the graph column value are derived from
 * the stored JSON only when their getter is first called, through ReportParamsUtil and SearchUtil,
 * and the result is kept in the field. The inMemory flag decides which of the two search getters
 * reaches its SearchUtil call, and both search getters call getXColumnValue first, so graph
 * criteria feed into the column search. Parsing failures are printed and swallowed, leaving fields
 * at their earlier values.
 */
package com.calvodex.erp.server.reports;

import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.reports.util.SearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportParams {
	
	
	//auto-create value
	private long sessionRandonNumber = -1;
	/**
	 * Kept after construction so the lazy getters can read keys the constructor skips. It stays
	 * null with the no-argument constructor, and then those getters return whatever their setters
	 * stored.
	 */
	private JSONObject json = null;

	//Form related values
	private long reportId;
	private long currentCvId;
	private long currentOrgId;
	private String displayType;
	private String forwardTo;
	private boolean isInputNeeded = false;
	private boolean isForExport = false;
	private boolean isForSchedule = false;
	
	
	private List<Map<String, Object>> cvList = new ArrayList<Map<String,Object>>();

	private boolean isMandatoryInputsAvailable = false;

	private Map<String, String> inputValues = null;
	private Map<String, Map<String,String>> filterInput = null;
	private String filterCriteria = "";

	private String sortColumn;
	private String sortOrder;
	
	private int fromIndex = 1;
	private int range = 0;

	private String searchString = "";
	/**
	 * Null means not computed yet; getSearchCriteria fills it from the JSON.
	 */
	private String searchCriteria = null;
	private HashMap<String,String> searchCriteriaInMemory = null;

	private Map<Long, List<Long>> cvGraphIdMap = null; 
	private Map<Long, List<Long>> cvStatisticsIdMap = null; 
	private String criteriaString = "";
	
	/**
	 * The empty string marks graph criteria as not yet derived. getXColumnValue computes only
	 * while it finds this exact value, and a null result stops further attempts.
	 */
	private String xColumnValue = "";
	
	private String dependency = "";
	
	/**
	 * Gates the search getters: getSearchCriteria falls back to SearchUtil only when this is
	 * false, getSearchCriteriaInMemory only when it is true.
	 */
	public boolean inMemory = false;
	
	public ReportParams() {}
	
	/* for handling JSON object */
	public ReportParams(JSONObject json) {
		// A missing reportId, orgId or cvId, or a malformed value, is printed and swallowed. Fields
		// after the failing key keep their defaults, so the order of the reads decides what survives.
		try {
			this.json = json;
			this.reportId = json.getLong("reportId");
			// orgId and cvId are read as long, like reportId.
			this.currentOrgId = json.getLong("orgId");
			this.currentCvId = json.getLong("cvId");
			
			// A missing key or the literal string "undefined" means no value was sent, so the
			// defaults stay in place: fromIndex 1 and range 0. A number or a numeric string is read.
			if(!json.optString("fromIndex", "undefined").equals("undefined")) {
				this.fromIndex = json.getInt("fromIndex");
			}
			
			if(!json.optString("range", "undefined").equals("undefined")) {
				this.range = json.getInt("range");
			}
			
			this.sortColumn =  json.optString("sortColumn", null);
			this.sortOrder =  json.optString("sortOrder", null);
			this.inMemory = json.has("inMemoryFlag") ? json.getBoolean("inMemoryFlag") : false;
			this.forwardTo = json.has("forwardTo") ? json.getString("forwardTo") : null;
			this.dependency = json.has("dependency") ? json.getString("dependency") : null;
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Math.random() lies in [0, 1), so its bit pattern has a clear sign bit and the stored value
	 * is never negative. A value of -1 therefore shows this method was never called.
	 */
	public void setsessionRandonNumber() {
		this.sessionRandonNumber = Double.doubleToLongBits(Math.random());
	}

	public Long getSessionRandomNumber() {
		return this.sessionRandonNumber;
	}
	
	public long getCurrentCvId() {
		
		return currentCvId;
	}
	
	public void setCurrentCvID(long startingCvId) {
		currentCvId = startingCvId;
	}
	
	public long getOrgId() {
		
		return currentOrgId;
	}
	
	public void setOrgId(long orgId) {
		currentOrgId = orgId;
	}
	
	public void setReportId(long newReportId) {
		reportId = newReportId;
	}
	
	public void setDisplayType(String newDisplayType) {
		displayType = newDisplayType;
	}
	
	public void setForwardTo(String newForwardTo) {
		forwardTo = newForwardTo;
	}
	
	public void setIsInputNeeded(boolean newIsInputNeeded) {
		isInputNeeded = newIsInputNeeded;
	}
	
	public void setCVList(List<Map<String, Object>> newcvList) {
		cvList = newcvList;
	}
	
	public void setMandatoryInputAvailable(boolean newIsMandatoryInputsAvailable) {
		isMandatoryInputsAvailable = newIsMandatoryInputsAvailable;
	}
	
	public void setInputValues(Map<String, String> newInputValues) {
		inputValues = newInputValues;
	}
	
	public void setFilterInputs(Map<String, Map<String, String>> newFilterInput) {
		filterInput = newFilterInput;
	}
	
	public void setFilterCriteria(String newFilterCriteria) {
		filterCriteria = newFilterCriteria;
	}
	
	public void setSortColumn(String newSortColumn) {
		sortColumn = newSortColumn;
	}
	
	public void setSortOrder(String newSortOrder) {
		sortOrder = newSortOrder;
	}
	
	public void setFromIndex(int newFromIndex) {
		fromIndex = newFromIndex;
	}
	public void setRange(int newRange) {
		range = newRange;
	}
	
	public void setSearchString(String newSearchString) {
		searchString = newSearchString;
		
	}
	
	public void setCriteriaString(String newCriteriaString) {
		criteriaString = newCriteriaString;
		
	}
	
	public void setCvGraphIdMap(Map<Long, List<Long>> newCvGraphIdMap) {
		cvGraphIdMap = newCvGraphIdMap;
	}
	
	public void setCvStatisticsIdMap(Map<Long, List<Long>> newCvStatisticsIdMap) {
		cvStatisticsIdMap = newCvStatisticsIdMap;
	}
	
	public void setSearchCriteria(String newSearchCriteria) {
		searchCriteria = newSearchCriteria;
	}
	public void setSearchCriteriaInMemory(HashMap<String,String> newSearchCriteriaInMemory) {
		searchCriteriaInMemory = newSearchCriteriaInMemory;
	}
	
	public void setXColumnValue(String newXColumnValue) {
		xColumnValue = newXColumnValue;
	}
	
	public void setDependency(String newDependency) {
		dependency = newDependency;
	}
	
	public long getReportId() {
		return reportId;
	}
	
	public String getDisplayType( ) {
		return displayType;
	}
	
	public String getForwardTo( ) {
		return forwardTo;
	}
	
	public boolean isInputNeeded( ) {
		return isInputNeeded;
	}
	
	public List<Map<String, Object>> getCVList( ) {
		return cvList;
	}
	
	public boolean isMandatoryInputsAvailable( ) {
		return isMandatoryInputsAvailable;
	}
	
	public Map<String, String> getInputValues( ) {
		try {
			// A map passed to setInputValues, or one already parsed, takes precedence over the
			// JSON. If parsing throws, the field stays null and the next call tries again.
			if(inputValues == null && json != null) {
				if(json.has("inputValues")) {
					inputValues = ReportParamsUtil.getInputValues(json.getJSONObject("inputValues"));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return inputValues;
	}
	
	public Map<String,Map<String, String>> getFilterInputs( ) {
		try {
			// Same lazy, retry-on-failure parse as getInputValues, for the filterInputs key.
			if(filterInput == null && json != null) {
				if(json.has("filterInputs")) {
					filterInput = ReportParamsUtil.getFilterInputs(json.getJSONObject("filterInputs"));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return filterInput;
	}
	
	public String getFilterCriteria( ) {
		return filterCriteria;
	}
	
	public String getSortColumn( ) {
		return sortColumn; 
	}
	
	public String getSortOrder( ) {
		return sortOrder;
	}
	
	public int getFromIndex( ) {
		return fromIndex;
	}
	public int getRange( ) {
		return range;
	}
	
	public String getSearchString( ) {
		return searchString;
	}
	
	public String getCriteriaString( ) {
		return criteriaString;
	}
	
	public Map<Long, List<Long>> getCvGraphIdMap() {
		return cvGraphIdMap;
	}

	public Map<Long, List<Long>> getCvStatisticsIdMap() {
		return cvStatisticsIdMap;
	}
	
	public String getSearchCriteria( ) {
		String searchText = null;
		JSONObject searchObj = null;
		try {
			// Ember requests carry search text as a JSON object; other requests carry it as a
			// plain string.
			if(json.has("isEmberAPI") && json.getBoolean("isEmberAPI")){
				// searchText can also arrive nested in inputValues as a string, which is parsed
				// into an object here. A top-level searchText read next replaces it.
				if(json != null && !json.has("searchText") && json.has("inputValues") && json.getJSONObject("inputValues").has("searchText")){
					searchObj = new JSONObject(json.getJSONObject("inputValues").get("searchText").toString());
				}
				if(json != null && json.has("searchText")) {
					searchObj = json.getJSONObject("searchText");
				}
				if(searchObj != null) {
					// In this branch the criteria are rebuilt on every call whenever a search
					// object exists, unlike the cached plain-string path.
					searchCriteria = SearchUtil.getColumnSearchCriteria(null, reportId, currentCvId,null,searchObj);
				}
				// searchText is never assigned in this branch, so only an inputData key reaches
				// this call, which adds the graph column criteria.
				if(searchCriteria == null && !inMemory && (searchText != null || json.has("inputData"))) {
					searchCriteria = SearchUtil.getColumnSearchCriteria(null, reportId, currentCvId, getXColumnValue(), searchObj);
				}
			} else {
				if(json != null && json.has("searchText")) {
					searchText = json.getString("searchText");
				}
				// The null check caches the result: after the first non-null criteria, later calls
				// return it without reading the JSON again.
				if(searchCriteria == null && !inMemory && (searchText != null || json.has("inputData"))) {
					searchCriteria = SearchUtil.getColumnSearchCriteria(searchText, reportId, currentCvId, getXColumnValue(), null);
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return searchCriteria;
	}
	
	public String getXColumnValue( ) {
		try {
			// Derivation runs only while the value is still the empty default and the request
			// carries graph input data. A value given through setXColumnValue is returned as is.
			if(xColumnValue != null && json != null && "".equalsIgnoreCase(xColumnValue) && json.has("inputData")) {
				String inputData = json.getString("inputData");
				// graphId is required here. If it is missing, getLong throws, the value stays
				// empty and the next call retries.
				Long graphId = json.getLong("graphId");
				xColumnValue = SearchUtil.getGraphSearchCriteria(inputData, graphId, reportId, currentCvId, inMemory);
				// Each pair of backslash characters becomes one, so the text a\\b turns into a\b.
				xColumnValue = xColumnValue != null ? xColumnValue.replace("\\\\", "\\") : xColumnValue;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return xColumnValue;
	}
	
	public String getDependency() {
		return dependency;
	}
	
	public HashMap<String,String> getSearchCriteriaInMemory() {
		String searchText = null;
		JSONObject searchObj = null;
		try {
			// Unlike getSearchCriteria, a missing JSON object skips the Ember branch here instead
			// of throwing.
			if(json != null && json.has("isEmberAPI") && json.getBoolean("isEmberAPI")) {
				if(json.has("searchText")) {
					searchObj = json.getJSONObject("searchText");
				}
				if(searchObj != null) {
					searchCriteriaInMemory = SearchUtil.getColumnSearchCriteriaInMemory(null, reportId, currentCvId, null,searchObj);
				}
				// searchText is never set in this branch, so only inputData triggers this second
				// call.
				if(searchCriteriaInMemory == null && inMemory && (searchText != null || json.has("inputData"))) {
					searchCriteriaInMemory = SearchUtil.getColumnSearchCriteriaInMemory(null, reportId, currentCvId, getXColumnValue(),searchObj);
				}
			} else {
				if(json != null && json.has("searchText")) {
					searchText = json.getString("searchText");
				}
				// An empty map counts as not computed here, so it is rebuilt on each call until it
				// has entries.
				if((searchCriteriaInMemory == null || searchCriteriaInMemory.size() == 0) && inMemory && (searchText != null || json.has("inputData"))) {
					searchCriteriaInMemory = SearchUtil.getColumnSearchCriteriaInMemory(searchText, reportId, currentCvId, getXColumnValue(), null);
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return searchCriteriaInMemory;
	}
	
	public void setForExport(boolean isForExport){
		this.isForExport = isForExport;
	}
	public boolean isForExport(){
		return isForExport;
	}
	public void setForSchedule(boolean isForSchedule){
		this.isForSchedule = isForSchedule;
	}
	public boolean isForSchedule(){
		return isForSchedule;
	}
	public void setInMemory(boolean inMemory){
		this.inMemory = inMemory;
	}
	public boolean getInMemory(){
		return inMemory;
	}
	
}
