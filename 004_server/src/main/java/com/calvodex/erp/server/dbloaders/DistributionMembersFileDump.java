package com.calvodex.erp.server.dbloaders;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.DistributionGroupMember;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Writes distribution group members to the DistributionMembers temp table. A member keeps the
 * DIST_MEMBER_ID of its row (same distinguished name in the same group) when there is one;
 * otherwise a new id is generated for it.
 */
public class DistributionMembersFileDump extends FileDumpWriter {

	public DistributionMembersFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList members, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		HashMap<String, Long> memberIds = columns.contains("DIST_MEMBER_ID") ? getMemberIds(members) : new HashMap<String, Long>();
		Iterator iterator = members.iterator();
		while (iterator.hasNext()) {
			DistributionGroupMember dgm = (DistributionGroupMember) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				writeToFile += getMemberFieldValue(columns.get(i), dgm, memberIds);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	/**
	 * Ids of the stored members of the groups in the list, keyed by group guid and distinguished
	 * name (lower case).
	 */
	private HashMap<String, Long> getMemberIds(ArrayList members) {
		HashMap<String, Long> memberIds = new HashMap<String, Long>();
		HashSet<String> groupGuids = new HashSet<String>();
		for (Object member : members) {
			groupGuids.add(((DistributionGroupMember) member).getGroupGuid());
		}
		try {
			DataObject dObj = CommonUtil.getPersistence().get("DistributionMembers",
					new Criteria(Column.getColumn("DistributionMembers", "DIST_GUID"), groupGuids.toArray(), QueryConstants.IN));
			Iterator itr = dObj.getRows("DistributionMembers");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				memberIds.put(getKey((String) row.get("DIST_GUID"), (String) row.get("DISTINGUISHED_NAME")), (Long) row.get("DIST_MEMBER_ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return memberIds;
	}

	private static String getKey(String groupGuid, String dn) {
		return (groupGuid + "|" + dn).toLowerCase();
	}

	private Long getMemberId(DistributionGroupMember dgm, HashMap<String, Long> memberIds) {
		String key = getKey(dgm.getGroupGuid(), (dgm.getDN() == null ? null : DBUtil.trimLengthyCharacters(dgm.getDN(), 1000)));
		Long memberId = memberIds.get(key);
		if (memberId == null) {
			try {
				Row row = new Row("DistributionMembers");
				DBUtil.fillGeneratedValues(row);
				memberId = (Long) row.get("DIST_MEMBER_ID");
				memberIds.put(key, memberId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return memberId;
	}

	private String getMemberFieldValue(String fieldName, DistributionGroupMember dgm, HashMap<String, Long> memberIds) {
		Object value = null;
		if (fieldName.equals("DIST_MEMBER_ID")) {
			value = getMemberId(dgm, memberIds);
		} else if (fieldName.equals("DIST_MEMBER_GUID")) {
			value = dgm.getGuid();
		} else if (fieldName.equals("DIST_MEMBER_NAME")) {
			value = dgm.getCommonName();
		} else if (fieldName.equals("DISTINGUISHED_NAME")) {
			value = (dgm.getDN() == null ? null : DBUtil.trimLengthyCharacters(dgm.getDN(), 1000));
		} else if (fieldName.equals("DIST_MEMBER_EMAIL")) {
			value = dgm.getMail();
		} else if (fieldName.equals("DIST_MEMBER_TYPE")) {
			value = dgm.getMemberType();
		} else if (fieldName.equals("DIST_GUID")) {
			value = dgm.getGroupGuid();
		} else if (fieldName.equals("DELETED")) {
			value = dgm.getDeleted() != null ? dgm.getDeleted() : Integer.valueOf(0);
		} else if (fieldName.equals("TIMESTAMP")) {
			value = dgm.getDateTime();
		} else if (fieldName.equals("ORG_ID")) {
			value = dgm.getOrgID();
		} else if (fieldName.equals("OU_ID")) {
			value = dgm.getOuID();
		}
		// A member's guid and type stay "-1" until DistributionListMembershipGatheringTask.populateMemberTable resolves
		// them by distinguished name; the member count counts them meanwhile.
		if (value == null || value.equals("-1") && !fieldName.equals("DIST_MEMBER_GUID") && !fieldName.equals("DIST_MEMBER_TYPE")) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value.toString());
	}
}
