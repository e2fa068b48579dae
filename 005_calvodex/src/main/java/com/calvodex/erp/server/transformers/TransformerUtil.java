/*
 * Builds HTML fragments as strings for report cells: a value followed by a "more" dropdown list, a
 * dropdown that shows a header and a loading placeholder, and a one-column table. Each method is
 * static and stateless and returns markup for the caller to embed.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class TransformerUtil {
    public static String getDropdownHTML(String val, String moreVal, ResourceBundle resourceBundle) {
        // Passing false keeps the menu right-aligned with pull-right and adds no container
        // classes.
        return getDropdownHTML(val, moreVal, resourceBundle, false);
    }
    public static String getDropdownHTML(String val, String moreVal, ResourceBundle resourceBundle, boolean isInsideContainer) {
        String moreincontainer = "";
        String moreincontainer2 = "";
        String pullRight = "pull-right";
        // Inside a container, two extra classes go on the wrapper and the link, and the pull-right
        // alignment is dropped. Otherwise the empty strings leave only a harmless extra space in
        // the class attributes.
        if (isInsideContainer) {
            moreincontainer = "moreincontainer";
            moreincontainer2 = "moreincontainer2";
            pullRight = "";
        }
        // The visible value sits in its own span. The link text comes from the bundle key
        // erp.common.text_more, so a bundle without that key throws MissingResourceException.
        // moreVal goes straight inside the ul, so it must already be list-item markup.
        String dropdownHTML = new StringBuilder()
                .append("<span class=\"erp-mr-10\">").append(val).append("</span>")
                .append("<div class=\"pointed-dropdown ").append(moreincontainer).append(" dropdown input-dropdown\" style=\"width: 31px;\">")
                .append("<a class=\"link ").append(moreincontainer2).append("\" data-toggle=\"dropdown\" aria-expanded=\"true\">")
                .append(resourceBundle.getString("erp.common.text_more"))
                .append("</a>")
                .append("<div class=\"dropdown-menu ").append(pullRight).append("\" role=\"menu\">")
                .append("<span class=\"pointed-tip-arrow\"></span>")
                .append("<ul class=\"contList enable-scroll\" style=\"max-height:200px\">")
                .append(moreVal).append("</ul>").append("</div>").append("</div>").toString();
        return dropdownHTML;
    }

    public static String getDropDownWithHeaderHTML(String val, String params, String header) {
        // This method gets its bundle from the ResourceBundleMgr singleton, whereas
        // getDropdownHTML takes one as a parameter. header is a bundle key, not display text.
        ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        // The anchor carries actionname getMorePopupData and the caller's params attribute. The
        // menu body holds only a loader image placeholder; this method produces no real content
        // for it.
        String HTML = new StringBuilder().append("<div class=\"pointed-dropdown dropdown input-dropdown \">")
                .append("<a class=\"MORE_POPUP\" data-toggle=\"dropdown\" actionname=\"getMorePopupData\" aria-expanded=\"true\" params=\"").append(params)
                .append("\">").append(val).append("</a>")
                .append("<div class=\"dropdown-menu pull-right\" role=\"menu\">")
                .append("<span class=\"pointed-tip-arrow\"></span>")
                .append("<h3 class=\"popover-title\">").append(RB.getString(header)).append("<i class=\"dropdown-close popup-close\">x</i>").append("</h3>")
                .append("<div class=\"enable-scroll\" style=\"max-height:150px\">")
                .append("<div class=\"dropdowncontent\">")
                .append("<div class=\"common-loading erp-mh-100\">")
                .append("<div class=\"loading\">")
                .append("<img src=\"images/loader-sm.gif\">")
                .append("</div>").append("</div>").append("</div>").append("</div>").append("</div>").append("</div>").toString();
        return HTML;
    }

    /**
     * Each map in objectList adds one row from its "Name" entry under the single columnName
     * header. An empty list gives a header-only table.
     */
    public static String getTableHTML(List<Map<String, Object>> objectList, String columnName) {
        String HTML = new StringBuilder().append("<table class=\"table table-responsive erp-mt-15\"> <thead>").append("<tr>")
                .append("<th>")
                .append(columnName).append("</th>")
                .append("</tr>")
                .append("</thead>")
                .append("<tbody>").toString();
        for (Map objectListMap : objectList) {
            // The cast throws ClassCastException when Name is not a String. A missing Name renders
            // as the text "null".
            String columnValue = (String) objectListMap.get("Name");
            HTML += "<tr>" +
                    "<td>" + columnValue + "</td>" +
                    "</tr>";
        }
        // The closing tags are appended only after every row, so the tbody holds all rows in list
        // order.
        HTML = new StringBuilder().append(HTML)
                .append("</tbody>").append("</table>").toString();
        return HTML;
    }
}
