package com.calvodex.erp.client.components;

import java.util.Properties;
import java.util.ResourceBundle;

public interface UICreator {
	/**
	 * This method builds the html code of a cell according to the given properties.
	 * @param resourceBundle ResourceBundle
	 * @param cellProps Properties
	 * @param val String
	 * @returns String.
	 */
	public String constructCell(ResourceBundle resourceBundle,Properties cellProps,String val);
}
