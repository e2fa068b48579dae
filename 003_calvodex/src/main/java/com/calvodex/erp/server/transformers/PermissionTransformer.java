/*
 * Renders report cells for attribute-change rows, with extra handling when the changed attribute
 * is a security descriptor. The column alias sets each cell's role. The old and new value columns
 * show a fixed label. Every other column, REMARKS among them, shows the escaped cell value and
 * also reads both raw values from the current result-set row. On screen, security-descriptor rows
 * get a "More" link that passes escaped values to a client-side Reports function. On export only
 * REMARKS yields data: a list of permission changes computed by UserAttributeUtil.compareACLs.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.PermissionChangeUtil;
import com.calvodex.erp.server.util.UserAttributeUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class PermissionTransformer implements Transformer
{
	private static final ResourceBundle RB=ResourceBundleMgr.getInstance().getBundle();
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded)
	{
		StringBuilder columnBuilder =new StringBuilder(); 
		try
		{
			String displayName = (String) columnMap.get("COLUMNALIAS");
			String content = "";
			if (values == null)
			{
				values = "-";
			}
			// Null is folded into "-" first, so a missing, "-" or empty value, or a missing alias,
			// all return an empty string.
			if (values.equals("-") || values.equals("") || displayName == null)
			{
				return columnBuilder.toString();
			}
			String attributeText = resultSet.getString("ATTRIBUTES_TEXT");
			String oldVal = null;
			String newVal = null;
			ArrayList finalList = null;
			Long domainId = resultSet.getLong("DOMAIN_ID");
			if(displayName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE"))
			{
				content = "Old Value";
			}
			else if(displayName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE"))
			{
				content = "New Value";
			}
			else
			{
				// Only this branch fills oldVal and newVal. REMARKS lands here, which is why the
				// export code and the REMARKS link below find them read.
				oldVal = resultSet.getString("ATTRIBUTES_OLD_VALUE");
				newVal = resultSet.getString("ATTRIBUTES_NEW_VALUE");
				content = escapeHtml(values.toString());
			}
				// Export returns early with a different type: "-" for every column except REMARKS,
				// and for REMARKS a List of six-element string lists instead of markup.
				if(isForExporting)
				{
					if(!displayName.equalsIgnoreCase("REMARKS"))
					{
						return "-";
					}
					List permissionChangeList = new ArrayList();
					Hashtable hs = new Hashtable();
					// Hashtable rejects null values with a NullPointerException, hence the
					// empty-string substitutes. domainId comes from getLong, which yields 0 for
					// SQL NULL.
					hs.put("ATTRIBUTES_OLD_VALUE", oldVal!=null?oldVal:"");
					hs.put("ATTRIBUTES_NEW_VALUE",  newVal!=null?newVal:"");
					hs.put("DOMAIN_ID",  domainId);
					// The mailbox security descriptor is compared as "MB" entries; every other
					// attribute, nTSecurityDescriptor included, is compared as "DS".
					String aceType = ("msExchMailboxSecurityDescriptor".equalsIgnoreCase(attributeText)?"MB":"DS");
					ArrayList changedPerms = UserAttributeUtil.compareACLs(hs, aceType);
					Iterator itr = changedPerms.iterator();
					while(itr.hasNext())
					{
						Hashtable row =	(Hashtable)itr.next();
						// Each change becomes a list in fixed order: modification type, ACE type,
						// principal, permission, applies-to, inherited flag.
						List tempList = new ArrayList();
						tempList.add((String)row.get("MODIFICATION_TYPE"));
						tempList.add((String)row.get("ACE_TYPE"));
						tempList.add((String)row.get("SECURITY_PRINCIPAL"));
						tempList.add((String)row.get("PERMISSION"));
						tempList.add((String)row.get("APPLIES_TO"));
						tempList.add((String)row.get("INHERITED_ACE"));
						permissionChangeList.add(tempList);
					}
					return permissionChangeList;
				}
				// On screen the label or value is always followed by a space, even when no link is
				// added after it.
				columnBuilder.append(content+" ");
			// Links are added only for the two security-descriptor attributes; for any other
			// attribute the cell is just the text.
			if(attributeText!=null && (attributeText.equalsIgnoreCase("nTSecurityDescriptor") || attributeText.equalsIgnoreCase("msExchMailboxSecurityDescriptor")))
			{			
				if(displayName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE") || displayName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE"))
				{
					columnBuilder.append("<a class=\"greenlinktxt\" href=\"javascript:void(0)\" onclick=\"javascript:Reports.showOldNewValue('");
					// Each value goes through escapeJsAttribute because it lands inside a
					// single-quoted JavaScript argument within a double-quoted onclick attribute.
					columnBuilder.append(escapeJsAttribute(values.toString()));columnBuilder.append("','");columnBuilder.append(domainId);columnBuilder.append("','");columnBuilder.append(escapeJsAttribute(attributeText));columnBuilder.append("')\">More</a>");
				}
				else if(displayName.equalsIgnoreCase("REMARKS"))
				{
					columnBuilder.append("<a class =\"greenlinktxt\" href=\"javascript:void(0)\" onclick=\"javascript:Reports.showPermissions('");
					// A null oldVal or newVal reaches the link as the text "null", since
					// escapeJsAttribute passes it through String.valueOf.
					columnBuilder.append(escapeJsAttribute(oldVal));columnBuilder.append("','");columnBuilder.append(escapeJsAttribute(newVal));columnBuilder.append("','");columnBuilder.append(domainId);columnBuilder.append("','");columnBuilder.append(escapeJsAttribute(attributeText));columnBuilder.append("')\">More</a>");
				}
			}
		}
	   catch (Exception e)
		{
			// Any failure is printed, and the partly built markup is returned instead of the
			// exception propagating.
			e.printStackTrace();
	    }
	   return columnBuilder.toString();
	}
	
	/**
	 * Copies the six permission-change fields, in the same order as the export lists, into a new
	 * PermissionChangeUtil.
	 */
	private PermissionChangeUtil produce(String modification_type, String ace_type, String security_principal, String permission, String applies_to, String inherited_ace)
	{
		PermissionChangeUtil pc=new PermissionChangeUtil();
		pc.setMODIFICATION_TYPE(modification_type); 
		pc.setACE_TYPE(ace_type);
		pc.setSECURITY_PRINCIPAL(security_principal);
		pc.setPERMISSION(permission);
		pc.setAPPLIES_TO(applies_to);
		pc.setINHERITED_ACE(inherited_ace);
		return pc;
	}

	/**
	 * Replaces the five HTML-significant characters with entities and leaves all others unchanged;
	 * a null input is rendered as "null".
	 */
	private static String escapeHtml(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : String.valueOf(text).toCharArray())
		{
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Backslash-escapes the characters that would end or break a single-quoted JavaScript string.
	 * Quotes, ampersand and angle brackets are entity-encoded because the result sits in an HTML
	 * attribute, which the browser decodes before it runs the script.
	 */
	private static String escapeJsAttribute(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : String.valueOf(text).toCharArray())
		{
			switch (c)
			{
				case '\\': escaped.append("\\\\"); break;
				case '\'': escaped.append("\\'"); break;
				case '\n': escaped.append("\\n"); break;
				case '\r': escaped.append("\\r"); break;
				case '"': escaped.append("&quot;"); break;
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
