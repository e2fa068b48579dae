/*
 * Holds one layout component's settings: ids, display text, validation pattern, flags, priority
 * and current value. The settings can be loaded three ways: by id from the joined
 * O365LayoutComponents and O365Components tables, from a DataSet row, or from a JSONObject. toJSON
 * writes them back out under the same keys that init(JSONObject) reads. Subclasses must supply
 * toString and getValueMap.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.o365.client.management.TasksAction;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractComponent implements LayoutConstants
{

	/**
	 * Every field stays null until one of the init methods sets it, so a component that was never
	 * initialised serialises with few keys.
	 */
	public Long layoutComponentId;
	public String emberComponent;
	public String dataTable;
	public String componentHandler;
	public Long componentId;
	public Boolean isVisible;
	public Boolean isMandatory;
	public Boolean isEnabled;
	public Long priority;
	public String displayName;
	public String regex;
	public String parmName;
	public String value;
	public String toolTip;
	public String componentName;
	public String inputFieldType;
	public String dataType;
	public String placeHolderText;

	/**
	 * Static and shared with TasksAction, so every component logs to that logger.
	 */
	public static Logger logger = TasksAction.logger;

	/**
	 * Set only through setAccountId and not read in this class; any use of it is left to
	 * subclasses.
	 */
	public Long accountId;

	/**
	 * Records the id first, so layoutComponentId is set even when the lookup finds no row and
	 * every other field stays null.
	 */
	public void init (Long layoutFieldId)
	{
		layoutComponentId = layoutFieldId;
		fillFieldDetails(layoutFieldId);
	}

	/**
	 * Column names must match those of the joined tables; a missing column surfaces as the thrown
	 * Exception.
	 */
	public void init(DataSet dataSet) throws Exception
	{
		layoutComponentId = dataSet.getAsLong("LAYOUT_COMPONENT_ID");
		componentId = dataSet.getAsLong("COMPONENT_ID");
		emberComponent = dataSet.getAsString("EMBER_COMPONENT");
		dataTable = dataSet.getAsString("DATA_TABLE");
		componentHandler = dataSet.getAsString("COMPONENT_HANDLER");
		parmName = dataSet.getAsString("PARM_NAME");
		isVisible = dataSet.getAsBoolean("IS_VISIBLE");
		isEnabled = dataSet.getAsBoolean("IS_ENABLED");
		isMandatory = dataSet.getAsBoolean("IS_MANDATORY");
		priority = dataSet.getAsLong("PRIORITY");
		displayName = dataSet.getAsString("DISPLAY_NAME");
		regex = dataSet.getAsString("REGEX");
		toolTip = dataSet.getAsString("TOOL_TIP");
		value = dataSet.getAsString("VALUE");
		componentName = dataSet.getAsString("COMPONENT_NAME");
		inputFieldType = dataSet.getAsString("INPUT_FIELD_TYPE");
		dataType = dataSet.getAsString("DATA_TYPE");
		placeHolderText = dataSet.getAsString("PLACE_HOLDER_TEXT");
	}

	/**
	 * Reads the keys that toJSON writes.
	 */
	public void init(JSONObject layoutFieldConfig)
	{
		try
		{
			// The getX calls throw JSONException on a missing key, and the catch below only logs.
			// A failure therefore leaves earlier fields assigned and later ones untouched, giving
			// a partly filled component.
			layoutComponentId = layoutFieldConfig.getLong("LAYOUT_COMPONENT_ID");
			componentId = layoutFieldConfig.getLong("COMPONENT_ID");
			emberComponent = layoutFieldConfig.getString("EMBER_COMPONENT");
			// optString yields an empty string for an absent key, so the optional keys become ""
			// rather than null.
			dataTable = layoutFieldConfig.optString("DATA_TABLE");
			componentHandler = layoutFieldConfig.getString("COMPONENT_HANDLER");
			parmName = layoutFieldConfig.getString("PARM_NAME");
			isVisible = layoutFieldConfig.getBoolean("IS_VISIBLE");
			isEnabled = layoutFieldConfig.getBoolean("IS_ENABLED");
			isMandatory = layoutFieldConfig.getBoolean("IS_MANDATORY");
			priority = layoutFieldConfig.getLong("PRIORITY");
			displayName = layoutFieldConfig.getString("DISPLAY_NAME");
			regex = layoutFieldConfig.optString("REGEX");
			parmName = layoutFieldConfig.getString("PARM_NAME");
			// isNull covers both a missing key and an explicit JSON null, so value stays null in
			// those cases instead of becoming "".
			value = layoutFieldConfig.isNull("VALUE") ? null : layoutFieldConfig.optString("VALUE");
			toolTip = layoutFieldConfig.optString("TOOL_TIP");
			componentName =layoutFieldConfig.getString("COMPONENT_NAME");
			inputFieldType = layoutFieldConfig.optString("INPUT_FIELD_TYPE");
			dataType = layoutFieldConfig.optString("DATA_TYPE");
			placeHolderText = layoutFieldConfig.optString("PLACE_HOLDER_TEXT");
		}
		catch (JSONException e)
		{
			logger.log(Level.INFO,"Exception in init Layout Config ::"+layoutFieldConfig);
			e.printStackTrace();
		}
	}

	@Override
	public abstract String toString();

	/**
	 * Errors are only printed, and the object built so far is still returned.
	 */
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();
		try
	{
			// With org.json, put with a null value leaves the key out. A null field therefore
			// disappears from the output rather than appearing as JSON null.
			result.put("LAYOUT_COMPONENT_ID", layoutComponentId);
			result.put("COMPONENT_ID", componentId);
			result.put("EMBER_COMPONENT", emberComponent);
			result.putOpt("DATA_TABLE", dataTable);
			result.put("COMPONENT_HANDLER", componentHandler);
			result.put("IS_VISIBLE", isVisible);
			result.put("IS_ENABLED", isEnabled);
			result.put("IS_MANDATORY", isMandatory);
			result.put("PRIORITY", priority);
			result.put("DISPLAY_NAME", displayName);
			result.put("PARM_NAME", parmName);
			result.putOpt("REGEX", regex);
			result.put("COMPONENT_NAME", componentName);
			result.putOpt("TOOL_TIP", toolTip);
			result.putOpt("VALUE", value);
			result.putOpt("INPUT_FIELD_TYPE", inputFieldType);
			result.put("DATA_TYPE",dataType);
			// A null placeholder falls back to the literal key string, so this key is always
			// present in the output.
			result.put("PLACE_HOLDER_TEXT",placeHolderText == null ? "o365.input_fields.nothing_selected" : placeHolderText);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public void fillFieldDetails(Long layoutFieldId)
	{
		// Fetches a single layout component together with its component definition.
		SelectQuery fieldQuery = new SelectQueryImpl(Table.getTable("O365LayoutComponents"));
		// 0: equality comparison
		Criteria fieldCriteria = new Criteria(Column.getColumn("O365LayoutComponents", "LAYOUT_COMPONENT_ID"), layoutFieldId, QueryConstants.EQUAL);
		fieldQuery.setCriteria(fieldCriteria);

		// 2: inner join
		Join fieldDetailsJoin = new Join("O365LayoutComponents", "O365Components", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN);
		fieldQuery.addJoin(fieldDetailsJoin);

		fieldQuery.addSelectColumn(Column.getColumn("O365LayoutComponents", "*"));
		fieldQuery.addSelectColumn(Column.getColumn("O365Components", "*"));

		// Sorts ascending by PRIORITY. Only the first row is used below, so this matters only if
		// the id matches more than one row.
		fieldQuery.addSortColumn(new SortColumn("O365LayoutComponents", "PRIORITY", true));

		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(fieldQuery, connection);
			// If no row matches, init is skipped and the fields keep their earlier values.
			if (dataSet.next())
			{
				init(dataSet);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillFieldDetails for layout component ::" + layoutFieldId, e);
			// Wraps checked failures so callers of init(Long) need no throws clause.
			throw new RuntimeException(e);
		}
		finally
		{
			// Runs on success and on failure alike, including when executeQuery threw and dataSet
			// is still null.
			DBUtil.safeClose(connection, dataSet);
		}
	}

	/**
	 * Left to subclasses; the selectable values are not built here.
	 */
	public abstract JSONArray getValueMap();

	public void setAccountId(Long accountId)
	{
		this.accountId = accountId;
	}

	/**
	 * Treats null and "" alike, which covers both forms an absent VALUE can take after the init
	 * methods.
	 */
	boolean isEmptyValue(){
		return value == null || value.isEmpty();
	}
}
