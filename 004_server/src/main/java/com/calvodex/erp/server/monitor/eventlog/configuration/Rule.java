/*
 * Represents one event-log alert condition: a variable name, an operator code, a condition value,
 * a data-type code, a multi-valued flag and an optional index. getRuleList builds these from the
 * AUDRule rows of one group, resolving each variable through RuleVariableHolder. evaluate looks
 * the variable up in an event Hashtable and dispatches on the type code to a private comparison
 * routine that applies the operator code. The size routines also write OBJECT_ALERT_NAME,
 * OBJECT_NAMES and THRESHOLD back into that same table. Comparison exceptions are printed and the
 * comparison yields false.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Rule 
{
    /**
     * Unboxed from the Long passed to either constructor, so a null id throws a
     * NullPointerException there.
     */
    private long id = 0;
    private int operation = 0;
    private String ruleVariable = null;
    private Object conditionValue = null;
    /**
     * Type code that evaluate switches on; 0 and any unhandled code make evaluate return false.
     */
    private int dataType = 0;
    /**
     * Stays -1 when built by the six-argument constructor, or when the stored RULE_INDEX is null.
     */
    private int ruleIndex = 0;
    /**
     * When true, evaluate treats the event value as a list and succeeds if any element matches.
     */
    private boolean isMultiValued = false;

    public Rule(Long id, String ruleVariable,int operation, Object conditionValue, int type, boolean isMulti, int ruleIndex){
    	this.id = id;
        this.ruleVariable = ruleVariable;
        this.operation = operation;
        this.conditionValue = conditionValue;
        this.dataType = type;
        this.isMultiValued = isMulti;
        this.ruleIndex = ruleIndex;

    }
    public Rule(Long id,String ruleVariable,int operation,Object conditionValue,int type, boolean isMulti){
        this.id = id;
        this.ruleVariable = ruleVariable;
        this.operation = operation;
        this.conditionValue = conditionValue;
        this.dataType = type;
        this.isMultiValued = isMulti;
        this.ruleIndex = -1;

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
	public int getRuleIndex() {
		return ruleIndex;
	}
	public void setRuleIndex(int ruleIndex) {
		this.ruleIndex = ruleIndex;
	}
	
	/**
	 * The whole AUDRule table is fetched and then filtered in memory by GROUP_ID, so rules come
	 * back in the order the DataObject iterates them. Any exception is printed and the rules
	 * collected so far are returned, so an empty list can mean either no rules or a failure.
	 */
	public static ArrayList<Rule> getRuleList(Long groupId){
		
		ArrayList<Rule> ruleList = new ArrayList<Rule>();
		try{
			DataObject dataObject = CommonUtil.getPersistence().get("AUDRule", (Row)null);
			Criteria groupCriteria = new Criteria(Column.getColumn("AUDRule", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			Iterator ruleIter = dataObject.getRows("AUDRule", groupCriteria);
			
			while(ruleIter.hasNext()){
				Row ruleRow = (Row)ruleIter.next();
				Long ruleId = (Long)ruleRow.get("RULE_ID");
				Long variableId = (Long)ruleRow.get("VARIABLE_ID");
				Integer ruleInex = (Integer)ruleRow.get("RULE_INDEX");
				// Name, type code and multi-valued flag come from the cached RuleVariable, not
				// from the AUDRule row itself.
				RuleVariable variable =RuleVariableHolder.getInstance().getRuleVariable(variableId);
				String val = (String)ruleRow.get("VALUE");
				Rule rule = null;
				// A null RULE_INDEX is stored as -1, matching what the six-argument constructor
				// sets.
				if(ruleInex==null)
					 rule = new Rule(ruleId, variable.getName(), (Integer)ruleRow.get("OPERATOR"), ruleRow.get("VALUE"), Long.valueOf(variable.getDataType()).intValue(), variable.isMultiValued(), -1);
				else
					 rule = new Rule(ruleId, variable.getName(), (Integer)ruleRow.get("OPERATOR"), ruleRow.get("VALUE"), Long.valueOf(variable.getDataType()).intValue(), variable.isMultiValued(), ruleInex);
								
				ruleList.add(rule);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ruleList;
		
	}
	
	/**
	 * Returns false whenever the variable is absent, equals the database null marker, or has a
	 * type code with no branch.
	 */
	public boolean evaluate(Hashtable<String,Object> eventTable){
		Object value = eventTable.get(this.ruleVariable);
		boolean isSatisfied = false;
		
		// a missing single-valued string is compared as an empty string
		if(value == null && ( this.dataType == 1001) && (!this.isMultiValued))
			value="";
		// For example, a missing single-valued string rule with operator 2 and condition "x"
		// compares "" against "x" and succeeds; every other type returns false here instead.
		if((value == null) || DBUtil.getDBNullChar().equals(value))
			return isSatisfied;
		if(!this.isMultiValued){

			if(this.dataType == 1001 ){
				isSatisfied = compareStringValues(value, conditionValue, operation);
			}
			else if(this.dataType == 1002){
				isSatisfied = compareNumericValues(value,this.conditionValue, this.operation);
			}
			else if(this.dataType == 1003){
				isSatisfied = compareBooleanValues(value, this.conditionValue, this.operation);
			}
			else if(this.dataType == 1005 && !(value.equals("(null)"))){
				isSatisfied  = compareHexaValues(value, this.conditionValue, this.operation);
			}
			else if(this.dataType == 1006){
				isSatisfied  = compareSizeValues(value, this.conditionValue, this.operation, eventTable);
			}
			else if(this.dataType == 1004){
				isSatisfied  = compareTimeValues(value, this.conditionValue, this.operation);
			}
			else if(this.dataType == 0)
				isSatisfied = false;
		}
		else{
							
			// A comma-joined String becomes an array and then a List. Any other value type must
			// already be a List, or the cast below throws out of evaluate.
			if(value instanceof String)
				value = value.toString().split(",");
			if(value instanceof String[])
				value  = Arrays.asList((String[]) value);						
			List valueList = (List)value;
			
			// Only type codes 1001 and 1005 have multi-valued handling. Any other type stays
			// false.
			if(dataType == 1001){
				isSatisfied = compareMultipleStringValues(valueList, this.conditionValue, this.operation);
			}else if(dataType == 1005){
				for(Object element : valueList){
					if(compareHexaValues(element, this.conditionValue, this.operation)){
						isSatisfied = true;
						break;
					}
				}
			}
								
		}		
		
		return isSatisfied;
	}
				
	/**
	 * Produces "Rule :<variable> -> <operator text> -> <value>" and leaves out null parts. The
	 * operator text comes from ActionConstants.
	 */
	public String toString(){
		
		StringBuilder builder = new StringBuilder("Rule :");
		if(this.ruleVariable != null) builder.append(this.ruleVariable);
		builder.append(" -> ");
		builder.append(ActionConstants.getStringOperation(this.operation));
		builder.append(" -> ");
		if(this.conditionValue != null) builder.append(this.conditionValue);
		return builder.toString();
				
	}
    
	/**
	 * Bitmask test: Long.decode accepts decimal, 0x/# hex and leading-zero octal. With condition
	 * "0x4" and value "0x6", 6 & 4 = 4, so operator 1 gives true and operator 2 gives false.
	 * Unparseable input is printed and gives false.
	 */
	private  boolean compareHexaValues(Object value, Object conditionValue, int operation){
		boolean flag = false;
        //Matches values not equal to/contains the specific hexa value
		try{
			long conditionLong = (Long.decode(conditionValue.toString())).longValue();
			long valueLong = (Long.decode(value.toString())).longValue();
            if(operation == 1)
                flag = (valueLong & conditionLong) == conditionLong;
            else if(operation == 2)
                flag = (valueLong & conditionLong) != conditionLong;                  
		}catch(Exception e){
			e.printStackTrace();
		}
		return flag;
	}
    
    /**
     * Both sides are trimmed and lower-cased first, so " Admin " with operator 7 and condition
     * "AD" tests "admin".startsWith("ad") and succeeds. Operators 11/13 and 12/14 behave
     * identically, and unknown codes stay false.
     */
    private boolean compareStringValues(Object value , Object conditionValue , int operation){
        boolean flag = false;
        try{
            String conditionString = conditionValue.toString().toLowerCase().trim();
            String valueString =  value.toString().toLowerCase().trim();
            
            if(operation == 1){
                flag = valueString.equalsIgnoreCase(conditionString);
            }
            else if(operation == 2){
                flag = !(valueString.equalsIgnoreCase(conditionString));
            }
            else if(operation == 7){
                flag = valueString.startsWith(conditionString);
            }
            else if(operation == 9){
                flag = ! (valueString.startsWith(conditionString));
            }
            else if(operation == 8){
                flag = (valueString.endsWith(conditionString));
            }
            else if(operation == 10){
                flag = ! valueString.endsWith(conditionString);
            }
            else if(operation == 13){
                flag = valueString.contains(conditionString);
            }                    
            else if(operation == 14){
                flag = ! valueString.contains(conditionString);
            }
            else if(operation == 11){
            	flag = valueString.contains(conditionString);
            }
            else if(operation == 12){
            	flag = ! valueString.contains(conditionString);
            }
			else if(operation == 0)
                flag = false;
        }
        catch(Exception e){
            e.printStackTrace();
        }
		return flag;        
    }
    
    /**
     * Succeeds on the first element that passes compareStringValues, so an empty list gives false.
     */
    private boolean compareMultipleStringValues(List valueList , Object conditionValue , int operation){
        boolean flag = false;       
        Iterator iter = valueList.iterator();
        while(iter.hasNext()){
            Object value = iter.next();
            if(compareStringValues(value, conditionValue, operation)){
                flag = true;
                break;
            }
        }                                     
        return flag;
    }

    /**
     * The condition may hold comma-separated numbers, tried from last to first until one matches.
     * With condition "10,20", value 15 and operator 5: 15 > 20 fails, then 15 > 10 succeeds. A
     * parse failure stops the loop with whatever flag had, which is false because a true flag
     * breaks out first.
     */
    private boolean compareNumericValues(Object value , Object conditionValue , int operation){
        boolean flag = false;
        String[] arr = conditionValue.toString().split(",");
        int arrSize = arr.length-1;
        try{
	        for(int i = arrSize; i>=0; i--)
	        {	
	            double conditionInt = Double.parseDouble(arr[i].toString());
	            double valueInt = Double.parseDouble(value.toString());
	            
	            if(operation == 1)
	                flag = Double.compare(valueInt,conditionInt) == 0;
	            else if(operation == 2)
	                flag = Double.compare(valueInt,conditionInt) != 0;
	            else if(operation == 3)
	                flag = Double.compare(valueInt,conditionInt) < 0;
	            else if(operation == 4)
	                flag = Double.compare(valueInt,conditionInt) <= 0;
	            else if(operation == 5)
	                flag = Double.compare(valueInt,conditionInt) > 0;
	            else if(operation == 6)
	                flag = Double.compare(valueInt,conditionInt) >= 0;
	            else if(operation == 0)
	                flag = false;
	            if(flag) break;
	        }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return flag;                
    }
    
    private  boolean compareBooleanValues(Object value, Object conditionValue, int operation){
        boolean flag = false;

        try{
        	boolean conditionBoolean = Boolean.valueOf(conditionValue.toString());
        	boolean valueBoolean;
        	// The strings "0" and "1" are mapped explicitly. Anything else goes through
        	// Boolean.valueOf, which is true only for "true" in any case.
        	if(value.equals("0"))
        		valueBoolean=false;
        	else if(value.equals("1"))
        		valueBoolean=true;
        	else
        		valueBoolean = Boolean.valueOf(value.toString());
        	
            
            if(operation == 1){
                flag = (valueBoolean == conditionBoolean);
            }
            else if(operation == 2){
                flag = (valueBoolean != conditionBoolean);
            }
			else if(operation == 0)
                flag = false;        
        }
        catch(Exception e){
            e.printStackTrace();
        }
		return flag;        
    }
    
    /**
     * Falls back to the nested "Message" table when the top-level key is absent. That nested table
     * must exist, or the lookup throws.
     */
    private Object getValue(Hashtable<String,Object> eventTable)
    {
    	Object value = eventTable.get(this.ruleVariable);
    	if(value==null)
    	{
    		Hashtable messageTable = (Hashtable)eventTable.get("Message");
    		value = messageTable.get(this.ruleVariable);
    	}
		return value;
    	
    }
    
  
	/**
	 * OBJECT_ALERT_TYPE must be present, since a null type throws here. Server and
	 * MonitoringMailbox get their own routines, and every other type uses the generic list
	 * comparison below.
	 */
	private  boolean compareSizeValues(Object value, Object conditionValue , int operation, Hashtable<String,Object> eventTable){
		boolean flag = false;
		String object_type = (String)eventTable.get("OBJECT_ALERT_TYPE");
		
		if(object_type.equalsIgnoreCase("Server"))
		{
			flag = compareServerVols(value,conditionValue,operation,eventTable);
		}
		else if(object_type.equalsIgnoreCase("MonitoringMailbox"))
		{
			flag = compareMbxSizes(value,conditionValue,operation,eventTable);
		}
		else{
		
		// The value must be a list of sizes that lines up index by index with the
		// OBJECT_ALERT_NAME list.
		ArrayList<Long> sizes =(ArrayList<Long>) value; 
		ArrayList<String> obj_names =(ArrayList<String> ) eventTable.get("OBJECT_ALERT_NAME");
		String finalNames ="";
		int len = sizes.size();
		double limitVal = 0; 
		Connection connection = null;
	    Statement statement =null;
	    ResultSet resultSet = null;
		try{
        
			connection = RelationalAPI.getInstance().getConnection();
		    statement = connection.createStatement();
       
			
			// The last two characters are dropped as the unit whatever they are. "2GB" gives 2 ×
			// 1048576 = 2097152, "2MB" gives 2048, and "500KB" stays 500.
			String val = conditionValue.toString().substring(0, conditionValue.toString().length()-2);
			 limitVal = Double.parseDouble (val);
			if(conditionValue.toString().endsWith("GB"))
        		limitVal *= 1024 * 1024;
        	else if(conditionValue.toString().endsWith("MB"))
        		limitVal *= 1024;
        		
			for(int i =0; i<len; i++)
			{
				 
				// Each size is divided by 1024 before the strict greater-than test. For example,
				// 3221225472 / 1024 = 3145728 exceeds the 2097152 limit for "2GB".
				double valueInt = Double.parseDouble(sizes.get(i).toString()) / 1024;
	            boolean temp = Double.compare(valueInt,limitVal) > 0;
	            if(temp)
	            	{
	            	if(finalNames == "")
	            		finalNames = obj_names.get(i);
	            	else
	            		finalNames += "," + obj_names.get(i);
	            	}
	            flag = flag||temp;
			}

			// Replaces the name list with a comma-joined String of only the names over the limit,
			// so later reads of this key see a String, not a list.
			eventTable.put("OBJECT_ALERT_NAME", finalNames);
			eventTable.put("OBJECT_NAMES", finalNames);
				
			eventTable.put("THRESHOLD", conditionValue.toString());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally{
			
			// Releases the connection and statement obtained above, even when parsing fails.
			DBUtil.safeClose(resultSet,statement,connection);
		}
		}
		return flag;
	}




	
	/**
	 * The mailbox limit column is chosen from the condition text: "Warning" picks
	 * STORAGE_QUOTA_LIMIT, "receive" or "post" picks HARD_QUOTA_LIMIT, and "send" picks
	 * OVER_QUOTA_LIMIT. Any other text is parsed as a size with a unit, as in compareSizeValues.
	 * OBJECT_ALERT_NAME here holds mailbox ids as strings, and matches are reported by display
	 * name via the org's exchange object maps.
	 */
	private  boolean compareMbxSizes(Object value, Object conditionValue, int operation, Hashtable<String, Object> eventTable) 
	{
 boolean flag = false;
		
		double limitVal = 0; 
		Connection connection = null;
	    Statement statement =null;
	    ResultSet resultSet = null;
	    String colName = "";
		ArrayList<Long> sizes =(ArrayList<Long>) value; 
		ArrayList<String> obj_names =(ArrayList<String> ) eventTable.get("OBJECT_ALERT_NAME");
		Long orgId = (Long)eventTable.get("ORG_ID");
		ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
		Map<Long,String> idNameMap = exchObjMap.getmailboxIdDisplayNameMap();
		String finalNames ="";
		if(conditionValue.toString().contains("Warning") )
		{
			colName = "STORAGE_QUOTA_LIMIT";	
		}
		else if(conditionValue.toString().contains("receive") || conditionValue.toString().contains("post"))
			{
			colName = "HARD_QUOTA_LIMIT";
			}
		
		else if(conditionValue.toString().contains("send"))
		{
	
			colName ="OVER_QUOTA_LIMIT";
			
		}
		else
		{
			colName = null;
		}
		
		int len = sizes.size();
        
		
		try{
			connection = RelationalAPI.getInstance().getConnection();
		    statement = connection.createStatement();
		
		
	  Hashtable privateStoreVals = new Hashtable();
		
		if(colName!=null)
			{
				
				// Builds a map from private store id to that store's limit for the chosen column,
				// used by mailboxes that follow the store default.
				privateStoreVals=getPrivateStoreVal(colName);
				
			}
		
			if(colName != null )
			{
				 
				  
				Object [] mbxIds = obj_names.toArray(new Object[obj_names.size()]);
				 
				
			  SelectQueryImpl sel = new SelectQueryImpl(Table.getTable("Mailbox"));
		        Join join1 = new Join("Mailbox", "MailboxProperties",
		                new String[]{"MAILBOX_ID"},
		                new String[]{"MAILBOX_ID"},
		                Join.INNER_JOIN);
		        sel.addJoin(join1);
		        sel.addSelectColumn(Column.getColumn("Mailbox", "PRIVATE_STORE_ID"));
		        sel.addSelectColumn(Column.getColumn("MailboxProperties", "MAILBOX_ID"));
		        sel.addSelectColumn(Column.getColumn("MailboxProperties", "DEFAULT_STORAGE_QUOTA_FLAG"));
		        sel.addSelectColumn(Column.getColumn("MailboxProperties", colName));
		        sel.addSelectColumn(Column.getColumn("Mailbox", colName));
		        
		        // Only the listed mailboxes are loaded from Mailbox, while every MailboxProperties
		        // row is loaded and searched per mailbox in the loop.
		        Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIds, QueryConstants.IN);
		        DataObject mbxDao =CommonUtil.getPersistence().get("Mailbox", c);
		        DataObject mbxPropDao = CommonUtil.getPersistence().get("MailboxProperties", (Criteria)null);
		      for(int i=0;i<len;i++)
		      {
		    	  
		    	  Long mbxId = new Long(obj_names.get(i));
		    	  Criteria cri = new Criteria(Column.getColumn("MailboxProperties", "MAILBOX_ID"),mbxId,QueryConstants.EQUAL);
		    	  Row mbxProRow = mbxPropDao.getRow("MailboxProperties", cri);
		    	  Integer isDefault = (Integer)mbxProRow.get("DEFAULT_STORAGE_QUOTA_FLAG");
		    	  // With the default flag set to 1, the limit is the mailbox's private store
		    	  // value, and a -1 marker (no store limit) skips the mailbox. Otherwise the
		    	  // mailbox's own column is used, and null skips it. In both cases the limit is
		    	  // used as stored, without unit scaling.
		    	  if(isDefault == 1)
		    	  {
		    		  Criteria mbxCri = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxId, QueryConstants.EQUAL);
		    		  Row mbxRow = mbxDao.getRow("Mailbox", mbxCri);
		    		  Long id = (Long)mbxRow.get("PRIVATE_STORE_ID");
		    		  Long dbVal = (Long)privateStoreVals.get(id);
		    		  if(dbVal == -1)
		    			  continue;
		    		  limitVal = dbVal;
		    	  }
		    	  else
		    	  {
		    		  Integer val =(Integer)mbxProRow.get(colName);
		    		  if(val == null)
		    			  continue;
		    		  limitVal = Long.parseLong(val.toString());
		    	  }
		    	  // Same scaling as the generic path: the size over 1024 must be strictly greater
		    	  // than the limit.
		    	  double valueInt = Double.parseDouble(sizes.get(i).toString()) / 1024;
		            boolean temp = Double.compare(valueInt,limitVal) > 0;
		            if(temp)
		            	{
		            	if(finalNames == "")
		            		finalNames = idNameMap.get(mbxId);
		            	else
		            		finalNames += "," + idNameMap.get(mbxId);
		            	}
		            flag = flag||temp;
		    	  
		    	  
		      }  
		 } 
			else
			{
				for(int i=0;i<len;i++)
				{
					// Without a quota column the condition itself is the limit, reparsed on each
					// iteration with the same GB/MB scaling as compareSizeValues.
					String val = conditionValue.toString().substring(0, conditionValue.toString().length()-2);
					 limitVal = Double.parseDouble (val);
					if(conditionValue.toString().endsWith("GB"))
		        		limitVal *= 1024 * 1024;
		        	else if(conditionValue.toString().endsWith("MB"))
		        		limitVal *= 1024;
		        		
					
					 double valueInt = Double.parseDouble(sizes.get(i).toString()) / 1024;
			            boolean temp = Double.compare(valueInt,limitVal) > 0;
			            if(temp)
			            	{
			            	Long mbxId = new Long(obj_names.get(i));
			            	if(finalNames == "")
			            		finalNames = idNameMap.get(mbxId);
			            	else
			            		finalNames += "," + idNameMap.get(mbxId);
			            	}
			            flag = flag||temp;
				}
			}
			

			eventTable.put("OBJECT_ALERT_NAME", finalNames);
			eventTable.put("OBJECT_NAMES", finalNames);
				
			eventTable.put("THRESHOLD", conditionValue.toString());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally{
			
			DBUtil.safeClose(resultSet,statement,connection);
		}
		return flag;
	}

	/**
	 * A null column value is stored as -1L so callers can tell a store with no limit from a
	 * missing entry. The table is empty if the read fails.
	 */
	private Hashtable getPrivateStoreVal(String colName) {


		Hashtable retVal = new Hashtable();
		try{
        DataObject dobj =  CommonUtil.getPersistence().get("PrivateStores", (Criteria)null);
        if(dobj.size("PrivateStores") != -1)
        {
        	Iterator iterator = dobj.getRows("PrivateStores");
            while(iterator.hasNext())
            {
            	Row row = (Row)iterator.next();
            	Long priStoreId = (Long)row.get("PRIVATE_STORE_ID");
            	Integer value = (Integer)row.get(colName);
            	if(value == null)
            		retVal.put(priStoreId, -1L);
            	else 
            		retVal.put(priStoreId, Long.parseLong(value.toString()));
            }
        }
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
    /**
     * Works per volume over the parallel UsedSpace, FreeSpace, OBJECT_ALERT_NAME and SERVER_NAMES
     * lists, with the UsedSpace list taken as each volume's total. The value argument is not read.
     * A condition that is neither a percentage nor ends in GB leaves every volume unmatched.
     */
    private  boolean compareServerVols(Object value, Object conditionValue, int operation,Hashtable<String, Object> eventTable) {

		ArrayList<Long> totalVol = (ArrayList<Long>) eventTable.get("UsedSpace");
		ArrayList<Long> freeSpace = (ArrayList<Long>) eventTable.get("FreeSpace");
		boolean flag = false;
		double limitVal =0; 
		ArrayList<String> obj_names =(ArrayList<String> ) eventTable.get("OBJECT_ALERT_NAME");
		ArrayList<String> serverNames =(ArrayList<String> ) eventTable.get("SERVER_NAMES");
		Long catId = (Long) eventTable.get("CategoryId");
		String finalNames ="";
		
        String thresholdValue = ""; // No I18N
	    int len = obj_names.size();
	   try
	   {
		   for(int i=0;i<len;i++)
			{ 
				double valueInt= 0;
				boolean temp = false;
				
				// With "80%", a total of 1000 and free space of 150: the limit is 800 and used
				// space is 850. That exceeds the limit for the used-space check, while the
				// free-space check would test 150 < 800.
				if(conditionValue.toString().contains("%"))
				{
					String val = conditionValue.toString().substring(0, conditionValue.toString().length()-1);
					 limitVal = Double.parseDouble (val);
					 limitVal = totalVol.get(i) * limitVal/100;
					 // Operator 6 also selects the used-space test, and operator 4 the free-space
					 // test, whatever the variable name.
					 if(ruleVariable.equalsIgnoreCase("UsedSpace") || operation == 6)
					 {
						 valueInt = totalVol.get(i)-freeSpace.get(i);
						    temp = Double.compare(valueInt,limitVal) > 0; 
					 }
										 
					 else if(ruleVariable.equalsIgnoreCase("FreeSpace") || operation == 4)
					 {
						 valueInt = freeSpace.get(i);
						    temp = Double.compare(valueInt,limitVal) < 0;
					 }
					  
				}
				else if(conditionValue.toString().endsWith("GB"))
				{
				    String  val = conditionValue.toString().substring(0, conditionValue.toString().length()-2);	
		            limitVal = Double.parseDouble (val);
		            limitVal *= 1024;
	           
					 if(ruleVariable.equalsIgnoreCase("UsedSpace") || operation == 6)
					 {
						 // Integer division by 1024 happens on the long before conversion. For
						 // example, 12884901888 / 1024 / 1024 = 12288, compared against "10GB"
						 // scaled to 10240.
						 valueInt = (totalVol.get(i)-freeSpace.get(i))/1024;
						    valueInt /= 1024;
						    temp = Double.compare(valueInt,limitVal) > 0; 
					 }
										 
					 else if(ruleVariable.equalsIgnoreCase("FreeSpace") || operation == 4)
					 {
						    valueInt = freeSpace.get(i)/1024;
						    valueInt /= 1024;
						    temp = Double.compare(valueInt,limitVal) < 0;
					 }
				}
				  
				              
				  if(temp)
	            	{
					   String objName =obj_names.get(i);
					   if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume")))
					    {
					  	 String str = serverNames.get(i);     // server name followed by the numeric value of the drive letter
					  	   // Character.getNumericValue maps a letter to 10–35, so a name starting
					  	   // with "C" on server "srv1" becomes "srv1:12".
					  	   objName = objName.substring(0,1);
					  	   objName = str +":"+ Character.getNumericValue(objName.charAt(0));
					    }
					   
	            	if(finalNames == "")
	            		finalNames = objName;
	            	else
	            		finalNames += "," + objName;
	            	}
	            flag = flag||temp;
			}
			ResourceBundleMgr.getInstance().getBundle();
			eventTable.put("OBJECT_ALERT_NAME", finalNames);
			eventTable.put("OBJECT_NAMES", finalNames);
			// The threshold text is English and only set for the two named variables. Otherwise
			// THRESHOLD is stored as an empty string.
			if(ruleVariable.equalsIgnoreCase("UsedSpace"))
				thresholdValue="Used Space greater than "+conditionValue.toString(); 
			else if(ruleVariable.equalsIgnoreCase("FreeSpace"))
				thresholdValue="Free Space lesser than "+conditionValue.toString();
		
			eventTable.put("THRESHOLD", thresholdValue);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return flag;
	}
    /**
     * The value must be a Long timestamp in milliseconds, and the condition must be a yyyy-MM-dd
     * string. Formatting and reparsing truncates the value to midnight in the default time zone,
     * so operators 1–6 compare calendar days. Any parse or cast failure gives false.
     */
    private boolean compareTimeValues(Object value,Object conditionValue,int operation) {
    	boolean flag=false;
    	try
    	 {	 
    	      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // No I18N
    	      Date valueDate = new Date((Long)value);//remove time value from valueDate
    	      Date newValueDate = sdf.parse(sdf.format(valueDate));
    	      Date conditionDate=sdf.parse(conditionValue.toString());
    	    
    		  if (operation==1){
    			  	flag = ((newValueDate.compareTo(conditionDate)) == 0);
    	    	 	
    		  }
    	    	else if(operation == 2)
    	    	{
    	    		
    	    		flag= ((newValueDate.compareTo(conditionDate)) != 0);
    	    		
    	    	}
    	    	else if(operation==3)
    	    	{
    	    		flag= ((newValueDate.compareTo(conditionDate)) < 0);
    	    	}
    	    	else if(operation==4)
    	    	{
    	    		flag= ((newValueDate.compareTo(conditionDate)) <= 0);
    	    	}
    	    	else if(operation==5)
    	    	{
    	    		flag= ((newValueDate.compareTo(conditionDate)) > 0);
    	    	}
    	    	else if(operation==6)
    	    	{
    	    		flag= ((newValueDate.compareTo(conditionDate)) >= 0);
    	    	}
    	    	else if(operation == 0)
                    flag = false;
    	 	 	    	
    	}
    	catch(Exception exp)
    	{
    		exp.printStackTrace();
    	}
    	return flag;
    }
    
   
}
