/*
 * Writes a tabular report into an .xls workbook (HSSF) or, for any other extension, a streaming
 * SXSSF workbook. exportReportTitle() must run first: it opens the output file, picks the workbook
 * type and creates the first sheet and its title block. The export methods each take the next free
 * row index and return the advanced one, which the caller threads from call to call.
 * exportReportData() starts a new sheet, repeating the title block and headings, when the row
 * index passes the format's limit. closeWorkbook() writes everything and releases the file and
 * streaming resources.
 */
package com.calvodex.erp.server.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class XlsExporter {

	OutputStream output;
	Workbook workbook;
	Sheet sheet;
	/**
	 * Suffix for overflow sheets; the first overflow sheet gets 1 appended to the base sheet name.
	 */
	int sheetCount=1;
	/**
	 * Width of the merged title rows, which span columns 0 to columnSize-1; the default 1 merges a
	 * single cell.
	 */
	int columnSize=1;
	ResourceBundle resourceBundle;
	String extension;
	Map<String,Object> inputDataMap;
	CellStyle boldStyle;
	/**
	 * Cell styles belong to one workbook, so the cached boldStyle is only reused while this
	 * matches the workbook passed in.
	 */
	Workbook boldStyleOwner;

	public XlsExporter(){
	}


	public XlsExporter(int size,ResourceBundle resourceBundle){

		this.columnSize=size;
		this.resourceBundle=resourceBundle;
	}

	public int exportReportTitle(Map<String, Object> inputDataMap,String path){


		int rowcount=0;
		this.inputDataMap=inputDataMap;

		try{

			// Any failure here is printed and 0 is returned, leaving output, workbook or sheet
			// unset.
			output = new FileOutputStream(new File(path));
			// Text after the last dot; only "xls" selects HSSF, so "xlsx" or a path with no dot
			// gets SXSSF. Sheet rollover in exportReportData checks only the exact extensions xls
			// and xlsx.
			extension=path.substring(path.lastIndexOf('.')+1);

			if(extension.equalsIgnoreCase("xls")){

				workbook = new HSSFWorkbook();
			}
			else{

				workbook = new SXSSFWorkbook();
			}
			sheet = workbook.createSheet(this.resourceBundle.getString("erp.report.common.input_element_sheet_name"));


			rowcount=createHeading();

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return rowcount;
	}

	/**
	 * Builds the title block from inputDataMap, starting at row 0 of the current sheet, and
	 * returns the next free row. Title, organization and organization group rows are always
	 * written; every other line appears only when its label key holds a non-null value, since
	 * String.valueOf turns a missing key into "null". Example: with a time period and a filter but
	 * no other optional labels, rows 0 to 4 are filled, row 5 is left blank and 6 is returned.
	 */
	public int createHeading(){

		int rowcount=0;
		String time_period_text = null;
		String task_collected_time_heading = null;
		String filter_text = null;
		String input_heading = null;
		String input_b_heading=null;
		String business_hours_heading=null;


		//merged cell for report title
		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,columnSize-1));
		Row rowheading=sheet.createRow(rowcount++);
		Cell cell=rowheading.createCell(0);
		// report_title must be present, since toString() on a missing value throws
		// NullPointerException.
		cell.setCellValue(this.inputDataMap.get("report_title").toString());
		CellUtil.setAlignment(cell, workbook,(short) 2);
        
		//merged cell for organization
		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,columnSize-1));
	 	rowheading=sheet.createRow(rowcount++);
		// Concatenation turns a missing organization value into the text "null" in the cell.
		rowheading.createCell(0).setCellValue(this.inputDataMap.get("organization_text")+""+this.inputDataMap.get("organization"));
       
		//organization group
		rowheading=sheet.createRow(rowcount++);
		rowheading.createCell(0).setCellValue(this.inputDataMap.get("organization_Displaytext")+""+this.inputDataMap.get("organization_Displayname"));
		
		time_period_text=String.valueOf(this.inputDataMap.get("time_period_text"));
		
		//merged cell for time period
		if(!time_period_text.equals("null")){
			sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,columnSize-1));
			rowheading=sheet.createRow(rowcount++);
			rowheading.createCell(0).setCellValue(time_period_text+this.inputDataMap.get("time_Period"));
		}
		
		task_collected_time_heading=String.valueOf(this.inputDataMap.get("task_collected_time_heading"));
		
		if(!task_collected_time_heading.equals("null")){
			//merged cell for task collected time
			sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,columnSize-1));
			rowheading=sheet.createRow(rowcount++);
			rowheading.createCell(0).setCellValue(task_collected_time_heading+this.inputDataMap.get("task_Collected_time_value"));
			
		}
		input_heading=String.valueOf(this.inputDataMap.get("input_heading"));

		//merged cell for input
		if(!input_heading.equals("null")){
			sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,columnSize-1));
			rowheading=sheet.createRow(rowcount++);
			rowheading.createCell(0).setCellValue(input_heading+""+this.inputDataMap.get("input"));
			
		}

		filter_text=String.valueOf(this.inputDataMap.get("filter_text"));
		
		//merged cell for filter
		if(!filter_text.equals("null")){
			sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,columnSize-1));
			rowheading=sheet.createRow(rowcount++);
			rowheading.createCell(0).setCellValue(filter_text+this.inputDataMap.get("filters"));
		}
		
		input_b_heading=String.valueOf(this.inputDataMap.get("input_b_heading"));
		
		//merged cell for input to compare
		if(!input_b_heading.equals("null")){
			sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,columnSize-1));
			rowheading=sheet.createRow(rowcount++);
			rowheading.createCell(0).setCellValue(input_b_heading+""+this.inputDataMap.get("input_b"));
		}

		business_hours_heading=String.valueOf(this.inputDataMap.get("business_hours_heading"));
		
		//merged cell for business hours
		if(!business_hours_heading.equals("null")){
			sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,columnSize-1));
			rowheading=sheet.createRow(rowcount++);
			rowheading.createCell(0).setCellValue(business_hours_heading+""+this.inputDataMap.get("business_hours"));
		}

		// Leaves one blank row between the title block and the column headings.
		rowcount++;
		
		return rowcount;
	}
	
	
	/**
	 * Writes the headings into row rowcount, styles them bold and returns rowcount + 1; errors are
	 * printed and the index is still returned.
	 */
	public int exportReportHead(List<String> heading,int rowcount){
		
		int columnsNumber=heading.size();
		
		try{
			Row rowhead = sheet.createRow(rowcount++);
			for(int i=0;i<columnsNumber;i++){
				rowhead.createCell(i).setCellValue(heading.get(i));
			}
			makeRowBold( workbook, rowhead);
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
	
		return rowcount;
	}



	/**
	 * Writes one row per inner list and returns the next free row. Each cell is stringified with
	 * null shown as "-". A cell whose text is wrapped in square brackets, as a List's toString()
	 * is, becomes a placeholder when subreportheading is non-null, and the subreport heading and
	 * rows are inserted directly beneath that row, followed by the main headings again unless it
	 * was the last data row. Exceptions are printed, not rethrown.
	 */
	public int exportReportData(List<List<Object>> datalist,int rowcount,List<String> heading,List<String> subreportheading) throws Exception{

		try{

			int count;
			int datalength=datalist.size();
			count = 0;
			
			for(List<Object> map:datalist){
				int flag=0;
				count++;
				//new sheet
				
				if((extension.equalsIgnoreCase("xls")&&rowcount>65535)||(extension.equalsIgnoreCase("xlsx")&&rowcount>1048575)){

					sheet = workbook.createSheet(this.resourceBundle.getString("erp.report.common.input_element_sheet_name")+this.sheetCount++);

					rowcount=createHeading();
					rowcount=exportReportHead(heading,rowcount);
				}
				Row row = sheet.createRow(rowcount++);
				for(int i=0;i<map.size();i++){
					
					String cellvalue = String.valueOf(map.get(i));
					if(cellvalue.equals("null"))
					{
						cellvalue="-";
					}
					// Later cells of the same row are still written after the subreport rows,
					// because they go to the held Row object.
					if(subreportheading!=null && cellvalue.startsWith("[") && cellvalue.endsWith("]")){
						row.createCell(i).setCellValue("Details In Below SubReport");
						 flag=1;
					}
					else{
						row.createCell(i).setCellValue(cellvalue);
					}
					
					if(flag==1){
						rowcount=exportSubReportHead(subreportheading,rowcount);
						try{
							// A bracketed cell that is not an ArrayList throws ClassCastException
							// here; it is printed and only the subreport heading remains.
							ArrayList <Object> list = (ArrayList<Object>)map.get(i);
							 rowcount=exportSubReportData(list,rowcount,subreportheading.size());
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						// count equals datalength on the last data row, so headings are not
						// repeated after the final subreport.
						if(count<datalength){
							rowcount=exportReportHead(heading,rowcount);
							
						}
						flag=0;
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}


		return rowcount;
	}
	
	
	
	/**
	 * Same layout as exportReportHead: one bold heading row, returning rowcount + 1.
	 */
	public int exportSubReportHead(List<String> heading,int rowcount){
		
		int columnsNumber=heading.size();
		
		try{
			Row rowhead = sheet.createRow(rowcount++);
			for(int i=0;i<columnsNumber;i++){
				rowhead.createCell(i).setCellValue(heading.get(i));
			}
			makeRowBold( workbook, rowhead);
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
	
		return rowcount;
	}
	
	/**
	 * Writes each element of datalist, which must be an ArrayList, as one row with null shown as
	 * "-", then skips one blank row. An empty list gives a single merged message row across
	 * colsize columns instead. Example: two elements starting at row 10 fill rows 10 and 11 and
	 * return 13. On an exception the index reached so far is returned without the blank row.
	 */
	public int exportSubReportData(ArrayList<Object> datalist,int rowcount,int colsize) throws Exception{
		
		try{
			
			if(datalist.size()==0){
				sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,colsize-1));
				Row row = sheet.createRow(rowcount++);
				row.createCell(0).setCellValue("No changes on the SecurityDescriptor");
			
			}
			for(int j=0;j<datalist.size();j++){
				Object data = datalist.get(j);
				
				 ArrayList list = new ArrayList();
				 list =(ArrayList)(data);
				 Row row = sheet.createRow(rowcount++);
					
				for(int i=0;i<list.size();i++){
					String cellvalue = String.valueOf(list.get(i));
					if(cellvalue.equals("null"))
					{
						cellvalue="-";
					}
						row.createCell(i).setCellValue(cellvalue);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			return rowcount;
		}
		rowcount++;
		return rowcount;
	}
	

	/**
	 * Writes a fixed eight-column traffic summary in five rows starting at rowcount, with sent
	 * figures in columns 0–3 and received figures in 4–7; the advanced row index is not returned.
	 * The first row merges each half, the next two merge column pairs, and the last two use single
	 * cells.
	 */
	public void orgTrafficExport(Map<String,Object> inputDataMap,int rowcount){



		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,3));
		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,4,7));	
		Row row = sheet.createRow(rowcount++);
		row.createCell(0).setCellValue(""+inputDataMap.get("sent"));
		row.createCell(4).setCellValue(""+inputDataMap.get("received"));

		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,1));
		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,2,3));
		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,4,5));
		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,6,7));	
		row = sheet.createRow(rowcount++);
		row.createCell(0).setCellValue(""+inputDataMap.get("totalNoOfMsgs_text"));
		row.createCell(2).setCellValue(""+inputDataMap.get("totalVolOfMsgs_text"));
		row.createCell(4).setCellValue(""+inputDataMap.get("totalNoOfMsgs_text"));
		row.createCell(6).setCellValue(""+inputDataMap.get("totalVolOfMsgs_text"));

		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,0,1));
		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,2,3));
		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,4,5));
		sheet.addMergedRegion(new CellRangeAddress(rowcount,rowcount,6,7));		
		row = sheet.createRow(rowcount++);
		row.createCell(0).setCellValue(""+inputDataMap.get("totalNoOfMsgsSent"));
		row.createCell(2).setCellValue(""+inputDataMap.get("totalVolOfMsgsSent"));
		row.createCell(4).setCellValue(""+inputDataMap.get("totalNoOfMsgsRcvd"));
		row.createCell(6).setCellValue(""+inputDataMap.get("totalVolOfMsgsRcvd"));

		row = sheet.createRow(rowcount++);
		// j advances four times per pass, so the loop runs twice and repeats the same four labels
		// over both halves.
		for(int j=0;j<8;){
			row.createCell(j++).setCellValue(""+inputDataMap.get("internal_text"));
			row.createCell(j++).setCellValue(""+inputDataMap.get("external_text"));
			row.createCell(j++).setCellValue(""+inputDataMap.get("internalMB_text"));
			row.createCell(j++).setCellValue(""+inputDataMap.get("externalMB_text"));
		}
		row = sheet.createRow(rowcount++);		
		row.createCell(0).setCellValue(""+inputDataMap.get("internal_sent_no"));
		row.createCell(1).setCellValue(""+inputDataMap.get("external_sent_no"));
		row.createCell(2).setCellValue(""+inputDataMap.get("internal_sent_vol"));
		row.createCell(3).setCellValue(""+inputDataMap.get("external_sent_vol"));
		row.createCell(4).setCellValue(""+inputDataMap.get("internal_rcvd_no"));
		row.createCell(5).setCellValue(""+inputDataMap.get("external_rcvd_no"));
		row.createCell(6).setCellValue(""+inputDataMap.get("internal_rcvd_vol"));
		row.createCell(7).setCellValue(""+inputDataMap.get("external_rcvd_vol"));




	}


	/**
	 * Writes the workbook to the stream opened in exportReportTitle. The finally block always
	 * closes the stream and, for SXSSF, disposes its temporary files; a write failure is printed
	 * and then rethrown.
	 */
	public void closeWorkbook() throws Exception
	{
		try{
			workbook.write(output);
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			output.close();
			if(workbook instanceof SXSSFWorkbook){
				((SXSSFWorkbook)workbook).dispose();
			}
		}

	}

	/**
	 * Applies a bold, grey-filled style to cells 0 up to getLastCellNum()-1 of the row. The style
	 * is created once per workbook and cached, which avoids creating a new style for every heading
	 * row. A missing cell in that range makes getCell return null; the resulting exception is
	 * printed and the remaining cells stay unstyled.
	 */
	public void makeRowBold(Workbook wb, Row row) {
		try{
			if(boldStyle==null || boldStyleOwner!=wb){
				CellStyle newStyle = wb.createCellStyle();
				Font font = wb.createFont();
				font.setBoldweight(Font.BOLDWEIGHT_BOLD);
				newStyle.setFont(font);
				newStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
				newStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
				boldStyle=newStyle;
				boldStyleOwner=wb;
			}
			CellStyle style = boldStyle;
			for(int i=0;i<row.getLastCellNum();i++){
				row.getCell(i).setCellStyle(style);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
