/*
 * Builds the data model for a popup request. It looks up the selection class for the object type
 * and the model class for the view model in PopupSingleton, creates both by reflection, and lets
 * the selection class fill the model as a table or a tree.
 */
package com.calvodex.erp.server.popup;

import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTreeDataModel;

import java.util.Hashtable;

public class PopupManager 
{
	public static DataModel getDataModel(PopupReqParams popupReqParams)
	{
		DataModel iDataModel=null;
		try
		{
			Integer objectTypeId = popupReqParams.getObjectTypeId();
			String objectSelectionClassName = PopupSingleton.getInstance().getObjectTypeInfo(objectTypeId);
			
			
				FillDataModel iObjSelection = (FillDataModel)Class.forName(objectSelectionClassName.trim()).newInstance();
		        Integer objViewModelId = popupReqParams.getViewModelId();
		        Hashtable hash = PopupSingleton.getInstance().getObjectViewModelInfo(objViewModelId);
		        String clsName = (String)hash.get("CLASS_NAME");
		        iDataModel=(DataModel)Class.forName(clsName).newInstance();
		        setDataModel(popupReqParams, iDataModel, iObjSelection);
	        
		}catch(Exception e){e.printStackTrace();}
		
		// Failures are printed and swallowed. The caller gets null when the model could not be
		// created, or an unfilled or partly filled model when filling failed.
		return iDataModel;
	}
	
	public static void setDataModel(PopupReqParams popupReqParams, DataModel iDataModel, FillDataModel iObjSelection)
	{
		// Table is checked first; a model of neither kind is returned unfilled.
		if(iDataModel instanceof PopupTableDataModel)
		{
			iObjSelection.fillTableDataModel(popupReqParams, iDataModel);
		}
		else if(iDataModel instanceof PopupTreeDataModel)
		{
			iObjSelection.fillTreeDataModel(popupReqParams, iDataModel);
		}
	}
}
