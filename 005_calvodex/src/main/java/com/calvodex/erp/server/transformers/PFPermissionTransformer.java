/*
 * Turns folder-permission rows into HTML report cells. renderCell takes the column alias, or the
 * column name if there is no alias, and splits the cell on ";" with splitDelimitedString. For the
 * RIGHTS column, the nth rights entry is paired with the nth entry of the row's ";"-separated
 * user, deny and inherited lists. Each entry becomes text plus a "more" popup link whose quoted
 * params are built through escapeParam. Any other column gives an empty string, and so does any
 * caught exception.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class PFPermissionTransformer implements Transformer {

	@Override
	public Object renderCell(ResourceBundle bundle, ResultSet rs, Map<String, Object> columnProps, Map<String, String> inputs, Object columnValue, boolean isForExporting, boolean isLinkNeeded) {
		StringBuilder columnBuilder = new StringBuilder();
		try {
			int line = 0;
			String rightsSpace = null;
			ArrayList<String> separatedString = new ArrayList<String>();
			// A null cell value throws here, and the catch then makes the result an empty string.
			String columnValues = columnValue.toString();
			separatedString = splitDelimitedString( columnValues, ";" );
			String displayName = (String) columnProps.get( "COLUMNALIAS" );
			if (displayName == null) {
				displayName = (String) columnProps.get( "COLUMNNAME" );
			}
			if (displayName.equalsIgnoreCase( "USER_PFADMINPERMISSION" )) {
				for (String userName : separatedString) {
					columnBuilder.append( CommonUtil.htmlEscape( userName ) );
					columnBuilder.append( "<br><br>" );
				}
			}else if (displayName.equalsIgnoreCase( "RIGHTS" )) {
				ArrayList<String> separatedUser = new ArrayList<String>();
				ArrayList<String> separatedDeny = new ArrayList<String>();
				ArrayList<String> separatedIsInherited = new ArrayList<String>();
				String folderName = rs.getString( "FOLDER_NAME" );
				String userConcat = rs.getString( "USER_PFADMINPERMISSION" );
				// Null columns are split as "", giving one empty entry instead of throwing.
				separatedUser = splitDelimitedString( userConcat == null ? "" : userConcat, ";" );
				String denyConcat = rs.getString( "DENY" );
				separatedDeny = splitDelimitedString( denyConcat == null ? "" : denyConcat, ";" );
				String isInheritedConcat = rs.getString( "IS_INHERITED" );
				separatedIsInherited = splitDelimitedString( isInheritedConcat == null ? "" : isInheritedConcat, ";" );
				// The counter line keeps the lists aligned by position. For example, rights
				// "Read;Write" with users "A;B" pairs Read with A and Write with B. A shorter list
				// supplies "" for the positions it lacks.
				for (String rights : separatedString) {
					rightsSpace = rights;
					String user = line < separatedUser.size() ? separatedUser.get( line ) : "";
					if (user.contains( "\\" )) {
						// Doubles each backslash, so a user such as DOMAIN\\x keeps its backslash
						// inside the quoted params value.
						user = user.replaceAll( "\\\\", "\\\\\\\\" );
					}
					String deny = line < separatedDeny.size() ? separatedDeny.get( line ) : "";
					String isInherited = line < separatedIsInherited.size() ? separatedIsInherited.get( line ) : "";
					// Drops a trailing comma, so "Read,Write," becomes "Read,Write" before the
					// length check and the popup params.
					if (rights.trim().endsWith( "," )) {
						rights = rights.substring( 0, rights.lastIndexOf( "," ) );
					}
					if (rights.contains( "," )) {
						// Adds a space after each comma for display only, so "Read,Write" shows as
						// "Read, Write". The popup still gets the unspaced rights.
						rightsSpace = rights.replaceAll( ",", ", " );
					}
					// The length is measured on rights without the added spaces. Up to 98
					// characters shows inline; anything longer goes in an ellipsis div.
					if (rights.length() <= 98) {
						columnBuilder.append( CommonUtil.htmlEscape( rightsSpace ) );
						columnBuilder.append( "&nbsp;" );
					} else {
						columnBuilder.append( "<div class=\"ellipsis\">" );
						columnBuilder.append( CommonUtil.htmlEscape( rightsSpace ) );
						columnBuilder.append( "</div>" );
					}
					columnBuilder.append( "<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"folderName\":\"" );
					columnBuilder.append( escapeParam( folderName ) );
					columnBuilder.append( "\",\"user\":\"" );
					columnBuilder.append( escapeParam( user ) );
					columnBuilder.append( "\",\"rights\":\"" );
					columnBuilder.append( escapeParam( rights ) );
					columnBuilder.append( "\",\"deny\":\"" );
					columnBuilder.append( escapeParam( deny ) );
					columnBuilder.append( "\",\"isInherited\":\"" );
					columnBuilder.append( escapeParam( isInherited ) );
					columnBuilder.append( "\",\"methodName\":\"getPFPermissionDetails\"}'>" + bundle.getString( "erp.common.text_more" ) + "</a>" );
					columnBuilder.append( "<br><br>" );
					line++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return columnBuilder.toString();
	}

	/**
	 * HTML-escapes the value, then escapes single quotes through CommonUtil.escapeString so it
	 * fits inside the single-quoted params attribute. Null stays null, which StringBuilder appends
	 * as "null".
	 */
	private static String escapeParam(String value) {
		if (value == null) {
			return null;
		}
		return CommonUtil.escapeString( CommonUtil.htmlEscape( value ), new String[]{"'"} );
	}

	/**
	 * With no delimiter present the result is one trimmed element, so "" gives [""]. Otherwise
	 * StringTokenizer skips empty tokens, so "a; ;b;" gives [a, "", b] after trimming, but "a;;b"
	 * gives [a, b]. A null input throws.
	 */
	public static ArrayList<String> splitDelimitedString(String delimString, String delimiter) {
		ArrayList<String> separatedStrings = new ArrayList<String>();
		int index = delimString.indexOf(delimiter);
		if (index == -1) {
			separatedStrings.add(delimString.trim());
		} else {
			StringTokenizer strToken = new StringTokenizer(delimString, delimiter);
			while (strToken.hasMoreElements()) {
				separatedStrings.add(strToken.nextElement().toString().trim());
			}
		}
		return separatedStrings;
	}	
	
}
