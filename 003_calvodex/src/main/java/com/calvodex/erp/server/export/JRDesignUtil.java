/*
 * Builds JasperReports design elements for a tabular export: the factory methods make fonts,
 * static header texts and text fields with optional alignment and colors. fillBand lays out one
 * header cell and one detail cell per attribute in equal-width columns across the design's column
 * width, and calculateWidth estimates per-column widths from display-name length. The static
 * fields are shared state: fillBand resets them on each call and advances x as it places columns,
 * and it is synchronized so two calls do not interleave on x. calculateWidth reads columnWidth, so
 * its result depends on the last fillBand run, or on 535 before any run. Display names come from
 * the resource bundle, keyed by each attribute map's "DISPLAYNAME" entry, with "<br>" removed;
 * they serve as field names, element keys and $F{} expressions.
 */
package com.calvodex.erp.server.export;

import com.calvodex.erp.server.util.CommonUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

public class JRDesignUtil {

	/**
	 * Each fillBand call sets this from jasperDesign.getColumnWidth(), and calculateWidth divides
	 * it by the column count, so calculateWidth sees 535 until fillBand has run.
	 */
	public static int columnWidth = 535 ;
	/**
	 * Left edge of the next column in fillBand; it is reset to 0 on each call and grows by the
	 * column width after each column.
	 */
	public static int x = 0 ;
	public static int columnFontSize = 10 ;
	public static int normalFontSize = 9 ;
	/**
	 * PDF output is fixed to Helvetica with Cp1252 encoding and is not embedded, whatever fontName
	 * is passed.
	 */
	public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean isBold, boolean isDefault){
		JRDesignReportFont font = new JRDesignReportFont();
		font.setName(name);
		font.setDefault(isDefault);
		font.setFontName(fontName);
		font.setFontSize(size);
		font.setBold(isBold);
		font.setPdfFontName("Helvetica");
		font.setPdfEncoding("Cp1252");
		font.setPdfEmbedded(false);
		return font;
	}

	/**
	 * A negative hAlign or vAlign, or a null font or color, leaves that property at the element
	 * default, so callers can pass -1 or null to skip it.
	 */
	public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font , Color backColor , Color foreColor ,byte hAlign , byte vAlign) {
		JRDesignStaticText stxt = new JRDesignStaticText();
		stxt.setX(x);
		stxt.setY(y);
		stxt.setWidth(width);
		stxt.setHeight(height);

		stxt.setMode((byte) 1);
		stxt.setPositionType((byte) 2);
		if(font != null)
			stxt.setFont(font);
		if( hAlign >= 0)
			stxt.setHorizontalAlignment(hAlign);
		if( vAlign >= 0 )
			stxt.setVerticalAlignment(vAlign);
		if( backColor != null )
			stxt.setBackcolor(backColor);
		if( foreColor != null )
			stxt.setForecolor(foreColor);
		return stxt;
	}

	/**
	 * Same as the ten-argument overload with isStrech set to true.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font , Color backColor , Color foreColor ,byte hAlign , byte vAlign){
		return getJRDesignTextField(x ,y ,width ,height ,font ,backColor ,foreColor ,hAlign ,vAlign,true);
	}
	/**
	 * Fields print blank for null values and always stretch with overflow; isStrech only decides
	 * whether the stretch type is also set.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font , Color backColor , Color foreColor ,byte hAlign , byte vAlign,boolean isStrech){

		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setX(x);
		textField.setY(y);
		textField.setWidth(width);
		textField.setHeight(height);
		
		textField.setMode((byte) 1);
		textField.setStretchWithOverflow(true);
		if(isStrech)
			textField.setStretchType((byte) 1);
		textField.setPositionType((byte) 2);
		if(font != null)
			textField.setFont(font);
		if( hAlign >= 0)
			textField.setHorizontalAlignment(hAlign);
		if( vAlign >= 0 )
			textField.setVerticalAlignment(vAlign);	
		if( backColor != null )
			textField.setBackcolor(backColor);
		if( foreColor != null )
			textField.setForecolor(foreColor);
		return textField;
	}

	/**
	 * With n attributes each column is columnWidth / n wide: for 535 and 4 columns that is 133,
	 * placed at x = 0, 133, 266 and 399, and the 3-unit remainder stays unused. An empty list
	 * divides by zero, which the catch wraps. A second call on the same design adds fields with
	 * the same names, which addField rejects.
	 */
	public static synchronized void fillBand(ResourceBundle resourceBundle,Hashtable<String, Integer> columnWidths , JasperDesign jasperDesign, JRDesignBand columnHeaderBand ,JRDesignBand detailBand, List<Map<String, Object>> attributeList,String reportType){
		columnWidth = jasperDesign.getColumnWidth() ;
		x = 0 ;
		columnFontSize = 10 ;
		normalFontSize = 9 ;
		try{
			// These heights match the 45 and 30 heights of the elements created below.
			columnHeaderBand.setHeight(45) ;
			detailBand.setHeight(30) ;
			int width =  columnWidth/attributeList.size();
			JRDesignReportFont columnFont = getJRDesignReportFont("Arial_Column", "Verdana", columnFontSize, true, false); // Font for columns in Header band
			JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", "Verdana", normalFontSize, false, false);
			Map<String, Object> columnMap;
			String displayName = null ;
			for(int i = 0 ; i < attributeList.size() ; i++)
			{
				columnMap = attributeList.get(i);
				// getString throws MissingResourceException when the key is absent, and the catch
				// wraps that too.
				displayName = resourceBundle.getString((String)columnMap.get("DISPLAYNAME"));	
				displayName =displayName.replace("<br>", "");
				JRDesignField field= new JRDesignField();
				field.setName(displayName.toString());
				field.setValueClass(String.class);
				// A repeated display name makes addField throw. The catch below prints it and
				// throws it on, so no design with only the earlier columns is filled.
				jasperDesign.addField(field);
				// The white background passed here is overridden below by the light fill and black
				// foreground.
				JRDesignStaticText txt = getJRDesignStaticText(x ,0 ,width ,45 ,columnFont , new Color(255,255,255) ,new Color(0,0,0) ,(byte) 2 ,(byte) 2);
				txt.setMode((byte) 1); 
				txt.setStretchType((byte) 1);	
				txt.setPositionType((byte) 2);
				txt.setKey(displayName);
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				
				// A single box is shared by the header cell and the detail cell of the same
				// column, so both get the same four borders.
				JRBaseBox box = new JRBaseBox() ;
				box.setTopBorder((byte) 5) ;
				box.setTopBorderColor(new Color(155,166,109)) ;
				box.setBottomBorder((byte) 5) ;
				box.setBottomBorderColor(new Color(155,166,109)) ;
				box.setLeftBorder((byte) 5) ;
				box.setLeftBorderColor(new Color(155,166,109)) ;
				box.setRightBorder((byte) 5) ;
				box.setRightBorderColor(new Color(155,166,109)) ;
				box.setLeftPadding(1);
				txt.setBox(box);
				
				txt.setBackcolor(new Color(239,239,231));
				txt.setForecolor(Color.BLACK);
				txt.setText(displayName);

				// for excel and csv reports the header band is printed only on the first page
				if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){
					JRDesignExpression express = new JRDesignExpression() ;
					express.setValueClass(Boolean.class) ;
					// Evaluates to true only on page 1, so the header prints once in the exported
					// sheet. It is set on the band, so it is the same for all columns and is only
					// set again on each pass.
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE") ;
					columnHeaderBand.setPrintWhenExpression(express) ;
				}

				columnHeaderBand.addElement(txt);

				// detail band elements
				JRDesignTextField txtField = getJRDesignTextField(x,0 ,width ,30 ,normalFont,new Color(255,255,255) ,new Color(0,0,0) ,(byte) 1 ,(byte) 2);
				JRDesignExpression exp = new JRDesignExpression() ;
				exp.setValueClass(String.class) ;
				exp.setText("$F{"+displayName +"}") ;

				txtField.setBox(box) ;
				
				txtField.setExpression(exp);
				// Keeps each detail row whole on one page; the same value is set again on every
				// pass.
				detailBand.setSplitAllowed(false);
				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true);
				detailBand.addElement(txtField);
				// Moving x here puts the next column directly after this one.
				x+= width ;
			} 
		}catch(Exception e) {
			e.printStackTrace() ;
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each column first gets four units per character of its display name, and any result under 40
	 * is raised to 60. Columns wider than the even share columnWidth / n then split the summed
	 * spare width of the narrower columns equally.
	 */
	public static Hashtable<String, Integer> calculateWidth(ResourceBundle resourceBundle,List<Map<String, Object>> attributeList,List<List<Object>> results ,String reportType){
		Hashtable<String, Integer> columnWidths = new Hashtable<String, Integer>(); // holds the <columnName, width> mapping

		int width = columnWidth / attributeList.size() ;
		Map<String, Object> columnMap;

		String displayName = null ;
		for(int i = 0 ; i < attributeList.size() ; i++){
			columnMap = attributeList.get(i) ;
			displayName = resourceBundle.getString((String)columnMap.get("DISPLAYNAME")) ;
			displayName =displayName.replace("<br>", "");
			String val = displayName ;
			if(val == null){
				val = "-" ;
			}
			String str = val.toString() ; 
			if(reportType.toLowerCase().indexOf("html") != -1 || reportType.toLowerCase().indexOf("pdf") != -1){
				// For html and pdf the name goes through CommonUtil.getSplitString with 100 / n,
				// and the longer of the result and the original name is used below.
				str = CommonUtil.getSplitString(str,100/attributeList.size());
			}
			int strLength = str.length(); 
			if(displayName.length() > strLength)strLength = displayName.length();
			// Example: a 9-character name gives 36, which is below 40, so the column gets 60.
			int length = strLength * 4;
			if(length < 40){
				length = 60 ;
			}
			columnWidths.put(displayName, length) ;
		}
		// below code modifies the column widths if the columns width is > default width.. so width is readjusted.
		List<String> lengthyList = new ArrayList<String>();
		int remTotalWidth = 0;
		for(int i = 0 ; i < attributeList.size() ; i++){
			columnMap = attributeList.get(i) ;
			String columnName = resourceBundle.getString((String)columnMap.get("DISPLAYNAME")) ;
			columnName =columnName.replace("<br>", "");
			if(!columnWidths.isEmpty()){
				// The lookup uses the same derived name as the first loop, so duplicate display
				// names share one entry.
				int w =columnWidths.get(columnName);
				if(w > width){
					lengthyList.add(columnName) ;
				}else{
					remTotalWidth += (width - w) ;
				}
			}
		}
		int extraWidth = 0 ;
		if(lengthyList.size() > 0){	
			// Example: 535 over 3 columns gives a share of 178; estimates 60, 60 and 200 leave 118
			// + 118 = 236 spare, which all goes to the 200 column, making it 436. Integer division
			// drops any remainder.
			extraWidth = remTotalWidth/lengthyList.size() ; 
		}
		// Widths only grow here, so the total can pass columnWidth; in the example above it is 556
		// against 535.
		if(extraWidth > 0){
			for(int i = 0 ; i < lengthyList.size() ; i++){
				String columnName = lengthyList.get(i) ;
				int w = columnWidths.get(columnName); 
				columnWidths.put(columnName, (w+extraWidth)) ;
			}
		}
		return columnWidths;
	}
}
