/*
 * Static helpers that build HTML fragments for report cells: inline "more" dropdowns that list
 * extra values, a dropdown that carries a getMorePopupData action with its params and a loader
 * placeholder as its body, and a one-column table. Every argument is inserted into the markup
 * exactly as passed.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class TransformerUtil {

	public static String getDropdownHTML(String val, String moreVal, ResourceBundle resourceBundle) {
		// Delegates with isInsideContainer set to false, so the menu keeps its pull-right
		// alignment.
		return getDropdownHTML(val, moreVal, resourceBundle, false);
	}

	
	public static String getDropdownHTML(String val, String moreVal, ResourceBundle resourceBundle, boolean isInsideContainer) {
		String moreincontainer ="";
		String moreincontainer2="";
		String pullRight = "pull-right";
		// Inside a container the pull-right class is dropped, which leaves the menu with its
		// default alignment.
		if(isInsideContainer) {
			pullRight = "";
		}
		// The link text comes from the erp.common.text_more bundle key, and moreVal must already
		// be list items because it goes straight inside the ul.
		String dropdownHTML = "<span class=\"erp-mr-10\">"+val+"</span><div class=\"pointed-dropdown "+moreincontainer+" dropdown fixed-dropdown input-dropdown\" style=\"width: 31px\"><a class=\"link "+moreincontainer2+"\" data-toggle=\"dropdown\" aria-expanded=\"true\">"+resourceBundle.getString("erp.common.text_more")+"</a><div class=\"dropdown-menu report-dropdown dropdown-menu-arrow list-dropdown  list-dropdown-style-2 "+pullRight+"\" role=\"menu\"><ul class=\"contList enable-scroll\" style=\"max-height:200px\">"+moreVal+"</ul></div></div>";
		return dropdownHTML;
	}
	
	public static String getDropDownWithHeaderHTML(String val ,String params,String header) {
		// The header argument is a bundle key, resolved against the shared bundle from
		// ResourceBundleMgr, not text to display.
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		String HTML= "<div id=\"permissionDropdown\" class=\"pointed-dropdown dropdown fixed-dropdown input-dropdown \">"
				+"<a class=\"MORE_POPUP\" data-toggle=\"dropdown\" actionname=\"getMorePopupData\" aria-expanded=\"true\" params=\""+params+"\">"+val+"</a>"
				+"<div class=\"dropdown-menu report-dropdown dropdown-menu-arrow list-dropdown list-dropdown-style-2\" role=\"menu\">"
				+"<h3 class=\"popover-title\">"+RB.getString(header)+"<i class=\"dropdown-close popup-close\">x</i>"
				+"</h3><div class=\"enable-scroll\" style=\"max-height:150px\"><div class=\"dropdowncontent dropdownheaderHtml\">"
				+"<div class=\"common-loading erp-mh-100\"><div class=\"loading\"><img src=\"images/loader-sm.gif\"></div></div>"
				+"</div></div></div></div>";
		return HTML;
	}
		
	/**
	 * Same layout as the bundle-based variant, but with caller-supplied link text, a wider 150px
	 * trigger and a menu that is always pulled right.
	 */
	public static String getDropdownHTML(String val, String moreVal, String moreText) {
		String moreincontainer ="";
		String moreincontainer2="";
		String dropdownHTML = "<span class=\"erp-mr-10\">"+val+"</span><div class=\"pointed-dropdown "+moreincontainer+" dropdown fixed-dropdown input-dropdown\" style=\"width: 150px;\"><a class=\"link "+moreincontainer2+"\" data-toggle=\"dropdown\" aria-expanded=\"true\">"+moreText+"</a><div class=\"dropdown-menu report-dropdown dropdown-menu-arrow list-dropdown list-dropdown-style-2 pull-right\" role=\"menu\"><ul class=\"erp-custom-scroll-hover\" style=\"max-height:200px;padding:7px;list-style:none\">"+moreVal+"</ul></div></div>";
		return dropdownHTML;
	}
	public static String getTableHTML(List<Map<String, Object>> objectList ,String columnName){
		String HTML;
		HTML = "<table class=\"table table-responsive erp-mt-15\"> <thead><tr><th>"+ columnName +"</th></tr></thead><tbody>";
		// Each map adds its "Name" entry as one row; an empty list yields only the header row, and
		// a Name that is not a String fails the cast.
		for ( Map objectListMap : objectList ) {
			String columnValue = (String) objectListMap.get("Name");
			HTML = HTML + "<tr><td>"+columnValue+"</td></tr>";

		}
		HTML = HTML + "</tbody></table>";
		return HTML;
	}

}
