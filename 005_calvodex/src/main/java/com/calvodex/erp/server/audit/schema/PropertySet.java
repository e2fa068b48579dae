package com.calvodex.erp.server.audit.schema;

import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

/**
 * An Active Directory property set or extended right, from one AUDPropertySets row: its rights
 * GUID and its display name (a resource key, shown localized like the attribute names).
 */
public class PropertySet {

	private String rightsGuid = null;
	private String displayName = null;

	public PropertySet(Row propertySetRow) {
		this.rightsGuid = (String) propertySetRow.get("RIGHTS_GUID");
		this.displayName = (String) propertySetRow.get("DISPLAY_NAME");
		if (displayName != null) {
			try {
				displayName = ResourceBundleMgr.getInstance().getBundle().getString(displayName);
			} catch (Exception e) {
				// no translation: the stored name is shown
			}
		}
	}

	public String getRightsGuid() {
		return rightsGuid;
	}

	public String getDisplayName() {
		return displayName;
	}
}
