/*
 * Flattens a nested table of audit events (outer key, group key, event key, event fields) into one
 * row table for a permission change, then labels that row as an added, deleted or modified
 * attribute. getEventTable takes the first event in each events table as the row and folds the
 * later events' attribute values into it as comma-separated lists. It also keeps the highest
 * RECORD_ID seen. canAddData is then called on the resulting row to set REMARKS and to filter rows
 * by remark type.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>
 * PermissionsActionEventTable is an implementation of the ActionEventTable interface.
 * This class contains the logic for segregating the attribute value into ATTRIBUTES_OLD_VALUE and the attribute value
 * for the audit table.
 * </p>
 */
public class PermissionsActionEventTable implements ActionEventTable {

	/**
	 * Supplies both the field names used as keys and the operation labels compared against, so
	 * lookups only match event tables built with the same bundle strings.
	 */
	private static final CalvoDexResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();

	/**
	 * {@inheritDoc}
	 */
	public Hashtable getEventTable(Hashtable corrvalEventTable) {
		// Returned empty when the input is null or empty; otherwise it is replaced per events
		// table, so the result reflects the last events table enumerated.
		Hashtable rowTable = new Hashtable();
		if (corrvalEventTable != null && !corrvalEventTable.isEmpty()) {
			Enumeration corrvalEnum = corrvalEventTable.keys();
			while(corrvalEnum.hasMoreElements()) {
				Object groupKey = corrvalEnum.nextElement();
				Hashtable groupEventTable = (Hashtable) corrvalEventTable.get(groupKey);
				Enumeration groupEnum = groupEventTable.keys();
				while (groupEnum.hasMoreElements()) {
					Object eventsKey = groupEnum.nextElement();
					Hashtable eventsTable = (Hashtable) groupEventTable.get(eventsKey);
					// i counts the events of one events table, and recordNo holds the highest
					// RECORD_ID among them.
					int i = 0;
					long recordNo = 0;
					Enumeration eventsEnum = eventsTable.keys();
					while (eventsEnum.hasMoreElements()) {
						Object eventKey = eventsEnum.nextElement();
						Hashtable eventTable = (Hashtable) eventsTable.get(eventKey);
						String operationType = (String)eventTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Operation_Type"));
						// The first event in Hashtable enumeration order becomes the row by
						// reference, so the later puts change the caller's event table; if its
						// operation type is null, rowTable keeps its earlier value.
						if (i == 0 && operationType != null) {
							if (operationType.equals(RB.getString("erp.Action.Value_Added"))){
								rowTable = eventTable;
							}
							else {
								// For a first event that is not an add, its value moves to
								// ATTRIBUTES_OLD_VALUE and the current value is blanked, which
								// canAddData later reads as a deletion.
								eventTable.put("ATTRIBUTES_OLD_VALUE",eventTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value")));
								eventTable.put(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"),"");
								rowTable = eventTable;
							}
							rowTable.put("MonitorId",eventTable.get("MonitorId"));
						}
						else if (i > 0 && rowTable != null) {
							// Example: the row holds "x" and an added event holds "y", so the
							// value becomes "x,y"; if the row's value is empty, it becomes "y".
							if (operationType != null && operationType.equals(RB.getString("erp.Action.Value_Added"))) {
								String addedVal = (String) rowTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"));
								String addedVal1 = (String) eventTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"));
								if(addedVal != null && !addedVal.equals("")) {
									StringBuffer bufOb= new StringBuffer(addedVal);
									bufOb=bufOb.append(',').append(addedVal1);			
									rowTable.put(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"),bufOb.toString());
								}
								else {
									rowTable.put(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"),addedVal1);
								}
							}
							else {
								// Events that are not adds, including those with a null operation
								// type, extend the old value list, or start it when it is absent.
								String deletedVal = (String) rowTable.get("ATTRIBUTES_OLD_VALUE");
								String deletedVal1 = (String) eventTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"));
								if(deletedVal != null) {
									StringBuffer deletedValBufOb = new StringBuffer(deletedVal);
									deletedValBufOb=deletedValBufOb.append(',').append(deletedVal1);
									rowTable.put("ATTRIBUTES_OLD_VALUE",deletedValBufOb.toString());
								}
								else {
									rowTable.put("ATTRIBUTES_OLD_VALUE",deletedVal1);
								}
							}
						}
						if (i == 0) {
							// RECORD_ID must be a non-null Long here; unboxing a null throws.
							recordNo = (Long) eventTable.get("RECORD_ID");
						}
						else {
							long currentRecordNo = (Long) eventTable.get("RECORD_ID");
							if (recordNo < currentRecordNo) {
								recordNo = currentRecordNo;
							}
							// The maximum is written only at the last event and only when there
							// are two or more events; a single-event row already carries its own
							// RECORD_ID.
							if (i == eventsTable.size()-1) {
								rowTable.put("RECORD_ID",recordNo);
							}
						}
						i++;
					}
				}
			}
		}
		return rowTable;
	}

	/**
	 * Sets the REMARKS of the row: Added if there is no old value (the old value is then set to "-"),
	 * Deleted if the attribute value is empty (the attribute value is then set to "-"), otherwise Modified.
	 * @param rowTab
	 * @param remarkType
	 * @return true if remarkType is "*" or equals the remark that was set
	 */	
	public boolean canAddData(String remarkType, Hashtable rowTab) {

		// rowTab and remarkType must be non-null. A missing old value marks an addition and gets
		// "-" as a placeholder.
		if ( rowTab.get("ATTRIBUTES_OLD_VALUE") == null ) {
			rowTab.put("ATTRIBUTES_OLD_VALUE","-");
			rowTab.put("REMARKS", RB.getString("erp.audit.property.remarks.Attribute.Added"));
		}
		else if(((String)rowTab.get("Attribute Value")).equals("")) {
			rowTab.put("Attribute Value","-");
			rowTab.put("REMARKS", RB.getString("erp.audit.property.remarks.Attribute.Deleted"));
		}
		else{ 
			rowTab.put("REMARKS", RB.getString("erp.audit.property.remarks.Attribute.Modified"));
		}
		String remark = (String)rowTab.get("REMARKS");
		// "*" accepts any remark; otherwise only an exact match returns true, and REMARKS is set
		// on the row either way.
		return remarkType.equals("*") || remarkType.equals(remark) ? true : false;
	}
}
