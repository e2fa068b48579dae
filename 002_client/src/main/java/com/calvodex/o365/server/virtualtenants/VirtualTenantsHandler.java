package com.calvodex.o365.server.virtualtenants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Set;

/**
 * Virtual tenants: named slices of a tenant's users that technicians can be delegated. This
 * install keeps only the default virtual tenant (the whole tenant) and delegates per tenant and
 * domain, so callers take the domain-based path.
 */
public class VirtualTenantsHandler {

	public static final String DEFAULT_VTENANT_NAME = "o365.delegation.vtenant.default_name";

	/**
	 * False: no virtual tenant other than the default one can be defined, as there is no store of
	 * the users belonging to one.
	 */
	public static boolean isVirtualTenantSupported() {
		return false;
	}

	/**
	 * VIRTUAL_TENANT_ID of the default virtual tenant; 1 when it is not stored.
	 */
	public static Long getDefaultVTenantId() {
		try {
			DataObject dObj = CommonUtil.getPersistence().get("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_NAME"), DEFAULT_VTENANT_NAME, QueryConstants.EQUAL, false));
			if (!dObj.isEmpty()) {
				return (Long) dObj.getFirstRow("O365VirtualTenantDetails").get("VIRTUAL_TENANT_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1L;
	}

	/**
	 * Limits userColumn (a UPN column) to the users of the given virtual tenants. The default
	 * tenant (or -1) covers every user; other virtual tenants have no users here, so the criteria
	 * then matches no row.
	 */
	public static Criteria getVTUserCriteria(Set<Long> virtualTenantIds, Column userColumn) {
		if (virtualTenantIds != null && (virtualTenantIds.contains(-1L) || virtualTenantIds.contains(getDefaultVTenantId()))) {
			return new Criteria(userColumn, null, QueryConstants.NOT_EQUAL);
		}
		return new Criteria(userColumn, new String[] { "" }, QueryConstants.IN);
	}
}
