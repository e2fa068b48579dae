package com.calvodex.erp.server.log;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Parser class for Microsoft Exchange Server 2013 and later. Their message tracking logs hold the
 * fields of the 2010 logs plus network-message-id after message-id; the parser takes that column
 * out of the copied log file (as named by its "#Fields:" header) and then parses it as a 2010 log.
 */
public class MsgLogParser2013 extends MsgLogParser2010 {

	public MsgLogParser2013() throws Exception {
		super();
	}

	@Override
	public void parse() throws Exception {
		removeColumn("network-message-id");
		super.parse();
	}

	/**
	 * Rewrites the log file without the named column. The line count stays the same, so the stored
	 * parse position still applies; a file whose header lacks the column is left as it is.
	 */
	private void removeColumn(String columnName) throws Exception {
		File logFile = new File(logDirectory + "/" + logFileName);
		Charset charset = Charset.forName(System.getProperty("file.encoding"));
		List<String> lines = Files.readAllLines(logFile.toPath(), charset);
		int column = -1;
		for (String line : lines) {
			if (line.startsWith("#Fields:")) {
				column = splitFields(line.substring("#Fields:".length()).trim()).indexOf(columnName);
				break;
			}
		}
		if (column < 0) {
			return;
		}
		List<String> converted = new ArrayList<String>(lines.size());
		for (String line : lines) {
			boolean header = line.startsWith("#Fields:");
			if (line.startsWith("#") && !header || line.isEmpty()) {
				converted.add(line);
				continue;
			}
			List<String> fields = splitFields(header ? line.substring("#Fields:".length()).trim() : line);
			if (fields.size() > column) {
				fields.remove(column);
			}
			converted.add((header ? "#Fields: " : "") + String.join(",", fields));
		}
		Files.write(logFile.toPath(), converted, charset);
		logger.log(Level.INFO, Thread.currentThread() + " Converted the 2013 message tracking log " + logFileName + " to the 2010 layout");
	}

	/**
	 * The comma-separated fields of a line as written, quotes kept; commas inside double quotes do
	 * not separate.
	 */
	private static List<String> splitFields(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}
