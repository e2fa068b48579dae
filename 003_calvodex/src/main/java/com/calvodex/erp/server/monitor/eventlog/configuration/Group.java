/*
 * Holds a set of rules for one event-log action, combined by a single logical operator, along with
 * the OS version, log source, priority and event ids that go with it. getGroupList reads an
 * action's group rows from persistence, attaches the rules loaded by Rule.getRuleList and takes
 * event ids from any EVENT_ID rule. evaluate runs the rules against one event table and stops as
 * soon as the AND or OR outcome is settled.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class Group {

    private long iGroupId = 0;
    private String name = new String();
    private String version = null;
    private String source = null;
    /**
     * Filled only by getGroupList, from the comma-separated value of an EVENT_ID rule; otherwise
     * it stays empty.
     */
    private List<Integer> eventId = new ArrayList<Integer>();
    private int operation = 0;
    private List<Rule> rulesList = new ArrayList<Rule>();
    private int priorityId = 1;

    public Group() {
    }

    public Group(Long iGroupId, String strGroupName, ArrayList<Rule> rulesList, int iOperation) {        
        this.iGroupId = iGroupId;
        this.rulesList = rulesList;
        this.name = strGroupName;
        operation = iOperation;
    }

    public long getId() {
        return iGroupId;
    }

    public void setId(long _iGroupId) {
        iGroupId = _iGroupId;
    }

    public void setEventId(List<Integer> eventId) {
        this.eventId = eventId;
    }

    public List<Integer> getEventId() {
        return eventId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        name = _name;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int iOpertion) {
        operation = iOpertion;
    }

    public List<Rule> getRulesList() {
        return rulesList;
    }

    public void setPriorityId(int iPriorityId) {
        this.priorityId = iPriorityId;
    }

    public void setRulesList(List<Rule> rulesList) {
        this.rulesList = rulesList;
    }

    public int getPriorityId() {
        return priorityId;
    }

    /**
     * A single rule decides alone, whatever the operator. Otherwise AND returns false at the first
     * failing rule and OR returns true at the first passing one; if the loop runs to the end, AND
     * gives true and OR gives false. An empty rule list, or an operator that is neither AND nor
     * OR, gives true.
     */
    public boolean evaluate(Hashtable<String, Object> _eventTable) {
        int ruleListSize = rulesList.size();
        if (ruleListSize == 1) {
            Rule rule = rulesList.get(0);
            return rule.evaluate(_eventTable);
        } else {
            Rule rule = null;
            boolean result = true;
            boolean isRuleSatisfied = false;

            for (int i = 0; i < ruleListSize; i++) {
                rule = rulesList.get(i);
                isRuleSatisfied = rule.evaluate(_eventTable);
                if (operation == ActionConstants.AND) {
                    if (!isRuleSatisfied) {
                        return false;
                    } else {
                        result = result && isRuleSatisfied;
                    }

                } else if (operation == ActionConstants.OR) {
                    if (isRuleSatisfied) {
                        return true;
                    } else {
                        result = false;
                    }
                }
            }
            return result;
        }
    }

	public static ArrayList<Group> getGroupList(Long actionId) {
		ArrayList<Group> groupList = new ArrayList<Group>();
		try
		{
			// getRows then narrows this AUDGroup data to the rows matched by the ACTION_ID
			// criteria for actionId.
			DataObject groupDO = CommonUtil.getPersistence().get("AUDGroup",(Row) null);
			Criteria actionCriteria = new Criteria(Column.getColumn("AUDGroup", "ACTION_ID"), actionId, 0);
			Iterator<Row> groupIter = groupDO.getRows("AUDGroup", actionCriteria);
			while (groupIter.hasNext()){
				Row groupRow = groupIter.next();
				Long groupId = (Long) groupRow.get("GROUP_ID");
				Group group=new Group();
				group.setId(groupId);
				group.setVersion((String)groupRow.get("OS_VERSION"));
				group.setSource((String)groupRow.get("LOG_SOURCE"));
				// OPERATOR and PRIORITY_ID are unboxed from Integer, so a null in either column
				// throws and ends the load for all later rows.
				group.setOperation((Integer)groupRow.get("OPERATOR"));
				group.setPriorityId((Integer)groupRow.get("PRIORITY_ID"));
				ArrayList<Rule> ruleList=Rule.getRuleList(groupId);
				group.setRulesList(ruleList);
				
				// If several rules use EVENT_ID, the last one's ids replace the earlier ones.
				for(Rule ruleItem:ruleList){
					if(ruleItem.getRuleVariable().equals("EVENT_ID")){
						String evIdArr[]=ruleItem.getConditionValue().toString().split(",");
						// Parses from the end, so "10,20,30" yields [30, 20, 10]. A blank or
						// non-numeric part, such as " 20", throws NumberFormatException and stops
						// the whole load.
						int UB = evIdArr.length-1;
						List<Integer> eventIdList = new ArrayList<Integer>();
						while(UB>=0){
							eventIdList.add(Integer.parseInt(evIdArr[UB--]));
						}
						group.setEventId(eventIdList);
					}
				}	
				groupList.add(group);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groupList;
	}

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Group :");
        builder.append(" -> ");
        builder.append(" Name :  ");
        builder.append(name);
        builder.append("Priority Id is ");
        builder.append(priorityId);
        builder.append(". ");
        if (rulesList != null) {
            for (Rule rule : rulesList) {
                builder.append(rule);
            }
        }

        builder.append(". Operator is -->");
        // Uses the localized label for the operator code, so an unset operation (0) prints the
        // invalid-operator text.
        builder.append(ActionConstants.getStringOperation(operation));
        builder.append(". ");

        return builder.toString();
    }
}
