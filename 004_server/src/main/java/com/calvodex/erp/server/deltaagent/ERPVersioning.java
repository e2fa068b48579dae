/*
 * Presents the running product to the versioning library, with name, description and version taken
 * from CommonUtil. It compares versions as whole integer build numbers, and getPatchType ranks a
 * version against the current build by its thousands, hundreds and last two digits.
 */
package com.calvodex.erp.server.deltaagent;

import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class ERPVersioning implements Component {

	@Override
	public int compare(String versionA, String versionB) {
		// Both strings must be plain integers; a dotted or other non-integer version throws
		// NumberFormatException.
		return new Integer(versionA).compareTo(new Integer(versionB));

	}

	@Override
	public PatchType getPatchType(String version) {
		
		if (version.equalsIgnoreCase(version())) {
			return PatchType.SAME;
		} else if (Math.floor(Double.parseDouble(version) / 1000) > Math.floor(Double.parseDouble(version()) / 1000)) {
			return PatchType.MAJOR;
		} else if (Math.floor(Double.parseDouble(version) / 1000) == Math.floor(Double.parseDouble(version()) / 1000)
				&& Math.floor((Double.parseDouble(version) % 1000) / 100) > Math.floor((Double.parseDouble(version()) % 1000) / 100)) {
			return PatchType.MINOR;
		} else if (Math.floor(Double.parseDouble(version) / 100) == Math.floor(Double.parseDouble(version()) / 100)
				&& (Double.parseDouble(version) % 100) > (Double.parseDouble(version()) % 100)) {
	        return PatchType.MAINTENANCE;
	    } else {
			return PatchType.LOWER;
		} 
	}

	@Override
	public String name() {
		return CommonUtil.getProductName();
	}

	@Override
	public String version() {
		return CommonUtil.getBuildNumber();
	}

	@Override
	public String description() {
		return CommonUtil.getProductName();
	}

	@Override
	public String[] componentType() {
		return new String[0];
	}

	@Override
	public String[][] dependencies() {
		return new String[][] { { "Versioning", CommonUtil.getProductVerion() } };
	}
}
