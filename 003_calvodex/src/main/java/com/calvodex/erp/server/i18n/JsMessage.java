/*
 * Loads the script message properties for one locale from the jsMessage folder under the
 * server.dir system property. It chooses a file such as
 * ApplicationResources_script_en_US.properties and falls back to
 * ApplicationResources_script.properties. getValue formats a stored pattern with MessageFormat
 * when arguments are given, and getString renders all pairs as text for a script object literal.
 */
package com.calvodex.erp.server.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
*
* <p>Java Script Resource Util Class</p>
*/
public class JsMessage {
	/**
	 * Starts empty, so if no file can be opened every lookup returns null.
	 */
	private Properties jsProps = new Properties();

	/**
	* Initialize Properties based on Locale
	* @param Locale locale
	*/
	public JsMessage(Locale locale) {
		FileInputStream fis = null;
		String fileName = "ApplicationResources_script";
  	String resourceFileName = "";
  	File propFile;
		try {
						String jsMessageDir = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "erp" + File.separator + "jsMessage";
						resourceFileName = jsMessageDir + File.separator + getLocaleFile(fileName,locale);
						propFile = new File(resourceFileName);
						// The base file is used when the locale file does not exist or its
						// canonical path lies outside the jsMessage folder.
						if(!propFile.exists() || !isInsideFolder(new File(jsMessageDir), propFile))
							resourceFileName = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "erp" + File.separator +"jsMessage"+ File.separator + fileName + ".properties";
			fis = new FileInputStream(resourceFileName);
			jsProps = new Properties();
			jsProps.load(fis);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// The trailing separator keeps a sibling folder such as jsMessage2 from counting as inside
		// jsMessage.
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	* Returns the Value for a Key
	* @param String Key, Object[] Params
	*/
	public String getValue(String key, Object[] param) {
		String message = null;
		String pattern = jsProps.getProperty(key);
		// Without arguments the raw pattern is returned, so MessageFormat quoting such as '' stays
		// as written.
		if (param != null && pattern != null) {
			message = MessageFormat.format(pattern, param);
		} else {
			message = pattern;
		}

		return message;
	}

	/**
  * Constructs and returns jsMessage file name w.r.t Locale
  * @param String fName, Locale locale
  */
  public String getLocaleFile(String fName, Locale locale){
    String file = "";
    String language = null;
    String country  = null;

    try{
      if(locale != null){
        language = locale.getLanguage();
                country = locale.getCountry();

                // A bare language gets a default country only for en, ja and zh: "ja" yields
                // ApplicationResources_script_ja_JP.properties, while "fr" or a null locale yields
                // the base file name.
                if((language != null && !language.equals("")) && (country == null || country.equals(""))){
                        if(language.equalsIgnoreCase("en"))  country="US";
                        if(language.equalsIgnoreCase("ja"))  country="JP";
                        if(language.equalsIgnoreCase("zh"))  country="CN";
                }
      }
            if(language != null && !language.equalsIgnoreCase("")  && country != null  && !country.equalsIgnoreCase("")){
              file = fName+"_"+language+"_"+country+".properties";
      }else{
        file = fName+".properties";
      }

    }catch(Exception ex){
      ex.printStackTrace();
    }
    return file;
  }

	/**
	* Returns the Key=Value pair Comma separated String.
	*/
	public String getString() {
		StringBuffer buff = new StringBuffer();
		try {
			// Pairs come out as ({k1: "v1", k2: "v2"}) in the key enumeration order of the
			// Properties table, not file order, with keys and values written as stored.
			Enumeration keys = jsProps.keys();
			buff.append("({");
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				buff.append(key + ": \"" + jsProps.getProperty(key) + "\"");
				if (keys.hasMoreElements()) {
					buff.append(", ");
				}
			}
			buff.append("})");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff.toString();
	}

}
