/*
 * Decides whether a table of properties passes a report's filter rules. getPattern loads the
 * report's group id and its stored pattern, and getRules loads that group's rules. Validate walks
 * the pattern and evaluates one rule per operand character against the property table, using
 * evaluate, evaluateDate or getRegexValue. executeStack then reduces the resulting postfix list of
 * booleans to one answer. infixToPostfix and Prec turn an infix pattern of single-character
 * operands, '+' (or) and '*' (and), into the postfix form Validate reads.
 */
package com.calvodex.erp.server.gathering.ews;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.zoho.security.api.wrapper.PatternMatcherWrapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterRule {

	private static final Logger ERP_LOGGER = Logger.getLogger("ERPLogger");
	/**
	 * Regex timeout in milliseconds, shared by all callers; 0 means not yet loaded, so evaluate
	 * reads it from the custom property on first use.
	 */
	public static int timeOutRegex=0;
	/**
	 * Returns {"pattern", "groupId"} for the report. On any failure the exception is printed and
	 * the object may be empty or hold only some keys.
	 */
	public static JSONObject getPattern(Long reportId) {
		
		JSONObject patt = new JSONObject();
		String pattern="";
		
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDContentActionsMap"));
			Criteria c1 = new Criteria(Column.getColumn("AUDContentActionsMap", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			Join join = new Join("AUDContentActionsMap", "AUDGroup", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN);

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addJoin(join);
            selectQuery.setCriteria(c1);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			// Only the first joined group row is used, even if several actions map to the report.
			Row row = dataObject.getFirstRow("AUDGroup");
			String groupId = row.get("GROUP_ID").toString();

			// Spaces are removed because Validate counts every character other than '+' and '*' as
			// an operand and would use up a rule for each space.
			pattern = row.get("OPERATOR").toString().replace("[102]", "+").replace("[101]", "*").replace(" ","");
			patt.put("pattern", pattern);
			patt.put("groupId", groupId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return patt;
	}
	
	/**
	 * Builds one JSON object per rule of the group, with keys columns, operations, values and
	 * columnType.
	 */
	public static JSONArray getRules(String groupId) {
		
		JSONArray rules = new JSONArray();
        Locale locale = new Locale("en", "US");
        // Variable names resolve to en_US display strings, and evaluate uses these strings as keys
        // into the property table.
        ResourceBundle rb = new CalvoDexResourceBundle(locale);

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDRULE"));
			Criteria c1 = new Criteria(Column.getColumn("AUDRULE", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			Join join = new Join("AUDRULE", "AUDRuleVariables", new String[]{"VARIABLE_ID"}, new String[]{"VARIABLE_ID"}, Join.INNER_JOIN);

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addJoin(join);
			// RULE_ID order is the order in which Validate hands rules to operands, so the n-th
			// operand always gets the n-th rule by id.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("AUDRULE", "RULE_ID"), true));
            selectQuery.setCriteria(c1);
			
			DataObject ruleObj = CommonUtil.getPersistence().get(selectQuery);
			
			Iterator iterator = ruleObj.getRows("AUDRULE");
		
			while (iterator.hasNext()) {
				JSONObject obj = new JSONObject();
				Row row1 = (Row) iterator.next();
				// Each rule's variable row is taken from the joined result by VARIABLE_ID, so the
				// variable's name and type stay with its own rule.
				Row variableRow = ruleObj.getRows("AUDRuleVariables", new Criteria(Column.getColumn("AUDRuleVariables", "VARIABLE_ID"), row1.get("VARIABLE_ID").toString(), QueryConstants.EQUAL)).next();
				obj.put("columns", rb.getString(variableRow.get("VARIABLE_NAME").toString()));
				obj.put("operations", row1.get("OPERATOR").toString());
				obj.put("values", row1.get("VALUE").toString());
				obj.put("columnType", variableRow.get("VARIABLE_DATATYPE").toString());
				rules.put(obj);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return rules;
	}

	/**
	 * Example: pattern "12*3+" becomes [r0, r1, "&&", r2, "||"], which executeStack reduces to (r0
	 * && r1) || r2. Any other exception, such as running out of rules, is printed and the method
	 * returns false.
	 */
	public static boolean Validate(String patt, JSONArray rules, Hashtable prop) throws Exception  {
		// The pattern is already in postfix form; each operand is replaced by its rule's result
		boolean isValid=false;
		
		try {
		    
			char[] pattern= patt.toCharArray();
			
			ArrayList result = new ArrayList();
			int count=0;
			for(int i = 0; i < pattern.length; ++i) {
				if(pattern[i] == '+') {
					result.add("||");
				}
				else if(pattern[i] == '*') {
					result.add("&&");;
				}
				else {
					// The operand character itself is ignored and only its position counts. If
					// there are more operands than rules, getJSONObject throws and the result is
					// false.
					result.add(evaluate(rules.getJSONObject(count++),prop));
				}
			}
			
			isValid = executeStack(result);
		}
		catch (Exception e) {
			// Regex timeout and iteration-limit failures go up to the caller instead of being read
			// as a non-match.
			if(e.getMessage() != null && ( e.getMessage().contains("PATTERN_MATCHER_TIMEDOUT") || e.getMessage().contains("PATTERN_MATCHER_ITERATION_LIMIT_EXCEEDED"))) {
				throw e;
			}
			e.printStackTrace();
		}
		
		return isValid;
	}
	
	/**
	 * Checks one rule against the property table, choosing the test from the operation code; an
	 * unknown code leaves the result false.
	 */
	private static boolean evaluate(JSONObject rules, Hashtable prop) throws Exception {
	
		boolean result = false;   
		long start = 0;
		try {   
			String columnType = rules.getString("columnType");
                          // Type 1004 is compared as timestamps by evaluateDate instead of by the
                          // string and number tests below.
                          if(columnType.equalsIgnoreCase("1004")){

	                          result = evaluateDate(rules,prop);
	                          return result;
	                         }
			String columnName = rules.getString("columns");
	
			// For every code except 15 and 16, a missing property makes prop.get return null and
			// toString throw. The catch prints this and returns false.
			if (rules.getString("operations").equals("1")) {
				//IS
				result = prop.get(columnName).toString().equalsIgnoreCase(rules.getString("values"));
			}
			else if (rules.getString("operations").equals("2")) {
				//IS_NOT
				result = !prop.get(columnName).toString().equalsIgnoreCase(rules.getString("values"));
			}
			else if (rules.getString("operations").equals("3")) {
				//Less THan
				result = Long.parseLong(prop.get(columnName).toString()) < Long.parseLong(rules.getString("values"));
			}
			else if (rules.getString("operations").equals("4")) {
				//Less THan Equal
				result = Long.parseLong(prop.get(columnName).toString()) <= Long.parseLong(rules.getString("values"));
			}
			else if (rules.getString("operations").equals("5")) {
				//Greater THan
				result = Long.parseLong(prop.get(columnName).toString()) > Long.parseLong(rules.getString("values"));
			}
			else if (rules.getString("operations").equals("6")) {
				//Greater THan Equal
				result = Long.parseLong(prop.get(columnName).toString()) >= Long.parseLong(rules.getString("values"));
			}
			else if (rules.getString("operations").equals("13")) {
				//Contains
				result =  prop.get(columnName).toString().contains(rules.getString("values"));
			}
			else if (rules.getString("operations").equals("14")) {
				//Not Contains
				result = !prop.get(columnName).toString().contains(rules.getString("values"));
			}
			else if (rules.getString("operations").equals("15")) {
				//Exists
				result = (prop.get(columnName) != null && !prop.get(columnName).equals("-"));
			}
			else if (rules.getString("operations").equals("16")) {
				//Not Exists
				result = (prop.get(columnName) == null || prop.get(columnName).equals("-"));
			}
			else if (rules.getString("operations").equals("17")) {
				//Regex
				result = getRegexValue(rules.getString("values"), prop.get(columnName).toString());
			}
			else if (rules.getString("operations").equals("18")) {
				//Matches the given regex, with HTML tags stripped from the body
				String strippedText = "";
				// Only the body has its markup removed; other columns are matched as they are.
				if(columnName.equalsIgnoreCase("body")){
				 try {
				// The pattern drops each tag along with any whitespace-separated tags that follow
				// it, so "<p>Hi</p> <br>there" becomes "Hithere".
				strippedText = prop.get(columnName).toString().replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", "").trim();
				  }
				catch(Exception exe) {
				    exe.printStackTrace();
				    
				}
					 
				}
				else{
					strippedText = prop.get(columnName).toString();
				}
				// A missing property falls back to 300 ms. A value that is not a number throws,
				// and the catch below turns that into false.
				if(timeOutRegex==0) {
		        	String regexTimeOutProp = CommonUtil.getCustomProp("ERP.CONTENT_SEARCH_REGEX_TIMEOUT_IN_MILLS");
		        	timeOutRegex = Integer.parseInt( regexTimeOutProp == null ? "300" : regexTimeOutProp);
		        }
				// The timeout and the 10000000 limit are passed to the wrapper; the catch below
				// checks the messages of its timeout and limit failures.
				PatternMatcherWrapper regMatcher = new PatternMatcherWrapper(rules.getString("values"), timeOutRegex, 10000000);
				regMatcher.sensitiveValue(true);
				// The start time is taken just before matching, so the logged time covers the
				// match alone.
				start = System.currentTimeMillis();
				result =  regMatcher.matches(strippedText);
			}
		} catch (Exception e) {
			if(e.getMessage() != null && e.getMessage().contains("PATTERN_MATCHER_TIMEDOUT")) {
				ERP_LOGGER.log(Level.INFO,"Matcher Ended Time : "+(System.currentTimeMillis()-start)+" milliseconds");
				throw e;
			}
			else if(e.getMessage() != null && e.getMessage().contains("PATTERN_MATCHER_ITERATION_LIMIT_EXCEEDED")) {
				ERP_LOGGER.log(Level.INFO,"Matcher Ended after the Iteration Limit Exceeds");
				throw e;
			}
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Compares a timestamp property with the rule's timestamp value using operation codes 1 to 6;
	 * any parse or lookup failure gives false.
	 */
	private static boolean evaluateDate(JSONObject rules, Hashtable prop) {


		boolean result = false;
		try {

			String columnName = rules.getString("columns");
						if(prop.get(columnName).toString() != null || prop.get(columnName).equals("-")){
						   
						   // Both values must be in the form Timestamp.valueOf accepts; otherwise
						   // it throws and the result is false.
						   String time1 = TimeUtil.formatTimeStamp("yyyy-MM-dd HH:mm",Timestamp.valueOf(prop.get(columnName).toString()));      
						   String time2 = TimeUtil.formatTimeStamp("yyyy-MM-dd HH:mm",Timestamp.valueOf(rules.get("values").toString()));
						   // Both sides are formatted with the same minute-level pattern and
						   // compared as strings, so seconds never change the result.
						   int resultDate = time1.compareTo(time2);
						   if (rules.getString("operations").equals("1")) {
							//IS
							result = (resultDate == 0);
						}
						else if (rules.getString("operations").equals("2")) {
							//IS NOT EQUAL TO
							result = (resultDate != 0);
						}
						else if (rules.getString("operations").equals("3")) {
							//before
							result = resultDate < 0;
						}
						else if (rules.getString("operations").equals("4")) {
							//before equals
							result = resultDate <= 0;
						}
						else if (rules.getString("operations").equals("5")) {
							//after
							result = resultDate > 0;
						}
						else if (rules.getString("operations").equals("6")) {
							//after equals
							result = resultDate >= 0;
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
	/**
	 * Looks up stored regexes whose name starts with the given name and returns true at the first
	 * one that fully matches compareValue.
	 */
	public static boolean getRegexValue(String name,String compareValue){
			
		String value = "";
		boolean result= false;
		try{
			// Only the first 15 characters are used as the prefix for the name lookup.
			if(name.length()>15){
				name = name.substring(0,15);
				}
			DataObject dataObject = CommonUtil.getPersistence().get("ERPDefaultRegex", new Criteria(Column.getColumn("ERPDefaultRegex", "REGEX_NAME"), name, QueryConstants.STARTS_WITH));
			Iterator iterator = dataObject.getRows("ERPDefaultRegex");
			
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				value = row.get("REGEX_VALUE").toString();
				// matches() needs the whole value to match, not a substring. A stored pattern that
				// will not compile throws, stops the loop and returns false.
				Pattern pattern = Pattern.compile(value);
				Matcher matcher = pattern.matcher(compareValue);
				result= matcher.matches();
				if(result){
					return result;
				}
				
			}
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	// Evaluates a postfix list of "true"/"false" operands and "||"/"&&" operators
	public static boolean executeStack(ArrayList arrayList) {
		boolean isValid = false;
		
		Stack<Boolean> stack = new Stack<Boolean>();

        // Example: [true, false, "&&", true, "||"] leaves false after "&&" and true after "||". An
        // empty or badly formed list makes pop throw EmptyStackException.
        for (int i=0;i<arrayList.size();i++) {
        	String c = arrayList.get(i).toString();
            if(c.equals("true") || c.equals("false")) {
                stack.push(Boolean.valueOf(c));
            } else {
            	// The first pop is the right operand and the second the left, so left-to-right
            	// order is kept.
            	boolean val1= stack.pop();
            	boolean val2=stack.pop();
            	
                // Any other token pops two values and pushes nothing, which leaves the stack
                // short.
                switch (c) {
					case "||":
						stack.push(val2 || val1);
						break;
					case "&&":
						stack.push(val2 && val1);
						break;
				}
            }
        }

		// We return the last remaining value on the stack since it's our finally result.
		return stack.pop();
	}

	// Function to return precedence of operators
	static int Prec(char ch)
	    {
	        // '*' binds tighter than '+'. '(' and every other character get -1, so an operator
	        // never pops past an open parenthesis.
	        switch (ch)
	        {
	        case '+':
	            return 1;
	 
	        case '*':
	            return 2;
	 
	        }
	        return -1;
	    }
		
	// Converts an infix expression to postfix
	public static String infixToPostfix(String exp) {
        // Example: "1*2+3" gives "12*3+" and "(1+2)*3" gives "12+3*". On a mismatch the text
        // "Invalid Expression" is returned in place of a postfix string.
        String result = new String("");
        Stack<Character> stack = new Stack<Character>();
        for (int i = 0; i < exp.length(); ++i) {
            char c = exp.charAt(i);
            // Each letter or digit is its own operand, so "12" is two operands.
            if (Character.isLetterOrDigit(c))
            {
                result += c;
            }
                
            else if (c == '(')
                stack.push(c);
            else if (c == ')')
            {
                while (!stack.isEmpty() && stack.peek() != '(')
                    result += stack.pop();
                // A ')' with no matching '(' ends the conversion as invalid.
                if(stack.isEmpty() || (stack.peek() != '('))
                    return "Invalid Expression";
                else
                    stack.pop();
            }
            else
            {
                // Operators of equal or higher precedence are popped first, so "1+2+3" becomes
                // "12+3+", grouping from the left.
                while (!stack.isEmpty() && Prec(c) <= Prec(stack.peek())){
                    if(stack.peek() == '(')
                        return "Invalid Expression";
                    result += stack.pop();
                }
                stack.push(c);
            }
        }
        // A '(' still on the stack at the end means it was never closed, so the expression is
        // invalid.
        while (!stack.isEmpty()) {
            if(stack.peek() == '(')
                return "Invalid Expression";
            result += stack.pop();
        }
        return result;
	}

}
