/*
 * Loads one locale's script message file from resources/erp/jsMessage under the server directory.
 * It offers the messages either as single lookups or as the whole table serialized for JavaScript.
 * The constructor reads the file once, and every getter afterwards only reads jsProps.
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
	private  Properties jsProps = null;
	



	public JsMessage(Locale locale) {
		FileInputStream resourceAsStream = null;
		String fileName = "ApplicationResources_script";
		try{
				
		       	String serverDir = System.getProperty ("server.dir");
        	   	if (serverDir == null) {
            			String productHome = System.getProperty ("user.dir");
            	 	 	serverDir = productHome+File.separator+".."+File.separator;
       	   		} 
        		// The name comes from getLocaleFile. When no file exists at that path, the en_US
        		// file is read instead.
        		String resourceFileName = serverDir+ File.separator + "resources" + File.separator + "erp" + File.separator + "jsMessage"+File.separator + getLocaleFile(fileName,locale);
        		File prpFile = new File(resourceFileName);
        		if (!prpFile.exists()) 
        		{
				resourceFileName =  serverDir+ File.separator + "resources" + File.separator + "erp" + File.separator+"jsMessage"+ File.separator +fileName+"_en_US.properties";
			}
        		// If opening fails, jsProps stays null and the exception is only printed.
        		resourceAsStream = new FileInputStream(resourceFileName);
        		jsProps = new Properties();
			jsProps.load(resourceAsStream);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try {
                if (resourceAsStream != null) {
                	resourceAsStream.close();
                    resourceAsStream = null;
                }
			}
			catch (Exception ex) {
                ex.printStackTrace();
			}

		}
	}
	/**
	 * With params, the value is a MessageFormat pattern: 'Copied {0} of {1}' with [2, 5] gives
	 * 'Copied 2 of 5'. Without params, a missing key returns null.
	 */
	public String getValue(String key, Object[] params){
		String message = null;
		if(params != null){
			message = MessageFormat.format(jsProps.getProperty(key),params);
		}
		else message = jsProps.getProperty(key);
		return message;
	}

    
    public String getLocaleFile(String fName,Locale locale){
		String file = fName+".properties";
		try{
			String language = locale.getLanguage();
			String country = locale.getCountry();
			// Both parts must be non-empty for the suffixed name. A language alone therefore
			// yields the bare ApplicationResources_script.properties, not a language-only file.
			if(language!=null && !language.equalsIgnoreCase("") && country != null && !country.equalsIgnoreCase("")){
				file = fName+"_"+language+"_"+country+".properties";
			}
		}
		catch(Exception ex){ex.printStackTrace();}
		return file;
	}
	
    public String getString(){
		StringBuffer buff = new StringBuffer();
		try{
			Enumeration keys = jsProps.keys();
			// Builds a parenthesized object literal such as ({save: "Save", quit: "Quit"}), with
			// keys in Properties enumeration order. A null jsProps throws before anything is
			// appended, so the result is an empty string.
			buff.append("({");
			while(keys.hasMoreElements() ){
				String key =(String)keys.nextElement();
				buff.append(key+": \"" +jsProps.getProperty(key)+ "\"");
				if(keys.hasMoreElements())
                    buff.append(", ");
			}
			buff.append("})");
		}
		catch (Exception e) {
            e.printStackTrace();
		}
		return buff.toString();
	}

    public String getString2(){
    	JSONObject ret = new JSONObject();
        try {
            // JSONObject escapes quotes in the values, and a null jsProps yields {}.
            Enumeration keys = jsProps.keys();
            while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    ret.put(key, jsProps.getProperty(key));
            }
            
    } 
    catch (Exception e) {
            e.printStackTrace();
    }
    return ret.toString();
}
}
