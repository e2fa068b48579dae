/*
 * Small string helpers: splitting a comma list into a set, finding the first match of one of two
 * regular expressions, and joining a list's elements with commas.
 */
package com.calvodex.erp.server.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    private static Pattern pattern = null;
	private static Matcher matcher = null;
	
	/**
	 * Splits on commas and trims each piece, so " a, b,a" gives {a, b}. A null stringList throws
	 * inside and returns an empty set.
	 */
	public static HashSet<String> getUniqueStrings( String stringList, String tokenizer )
	{
        HashSet<String> uniqueStrings = new HashSet<String>();
		StringTokenizer domains;
		
		try
		{
			domains = new StringTokenizer( stringList, "," );
			while(domains.hasMoreElements())
			{
				uniqueStrings.add(domains.nextToken().trim());
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return uniqueStrings;
	}
	
	/**
	 * Tries pattern1 first and tries pattern2 only if pattern1 finds nothing. Returns [matched
	 * text, end index], so \d+ on "ab12c" gives ["12", 4], or null when neither pattern matches.
	 */
	public static ArrayList<Object> getPatternMatchStr( String pattern1, String pattern2, String findString)
	{
        ArrayList values = null;
		String matchedStr=null;
		Pattern pattern;
		Matcher matcher;
		
		pattern = Pattern.compile(pattern1);
		matcher = pattern.matcher(findString);
		if( matcher.find() )
		{
			matchedStr = findString.substring( matcher.start(), matcher.end() );
			values = new ArrayList<Object>();
			values.add(matchedStr);
			values.add(matcher.end());
		}
		else{
			pattern = Pattern.compile( pattern2 );
			matcher = pattern.matcher( findString );
			if( matcher.find() )
			{
				matchedStr = findString.substring( matcher.start(), matcher.end() );
				values = new ArrayList<Object>();
				values.add( matchedStr );
				values.add( matcher.end() );
			}
		
		}
		return values;
	}
	
	/**
	 * Joins the elements' toString values with commas, so [1, 2, 3] gives "1,2,3". A null or empty
	 * list gives "".
	 */
	public static String getString( List list )
	{
        Iterator iter;
        StringBuilder retVal = new StringBuilder();
		try
		{
			if( list != null )
			{
				iter = list.iterator();
				while( iter.hasNext() )
				{
					retVal.append( iter.next().toString() );
					if( iter.hasNext() )
					{
						retVal.append( "," );
					}
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return retVal.toString();
	}
    
}
