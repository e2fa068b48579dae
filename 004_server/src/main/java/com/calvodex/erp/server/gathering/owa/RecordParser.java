package com.calvodex.erp.server.gathering.owa;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Parses the lines of a log with the rules of a LogFormat. The first key rule that matches a line
 * names its kind; the parser rules registered under that kind are tried in order, and the fields
 * of the first that accepts the line are returned. Header lines set the field names of the lines
 * after them and give an empty result, as do directives and lines no rule accepts.
 */
public class RecordParser {

	private LogFormat format;

	public RecordParser(LogFormat format) {
		this.format = format;
	}

	public Hashtable parseRecord(String data) {
		Hashtable result = new Hashtable();
		String key = getKey(data);
		List rules = key == null ? null : format.getParserRule(key);
		if (rules == null) {
			return result;
		}
		Iterator iterator = rules.iterator();
		while (iterator.hasNext()) {
			ParserRule rule = (ParserRule) iterator.next();
			Hashtable params = new Hashtable();
			if (DynSeparatorParser.get_instance().getParams(data, rule, params)) {
				return params;
			}
		}
		return result;
	}

	private String getKey(String data) {
		if (!format.isKeyRulePresent()) {
			return "RECORD";
		}
		Iterator iterator = format.getKeyRules().iterator();
		while (iterator.hasNext()) {
			ParserRule rule = (ParserRule) iterator.next();
			if (rule.getPattern().matcher(data).find()) {
				return rule.getName();
			}
		}
		return null;
	}
}
