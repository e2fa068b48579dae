/*
 * Small string helpers: splitting a comma list into a set, taking the first match of one of two
 * regexes, joining a list with commas, and turning an LDAP distinguished name into a slash-and-dot
 * canonical name or into the DN of its parent container. LdapName numbers its RDNs from the right,
 * so index 0 is the last component, usually the top-level DC.
 */
package com.calvodex.erp.server.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class StringUtil {
	
	/**
	 * Splits on commas and trims each token, so "a, b,a" gives the set {a, b}.
	 */
	public static HashSet<String> getUniqueStrings(String stringList, String tokenizer){
		
		HashSet<String> uniqueStrings = new HashSet<String>();
		try{
			StringTokenizer domains = new StringTokenizer(stringList, ",");
			while(domains.hasMoreElements()){
				uniqueStrings.add(domains.nextToken().trim());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return uniqueStrings;
	}
	
	/**
	 * Returns [matched text, end index after the match] for the first match of pattern1, else for
	 * the first match of pattern2, else null.
	 */
	public static ArrayList<Object> getPatternMatchStr( String pattern1, String pattern2, String findString ) {

		ArrayList<Object> values = null;
		Pattern pattern;
		String matchedStr = null;
		Matcher matcher;
		pattern = Pattern.compile(pattern1);
		matcher = pattern.matcher(findString);
		if( matcher.find() ) {		
			matchedStr = findString.substring(matcher.start(), matcher.end() );					
			values = new ArrayList<Object>();
			values.add(matchedStr);
			values.add(matcher.end());
		}
		else {
			pattern = Pattern.compile(pattern2);
			matcher = pattern.matcher(findString);
			if( matcher.find() ){
				
				matchedStr = findString.substring(matcher.start(), matcher.end() );					
				values = new ArrayList<Object>();
				values.add( matchedStr );
				values.add(matcher.end());				
			}
		}
		return values;
	}
	
	/**
	 * Joins the elements' toString values with "," and no spaces; a null list gives "".
	 */
	public static String getString(List list) {
		
		StringBuilder retVal = new StringBuilder();
		try {
			if (list != null) {
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					retVal.append(iter.next().toString());
					if (iter.hasNext())
						retVal.append(",");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal.toString();
	} // end getString()
	
	/**
	 * For "CN=Box1,OU=Sales,DC=example,DC=com" the RDN list runs com, example, Sales, Box1. DC
	 * values are put in front with dots and the rest are appended with slashes, giving
	 * "example.com/Sales/Box1". A hierarchyLevel of 1 drops the leftmost RDN, giving
	 * "example.com/Sales".
	 */
	public static String getCanonicalName(String distinguishedName, int hierarchyLevel) {
		String canonicalName = null;
		try {
			javax.naming.ldap.LdapName dn = new LdapName(distinguishedName);		
			List<Rdn> rdns = dn.getRdns();
			Rdn rdn;
			for ( int i = 0; i < rdns.size()-hierarchyLevel; i++ ) {
				rdn = rdns.get(i);
				if ( rdn.getType().equalsIgnoreCase("DC") ) {
					canonicalName = rdn.getValue() + ( ( canonicalName == null ) ? "" : ( "." + canonicalName ) );
				}
				else {		
					canonicalName = ( ( canonicalName == null ) ? "" : ( canonicalName + "/" ) ) + rdn.getValue();
				}
			}		
		}
		catch (InvalidNameException ex) {
			// an unparsable name yields what was built so far
		}
		catch (Exception e) {
			// failures are ignored silently
		}
		
		return canonicalName;
	}
	
	public static String getCanonicalName(String distinguishedName) {
		String canonicalName = getCanonicalName(distinguishedName,0);
		
		// When nothing was built, for example with an unparsable name, the input DN is returned
		// unchanged.
		return ( ( canonicalName == null ) ? distinguishedName : canonicalName );
	}
	public static String getOUName(String distinguishedName) {
		String OUName = "";
		try {
			javax.naming.ldap.LdapName dn = new LdapName(distinguishedName);		
			List<Rdn> rdns = dn.getRdns();
			Rdn rdn;
			// The check looks at the RDN just right of the leftmost one, which is the entry's
			// parent. When that parent is a DC, the entry sits directly under the domain and "-"
			// is returned.
			if(!rdns.get(rdns.size()-2).getType().equalsIgnoreCase("DC")){
				// Walking from the parent back to index 0 rebuilds the parent DN in its normal
				// left-to-right order: the example above gives "OU=Sales,DC=example,DC=com".
				for ( int i = rdns.size()-2; i >=0; i--) {
					rdn = rdns.get(i);
					OUName += (OUName.equals(""))?(rdn.getType()+"="+rdn.getValue()):(","+rdn.getType()+"="+rdn.getValue());
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return ( ( OUName.equals("") ) ? "-" : OUName );
	}
}
