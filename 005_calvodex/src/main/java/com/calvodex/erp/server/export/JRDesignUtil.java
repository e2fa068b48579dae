/*
 * Builds JasperReports design elements at runtime for tabular exports. For each column description
 * in an attribute list, it registers a report field, adds a bordered header cell and a detail text
 * field bound to that field, and places the cells left to right at equal widths. The static fields
 * columnWidth and x hold the design's column width and the running left offset; each fill method
 * resets them before laying out columns. The variant that takes a view id appends header, detail
 * and sub-report bands to the detail section, and columns listed in SubReportColumns for that id
 * get a JRDataSource field rendered through a compiled sub-report. Query helpers read
 * SubReportColumns, SubReportDisplayColumns and CVConfig, and calculateWidth estimates per-column
 * widths from the length of each display name.
 */
package com.calvodex.erp.server.export;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;
import com.calvodex.erp.server.util.CommonUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.SplitTypeEnum;

public class JRDesignUtil{
	
	/**
	 * Total width shared by all cells, in report units. Each fill method overwrites it from the
	 * design. calculateWidth divides whatever value it holds at call time, which is 535 before any
	 * fill method has run.
	 */
	public static int columnWidth = 535;
	/**
	 * Left edge of the next cell. It is set to 0 at the start of each fill method and grows by one
	 * cell width per column.
	 */
	public static int x = 0;
	/**
	 * Both sizes are reset to 10 and 9 at the start of each fill method and are only passed on to
	 * getJRDesignReportFont.
	 */
	public static int columnFontSize = 10;
	public static int normalFontSize = 9;
	
	/**
	 * Description : Returns the PDF exporter font for the current user's locale
	 * (the default locale when no user is logged in). The other parameters are not used.
	 * @param name
	 * @param fontName
	 * @param size
	 * @param bold
	 * @param isDefault
	 * @return
	 */

