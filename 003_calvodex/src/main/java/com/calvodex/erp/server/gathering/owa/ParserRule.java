package com.calvodex.erp.server.gathering.owa;

/**
 * A parsing rule of a log format: a ParsedAttributeRule whose key is its name. The name is the
 * record kind the rule parses (for example HEADER), or a comma-separated list of group keys.
 */
public class ParserRule extends ParsedAttributeRule {

	public ParserRule(String name, String regex) {
		setKey(name);
		setRegex(regex);
	}

	public String getName() {
		return getKey();
	}
}
