/*
 * Holds the fields of a data collection schedule as JavaBeans properties, so Struts can fill them
 * from request parameters by name and pages can read them back through the getters. Every getter
 * returns its field as stored, and every setter replaces it without checks, so validation and
 * defaults live outside this class. reset is the only method with logic: it puts each field back
 * to null or false. Struts calls reset before it copies a request's parameters in, so after
 * population a field holds a value only if that request sent it.
 */
package com.calvodex.erp.client.admin.scheduling;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form of the data collection schedule pages: the schedule (name, task, organization, type and
 * time), the data sources it collects, the credentials it runs with, the date range and the
 * content filters of content reports. The change flags tell an edit which parts were changed.
 */
public class SchedulerBean extends ActionForm {

	/**
	 * ActionForm is Serializable, so a fixed id is given here rather than one the runtime computes
	 * from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A Long rather than a long, so null (the value after reset) means no organization has been
	 * chosen.
	 */
	private Long organizationID;
	private String organizationName;
	private String scheduleName;
	private String scheduleDescription;
	private String taskName;
	private String taskNameValue;
	private String scheduleType;
	/**
	 * A primitive flag cannot be null, so reset sets it to false, and a request that omits the
	 * parameter leaves it false.
	 */
	private boolean scheduleTypeChangedFlag;
	/**
	 * The time and day fields are Integer wrappers, so after reset they are null; this keeps "not
	 * chosen" apart from a real 0, such as hour 0 for midnight.
	 */
	private Integer hoursSelected;
	private Integer minutesSelected;
	private Integer repeatHoursSelected;
	private String dateSelected;
	private Integer weekDaySelected;
	private Integer monthDaySelected;
	private Integer skipFrequency;
	private String dataSourceType;
	private String dataSourcesSelected;
	private String dataSourcesSelectedNames;
	private boolean dataSourcesChangedFlag;
	private boolean defaultCredentialsUsedFlag;
	private String userName;
	private String password;
	private boolean credentialsChangedFlag;
	private boolean passwordChangedFlag;
	private String rangeDateType;
	private String customRangeDateFrom;
	private String customRangeDateTo;
	private String lastNDaysDateRange;
	/**
	 * A raw ArrayList, so its element type is not fixed here and elements come back as Object.
	 */
	private ArrayList contentFilterList;
	private String contentFilterValue;
	private String attachmentFileSizeRelation;
	private String attachmentFileSizeKeyword;

	public Long getOrganizationID() {
		return organizationID;
	}

