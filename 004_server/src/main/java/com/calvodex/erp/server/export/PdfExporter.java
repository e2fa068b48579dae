/*
 * Writes export rows into a PDF table. The constructor picks a font for the user's language and
 * prepares shared fonts and template cells. initWriter opens the document and adds a logo and a
 * table of report details. addRow builds the column header row on a file's first row, adds one
 * cell per mapped column, periodically pushes gathered rows into the document, and can start a new
 * file after a set row count. closeWriter adds the remaining rows and closes the output, while an
 * inner page event numbers each page at its foot.
 */
package com.calvodex.erp.server.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.erp.server.util.CommonUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PdfExporter extends ExporterInterface {
		
	Document document = null;
	PdfWriter writer = null;
	FileOutputStream fos = null;

	PdfPTable dataTable = null;
	PdfPCell headerCell = null;
	PdfPCell dataCell = null;
	
	/**
	 * These fonts and colours are static, so each new exporter replaces them for all instances.
	 */
	static BaseFont baseFont = null;
	static Font reportNameFont = null;
	static Font pageNumberFont = null;
	static Font headerFont = null;
	static Font tableHeaderFont = null;
	static Color headerBackgroundColor = null;
	static Font tableTextFont = null;
	static Color borderColor = null;
	
	/**
	 * Field initializers run before the constructor body, so the fonts are built with size 10;
	 * changing pdf_font_size afterwards does not resize them.
	 */
	public int pdf_font_size = 10;
	/**
	 * At -1 the split check in addRow never matches, because fileRowCounter starts at 0 and only
	 * grows, so all rows go to one file.
	 */
	public int pdf_split_file_at = -1;
	public int pdf_flush_rows_at = 1000;
	public String pdf_paper_size = "auto";

	public PdfExporter(JSONObject exportObject, Map<String, String> inputValues){
		
		try{
			this.exportObject = exportObject;
			this.inputValues = inputValues;

			Locale locale= Locale.getDefault();
			String lang= locale.getLanguage();
			// The language comes from the LOCALEDETAILS row matching the USER_LOCALE parameter;
			// the JVM default language is kept only when no such row exists.
			long localeId = Long.parseLong(CommonUtil.getSymParameter("USER_LOCALE").toString());
			DataObject dataObject = CommonUtil.getPersistence().get("LOCALEDETAILS", new Criteria(Column.getColumn("LOCALEDETAILS", "LOCALE_ID"), localeId, QueryConstants.EQUAL));
			
			if(dataObject.isEmpty() == false){
				Row row = dataObject.getFirstRow("LOCALEDETAILS");
				lang = (row.get("LOCALE_LANGUAGE").toString());
			}
			
			String pdfEncoding = "Identity-H";
			// Font choice runs in order: Arial from the Windows font folder, then ArialUni.ttf
			// from the server's lib folder if that file exists, then a language-specific override
			// for Japanese, Chinese or Arabic.
			String pdfFont = getLocalFontPath("arial.ttf");

			File file = new File(System.getProperty("server.home")+File.separator+"lib"+File.separator+"ArialUni.ttf");
			if(file.exists())
			{
				pdfFont  = file.getAbsolutePath();
				pdfEncoding = "Identity-H"; 
			}
			
			
			
			// Japanese and Chinese use named CJK fonts with matching Unicode encodings instead of
			// a font file.
			if("ja".equals(lang))
			{
				 pdfFont = "KozMinPro-Regular";
				 pdfEncoding = "UniJIS-UCS2-H";
			}
			
			else if("zh".equals(lang))
			{
				 pdfFont = "STSong-Light";
				 pdfEncoding = "UniGB-UCS2-H";
			}
			else if("ar".equals(lang))
			{
				pdfFont = getLocalFontPath("arial.ttf");
				pdfEncoding = "Identity-H";
			}
		
			// The final true embeds the font in the PDF.
			baseFont = BaseFont.createFont(pdfFont,pdfEncoding,true);
			reportNameFont = new Font(baseFont, pdf_font_size + 1, Font.NORMAL, Color.BLACK);
			pageNumberFont = new Font(baseFont, pdf_font_size + 1, Font.NORMAL, Color.BLACK);
			headerFont = new Font(baseFont, pdf_font_size + 1, Font.NORMAL, Color.BLACK);

			tableHeaderFont = new Font(baseFont, pdf_font_size, Font.NORMAL, Color.BLACK);
			
			borderColor = new Color(155, 166, 109);
			headerBackgroundColor = new Color(239, 239, 231);

			tableTextFont = new Font(baseFont, pdf_font_size, Font.NORMAL, Color.BLACK);
			// dataCell and headerCell act as templates: addRow and initHeaderRow set a new phrase
			// on the same cell before each addCell call.
			dataCell = new PdfPCell();
			dataCell.setBorderColor(borderColor);
			dataCell.setPadding(4);
			dataCell.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
			
			headerCell = new PdfPCell();
			headerCell.setBorderColor(borderColor);
			headerCell.setPadding(17);
			headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			headerCell.setBackgroundColor(headerBackgroundColor);
			headerCell.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
			


		}catch(Exception e){
			// A failure is printed and fails construction, as this exporter's cells stay null.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds a borderless cell in the header font; an align of -1 keeps the default alignment.
	 */
	private PdfPCell initCell(String data, int align) {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(0);
		cell.setPadding(5);
		if(align > -1){
			cell.setHorizontalAlignment(align); 
		}
		cell.setPhrase(new Phrase(data, headerFont));
		return cell;
	}

	
	@Override
	public void initWriter() throws Exception{
		
		super.initWriter();

		String saveFolder = exportObject.optString("saveFolder", null);
		String saveFile = exportObject.optString("saveFileFinal", null);
		
		// getPageSize reads colCount, so super.initWriter has to run first.
		document = new Document(getPageSize());
		
		fos = new FileOutputStream(saveFolder + saveFile + "." + exportObject.optString("exportType", null));
		exportedFiles.put(saveFile + "." + exportObject.optString("exportType", null));
		// exportedFiles is stored here and again in closeWriter.
		exportObject.put("exportedFiles", exportedFiles);
		writer = PdfWriter.getInstance(document, fos);
		PdfFooter event = new PdfFooter(exportObject);
	    // The footer event is attached before the document is opened.
	    writer.setPageEvent(event);
		
		document.open();

		// A blank paragraph leaves space above the logo.
		Paragraph p = new Paragraph("\n");
		document.add(p);

		PdfPTable docHeaderTable = new PdfPTable(2);
		docHeaderTable.setSplitRows(false);
		docHeaderTable.setWidthPercentage(100);
		// The label column takes one fifth of the width and the value column four fifths; the
		// title cell spans both.
		docHeaderTable.setWidths(new float[] { 1, 4 });
		docHeaderTable.setSpacingAfter(30f);
		docHeaderTable.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
		
		PdfPCell cell = initCell(exportObject.optString("report_title", null), Element.ALIGN_CENTER);
		cell.setColspan(2);
		docHeaderTable.addCell(cell);
	
		docHeaderTable.addCell(initCell(exportObject.optString("organization_text", null), Element.ALIGN_RIGHT));
		docHeaderTable.addCell(initCell(exportObject.optString("organization", null), -1));
		
		cell = initCell(exportObject.optString("organization_Displaytext", null), Element.ALIGN_RIGHT);
		docHeaderTable.addCell(cell);
		docHeaderTable.addCell(initCell(exportObject.optString("organization_Displayname", null), -1));
		
		// Each optional detail row appears only when its heading key exists; the filter row
		// instead needs a non-empty filterValue.
		if(exportObject.has("time_period_text")){
			docHeaderTable.addCell(initCell(exportObject.optString("time_period_text", null), Element.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.optString("time_Period", null), -1));
		}

		if(exportObject.has("task_collected_time_heading")){
			docHeaderTable.addCell(initCell(exportObject.optString("task_collected_time_heading", null), Element.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.optString("task_Collected_time_value", null), -1));
		}
	
		String filterValue = exportObject.optString("filterValue", null);
		if(filterValue != null && !filterValue.equals("")){
			docHeaderTable.addCell(initCell(exportObject.optString("filter_text", null), Element.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.optString("filterValue", null), -1));
		}
		
		if(exportObject.has("input_heading")){
			docHeaderTable.addCell(initCell(exportObject.optString("input_heading", null), Element.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.optString("input", null), -1));
		}
		if(exportObject.has("input_b_heading")){
			docHeaderTable.addCell(initCell(exportObject.optString("input_b_heading", null), Element.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.optString("input_b", null), -1));

		}
		if(exportObject.has("input_c_heading")){
			docHeaderTable.addCell(initCell(exportObject.optString("input_c_heading", null), Element.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.optString("input_c", null), -1));
		}
		if(exportObject.has("business_hours_heading")){
			docHeaderTable.addCell(initCell(exportObject.optString("business_hours_heading", null), Element.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.optString("business_hours", null), -1));
		}


	    PdfPTable imgTable = new PdfPTable(1);
	    imgTable.setWidthPercentage(20);
	    imgTable.setHorizontalAlignment(Element.ALIGN_LEFT);
		imgTable.setComplete(false);
		imgTable.setSpacingAfter(15f);
		// The logo is loaded from the path in the settings; a failure here throws out of
		// initWriter.
		Image image = Image.getInstance(exportObject.optString("logoImagePath", null));
		cell = new PdfPCell();
		cell.setBorder(0);
		cell.addElement(image);
		imgTable.addCell(cell);

		// The logo is added before the details table, so it sits above it.
		document.add(imgTable);

		document.add(docHeaderTable);

	}
	
	@Override
	public int addRow(String line) throws Exception{
		
		// When the current file reaches pdf_split_file_at rows, the gathered rows and a
		// continuation note are written and the document is closed. initWriter then opens the next
		// file, and resetting firstRowInFile makes the steps below build a fresh table with its
		// header row.
		if(fileRowCounter == pdf_split_file_at){
			
			if(dataTable.size() != 0){
				document.add(dataTable);
			}
			dataTable.setComplete(true);
			Paragraph p = new Paragraph(exportObject.optString("Text_Continued", null), pageNumberFont);
			p.setSpacingBefore(10f);
			p.setAlignment(Element.ALIGN_CENTER);
			document.add(p);
			
			document.close();
			
			initWriter();
			firstRowInFile = true;
			fileRowCounter = 0;

		}
		
		if(firstRowInFile)
		{
			initHeaderRow();
			firstRowInFile = false;
		}

		String[] lineVariables = parseLine(line, inputValues);

		totalRowCounter++;
		fileRowCounter++;
		
		// Fields beyond colCount are ignored, as in the CSV exporter.
		int length = lineVariables.length;
		if(colCount < lineVariables.length){
			length = colCount;
		}
		
		for(int j = 0; j < length; j++)
		{ 
			if(columnIndexMapping[j] != null) {
				String value = lineVariables[columnIndexMapping[j]];
				value = transformData(value, columnIndexMapping[j]);
				if(value != null) {
					dataCell.setPhrase(new Phrase(value, tableTextFont));
					dataTable.addCell(dataCell);
				}
			}
		}
		
		// Counted on totalRowCounter: with the default of 1000, rows are pushed at rows 1000, 2000
		// and so on. The table stays incomplete, so later rows keep filling it.
		if((totalRowCounter % pdf_flush_rows_at) == 0)
		{
			document.add(dataTable);
		}
	
		return totalRowCounter;
	}
	
	@Override
	public void closeWriter() throws Exception{
		
		// dataTable is still null when no row was ever added, since it is created on the first
		// row.
		if(dataTable != null){
			if(dataTable.size() != 0){
				document.add(dataTable);
			}
			dataTable.setComplete(true);
		}
		
		// With no rows at all, a no-data message takes the table's place.
		if(totalRowCounter == 0){
			Paragraph p = new Paragraph(exportObject.optString("Text_No_Data_Available", null));
			p.setAlignment(Element.ALIGN_CENTER);
			document.add(p);
		}

		// Closed in order: document, then writer, then stream.
		document.close();
		writer.close();
		fos.close();
		exportObject.put("exportedFiles", exportedFiles);
	}

	@Override
	public void unInitWriter(){
		try{
			// Each close has its own try, so one failure does not skip the others; exceptions are
			// printed, not thrown.
			if(document != null){
				document.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		try{
			if(fos != null){
				fos.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		try{
			if(writer != null){
				writer.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private Rectangle getPageSize() throws Exception{
		
		String pageSizeStr = pdf_paper_size;
		// In auto mode, e.g. 20 columns give A1, 10 give A2, and 8 or fewer give A3; any other
		// value is looked up as a page size name.
		if(pageSizeStr.equals("auto")){
			if(colCount > 15) return PageSize.getRectangle("A1");
			if(colCount > 8) return PageSize.getRectangle("A2");
			return PageSize.getRectangle("A3");
		}
		else{
			return PageSize.getRectangle(pageSizeStr);
		}
	}
	
	@Override
	void initHeaderRow() throws Exception {
		super.initHeaderRow();
		
		dataTable = new PdfPTable(colCount);
		dataTable.setWidthPercentage(100);
		dataTable.setComplete(false);
		// The first row, filled with headers below, repeats at the top of each page.
		dataTable.setHeaderRows(1); 
		for(int j = 0; j < colHeaders.length; j++) {
			headerCell.setPhrase(new Phrase(colHeaders[j], tableHeaderFont));
			dataTable.addCell(headerCell);
		}
	}

	// Writes the page number centered below the page content
	class PdfFooter extends PdfPageEventHelper {
		
		/**
		 * Kept on the event, though onEndPage uses only the exporter's page counter and font.
		 */
		JSONObject exportObject = null;
		
		PdfFooter(JSONObject obj){
			exportObject = obj;
		}
		/**
		 * pageNumber is the exporter's field and initWriter does not reset it, so numbering
		 * continues across split files.
		 */
		public void onEndPage(PdfWriter writer, Document document) {
			try{
				PdfContentByte cb = writer.getDirectContent();
				Phrase page = new Phrase((""+(++pageNumber)) ,pageNumberFont);
				// x is half the right edge and y is 10 points below the bottom margin.
				ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, page, (document.right())/2, document.bottom() - 10, 0);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	

}
