/*
 * Dynamic Struts form behind the audit action edit page, with helpers that fill its choice lists
 * and move correlation settings into the map sent to the server. init stores the operator lists,
 * setSelectValues adds value and text choices to each single-select variable held in
 * variablesList, so that property must be set first, and setCorrelationProperties copies the
 * correlation fields out. Localized variable names from a shared bundle decide which choices a
 * variable gets.
 */
package com.calvodex.erp.client.audit.advconfig.model;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.schema.SchemaAPI;
import com.calvodex.erp.server.audit.schema.SchemaClass;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.eventlog.configuration.ActionConstants;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;

public class AuditActionBean extends DynaValidatorForm
{
	/**
	 * Loaded once when the class loads and shared by all instances.
	 */
	private static ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
	
	/**
	 * A cleared checkbox sends no parameter, so without forcing false here a true value from an
	 * earlier request would stay set; the key is written only if the map already has it.
	 */
	public void reset(ActionMapping actionMapping, HttpServletRequest request) 
	{
	       String key="USE_ADV_CORRELATIONS";
	       
	       // Resetting the checkbox values
	       Map map=this.getMap();
	       if(map.containsKey(key)){
	    	   map.put(key,false);
	       }

	       super.reset(actionMapping, request);
	}
	
	public void init()
	{
		HashMap relationalOperators=ActionConstants.getRelationalOperaions();
		ArrayList logicOperationsList=ActionConstants.getLogicalOperaions();
		
		this.set("logicOperationsList",logicOperationsList);
		    
	    this.set("relationalOperators",relationalOperators);
	}
	
	public void modify()
	{
		this.init();
	}
	/**
	 * For each variable whose INPUT_TYPE is SINGLE_SELECT (any case) this puts a SELECT_VALUE_MAP
	 * with parallel VALUE and TEXT lists, where index i of each describes one option. A
	 * single-select variable that is neither the access mask nor the object class variable gets
	 * two empty lists. A null variablesList or INPUT_TYPE throws NullPointerException.
	 */
	public void setSelectValues(Long categoryId)
	{
		ArrayList variablesList=(ArrayList)this.get("variablesList");
		Iterator iterator=variablesList.iterator();
		for(; iterator.hasNext(); )
    	{
    		Hashtable variableTable=(Hashtable)iterator.next();
    		if(variableTable.get("INPUT_TYPE").toString().equalsIgnoreCase("SINGLE_SELECT"))
	    	{
	    		String variableName=(String)variableTable.get("VARIABLE_NAME");
	    		HashMap selectValueMap=new HashMap();
	    		ArrayList valueList=new ArrayList();
	    		ArrayList textList=new ArrayList();
	    		if(variableName.equalsIgnoreCase(rb.getString("erp.audit.AUDRuleVariables.variable_name.Access_Mask")))
	    		{
	    			ArrayList accessMaskList=SchemaAPI.getInstance().getAccessMaskList(categoryId);
	    			for(int i=0; i<accessMaskList.size(); i++)
	    			{
	    				Properties properties=(Properties)accessMaskList.get(i);
	    				// Only masks marked "true" become options; for three masks flagged true,
	    				// false, true the lists get two entries each. A missing VISIBLE property
	    				// throws NullPointerException.
	    				if(properties.getProperty("VISIBLE").equalsIgnoreCase("true"))
	    				{
	    					valueList.add(properties.getProperty("ACCESS_MASK"));
	    					textList.add(properties.getProperty("DISPLAY_NAME"));
	    				}
	    			}
	    		}
	    		else if(variableName.equalsIgnoreCase(rb.getString("erp.audit.AUDRuleVariables.variable_name.ObjectClass")))
	    		{
	    			String[] schemaClasses=AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getCategorySchemaClasses();
	    			for(int i=0; i<schemaClasses.length; i++)
	    			{
	    				String schemaIdGuid=schemaClasses[i];
	    				SchemaClass schemaClass=SchemaAPI.getInstance().getSchemaClass(schemaIdGuid);
	    				// The schema class GUID is the option value and its common display name is
	    				// the shown text.
	    				valueList.add(schemaIdGuid);
	    				textList.add(schemaClass.getCommonDisplayName());
	    			}
	    		}
	    		selectValueMap.put("VALUE",valueList);
	    		selectValueMap.put("TEXT",textList);
	    		variableTable.put("SELECT_VALUE_MAP",selectValueMap);
	    	}
    	}
		// The tables were changed in place, so this stores the same list again.
		this.set("variablesList",variablesList);
	}
	
	public void setCorrelationProperties(HttpServletRequest request, HashMap actionMap)
	{
		
		Boolean useAdvCorrelations=(Boolean)this.get("USE_ADV_CORRELATIONS");
		actionMap.put("USE_ADV_CORRELATIONS",useAdvCorrelations);
		
		// Unboxing throws NullPointerException if the form holds no USE_ADV_CORRELATIONS value.
		if (useAdvCorrelations)
		{
			Long timeInterval=(Long)this.get("TIME_INTERVAL");
			
			ArrayList correlationVariables=new ArrayList();
			Enumeration enumeration=request.getParameterNames();
			while(enumeration.hasMoreElements())
			{
				String paramName=(String)enumeration.nextElement();
				// A name such as CORRELATION_RULES[0].VARIABLE_ID matches. Values are added in the
				// request's enumeration order, not by index, and getParameter returns only the
				// first value of each name.
				if (paramName.startsWith("CORRELATION_RULES") && paramName.endsWith("VARIABLE_ID"))
				{
					correlationVariables.add(request.getParameter(paramName));
				}
			}
			this.set("correlationVariables",correlationVariables);
			
			actionMap.put("TIME_INTERVAL",timeInterval);
			actionMap.put("correlationVariables",correlationVariables);
		}
	}
}
