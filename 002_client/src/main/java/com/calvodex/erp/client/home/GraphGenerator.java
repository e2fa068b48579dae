/*
 * Passes the data model to HomeGraphAction.generateGraph and returns the same object; failures are
 * printed and rethrown wrapped in a new Exception.
 */
package com.calvodex.erp.client.home;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONObject;

public class GraphGenerator implements ComponentGenerator
{

	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception
	{
		try
		{   
			HomeGraphAction.generateGraph(dataModel);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception(e);
		}
		return dataModel;
	}

}
