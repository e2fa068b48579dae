/*
 * Renders cells of non-delivery report data. Recipient addresses are split on ';' into a dropdown.
 * A description or possible-cause column treats the value as an NDR code id, looks up its texts in
 * the Ndrcodes and NdrPossibleCauses tables, and translates the stored keys through the resource
 * bundle. Both renderCell variants choose the branch by column alias and delegate to getValue. The
 * two tables are read once into a static DataObject, which every instance and call then reuses.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class NdrCodesTransformer implements Transformer
{

	private static DataObject ndrCodesDob = null;
	private static int i= 0;
	private Object getValue(ResourceBundle messages,Object values,String moreColumn,Map<String, String> requestInfo,boolean isForExport)
	{
		StringBuilder columnBuilder = new StringBuilder();
		try
		{
			if(values==null)
			{
				return "-";
			}
			String columnValues = values.toString();
			// The tables are loaded only while the static field is null. A failure here leaves it
			// null and the cell empty, and a later call tries the load again.
			if(ndrCodesDob==null)
			{
				List<String> tableNames = new ArrayList<>();
				tableNames.add("Ndrcodes");
				tableNames.add("NdrPossibleCauses");
				ndrCodesDob = CommonUtil.getCachedPersistence().get(tableNames,(Criteria)null);

			}
			if(moreColumn.equalsIgnoreCase("RECIPIENT_ADDRESS"))
			{
				if(isForExport)
				{
					columnValues = columnValues.replaceAll(";", ",");
					return columnValues;
				}
				StringBuilder list = new StringBuilder();
				String []arr = columnValues.split(";");
				// A single address of at most 30 characters is shown plain. Otherwise the first
				// address heads a dropdown that lists every address, the first included. split
				// drops trailing empty entries.
				if((arr.length == 1) && (arr[0].length() <=30))
				{
					return CommonUtil.htmlEscape(arr[0]);
				}
				else
				{
					for (String word : arr)
					{
						list.append("<li>"+CommonUtil.htmlEscape(word)+"</li>");
					}
					columnBuilder.append(TransformerUtil.getDropdownHTML(CommonUtil.htmlEscape(arr[0]), list.toString(),messages));
					return columnBuilder.toString();
				}
			}
			else if(moreColumn.equalsIgnoreCase("DESCRIPTION"))
			{
				Criteria c =new Criteria(Column.getColumn("Ndrcodes" , "NDR_CODE_ID"),columnValues,QueryConstants.EQUAL,false);
				Row r = ndrCodesDob.getRow("Ndrcodes",c);
				if(r!=null)
				{
					// A DESCRIPTION key missing from the bundle throws, and the cell becomes an
					// empty string; no matching code row gives null.
					return messages.getString(r.get("DESCRIPTION").toString());
				}
				else
				{
					return null;
				}
			}
			else if(moreColumn.equalsIgnoreCase("POSSIBLE_CAUSE"))
			{
				ArrayList<String> possiblecauses = new ArrayList<String>();
				Criteria c =new Criteria(Column.getColumn("NdrPossibleCauses" , "NDR_CODE_ID"),columnValues,QueryConstants.EQUAL,false);
				Iterator<Row> rows = ndrCodesDob.getRows("NdrPossibleCauses",c);
				while(rows.hasNext())
				{
					Row row = rows.next();
					possiblecauses.add(messages.getString(row.get("POSSIBLE_CAUSE").toString()));
				}

				int size = possiblecauses.size();
                if(size < 1)
                {
                    return null;
                }
                // The flag is set only when requestInfo maps Log360Request to the exact string
                // "true".
                boolean isLog360Request = requestInfo.containsKey("Log360Request") && requestInfo.get("Log360Request").equals("true");

				// Causes are numbered from 1: for [A, B], export gives "1:A 2:B" and a Log360
				// request gives "1:A</br>2:B".
				if(isForExport || isLog360Request) {
					String possiblecause = null;
					for (int j = 0; j < size; j++) {

						if (possiblecause != null) {
							possiblecause = possiblecause + (isForExport ? " " : "</br>") + (j + 1) + ":" + possiblecauses.get(j);
						} else {
							possiblecause = (j + 1) + ":" + possiblecauses.get(j);
						}
					}
					return possiblecause;
				}else {
					String temp = possiblecauses.get(0);
					// Otherwise a single cause of up to 30 characters is returned as it is. A
					// longer cause, or more than one, becomes a dropdown headed by the first
					// cause, and that branch ends at the final return of the builder.
					if ((temp.length() <= 30)&&(size==1))
					{
						return temp;
					}
					else
					{
						StringBuilder list = new StringBuilder();
						for (String word : possiblecauses) {
							list.append("<li>" + word + "</li>");
						}
						columnBuilder.append(TransformerUtil.getDropdownHTML(temp, list.toString(), messages));
					}
				}
			}
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
		return columnBuilder.toString();
	}


	@Override
	public Object renderCell(ResourceBundle messages,ResultSet rs,Map<String, Object> columnMap,Map<String, String> requestInfo,Object values,boolean isForExport,boolean isOpenInNewWindowsNeeded)
	{

		String moreColumn = (String) columnMap.get("COLUMNALIAS");
		return getValue(messages,values,moreColumn,requestInfo,isForExport);

	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExport, boolean isOpenInNewWindowsNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> report) {
		return getValue(resourceBundle, value, columnConfiguration.getColumnAlias(), inputValues, isForExport);
	}
}
