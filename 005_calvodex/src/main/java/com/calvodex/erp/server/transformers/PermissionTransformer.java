/*
 * Builds cells for attribute-change audit rows, with special handling for security-descriptor
 * attributes. renderCell reads ATTRIBUTES_TEXT and DOMAIN_ID from the row and labels the old and
 * new value columns. On export, the REMARKS column diffs the old and new ACLs through
 * UserAttributeUtil.compareACLs and returns a list of six-string rows; other exported columns give
 * "-". In HTML mode it writes the label and, for nTSecurityDescriptor or
 * msExchMailboxSecurityDescriptor only, a "more" popup link. Null, "-", "" or unaliased cells give
 * an empty string.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.PermissionChangeUtil;
import com.calvodex.erp.server.util.UserAttributeUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.sourceforge.jtds.jdbc.ClobImpl;

public class PermissionTransformer implements Transformer {

	@Override
	public Object renderCell(ResourceBundle bundle, ResultSet rs, Map<String, Object> columnProps, Map<String, String> inputs, Object columnValue, boolean isForExporting, boolean isLinkNeeded) {
	
		StringBuilder columnBuilder = new StringBuilder();
		try {			
			String displayName = (String) columnProps.get( "COLUMNALIAS" );
			Object values = columnValue;
			String content = "";
			if (values == null) {
				values = "-";
			}
			// A null cell was turned into "-" just above, so this single test skips null, "-", ""
			// and a missing alias.
			if (!values.equals("-") && !values.equals("") && displayName != null) {
							
				String attributeText = rs.getString("ATTRIBUTES_TEXT");
				String oldVal = null;
				String newVal = null;
				// getLong returns 0 for SQL NULL, so a missing domain travels as 0.
				Long domainId = rs.getLong("DOMAIN_ID");
				if (displayName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE")) {
					content = "Old Value";
				} else if(displayName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE")) {
					content = "New Value";
				} else {
					oldVal = rs.getString("ATTRIBUTES_OLD_VALUE");
					newVal = rs.getString("ATTRIBUTES_NEW_VALUE");
					content = values.toString();
				}
				if (isForExporting) {
					if (displayName.equalsIgnoreCase("REMARKS")) {
						List permissionChangeList = new ArrayList();
						
						Hashtable hs = new Hashtable();
						// Hashtable rejects null values, so absent old or new values go in as "".
						hs.put("ATTRIBUTES_OLD_VALUE", ((oldVal != null) ? oldVal : ""));
						hs.put("ATTRIBUTES_NEW_VALUE", ((newVal != null) ? newVal : ""));
						hs.put("DOMAIN_ID", domainId);
						
						// Only the mailbox descriptor is compared as "MB"; every other attribute
						// uses "DS". A null attributeText throws here and ends in an empty result.
						String aceType = (attributeText.equalsIgnoreCase("msExchMailboxSecurityDescriptor")) ? "MB" : "DS" ;
						
						ArrayList changedPerms = UserAttributeUtil.compareACLs(hs, aceType, true);
						
						Iterator itr = changedPerms.iterator();
						
						while (itr.hasNext()) {
							Hashtable row = (Hashtable) itr.next();
							// Each exported row holds, in order: modification type, ACE type,
							// security principal, permission, applies-to and inherited flag.
							List tempList = new ArrayList();
							
							tempList.add((String) row.get("MODIFICATION_TYPE"));
							tempList.add((String) row.get("ACE_TYPE"));
							tempList.add((String) row.get("SECURITY_PRINCIPAL"));
							tempList.add((String) row.get("PERMISSION"));
							tempList.add((String) row.get("APPLIES_TO"));
							tempList.add((String) row.get("INHERITED_ACE"));
							
							permissionChangeList.add(tempList);
						}
						return permissionChangeList;
					} else {
						return "-";
					}
				} else {
					columnBuilder.append(content+" ");
					if (((attributeText != null) && (attributeText.equalsIgnoreCase("nTSecurityDescriptor") || attributeText.equalsIgnoreCase("msExchMailboxSecurityDescriptor")))) {
						if (displayName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE") || displayName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE")) {

							String val = values.toString();
							// When the driver hands back a jTDS ClobImpl, the text is re-read from
							// the row and taken in full. CLOB positions start at 1.
							if (values.getClass().getName().equalsIgnoreCase("net.sourceforge.jtds.jdbc.ClobImpl")) {
								ClobImpl clobVal = (ClobImpl) rs.getObject(displayName);
								val = clobVal.getSubString(1, (int) clobVal.length());
							}
							columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"attrValues\":\"");
							columnBuilder.append(CommonUtil.htmlEscape(val));
							columnBuilder.append("\",\"domainId\":\"");
							columnBuilder.append(domainId);
							columnBuilder.append("\",\"attributeText\":\"");
							columnBuilder.append(attributeText);
							columnBuilder.append("\",\"methodName\":\"getUserAttributes\"}'>"+bundle.getString("erp.common.text_more")+"</a>");
						} else if (displayName.equalsIgnoreCase("REMARKS")) {
							columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"oldVal\":\"");
							columnBuilder.append(CommonUtil.htmlEscape(oldVal));
							columnBuilder.append("\",\"newVal\":\"");
							columnBuilder.append(CommonUtil.htmlEscape(newVal));
							columnBuilder.append("\",\"domainId\":\"");
							columnBuilder.append(domainId);
							columnBuilder.append("\",\"attributeText\":\"");
							columnBuilder.append(attributeText);
							columnBuilder.append("\",\"methodName\":\"getPermissionChanges\"}'>"+bundle.getString("erp.common.text_more")+"</a>");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return columnBuilder.toString();
	}

	/**
	 * Copies the six change fields into a new PermissionChangeUtil through its setters, in the
	 * same order as the exported row columns.
	 */
	private PermissionChangeUtil produce( String modification_type, String ace_type, String security_principal, String permission, String applies_to, String inherited_ace ){
		PermissionChangeUtil pc = new PermissionChangeUtil(); 
		pc.setMODIFICATION_TYPE(modification_type);
		pc.setACE_TYPE(ace_type);
		pc.setSECURITY_PRINCIPAL(security_principal);
		pc.setPERMISSION(permission);
		pc.setAPPLIES_TO(applies_to);
		pc.setINHERITED_ACE(inherited_ace);
		return pc;
	}
}
