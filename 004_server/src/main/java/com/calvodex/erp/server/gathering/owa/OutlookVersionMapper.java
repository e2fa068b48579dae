/*
 * Maps raw Outlook version strings to display names, using prefix rules read once from an XML file
 * under the server directory. The lazily created singleton fills a static ordered map from each
 * Parser-Rule element's key and value children. getOfficeVersion returns the value of the first
 * key, in file order, that prefixes the given version, or an others label when none does.
 */
package com.calvodex.erp.server.gathering.owa;

import java.io.File;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OutlookVersionMapper {

	/**
	 * Built from the server.dir system property with backslash separators.
	 */
	private static String parserRuleFileName = new String(System.getProperty("server.dir")+"\\conf\\erp\\outlook_version_mapper.xml");

	private static OutlookVersionMapper instance = null;
	/**
	 * Insertion order follows file order, and it decides which rule wins when several keys prefix
	 * the same version.
	 */
	private static LinkedHashMap<String, String> outlookVersionMapping = new LinkedHashMap<String, String>();


	private OutlookVersionMapper(){
		setOutlookVersionMapping();
	}

	public static synchronized OutlookVersionMapper get_instance() {
		// Synchronized, so the file is read into the map only once even when several threads ask
		// at the same time.
		if(instance == null) { instance = new OutlookVersionMapper(); }
		return instance;
	}

	private static void setOutlookVersionMapping(){

		File file = new File(parserRuleFileName);

		try{

			DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dBuildFac.setXIncludeAware(false);
			dBuildFac.setExpandEntityReferences(false);
			DocumentBuilder dBuild = dBuildFac.newDocumentBuilder();
			Document doc = dBuild.parse(file);

			NodeList flowList = doc.getElementsByTagName("Parser-Rule");

			// Declared outside the loop, so a rule missing key or value reuses the one from the
			// rule before it, and a first rule missing one stores null.
			String key = null;
			String value = null;

			for(int i=0; i < flowList.getLength(); i++) {
				NodeList childList = flowList.item(i).getChildNodes();

				for(int j=0; j < childList.getLength(); j++) {
					
					Node childNode = childList.item(j);

					if (childNode.getNodeName().equalsIgnoreCase("key")) {
						key = childList.item(j).getTextContent().trim();
					}
					if (childNode.getNodeName().equalsIgnoreCase("value")) {
						value = childList.item(j).getTextContent().trim();
					}
				}
				// A repeated key keeps its first position in the order but takes the later value.
				outlookVersionMapping.put(key, value);
			}
		}catch(Exception e){ e.printStackTrace(); }
	}

	public String getOfficeVersion( String version ) {
		
		// The default when no key matches, e.g. version 9.1 with no matching rule returns others
		// (version:9.1); a parse failure leaves the map empty, so every lookup then returns this.
		String officeVersion = "others (version:"+version+")";

		for (String key : outlookVersionMapping.keySet()) {
			// A prefix test, e.g. a key 15 matches 15.0.4420, and the result is that key's value
			// followed by (version:15.0.4420).
			if(version.startsWith(key)){
				officeVersion = outlookVersionMapping.get(key)+" (version:"+version+")";
				break;
			}
		}
		return officeVersion;
	}
}
