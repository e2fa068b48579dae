/*
 * Loads one properties file from the server's resources/erp directory when constructed and serves
 * its entries as a ResourceBundle. Any failure while opening or reading the file is only printed,
 * so lookups fall back to returning the key itself.
 */
package com.calvodex.erp.server.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class CalvoDexResourceBundle extends ResourceBundle
{
	private Properties resBund = null;
	
	public CalvoDexResourceBundle( Locale locale )
	{
		try
		{
			// The server.dir system property takes priority; otherwise the parent of the working
			// directory is used as the server root.
			String serverDir=System.getProperty("server.dir");
		  if(serverDir==null)
		  {
		  String productHome=System.getProperty("user.dir");
		  serverDir=productHome+File.separator+".."+File.separator;
		  }
		  String resourceFileName = new String(serverDir+File.separator+"resources"+File.separator+"erp"+File.separator+getLocaleFile("ApplicationResources",locale));
		  FileInputStream stream = new FileInputStream(resourceFileName);
		  try
		  {
		  resBund = new Properties();
		  resBund.load(stream);
		  }
		  finally
		  {
		  stream.close();
		  }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public Object handleGetObject(String key)
	{
		// A null table means the file could not be opened, so every lookup echoes its key: the key
		// menu.save returns menu.save.
		if(resBund == null)
		{
			return key;
		}
		else
		{
			if(resBund.get(key) != null)
			{
				// A key present with an empty value is treated like a missing one and also returns
				// the key.
				if("".equals(resBund.get(key)))
				{
					return key;
				}
				else
				{
					return resBund.get(key);
				}
			}
			else
			{
				return key;
			}
		}
	}
	
	public Enumeration getKeys()
	{
		// With no table loaded, an empty enumeration is returned instead of null.
		return resBund == null ? new Properties().keys() : resBund.keys();
	}
	
	public String getLocaleFile( String fName, Locale locale )
	{
		String file ="";String language ="";String country ="";
		try
		{
			if(locale !=null)
			{
				language= locale.getLanguage();
				country= locale.getCountry();
			}
			// The same resource file is used for every locale
			file = new String(fName+".properties");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return file ;
	}
	
}
