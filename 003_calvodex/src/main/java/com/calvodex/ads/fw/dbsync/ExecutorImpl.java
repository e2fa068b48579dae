/*
 * Applies rows sent by a client for database sync to the local tables. execute reads MODULE_NAME,
 * OPERATION and a COLUMNS array of NAME, VALUE and ORIGINAL_VALUE objects. It first rewrites
 * module-specific values in place: product id versus product name, and favourite login, category
 * and report ids. It then deletes, inserts or updates through the DBSyncPersistence bean. The
 * helpers build criteria, rows or data objects from the same JSON row, mapping column names and
 * translating values through DBSyncModulesContainer, and execute turns any failure into a returned
 * message instead of throwing.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to execute the data received from the client.
 */
public class ExecutorImpl implements Executor
{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Loaded once when the class initialises; every helper turns MODULE_NAME into a table name
	 * through it, so a module absent from the map gives a null table name.
	 */
	private static Map<String, String> moduleTableMap = DBSyncModulesContainer.getModuleTableMap();

	/**
	 * To check whether the received row can be executed.
	 *
	 * @param jsonRow - row details
	 * @return boolean
	 */
	@Override
	public boolean canExecute(JSONObject jsonRow)
	{
		// Every row is currently accepted for execution.
		return true;
	}

