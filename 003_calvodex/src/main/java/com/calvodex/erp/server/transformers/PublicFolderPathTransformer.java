/*
 * Decodes a URL-encoded public folder path into readable text for a report cell, leaving null
 * values and values that fail to decode as they came.
 */
package com.calvodex.erp.server.transformers;

import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class PublicFolderPathTransformer extends DefaultTransformer{

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
		if (value != null){
			String publicFolderPath = value.toString();
			try {
				// For example "Folder%20A%2Fsub" becomes "Folder A/sub", and any plus sign is
				// turned into a space.
				publicFolderPath = URLDecoder.decode(publicFolderPath , "UTF-8");
				value = publicFolderPath;
				
			}catch(Exception e){
				// on a decoding failure the undecoded path is kept
			}
		}
		return value;
	}
	
}
