/*
 * Reads a report schedule's stored inputs from ReportSchedulerInput and zips a schedule's stored
 * files for download. Each reader queries rows by SCHEDULE_ID and one PARAM_TYPE (INPUT_ELEMENT,
 * FILTER or INPUTPERIOD), narrows them by REPORT_ID unless reportId is -1, and turns the
 * PARAM_NAME and PARAM_VALUE pairs into maps. downloadNow resets the static filesInStoragePath
 * list, then zipDirectory fills it by walking the directory tree and writes every listed file into
 * one zip. downloadNow is synchronized, so two downloads cannot rebuild that shared list at the
 * same time, but zipDirectory called on its own neither resets nor locks it.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class ReportSchedulerEdit {

	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Shared across calls: populateFilesList only appends, so the list grows until downloadNow
	 * replaces it.
	 */
	public static List<String> filesInStoragePath = new ArrayList<String>();
	
	public static Map getScheduleReportInputs(Long scheduleID,Long reportId) throws Exception{
		
		// A TreeMap keeps the inputs sorted by parameter name, and a later row with the same name
		// overwrites an earlier one.
		Map<String,String> inputElementDetails = new TreeMap<String,String>();		
		Persistence persistence = CommonUtil.getPersistence();
		DataObject reportSchedulerInputDataObject;
		Iterator<Row> reportSchedulerInputIterator;
		Row row = new Row();
		String multiValue;
			
		String inputElement = new String("INPUT_ELEMENT");
		Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"),scheduleID, QueryConstants.EQUAL );
		Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_TYPE"),inputElement, QueryConstants.EQUAL );
		Criteria criteria = criteria1.and(criteria2);
		// reportId must not be null because this comparison unboxes it; -1 selects the rows of
		// every report in the schedule.
		if(reportId!=-1L){
		Criteria criteria3 = new Criteria(Column.getColumn("ReportSchedulerInput", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		criteria = criteria.and(criteria3);
		}
		reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput",criteria);
		
		if(reportSchedulerInputDataObject.size("ReportSchedulerInput") >0){
			reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput");
			while(reportSchedulerInputIterator.hasNext()){
				row = reportSchedulerInputIterator.next();
				// The flag is compared through toString, so a Boolean true or the text "true" both
				// count; multi-value parameters are assembled by ReportSchedulerView rather than
				// read from PARAM_VALUE.
				if(row.get("IS_MULTI_VALUE").toString().equalsIgnoreCase("true")){
					multiValue=ReportSchedulerView.getMultiValueInputs(scheduleID,(String)row.get("PARAM_NAME"),reportId);
					inputElementDetails.put((String)row.get("PARAM_NAME"),multiValue);
				}else{
					
					inputElementDetails.put((String)row.get("PARAM_NAME"),(String)row.get("PARAM_VALUE"));
				}
			}
		}
		return inputElementDetails;
	}
	//Retrieving the filter inputs of a schedule, grouped by filter index
			public static Map<String,Map<String,String>> getFilterInputValues(Long scheduleID, List<Map<String,Object>> filterList, Long reportId) throws Exception{
				
				// Maps each filter index, the text after the first underscore in PARAM_NAME
				// (filterName_2 gives "2"), to that filter's settings. filterValue holds a JSON
				// string of selected id to name pairs, and every other parameter is stored under
				// the part of its name before the underscore.
				Map<String,Map<String,String>> filterInputs = new HashMap<String,Map<String,String>>();
				Persistence persistence = CommonUtil.getPersistence();
				DataObject reportSchedulerInputDataObject;
				Iterator<Row> reportSchedulerInputIterator;
				Row row = new Row();
					
				String filterString = new String("FILTER");
				Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"),scheduleID, QueryConstants.EQUAL );
				Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_TYPE"),filterString, QueryConstants.EQUAL );
				Criteria criteria = criteria1.and(criteria2);
				if(reportId!=-1L){
				Criteria criteria3 = new Criteria(Column.getColumn("ReportSchedulerInput", "REPORT_ID"), reportId, QueryConstants.EQUAL);
				criteria = criteria.and(criteria3);
				}
				reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput",criteria);
				
				if(reportSchedulerInputDataObject.size("ReportSchedulerInput") >0){
					//Retrieving the filterNames and populating them in a HashMap - filterIndexNameMap, to identify the filter by its index
					String filterName;
					String ftrName;
					String ftrValue;
					int ftrIndex;
					String ftrIdxString;
					HashMap<String,String> filterIndexNameMap = new HashMap<String,String>();
					filterName = new String("filterName");
					// The first pass over the fetched rows picks those whose PARAM_NAME contains
					// filterName and records which filter name belongs to each index.
					Criteria cri = new Criteria(Column.getColumn("ReportSchedulerInput","PARAM_NAME"),filterName,QueryConstants.CONTAINS, false);
					Iterator<Row> filterNameIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput",cri);
					while(filterNameIterator.hasNext()){
						row = filterNameIterator.next();
						ftrName = (String)row.get("PARAM_NAME");
						ftrValue = (String)row.get("PARAM_VALUE");
						ftrIndex = ftrName.indexOf("_");
						ftrIdxString = ftrName.substring(ftrIndex+1);
						filterIndexNameMap.put(ftrIdxString, ftrValue);
					}
					//End of code for populating the filter names
					String name,value,idxString;
					int index;
					Map<String,String> indexMap;
					reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput");
					while(reportSchedulerInputIterator.hasNext()){
						row = reportSchedulerInputIterator.next();
						name=(String)row.get("PARAM_NAME");
						value=(String)row.get("PARAM_VALUE");
						index = name.indexOf("_");
						idxString = name.substring(index+1);
						// The parsed number is discarded, but a non-numeric suffix throws
						// NumberFormatException here and ends the whole call.
						Integer.parseInt(idxString);
						indexMap = filterInputs.get(idxString);
						if(indexMap==null){
							indexMap = new HashMap<String,String>();
						}
						//Getting the filterInputValues and populating them in a JSONObject.
						if(name.startsWith("filterInputValue")){
								//Matching the stored values against the filterList values, so that each id is mapped to its name in the JSON String
								JSONObject json = null;
								Iterator itr;
								Map<String,Object> filter;
								// A stored value of all is represented as {"0":""} instead of
								// being matched against filterList.
								if(value.equalsIgnoreCase("all")){
									indexMap.put("filterValue", "{\"0\":\"\"}");
								}
								else{
									json = new JSONObject();
									itr = filterList.iterator();
								while(itr.hasNext()){
									filter = (Map)itr.next();
									String fName = (String)filter.get("filterName");
									String fType = (String)filter.get("filterType");
									String filterNameMap = filterIndexNameMap.get(idxString);
									// When no filterName row exists for this index, filterNameMap
									// is null, nothing matches and filterValue becomes {}.
									if(fName.equalsIgnoreCase(filterNameMap)){
										List<Map<String, Object>> filterValues = (List)filter.get("filterValues");
										String[] values;
										// Non-SINGLE filters store comma-separated values. Each
										// value is matched against the filter's options by name,
										// or by id for OrganizationalUnits and Mailbox. For
										// example, Sales,HR against an option with id 5 and name
										// Sales adds "5":"Sales", and values with no matching
										// option are dropped.
										if(!fType.equalsIgnoreCase("SINGLE")){
											values = value.split(",");
										}
										else{
											values = new String[] {value};
										}
										for(int k=0 ; k< values.length;k++){
											Iterator itr1 = filterValues.iterator();
											while(itr1.hasNext()){
												Map<String, Object> val = (Map)itr1.next();
												String valId = val.get("id").toString();
												String valName = (String)val.get("name");
												String tempValName = valName;
												if(filterNameMap.equalsIgnoreCase("OrganizationalUnits") || filterNameMap.equalsIgnoreCase("Mailbox")){
													tempValName = valId;
												}
												if(values[k].equalsIgnoreCase(tempValName)){
													json.put(valId, valName);
													break;
												}
												
											}
										
									}	
									}
								}
								indexMap.put("filterValue", json.toString());
								}
						}else{
							// Any other parameter, including the filterName rows themselves, is
							// keyed by its prefix, e.g. filterName_2 is stored as filterName in
							// index 2's map.
							indexMap.put(name.substring(0, index), value);
						}
						// Stored after every row because a new index map may have been created
						// above.
						filterInputs.put(idxString, indexMap);
					}
				}
				return filterInputs;
			}
			//Retrieve the input period of a schedule
			public static Map getScheduleReportInputPeriod(Long scheduleID,Long reportId) throws Exception{
				
				// Every INPUTPERIOD row is copied as PARAM_NAME to PARAM_VALUE, sorted by name,
				// and an empty map is returned when there are none.
				Map<String,String> inputPeriodDetails = new TreeMap<String,String>();		
				Persistence persistence = CommonUtil.getPersistence();
				DataObject reportSchedulerInputDataObject;
				Iterator<Row> reportSchedulerInputIterator;
				Row row = new Row();
					
				String inputElement = new String("INPUTPERIOD");
				Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"),scheduleID, QueryConstants.EQUAL );
				Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_TYPE"),inputElement, QueryConstants.EQUAL );
				Criteria criteria = criteria1.and(criteria2);
				if(reportId!=-1L){
				Criteria criteria3 = new Criteria(Column.getColumn("ReportSchedulerInput", "REPORT_ID"), reportId, QueryConstants.EQUAL);
				criteria = criteria.and(criteria3);
				}
				reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput",criteria);
				
				if(reportSchedulerInputDataObject.size("ReportSchedulerInput") >0){
					reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput");
					while(reportSchedulerInputIterator.hasNext()){
					
						row = reportSchedulerInputIterator.next();
						inputPeriodDetails.put((String)row.get("PARAM_NAME"),(String)row.get("PARAM_VALUE"));
							
					}
				}
				return inputPeriodDetails;
			}
			
			/**
			 * Recursively appends the absolute path of every regular file under dir. dir must be a
			 * readable directory: listFiles returns null otherwise, and the loop then throws
			 * NullPointerException.
			 */
			private static void populateFilesList(File dir) throws IOException {
			    File[] files = dir.listFiles();
			    for(File file : files){
			        if(file.isFile()) {
			        	filesInStoragePath.add(file.getAbsolutePath());
			        }
			        else {
			           populateFilesList(file);
			        }
			    }
			}
			
			public static void zipDirectory(File dir, String zipDirName) throws IOException {
			    FileOutputStream fos = null;
			    ZipOutputStream zos = null;
			    FileInputStream fis = null;
			    try {
			        populateFilesList(dir);
			        fos = new FileOutputStream(zipDirName);
			        zos = new ZipOutputStream(fos);
			        List<String> newList = new ArrayList<String>();
			        for(String element : filesInStoragePath){
			            // Duplicate paths are dropped, and any path ending in temp\erp-reports.zip
			            // is left out of the archive.
			            if(!newList.contains(element) && !(element.endsWith("temp\\erp-reports.zip"))) {
			                newList.add(element); 
			            }
			        }
			        for(String filePath : newList){

			            fis = null;
			        // Entry names are made relative to dir by removing its path and the following
			        // separator, e.g. D\a\b.pdf under D becomes a\b.pdf.
			        ZipEntry zip = new ZipEntry(filePath.substring(dir.getAbsolutePath().length()+1, filePath.length()));
					zos.putNextEntry(zip);

			        fis = new FileInputStream(filePath);
			        // Copies each file in 1024-byte chunks and closes its input stream before the
			        // next entry.
			        byte[] buffer = new byte[1024];
			        int len;
			        while ((len = fis.read(buffer)) > 0) {
			         zos.write(buffer, 0, len);
			        }
			        zos.closeEntry();
			        fis.close();
			       }
			       zos.close();
			    } catch (IOException e) {
			      e.printStackTrace();
			      throw e;
			    } finally {
			       if (fos != null) {
			           fos.close();
			       }
			       if (fis != null) {
			           fis.close();
			       }
			    }
			}
			
			public static synchronized String downloadNow(String url, String scheduleName) throws Exception{
				// A fresh list is needed because populateFilesList only appends to the shared
				// static field.
				filesInStoragePath = new ArrayList<String>();
			    String filepath = null;
			    String storagePath = System.getProperty("server.dir")+"\\webapps\\erp\\schedule-reports";
			    // A URL starting with .. has its first 28 characters dropped, its slashes turned
			    // into backslashes and the result appended to the storage path; any other URL is
			    // used directly as the directory path.
			    if(url.startsWith("..")){
			    	filepath = url.substring(28);
			    	filepath = filepath.replace("/", "\\");
				    filepath = storagePath + filepath;
			    }else{
			    	filepath = url;
			    }
				File directory = new File(filepath);
			    // The temp folder is created before zipping, since the archive is written into it
			    // as <scheduleName>.zip, and that path is returned.
			    FileUtil.makeDirectory(storagePath+"\\temp");
			    String zipDirectory = storagePath +"\\temp\\"+scheduleName+".zip";
			    zipDirectory(directory, zipDirectory);
			    
			    return storagePath + "\\temp\\"+scheduleName+".zip";
			}
}