	/**
	 * To execute the received row.
	 *
	 * @param jsonRow - row details
	 * @return String - execution details
	 */
	@Override
	public String execute(JSONObject jsonRow)
	{
		// Returned unchanged whenever a row is applied, skipped or not recognised, and also for a
		// null row; callers see any other string only when an exception was caught below.
		String message = "Success";

		try
		{
			if(jsonRow != null)
			{
				String moduleName = jsonRow.getString("MODULE_NAME");
				
				// convert the product id value between product id and product name depending on the column mapping
				if(moduleName.equalsIgnoreCase("ProductSync"))
				{
					// check if new mapping
					boolean isNewMapping = false;
					
					// A ProductId mapping with at least one reference table counts as the new
					// mapping, under which the code below rewrites the value to a product name;
					// without reference tables it rewrites it to a numeric product id.
					JSONObject columnMapping = DBSyncModulesContainer.getColumnSyncDetailsForModule("ProductSync", "ProductId");
			    	
					if(columnMapping.getJSONArray("REFERENCE_TABLES").length()>0)
					{
						isNewMapping = true;
					}
					
					JSONArray columns = jsonRow.getJSONArray("COLUMNS");
					
					for(int i=0; i < columns.length();i++)
					{
						JSONObject column = columns.getJSONObject(i);
						
						if(column.getString("NAME").equalsIgnoreCase("ProductId"))
						{
							try
							{
								// getLong succeeds only for a numeric value, so the try/catch
								// picks the direction. A number such as 5 becomes
								// CommonUtil.getProductName("5") under the new mapping, while a
								// non-numeric name throws here and is turned into an id in the
								// catch when there is no new mapping. Values already in the wanted
								// form are left alone.
								Long productId = column.getLong("VALUE");
								
								// stored product id is already a number, hence connecting with product name if there is any new mapping
								if(isNewMapping)
								{
									column.put("VALUE", CommonUtil.getProductName(productId.toString()));
									column.put("ORIGINAL_VALUE", CommonUtil.getProductName(column.getString("ORIGINAL_VALUE")));
								}
							}
							catch(Exception e)
							{
								// was getting product name, hence connecting with product id if there is no new mapping
								if(!isNewMapping)
								{
									column.put("VALUE", CommonUtil.getProductId(column.getString("VALUE")));
									column.put("ORIGINAL_VALUE", CommonUtil.getProductId(column.getString("ORIGINAL_VALUE")));
								}
							}
							
							// Only the first ProductId column is converted.
							break;
						}
					}
				}

				// For ADSMyFavCategory module
				if(moduleName.equalsIgnoreCase("ADSMyFavCategory"))
				{
					// A null result means the user's login id could not be resolved; the row is
					// dropped and still reported as Success.
					jsonRow = constructFavCategory(jsonRow);
					
					if(jsonRow == null)
					{
						return message;
					}
				}
				
				// For ADSMyFavReportParams module
				if(moduleName.equalsIgnoreCase("ADSMyFavReportParams") && (jsonRow.getInt("OPERATION") == 1))
				{
					// Only inserts get their FAV_REP_ID replaced with the locally resolved report
					// id.
					jsonRow = constructFavReportParams(jsonRow);
				}
				
				// For ADSMyFavReports module
				if(moduleName.equalsIgnoreCase("ADSMyFavReports"))
				{
					jsonRow = constructFavReport(jsonRow);
					
					if(jsonRow == null)
					{
						return message;
					}
				}
				
				// For ProductAPIs module
				if(moduleName.equalsIgnoreCase("ADSProductAPIs"))
				{
					// API rows never reach the table logic below: they are handed to RestAPIUtil
					// and the method returns.
					JSONObject apiDetails = convertToAPIDetails(jsonRow);
					
					// Only inserts of APIs whose PRODUCT_ID differs from this product's own id are
					// added; updates, deletes and this product's own APIs are acknowledged without
					// any change.
					int operation = jsonRow.getInt("OPERATION");
					
					// add only the APIs of other products, on insert
					if((operation == 1) && (apiDetails.getLong("PRODUCT_ID") != CommonUtil.getProductId()))
					{
						RestAPIUtil.addProductApis(apiDetails, true);
					}
					return message;
				
				}
				
				int operation = jsonRow.getInt("OPERATION");

				// All reads and writes in execute go through the DBSyncPersistence bean, while
				// getDataObject uses the bean registered as Persistence.
				Persistence p = (Persistence) BeanUtil.lookup("DBSyncPersistence");

				// OPERATION 3 deletes, 1 inserts and 2 updates; any other value falls through to
				// the final return with no change.
				if (operation == 3)
				{
					if(moduleName.equals("ProductSync"))
					{
						if(jsonRow != null)
						{
							String tableName = moduleTableMap.get(moduleName);
							
							// Flattened NAME to VALUE map; ProductId is read from it as a string,
							// so it carries whichever form the conversion above produced.
							JSONObject json = constructJSONObject(jsonRow);
							
							//Criteria for which PRODUCT_ID is same.
							Criteria criteriaWithPID = new Criteria(Column.getColumn(tableName,"PRODUCT_ID"),(json.getString("ProductId")),QueryConstants.EQUAL);
							
							// Matches rows with this PRODUCT_ID whose INTEGRATED_PRODUCT_NAME is
							// null or empty.
							Criteria cr = criteriaWithPID.and(new Criteria(Column.getColumn(tableName,"INTEGRATED_PRODUCT_NAME"),null,QueryConstants.EQUAL));
							cr = cr.or(criteriaWithPID.and(new Criteria(Column.getColumn(tableName,"INTEGRATED_PRODUCT_NAME"),"",QueryConstants.EQUAL)));
							
							DataObject dO = p.get(tableName,cr);	
							
							// With no such row, only rows matching all the synced column values
							// are deleted; with one, every row holding this PRODUCT_ID is deleted
							// regardless of its integrated product name.
							if (dO.isEmpty())
							{
								Criteria criteria = constructCriteria(jsonRow);
								
								if (criteria != null)
								{
									p.delete(criteria);
								}
							}
							else
							{
								p.delete(criteriaWithPID);	
							}
						}
						return message;
					}
					else
					{
						// A null criteria means no column had sync details, and then nothing is
						// deleted.
						Criteria criteria = constructCriteria(jsonRow);
						
						if(criteria != null)
						{
							p.delete(criteria);
						}	
					}
					return message;
				}
				else if (operation == 1)
				{	
					// CentralizedSettings inserts can also overwrite an existing row found by
					// UNIQUE_ID, which the generic insert below never does.
					if (moduleName.equalsIgnoreCase("CentralizedSettings"))
					{
						addCentralizedSettings(jsonRow);
						return message;
					}
					else
					{
						// The insert is skipped when a row matching all synced column values
						// already exists, so replaying the same insert adds nothing; the existing
						// row is not updated either. A null criteria also skips the insert.
						Row row = constructRow(jsonRow);

						if(row != null)
						{
							Criteria criteria = constructCriteria(jsonRow);
							
							if(criteria != null)
							{
								DataObject dO = p.get(moduleTableMap.get(moduleName), criteria);

								if (dO.isEmpty())
								{
									DataObject dataObject = new WritableDataObject();
									dataObject.addRow(row);
									p.add(dataObject);
								}
							}
						} 
						return message;
					}
				}
				else if (operation == 2)
				{	
					// The target row is found by the ORIGINAL_VALUE of the unique columns and then
					// given the new VALUEs.
					DataObject dataObject = constructDataObject(jsonRow);

					if(dataObject != null)
					{
						p.update(dataObject);
					}
					return message;
				}
			}
			return message;
		}
		catch (Exception e)
		{
			// Exceptions never leave execute; the message text, or toString when the message is
			// null, is returned in place of Success so the caller can report the failure for this
			// row.
			message = (e.getMessage() != null) ? e.getMessage() :  e.toString(); 
			out.log(Level.INFO,"Unable to Execute Row - Reason : " + message);
			return message;
		}
	}

