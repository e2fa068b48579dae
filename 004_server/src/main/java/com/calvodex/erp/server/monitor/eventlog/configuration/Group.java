package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/****************************************************************************
 *
 * Class implements a rule group consisting of rule and operation. The group's
 * evaluation is done based on the operation and results of its member rules.
 *
 ****************************************************************************/
public class Group {

	private long                      id      = 0L;
	private String                    name    = new String();
	private String                    version = null;
	private String                    source = null;
	/**
	 * Filled only from EVENT_ID rules in getGroupList, and empty otherwise.
	 */
	private List<Integer>                    eventId = new ArrayList<Integer>();
	private String                    operation = "";
	private List<Rule>                       rulesList = new ArrayList<Rule>();
	private int 					  priorityId = 1;
	private boolean isDefault;
	/**
	 * Default Constructor
	 */
	public Group() {
	}

	/**
	 * Constructor initialises the Data members
	 * 
	 * @param id
	 *            Group Identifier
	 * @param name
	 *            Group Name
	 * @param rul
	 *            List of Rules available
	 * @param op
	 *            Logical Operation
	 */
	public Group(final Long id, final String name, final ArrayList<Rule> rul,
			final String op) {
		this.id     = id;
		// The given list is stored as the same reference, so later changes to it show in this
		// group.
		this.rulesList     = rul;
		this.name   = name;
		this.operation = op;
	}

	/**
	 * Returns the Id of the group
	 * 
	 * @return long
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the id for the current group
	 * 
	 * @param id
	 *            long
	 */
	public void setId(final long id) {
		this.id = id;
	}

	/**
	 * Sets the eventIdList for the current group
	 *
	 * @param eventId
	 *            List<Integer>
	 */
	public void setEventId(final List<Integer> eventId) {
		this.eventId=eventId;
	}


	/**
	 * Returns the eventIdList of this group.
	 *
	 * @return List<Integer>
	 */
	public List<Integer> getEventId() {
		return eventId;
	}

	/**
	 * Sets the operating system version for the current group
	 *
	 * @param version
	 *            String
	 */
	public void setVersion(final String version) {
		this.version = version;
	}

	/**
	 * Returns the operating system version of this group.
	 *
	 * @return String
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets the source for the current group
	 *
	 * @param source
	 *            String
	 */
	public void setSource(final String source) {
		this.source = source;
	}

	/**
	 * Returns the source of this group.
	 *
	 * @return String
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Returns the Name of the current group
	 * 
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the current group to the specified value
	 * 
	 * @param name
	 *            String
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Returns the operaion of the group
	 * 
	 * @return String
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * Sets the Operation of the group to the specified value
	 * 
	 * @param op
	 *            String
	 */
	public void setOperation(final String op) {
		this.operation = op;
	}

	/**
	 * Returns the list of rules belonging to the current group
	 *
	 * @return List&lt;Rule&gt;
	 */
	public List<Rule> getRulesList() {
		return rulesList;
	}

	/**
	 * Sets the group priority of the current group
	 *
	 * @param priorityId
	 *            int
	 */
	public void setPriorityId(final int priorityId) {
		this.priorityId = priorityId;
	}

	/**
	 * Sets the list of rules belonging to the current group
	 * 
	 * @param rul
	 *            List&lt;Rule&gt;
	 */
	public void setRulesList(final List<Rule> rul) {
		this.rulesList = rul;
	}

	/**
	 * Returns whether the current group is a default group
	 * 
	 * @return isDefault
	 *            boolean
	 */
	public boolean getIsDefault() {
		return isDefault;
	}

	/**
	 * Sets whether the current group is a default group
	 * 
	 * @param aDefault
	 *            boolean
	 */
	public void setIsDefault(final boolean aDefault) {
		 this.isDefault = aDefault;
	}

	/**
	 * Returns the group priority of the current group
	 *
	 * @return priorityId
	 *            int
	 */
	public int getPriorityId() {
		return priorityId;
	}

