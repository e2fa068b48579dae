/*
 * Component generator that passes its input to HomeGraphAction.generateOrgTrafficGraph, which
 * fills that same JSONObject with organization summary and traffic graphs, and returns it;
 * exceptions are wrapped and rethrown.
 */
package com.calvodex.erp.client.home;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONObject;

public class OrgTrafficGraphGenerator implements ComponentGenerator {

    public JSONObject generate(JSONObject data, ADSResourceBundle... adsResourceBundle) throws Exception{
        JSONObject output = data;
        try{
            HomeGraphAction.generateOrgTrafficGraph(output);
        }
        catch(Exception e){
            e.printStackTrace();
            throw new Exception(e);
        }

        return output;
    }
}