	/**
	 * To add or update centralized settings
	 * @param jsonRow - row details
	 * @throws Exception
	 */
	private void addCentralizedSettings(JSONObject jsonRow) throws Exception
	{
		try
		{
			Persistence p = (Persistence) BeanUtil.lookup("DBSyncPersistence");
			
			String moduleName = jsonRow.getString("MODULE_NAME");
			
			Row row = constructRow(jsonRow);
			
			if(row != null)
			{
				String tableName = moduleTableMap.get(moduleName);
				
				// When a row already matches every synced column value, nothing changes.
				Criteria criteria = constructCriteria(jsonRow);
				
				if(criteria != null)
				{
					DataObject dO = p.get(tableName, criteria);
					
					if (dO.isEmpty())
					{
						JSONObject json = constructJSONObject(jsonRow);
						
						// Failing that, the row is looked up by UNIQUE_ID alone: absent means a
						// plain insert, present means its columns are overwritten with the
						// incoming values.
						Criteria c = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), json.getString("UNIQUE_ID"), QueryConstants.EQUAL);
						
						DataObject d = p.get(tableName, c);
						
						if (d.isEmpty())
						{
							DataObject dataObject = new WritableDataObject();
							dataObject.addRow(row);
							p.add(dataObject);
						}
						else
						{
							Row r = d.getRow(tableName);
							
							if (r != null)
							{
								// Each column named in the incoming JSON is set from its raw VALUE
								// string, converted to the type the table declares for it; unlike
								// constructRow, the value is not translated through
								// getColumnValueForExecutor.
								Iterator jsonIterator = json.keys();
								while(jsonIterator.hasNext()) 
								{
									String columnName = String.valueOf(jsonIterator.next());
									
									r.set(columnName, MetaDataUtil.convert(json.getString(columnName), row.getColumnType(columnName)));
								}
								d.updateRow(r);
								p.update(d);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO,"Unable to Execute Row - Reason : " + e.getMessage());
			// Rethrown so that execute's catch turns it into the returned message.
			throw e;
		}
	}

	/**
	 * To form criteria by parsing the json row
	 * @param jsonRow - row details
	 * @return Criteria
	 * @throws Exception
	 */
	private Criteria constructCriteria(JSONObject jsonRow) throws Exception
	{
		Criteria result = null;

		if (jsonRow != null)
		{
			String moduleName = jsonRow.getString("MODULE_NAME");

			String tableName = moduleTableMap.get(moduleName);

			JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");

			// Each column with sync details adds an equality test on its mapped table column,
			// after translation by getColumnValueForExecutor, joined by AND. For columns A=1 and
			// B=2 the result is A = 1 AND B = 2. Columns without details are ignored, and the
			// result stays null if none qualify. The new VALUE is used, so the criteria match rows
			// already holding the incoming values.
			for (int i = 0; i < jsonColumns.length(); i++)
			{
				JSONObject jsonColumn = jsonColumns.getJSONObject(i);

				String columnName = jsonColumn.getString("NAME");

				String columnValue = jsonColumn.getString("VALUE");
				
				//get column name
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);

				if(columnSyncDetails!=null)
				{
					String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName,columnSyncDetails.getString("COLUMN_NAME"), columnValue, columnSyncDetails);
					//Filling the criteria
					Criteria criteria = new Criteria(new Column(tableName, columnSyncDetails.getString("COLUMN_NAME")), value, QueryConstants.EQUAL);

					if (result == null)
					{
						result = criteria;
					}
					else
					{
						result = result.and(criteria);
					}
				}
			}
		}
		return result;
	}

