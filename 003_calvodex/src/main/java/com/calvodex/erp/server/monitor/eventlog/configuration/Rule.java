/*
 * Holds one event condition and tests it against an event's attribute table. getRuleList turns the
 * AUDRule rows of a group into Rule objects, taking each one's key name, data type and
 * multi-valued flag from the shared RuleVariableHolder cache. evaluate reads the key from the
 * event table and hands it to a comparison helper chosen by the data type code. The size helpers
 * also write the matched object names and a threshold text back into that same table, so
 * evaluating changes the event. Exceptions inside the helpers are printed and give a false result.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * One condition: an event key, an operator code and a condition value, plus the data type code and
 * the multi-valued flag that together decide which comparison evaluate runs.
 */
public class Rule {

	private long id = 0;
	private int operation = 0;
	private String ruleVariable = null;
	/**
	 * Kept as read from the VALUE column. Each helper works on its toString(): the numeric test
	 * accepts a comma-separated list, the size tests expect a GB or MB suffix, and the server test
	 * also accepts a % suffix.
	 */
	private Object conditionValue = null;
	private int dataType = 0;
	/**
	 * When true, evaluate casts the event value to a List and passes if any element matches.
	 */
	private boolean isMultiValued = false;

	public Rule(Long id, String ruleVariable, int operation, Object conditionValue, int dataType, boolean isMultiValued) {
		this.id = id;
		this.ruleVariable = ruleVariable;
		this.operation = operation;
		this.conditionValue = conditionValue;
		this.dataType = dataType;
		this.isMultiValued = isMultiValued;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Object getConditionValue() {
		return conditionValue;
	}

	public void setConditionValue(Object conditionValue) {
		this.conditionValue = conditionValue;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String getRuleVariable() {
		return ruleVariable;
	}

	public void setRuleVariable(String ruleVariable) {
		this.ruleVariable = ruleVariable;
	}


	/**
	 * Loads all AUDRule rows and then filters them in memory by GROUP_ID against groupId. Each
	 * row's VARIABLE_ID is resolved through the RuleVariableHolder cache. Any exception is printed
	 * and the rules gathered so far are returned, so callers get an empty or partial list instead
	 * of an error.
	 */
	public static ArrayList<Rule> getRuleList(Long groupId) {
		ArrayList<Rule> ruleList = new ArrayList<Rule>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("AUDRule", (Row) null);
			Criteria groupCriteria = new Criteria(Column.getColumn("AUDRule", "GROUP_ID"), groupId, 0);
			Iterator<Row> ruleIter = dataObject.getRows("AUDRule", groupCriteria);
			while (ruleIter.hasNext()) {
				Row ruleRow = ruleIter.next();
				Long ruleId = (Long) ruleRow.get("RULE_ID");
				Long variableId = (Long) ruleRow.get("VARIABLE_ID");
				RuleVariable variable = RuleVariableHolder.getInstance().getRuleVariable(variableId);
				String val = (String) ruleRow.get("VALUE");
				// The variable's data type is narrowed from long to int here, and the VALUE column
				// is passed through unchanged as the condition value.
				Rule rule = new Rule(ruleId, variable.getName(), (Integer) ruleRow.get("OPERATOR"),
				        (Object) ruleRow.get("VALUE"), Long.valueOf(variable.getDataType()).intValue(), variable.isMultiValued());
				ruleList.add(rule);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ruleList;
	}

	/**
	 * Dispatches on the data type code: 1001 to compareStringValues, 1002 to numeric, 1003 to
	 * boolean, 1005 to the bit-mask test and 1006 to the size tests. A null event value gives
	 * false, except for the single-valued 1001 case, and so do the database null marker and any
	 * unlisted code. Multi-valued values are handled only for 1001 and 1005.
	 */
	public boolean evaluate(Hashtable<String, Object> eventTable) {
		Object value = null;
		value = (Object) eventTable.get(ruleVariable);
		boolean isSatisfied = false;
		// a missing single-valued string is compared as empty
		if (value == null && dataType == 1001 && !isMultiValued) {
			value = "";
		}
		// DBUtil's null marker is treated like an absent value, so such events never satisfy the
		// rule.
		if (value != null && !DBUtil.getDBNullChar().equals(value)) {
			if (!isMultiValued) {
				if (dataType == 1001) {
					isSatisfied = compareStringValues(value, conditionValue, operation);
				}
				else if (dataType == 1002) {
					isSatisfied = compareNumericValues(value, conditionValue, operation);
				}
				else if (dataType == 1003) {
					isSatisfied = compareBooleanValues(value, conditionValue, operation);
				}
				else if(dataType == 1005 && !value.equals("(null)")){
					isSatisfied = compareHexaValues(value, conditionValue, operation);
				}
				else if (dataType == 1006) {
					// Size rules also overwrite OBJECT_ALERT_NAME, OBJECT_NAMES and THRESHOLD in
					// eventTable.
					isSatisfied = compareSizeValues(value, conditionValue, operation, eventTable);
				}
				else if (dataType == 0) {
					isSatisfied = false;
				}
			}
			else {
				// Precondition: a multi-valued event value must be a List, because this cast sits
				// outside any try.
				List valueList = (List) value;
				if (dataType == 1001) {
					isSatisfied = compareMultipleStringValues(valueList, conditionValue, operation);
				}
				else if(dataType == 1005){
					// Stops at the first element that passes the mask test. An empty list leaves
					// the result false.
					for (Object element : valueList) {
						if (compareHexaValues(element, conditionValue, operation)) {
							isSatisfied = true;
							break;
						}
					}
				}
			}
		}
		return isSatisfied;
	}

	/**
	 * Produces, for example, "Rule :X -> <operator text> -> 5". A null key or condition is left
	 * out, but both arrows are kept.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Rule :");
		if (ruleVariable != null) {
			builder.append(ruleVariable);
		}
		builder.append(" -> ");
		builder.append(ActionConstants.getStringOperation(operation));
		builder.append(" -> ");
		if (conditionValue != null) {
			builder.append(conditionValue);
		}
		return builder.toString();
	}
	
	/**
	 * Both sides go through Long.decode, so decimal, 0x or # hex, and leading-zero octal text are
	 * accepted. Operation 1 passes when every bit set in the condition is also set in the value,
	 * and operation 2 is its negation. Example: value 0x13 and condition 0x3 give 0x13 & 0x3 =
	 * 0x3, so operation 1 passes. Other codes and decode failures give false.
	 */
	private boolean compareHexaValues(Object value, Object conditionValue, int operation){
		boolean flag = false;
		try{
			long conditionLong = Long.decode(conditionValue.toString());
			long valueLong = Long.decode(value.toString());
			if(operation == 1){
				if((valueLong & conditionLong) == conditionLong ){
					flag = true;
				}
				else{
					flag = false;
				}
			}
			else if(operation == 2){
				if((valueLong & conditionLong) == conditionLong ){
					flag = false;
				}
				else{
					flag = true;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Both sides are lowercased first, so every operator ignores case. Codes 1/2 test equality or
	 * its negation, 7/9 a prefix, 8/10 a suffix, and 13/14 and 11/12 a substring. Example: value
	 * "Admin Logon", condition "logon" and code 8 pass through endsWith. Unknown codes give false.
	 */
	private boolean compareStringValues(Object value, Object conditionValue, int operation) {
		boolean flag = false;
		try {
			String conditionString = conditionValue.toString().toLowerCase();
			String valueString = value.toString().toLowerCase();
			if (operation == 1) {
				flag = valueString.equalsIgnoreCase(conditionString);
			}
			else if (operation == 2) {
				flag = !valueString.equalsIgnoreCase(conditionString);
			}
			else if (operation == 7) {
				flag = valueString.startsWith(conditionString);
			}
			else if (operation == 9) {
				flag = !valueString.startsWith(conditionString);
			}
			else if (operation == 8) {
				flag = valueString.endsWith(conditionString);
			}
			else if (operation == 10) {
				flag = !valueString.endsWith(conditionString);
			}
			else if (operation == 13) {
				flag = valueString.contains(conditionString);
			}
			else if (operation == 14) {
				flag = !valueString.contains(conditionString);
			}
			else if (operation == 11) {
				// The substring spans the whole string, so code 11 gives the same result as code
				// 13.
				String Output = valueString.substring(0, valueString.length());
				flag = Output.contains(conditionString);
			}
			else if (operation == 12) {
				String Output = valueString.substring(0, valueString.length());
				flag = !Output.contains(conditionString);
			}
			else if (operation == 0)
				flag = false;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Passes as soon as one element satisfies compareStringValues. With a negated code this means
	 * that at least one element fails the plain test.
	 */
	private boolean compareMultipleStringValues(List valueList, Object conditionValue, int operation) {
		boolean flag = false;
		for (Object value : valueList) {
			if (compareStringValues(value, conditionValue, operation)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * The condition may list several numbers separated by commas. They are tried from last to
	 * first, and the first one that satisfies the operator ends the loop with true. Codes 1 to 6
	 * are ==, !=, <, <=, >, >= with the event value on the left. Example: condition "10,20", value
	 * 15 and code 3 pass on 15 < 20 at the first try. A non-numeric entry is printed and leaves
	 * the result false.
	 */
	private boolean compareNumericValues(Object value, Object conditionValue, int operation) {

		boolean flag = false;
		String[] arr = conditionValue.toString().split(",");
		int arrSize = arr.length - 1;
		try {
			for (; arrSize >= 0; arrSize--) {
				double conditionInt = Double.parseDouble(arr[arrSize].toString());
				double valueInt = Double.parseDouble(value.toString());
				if (operation == 1) {
					flag = (Double.compare(valueInt, conditionInt) == 0);
				}
				else if (operation == 2) {
					flag = (Double.compare(valueInt, conditionInt) != 0);
				}
				else if (operation == 3) {
					flag = (Double.compare(valueInt, conditionInt) < 0);
				}
				else if (operation == 4) {
					flag = (Double.compare(valueInt, conditionInt) <= 0);
				}
				else if (operation == 5) {
					flag = (Double.compare(valueInt, conditionInt) > 0);
				}
				else if (operation == 6) {
					flag = (Double.compare(valueInt, conditionInt) >= 0);
				}
				else if (operation == 0) {
					flag = false;
				}
				if (flag)
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Event text "0" and "1" map to false and true, and anything else goes through
	 * Boolean.valueOf. The condition always goes through Boolean.valueOf, so a condition of "1"
	 * counts as false. Code 1 tests equality, code 2 inequality.
	 */
	private boolean compareBooleanValues(Object value, Object conditionValue, int operation) {
		boolean flag = false;
		try {
			boolean conditionBoolean = Boolean.valueOf(conditionValue.toString());
			boolean valueBoolean;
			if (value.equals("0")) {
				valueBoolean = false;
			}
			else if (value.equals("1")) {
				valueBoolean = true;
			}
			else {
				valueBoolean = Boolean.valueOf(value.toString());
			}
			if (operation == 1) {
				flag = (valueBoolean == conditionBoolean);
			}
			else if (operation == 2) {
				flag = (valueBoolean != conditionBoolean);
			}
			else if (operation == 0) {
				flag = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Falls back to the nested "Message" table when the key is missing at the top level. That
	 * table must then be present.
	 */
	private Object getValue(Hashtable<String, Object> eventTable) {
		Object value = null;
		value = eventTable.get(ruleVariable);
		if (value == null) {
			Hashtable messageTable = (Hashtable) eventTable.get("Message");
			value = (Object) messageTable.get(ruleVariable);
		}
		return value;
	}

	/**
	 * Sends Server alert types to compareServerVols and Mailbox types to compareMbxSizes. Other
	 * types compare each size against one limit parsed from the condition: GB is multiplied by
	 * 1024*1024, MB by 1024, and each size is divided by 1024. Example: "2GB" gives a limit of
	 * 2097152, and a size of 3221225472 becomes 3145728, which exceeds it.
	 */
	private boolean compareSizeValues(Object value, Object conditionValue, int operation, Hashtable<String, Object> eventTable) {
		boolean flag = false;
		double limitVal = 0;
		String object_type = (String) eventTable.get("OBJECT_ALERT_TYPE");
		if (object_type.equalsIgnoreCase("Server")) {
			flag = compareServerVols(value, conditionValue, operation, eventTable);
		}
		else if (object_type.equalsIgnoreCase("Mailbox")) {
			flag = compareMbxSizes(value, conditionValue, operation, eventTable);
		}
		else {
			ArrayList<Long> sizes = (ArrayList<Long>) value;
			ArrayList<String> obj_names = (ArrayList<String>) eventTable.get("OBJECT_ALERT_NAME");
			String finalNames = "";
			int len = sizes.size();
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				statement = connection.createStatement();
				// Removes the last two characters as the unit. Any suffix other than GB or MB
				// leaves the number unscaled.
				String val = conditionValue.toString().substring(0, conditionValue.toString().length() - 2);
				limitVal = Double.parseDouble(val);
				if (conditionValue.toString().endsWith("GB")) {
					limitVal = limitVal * 1024 * 1024;
				}
				else if (conditionValue.toString().endsWith("MB")) {
					limitVal = limitVal * 1024;
				}
				// Names whose size is strictly above the limit are joined with commas in list
				// order. obj_names must line up index for index with sizes.
				for (int i = 0; i < len; i++) {
					double valueInt = Double.parseDouble(sizes.get(i).toString()) / 1024;
					boolean temp = Double.compare(valueInt, limitVal) > 0;
					if (temp) {
						if (finalNames == "") {
							finalNames = obj_names.get(i);
						}
						else {
							finalNames += "," + obj_names.get(i);
						}
					}
					flag = flag || temp;
				}
				// Replaces the name list with only the exceeding names, as one comma-joined
				// String.
				eventTable.put("OBJECT_ALERT_NAME", finalNames);
				eventTable.put("OBJECT_NAMES", finalNames);
				eventTable.put("THRESHOLD", conditionValue.toString());
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				DBUtil.safeClose(resultSet, statement, connection);
			}
		}
		return flag;
	}

	/**
	 * Picks the quota column from words in the condition: "Warning" gives STORAGE_QUOTA_LIMIT,
	 * "receive" or "post" gives HARD_QUOTA_LIMIT, and "send" gives OVER_QUOTA_LIMIT. With a
	 * column, obj_names holds mailbox IDs as text, and each limit comes from the mailbox's own
	 * setting or its store's setting. Without a column, the condition is parsed as a GB or MB
	 * size, as in compareSizeValues.
	 */
	private boolean compareMbxSizes(Object value, Object conditionValue, int operation, Hashtable<String, Object> eventTable) {
		boolean flag = false;
		double limitVal = 0;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		String colName = "";
		ArrayList<Long> sizes = (ArrayList<Long>) value;
		ArrayList<String> obj_names = (ArrayList<String>) eventTable.get("OBJECT_ALERT_NAME");
		String finalNames = "";
		if (conditionValue.toString().contains("Warning")) {
			colName = "STORAGE_QUOTA_LIMIT";
		}
		else {
			if (conditionValue.toString().contains("receive") || conditionValue.toString().contains("post")) {
				colName = "HARD_QUOTA_LIMIT";
			}
			else {
				if (conditionValue.toString().contains("send")) {
					colName = "OVER_QUOTA_LIMIT";
				}
				else {
					colName = null;
				}
			}
		}
		int len = sizes.size();
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			Hashtable privateStoreVals = new Hashtable();
			if (colName != null) {
				privateStoreVals = getPrivateStoreVal(colName);
			}
			if (colName != null) {
				Object[] mbxIds = obj_names.toArray(new Object[obj_names.size()]);
				SelectQueryImpl sel = new SelectQueryImpl(Table.getTable("Mailbox"));
				Join join1 = new Join("Mailbox", "MailboxProperties", new String[] { "MAILBOX_ID" },
				        new String[] { "MAILBOX_ID" }, 2);
				sel.addJoin(join1);
				sel.addSelectColumn(Column.getColumn("Mailbox", "PRIVATE_STORE_ID"));
				sel.addSelectColumn(Column.getColumn("MailboxProperties", "MAILBOX_ID"));
				sel.addSelectColumn(Column.getColumn("MailboxProperties", "DEFAULT_STORAGE_QUOTA_FLAG"));
				sel.addSelectColumn(Column.getColumn("MailboxProperties", colName));
				sel.addSelectColumn(Column.getColumn("Mailbox", colName));
				Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIds, 8);
				// Mailbox rows are filtered on MAILBOX_ID against the collected IDs, and
				// MailboxProperties is fetched whole once. Each mailbox is then looked up in
				// memory inside the loop.
				DataObject mbxDao = CommonUtil.getPersistence().get("Mailbox", c);
				DataObject mbxPropDao = CommonUtil.getPersistence().get("MailboxProperties",(Criteria)null);
				for (int i = 0; i < len; i++) {
					Long mbxId = new Long(obj_names.get(i));
					
					Criteria cri = new Criteria(Column.getColumn("MailboxProperties", "MAILBOX_ID"), mbxId, 0);
					Row mbxProRow = mbxPropDao.getRow("MailboxProperties", cri);
					Integer isDefault = (Integer) mbxProRow.get("DEFAULT_STORAGE_QUOTA_FLAG");
					// A flag of 1 takes the limit from the mailbox's private store. Any other
					// value takes it from the mailbox's own column.
					if (isDefault.intValue() == 1) {
						Criteria mbxCri = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxId, 0);
						Row mbxRow = mbxDao.getRow("Mailbox", mbxCri);
						Long id = (Long) mbxRow.get("PRIVATE_STORE_ID");
						Long dbVal = (Long) privateStoreVals.get(id);
						// -1 is getPrivateStoreVal's marker for a null quota, so such mailboxes
						// are skipped and never count as exceeding.
						if (dbVal.longValue() == -1) {
							continue;
						}
						// Store quota values are compared as stored, with no unit scaling, unlike
						// the branch that parses the condition.
						limitVal = dbVal.longValue();
					}
					else {
						Integer val = (Integer) mbxProRow.get(colName);
						if (val == null) {
							// A null per-mailbox quota skips the mailbox.
							continue;
						}
						limitVal = Long.parseLong(val.toString());
					}
					double valueInt = Double.parseDouble(sizes.get(i).toString()) / 1024;
					boolean temp = Double.compare(valueInt, limitVal) > 0;
					if (temp) {
						if (finalNames == "") {
							finalNames = mbxId.toString();
						}
						else {
							finalNames += "," + mbxId.toString();
						}
					}
					flag = flag || temp;
				}
			}
			else {
				for (int i = 0; i < len; i++) {
					// Parsed again on every pass, but the limit comes out the same for every
					// mailbox.
					String val = conditionValue.toString().substring(0, conditionValue.toString().length() - 2);
					limitVal = Double.parseDouble(val);
					if (conditionValue.toString().endsWith("GB")) {
						limitVal = limitVal * 1024 * 1024;
					}
					else if (conditionValue.toString().endsWith("MB")) {
						limitVal = limitVal * 1024;
					}
					double valueInt = Double.parseDouble(sizes.get(i).toString()) / 1024;
					boolean temp = Double.compare(valueInt, limitVal) > 0;
					if (temp) {
						if (finalNames == "") {
							finalNames = obj_names.get(i);
						}
						else {
							finalNames += "," + obj_names.get(i);
						}
					}
					flag = flag || temp;
				}
			}
			eventTable.put("OBJECT_ALERT_NAME", finalNames);
			eventTable.put("OBJECT_NAMES", finalNames);
			eventTable.put("THRESHOLD", conditionValue.toString());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			DBUtil.safeClose(resultSet, statement, connection);
		}
		return flag;
	}

	/**
	 * Return the privateStore Id and the associated quota values
	 */
	private Hashtable getPrivateStoreVal(String colName) {
		// Maps each PrivateStores row's ID to its value in colName, with null stored as -1. On
		// failure the map built so far is returned.
		Hashtable retVal = new Hashtable<Long, Long>();
		try{
			DataObject dobj = CommonUtil.getPersistence().get("PrivateStores", (Criteria)null);
			if(dobj.size("PrivateStores") != -1){
				Iterator iterator = dobj.getRows("PrivateStores");
				while(iterator.hasNext()){
						Row row = (Row)iterator.next();
						Long priStoreId = (Long) row.get("PRIVATE_STORE_ID");
						Integer value = (Integer) row.get(colName);
						if(value == null){
							retVal.put(priStoreId, -1L); // -1 means no quota limit
						}else{
							retVal.put(priStoreId, Long.parseLong(value.toString()));
						}
				}
			}
		}catch(Exception ex){ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Walks the lists UsedSpace, FreeSpace, OBJECT_ALERT_NAME and SERVER_NAMES by index. A %
	 * condition makes the limit that share of the UsedSpace entry, and a GB condition makes it GB
	 * times 1024. Used-space rules, or code 6, flag when UsedSpace minus FreeSpace is above the
	 * limit; free-space rules, or code 4, flag when FreeSpace is below it. Example: "80%" with 500
	 * and 50 gives a limit of 400 and a used value of 450, so the entry is flagged. Other
	 * conditions flag nothing.
	 */
	private boolean compareServerVols(Object value, Object conditionValue, int operation, Hashtable<String, Object> eventTable) {
		ArrayList<Long> totalVol = (ArrayList<Long>) eventTable.get("UsedSpace");
		ArrayList<Long> freeSpace = (ArrayList<Long>) eventTable.get("FreeSpace");
		boolean flag = false;
		double limitVal = 0;
		ArrayList<String> obj_names = (ArrayList<String>) eventTable.get("OBJECT_ALERT_NAME");
		ArrayList<String> serverNames = (ArrayList<String>) eventTable.get("SERVER_NAMES");
		Long catId = (Long) eventTable.get("CategoryId");
		String finalNames = "";
		String thresholdValue = "";
		int len = obj_names.size();
		try {
			for (int i = 0; i < len; i++) {
				double valueInt = 0;
				boolean temp = false;
				if (conditionValue.toString().contains("%")) {
					String val = conditionValue.toString().substring(0, conditionValue.toString().length() - 1);
					limitVal = Double.parseDouble(val);
					limitVal = (totalVol.get(i) * limitVal) / 100;
					if (ruleVariable.equalsIgnoreCase("UsedSpace") || (operation == 6)) {
						valueInt = totalVol.get(i) - freeSpace.get(i);
						temp = Double.compare(valueInt, limitVal) > 0;
					}
					else {
						if (ruleVariable.equalsIgnoreCase("FreeSpace") || (operation == 4)) {
							valueInt = freeSpace.get(i);
							temp = Double.compare(valueInt, limitVal) < 0;
						}
					}
				}
				else if (conditionValue.toString().endsWith("GB")) {
					String val = conditionValue.toString().substring(0, conditionValue.toString().length() - 2);
					limitVal = Double.parseDouble(val);
					limitVal = limitVal * 1024;
					if (ruleVariable.equalsIgnoreCase("UsedSpace") || (operation == 6)) {
						// the incoming byte size is converted to MB
						valueInt = (totalVol.get(i) - freeSpace.get(i)) / 1024;
						valueInt = valueInt / 1024;
						temp = Double.compare(valueInt, limitVal) > 0;
					}
					else {
						if (ruleVariable.equalsIgnoreCase("FreeSpace") || (operation == 4)) {
							valueInt = freeSpace.get(i) / 1024;
							valueInt = valueInt / 1024;
							temp = Double.compare(valueInt, limitVal) < 0;
						}
					}
				}
				if (temp) {
					String objName = obj_names.get(i);
					// For the drive-volume category the name becomes server name, a colon, and
					// Character.getNumericValue of the name's first character. Example: "C:" on
					// srv1 gives "srv1:12".
					if (catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume"))) {
						String str = serverNames.get(i);
						objName = objName.substring(0, 1);
						objName = str + ":" + Character.getNumericValue(objName.charAt(0));
					}
					if (finalNames == "") {
						finalNames = objName;
					}
					else {
						finalNames += "," + objName;
					}
				}
				flag = flag || temp;
			}
			eventTable.put("OBJECT_ALERT_NAME", finalNames);
			eventTable.put("OBJECT_NAMES", finalNames);
			// A threshold text is set only for the UsedSpace and FreeSpace keys. Any other key
			// gets an empty THRESHOLD.
			if (ruleVariable.equalsIgnoreCase("UsedSpace")) {
				thresholdValue = "Used Space greater than " + conditionValue.toString();
			}
			else if (ruleVariable.equalsIgnoreCase("FreeSpace")) {
				thresholdValue = "Free Space lesser than " + conditionValue.toString();
			}
			eventTable.put("THRESHOLD", thresholdValue);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

}
