package com.calvodex.erp.server.log;

/**
 * MsgLogParserFactory this creates the corresponding parser according to version of a server
 * 
 */
public class MsgLogParserFactory {

	/**
	 * Creates a parser according to version of the server.
	 * @param serverVersion the version string of the server
	 * @return Returns the corresponding parser for the server version.
	 * @throws Exception Throws an exception if the parser cannot be created.
	 */
	public MsgLogParser getMsgLogParser(String serverVersion) throws Exception {

		// Prefixes "6.", "8." and "15." pick their own parsers. Every other version string gets
		// the 2010 parser. The version string must not be null.
		if( serverVersion.startsWith("6.") ){                //NO I18N
			return new MsgLogParser2003();
		} else if( serverVersion.startsWith("8.") ){          //NO I18N
			return new MsgLogParser2007();
		}
		else if(serverVersion.startsWith("15.")){
			return new MsgLogParser2013();
		}

		return new MsgLogParser2010();
	}
}