	public void setOrganizationID(Long organizationID) {
		this.organizationID = organizationID;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getScheduleDescription() {
		return scheduleDescription;
	}

	public void setScheduleDescription(String scheduleDescription) {
		this.scheduleDescription = scheduleDescription;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskNameValue() {
		return taskNameValue;
	}

	public void setTaskNameValue(String taskNameValue) {
		this.taskNameValue = taskNameValue;
	}

	public String getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	/**
	 * A boolean getter with the get prefix: JavaBeans accepts getX as well as isX for a boolean
	 * property, so scheduleTypeChangedFlag is still readable by name.
	 */
	public boolean getScheduleTypeChangedFlag() {
		return scheduleTypeChangedFlag;
	}

	public void setScheduleTypeChangedFlag(boolean scheduleTypeChangedFlag) {
		this.scheduleTypeChangedFlag = scheduleTypeChangedFlag;
	}

	public Integer getHoursSelected() {
		return hoursSelected;
	}

	public void setHoursSelected(Integer hoursSelected) {
		this.hoursSelected = hoursSelected;
	}

	public Integer getMinutesSelected() {
		return minutesSelected;
	}

	public void setMinutesSelected(Integer minutesSelected) {
		this.minutesSelected = minutesSelected;
	}

	/**
	 * Bean introspection lowercases only the first letter of what follows "get", so this getter
	 * still yields the property repeatHoursSelected, the same name getRepeatHoursSelected would
	 * give.
	 */
	public Integer getrepeatHoursSelected() {
		return repeatHoursSelected;
	}

	/**
	 * Pairs with the getter above under the same property name repeatHoursSelected, so request
	 * population can set this field through it.
	 */
	public void setrepeatHoursSelected(Integer repeatHoursSelected) {
		this.repeatHoursSelected = repeatHoursSelected;
	}

	public String getDateSelected() {
		return dateSelected;
	}

	public void setDateSelected(String dateSelected) {
		this.dateSelected = dateSelected;
	}

	public Integer getWeekDaySelected() {
		return weekDaySelected;
	}

	public void setWeekDaySelected(Integer weekDaySelected) {
		this.weekDaySelected = weekDaySelected;
	}

	public Integer getMonthDaySelected() {
		return monthDaySelected;
	}

	public void setMonthDaySelected(Integer monthDaySelected) {
		this.monthDaySelected = monthDaySelected;
	}

	public Integer getSkipFrequency() {
		return skipFrequency;
	}

	public void setSkipFrequency(Integer skipFrequency) {
		this.skipFrequency = skipFrequency;
	}

	public String getDataSourceType() {
		return dataSourceType;
	}

	public void setDataSourceType(String dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public String getDataSourcesSelected() {
		return dataSourcesSelected;
	}

	public void setDataSourcesSelected(String dataSourcesSelected) {
		this.dataSourcesSelected = dataSourcesSelected;
	}

	public String getDataSourcesSelectedNames() {
		return dataSourcesSelectedNames;
	}

	public void setDataSourcesSelectedNames(String dataSourcesSelectedNames) {
		this.dataSourcesSelectedNames = dataSourcesSelectedNames;
	}

	public boolean getDataSourcesChangedFlag() {
		return dataSourcesChangedFlag;
	}

	public void setDataSourcesChangedFlag(boolean dataSourcesChangedFlag) {
		this.dataSourcesChangedFlag = dataSourcesChangedFlag;
	}

	public boolean getDefaultCredentialsUsedFlag() {
		return defaultCredentialsUsedFlag;
	}

	public void setDefaultCredentialsUsedFlag(boolean defaultCredentialsUsedFlag) {
		this.defaultCredentialsUsedFlag = defaultCredentialsUsedFlag;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getCredentialsChangedFlag() {
		return credentialsChangedFlag;
	}

	public void setCredentialsChangedFlag(boolean credentialsChangedFlag) {
		this.credentialsChangedFlag = credentialsChangedFlag;
	}

	public boolean getPasswordChangedFlag() {
		return passwordChangedFlag;
	}

	public void setPasswordChangedFlag(boolean passwordChangedFlag) {
		this.passwordChangedFlag = passwordChangedFlag;
	}

	public String getRangeDateType() {
		return rangeDateType;
	}

	public void setRangeDateType(String rangeDateType) {
		this.rangeDateType = rangeDateType;
	}

	public String getCustomRangeDateFrom() {
		return customRangeDateFrom;
	}

	public void setCustomRangeDateFrom(String customRangeDateFrom) {
		this.customRangeDateFrom = customRangeDateFrom;
	}

	public String getCustomRangeDateTo() {
		return customRangeDateTo;
	}

	public void setCustomRangeDateTo(String customRangeDateTo) {
		this.customRangeDateTo = customRangeDateTo;
	}

	public String getLastNDaysDateRange() {
		return lastNDaysDateRange;
	}

	public void setLastNDaysDateRange(String lastNDaysDateRange) {
		this.lastNDaysDateRange = lastNDaysDateRange;
	}

	/**
	 * Returns the list itself, not a copy, so a caller that adds to it changes the form's list;
	 * after reset it returns null.
	 */
	public ArrayList getContentFilterList() {
		return contentFilterList;
	}

	public void setContentFilterList(ArrayList contentFilterList) {
		this.contentFilterList = contentFilterList;
	}

	public String getContentFilterValue() {
		return contentFilterValue;
	}

	public void setContentFilterValue(String contentFilterValue) {
		this.contentFilterValue = contentFilterValue;
	}

	public String getAttachmentFileSizeRelation() {
		return attachmentFileSizeRelation;
	}

	public void setAttachmentFileSizeRelation(String attachmentFileSizeRelation) {
		this.attachmentFileSizeRelation = attachmentFileSizeRelation;
	}

	public String getAttachmentFileSizeKeyword() {
		return attachmentFileSizeKeyword;
	}

	public void setAttachmentFileSizeKeyword(String attachmentFileSizeKeyword) {
		this.attachmentFileSizeKeyword = attachmentFileSizeKeyword;
	}

	/**
	 * Clears the form, so a new schedule starts empty.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Struts calls reset before copying request parameters in, so clearing each field here
		// means a parameter the request lacks leaves its field null or false rather than a value
		// from an earlier use of the same form instance.
		organizationID = null;
		organizationName = null;
		scheduleName = null;
		scheduleDescription = null;
		taskName = null;
		taskNameValue = null;
		scheduleType = null;
		// The flags return to false, so a flag is true after population only if the request sends
		// it as true; an absent parameter cannot switch it off by itself.
		scheduleTypeChangedFlag = false;
		hoursSelected = null;
		minutesSelected = null;
		repeatHoursSelected = null;
		dateSelected = null;
		weekDaySelected = null;
		monthDaySelected = null;
		skipFrequency = null;
		dataSourceType = null;
		dataSourcesSelected = null;
		dataSourcesSelectedNames = null;
		dataSourcesChangedFlag = false;
		defaultCredentialsUsedFlag = false;
		userName = null;
		// The password is cleared like every other field, so it is present after population only
		// when the request sends it again.
		password = null;
		credentialsChangedFlag = false;
		passwordChangedFlag = false;
		rangeDateType = null;
		customRangeDateFrom = null;
		customRangeDateTo = null;
		lastNDaysDateRange = null;
		// Set to null, not to an empty list, so code that reads getContentFilterList after reset
		// must allow for null.
		contentFilterList = null;
		contentFilterValue = null;
		attachmentFileSizeRelation = null;
		attachmentFileSizeKeyword = null;
	}
}
