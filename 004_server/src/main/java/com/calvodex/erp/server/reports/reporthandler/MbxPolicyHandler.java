package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

/**
 * Copies an organization's mailbox policies from the directory into MailboxPolicyDetails. It also
 * fills static lookups (DN to id, id to name, default id) that every instance and organization
 * share. The default id is cleared at each gather; other entries are added or overwritten, never
 * removed.
 */
public class MbxPolicyHandler extends ReportHandler{
	private static final HashMap POLICYDNIDMAP = new HashMap();
	private static HashMap policyIdNameMap = new HashMap();
	private static Long defaultId=null;
	
	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {
	    try
	      {	      
	    	// Each gather starts without a default, so an organization that has none does not
	    	// keep the one of the organization gathered before it.
	    	defaultId=null;
	    	// The same criteria filters both Organizations and MailboxPolicyDetails by ORG_ID.
	    	Criteria crit = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
	    	DataObject dataObject = CommonUtil.getPersistence().get("Organizations", crit);
	       
	    	if(!dataObject.isEmpty()) {
	    		Row orgRow = dataObject.getRow("Organizations");   		
	    		String gc=(String) orgRow.get("GLOBAL_CATALOG");
	    		Properties domainCred=DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID"));
	    		ArrayList policyList=getPolicyDetails(gc,domainCred);//JNI Call	    	
	    		if (policyList == null) {
	    			policyList = new ArrayList();
	    		}
	    		DataObject dataObj= CommonUtil.getPersistence().get("MailboxPolicyDetails", crit);    		
	    		// Existing rows are flagged deleted only when the gather returned policies, so an
	    		// empty result leaves the stored rows untouched. Policies seen again are set back
	    		// to not deleted below; the rest stay deleted.
	    		if ((policyList != null) && (policyList.size() != 0)) {//mark old records deleted if new records are present
	    			dataObj.set("MailboxPolicyDetails","DELETED",true);	    
	    		}	    		
	    		for (Iterator i = policyList.iterator(); i.hasNext(); ) {
	    			MbxPolicy mbxPol=(MbxPolicy)i.next();
	    			Criteria criteria = new Criteria(Column.getColumn("MailboxPolicyDetails", "OBJECT_GUID"), mbxPol.getGUID(), QueryConstants.EQUAL);
	    			// Matching is by OBJECT_GUID, so a renamed or moved policy updates its
	    			// existing row.
	    			Row mbxRow=dataObj.getRow("MailboxPolicyDetails", criteria);
	    			if(mbxRow==null){
	    				mbxRow=new Row("MailboxPolicyDetails");
	    				// New rows get their generated values now so POLICY_ID can be read for the
	    				// lookups below, before anything is persisted.
	    				DBUtil.fillGeneratedValues(mbxRow);
	    			}	    			 
	    			mbxRow.set("POLICY_NAME",mbxPol.getName());
	    			mbxRow.set("OBJECT_GUID",mbxPol.getGUID());
	    			mbxRow.set("POLICY_DN",mbxPol.getDN());
	    			mbxRow.set("POLICY_CREATED_TIME",mbxPol.getCreatedTime());
	    			mbxRow.set("POLICY_MODIFIED_TIME",mbxPol.getModifiedTime());
	    			mbxRow.set("REFRESH_INTERVAL",mbxPol.getRefreshInterval());
	    			mbxRow.set("PWD_HISTORY",mbxPol.getPwdHist());
	    			mbxRow.set("PWD_EXP",mbxPol.getPwdExp());
	    			mbxRow.set("DEVICE_LOCK",mbxPol.getLockTime());
	    			mbxRow.set("PWD_MIN_LENGTH",mbxPol.getPwdLength());
	    			mbxRow.set("COMPLEX_CHARS",mbxPol.getCompChars());
	    			mbxRow.set("FAILED_ATTEMPTS",mbxPol.getFailedAttempts());
	    			mbxRow.set("MAX_ATTACH_SIZE",mbxPol.getAttachSize());
	    			mbxRow.set("MAIL_SIZE_LIMIT",mbxPol.getMailLimit());
	    			mbxRow.set("EMAIL_AGE",mbxPol.getMailAgeFilter());
	    			mbxRow.set("CALENDAR_AGE",mbxPol.getCalendarAgeFilter());
	    			mbxRow.set("MOBILE_FLAGS",mbxPol.getMobileFlags());
	    			mbxRow.set("DELETED",false);
	    			mbxRow.set("MOBILE_ADD_FLAGS",mbxPol.getAddedFlags());
	    			mbxRow.set("ORG_ID", orgId);
	    			// The lookups are filled while rows are built, before the single update below
	    			// writes them.
	    			POLICYDNIDMAP.put(mbxPol.getDN(),(Long)mbxRow.get("POLICY_ID"));
	    			policyIdNameMap.put((Long)mbxRow.get("POLICY_ID"),mbxPol.getName());
	    			if(mbxPol.isDefault()){
	    				// If several policies are marked default, the last one seen wins. If none
	    				// is, it stays null.
	    				defaultId=(Long)mbxRow.get("POLICY_ID");	    				
	    			}
	    			// Looks the row up again to decide between add and update, because mbxRow was
	    			// replaced for new policies.
	    			if(dataObj.getRow("MailboxPolicyDetails", criteria)==null){
	    				dataObj.addRow(mbxRow);
	    			}
	    			else{
	    				dataObj.updateRow(mbxRow);
	    			}	    			
	    		}	    		
	    		// One update writes every added, changed and deleted-flagged row together.
	    		CommonUtil.getPersistence().update(dataObj);	    		
	    	}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	    return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId,Long loginId){
		return null;
	}
	
	private native ArrayList getPolicyDetails(String globalCatlog, Properties domainProperties);
	
	/**
	 * Null unless the last gather saw a default policy.
	 */
	public static Long getDefaultId(){
		return defaultId;
	}
	
	public static Long getPolicyId(String dn){
		return (Long)POLICYDNIDMAP.get(dn);
	}
	
	public static String getPolicyName(Long id){
		return (String)policyIdNameMap.get(id);
	}
}
