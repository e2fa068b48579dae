package com.calvodex.o365.server.export;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.util.JRLoader;

/**
 * The filled pages of a PDF export, kept on disk. It holds the paths of the .jrprint files and
 * loads a JasperPrint from its file each time get is called, so only one batch is in memory while
 * the exporter walks the list.
 */
public class JRExportList extends AbstractList<Object> {

	private List<String> jrPrintFiles = new ArrayList<String>();

	/**
	 * Adds the path of a filled .jrprint file.
	 */
	@Override
	public boolean add(Object jrPrintPath) {
		return jrPrintFiles.add(String.valueOf(jrPrintPath));
	}

	/**
	 * Loads the JasperPrint stored at the index-th path. A file that cannot be read throws
	 * IllegalStateException.
	 */
	@Override
	public Object get(int index) {
		try {
			return JRLoader.loadObject(new File(jrPrintFiles.get(index)));
		} catch (Exception e) {
			throw new IllegalStateException("Unable to load " + jrPrintFiles.get(index), e);
		}
	}

	@Override
	public int size() {
		return jrPrintFiles.size();
	}

	/**
	 * Deletes every .jrprint file and forgets the paths.
	 */
	public void deleteJRFiles() {
		for (String path : jrPrintFiles) {
			new File(path).delete();
		}
		jrPrintFiles.clear();
	}
}
