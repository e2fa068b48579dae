/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvodex.erp.server.i18n;

public  class DWRUtil {
}
