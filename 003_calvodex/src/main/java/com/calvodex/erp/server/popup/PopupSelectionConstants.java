/*
 * Integer codes 1 to 8, one per popup action: search, mailbox view, navigate, refresh, domain
 * selection, show all, select all and category selection.
 */
package com.calvodex.erp.server.popup;

public class PopupSelectionConstants {
	public static final Integer SEARCH = 1;
	public static final Integer MAILBOX_VIEW = 2;
	public static final Integer NAVIGATE = 3;
	public static final Integer REFRESH = 4;
	public static final Integer DOMAIN_SELECTION = 5;
	public static final Integer SHOW_ALL = 6;
	public static final Integer SELECT_ALL = 7;
	public static final Integer CATEGORY_SELECTION = 8;
}
