/*
 * Writes exported report rows into a PDF table, with a logo and a block of report details at the
 * top and a centred page number at the foot of each page. The constructor picks a font from the
 * default locale and builds shared fonts and reusable cell templates. initWriter opens the file
 * and writes the top block. addRow builds the table header on the first row of each file and then
 * adds one cell per mapped column. closeWriter writes any rows still held and closes the document,
 * writer and stream. When a file reaches its split count, addRow closes it and calls initWriter
 * again.
 */
package com.calvodex.erp.server.export;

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

import java.awt.Color;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PdfExporter extends ExporterInterface{
	
	Document document=null;
	PdfWriter writer=null;	
	FileOutputStream fos=null;
	
	PdfPTable dataTable = null;//Data Table
	PdfPCell headerCell=null;
	PdfPCell dataCell=null;
	
	/**
	 * Static, so every construction replaces the font for all instances.
	 */
	static BaseFont baseFont=null;
	
	static Font reportNameFont=null;
	static Font pageNumberFont=null;
	static Font headerFont=null;

	static Font tableHeaderFont=null;	
	static Color headerBackgroundColor=null;
	
	static Font tableTextFont=null;
	static Color borderColor=null;
	
	public int pdf_font_size = 10;	
	public int pdf_split_file_at = -1;
	/**
	 * Flushing is keyed to totalRowCounter, so with 1000 it happens at rows 1000, 2000 and so on
	 * across split files.
	 */
	public int pdf_flush_rows_at = 1000;//the data table is added to the document every this many rows
	public String pdf_paper_size = "auto";
	
	public  PdfExporter(JSONObject exportObject, Map<String,String> inputValues){
		try{
			this.exportObject = exportObject;
			this.inputValues = inputValues;
			
			// Japanese and Chinese use the named CJK fonts with their matching encodings. Every
			// other language, Arabic included, uses the local arial.ttf with Identity-H.
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
		
		String pdfEncoding = BaseFont.IDENTITY_H;
		String pdfFont = getLocalFontPath("arial.ttf");
		if ("ja".equals(lang)) {
			pdfFont = "KozMinPro-Regular";
			pdfEncoding = "UniJIS-UCS2-H"; 

		} else if ("zh".equals(lang)) {
			pdfFont="STSong-Light";
			pdfEncoding =  "UniGB-UCS2-H";
		}
		else if ("ar".equals(lang)) {
			pdfFont = getLocalFontPath("arial.ttf"); 
			pdfEncoding =  BaseFont.IDENTITY_H;
		}
		// If this throws, the catch below prints the error and fails construction.
		baseFont = BaseFont.createFont(pdfFont,pdfEncoding, true);
			
			// Sizes come from pdf_font_size when the constructor runs, so a later change to that
			// field does not alter these fonts. The default 10 gives 11 here and 10 for table
			// text.
			reportNameFont = new Font(baseFont, pdf_font_size+1, Font.NORMAL, Color.BLACK);
			pageNumberFont = new Font(baseFont, pdf_font_size+1, Font.NORMAL, Color.BLACK);
			headerFont = new Font(baseFont, pdf_font_size+1, Font.NORMAL, Color.BLACK);
			tableHeaderFont = new Font(baseFont, pdf_font_size, Font.NORMAL, Color.BLACK);
			borderColor = new Color(155,166,109);
			headerBackgroundColor = new Color(239,239, 231);
			tableTextFont = new Font(baseFont, pdf_font_size, Font.NORMAL, Color.BLACK);
			// One data cell and one header cell are reused as templates; each add first sets a
			// fresh phrase on them.
			dataCell = new PdfPCell();
			dataCell.setBorderColor(borderColor);
			dataCell.setPadding(4);
			dataCell.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
			
			headerCell = new PdfPCell();					
			headerCell.setBorderColor(borderColor);
			headerCell.setPadding(17);
			headerCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			headerCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			headerCell.setBackgroundColor(headerBackgroundColor);
			headerCell.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
			
		}
		catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A border of 0 leaves the header details without lines. An align of -1 keeps the cell's
	 * default alignment, which is how value cells are added.
	 */
	private PdfPCell initCell(String data,int align){
		PdfPCell cell = new PdfPCell();	
		cell.setBorder(0);
		cell.setPadding(5);
		if(align>-1){
			cell.setHorizontalAlignment(align);
		}
		cell.setPhrase(new Phrase(data, headerFont));
		return cell;
	}
	
	@Override
	public void initWriter() throws Exception{
		super.initWriter();
		
		String saveFolder = exportObject.getString("saveFolder");
		String saveFile = exportObject.getString("saveFileFinal");
		
		// The page size is chosen before the document opens and stays fixed for the whole file.
		document = new Document(getPageSize());
		
		// The path joins folder, file name and export type with no separator added, e.g. "out/" +
		// "sales" + "." + "pdf" gives "out/sales.pdf". Only the name without the folder goes into
		// exportedFiles.
		fos = new FileOutputStream(saveFolder+saveFile+ "." + exportObject.getString("exportType"));
		exportedFiles.put(saveFile + "." + exportObject.getString("exportType"));
	    exportObject.put("exportedFiles", exportedFiles);
		writer = PdfWriter.getInstance(document, fos);
		
		// The page event is registered before open() so the first page also gets a number.
		PdfFooter event = new PdfFooter(exportObject);
		writer.setPageEvent(event);
				
		document.open();
		
		Paragraph p = new Paragraph("\n");
		document.add(p);
		
		PdfPTable docHeaderTable = new PdfPTable(2);
		docHeaderTable.setSplitRows(false);
		docHeaderTable.setWidthPercentage(100);
		docHeaderTable.setWidths(new float[] { 1,4 });
		docHeaderTable.setSpacingAfter(30);
		docHeaderTable.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);

		// The title spans both columns. Each later pair is a right-aligned label in the narrow
		// column and its value in the wide one, at widths 1:4.
		PdfPCell cell = initCell(exportObject.getString("report_title"),PdfPCell.ALIGN_CENTER);	
		cell.setColspan(2);
		docHeaderTable.addCell(cell);

		docHeaderTable.addCell(initCell(exportObject.getString("organization_text"), PdfPCell.ALIGN_RIGHT));
		docHeaderTable.addCell(initCell(exportObject.getString("organization"), -1));

		if(exportObject.has("time_period_text")){
			docHeaderTable.addCell(initCell(exportObject.getString("time_period_text"), PdfPCell.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.getString("time_Period"), -1));
		}
		if(exportObject.has("task_collected_time_heading")){
			docHeaderTable.addCell(initCell(exportObject.getString("task_collected_time_heading"), PdfPCell.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.getString("task_Collected_time_value"), -1));
		}
		// optString gives "" for a missing key, so the filter row appears only when a non-empty
		// filter value exists.
		String filterValue = exportObject.optString("filterValue");
		if (filterValue!=null  && !filterValue.equals("")) {
			docHeaderTable.addCell(initCell(exportObject.getString("filter_text"), PdfPCell.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.getString("filterValue"), -1));
		}
		if(exportObject.has("input_heading")){
			docHeaderTable.addCell(initCell(exportObject.getString("input_heading"), PdfPCell.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.getString("input"), -1));
		}

		if(exportObject.has("input_b_heading")){
			docHeaderTable.addCell(initCell(exportObject.getString("input_b_heading"), PdfPCell.ALIGN_RIGHT));
			docHeaderTable.addCell(initCell(exportObject.getString("input_b"), -1));
		}
		
		PdfPTable imgTable = new PdfPTable(1);
		imgTable.setWidthPercentage(20);		
		imgTable.setHorizontalAlignment(Element.ALIGN_LEFT);
		imgTable.setComplete(false);
		imgTable.setSpacingAfter(15);
		
		Image image = Image.getInstance(exportObject.getString("logoImagePath"));
		
		cell = new PdfPCell();		
		cell.setBorder(0);
		cell.addElement(image);		
		imgTable.addCell(cell);	

		// The logo table goes in before the header table, so the logo sits above the details.
		document.add(imgTable);
		document.add(docHeaderTable);
	}
	
	@Override
	public int addRow(String line)throws Exception{

			// Before the split, the rows still held are written and a "continued" note ends the
			// file. initWriter then opens the next file, and the header row is rebuilt on the next
			// call.
			if(fileRowCounter==pdf_split_file_at){				
				if(dataTable.size() !=0)
					document.add(dataTable);
				dataTable.setComplete(true);
				Paragraph p = new Paragraph(exportObject.getString("Text_Continued"), pageNumberFont);
				p.setSpacingBefore(10);
				p.setAlignment(Element.ALIGN_CENTER);
				document.add(p);
				document.close();
				
				initWriter();
				firstRowInFile = true;
				fileRowCounter = 0;
			}
		
			if(firstRowInFile){
				initHeaderRow();
				firstRowInFile = false;
			}
		
			String[] lineVariables = parseLine(line,inputValues);
			totalRowCounter++; 
			fileRowCounter++;
			
			// A mapped value whose transform returns null adds no cell. The table fills rows by
			// cell count, so each row needs colCount cells to stay aligned.
			for(int j=0;j<lineVariables.length;j++){
				if(columnIndexMapping[j] != null){
					String value = lineVariables[columnIndexMapping[j]];
					value =transformData(value, columnIndexMapping[j]);
					if(value!=null){
						dataCell.setPhrase(new Phrase(value, tableTextFont));
						dataTable.addCell(dataCell);
					}
				}
			}
			
			// With an incomplete table, adding it writes the finished rows so they do not stay in
			// memory until close.
			if(totalRowCounter%pdf_flush_rows_at==0){
				document.add(dataTable);
			}
			    
			return totalRowCounter;
			
	}
	
	@Override
	public void closeWriter() throws Exception{
		// Marking the table complete lets its last rows be laid out in full.
		if(dataTable !=null){
			if(dataTable.size() !=0)
				document.add(dataTable);
			dataTable.setComplete(true);
		}
		if(totalRowCounter==0){
			Paragraph p = new Paragraph(exportObject.getString("Text_No_Data_Available"));
			p.setAlignment(Element.ALIGN_CENTER);
			document.add(p);
		}
		// Closing runs in the order document, writer, stream.
		document.close();
		writer.close();
		fos.close();
		exportObject.put("exportedFiles", exportedFiles);
	}
	
	@Override
	public void unInitWriter(){
		// Each close has its own try, so a failure in one still lets the others run.
		try{
			if(document!=null)
				document.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(fos!=null)
				fos.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(writer!=null)
				writer.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	class PdfFooter extends PdfPageEventHelper{

		JSONObject exportObject = null;
				
		PdfFooter(JSONObject obj){		
			exportObject = obj;	
		}
		
		public void onEndPage(PdfWriter writer, Document document) {			
			try{				
				PdfContentByte cb = writer.getDirectContent();				
				// The number is centred at half of document.right(), 10 units below the bottom
				// margin.
				Phrase page = new Phrase(""+(++pageNumber), pageNumberFont);				
				ColumnText.showTextAligned(cb,Element.ALIGN_CENTER, page, document.right()/2, document.bottom()-10, 0);					
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * For "auto", the page grows with the column count: more than 15 gives A1, 9 to 15 gives A2
	 * (12 columns gives A2), and 8 or fewer gives A3. Any other value is passed to PageSize as a
	 * name.
	 */
	private Rectangle getPageSize() throws Exception{
		String pageSizeStr = pdf_paper_size;
		if(pageSizeStr.equals("auto")){
			
			if(colCount>15)
				return PageSize.getRectangle("A1");
			else if(colCount>8)
				return PageSize.getRectangle("A2");
			return PageSize.getRectangle("A3");
		}
		else{
			return PageSize.getRectangle(pageSizeStr);
		}
	}
	
	@Override
	void initHeaderRow() throws Exception{
		super.initHeaderRow();
		
		dataTable = new PdfPTable(colCount);
		dataTable.setWidthPercentage(100);		
		dataTable.setComplete(false);
		// One header row repeats at the top of every page the table spans.
		dataTable.setHeaderRows(1);				
				
		for(int j=0;j<colHeaders.length;j++){		
			headerCell.setPhrase(new Phrase(colHeaders[j], tableHeaderFont));
			dataTable.addCell(headerCell);
		}
	}
}