	/**
	 * To form row by parsing the json row
	 * @param jsonRow - row details
	 * @return Row
	 * @throws Exception
	 */
	private Row constructRow(JSONObject jsonRow) throws Exception
	{
		Row row = null;

		if (jsonRow != null)
		{
			String moduleName = jsonRow.getString("MODULE_NAME");

			String tableName = moduleTableMap.get(moduleName);

			JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");

			// Never null for a non-null jsonRow, even if no column ends up set.
			row = new Row(tableName);

			for (int i = 0; i < jsonColumns.length(); i++)
			{
				JSONObject jsonColumn = jsonColumns.getJSONObject(i);

				String columnName = jsonColumn.getString("NAME");

				String columnValue = jsonColumn.getString("VALUE");

				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);

				if (columnSyncDetails != null)
				{
					String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.getString("COLUMN_NAME"), columnValue, columnSyncDetails);

					// Null or empty translated values are left unset on the row rather than
					// stored.
					if ((value != null) && !value.isEmpty())
					{
						// The string is converted to the Java type of the table column, so Row.set
						// receives a typed value.
						row.set(columnSyncDetails.getString("COLUMN_NAME"), MetaDataUtil.convert(value, row.getColumnType(columnSyncDetails.getString("COLUMN_NAME"))));
					}
				}
			}
		}
		return row;
	}

	/**
	 * To form data object by parsing the json row
	 * @param jsonRow - row details
	 * @return DataObject
	 */
	private DataObject constructDataObject(JSONObject jsonRow)
	{
		DataObject result = null;

		try
		{
			String moduleName = jsonRow.getString("MODULE_NAME");

			String tableName = moduleTableMap.get(moduleName);

			// Unique columns identify the existing row, so their ORIGINAL_VALUE drives the lookup
			// while every column's VALUE becomes the new content.
			List<String> uniqueColumnList = DBSyncModulesContainer.getUniqueModuleColumnsForModule(moduleName);

			Map<String, String> uniqueColumnValueMap = new HashMap<String, String>();

			Map<String, String> columnValueMap = new HashMap<String, String>();

			Map<String, String> updatableColumnValueMap = new HashMap<String, String>();

			JSONArray columnArray = jsonRow.getJSONArray("COLUMNS");

			for (int i = 0; i < columnArray.length(); i++)
			{
				JSONObject jsonColumn = columnArray.getJSONObject(i);

				String columnName = jsonColumn.getString("NAME");

				String columnValue = jsonColumn.getString("VALUE");
				
				String originalValue = jsonColumn.getString("ORIGINAL_VALUE");

				if (uniqueColumnList.contains(columnName))
				{
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);

					if (columnSyncDetails != null)
					{
						// Example: a unique column changed from "A" to "B" arrives with
						// ORIGINAL_VALUE "A" and VALUE "B"; the row is found with the column equal
						// to A and then set to B.
						String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.getString("COLUMN_NAME") , originalValue, columnSyncDetails);

						uniqueColumnValueMap.put(columnSyncDetails.getString("COLUMN_NAME"), value);
					}
				}

				// Keyed by the JSON name, so a repeated NAME keeps only its last VALUE.
				columnValueMap.put(columnName, columnValue);
			}

			// If nothing matches, the empty data object is returned as it is and no row is
			// changed.
			result = getDataObject(tableName, uniqueColumnValueMap);

			for (String columnName : columnValueMap.keySet())
			{
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName, columnName);
				
				String value=columnValueMap.get(columnName);

				if (columnSyncDetails != null)
				{
					value = DBSyncModulesContainer.getColumnValueForExecutor(tableName, columnSyncDetails.getString("COLUMN_NAME"), value, columnSyncDetails);

					updatableColumnValueMap.put(columnSyncDetails.getString("COLUMN_NAME"), value);
				}
			}

			if (!result.isEmpty())
			{
				// Only the first matching row is modified.
				Row row = result.getFirstRow(tableName);

				for (String columnName : updatableColumnValueMap.keySet())
				{
					row.set(columnName, MetaDataUtil.convert(updatableColumnValueMap.get(columnName), row.getColumnType(columnName)));
				}

				result.updateRow(row);
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO," ",ex);
			// Wrapped in an unchecked exception, which execute's catch still turns into the
			// returned message.
			throw new RuntimeException(ex);
		}
		return result;
	}

	/**
	 * To get data object for the given details
	 * @param tableName - table name
	 * @param condition - condition
	 * @return DataObject
	 * @throws Exception
	 */
	private DataObject getDataObject(String tableName, Map<String, String> condition) throws Exception
	{
		DataObject result = null;

		Persistence p = (Persistence) BeanUtil.lookup("Persistence");

		Criteria criteria = null;

		Set<String> keySet = condition.keySet();

		// Equality tests on every map entry are joined by AND, so the HashMap's iteration order
		// does not affect which rows are found.
		for (String columnName : keySet)
		{
			if (criteria == null)
			{
				criteria = new Criteria(new Column(tableName, columnName), condition.get(columnName), QueryConstants.EQUAL);
			}
			else
			{
				criteria = criteria.and(new Column(tableName, columnName), condition.get(columnName), QueryConstants.EQUAL);
			}
		}

		result = p.get(tableName, criteria);
		
		return result;
	}
	
	/**
	 * Convert the given row to API details structure and return
	 * @param jsonRow - row details as json
	 * @return API details as json
	 */
	private static JSONObject convertToAPIDetails(JSONObject jsonRow)
	{
		JSONObject result = new JSONObject();

		try
		{
			JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");

			for (int i = 0; i < jsonColumns.length(); i++)
			{
				JSONObject jsonColumn = jsonColumns.getJSONObject(i);
				
				String columnName = jsonColumn.getString("NAME");
				
				// PRODUCT_NAME is replaced by the matching id under the key PRODUCT_ID, which
				// execute compares with this product's own id.
				if(columnName.equalsIgnoreCase("PRODUCT_NAME"))
				{
					result.put("PRODUCT_ID", CommonUtil.getProductId(jsonColumn.getString("VALUE")));
				}
				// if api parameter, convert from json string to json
				else if(columnName.equalsIgnoreCase("API_PARAMS"))
				{
					// API_PARAMS arrives as the text of a JSON array and is parsed; malformed text
					// throws and is rethrown unchecked.
					result.put(columnName, new JSONArray(jsonColumn.getString("VALUE")));
				}
				else
				{
					result.put(columnName, jsonColumn.getString("VALUE"));
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"",e);
			throw new RuntimeException(e);
		}

		return result;
	}
	
	/**
	 * construct favrep params json
	 */
	
	public JSONObject constructFavReportParams(JSONObject jsonRow) throws Exception
	{
		int index = 0;
		
		// Flattened copy of the columns passed to MyFavRepHandler.getReportId, whose result must
		// hold a numeric FAV_REP_ID or getLong below throws.
		JSONObject json = new JSONObject();
		
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		
		for(int i=0; i< jsonColumns.length();i++)
		{
			JSONObject jsonColumn = jsonColumns.getJSONObject(i);
			
			json.put(jsonColumn.getString("NAME"), jsonColumn.get("VALUE"));
			
			if(jsonColumn.getString("NAME").equals("FAV_REP_ID"))
			{
				// If no column is named FAV_REP_ID, index stays 0 and the first column's VALUE is
				// overwritten.
				index = i;
			}
		}
		
		json = MyFavRepHandler.getReportId(json);
		
		// Only VALUE is replaced; ORIGINAL_VALUE keeps the sender's id.
		jsonColumns.getJSONObject(index).put("VALUE", json.getLong("FAV_REP_ID"));
		
		jsonRow.put("COLUMNS", jsonColumns);
		
		return jsonRow;
	}
	
	/**
	 * construct favcategory json
	 */
	
	public JSONObject constructFavCategory(JSONObject jsonRow) throws Exception
	{
		int priIndex = 0;
		int loginIndex = 0;
		
		JSONObject json = new JSONObject();
		
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		
		for(int i=0; i< jsonColumns.length();i++)
		{
			JSONObject jsonColumn = jsonColumns.getJSONObject(i);
			
			json.put(jsonColumn.getString("NAME"), jsonColumn.get("VALUE"));
			
			if(jsonColumn.getString("NAME").equals("PRIORITY"))
			{
				priIndex = i;
			}
			if(jsonColumn.getString("NAME").equals("LOGIN_ID"))
			{
				loginIndex = i;
			}
		}
		
		// Product users are resolved in the application's own domain, others by the sender's DNS
		// and flat domain names. In both cases an unknown user makes the method return null, so
		// execute drops the row.
		if(json.getString("IS_PRODUCT_USER").equals("true"))
		{
			String domainName = CommonUtil.getApplicationDomainName();
			
			if((CommonUtil.getLoginId(json.getString("USERNAME"), domainName))==null)
			{
				return null;
			}
			json.put("LOGIN_ID", CommonUtil.getLoginId(json.getString("USERNAME"), domainName));
			
			// Product users get only VALUE replaced, whereas the branch below also replaces
			// ORIGINAL_VALUE.
			jsonColumns.getJSONObject(loginIndex).put("VALUE", json.getLong("LOGIN_ID"));
		}
		else
		{
			String domainDNSName = json.getString("DOMAIN_DNS_NAME");
			String domainFlatName = json.getString("DOMAIN_FLAT_NAME");
			
			if((CommonUtil.getLoginId(json.getString("USERNAME"), domainDNSName, domainFlatName))==null)
			{
				return null;
			}
			json.put("LOGIN_ID", CommonUtil.getLoginId(json.getString("USERNAME"), domainDNSName, domainFlatName));
			
			jsonColumns.getJSONObject(loginIndex).put("VALUE", json.getLong("LOGIN_ID"));
			jsonColumns.getJSONObject(loginIndex).put("ORIGINAL_VALUE", json.getLong("LOGIN_ID"));
		}
		
		// On insert, setCategoryDetails supplies the PRIORITY written into the priority column; if
		// no PRIORITY or LOGIN_ID column exists, that index stays 0 and the first column receives
		// the value.
		if(jsonRow.getInt("OPERATION") == 1)
		{
			json = MyFavRepHandler.setCategoryDetails(json);
			
			jsonColumns.getJSONObject(priIndex).put("VALUE", json.getLong("PRIORITY"));
		}
		
		jsonRow.put("COLUMNS", jsonColumns);
		
		return jsonRow;
	}

	/**
	 * construct favreport json
	 */
	
	public JSONObject constructFavReport(JSONObject jsonRow) throws Exception
	{
		// The initial 0 is never used, because both branches either return null or assign the
		// resolved login id first.
		Long loginId = (long) 0;
		int catIndex = 0;
		String catName = null;
		String oldCatName = null;
		
		JSONObject json = new JSONObject();
		
		JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
		
		// CATEGORY_NAME supplies both the new and the old category name, and CATEGORY_ID is the
		// column rewritten with ids resolved for the local login.
		for(int i=0; i< jsonColumns.length();i++)
		{
			JSONObject jsonColumn = jsonColumns.getJSONObject(i);
			
			json.put(jsonColumn.getString("NAME"), jsonColumn.get("VALUE"));
			
			if(jsonColumn.getString("NAME").equals("CATEGORY_NAME"))
			{
				catName = (jsonColumn.getString("VALUE"));
				oldCatName = jsonColumn.getString("ORIGINAL_VALUE");
			}
			
			if(jsonColumn.getString("NAME").equals("CATEGORY_ID"))
			{
				catIndex = i;
			}
		}
		
		if(json.getString("IS_PRODUCT_USER").equals("true"))
		{
			String domainName = CommonUtil.getApplicationDomainName();
			
			if((CommonUtil.getLoginId(json.getString("USERNAME"), domainName))==null)
			{
				return null;
			}
			loginId = CommonUtil.getLoginId(json.getString("USERNAME"), domainName);
			
			json.put("CATEGORY_ID", MyFavRepHandler.getCategoryId(catName, loginId));
			
			jsonColumns.getJSONObject(catIndex).put("VALUE", json.getLong("CATEGORY_ID"));
			
			// oldCatName is null only when no CATEGORY_NAME column was seen, and then
			// ORIGINAL_VALUE mirrors the new id.
			if(oldCatName != null)
			{
				json.put("OLD_CATEGORY_ID", MyFavRepHandler.getCategoryId(oldCatName, loginId));
				
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("OLD_CATEGORY_ID"));
			}
			else
			{
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("CATEGORY_ID"));
			}
		}
		else
		{
			String domainDNSName = json.getString("DOMAIN_DNS_NAME");
			String domainFlatName = json.getString("DOMAIN_FLAT_NAME");
			
			if((CommonUtil.getLoginId(json.getString("USERNAME"), domainDNSName, domainFlatName))==null)
			{
				return null;
			}
			loginId = CommonUtil.getLoginId(json.getString("USERNAME"), domainDNSName, domainFlatName);
			
			json.put("CATEGORY_ID", MyFavRepHandler.getCategoryId(catName, loginId));
			
			jsonColumns.getJSONObject(catIndex).put("VALUE", json.getLong("CATEGORY_ID"));
			
			if(oldCatName != null)
			{
				json.put("OLD_CATEGORY_ID", MyFavRepHandler.getCategoryId(oldCatName, loginId));
				
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("OLD_CATEGORY_ID"));
			}
			else
			{
				jsonColumns.getJSONObject(catIndex).put("ORIGINAL_VALUE", json.getLong("CATEGORY_ID"));
			}
		}
		
		jsonRow.put("COLUMNS", jsonColumns);
		
		return jsonRow;
	}
	
	/**
	 * Flattens COLUMNS into a NAME to VALUE object holding string values, where a repeated NAME
	 * keeps its last VALUE; execute and addCentralizedSettings use it to read single fields by
	 * name.
	 */
	public static JSONObject constructJSONObject(JSONObject row) throws Exception
	{
		JSONObject json = new JSONObject();
		
		JSONArray columns = row.getJSONArray("COLUMNS");
    	
		for(int i=0;i<columns.length();i++)
		{
			JSONObject column = columns.getJSONObject(i);
    		json.put(column.getString("NAME"),column.getString("VALUE"));
		}
		return json;
	}

}
