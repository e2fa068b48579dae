/*
 * Declares no methods; PopupTableDataModel implements it together with SelectionTableModel.
 */
package com.calvodex.erp.server.popup.datamodel;

public interface DataModel 
{
}
