/*
 * Renders non-delivery report columns: recipient address lists, and the description or possible
 * causes for an NDR code, looked up in the Ndrcodes and NdrPossibleCauses tables. Both tables are
 * read through the cached persistence into a static DataObject shared by every instance, and later
 * calls reuse it. Descriptions and causes are stored as resource-bundle keys and translated on
 * output. Null values render as "-"; unmatched aliases and caught exceptions yield an empty
 * string.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class NdrCodesTransformer implements Transformer{

	private static DataObject ndrCodesDob = null;
	private static int i = 0;
	
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded) {

		StringBuilder columnBuilder = new StringBuilder();
		try {
			if(values==null) {
				return "-";
			}

			String columnValues = values.toString();
			String moreColumn = (String) columnMap.get("COLUMNALIAS");

			// The load happens on the first call and is never repeated, so rows added to either
			// table afterwards are not seen by this class.
			if(ndrCodesDob==null) {
				List<String> tableNames = new ArrayList<String>();
				tableNames.add("Ndrcodes");
				tableNames.add("NdrPossibleCauses");
				ndrCodesDob = CommonUtil.getCachedPersistence().get(tableNames, (Criteria) null);
			}

			// COLUMNALIAS must be set; a null alias throws inside the try and the cell renders
			// empty.
			if(moreColumn.equalsIgnoreCase("RECIPIENT_ADDRESS")) {
				if(isForExporting) {
					columnValues=columnValues.replaceAll(";", "\n");
					return columnValues;
				} else {
					// Splitting with limit -1 keeps empty entries, so "a;;b" gives three entries
					// joined by "<br>", the middle one empty.
					String[] addresses = columnValues.split(";", -1);
					StringBuilder addressHtml = new StringBuilder();
					for(int k = 0; k < addresses.length; k++) {
						if(k > 0) {
							addressHtml.append("<br>");
						}
						addressHtml.append(CommonUtil.htmlEscape(addresses[k]));
					}
					return addressHtml.toString();
				}
			} else if(moreColumn.equalsIgnoreCase("DESCRIPTION")) {
				Criteria c = new Criteria(Column.getColumn("Ndrcodes", "NDR_CODE_ID"), columnValues, 0, false);
				Row r = ndrCodesDob.getRow("Ndrcodes", c);

				if(r!=null) {
					return resourceBundle.getString( r.get("DESCRIPTION").toString());
				}else {
					return null;
				}
			} else if(moreColumn.equalsIgnoreCase("POSSIBLE_CAUSE")) {
				ArrayList<String> possiblecauses = new ArrayList<String>();
				Criteria c = new Criteria(Column.getColumn("NdrPossibleCauses", "NDR_CODE_ID"), columnValues, 0, false);
				Iterator<Row> rows = ndrCodesDob.getRows("NdrPossibleCauses", c);

				while(rows.hasNext()) {
					Row row = rows.next();
					possiblecauses.add( resourceBundle.getString( row.get("POSSIBLE_CAUSE").toString()) );
				}

				int size = possiblecauses.size();
				if( size<1 ) {
					return null;
				}else if(isForExporting){
					// Export numbers the causes from 1, one per line: two causes A and B give
					// "1:A\n2:B".
					String possiblecause = null;
					for(int j=0; j< size; j++) {
						if(possiblecause != null) {
							possiblecause = possiblecause+"\n"+(j+1) + ":"+ possiblecauses.get(j);
						}
						else {
							possiblecause = (j+1) + ":"+ possiblecauses.get(j);
						}
					}
					return possiblecause;
				}
				else {
					String temp = possiblecauses.get(0);
					// A lone cause of at most 30 characters shows as plain text. Otherwise the
					// first cause labels a dropdown that lists all causes, the first one included.
					if( temp.length()<=30 && size == 1){
						return temp;
					}

					StringBuilder list = new StringBuilder();

					for(String word : possiblecauses) {
						list.append("<li>"+ word + "</li>");
					}
					columnBuilder.append(TransformerUtil.getDropdownHTML(temp, list.toString(), resourceBundle));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return columnBuilder.toString();
	}
}
