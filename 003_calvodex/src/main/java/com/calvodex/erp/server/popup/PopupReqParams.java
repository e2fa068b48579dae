/*
 * Parses the JSON of a popup request into typed fields. The constructor sets defaults, then reads
 * the common, filter and menu-item properties in turn, each group in its own try, so a failure in
 * one group does not stop the others. It also resolves the request's PopupDataModel through
 * PopupSingleton. Fields absent from the JSON keep the constructor's defaults.
 */
package com.calvodex.erp.server.popup;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupReqParams 
{
	private JSONObject json = null;
	private Integer    start;
	private Integer    end;
	private Integer    range;
	private String     searchTxt;
	private Long    popupId;
	private Long    loginId;
	private Integer    objectTypeId;
	private Integer    viewModelId;
	private Long    popupDataModelId;
	private Long       mailboxViewid;
	private JSONObject       inputParamsMap;
	private String     domainName;
	private String     nodeClicked;
	private PopupDataModel pdmObject;
	private String refresh;
	private JSONObject filtersList;
	private boolean inheritChild;
	/**
	 * Defaults for the optional inputs: orgId is 1 and serverId is null; catId is set to 0 in the
	 * constructor.
	 */
	private Long  orgId = 1L;
	private Long catId;
	private Long serverId = null;
	private String alertType;
	private String filterType;
	
	
	public Long getLoginId() {
		return loginId;
	}
	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}
	public JSONObject getInputParamsMap() {
		return inputParamsMap;
	}
	public String getAlertType(){
		return alertType;
	}
	public PopupReqParams(JSONObject json)
	{
		this.start  		   = 1;
		this.end    		   = 3;
		this.range  		   = 3;
		this.searchTxt		   = "";
		this.popupId		   = 1L;
		this.loginId		   = 1L;
		this.objectTypeId      = 1;
		this.viewModelId       = 1;
		this.popupDataModelId  = 1L;
		this.mailboxViewid     = null;
		this.pdmObject         = null;
		inputParamsMap		= new JSONObject();
		// json must be stored before the three parsers below, because they all read it.
		this.json              = json;
		domainName		   = "";
		alertType		   = "";
		catId				=0L;
		nodeClicked		   = null;
		inheritChild = false;
		refresh = "false";
		filterType = "";
		filtersList = new JSONObject();
		setCommonProperties();
		initFilterSpecificInputProps();
		initMenuItemSpecificInput();
	}
	
	private void setCommonProperties()
	{
		try
		{
			// popupId, objectTypeId, viewModelId, popupDataModelId and domainName are required. A
			// missing one throws, and every later line in this block is skipped; for example, a
			// missing viewModelId also leaves popupDataModelId, pdmObject and the optional ids at
			// their defaults.
			this.popupId = json.getLong("popupId");
			this.objectTypeId = json.getInt("objectTypeId");
			this.viewModelId = json.getInt("viewModelId");
			this.popupDataModelId = json.getLong("popupDataModelId");
			// pdmObject is null when the popup has no data model with that id.
			this.pdmObject = PopupSingleton.getInstance().getPopupSelection(getPopupId()).getPDM(popupDataModelId);
			this.domainName = (String) json.get("domainName");
			if(json.has("catId")){
				this.catId = json.getLong("catId");
			}
			if(json.has("orgId")){
				this.orgId = json.getLong("orgId");
			}
			if(json.has("serverId")){
				this.serverId = json.getLong("serverId");
			}
			if(json.has("alertType")){
				this.alertType = json.getString("alertType");
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void  initMenuItemSpecificInput() {
		try
		{
			if(json.has("searchText"))
			{
				this.searchTxt = json.getString("searchText");
			}
			if(json.has("mailboxViewid"))
			{
				this.mailboxViewid = json.getLong("mailboxViewid");
			}
			// Any one of the three keys triggers reading all three.
			if(json.has("start") || json.has("end") || json.has("range"))
			{	
				setRangeNavigationProperties();
			}
			if(json.has("refresh")) {
				this.refresh = json.getString("refresh");
			}
		}catch (JSONException je) {
			je.printStackTrace();
		}
	}

	private void initFilterSpecificInputProps() {
		try
		{
			if(json.has("nodeClicked"))
			{
				this.nodeClicked = json.getString("nodeClicked");
			}
			// When selectedList is present, filterType and inheritChild are expected too. If
			// filterType is missing, filtersList has already been replaced but inheritChild stays
			// false.
			if(json.has("selectedList")){
				this.filtersList = json.getJSONObject("selectedList");
				this.filterType=json.getString("filterType");
				this.inheritChild=json.getBoolean("inheritChild");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setRangeNavigationProperties()
	{
		try 
		{
			// Read in order, stopping at the first missing key: with only {"start":11}, start
			// becomes 11 while end and range keep their defaults of 3 and 3.
			this.start   = json.getInt("start");
			this.end     = json.getInt("end");
			this.range	 = json.getInt("range");
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	public Long getPopupId()
	{
		return popupId;
	}
	
	public Integer getObjectTypeId()
	{
		return objectTypeId;
	}

	public Integer getViewModelId() {
		return viewModelId;
	}

	public Long getPDMId()
	{
		return popupDataModelId;
	}

	public String getSearchTxt() {
		return searchTxt;
	}
	
	public Long getmailboxViewid()
	{
		return mailboxViewid;
	}

	public Integer getStartingIndex() {
		return start;
	}
	
	public Integer getRange(){
		return range;
	}

	public Integer getToIndex() {
		return end;
	}
	
	public String getDomainName()
	{
		return domainName;
	}
	
	public Long getCategoryId(){
		return this.catId;
	}
	
	public String getNodeClicked() {
		return nodeClicked;
	}

	public String getRefreshFlag() {
		return refresh;
	}

	public JSONObject getFiltersList() {
		return filtersList;
	}

	public Long getOrgId() {
		return orgId;
	}
	
	public Long getServerId() {
		return serverId;
	}

	public String getFilterType() {
		return filterType;
	}

	public boolean getInheritChild() {
		return inheritChild;
	}
	
}
