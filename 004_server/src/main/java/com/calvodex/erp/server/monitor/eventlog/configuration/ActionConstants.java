/*
 * Supplies numeric codes for comparison and logic operators and for data types, plus localized
 * display labels, and builds the operator menus a caller offers for each data type. The labels
 * come from the shared resource bundle when the class initializes, so each label array is fixed
 * once loaded. Each operator set is a pair of parallel arrays, with codes and labels at the same
 * index. The builder methods zip those pairs into lists of Hashtables holding OPERATION_ID and
 * OPERATION_NAME. Relational maps are keyed by a string such as "1001,INPUT", joining a data type
 * code to an input style, while getDataTypes keys by the Integer code itself.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

@SuppressWarnings({"rawtypes","unchecked"})
public class ActionConstants {
	// Read once during class initialization, and every label array below calls getString on it
	// then; a key absent from the bundle makes ResourceBundle throw MissingResourceException, and
	// the class then fails to initialize.
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	// Comparison codes run from 0 to 18 and logic codes from 101 to 103, so the two groups never
	// collide; INVALID is 0.
	public static final int INVALID = 0, EQUALS = 1, NOT_EQUALS = 2,LESS_THAN =3,LESS_THAN_OR_EQUAL =4,GREATER_THAN = 5,GREATER_THAN_OR_EQUAL = 6,STARTS_WITH=7,ENDS_WITH=8,NOT_STARTS_WITH = 9,NOT_ENDS_WITH = 10,LIKE = 11,NOTLIKE = 12,CONTAINS = 13,NOTCONTAINS = 14,EXISTS = 15,NOTEXISTS	 = 16,MATCHES = 17,MATCHES_REGEX = 18, AND = 101,OR = 102,NOT = 103;
	// Index i of this array pairs with index i of the label array on the next line, and the
	// builder methods rely on both having the same order and length, so edit them together.
	public static final int STRING_REL_OPERATORS[] = {EQUALS, NOT_EQUALS, STARTS_WITH, ENDS_WITH, NOT_STARTS_WITH, NOT_ENDS_WITH,LIKE,NOTLIKE,CONTAINS,NOTCONTAINS};   
	public static final String STRING_REL_OPERATOR_STRINGS[] = { rb.getString("erp.audit.ActionConstants.equals"),rb.getString("erp.audit.ActionConstants.not_equals"),rb.getString("erp.audit.ActionConstants.starts_with"),rb.getString("erp.audit.ActionConstants.ends_with"),rb.getString("erp.audit.ActionConstants.not_starts_with"),rb.getString("erp.audit.ActionConstants.not_ends_with"),rb.getString("erp.audit.ActionConstants.is_like"),rb.getString("erp.audit.ActionConstants.is_not_like"),rb.getString("erp.audit.ActionConstants.contains"),rb.getString("erp.audit.ActionConstants.does_not_contains")};   
	
	// The equality-only set, which the builders reuse for single-select string, hexa and numeric
	// fields and for boolean input.
	public static final int SELECT_REL_OPERATORS[] = {EQUALS, NOT_EQUALS};   
	public static final String SELECT_REL_OPERATOR_STRINGS[] = {rb.getString("erp.audit.ActionConstants.equals") ,rb.getString("erp.audit.ActionConstants.not_equals")};   
	
	public static final int NUMERIC_REL_OPERATORS[] = {EQUALS, NOT_EQUALS,LESS_THAN,LESS_THAN_OR_EQUAL,GREATER_THAN,GREATER_THAN_OR_EQUAL};
	public static final String NUMERIC_REL_OPERATOR_STRINGS[] = {rb.getString("erp.audit.ActionConstants.equals"),rb.getString("erp.audit.ActionConstants.not_equals"),rb.getString("erp.audit.ActionConstants.less_than"),rb.getString("erp.audit.ActionConstants.less_than_or_equals_to"),rb.getString("erp.audit.ActionConstants.greater_than"),rb.getString("erp.audit.ActionConstants.greater_than_or_equals_to")};

	public static final int LOGIC_OPERATORS[] = {AND, OR};   
	// These two labels are literal English text, not looked up in the bundle, unlike every other
	// label array here.
	public static final String LOGIC_OPERATOR_STRINGS[] = {"and", "or"};   

	public static final int TIME_REL_OPERATORS[] = {EQUALS, NOT_EQUALS,LESS_THAN,LESS_THAN_OR_EQUAL,GREATER_THAN,GREATER_THAN_OR_EQUAL};
	public static final String TIME_REL_OPERATOR_STRINGS[] = {rb.getString("erp.audit.ActionConstants.equals"),rb.getString("erp.audit.ActionConstants.not_equals"),rb.getString("erp.audit.ActionConstants.less_than"),rb.getString("erp.audit.ActionConstants.less_than_or_equals_to"),rb.getString("erp.audit.ActionConstants.greater_than"),rb.getString("erp.audit.ActionConstants.greater_than_or_equals_to")};
	
	// Content-search string operators drop the prefix, suffix and like tests and add MATCHES and
	// MATCHES_REGEX.
	public static final int CONTENTSEARCH_STRING_REL_OPERATORS[] = {EQUALS, NOT_EQUALS,CONTAINS,NOTCONTAINS,MATCHES,MATCHES_REGEX};   
	public static final String CONTENTSEARCH_STRING_REL_OPERATOR_STRINGS[] = { rb.getString("erp.audit.ActionConstants.equals"),rb.getString("erp.audit.ActionConstants.not_equals"),rb.getString("erp.audit.ActionConstants.contains"),rb.getString("erp.audit.ActionConstants.does_not_contains"),rb.getString("erp.audit.ActionConstants.matches"),rb.getString("erp.audit.ActionConstants.matches_regex")};   
	
	// Same as NUMERIC_REL_OPERATORS, with EXISTS and NOTEXISTS added at indexes 6 and 7.
	public static final int CONTENT_SEARCH_NUMERIC_REL_OPERATORS[] = {EQUALS, NOT_EQUALS,LESS_THAN,LESS_THAN_OR_EQUAL,GREATER_THAN,GREATER_THAN_OR_EQUAL,EXISTS,NOTEXISTS};
	public static final String CONTENT_SEARCH_NUMERIC_REL_OPERATOR_STRINGS[] = {rb.getString("erp.audit.ActionConstants.equals"),rb.getString("erp.audit.ActionConstants.not_equals"),rb.getString("erp.audit.ActionConstants.less_than"),rb.getString("erp.audit.ActionConstants.less_than_or_equals_to"),rb.getString("erp.audit.ActionConstants.greater_than"),rb.getString("erp.audit.ActionConstants.greater_than_or_equals_to"),rb.getString("erp.audit.ActionConstants.exists"),rb.getString("erp.audit.ActionConstants.not_exists")};

	public static final int CONTENT_SEARCH_SELECT_REL_OPERATORS[] = {EQUALS, NOT_EQUALS};   
	public static final String CONTENT_SEARCH_SELECT_REL_OPERATOR_STRINGS[] = {rb.getString("erp.audit.ActionConstants.equals") ,rb.getString("erp.audit.ActionConstants.not_equals")};   

	// Content-search time fields get only the two inclusive bounds, not the six comparisons of
	// TIME_REL_OPERATORS.
	public static final int CONTENT_SEARCH_TIME_REL_OPERATORS[] = {LESS_THAN_OR_EQUAL,GREATER_THAN_OR_EQUAL};
	public static final String CONTENT_SEARCH_TIME_REL_OPERATOR_STRINGS[] = {rb.getString("erp.audit.ActionConstants.less_than_or_equals_to"),rb.getString("erp.audit.ActionConstants.greater_than_or_equals_to")};

	// Used only for LIMITED_STRING_DATA in getContentSearchRelationalOperaions; it is the
	// content-search string set without EQUALS and NOT_EQUALS.
	public static final int CONTENT_SEARCH_ONLY_STRING_REL_OPERATORS[] = {CONTAINS,NOTCONTAINS,MATCHES,MATCHES_REGEX};   
	public static final String CONTENT_SEARCH_ONLY_STRING_REL_OPERATORS_STRINGS[] = {rb.getString("erp.audit.ActionConstants.contains"),rb.getString("erp.audit.ActionConstants.does_not_contains"),rb.getString("erp.audit.ActionConstants.matches"),rb.getString("erp.audit.ActionConstants.matches_regex")};   
	
	// Data type codes run from 1001 to 1007, above both operator ranges, and the builders turn
	// them into the number prefix of their map keys.
	public static final int STRING_DATA = 1001, NUMERIC_DATA = 1002, BOOLEAN_DATA = 1003, TIME_DATA = 1004,HEXA_DATA = 1005,SIZE_DATA = 1006,LIMITED_STRING_DATA = 1007;
	
	public static String getStringOperation(int operation, String operatorType){
		String returnValue = null;
		// operatorType must be non-null, because equalsIgnoreCase is called on it; the match
		// ignores case, so "Relational" and "RELATIONAL" take the same branch.
		if(operatorType.equalsIgnoreCase("relational")){
			
		}else if(operatorType.equalsIgnoreCase("logical")){
			
		}else{
			// Reached for any operatorType other than the two names tested above, for example
			// "numeric".
			returnValue = rb.getString("erp.audit.ActionConstants.invalid_operator");
		}
		return returnValue;	
	}   
	
	// Tests the code against each known operator in turn and returns the matching bundle label;
	// for example, 13 gives the contains label and 102 the or label.
	public static String getStringOperation(int operation){
		String returnValue = null;
		
		// The AND, OR and NOT labels come from the bundle here, whereas getLogicalOperaions uses
		// the literal strings of LOGIC_OPERATOR_STRINGS, so the two can differ.
		if(operation==EQUALS){								  returnValue = rb.getString("erp.audit.ActionConstants.equals");
		}else if(operation==NOT_EQUALS){					  returnValue = rb.getString("erp.audit.ActionConstants.not_equals");					
		}else if(operation==LESS_THAN){						  returnValue = rb.getString("erp.audit.ActionConstants.less_than");
		}else if(operation==LESS_THAN_OR_EQUAL){		 	  returnValue = rb.getString("erp.audit.ActionConstants.less_than_or_equals_to");					
		}else if(operation==GREATER_THAN){					  returnValue = rb.getString("erp.audit.ActionConstants.greater_than");
		}else if(operation==GREATER_THAN_OR_EQUAL){		 	  returnValue = rb.getString("erp.audit.ActionConstants.greater_than_or_equals_to");					
		}else if(operation==STARTS_WITH){				      returnValue = rb.getString("erp.audit.ActionConstants.starts_with");
		}else if(operation==ENDS_WITH){						  returnValue = rb.getString("erp.audit.ActionConstants.ends_with");					
		}else if(operation==NOT_STARTS_WITH){				  returnValue = rb.getString("erp.audit.ActionConstants.not_starts_with");
		}else if(operation==NOT_ENDS_WITH){					  returnValue = rb.getString("erp.audit.ActionConstants.not_ends_with");					
		}else if(operation==LIKE){							  returnValue = rb.getString("erp.audit.ActionConstants.is_like");
		}else if(operation==NOTLIKE){					   	  returnValue = rb.getString("erp.audit.ActionConstants.is_not_like");					
		}else if(operation==CONTAINS){						  returnValue = rb.getString("erp.audit.ActionConstants.contains");
		}else if(operation==NOTCONTAINS){					  returnValue = rb.getString("erp.audit.ActionConstants.does_not_contains");					
		}else if(operation==AND){							  returnValue = rb.getString("erp.audit.ActionConstants.and");
		}else if(operation==OR){							  returnValue = rb.getString("erp.audit.ActionConstants.or");					
		}else if(operation==NOT){							  returnValue = rb.getString("erp.audit.ActionConstants.not");
		}else if(operation==INVALID){					 	  returnValue = rb.getString("erp.audit.ActionConstants.invalid_operator");
		}else if(operation==MATCHES){					 	  returnValue = rb.getString("erp.audit.ActionConstants.matches");
		}else if(operation==MATCHES_REGEX){					  returnValue = rb.getString("erp.audit.ActionConstants.matches_regex");
		}else if(operation==EXISTS){					 	  returnValue = rb.getString("erp.audit.ActionConstants.exists");
		}else if(operation==NOTEXISTS){					      returnValue = rb.getString("erp.audit.ActionConstants.not_exists");
		}else{
			// Covers every code not listed above, such as 19 or 104, and gives the same label as
			// INVALID.
			returnValue = rb.getString("erp.audit.ActionConstants.invalid_operator");	
		}
		return returnValue;	
	}   

	/**
	 * Method to get Relational operations and OperatorIds corresponding to all the operators allowed in the relational operators
	 * @return HashMap
	 */
	public static HashMap getRelationalOperaions(){
		// Keys join a data type code and an input style: STRING_DATA+",INPUT" is int-plus-String
		// concatenation and gives "1001,INPUT". A new map with new lists is built on each call, so
		// a caller can change its copy without affecting other callers.
		HashMap relationalOperators = new HashMap();
		ArrayList stringInputList = new ArrayList();
		for(int i=0;i<STRING_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			// OPERATION_ID is stored as an autoboxed Integer, and OPERATION_NAME holds the label
			// at the same index i.
			operationInfo.put("OPERATION_ID",STRING_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",STRING_REL_OPERATOR_STRINGS[i]);
			stringInputList.add(operationInfo);
		}
		// For example, the first entry of this list holds OPERATION_ID 1 with the equals label,
		// and the last holds 14 with the does-not-contain label.
		relationalOperators.put(STRING_DATA+",INPUT",stringInputList);

		ArrayList stringSelectList = new ArrayList();
		for(int i=0;i<SELECT_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",SELECT_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",SELECT_REL_OPERATOR_STRINGS[i]);
			stringSelectList.add(operationInfo);
		}
		relationalOperators.put(STRING_DATA+",SINGLE_SELECT",stringSelectList);
		
		ArrayList hexaSelectList = new ArrayList();
		for(int i=0;i<SELECT_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",SELECT_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",SELECT_REL_OPERATOR_STRINGS[i]);
			hexaSelectList.add(operationInfo);
		}
		// Hexa data gets only this SINGLE_SELECT entry, with no "1005,INPUT" key; SIZE_DATA and
		// LIMITED_STRING_DATA get no key at all in this map.
		relationalOperators.put(HEXA_DATA+",SINGLE_SELECT",hexaSelectList);
		
		ArrayList numericSelectList = new ArrayList();
		for(int i=0;i<SELECT_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",SELECT_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",SELECT_REL_OPERATOR_STRINGS[i]);
			numericSelectList.add(operationInfo);
		}
		relationalOperators.put(NUMERIC_DATA+",SINGLE_SELECT",numericSelectList);

		ArrayList numericInputList = new ArrayList();
		for(int i=0;i<NUMERIC_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",NUMERIC_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",NUMERIC_REL_OPERATOR_STRINGS[i]);
			numericInputList.add(operationInfo);
		}
		relationalOperators.put(NUMERIC_DATA+",INPUT",numericInputList);

		ArrayList binaryInputList = new ArrayList();
		for(int i=0;i<SELECT_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",SELECT_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",SELECT_REL_OPERATOR_STRINGS[i]);
			binaryInputList.add(operationInfo);
		}
		// Boolean data reuses the equality-only set, but under the INPUT style rather than
		// SINGLE_SELECT.
		relationalOperators.put(BOOLEAN_DATA+",INPUT",binaryInputList);

		ArrayList timeInputList = new ArrayList();
		for(int i=0;i<TIME_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",TIME_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",TIME_REL_OPERATOR_STRINGS[i]);
			timeInputList.add(operationInfo);
		}
		// TIME_DATA lists the same six comparisons as "1002,INPUT", taken from separate arrays so
		// that each can change on its own.
		relationalOperators.put(TIME_DATA+",INPUT",timeInputList);
		
		// The map has seven keys in all: 1001 and 1002 with both styles, 1003 and 1004 with INPUT,
		// and 1005 with SINGLE_SELECT.
		return relationalOperators;
	}   
	
	/**
	 * Method to get Relational operations and OperatorIds corresponding to all the operators allowed in the relational operators of ContentSearch
	 * @return HashMap
	 */
	public static HashMap getContentSearchRelationalOperaions(){
		// Same shape as getRelationalOperaions, but it uses the content-search arrays and only
		// INPUT keys, five of them: string, numeric, boolean, time and limited string data.
		HashMap relationalOperators = new HashMap();
		ArrayList stringInputList = new ArrayList();
		for(int i=0;i<CONTENTSEARCH_STRING_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",CONTENTSEARCH_STRING_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",CONTENTSEARCH_STRING_REL_OPERATOR_STRINGS[i]);
			stringInputList.add(operationInfo);
		}
		relationalOperators.put(STRING_DATA+",INPUT",stringInputList);

		ArrayList numericInputList = new ArrayList();
		for(int i=0;i<CONTENT_SEARCH_NUMERIC_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",CONTENT_SEARCH_NUMERIC_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",CONTENT_SEARCH_NUMERIC_REL_OPERATOR_STRINGS[i]);
			numericInputList.add(operationInfo);
		}
		// This list holds eight entries, and the last two are EXISTS (15) and NOTEXISTS (16).
		relationalOperators.put(NUMERIC_DATA+",INPUT",numericInputList);

		ArrayList binaryInputList = new ArrayList();
		for(int i=0;i<CONTENT_SEARCH_SELECT_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",CONTENT_SEARCH_SELECT_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",CONTENT_SEARCH_SELECT_REL_OPERATOR_STRINGS[i]);
			binaryInputList.add(operationInfo);
		}
		relationalOperators.put(BOOLEAN_DATA+",INPUT",binaryInputList);

		ArrayList timeInputList = new ArrayList();
		for(int i=0;i<CONTENT_SEARCH_TIME_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",CONTENT_SEARCH_TIME_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",CONTENT_SEARCH_TIME_REL_OPERATOR_STRINGS[i]);
			timeInputList.add(operationInfo);
		}
		// Only two entries go here: LESS_THAN_OR_EQUAL (4) and GREATER_THAN_OR_EQUAL (6).
		relationalOperators.put(TIME_DATA+",INPUT",timeInputList);
		
		ArrayList limitedStringInputList = new ArrayList();
		for(int i=0;i<CONTENT_SEARCH_ONLY_STRING_REL_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",CONTENT_SEARCH_ONLY_STRING_REL_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",CONTENT_SEARCH_ONLY_STRING_REL_OPERATORS_STRINGS[i]);
			limitedStringInputList.add(operationInfo);
		}
		// LIMITED_STRING_DATA appears as a key only in this content-search map, under the key
		// "1007,INPUT".
		relationalOperators.put(LIMITED_STRING_DATA+",INPUT",limitedStringInputList);
		
		return relationalOperators;
	}   

	
	/**
	 * Method to get logical operations and OperatorIds corresponding to all the operators allowed in the logical operators
	 * @return ArrayList
	 */
	public static ArrayList getLogicalOperaions(){
		// List order follows LOGIC_OPERATORS, so AND (101) with "and" comes first and OR (102)
		// with "or" second; NOT has no entry.
		ArrayList logicalOpList = new ArrayList();
		for(int i=0;i<LOGIC_OPERATORS.length;i++){
			Hashtable operationInfo = new Hashtable();
			operationInfo.put("OPERATION_ID",LOGIC_OPERATORS[i]);
			operationInfo.put("OPERATION_NAME",LOGIC_OPERATOR_STRINGS[i]);
			logicalOpList.add(operationInfo);
		}
		return logicalOpList;
	}   
	
	/**
	 * Method to get DataTypeId and String corresponding to all the data types allowed
	 * @return HashMap
	 */	
	public static HashMap getDataTypes(){
		// Keys are autoboxed Integers such as 1001, not the "1001,INPUT" strings of the operator
		// maps, so a lookup must use the int code. Values are fixed lowercase names, not bundle
		// labels.
		HashMap returnMap = new HashMap();
		returnMap.put(STRING_DATA,"string");
		returnMap.put(NUMERIC_DATA,"number");
		returnMap.put(BOOLEAN_DATA,"boolean");
		returnMap.put(TIME_DATA,"time");
		returnMap.put(HEXA_DATA,"hexa");
		returnMap.put(SIZE_DATA,"size");
		returnMap.put(LIMITED_STRING_DATA,"limitedstring");
		return returnMap;
	}
}
