/*
 * Turns a list of quick links into the component data for the quick-link widget. Entries are
 * localized through the first resource bundle when one is given. The widget variant is picked from
 * what the links contain.
 */
package com.calvodex.erp.client.ember.api.home;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLinksDataGenerator implements ComponentGenerator
{

	 protected static Logger logger = Logger.getLogger("ERPLogger");
	 
	 public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception
	 {
		 	// Only the first key the model yields is used, and its value must be a JSON array of
		 	// links.
		 	Iterator<String> keys = dataModel.keys();
	        ADSResourceBundle adRb = null;
	        String key = null;

	        try {

	            if (rb.length > 0) {
	                adRb = rb[0];
	            }

	            // An empty model produces null, not an empty widget.
	            if (keys.hasNext()) {
	                key = keys.next();
	            } else {
	                return null;
	            }

	            JSONArray links = (JSONArray) dataModel.get(key);
	            Boolean customType = false;
	            JSONArray generated_data = new JSONArray();
	            for (int i = 0; i < links.length(); i++) {
	                JSONObject result = new JSONObject();
	                JSONObject link = links.getJSONObject(i);
	                result.put("url", link.get("URL"));
	                if (rb.length > 0) {
	                    // The stored display name is used as a bundle key when a bundle is
	                    // supplied, and as literal text otherwise.
	                    result.put("display_name", adRb.getString((String) link.get("DISPLAY_NAME")));
	                } else {
	                    result.put("display_name", link.get("DISPLAY_NAME"));
	                }
	                // A single link carrying an alert count switches the whole widget to the
	                // custom variant.
	                if (link.has("alertCount")) {
	                    result.put("alertCount", link.get("alertCount"));
	                    customType = true;
	                }
	                generated_data.put(result);
	            }

	            JSONObject dataGenerated = new JSONObject();
	            // A list holding only the promotion link is rendered as the promotion widget, with
	            // no link data.
	            if (generated_data.length() == 1 && ((JSONObject) generated_data.get(0)).get("url").equals("quicklink_promotion")) {
	                dataGenerated.put("NAME", "ui-quicklink-promotion");
	                dataGenerated.put("return", true);
	                dataGenerated.remove("DATA");
	                return dataGenerated;
	            }
	            if (customType) {
	                dataGenerated.put("NAME", "ui-quicklink-custom");
	            } else {
	                dataGenerated.put("NAME", "ui-quicklink");
	            }
	            dataGenerated.put("DATA", generated_data);
	            dataGenerated.put("return", true);
	            return dataGenerated;

	        } catch (Exception e) {
	            // Any failure, such as a non-array value or a missing bundle key, is logged at
	            // INFO and produces null.
	            logger.log(Level.INFO, "Exception:" + e);
	        }
	        return null;
	}

}
