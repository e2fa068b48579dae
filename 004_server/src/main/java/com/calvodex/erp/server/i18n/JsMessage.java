/*
 * Loads the JavaScript-facing message properties for one locale from the server's
 * resources/erp/jsMessage folder. It serves them as single looked-up values, as a script object
 * literal, or as a JSON string. The constructor fills jsProps once, and every reader only reads it
 * afterwards.
 */
package com.calvodex.erp.server.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

public class JsMessage {
	
	/**
	 * Starts empty, so readers still work on an empty set when the constructor throws before
	 * reassigning it.
	 */
	private Properties jsProps = new Properties();
	
	public JsMessage(Locale locale) {
		
		String fileName = "ApplicationResources_script";
		FileInputStream fileIn = null;
		
		try
		{
			// Without the server.dir property, the root is the parent of the working directory;
			// for example, /opt/app/bin becomes /opt/app/bin/../.
			String serverRoot = System.getProperty("server.dir");
			if(serverRoot == null){
				String productHome = System.getProperty("user.dir");
				serverRoot = productHome+File.separator+".."+File.separator;
			}
			String filePath = serverRoot+File.separator+"resources"+File.separator+"erp"+File.separator+"jsMessage"+File.separator+getLocaleFile(fileName, locale);
			File file=new File(filePath);
			// A locale with no matching file, such as a missing
			// ApplicationResources_script_de_AT.properties, falls back to the en_US file.
			if(!file.exists())
			{
				filePath = serverRoot+File.separator+"resources"+File.separator+"erp"+File.separator+"jsMessage"+File.separator+fileName+"_en_US.properties";
			}
			fileIn = new FileInputStream(filePath);
			jsProps = new Properties();
		    jsProps.load(fileIn);
		}
	    catch(Exception e)
		{
	    	e.printStackTrace();
		}
	    finally
	    {
	    	try
			{
	    		if(fileIn != null)
	    			fileIn.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    }
	}
	
	public String getValue(String key, Object[] params)
	{
		// With params, the stored pattern is filled by MessageFormat, so "{0} items" with {5}
		// gives "5 items". Without params, the raw text is returned, or null for an unknown key.
		String message=null;
		if(params!=null)
		{			
			message=MessageFormat.format(jsProps.getProperty(key), params);
		}
		else
		{
			message=jsProps.getProperty(key);
		}
		return message;
	}
	
	public String getLocaleFile(String fName, Locale locale)
	{
		String file = fName+".properties";
		try
		{
			String language = locale.getLanguage();
			String country = locale.getCountry();
			// Both parts are required: Locale("fr","FR") gives
			// ApplicationResources_script_fr_FR.properties, while Locale("fr") has an empty
			// country and gets the en_US file.
			if(language != null && !language.equalsIgnoreCase("") && country != null && !country.equalsIgnoreCase(""))
			{
				file = fName+"_"+language+"_"+country+".properties";
				
			}
			else
			{
				file = fName+"_en_US.properties";
			}
		}
		catch( Exception ex)
		{
			ex.printStackTrace();
		}
		return file;
	}

	public String getString() {
		StringBuffer buff = new StringBuffer();
		
		try {
			Enumeration keys  = jsProps.keys();
			// Produces ({key: "value", key2: "value2"}) in the enumeration order, with separators
			// only between entries.
			buff.append("({");
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
		    	buff.append(key + ": \"" + jsProps.getProperty(key) + "\"");
		    	if(keys.hasMoreElements())
		    	{
		    		buff.append(", ");
		    	}
			}
			buff.append("})");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff.toString();
	}
	
	public String getString2() {
		JSONObject ret = new JSONObject();
		
		try {
			Enumeration keys  = jsProps.keys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				ret.put(key, jsProps.getProperty(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
	
}