	public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault){
		
		JRDesignReportFont font 		= null;
		Credential userCredential 		= AuthUtil.getUserCredential();
		Locale locale 					= (userCredential == null)?Locale.getDefault():userCredential.getUserLocale();
	 	
		// The header font and the body font come from the same locale. Any visible difference
		// between header and detail text therefore comes from colours, borders and alignment set
		// elsewhere.
		font = (JRDesignReportFont)ReportSchedulerExporter.getPDFExporterFont (locale);
		
		return font;
	}


	/**
	 * Description : To create JrDesignStaticText
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param font
	 * @param hAlign
	 * @param vAlign
	 * @return
	 */
	public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font,Color backColor,Color foreColor, byte hAlign , byte vAlign){
		
		JRDesignStaticText stxt = new JRDesignStaticText();
		
		stxt.setX(x);
		stxt.setY(y);
		stxt.setWidth(width);
		stxt.setHeight(Integer.valueOf(height));
		stxt.setMode((byte)1);
		stxt.setPositionType((byte)2);
		JRPropertiesMap propMap	= stxt.getPropertiesMap();
		// Keeps the whole text on the printed element even when it does not fit inside the box.
		// Exporters that read the text instead of the drawn layout then still get all of it.
		propMap.setProperty("net.sf.jasperreports.print.keep.full.text","true");		
		if(font!=null){
		stxt.setFont(font);	
		}
		// Pass a negative byte, such as (byte)-1, to keep the element's default alignment.
		if(hAlign >=0){		
			stxt.setHorizontalAlignment(hAlign);
		}
		if(vAlign>=0){
			stxt.setVerticalAlignment(vAlign);
		}
		// A null colour leaves the element's default colour in place.
		if(backColor!=null){
		stxt.setBackcolor(backColor);	
		}
		if(foreColor!=null){
		stxt.setForecolor(foreColor);
		}
		
		
		return stxt;
	}

	/**
	 * Same as the next overload with isStrech set to true.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font,Color backColor,Color foreColor,  byte hAlign , byte vAlign){
	
		return getJRDesignTextField(x, y, width, height, font, backColor, foreColor, hAlign, vAlign,true);
	}
public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font,Color backColor,Color foreColor,  byte hAlign , byte vAlign, boolean isStrech){
		JRDesignTextField textField = new JRDesignTextField();
		// A null field value prints as empty text instead of the word null.
		textField.setBlankWhenNull(true);
		textField.setX(x);
		textField.setY(y);
		textField.setWidth(width);
		textField.setHeight(Integer.valueOf(height));
		textField.setMode((byte)1);		
		// The field always grows to fit its text. isStrech only decides whether the stretch type
		// below is also set.
		textField.setStretchWithOverflow(true);
		if(isStrech){
		textField.setStretchType((byte)1);
		}
		textField.setPositionType((byte)2);
		if(font!=null){
			textField.setFont(font);
		}
		if(hAlign >=0){		
			textField.setHorizontalAlignment(hAlign);
		}
		if(vAlign>=0){
			textField.setVerticalAlignment(vAlign);
		}
		if(backColor!=null){
			textField.setBackcolor(backColor);
		}
		if(foreColor!=null){
			textField.setForecolor(foreColor);
		}
		
		return textField;
	}
	
	public static void fillBand(ResourceBundle resourceBundle, Hashtable<String, Integer> columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, List<Map<String, Object>> attributeList, String reportType) {

		// The shared state is reset here, so x always starts at 0 for this layout, whatever an
		// earlier call left behind.
		columnWidth 						= jasperDesign.getColumnWidth();
		x 									= 0;
		columnFontSize						= 10;
		normalFontSize						= 9;
		try{
			// These heights match the 45-high header cells and the 30-high detail fields created
			// in the loop, so each row of cells fills its band exactly.
			columnHeaderBand.setHeight(45);
			detailBand.setHeight(30);
			// Columns share the width evenly, rounded down. For example, 535 across 4 columns
			// gives 133 each, leaving 3 points unused. An empty list divides by zero here; the
			// catch below prints that and throws it on to the caller.
			int width 							= columnWidth/attributeList.size();
			JRDesignReportFont columnFont 		= 	getJRDesignReportFont("Arial_Column", "Verdana", columnFontSize, true,	false);
			JRDesignReportFont normalFont 		= 	getJRDesignReportFont("Arial_normal", "Verdana", normalFontSize, false,	false);

			for (Map<String, Object> object : attributeList) {
				Map<String, Object> columnMap 	= object;
				// A missing bundle key throws MissingResourceException. The catch below prints
				// it and throws it on, so the layout fails at that column.
				String displayName			 	= resourceBundle.getString((String)columnMap.get("DISPLAYNAME"));
				// The cleaned text, for example "Due<br>Date" becoming "DueDate", serves as field
				// name, element key and the name inside the field expression. The data source must
				// therefore supply values under exactly this translated name. Two columns with the
				// same translation declare the same field twice, which JasperDesign rejects with
				// an exception.
				displayName 					= displayName.replace("<br>", "");
				//Add field
				JRDesignField field = new JRDesignField();
				field.setName(displayName.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);

				JRDesignStaticText txt = getJRDesignStaticText( x, 0, width, 45, columnFont, new Color(255 , 255 , 255), new Color(0 , 0 , 0), (byte)JRAlignment.HORIZONTAL_ALIGN_CENTER, (byte)JRAlignment.VERTICAL_ALIGN_MIDDLE);
				// Mode and position type repeat what the helper already set. Stretch type, key and
				// the print flags are set only here for header cells.
				txt.setMode((byte)1);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(displayName);				
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				// This one box is attached to both the header cell and the detail field of the
				// same column, so both share its borders and padding.
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte)5);
				box.setTopBorderColor(new Color(155 , 166 , 109));
				box.setBottomBorder((byte)5);
				box.setBottomBorderColor(new Color(155 , 166 , 109));
				box.setLeftBorder((byte)5);
				box.setLeftBorderColor(new Color(155 , 166 , 109));
				box.setRightBorder((byte)5);
				box.setRightBorderColor(new Color(155 , 166 , 109));
				box.setLeftPadding(1);
				txt.setBox(box);
				// Overrides the white background passed to the helper above.
				txt.setBackcolor(new Color(239 , 239 , 231));
				txt.setForecolor(Color.BLACK);
				txt.setText(displayName);

				// Spreadsheet exports print the column header only on the first page
				if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){
					// The match is a substring test on the lowercased type, so a value like "xlsx"
					// also qualifies. The band's expression is replaced with the same text on
					// every column.
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
					columnHeaderBand.setPrintWhenExpression(express);
				}
				columnHeaderBand.addElement(txt);

				JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255 , 255, 255), new Color(0 , 0 , 0), (byte)JRAlignment.HORIZONTAL_ALIGN_LEFT, (byte)JRAlignment.VERTICAL_ALIGN_MIDDLE);

				JRDesignExpression exp = new JRDesignExpression();
				exp.setValueClass(String.class);
				// Reads the field declared above for this column, so the name must be identical in
				// both places.
				exp.setText("$F{"+displayName+"}");
				txtField.setBox(box);
				txtField.setExpression(exp);	
				detailBand.setSplitType(SplitTypeEnum.STRETCH);
				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true);
				detailBand.addElement(txtField);

				// With width 133, cells start at 0, 133, 266 and 399.
				x = x + width + 0;
			}
		}
		catch(Exception e){
			// Any failure, including a missing bundle key or a duplicate field, is printed and
			// rethrown wrapped in a RuntimeException, so the caller sees the layout fail.
			e.printStackTrace();
			throw new RuntimeException(e);
		}


	}

	public static void fillBand(ResourceBundle resourceBundle, Hashtable<String, Integer> columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,JasperDesign subjasperDesign, List<Map<String, Object>> attributeList, String reportType,Long cvId) {

		columnWidth 						= jasperDesign.getColumnWidth();
		x 									= 0;
		columnFontSize						= 10;
		normalFontSize						= 9;
		// The path to the compiled sub-report is built from the server.dir system property.
		String reportjasperdesign = new String(System.getProperty("server.dir")+File.separator+"webapps"+File.separator+"erp"+File.separator+"jrxml"+File.separator+"SubReportDesign.jasper");	
		// Turning backslashes into forward slashes lets the path sit inside the Java string
		// literal built below without escape sequences.
		reportjasperdesign = reportjasperdesign.replace("\\", "/");
		try{
			JRDesignBand headerBand = new JRDesignBand();
			JRDesignBand detailBand1 = new JRDesignBand();
			JRDesignBand subReportBand = new JRDesignBand();

			((JRDesignSection)jasperDesign.getDetailSection()).addBand(headerBand);
			((JRDesignSection)jasperDesign.getDetailSection()).addBand(detailBand1);
			((JRDesignSection)jasperDesign.getDetailSection()).addBand(subReportBand);

			headerBand.setHeight(30);
			detailBand1.setHeight(30);
			subReportBand.setHeight(30);
			// Titles are printed per record by headerBand, so the page-level column header band is
			// collapsed to zero height.
			columnHeaderBand.setHeight(0);
			int width 							= columnWidth/attributeList.size();


			JRDesignReportFont columnFont 		= 	getJRDesignReportFont("Arial_Column", "Verdana", columnFontSize, true,	false);
			JRDesignReportFont normalFont 		= 	getJRDesignReportFont("Arial_normal", "Verdana", normalFontSize, false,	false);

			// Empty when the view has no entries or the lookup fails. In that case every column is
			// handled as plain text.
			List colList = getColListContainingSubReport(cvId);
			for (Map<String, Object> object : attributeList) {
				Map<String, Object> columnMap 	= object;
				String displayName			 	= resourceBundle.getString((String)columnMap.get("DISPLAYNAME"));
				displayName 					= displayName.replace("<br>", "");
				// The alias takes precedence, and the plain column name is used only when no alias
				// is present. The result is compared against the COLUMNNAME values from
				// SubReportColumns.
				String colName			 	= (String)columnMap.get("COLUMNALIAS");

				if(colName==null){
					colName = (String)columnMap.get("COLUMNNAME");
				}
				// For a sub-report column the data source must put a JRDataSource, not text, under
				// the display name.
				if(colList.contains(colName)){
					JRDesignField Remarks = new JRDesignField();
					Remarks.setName(displayName);		
					Remarks.setValueClass(JRDataSource.class);				
					jasperDesign.addField(Remarks);
				}else{
					//Add field
					JRDesignField field = new JRDesignField();
					field.setName(displayName.toString());
					field.setValueClass(String.class);
					jasperDesign.addField(field);
				}

				JRDesignStaticText txt = getJRDesignStaticText( x, 0, width, 30, columnFont, new Color(255 , 255 , 255), new Color(0 , 0 , 0), (byte)JRAlignment.HORIZONTAL_ALIGN_CENTER, (byte)JRAlignment.VERTICAL_ALIGN_MIDDLE);
				txt.setMode((byte)1);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(displayName);				
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte)5);
				box.setTopBorderColor(new Color(124 , 205 , 124));
				box.setBottomBorder((byte)5);
				box.setBottomBorderColor(new Color(124 , 205 , 124));
				box.setLeftBorder((byte)5);
				box.setLeftBorderColor(new Color(124 , 205 , 124));
				box.setRightBorder((byte)5);
				box.setRightBorderColor(new Color(124 , 205 , 124));
				box.setLeftPadding(1);
				txt.setBox(box);
				// The background matches the border colour, so header cells show no visible
				// outline.
				txt.setBackcolor(new Color(124 , 205 , 124));
				txt.setForecolor(Color.WHITE);
				txt.setText(displayName);
				headerBand.addElement(txt);

				if(colList.contains(colName)){
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(JRDataSource.class);
					exp.setText("$F{"+displayName+"}");

					JRDesignExpression exp1 = new JRDesignExpression();
					exp1.setValueClass(String.class);
					exp1.setText("\""+reportjasperdesign+"\"");

					// Every sub-report column adds its own sub-report element to subReportBand at
					// the same position. Its location does not depend on x, and it is shifted 30
					// units left of the band edge.
					JRDesignSubreport s1 = new JRDesignSubreport(subjasperDesign);					
					s1.setX(-30);
					s1.setY(0);					
					s1.setDataSourceExpression(exp);
					// The sub-report is loaded from the compiled file path, while its rows come
					// from this record's JRDataSource field.
					s1.setExpression(exp1);

					JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255 , 255, 255), new Color(0 , 0 , 0), (byte)JRAlignment.HORIZONTAL_ALIGN_CENTER, (byte)JRAlignment.VERTICAL_ALIGN_MIDDLE);

					JRDesignExpression exp2 = new JRDesignExpression();
					exp2.setValueClass(String.class);
					// In the values row, a sub-report column shows a fixed translated text instead
					// of a field value.
					String subReportDetail = resourceBundle.getString("erp.report.common.input_element_for_export_text_details_in_sub_report");
					exp2.setText("\""+subReportDetail+"\"");
					txtField.setBox(box);
					txtField.setExpression(exp2);	
					txtField.setPrintWhenDetailOverflows(false);
					txtField.setPrintRepeatedValues(true);
					txtField.setPrintInFirstWholeBand(true);
					// A stretch split lets the sub-report band break across pages as it grows with
					// nested rows.
					subReportBand.setSplitType(SplitTypeEnum.STRETCH);

					detailBand1.addElement(txtField);

					subReportBand.addElement(s1);
				}
				else{
					JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255 , 255, 255), new Color(0 , 0 , 0), (byte)JRAlignment.HORIZONTAL_ALIGN_CENTER, (byte)JRAlignment.VERTICAL_ALIGN_MIDDLE);

					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(String.class);
					exp.setText("$F{"+displayName+"}");
					txtField.setBox(box);
					txtField.setExpression(exp);	
					// With PREVENT, the values row moves whole to the next page rather than
					// splitting.
					detailBand1.setSplitType(SplitTypeEnum.PREVENT);
					txtField.setPrintWhenDetailOverflows(false);
					txtField.setPrintRepeatedValues(true);
					txtField.setPrintInFirstWholeBand(true);
					detailBand1.addElement(txtField);
				}

				x = x + width + 0;
			}
		}
		catch(Exception e){
			// Errors here are only printed. The caller continues with the fields and bands added
			// before the failure, and a missing server.dir or bundle key does not surface.
			e.printStackTrace();
		}
	}

	/**
	 * Lays out the inner design used by the sub-report, with grey header cells, black borders and
	 * centred values. It returns the same JasperDesign it was given, not a copy.
	 */
	public static JasperDesign fillBandSubReport(ResourceBundle resourceBundle, Hashtable<String, Integer> columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, List<Map<String, Object>> attributeList, String reportType) {

		columnWidth 						= jasperDesign.getColumnWidth();
		x 									= 0;
		columnFontSize						= 10;
		normalFontSize						= 9;
		try{
			columnHeaderBand.setHeight(30);
			detailBand.setHeight(30);
			// Division by the list size. An empty list throws here, and the catch below prints the
			// error and returns the design unchanged apart from the heights set above.
			int width 							= columnWidth/attributeList.size();


			JRDesignReportFont columnFont 		= 	getJRDesignReportFont("Arial_Column", "Verdana", columnFontSize, true,	false);
			JRDesignReportFont normalFont 		= 	getJRDesignReportFont("Arial_normal", "Verdana", normalFontSize, false,	false);

			for (Map<String, Object> object : attributeList) {
				Map<String, Object> columnMap 	= object;
				String displayName			 	= resourceBundle.getString((String)columnMap.get("DISPLAYNAME"));
				displayName 					= displayName.replace("<br>", "");
				//Add field
				JRDesignField field = new JRDesignField();
				field.setName(displayName.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);

				JRDesignStaticText txt = getJRDesignStaticText( x, 0, width, 30, columnFont, new Color(255 , 255 , 255), new Color(0 , 0 , 0), (byte)JRAlignment.HORIZONTAL_ALIGN_CENTER, (byte)JRAlignment.VERTICAL_ALIGN_MIDDLE);
				txt.setMode((byte)1);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(displayName);				
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte)5);
				box.setTopBorderColor(new Color(0 , 0 , 0));
				box.setBottomBorder((byte)5);
				box.setBottomBorderColor(new Color(0 , 0 , 0));
				box.setLeftBorder((byte)5);
				box.setLeftBorderColor(new Color(0 , 0 , 0));
				box.setRightBorder((byte)5);
				box.setRightBorderColor(new Color(0 , 0 , 0));
				box.setLeftPadding(1);
				txt.setBox(box);
				txt.setBackcolor(new Color(150 , 150 , 150));
				txt.setForecolor(Color.WHITE);
				txt.setText(displayName);

				// Spreadsheet exports print the column header only on the first page
				if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
					columnHeaderBand.setPrintWhenExpression(express);
				}

				columnHeaderBand.addElement(txt);

				JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255 , 255, 255), new Color(0 , 0 , 0), (byte)JRAlignment.HORIZONTAL_ALIGN_CENTER, (byte)JRAlignment.VERTICAL_ALIGN_MIDDLE);

				JRDesignExpression exp = new JRDesignExpression();
				exp.setValueClass(String.class);
				exp.setText("$F{"+displayName+"}");
				txtField.setBox(box);
				txtField.setExpression(exp);	
				detailBand.setSplitType(SplitTypeEnum.PREVENT);
				txtField.setPrintWhenDetailOverflows(false);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true);
				detailBand.addElement(txtField);

				x = x + width + 0;
			}
		}
		catch(Exception e){
			// Failures are printed and the partly filled design is still returned.
			e.printStackTrace();
		}
		return jasperDesign;
	}

	/**
	 * Collects the COLUMNNAME of each SubReportColumns row whose CV_ID equals cvId, keeping
	 * duplicates. It returns an empty list when there are no rows or the query fails.
	 */
	public static List<String> getColListContainingSubReport(Long cvId){

		List<String> colList = new ArrayList<String>();

		try{
			Criteria cvIdCri = new Criteria(Column.getColumn("SubReportColumns", "CV_ID"), cvId , QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("SubReportColumns", cvIdCri);
			if(dao != null && !dao.isEmpty()){
				Iterator<Row> iter = dao.getRows("SubReportColumns");
				while(iter.hasNext()){
					Row row = iter.next();
					colList.add((String)row.get("COLUMNNAME"));
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return colList;
	}

	/**
	 * Builds attribute maps for the sub-report from SubReportDisplayColumns rows for cvId, ordered
	 * by PRIORITY. Each map holds only DISPLAYNAME, already translated through the bundle. The
	 * fill methods translate DISPLAYNAME again, so that text must itself be a key in the bundle
	 * they receive.
	 */
	public static List<Map<String, Object>> getSubColumnList(Long cvId, ResourceBundle resourceBundle){

		List<Map<String, Object>> subColumnlist = new ArrayList();
		try{
			Criteria cvIdCri = new Criteria(Column.getColumn("SubReportDisplayColumns", "CV_ID"), cvId , QueryConstants.EQUAL);
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SubReportDisplayColumns"));
			sql.addSelectColumn(Column.getColumn("SubReportDisplayColumns", "*"));
			sql.addSortColumn(new SortColumn(Column.getColumn("SubReportDisplayColumns", "PRIORITY"), true));
			sql.setCriteria(cvIdCri);

			DataObject dao = CommonUtil.getPersistence().get(sql);
			if(dao != null && !dao.isEmpty()){

				Iterator<Row> iter = dao.getRows("SubReportDisplayColumns");
				while(iter.hasNext()){
					Row row = iter.next();

					HashMap tempMap = new HashMap();
					// A missing key throws, and the catch below returns the maps built before that
					// row.
					tempMap.put("DISPLAYNAME", resourceBundle.getString((String)row.get("COL_DISP_NAME")));
					subColumnlist.add(tempMap);

				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return subColumnlist;
	}

	/**
	 * True only when a CVConfig row exists with this CV_ID and HAS_SUB_REPORT true. Having no such
	 * row and a failed query both give false.
	 */
	public static boolean containsSubReports(Long cvId){
		boolean retVal = false;
		try{
			Criteria cvIdCri = new Criteria(Column.getColumn("CVConfig", "CV_ID"), cvId , QueryConstants.EQUAL);
			Criteria subReportCri = new Criteria(Column.getColumn("CVConfig", "HAS_SUB_REPORT"), true, QueryConstants.EQUAL);
			DataObject cvDao = CommonUtil.getPersistence().get("CVConfig",cvIdCri.and(subReportCri));
			if(cvDao != null && !cvDao.isEmpty()){
				retVal = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Estimates a width per display name. It relies on columnWidth as left by the last fill
	 * method, or on its initial 535. An empty list throws ArithmeticException at the division
	 * below, which is not caught here.
	 */
	public static Hashtable<String, Integer> calculateWidth(ResourceBundle resourceBundle, List<Map<String, Object>> attributeList, String reportType) {
		Hashtable<String, Integer> columnWidths		 = new Hashtable<String, Integer>();
		int width 							= columnWidth/attributeList.size();
		String val						 	=	null;
		for (Map<String, Object> object : attributeList) {
			Map<String, Object> columnMap 	= object;
			String displayName			 	= null;			
			displayName					 	= resourceBundle.getString((String)columnMap.get("DISPLAYNAME"));
			displayName 					= displayName.replace("<br>", "");
			val						 		=	displayName;
			if(val == null)
				val = "-";
			val = val.toString();
			
			if(reportType.toLowerCase().indexOf("html") != -1 || reportType.toLowerCase().indexOf("pdf") != -1){
				// The second argument is 100 divided by the column count, for example 25 with four
				// columns.
				val = CommonUtil.getSplitString(val, (100/attributeList.size()));
			}
			int strLength 					= val.length();
			if(displayName.length()>strLength)
			{
				strLength					= displayName.length();
			}
			// Four units per character with a floor. "Amount" has 6 characters, giving 24, which
			// is raised to 60. A 20-character name gives 80.
			int length 						= strLength*4;			
			if(length < 40){
				length = 60;
			}
			// The table is keyed by display name, so two columns with the same translation share
			// one entry and the later one wins.
			columnWidths.put(displayName, length);
		} 
		// Columns wider than the even share get the width left over by the narrower ones
		List<String> lengthyList 			= new ArrayList<String>();
		int remTotalWidth = 0;
		for (Map<String, Object> object : attributeList) {
			Map<String, Object> columnMap 	= object;	
			String columnName			 	= resourceBundle.getString((String)columnMap.get("DISPLAYNAME"));
			columnName 						= columnName.replace("<br>", "");
			if(!columnWidths.isEmpty()){
				// Example with width 133 and estimates 60, 60, 160 and 200: the two narrow columns
				// free 73 each, 146 in total, and the two wide ones become 233 and 273.
				int w = columnWidths.get(columnName);		
				if(w > width){
					lengthyList.add(columnName);
				}
				else{
					remTotalWidth = remTotalWidth + (width-w);
				}
			}
		}
		int extraWidth = 0;
		if(lengthyList.size() > 0){
			// Integer division drops the remainder. For instance, 146 spread over 3 wide columns
			// gives 48 each and leaves 2 unused.
			extraWidth						= remTotalWidth/lengthyList.size();
		}
		if(extraWidth>0){
			for(int i=0; i<lengthyList.size(); i++){
				String columnName 			= lengthyList.get(i);
				int w 						= columnWidths.get(columnName);
				columnWidths.put(columnName, w+extraWidth);
			}
		}
		return columnWidths;
	}
	

}
