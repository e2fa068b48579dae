package com.calvodex.erp.server.gathering.owa;

import java.util.Vector;

/**
 * Holds the parser rules of the IIS logs the OWA gathering reads, which IIS writes in the W3C
 * extended log file format: a "#Fields:" directive names the fields, other "#" lines are
 * directives without data, and each record holds the values of the named fields separated by
 * spaces.
 */
public class ParserRulesPopulator {

	private static ParserRulesPopulator instance = null;

	private LogFormat logFormat;

	private ParserRulesPopulator() {
		logFormat = new LogFormat();
		// Key rules pick the kind of a line, the first matching one wins.
		Vector keyRules = new Vector();
		keyRules.add(new ParserRule("HEADER", "^#Fields:"));
		keyRules.add(new ParserRule("DIRECTIVE", "^#"));
		keyRules.add(new ParserRule("RECORD", "\\S"));
		logFormat.setKeyRules(keyRules);
		logFormat.setKeyRulePresent(true);
		// The field names follow "#Fields:"; the values are separated by spaces.
		Vector parserRules = new Vector();
		parserRules.add(new ParserRule("HEADER", "^#Fields:\\s*|\\s+"));
		parserRules.add(new ParserRule("RECORD", "\\s+"));
		logFormat.setParserRules(parserRules);
	}

	public static synchronized ParserRulesPopulator get_instance() {
		if (instance == null) {
			instance = new ParserRulesPopulator();
		}
		return instance;
	}

	public LogFormat getParserRules() {
		return logFormat;
	}
}
