/*
 * Renders audit-report cells for security-descriptor permission changes. On screen, the old-value,
 * new-value and remarks columns show a label followed by a "more" popup link whose params carry
 * the values, the domain ID and the attribute name. Other attributes come back HTML-escaped. On
 * export only the remarks column carries data: the old and new descriptors are diffed by
 * UserAttributeUtil.compareACLs and returned either as a string of JSON objects for spreadsheets
 * and CSV, or as a list of six-field rows. Exceptions are printed, and whatever has been built so
 * far is returned.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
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

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

public class PermissionTransformer implements Transformer {

	 @Override
	    public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded) {
	        StringBuilder columnBuilder = new StringBuilder();
	        try {
	            String displayName = (String) columnMap.get("COLUMNALIAS");
	            String content = "";
	            // A null value is treated like "-". Null, "-" and "" all skip the block and return
	            // an empty string, whether or not the cell is being exported.
	            if (values == null) {
	                values = "-";
	            }
	            if (!values.equals("-") && !values.equals("") && displayName != null) {
	                String attributeText = resultSet.getString("ATTRIBUTES_TEXT");
	                String oldVal = null;
	                String newVal = null;
	                Long domainId = resultSet.getLong("DOMAIN_ID");
	                // The old- and new-value columns get a fixed label and leave oldVal and newVal
	                // null. Any other column, such as REMARKS, reads both raw values from the row
	                // and uses its own cell value as the label.
	                if (displayName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE")) {
	                    content = "Old Value";
	                } else if (displayName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE")) {
	                    content = "New Value";
	                } else {
	                    oldVal = resultSet.getString("ATTRIBUTES_OLD_VALUE");
	                    newVal = resultSet.getString("ATTRIBUTES_NEW_VALUE");
	                    content = values.toString();
	                }
	                if(isForExporting)
	                {
	                    String reportType = inputValues.get("reportType");
	                    List permissionChangeList = new ArrayList();
	                    Hashtable hs = new Hashtable();
	                    // Nulls become "" so the comparison always receives strings.
	                    hs.put("ATTRIBUTES_OLD_VALUE", oldVal != null ? oldVal : "" );
	                    hs.put("ATTRIBUTES_NEW_VALUE", newVal != null ? newVal : "");
	                    hs.put("DOMAIN_ID", domainId);
	                    // Mailbox descriptors are compared as "MB" ACEs. Every other attribute,
	                    // including a null attribute text, is compared as "DS".
	                    String aceType = ("msExchMailboxSecurityDescriptor".equalsIgnoreCase(attributeText)) ? "MB" : "DS";
	                    ArrayList changedPerms = UserAttributeUtil.compareACLs(hs,aceType,true);
	                    if (displayName.equalsIgnoreCase("REMARKS")) {
	                        /** Handling for XLS export */
                            if (reportType.equalsIgnoreCase("xls") || reportType.equalsIgnoreCase("xlsx") || reportType.equalsIgnoreCase("csv")) {
	                            // Localized fallback used when the diff yields no changed rows.
	                            String result = resourceBundle.getString("erp.audit.no_changes_on_sd");
                            	// Each changed-permission row becomes one JSON object keyed by
                            	// localized column headings, in the same six-field order as the
                            	// list branch below.
                            	JSONObject[] jsonArray = new JSONObject[changedPerms.size()];
                                int i = 0;
                                for(Iterator itr=changedPerms.iterator();itr.hasNext();)
                                    {
                                        JSONObject json = new JSONObject();
	                                	Hashtable row = (Hashtable) itr.next();
	                                    json.put(resourceBundle.getString("erp.audit.Change_Type") , (String) row.get("MODIFICATION_TYPE"));
										json.put(resourceBundle.getString("erp.report.common.column_heading_text_type") , (String) row.get("ACE_TYPE"));
										json.put(resourceBundle.getString("erp.PermissionChanges.Security_Principal") , (String) row.get("SECURITY_PRINCIPAL"));
										json.put(resourceBundle.getString("erp.PermissionChanges.Permission") , (String) row.get("PERMISSION"));
										json.put(resourceBundle.getString("erp.PermissionChanges.Applies_to") , (String) row.get("APPLIES_TO"));
										json.put(resourceBundle.getString("erp.PermissionChanges.Is_Inherited") , (String) row.get("INHERITED_ACE"));
										jsonArray[i++] = json;
                                    }
                                // ArrayUtils renders the array in brace form, so two changes give
                                // "{{...},{...}}". An empty array keeps the no-changes text.
                                result = jsonArray.length > 0 ? ArrayUtils.toString(ArrayUtils.toString(jsonArray)) : result;
                                return result;
	                        } else {
	                            // Other export formats get a List of six-element Lists:
	                            // modification type, ACE type, security principal, permission,
	                            // applies-to and inherited flag.
	                            Iterator itr = changedPerms.iterator();
	                            while (itr.hasNext()) {
	                                List tempList = new ArrayList();
	                                Hashtable row = (Hashtable) itr.next();
	                                tempList.add((String) row.get("MODIFICATION_TYPE"));
	                                tempList.add((String) row.get("ACE_TYPE"));
	                                tempList.add((String) row.get("SECURITY_PRINCIPAL"));
	                                tempList.add((String) row.get("PERMISSION"));
	                                tempList.add((String) row.get("APPLIES_TO"));
	                                tempList.add((String) row.get("INHERITED_ACE"));
	                                permissionChangeList.add(tempList);
	                            }
	                            return permissionChangeList;
	                        }
	                    } else {
	                        // On export, every column except REMARKS gives "-" once the value
	                        // check above has passed.
	                        return "-";
	                    }
	                }
	                // On screen the label always comes first, followed by a space. For the two
	                // descriptor attributes the popup link is then appended after it.
	                columnBuilder.append(content + " ");
	                // Only nTSecurityDescriptor and msExchMailboxSecurityDescriptor get popup
	                // links. Other non-null attributes return early. A null attribute text leaves
	                // just the label.
	                if ((attributeText != null) && (attributeText.equalsIgnoreCase("nTSecurityDescriptor") || attributeText.equalsIgnoreCase("msExchMailboxSecurityDescriptor"))) {
	                    if (displayName.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE")|| displayName.equalsIgnoreCase("ATTRIBUTES_NEW_VALUE")) {
	                        String val = values.toString();
	                        // When the value is a jTDS CLOB, the full text is read again from the
	                        // column by name. getSubString starts at position 1, and the length is
	                        // cast to int.
	                        if (values.getClass().getName().equalsIgnoreCase("net.sourceforge.jtds.jdbc.ClobImpl")) {
	                            ClobImpl clobVal = (ClobImpl) resultSet.getObject(displayName);
	                            val = clobVal.getSubString(1, (int) clobVal.length());
	                        }
	                        // The escaped value sits inside the single-quoted params attribute.
	                        // The popup is asked to call getUserAttributes with it.
	                        columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"attrValues\":\"");
	                        columnBuilder.append(CommonUtil.htmlEscape(val));
	                        columnBuilder.append("\",\"domainId\":\"");
	                        columnBuilder.append(domainId);
	                        columnBuilder.append("\",\"attributeText\":\"");
	                        columnBuilder.append(attributeText);
	                        columnBuilder.append("\",\"methodName\":\"getUserAttributes\"}'>" + resourceBundle.getString("erp.common.text_more") + "</a>");
	                    } else if (displayName.equalsIgnoreCase("REMARKS")) {
	                        // The REMARKS popup sends both escaped raw values with methodName
	                        // getPermissionChanges, instead of sending a precomputed diff.
	                        columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"oldVal\":\"");
	                        columnBuilder.append(CommonUtil.htmlEscape(oldVal));
	                        columnBuilder.append("\",\"newVal\":\"");
	                        columnBuilder.append(CommonUtil.htmlEscape(newVal));
	                        columnBuilder.append("\",\"domainId\":\"");
	                        columnBuilder.append(domainId);
	                        columnBuilder.append("\",\"attributeText\":\"");
	                        columnBuilder.append(attributeText);
	                        columnBuilder.append("\",\"methodName\":\"getPermissionChanges\"}'>" + resourceBundle.getString("erp.common.text_more") + "</a>");
	                    }
	                } else if (attributeText != null) {
	                    // For non-descriptor attributes the whole cell is the escaped value,
	                    // without the label.
	                    return CommonUtil.htmlEscape(values.toString());
	                }
	            }
	        } catch (Exception e) {
	            // An exception, for example a missing column, is printed, and the partial builder
	            // content is returned.
	            e.printStackTrace();
	        }
	        return columnBuilder.toString();
	   }

	    /**
	     * Builds a PermissionChangeUtil bean from the six fields of one change row.
	     */
	    private PermissionChangeUtil produce(String modification_type, String ace_type, String security_principal, String permission, String applies_to, String inherited_ace) {
	        PermissionChangeUtil pc = new PermissionChangeUtil();
	        pc.setMODIFICATION_TYPE(modification_type);
	        pc.setACE_TYPE(ace_type);
	        pc.setSECURITY_PRINCIPAL(security_principal);
	        pc.setPERMISSION(permission);
	        pc.setAPPLIES_TO(applies_to);
	        pc.setINHERITED_ACE(inherited_ace);
	        return pc;
	    }

	/**
	 * This overload returns null. Cell content comes only from the ResultSet overload.
	 */
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		return null;
	}
}
