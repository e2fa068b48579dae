package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.erp.server.elasticsearch.ESUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectUtil {

	/**
	 * Returns an empty list when nothing matches or the query fails, because exceptions are
	 * printed, not rethrown.
	 */
	public static List<Map<String, Object>> getExternalDomainList(String searchPattern, int fromIndex, int range) {
		List<Map<String, Object>> objectList = new ArrayList<Map<String,Object>>();
		Connection connection = null;
		DataSet dataSet = null;
		Long count =new Long(0);
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));
			sq.addSelectColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_ID"));
			sq.addSelectColumn(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"));
			if(searchPattern != null && searchPattern != "") {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"),searchPattern,12, false));
			}
			// Sorting by name ascending keeps the pages from fromIndex consistent between calls.
			sq.setRange(new Range(fromIndex, range));
			sq.addSortColumn(new SortColumn(Column.getColumn("ExternalDomainTable","EXTERNAL_DOMAIN_NAME"), true));
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				Map<String, Object> objectMap = new HashMap<String,Object>();
				objectMap.put("Id", dataSet.getValue(1));
				objectMap.put("Name", dataSet.getValue(2));
				objectList.add(objectMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the connection even when the query throws.
			DBUtil.safeClose(dataSet, connection);
		}
		return objectList;
	}
	
	/**
	 * isManaged must match the MANAGED column exactly, and deleted rows are always excluded.
	 */
	private static Criteria getDefaultCriteria(Long orgId,boolean isManaged)
	{
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), Long.valueOf(549755813888L), 1);
		// The or is chained first, so the following and conditions apply to the combined
		// recipient-type test rather than to one branch of it.
		crit = crit.or(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), null, 0));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), isManaged,0));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, 0));
		return crit;
	}

	private static Criteria getDefaultCriteriaIncludeDeleted(Long orgId) {
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), Long.valueOf(549755813888L), 1);
		crit = crit.or(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), null, 0));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, 0));
		// Rows pass when deleted or managed, so a deleted mailbox is kept whatever its managed
		// flag, and an unmanaged one only if deleted.
		Criteria critA1 = new Criteria(Column.getColumn("Mailbox", "DELETED"), DBUtil.getDBBooleanValue("true"), 0);
		Criteria critA2 = new Criteria(Column.getColumn("Mailbox", "MANAGED"), DBUtil.getDBBooleanValue("true"), 0);
		crit = crit.and(critA1.or(critA2));

		return crit;
	}
	
	public static long getExternalUserListCount(String searchPattern) {
		Connection connection = null;
		DataSet dataSet = null;
		Long externalUserCount =new Long(0);
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));
			sq.addSelectColumn(Column.getColumn(null,"*").count());
			if(searchPattern != null && searchPattern != "") {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"),searchPattern,12, false));
			}
			dataSet = relAPI.executeQuery(sq, connection);
			// The count query yields a single row. On failure the method returns 0.
			while (dataSet.next()) {
				externalUserCount = Long.parseLong(dataSet.getValue(1).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		return externalUserCount;
	}
	public static List<Map<String, Object>> getExternalUserList(String searchPattern, int fromIndex, int range) {
		List<Map<String, Object>> objectList = new ArrayList<Map<String,Object>>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));
			sq.addSelectColumn(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_ID"));
			sq.addSelectColumn(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"));
			if(searchPattern != null && searchPattern != "") {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"),searchPattern,12, false));
			}
			// Pages use the same ascending email order, so the fromIndex and range pairs line up
			// with getExternalUserListCount.
			sq.setRange(new Range(fromIndex, range));
			sq.addSortColumn(new SortColumn(Column.getColumn("ExternalUserTable","EXTERNAL_USER_EMAIL"), true));
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				Map<String, Object> objectMap = new HashMap<String,Object>();
				objectMap.put("Id", dataSet.getValue(1));
				objectMap.put("Name", dataSet.getValue(2));
				objectList.add(objectMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		return objectList;
	}
	
	/**
	 * Returns the matching MAILBOX_ID values joined by commas. With isDefaultCriteria false and no
	 * "All except - " prefix, every Mailbox row is selected.
	 */
	public static String getMailboxIds(Long orgId,String val,boolean isDefaultCriteria)
	{
		String mailboxIds = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			Criteria c = null;
			if(isDefaultCriteria)
			{
				c = getDefaultCriteria(orgId, true);
			}
			if(val.startsWith("All except - "))
			{
				ArrayList<Integer> sikpingMbxIds = new ArrayList<Integer>();
				// For "All except - 4,9", indexOf("-")+2 skips the dash and the following space,
				// leaving "4,9". Every piece must parse as an int, or the exception ends the
				// method before the query runs.
				for (String value : val.substring(val.indexOf("-")+2).split(",")) {
					sikpingMbxIds.add(Integer.parseInt(value));
				}
				if(c != null)
				{
					c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sikpingMbxIds.toArray(),9));
				}
				else
				{
					c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sikpingMbxIds.toArray(),9);
				}
			}
			sq.setCriteria(c);
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				if(mailboxIds != null)
				{
					mailboxIds = mailboxIds+","+dataSet.getValue(1);
				}
				else
				{
					mailboxIds = dataSet.getValue(1).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		// Falls back to "0" when no row matched or the query failed, so callers always get a
		// non-empty comma list; rows 3 and 7 give "3,7".
		return mailboxIds != null ? mailboxIds : "0";
	}
	
	public static String getMailboxMailIds(Long orgId,String val,String ids,boolean isDefaultCriteria, Long cvid)
	{
		String mailboxes = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
			Criteria c = null;
			if(isDefaultCriteria)
			{
				// Deleted mailboxes are included only when both settings allow it for this cvid;
				// otherwise only managed, non-deleted ones are selected.
				if(CommonUtil.allowDeletedMailbox() && CommonUtil.isTrafficCVID(cvid)) {
					c = getDefaultCriteriaIncludeDeleted(orgId);
				} else {
					c = getDefaultCriteria(orgId, true);
				}
			}
			if(val.startsWith("All except - "))
			{
				ArrayList<Integer> sikpingMbxIds = new ArrayList<Integer>();
				for (String value : val.substring(val.indexOf("-")+2).split(",")) {
					sikpingMbxIds.add(Integer.parseInt(value));
				}
				if(c != null)
				{
					c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sikpingMbxIds.toArray(),9));
				}
				else
				{
					c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sikpingMbxIds.toArray(),9);
				}
			}
			else if(ids != null)
			{
				ArrayList<Integer> mbxIds = new ArrayList<Integer>();
				for (String value : ids.split(",")) {
					mbxIds.add(Integer.parseInt(value));
				}
				if(c != null)
				{
					c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIds.toArray(),8));
				}
				else
				{
					c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIds.toArray(),8);
				}
			}
			
			sq.setCriteria(c);
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				if(mailboxes != null)
				{
					mailboxes = mailboxes+","+dataSet.getValue("MAILBOX_EMAIL");
				}
				else
				{
					mailboxes = dataSet.getValue("MAILBOX_EMAIL").toString();
				}
			}
			// The pushed value is the full joined email list and can be null when no mailbox
			// matched.
			if(val.equalsIgnoreCase("All Mailboxes Selected")) {
				ESUtils.pushESSelectorValue(orgId, "MAILBOX_EMAIL", mailboxes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		// Unlike getMailboxIds, this returns null when no row matched or the query failed.
		return mailboxes;
	}
	
	/**
	 * Returns the DIST_EMAIL values of this org's non-deleted groups matching the criteria, joined
	 * by commas, or null when none match.
	 */
	public static String getGroupMailIds(Long orgId,String ids)
	{
		String groups = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			Criteria c = null;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
			sq.addSelectColumn(Column.getColumn("DistributionGroups", "DIST_GUID"));
			sq.addSelectColumn(Column.getColumn("DistributionGroups", "DIST_EMAIL"));
			ArrayList<Integer> mbxIds = new ArrayList<Integer>();
			c = new Criteria(Column.getColumn("DistributionGroups", "DIST_GUID"), mbxIds.toArray(),8);
			
			c = c.and(new Criteria(Column.getColumn("DistributionGroups", "ORG_ID"), orgId, 0));
			c = c.and(new Criteria(Column.getColumn("DistributionGroups", "DELETED"), false,0));
			sq.setCriteria(c);
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				if(groups != null)
				{
					groups = groups+","+dataSet.getValue("DIST_EMAIL");
				}
				else
				{
					groups = dataSet.getValue("DIST_EMAIL").toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		return groups;
	}
}
