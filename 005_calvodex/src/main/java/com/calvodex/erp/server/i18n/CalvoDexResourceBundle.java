/*
 * Serves localized text from properties files on disk as a ResourceBundle. The constructor finds a
 * server directory and loads the locale's ApplicationResources file, or the en_US one when that
 * file is absent. It then merges the _Rule_Variables file into the same Properties table, which
 * handleGetObject and getKeys both read.
 */
package com.calvodex.erp.server.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class CalvoDexResourceBundle extends ResourceBundle{
	
	private Properties resBund = null;
	public  CalvoDexResourceBundle(Locale locale) 
	{
		
	
	try{
        // When server.dir is unset, the base is the parent of user.dir. For user.dir /opt/app/bin
        // the path starts /opt/app/bin/../ and continues with resources/erp and the locale file
        // name.
        String serverDir = System.getProperty ("server.dir");
        if (serverDir == null) {
            String productHome = System.getProperty ("user.dir");
            serverDir = productHome+File.separator+".."+File.separator;
        } 
        String resourceFileName = new String(serverDir+File.separator+"resources"+File.separator+"erp"+File.separator+getLocaleFile("ApplicationResources",locale));
        File prpFile = new File(resourceFileName);
        if(!prpFile.exists()) {
           resourceFileName = serverDir+File.separator+"resources"+File.separator+"erp"+File.separator+"ApplicationResources_en_US.properties";
        }
        FileInputStream resourceAsStream  = new FileInputStream(resourceFileName);
        try {
            resBund = new Properties();
            resBund.load(resourceAsStream);
        } finally {
            resourceAsStream.close();
        }
        
        
        // Keys repeated here replace the locale file's values. If this file cannot be opened, the
        // exception is only printed and the entries already loaded stay in place.
        resourceFileName = new String(serverDir+File.separator+"resources"+File.separator+"erp"+File.separator+"ApplicationResources"+"_Rule_Variables.properties");
        resourceAsStream = new FileInputStream(resourceFileName);
        try {
            resBund.load(resourceAsStream);
        } finally {
            resourceAsStream.close();
        }
    }
   
    catch(Exception e1){
        e1.printStackTrace();
    }
        
    }

    @Override
        public Object handleGetObject(String key) {
            // Missing or empty values fall back to the key itself, so a key save with no entry
            // returns save.
            if(resBund == null )return key;
            if(resBund.get(key) == null || "".equals(resBund.get(key))) {
            	return key;
            }
            return resBund.get(key);
        }
    @Override
    	
        public Enumeration getKeys() {
        if (resBund == null) return new Properties().keys();
        return resBund.keys();
    }
    
    
	public String getLocaleFile(String fName,Locale locale){
		String file = fName+".properties";
		try{
			String language = locale.getLanguage();
			String country = locale.getCountry();
			// An empty country gives a language-only name, so fr gives
			// ApplicationResources_fr.properties. A null locale throws inside the try, which
			// leaves ApplicationResources.properties.
			if(country!=null && !country.equals("")){
				file = fName+"_"+language+"_"+country+".properties";
			}
			else{
				file = fName+"_"+language+".properties";
			}
		}
		catch(Exception ex){ex.printStackTrace();}
		return file;
	}

}
