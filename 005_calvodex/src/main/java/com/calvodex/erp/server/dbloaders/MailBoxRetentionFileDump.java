package com.calvodex.erp.server.dbloaders;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the retention policy of each mailbox to the MailboxRetentionPolicies temp table. The
 * policy is the RetentionPolicies row of the mailbox's organization whose POLICY_DN is the
 * mailbox's template link; a mailbox without one (or whose policy is not known yet) gets no line.
 */
public class MailBoxRetentionFileDump extends FileDumpWriter {

	private HashMap<Long, DataObject> policiesByOrg = new HashMap<Long, DataObject>();

	public MailBoxRetentionFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList mailboxes, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator iterator = mailboxes.iterator();
		while (iterator.hasNext()) {
			Mailbox mb = (Mailbox) iterator.next();
			Long policyId = getPolicyId(mb);
			if (policyId == null) {
				continue;
			}
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				writeToFile += getRetentionFieldValue(columns.get(i), mb, policyId);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	private Long getPolicyId(Mailbox mb) {
		String templateLink = mb.getMailboxTemplateLink();
		if (templateLink == null || templateLink.isEmpty() || mb.getOrgID() == null) {
			return null;
		}
		try {
			DataObject policies = policiesByOrg.get(mb.getOrgID());
			if (policies == null) {
				policies = CommonUtil.getPersistence().get("RetentionPolicies", new Criteria(Column.getColumn("RetentionPolicies", "ORG_ID"), mb.getOrgID(), QueryConstants.EQUAL));
				policiesByOrg.put(mb.getOrgID(), policies);
			}
			Row row = policies.getRow("RetentionPolicies", new Criteria(Column.getColumn("RetentionPolicies", "POLICY_DN"), templateLink, QueryConstants.EQUAL, false));
			return row != null ? (Long) row.get("POLICY_ID") : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String getRetentionFieldValue(String fieldName, Mailbox mb, Long policyId) {
		Object value = null;
		if (fieldName.equals("MAILBOX_ID")) {
			value = mb.getMailboxID();
		} else if (fieldName.equals("POLICY_ID")) {
			value = policyId;
		} else if (fieldName.equals("ELC_MAILBOX_FLAGS")) {
			value = mb.getELCMailboxFlags();
		} else if (fieldName.equals("RETENTION_HOLD_START")) {
			value = mb.getRetentionHoldStartTime();
		} else if (fieldName.equals("RETENTION_HOLD_END")) {
			value = mb.getRetentionHoldEndTime();
		} else if (fieldName.equals("DELETED")) {
			value = "0";
		} else if (fieldName.equals("TIMESTAMP")) {
			value = mb.getDateTime();
		} else if (fieldName.equals("ORG_ID")) {
			value = mb.getOrgID();
		}
		if (value == null) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value.toString());
	}
}