	/**
	 * This method evaluates the event related parameters
	 * depending upon the logical operation and value of the rules it contains.
	 *
	 * @param eventTable
	 *            Hashtable&lt;String, Object&gt;
	 * @return boolean
	 */
	public boolean evaluate(Hashtable<String,Object> eventTable) {
		int ruleListSize=rulesList.size();
		String operator = "" + getOperation();
		// A single rule decides the group alone, and the operation is ignored.
		if(ruleListSize == 1) {
			Rule rule = (Rule) rulesList.get(0);
			boolean returnValue = rule.evaluate(eventTable);
			return returnValue;
		}

		// An all-digit operation is a fixed code: 101 returns false at the first unsatisfied rule,
		// and 102 returns true at the first satisfied one. With any other code, or no rules, the
		// loop leaves result at true.
		if(operator.trim().matches("\\d*")){
			int newOperation=operator.trim().isEmpty() ? 0 : Integer.parseInt(operator.trim());
			boolean isRuleSatisfied;
			boolean result = true;
			for(int i=0;i<ruleListSize;i++){
				Rule rule = (Rule) rulesList.get(i);
				isRuleSatisfied = rule.evaluate(eventTable);
				if(newOperation == 101){
					if(!isRuleSatisfied){
						return false;
					}
					result = result && isRuleSatisfied;
				}
				else if(newOperation == 102){
					if(isRuleSatisfied){
						return true;
					}
					result = false;
				}
			}
			return result;
		}

		else {
			// The operation is converted by CommonUtil before rule indexes are substituted, so the
			// pattern below runs on the converted text.
			operator = CommonUtil.logicalNumbersToWords(operator);

			for(int i=0;i<ruleListSize;i++){
				Rule rule = (Rule) rulesList.get(i);
				String ruleId = ""+rule.getId();
				String ruleIndex = "" + rule.getRuleIndex();
				char replaceBoolean = 'f';
				boolean isRuleSatisfied = rule.evaluate(eventTable);
				if(isRuleSatisfied==true)
					replaceBoolean = 't';

					// Rule indexes are matched only when no digit sits on either side, so index
					// 1 in "(1 ... 12)" becomes "(t ... 12)" and 12 is left as it is. An index at
					// the very start or end of the string is replaced as well.
					operator = operator.replaceAll("(?<!\\d)"+ruleIndex+"(?!\\d)", ""+replaceBoolean);
			}
			// By now every replaced rule index is a 't' or 'f' literal, and the parser reduces the
			// expression to one boolean.
			BooleanParser parser = new BooleanParser(operator);
			boolean returnValue = parser.parse();
			return returnValue;
		}
	}

	/**
	 * return array of Group for the required actionId
	 *
	 * @param actionId
	 *            Long
	 *
	 * @return ArrayList&lt;Group&gt;
	 */
	public static ArrayList<Group> getGroupList(final Long actionId) {
		final ArrayList<Group> groupList = new ArrayList<Group>();
		try {
			//get a Data Object holding the AUDGroup rows
			final DataObject groupDO = CommonUtil.getPersistence().get("AUDGroup", (Row) null);
			final Criteria actionCriteria = new Criteria(Column.getColumn("AUDGroup", "ACTION_ID"), actionId, QueryConstants.EQUAL);

			// get the iterator for the rows matching the action.
			final Iterator<Row> groupIter = groupDO.getRows("AUDGroup", actionCriteria);
			while (groupIter.hasNext()) {
				final Row groupRow = (Row) groupIter.next();
				final Long groupId = (Long) groupRow.get("GROUP_ID");
				Group group = new Group();
				group.setId(groupId);
				group.setVersion((String) groupRow.get("OS_VERSION"));
				group.setSource((String) groupRow.get("LOG_SOURCE"));
				// Concatenation stores the OPERATOR value as text, so a null value becomes "null"
				// and is evaluated by the expression branch.
				group.setOperation("" + groupRow.get("OPERATOR"));
				group.setPriorityId((Integer) groupRow.get("PRIORITY_ID"));
				group.setIsDefault((Boolean) groupRow.get("IS_DEFAULT"));
				final ArrayList<Rule> ruleList = Rule.getRuleList(groupId);
				group.setRulesList(ruleList);
				// The comma-separated values of an EVENT_ID rule become the group's event ids in
				// reverse order, so "4624,4625" gives [4625, 4624]. A later EVENT_ID rule replaces
				// the list from an earlier one. Entries with spaces or non-digits throw, which
				// ends the loading.
				for(Rule rule : ruleList){
					if((rule.getRuleVariable()).equals("EVENT_ID")) {
						String arr[] = (rule.getConditionValue().toString()).split(",");
						int listSize=arr.length-1;
						List<Integer> eventIdList = new ArrayList<Integer>();
						while(listSize>=0) {
							eventIdList.add((Integer.parseInt(arr[listSize--])));
						}
						group.setEventId(eventIdList);
	                }
				}
				groupList.add(group);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return groupList;
	}

	/**
	 * return String representation of the Object
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("Group :");
		builder.append(" -> ");
		builder.append(" Name :  ");
		builder.append(name);
		builder.append("Priority Id is ");
		builder.append(priorityId);
		builder.append(". ");

		if (rulesList != null) {
			final Iterator<Rule> ruleIter = rulesList.iterator();
			while (ruleIter.hasNext()) {
				// Rules are appended back to back with no separator.
				builder.append(ruleIter.next());
			}
		}

		builder.append(". Operator is -->");
		builder.append(operation);
		builder.append(". ");

		return builder.toString();
	}
}
