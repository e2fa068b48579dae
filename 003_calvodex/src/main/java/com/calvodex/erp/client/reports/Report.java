/*
 * Mutable holder for one report's definition and display state: its identity and title, the view
 * to forward to, input form cells, filter rows, sort and paging settings, search text, and maps of
 * graph and statistics ids. Each field has a plain setter and getter with no checks or copying. A
 * caller that passes in a map or list therefore keeps sharing it with this object, and the caller
 * of a getter receives the live collection. Collection fields start empty rather than null, except
 * the two id maps, which stay null until set. The identity strings, sortColumn and sortOrder also
 * start null.
 */
package com.calvodex.erp.client.reports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Report{

	private long reportId;
	private String reportName;
	private String reportTitle;
	private String displayType;
	private String forwardTo;
	private boolean filterFlag		 	= false;
	private boolean isInputNeeded	 	= false;
	/**
	 * Both lists hold one map per row; they are set through setCVList and setOrganizationList,
	 * whose names differ from the field names.
	 */
	private List<Map<String, Object>> cvList 		= new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> orgList 		= new ArrayList<Map<String, Object>>();
	/**
	 * Set through setMandatoryInputAvailable and read through isMandatoryInputsAvailable.
	 */
	private boolean isMandatoryInputsAvailable 	= false;
	/**
	 * A TreeMap keyed by Long, so iterating it yields input cells in ascending key order;
	 * ReportInputUtil.getInputElements builds a map of this shape keyed by priority ID, and a
	 * setter passing another map type drops that ordering.
	 */
	private Map<Long, Map<String, Object>> inputElements 	= new TreeMap<Long, Map<String, Object>>();
	/**
	 * Maps each input name to its submitted value as a String.
	 */
	private Map<String, String> inputValues = new HashMap<String, String>();
	private List<Map<String, Object>> filterList 		= new ArrayList<Map<String, Object>>();
	/**
	 * Keyed by the filter index text taken from request parameter suffixes, as ReportFilterUtil
	 * builds it; as String keys they sort lexically, so "10" comes before "2".
	 */
	private Map<String, Map<String, String>> filterInput 			=  new TreeMap<String, Map<String, String>>();	
	private String filterCriteria				= "";
	private String sortColumn;
	private String sortOrder;
	/**
	 * Starts as null, unlike most of the other String fields, which start as "".
	 */
	private String emptyTableMsg 	= null;
	/**
	 * Paging starts at index 1 and page 1, with range 0 until a caller sets it.
	 */
	private int fromIndex 		=1;
	private int range 			=0;
	private int pageNo 			=1;
	private String searchString 	="";
	private String searchCriteria = "";
	/**
	 * Both id maps stay null until their setters run, so readers must check for null before using
	 * them.
	 */
	private Map<Long, List<Long>> cvGraphIdMap = null;
	private Map<Long, List<Long>> cvStatisticsIdMap = null;
	private String criteriaString	= "";
	private String xColumnValue = "";
	private String dependency = "";

	public void setReportId(long newReportId){
		reportId = newReportId;
	}	

	public void setReportName(String newReportName){
		reportName = newReportName;
	}	

	public void setReportTitle(String newReportTitle){
		reportTitle = newReportTitle;
	}	

	public void setDisplayType(String newDisplayType){
		displayType = newDisplayType;
	}

	public void setForwardTo(String newForwardTo){
		forwardTo = newForwardTo;
	}

	public void setFilterFlag(boolean newfilterFlag){
		filterFlag = newfilterFlag;
	}

	/**
	 * The getter is isInputNeeded, while the similar filterFlag is read through getFilterFlag.
	 */
	public void setIsInputNeeded(boolean newIsInputNeeded) {
		isInputNeeded = newIsInputNeeded;
	}

	public void setCVList(List<Map<String, Object>> newcvList) {
		cvList = newcvList;
	}
	public void setOrganizationList(List<Map<String, Object>> neworgList) {
		orgList = neworgList;
	}

	public void setMandatoryInputAvailable(boolean newIsMandatoryInputsAvailable) {
		isMandatoryInputsAvailable = newIsMandatoryInputsAvailable;
	}

	public void setInputElements(Map<Long, Map<String, Object>> newInputElements){
		inputElements = newInputElements;
	}

	public void setInputValues(Map<String, String> newInputValues){
		inputValues = newInputValues;
	}

	public void setFilterList(List<Map<String, Object>> newFilterList) {
		filterList = newFilterList;
	}	

	/**
	 * Paired with getFilterInputs, both plural, although the field is named filterInput.
	 */
	public void setFilterInputs(Map<String, Map<String, String>> newFilterInput){
		filterInput = newFilterInput;
	}	

	public void setFilterCriteria(String newFilterCriteria){
		filterCriteria = newFilterCriteria;
	}	

	public void setSortColumn(String newSortColumn){
		sortColumn = newSortColumn;
	}	

	public void setSortOrder(String newSortOrder){
		sortOrder = newSortOrder;
	}

	public void setEmptyTableMsg(String newEmptyTableMsg){
		emptyTableMsg = newEmptyTableMsg;
	}

	public void setFromIndex(int newFromIndex){
		fromIndex = newFromIndex;
	}

	public void setRange(int newRange){
		range = newRange;
	}

	public void setPageNo(int newPageNo){
		pageNo = newPageNo;
	}

	public void setSearchString(String newSearchString){
		searchString = newSearchString;
	}

	public void setCriteriaString(String newCriteriaString){
		criteriaString = newCriteriaString;
	}

	public void setCvGraphIdMap(Map<Long, List<Long>> newCvGraphIdMap){
		cvGraphIdMap = newCvGraphIdMap;
	}	

	public void setCvStatisticsIdMap(Map<Long, List<Long>> newCvStatisticsIdMap){
		cvStatisticsIdMap = newCvStatisticsIdMap;
	}

	public void setSearchCriteria(String newSearchCriteria){
		searchCriteria = newSearchCriteria;
	}
	
	public void setXColumnValue(String newXColumnValue) {
		xColumnValue = newXColumnValue;
	}
	
	public void setDependency(String newDependency) {
		dependency = newDependency;
	}
	
	public long getReportId(){
		return reportId;
	}	

	public String getReportName(){
		return reportName;
	}	

	public String getReportTitle(){
		return reportTitle;
	}	

	public String getDisplayType(){
		return displayType;
	}	

	public String getForwardTo(){
		return forwardTo;
	}

	public boolean getFilterFlag(){
		return filterFlag;
	}

	public boolean isInputNeeded() {
		return isInputNeeded;
	}

	public List<Map<String, Object>> getCVList(){
		return cvList;
	}

	public List<Map<String, Object>> getOrganizationList(){
		return orgList;
	}
	public boolean isMandatoryInputsAvailable(){
		return isMandatoryInputsAvailable;
	}
	public Map<Long, Map<String, Object>> getInputElements(){
		return inputElements;
	}

	public Map<String, String> getInputValues(){
		return inputValues;
	}

	public List<Map<String, Object>> getFilterList(){
		return filterList;
	}

	public Map<String, Map<String, String>> getFilterInputs(){
		return filterInput;
	}
	public String getFilterCriteria(){
		return filterCriteria;
	}
	public String getSortColumn(){
		return sortColumn;
	}


	public String getSortOrder(){
		return sortOrder;
	}
	public String getEmptyTableMsg(){
		return emptyTableMsg;
	}
	public int getFromIndex(){
		return fromIndex;
	}

	public int getRange(){
		return range;
	}

	public int getPageNo(){
		return pageNo;
	}

	public String getSearchString(){
		return searchString;
	}	

	public String getCriteriaString(){
		return criteriaString;
	}	

	public Map<Long, List<Long>> getCvGraphIdMap(){
		return cvGraphIdMap;
	}

	public Map<Long, List<Long>> getCvStatisticsIdMap(){
		return cvStatisticsIdMap;
	}

	public String getSearchCriteria(){
		return searchCriteria;
	}
	
	public String getXColumnValue() {
		return xColumnValue;
	}
	
	public String getDependency() {
		return dependency;
	}
}
