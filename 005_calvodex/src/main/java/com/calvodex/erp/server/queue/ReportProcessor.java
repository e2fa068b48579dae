/*
 * Runnable that turns a batch of audit event tables into delimited lines, one per event, for the
 * named report table. Events tied to a mailbox are enriched from the org's exchange object maps.
 * Some directory-change events are dropped unless a Send As permission changed. Each event that is
 * dumped is passed to the alert profile manager. The lines are written in one replacing file dump.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.ReportFileDump;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.UserAttributeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**This Class converts the HashTables to delimited lines and dumps them for the report table
 */
public  class ReportProcessor implements Runnable {
	
	
	/**
	 * Each element is one event's field table, keyed by names such as "EVENT_ID", "CategoryId",
	 * "MAILBOX_ID" and "ORG_ID".
	 */
	private ArrayList<Hashtable> dataList  = null ; 
	private String tableName = null;
	/**
	 * Stores the target table and the event list for run() to process later.
	 */
	public ReportProcessor(String tableName,ArrayList<Hashtable> data){

		this.tableName =tableName ;
		this.dataList =data ; 
		
	}

	/**
	 * Run method to work on report generation
	 */
	public void run(){
		ArrayList<String> toDumpLines = new ArrayList<String>();
		ResourceBundleMgr.getInstance().getBundle();
		try{
			TableDefinition schemaTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        		List columnList = schemaTableDef.getColumnList();
        		// The table must contain exactly one column named UNIQUE_ID (any case), so that
        		// the remaining names fill this array exactly.
        		String[] columns = new String[columnList.size()-1];
        		int colCount = 0;
        		ColumnDefinition colDef ; 
        		String colName ; 
        		for(int i=0; i<columnList.size(); i++){
        			colDef = (ColumnDefinition) columnList.get(i);
        			colName = colDef.getColumnName();
        			if(!colName.equalsIgnoreCase("UNIQUE_ID")){
        				columns[colCount++] = colName;
        			}
        		}
        		// Columns are joined by the configured delimiter, with schema column order giving
        		// field order.
        		String fieldDelimiter = DBUtil.getFieldDelimiter();		
			for(Iterator it = dataList.iterator();it.hasNext();)
			{
				try{

					String dumpLine = new String();

					Hashtable eventTable = (Hashtable)it.next();
					// Maps report column names to the keys that hold their values, chosen by the
					// event ID and category.
					Hashtable columnValueMap = AuditCategoryHandler.getInstance().getColumnListMap((Integer)eventTable.get("EVENT_ID"),(Long)eventTable.get("CategoryId"));
					Long mbxId = (Long)eventTable.get("MAILBOX_ID");
					Long orgId = (Long)eventTable.get("ORG_ID");
					String serverName ="";
					Hashtable r = null;
					if(mbxId != null)
					{
						r = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxRow(mbxId.longValue());
						if(r == null)
                            {
                                EmpUtil.log(Level.INFO,"Didnt get row from Exchange Obj Maps , missed Data is : "+eventTable);
                                // Events whose mailbox is missing from the maps produce neither a
                                // line nor an alert.
                                continue;
                            }
						serverName = EmpUtil.getInstance().getExchangeObjMaps(orgId).getServerName((Long)r.get("SERVER_ID"));
						if(serverName == null){
							// An unknown server is recorded as "-".
							serverName = "-";
						}
						eventTable.put("MACHINE_NAME",serverName);
						eventTable.put("MAILBOX_DISP_NAME",EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxDisplayName(mbxId));
						
					}

					// Only events with ID 5136 get the ACL and move-flag handling below.
					if((Integer)eventTable.get("EVENT_ID") == 5136){

						String attrText = (String)eventTable.get("Attribute LDAP Display Name");
						if((attrText != null) && (attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor")||attrText.equalsIgnoreCase("nTSecurityDescriptor"))){
							// "MB" is used for the mailbox security descriptor and "DS" for the
							// directory one; compareACLs returns changed-permission rows read
							// below by their PERMISSION value.
							String aceType = attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor")?"MB":"DS";
							eventTable.put("DOMAIN_ID",(Long)r.get("DOMAIN_ID"));
							String newVal = (String)eventTable.get("Attribute Value");
							eventTable.put("ATTRIBUTES_NEW_VALUE",newVal);
							ArrayList changedPerms = UserAttributeUtil.compareACLs(eventTable,aceType,false);


							// directory ACL changes are dumped only when a "Send As" permission changed
							if(aceType.equals("DS")){
								boolean canDump = false;
								Iterator itr = changedPerms.iterator();
								while(itr.hasNext()){
									Hashtable row = (Hashtable)itr.next();
									String rowValue = (String)row.get("PERMISSION");
									StringTokenizer st = new StringTokenizer(rowValue,",");
									while(st.hasMoreTokens()){
										String value = st.nextToken();
										// Example: a PERMISSION of "Full Access,Send As" splits
										// into "Full Access" and "Send As", and the second token
										// allows the dump; if no token matches, the event gets no
										// line and no alert.
										if(value.contains("Send As"))
											canDump =true;
									}
								}
								if(!canDump)
									continue;	

							}


						}
						else if(attrText != null && attrText.equalsIgnoreCase("msExchMailboxMoveFlags")){
							// The raw move-flag value is replaced with "-" before the columns are
							// built.
							eventTable.put("Attribute Value","-");

						}
					}
                    
					for(int i=0;i<columns.length;i++){
						// For columns A, B, C the line is valueA + delimiter + valueB + delimiter
						// + valueC.
						if( i > 0 )
							dumpLine =  dumpLine + fieldDelimiter;

						Object key  = columnValueMap.get(columns[i]);
						Object obj ; 

						if(key!=null){
							if(r!=null){
								// A mailbox-row value takes precedence and is copied into the
								// event; Hashtable.put rejects a null value, so a key absent from
								// the row falls back to the event's own value.
								try{
									obj = r.get((key.toString()));
									eventTable.put(key,obj);
								}catch(Exception e){
									obj = eventTable.get(key);
								}
							}else{
								obj = eventTable.get(key);
							}
							if(obj == null ){    // null values are dumped as "-"
								obj = "-";
							}
                            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                            // Values are escaped by the current query generator before being
                            // joined into the line.
                            String objString = queryGenerator.getEscapedString(obj.toString());
                            dumpLine = dumpLine + objString;
                        }else{
							// Columns with no mapping for this event are written as the database
							// null marker.
							dumpLine = dumpLine + DBUtil.getDBNullChar();
						} 
					}

					toDumpLines.add(dumpLine) ;

                    //alert stuff starts here
                    Long catId = (Long)eventTable.get("CategoryId");
                    // Alerts run after the line is built, so they see the enriched event;
                    // storage-monitoring categories are not sent for alerts.
                    if (!(AuditCategoryHandler.getInstance().isStorageMonitoringCat(catId)))
                    {
						AlertProfileManager alm = AlertProfileManager.getInstance();
						alm.update(eventTable);
					}
					
                    //alert stuff ends here
                    

				}
				catch(Exception e){
					// A failing event is printed and skipped; the remaining events are still
					// processed.
					e.printStackTrace();
				}



			}

			// No file dump is written when every event was skipped; otherwise REPLACE writes the
			// lines using the column names in their order.
			if(toDumpLines.size() != 0 ){
				ReportFileDump rfd = new ReportFileDump(tableName);
				rfd.writeData(toDumpLines);
				rfd.flush(FileDumpWriter.FileDumpOption.REPLACE,columns);
			}
		}
		catch(Exception e){
			// Failures outside the per-event loop, such as a missing table definition, abandon the
			// whole batch.
			e.printStackTrace();
		}

	}

}
