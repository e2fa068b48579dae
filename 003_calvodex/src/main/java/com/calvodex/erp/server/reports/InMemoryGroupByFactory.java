package com.calvodex.erp.server.reports;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is the Factory used for creating <code>InMemoryGroupByHandler</code>
 */
public class InMemoryGroupByFactory {

	private static InMemoryGroupByFactory instance = null;
	
	private HashMap<String, InMemoryGroupByHandler> handlerMap = null;
	
	private InMemoryGroupByFactory() {
		
		handlerMap = new HashMap<String, InMemoryGroupByHandler>();
	}
	
	/**
	 * This method is used for getting the instance of this <code>InMemoryGroupByFactory</code>
	 * @return Instance of <code>InMemoryGroupByFactory</code>
	 */
	public static synchronized InMemoryGroupByFactory getInstance() {
		
		if(instance == null) {
			instance = new InMemoryGroupByFactory();
		}
		
		return instance;
	}
	
	/**
	 * This method is used for getting the <code>InMemoryGroupByHandler</code> from the <code>handlerMap</code>
	 * @param inMemoryObj
	 * @return cached or newly created <code>InMemoryGroupByHandler</code> for the group by type
	 */
	public synchronized InMemoryGroupByHandler getHandler(InMemoryParams inMemoryObj) {
		
		String type = getType(inMemoryObj);
		
		InMemoryGroupByHandler handler  = null;
		
		if(handlerMap.containsKey(type)) {
			return handlerMap.get(type);
		}
		else {
			handler = createHandler(type);
			handlerMap.put(type, handler);
		}
		
		return handler;
		
	}
	
	/**
	 * This method is used for creating the <code>InMemoryGroupByHandler</code> based on the type passed
	 * @param noOfGroupByCol
	 * @return <code>InMemoryGroupByHandler</code> instance corresponding to the type
	 */
	private InMemoryGroupByHandler createHandler(String noOfGroupByCol) {
		
		InMemoryGroupByHandler handler = null;
		
		if(noOfGroupByCol.equalsIgnoreCase("Nil")) {
			
			handler = new UnGroupedCol();
		}
		else if(noOfGroupByCol.equalsIgnoreCase("Multiple")) {
			
			handler = new GroupByMultipleCol();
		}
		else if(noOfGroupByCol.equalsIgnoreCase("Single")) {
			
			handler = new GroupBySingleCol();
		}
		
		return handler;
	}
	
	/**
	 * This method is used for getting the key to the <code>handlerMap</code>
	 * @param inMemoryObj
	 * @return <code>String</code> which hold the key value
	 */
	private String getType(InMemoryParams inMemoryObj) {
		
		HashMap<String, ArrayList<String>> groupByMap = inMemoryObj.getGroupByMap();
		String tableName = (String)inMemoryObj.getInMemoryRow().get("BASE_TABLE");
		
		String noOfGroupByCol = null;
		
		if(groupByMap != null && groupByMap.size() !=0) {
			
			if(groupByMap.get(tableName).size() >= 2) {
				
				noOfGroupByCol = "Multiple";
			}
			else if(groupByMap.get(tableName).size() == 1) {
				
				noOfGroupByCol = "Single";
			}
		}
		else {
			noOfGroupByCol = "Nil";
		}
		
		
		return noOfGroupByCol;
	}
}
