/*
 * Builds a mobile device mailbox policy from a Properties map of directory attributes, converting
 * raw values as it reads them. The two timestamps go through TimeUtil.getSystemTimeFromLong. Four
 * numeric attributes are integer-divided (by 3600, 3600*24, 60 and 1024) unless they are "-1",
 * which is kept; plain counts fall back to -1 when absent; the two age filters become text labels.
 * The default flag comes from a bit of msExchMobileFlags, and the getters and toString only read
 * the converted fields.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.Properties;

public class MbxPolicy{
	private String name;
	private String policyDN;
	private Timestamp createTimeStamp;
	private Timestamp modifyTimeStamp;
	private Integer policyRefreshInterval;
	private String objectGUID;
	private Integer msExchMobileFlags;
	private Integer msExchMobileAdditionalFlags;
	private Integer noOfPreviousPasswordsDisallowed;
	private Integer passwordExpiration;
	private Integer maxInactivityTimeDeviceLock;
	private Integer minDevicePasswordLength;
	private Integer minDevicePasswordComplexCharacters;
	private Integer maxDevicePasswordFailedAttempts;
	private Integer maxEmailBodyTruncationSize;
	private String maxEmailAgeFilter;
	private String maxCalendarAgeFilter;
	private Integer initialMaxAttachmentSize;
	private Boolean isDefault;
	
	public MbxPolicy(Properties prop){
		this.name = prop.getProperty("name");
		this.policyDN = prop.getProperty("distinguishedName");
		// Both timestamp attributes must be numeric strings, since Long.parseLong throws on null
		// or other text.
		createTimeStamp = new Timestamp(TimeUtil.getSystemTimeFromLong(Long.parseLong(prop.getProperty("createTimeStamp"))));
		modifyTimeStamp = new Timestamp(TimeUtil.getSystemTimeFromLong(Long.parseLong(prop.getProperty("modifyTimeStamp"))));
		this.objectGUID = prop.getProperty("objectGUID");
		
		String refresh = prop.getProperty("msExchMobileDevicePolicyRefreshInterval");
		// An absent attribute leaves the field null, unlike getInteger which gives -1. "7200"
		// gives 2, "5400" gives 1 by integer division, and "-1" stays -1.
		if(refresh != null){
			if(!refresh.equals("-1"))
				policyRefreshInterval = new Integer(Integer.parseInt(refresh)/3600);
			else
				policyRefreshInterval = new Integer(-1);
		}
		
		String mobileflags = prop.getProperty("msExchMobileFlags");
		if(mobileflags != null){
			// A value of "-1" is stored as 0, so the bit test for isDefault sees no bits set.
			if(mobileflags.equals("-1"))
				msExchMobileFlags = Integer.parseInt("0");
			else
				msExchMobileFlags = Integer.parseInt(mobileflags);
		}
		
		String mobileaddflags = prop.getProperty("msExchMobileAdditionalFlags");
		if(mobileaddflags != null){
			if(mobileaddflags.equals("-1"))
				msExchMobileAdditionalFlags = Integer.parseInt("0");
			else
				msExchMobileAdditionalFlags = Integer.parseInt(mobileaddflags);
		}
		
		this.noOfPreviousPasswordsDisallowed = getInteger(prop.getProperty("msExchMobileDeviceNumberOfPreviousPasswordsDisallowed"));
		
		String pwdExp = prop.getProperty("msExchMobileDevicePasswordExpiration");
		if(pwdExp != null){
			if(!pwdExp.equals("-1"))
				passwordExpiration = new Integer(Integer.parseInt(pwdExp)/(3600*24));
			else
				passwordExpiration = new Integer(-1);
		}
		
		String inactTime = prop.getProperty("msExchMobileMaxInactivityTimeDeviceLock");
		if(inactTime != null){
			if(!inactTime.equals("-1"))
				maxInactivityTimeDeviceLock = new Integer(Integer.parseInt(inactTime)/60);
			else
				maxInactivityTimeDeviceLock = new Integer(-1);
		}
		
		this.minDevicePasswordLength = getInteger(prop.getProperty("msExchMobileMinDevicePasswordLength"));
		this.minDevicePasswordComplexCharacters = getInteger(prop.getProperty("msExchMobileMinDevicePasswordComplexCharacters"));
		this.maxDevicePasswordFailedAttempts = getInteger(prop.getProperty("msExchMobileMaxDevicePasswordFailedAttempts"));
		
		String maxAttch = prop.getProperty("msExchMobileInitialMaxAttachmentSize");
		if(maxAttch != null ){
			if(!maxAttch.equals("-1"))
				initialMaxAttachmentSize = new Integer(Integer.parseInt(maxAttch)/(1024));
			else
				initialMaxAttachmentSize = new Integer(-1);
		}
		
		this.maxEmailBodyTruncationSize = getInteger(prop.getProperty("msExchMobileMaxEmailBodyTruncationSize"));
		// Both age filters must be present, because getPeriod calls equals on its argument.
		this.maxEmailAgeFilter = getPeriod(prop.getProperty("msExchMobileMaxEmailAgeFilter"));
		this.maxCalendarAgeFilter = getPeriod(prop.getProperty("msExchMobileMaxCalendarAgeFilter"));
		
		// 0x1000 equals 4096, so this is true exactly when that bit is set: flags 4097 give true,
		// 1 gives false. It relies on msExchMobileFlags having been read, since the Integer is
		// unboxed.
		isDefault = (msExchMobileFlags.intValue() & 0x1000) == 4096;
	}
	
	/**
	 * A missing value gives -1; a non-numeric one throws NumberFormatException.
	 */
	private Integer getInteger(String value){
		if(value != null)
			return Integer.parseInt(value);
		return -1;
	}
	/**
	 * "-1" and "1" to "7" map to the fixed labels below, checked in order; any other code gives an
	 * empty string.
	 */
	private String getPeriod(String ageFilter){
		if(ageFilter.equals("-1")) return "All Items";
		if(ageFilter.equals("1")) return "One Day";
		if(ageFilter.equals("2")) return "Three Days";
		if(ageFilter.equals("3")) return "One Week";
		if(ageFilter.equals("4")) return "Two Weeks";
		if(ageFilter.equals("5")) return "One Month";
		if(ageFilter.equals("6")) return "Three Months";
		if(ageFilter.equals("7")) return "Six Months";
		return "";
	}
	
	public String getName(){ return name; }
	public String getGUID(){ return objectGUID; }
	public String getDN(){ return policyDN; }
	public Timestamp getCreatedTime(){ return createTimeStamp; }
	public Timestamp getModifiedTime(){ return modifyTimeStamp; }
	public Integer getRefreshInterval(){ return policyRefreshInterval; }
	public Integer getPwdHist(){ return noOfPreviousPasswordsDisallowed; }
	public Integer getPwdExp(){ return passwordExpiration; }
	/**
	 * The constructor always assigns isDefault, so this unboxing sees a value once construction
	 * has finished.
	 */
	public boolean isDefault(){ return isDefault.booleanValue(); }
	public Integer getLockTime(){ return maxInactivityTimeDeviceLock; }
	public Integer getPwdLength(){ return minDevicePasswordLength; }
	public Integer getCompChars(){ return minDevicePasswordComplexCharacters; }
	public Integer getFailedAttempts(){return maxDevicePasswordFailedAttempts; }
	public Integer getAttachSize(){ return initialMaxAttachmentSize; }
	public Integer getMailLimit(){ return maxEmailBodyTruncationSize; }
	public String getMailAgeFilter(){ return maxEmailAgeFilter; }
	public String getCalendarAgeFilter(){ return maxCalendarAgeFilter; }
	public Integer getMobileFlags(){ return msExchMobileFlags; }
	public Integer getAddedFlags(){ return msExchMobileAdditionalFlags; }
	 
	/**
	 * Lists most fields for logging; the GUID and the default flag are not included.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder("Policy : ");
		builder.append("Name -> "+name);
		builder.append(" policyDN -> "+policyDN);
		builder.append(" createTimeStamp -> "+createTimeStamp);
		builder.append(" modifyTimeStamp -> "+modifyTimeStamp);
		builder.append(" policyRefreshInterval -> "+policyRefreshInterval);
		builder.append(" noOfPreviousPasswordsDisallowed -> "+noOfPreviousPasswordsDisallowed);
		builder.append(" passwordExpiration -> "+passwordExpiration);
		builder.append(" maxInactivityTimeDeviceLock -> "+maxInactivityTimeDeviceLock);
		builder.append(" minDevicePasswordLength -> "+minDevicePasswordLength);
		builder.append(" minDevicePasswordComplexCharacters -> "+minDevicePasswordComplexCharacters);
		builder.append(" maxDevicePasswordFailedAttempts -> "+maxDevicePasswordFailedAttempts);
		builder.append(" initialMaxAttachmentSize -> "+initialMaxAttachmentSize);
		builder.append(" maxEmailBodyTruncationSize -> "+maxEmailBodyTruncationSize);
		builder.append(" maxEmailAgeFilter -> "+maxEmailAgeFilter);
		builder.append(" maxCalendarAgeFilter -> "+maxCalendarAgeFilter);
		builder.append(" msExchMobileFlags -> "+msExchMobileFlags);
		builder.append(" msExchMobileAdditionalFlags -> "+msExchMobileAdditionalFlags);
		builder.append(".");
		return builder.toString();
	}
}
