/*
 * List whose String entries are file paths to serialized Jasper objects, loaded from disk whenever
 * get() reads them. deleteJRFiles() removes those files, after which get() on such entries fails
 * to load.
 */
package com.calvodex.erp.server.export;

import java.io.File;
import java.util.ArrayList;

import net.sf.jasperreports.engine.util.JRLoader;

public class JRArrayList extends ArrayList {

	// String entries are paths to serialized Jasper objects and are loaded on access.
	@Override
	public Object get(int index) {
		Object obj=super.get(index);
		if(obj instanceof String) {
			try {
				File jrFile = new File((String)obj);
				// Each call loads a fresh object; on failure it falls through and returns the path
				// string itself.
				return JRLoader.loadObject(jrFile);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	public void deleteJRFiles() {
		for(int j=0;j<size();j++) {
			// super.get reads the raw path without loading the object.
			Object obj=super.get(j);
			if(obj instanceof String) {
				try {
					File jrFile =new File((String)obj);
					jrFile.delete();
				}catch(Exception e) {
					e.printStackTrace();
				}	
			}
		}
	}
}
