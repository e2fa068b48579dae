/*
 * Gathers mailbox policies for one organization from its global catalog through a native call and
 * stores them in the MailboxPolicyDetails table, matching existing rows by object GUID. While it
 * writes each row it also fills static lookups from policy DN to policy ID and from ID to name,
 * and records the default policy's ID; the static getters serve these to other code. The lookups
 * live for the whole process and are shared by every organization gathered, so their answers come
 * from the latest gather that stored a given DN or ID.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.MbxPolicy;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class MbxPolicyHandler implements ReportHandler {
	
	/**
	 * Returns the organization's policies as MbxPolicy objects for the given global catalog and
	 * credentials; the caller treats a null result the same as an empty list.
	 */
	private native ArrayList getPolicyDetails(String GC,Properties credentials);
	/**
	 * Maps policy DN to POLICY_ID; each gather adds entries and none are removed in this class, so
	 * a DN stored by an earlier gather still resolves.
	 */
	private static HashMap policyDNIdMap = new HashMap();
	/**
	 * Maps POLICY_ID to policy name and is filled at the same step as the DN map.
	 */
	private static HashMap policyIdNameMap = new HashMap();
	/**
	 * Cleared at each gather; stays null until a gathered policy reports itself as the default.
	 */
	private static Long defaultId = null;
	
	
	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {
		try{
			
			// Each gather starts without a default, so an organization that has none does not keep
			// the one of the organization gathered before it.
			defaultId = null;
			Criteria orgCriteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations", orgCriteria);
			// With no Organizations row for orgId nothing is gathered or written, and the method
			// still returns true.
			if(!dataObject.isEmpty()) {
				Row orgRow = dataObject.getRow("Organizations");
				String gc = (String)orgRow.get("GLOBAL_CATALOG");
				
				Long credentialId = (Long)orgRow.get("CREDENTIAL_ID");
				Properties domainCred = DefaultGatheringUtil.getDomainCredentials(credentialId);
				
				ArrayList policyList = getPolicyDetails(gc, domainCred);
				
				
				// Loads every MailboxPolicyDetails row, not only this organization's, so the GUID
				// lookup below finds a stored policy whatever ORG_ID it has; that row's ORG_ID is
				// then set to orgId.
				DataObject dataObj = CommonUtil.getPersistence().get("MailboxPolicyDetails",(Criteria)null);
				
				// Only a non-empty gather marks the organization's stored policies as DELETED;
				// each policy gathered again is set back to not deleted below, so only those
				// missing from this gather stay marked. A null or empty result leaves the stored
				// rows untouched.
				if((policyList != null) && (policyList.size() != 0) ) {
					Iterator orgRows = dataObj.getRows("MailboxPolicyDetails", new Criteria(Column.getColumn("MailboxPolicyDetails", "ORG_ID"), orgId, 0));
					while(orgRows.hasNext()) {
						Row orgPolRow = (Row)orgRows.next();
						orgPolRow.set("DELETED", Boolean.TRUE);
						dataObj.updateRow(orgPolRow);
					}
				}
				
				if(policyList == null) {
					policyList = new ArrayList();
				}
				for(Iterator iterator = policyList.iterator();iterator.hasNext();) {
					MbxPolicy mbxPol = (MbxPolicy)iterator.next();
					Criteria criteria = new Criteria(Column.getColumn("MailboxPolicyDetails", "OBJECT_GUID"),mbxPol.getGUID(),0);
					Row mbxRow = dataObj.getRow("MailboxPolicyDetails",criteria);
					// A GUID with no stored row gets a new row whose generated values are filled
					// in before its POLICY_ID is read into the lookups below.
					if(mbxRow == null) {
						 mbxRow = new Row("MailboxPolicyDetails");
						 DBUtil.fillGeneratedValues(mbxRow);
					}
					
				     
					mbxRow.set("POLICY_NAME", mbxPol.getName());
					mbxRow.set("OBJECT_GUID", mbxPol.getGUID());
					mbxRow.set("POLICY_DN", mbxPol.getDN());
					mbxRow.set("POLICY_CREATED_TIME", mbxPol.getCreatedTime());
					mbxRow.set("POLICY_MODIFIED_TIME", mbxPol.getModifiedTime());
					mbxRow.set("REFRESH_INTERVAL", mbxPol.getRefreshInterval());
					mbxRow.set("PWD_HISTORY", mbxPol.getPwdHist());
					mbxRow.set("PWD_EXP", mbxPol.getPwdExp());
					mbxRow.set("DEVICE_LOCK", mbxPol.getLockTime());
					mbxRow.set("PWD_MIN_LENGTH", mbxPol.getPwdLength());
					mbxRow.set("COMPLEX_CHARS", mbxPol.getCompChars());
					mbxRow.set("FAILED_ATTEMPTS", mbxPol.getFailedAttempts());
					mbxRow.set("MAX_ATTACH_SIZE", mbxPol.getAttachSize());
					mbxRow.set("MAIL_SIZE_LIMIT", mbxPol.getMailLimit());
					mbxRow.set("EMAIL_AGE", mbxPol.getMailAgeFilter());
					mbxRow.set("CALENDAR_AGE", mbxPol.getCalendarAgeFilter());
					mbxRow.set("MOBILE_FLAGS", mbxPol.getMobileFlags());
					mbxRow.set("DELETED", Boolean.FALSE);
					mbxRow.set("MOBILE_ADD_FLAGS", mbxPol.getAddedFlags());
					mbxRow.set("ORG_ID", orgId);
					
					// The ID put here is the stored one for a reused row, or the one
					// fillGeneratedValues placed in a new row.
					policyDNIdMap.put(mbxPol.getDN(), (Long)mbxRow.get("POLICY_ID"));
					policyIdNameMap.put((Long)mbxRow.get("POLICY_ID"), mbxPol.getName());
					
					// If several gathered policies report themselves as default, the last one in
					// the list wins.
					if(mbxPol.isDefault()) {
						defaultId = (Long)mbxRow.get("POLICY_ID");
					}
					
					// The DataObject is queried again instead of testing mbxRow, because a new row
					// is not part of it until addRow; a reused row is updated in place.
					if (dataObj.getRow("MailboxPolicyDetails",criteria)==null) {
						dataObj.addRow(mbxRow);
					}
					else {
						dataObj.updateRow(mbxRow);
					}
				}
				// The DELETED marks, additions and updates are all committed by this one update,
				// so an exception before it writes none of them.
				CommonUtil.getPersistence().update(dataObj);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Errors are only printed, so callers get true even when gathering or writing failed.
		return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
		return null;
	}
	
	public static Long getDefaultId() {
		return defaultId;
	}
	
	/**
	 * Returns null for a DN that no gather has stored.
	 */
	public static Long getPolicyId(String dn) {
		return (Long)policyDNIdMap.get(dn);
	}
	
	/**
	 * Returns null for an ID that no gather has stored.
	 */
	public static String getPolicyName(Long id) {
		return (String)policyIdNameMap.get(id);
	}

}
