/*
 * Converts field values between three forms: the string stored in the database, the text shown in
 * the UI, and the literal passed to PowerShell cmdlets. Each conversion method first catches null
 * strings with CmdletHandler.isNullString, then returns values of unrecognized data types
 * unchanged, then switches on the ObjectType constant. Numbers are parsed through getLongOfObject
 * and unlimited is detected through isUnlimitedValue, so the -1 that getDBValueForDisplayValue
 * stores for unlimited is read back as unlimited by the other two converters. The static block
 * loads the resource bundle and the default admin user id once; display conversions need rb, and
 * the overload that takes inputFieldName uses defaultUserId. getServiceNameFromCode separately
 * maps license service codes to resource keys.
 */
package com.calvodex.o365.server.management.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.management.ObjectType;
import com.calvodex.o365.server.management.components.LayoutConstants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

/**
 * All members are static, so callers use the class name directly; LayoutConstants is implemented
 * only to bring its constants into scope.
 */
public class UIDataHandler implements LayoutConstants 
{	
	/**
	 * Turns message keys into localized text for display values; it stays null if the static block
	 * fails before assigning it, and every rb.getString call then throws NullPointerException.
	 */
	public static ADSResourceBundle rb;
	/**
	 * User whose time zone formats DATE_RANGE values when the overload without a userId is called.
	 */
	public static Long defaultUserId;

	/**
	 * Runs once at class load; any exception is printed and swallowed, so a failure leaves
	 * whichever field was not yet assigned null instead of stopping class loading.
	 */
	static 
	{
		try{
		rb=I18N.getInstance().getBundle();
		defaultUserId=RoleHandler.getDefaultAdminUserId();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Matches by suffix, testing the branches top to bottom and returning the first hit, so any
	 * prefix before the code is ignored: "prefix:SWAY" gives the sway key. The result is either a
	 * resource key or, when nothing matches, the code itself, so callers must handle both. A null
	 * code throws NullPointerException.
	 */
	public static String getServiceNameFromCode(String serviceCode) {
		if (serviceCode.endsWith("RMS_S_ADHOC")) {
			return "o365.report.license_details.license_type_rms_adhoc";
		} else if (serviceCode.endsWith("AAD_PREMIUM_P2")) {
			return "o365.report.license_details.license_type_aad_p2";
		} else if (serviceCode.endsWith("MFA_PREMIUM")) {
			return "o365.report.license_details.license_type_mfa";
		} else if (serviceCode.endsWith("AAD_PREMIUM")) {
			return "o365.report.license_details.license_type_aad";
		} else if (serviceCode.endsWith("SWAY")) {
			return "o365.report.license_details.license_type_sway";
		} else if (serviceCode.endsWith("INTUNE_O365")) {
			return "o365.report.license_details.license_type_intune_o365";
		} else if (serviceCode.endsWith("YAMMER_ENTERPRISE") || serviceCode.endsWith("YAMMER_MIDSIZE")) {
			return "o365.report.license_details.license_type_yammer";
		} else if (serviceCode.endsWith("RMS_S_ENTERPRISE")) {
			return "o365.report.license_details.license_type_rightsmanagement";
		} else if (serviceCode.endsWith("OFFICESUBSCRIPTION")) {
			return "o365.report.license_details.license_type_officesubscription";
		} else if (serviceCode.endsWith("SHAREPOINTWAC")) {
			return "o365.report.license_details.license_type_sharepoint_online";
		} else if (serviceCode.endsWith("PROJECTWORKMANAGEMENT")) {
			return "o365.report.license_details.license_type_projectworkmanagement";
		} else if (serviceCode.endsWith("BI_AZURE_P0")) {
			return "o365.report.license_details.license_type_bi_azure_p0";
		} else if (serviceCode.endsWith("BI_AZURE_P2")) {
			return "o365.report.license_details.license_type_bi_azure_p2";
		} else if (serviceCode.endsWith("MCOSTANDARD")) {
			return "o365.report.license_details.license_type_mcostandard";
		} else if (serviceCode.endsWith("SHAREPOINTENTERPRISE")) {
			return "o365.report.license_details.license_type_sharepointenterprise";
		} else if (serviceCode.endsWith("EXCHANGE_S_ENTERPRISE") || serviceCode.endsWith("EXCHANGE_S_STANDARD")) {
			return "o365.report.license_details.license_type_exchange_s_enterprise";
		} else if (serviceCode.endsWith("MCVOICECONF")) {
			return "o365.report.license_details.license_type_mcvoiceconf";
		} else if (serviceCode.endsWith("EXCHANGE_L_STANDARD") || serviceCode.endsWith("EXCHANGE_S_STANDARD_MIDMARKET")) {
			return "o365.report.license_details.license_type_exchange_online_plan1";
		} else if (serviceCode.endsWith("MCOLITE") || serviceCode.endsWith("MCOSTANDARD_MIDMARKET")) {
			return "o365.report.license_details.license_type_lync_plan1";
		} else if (serviceCode.endsWith("SHAREPOINTLITE") || serviceCode.endsWith("SHAREPOINTENTERPRISE_MIDMARKET")) {
			return "o365.report.license_details.license_type_sharepoint_plan1";
		} else if (serviceCode.endsWith("OFFICE_PRO_PLUS_SUBSCRIPTION_SMBIZ")
				|| serviceCode.endsWith("OFFICESUBSCRIPTION") || serviceCode.endsWith("OFFICESUBSCRIPTION_GOV")) {
			return "o365.report.license_details.license_type_office_pro_plus";
		} else if (serviceCode.endsWith("MIDSIZEPACK")) {
			return "o365.report.license_details.license_type_midsizepack";
		} else if (serviceCode.endsWith("EXCHANGE_S_DESKLESS") || serviceCode.endsWith("EXCHANGE_S_DESKLESS_GOV")) {
			return "o365.report.license_details.license_type_exchange_s_deskless";
		} else if (serviceCode.endsWith("SHAREPOINTDESKLESS") || serviceCode.endsWith("SHAREPOINTDESKLESS_GOV")) {
			return "o365.report.license_details.license_type_sharepointdeskless";
		} else if (serviceCode.endsWith("STANDARDPACK_STUDENT")) {
			return "o365.report.license_details.license_type_standardpack_student";
		} else if (serviceCode.endsWith("STANDARDPACK_FACULTY")) {
			return "o365.report.license_details.license_type_standardpack_faculty";
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_FACULTY")) {
			return "o365.report.license_details.license_type_standardwoffpack_faculty";
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_STUDENT")) {
			return "o365.report.license_details.license_type_standardwoffpack_student";
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_IW_STUDENT")) {
			return "o365.report.license_details.license_type_standardwoffpack_iw_student";
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_IW_FACULTY")) {
			return "o365.report.license_details.license_type_standardwoffpack_iw_faculty";
		} else if (serviceCode.endsWith("EOP_ENTERPRISE_FACULTY")) {
			return "o365.report.license_details.license_type_eop_enterprise_faculty";
		} else if (serviceCode.endsWith("EXCHANGESTANDARD_STUDENT")) {
			return "o365.report.license_details.license_type_exchangestandard_student";
		} else if (serviceCode.endsWith("OFFICESUBSCRIPTION_STUDENT")) {
			return "o365.report.license_details.license_type_officesubscription_student";
		} else if (serviceCode.endsWith("STANDARDPACK_GOV")) {
			return "o365.report.license_details.license_type_standardpack_gov";
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_GOV")) {
			return "o365.report.license_details.license_type_standardwoffpack_gov";
		} else if (serviceCode.endsWith("ENTERPRISEPACK_GOV")) {
			return "o365.report.license_details.license_type_enterprisepack_gov";
		} else if (serviceCode.endsWith("ENTERPRISEWITHSCAL_GOV")) {
			return "o365.report.license_details.license_type_enterprisewithscal_gov";
		} else if (serviceCode.endsWith("DESKLESSPACK_GOV")) {
			return "o365.report.license_details.license_type_desklesspack_gov";
		} else if (serviceCode.endsWith("ESKLESSWOFFPACK_GOV")) {
			return "o365.report.license_details.license_type_esklesswoffpack_gov";
		} else if (serviceCode.endsWith("EXCHANGESTANDARD_GOV")) {
			return "o365.report.license_details.license_type_exchangestandard_gov";
		} else if (serviceCode.endsWith("EXCHANGEENTERPRISE_GOV")) {
			return "o365.report.license_details.license_type_exchangeenterprise_gov";
		} else if (serviceCode.endsWith("MCOSTANDARD_GOV")) {
			return "o365.report.license_details.license_type_mcostandard_gov";
		} else if (serviceCode.endsWith("SHAREPOINTWAC_GOV")) {
			return "o365.report.license_details.license_type_sharepointwac_gov";
		} else if (serviceCode.endsWith("SHAREPOINTENTERPRISE_GOV")) {
			return "o365.report.license_details.license_type_sharepointenterprise_gov";
		} else if (serviceCode.endsWith("EXCHANGE_S_ENTERPRISE_GOV")) {
			return "o365.report.license_details.license_type_exchange_s_enterprise_gov";
		} else if (serviceCode.endsWith("EXCHANGE_S_ARCHIVE_ADDON_GOV")) {
			return "o365.report.license_details.license_type_exchange_s_archive_addon_gov";
		} else if (serviceCode.endsWith("LITEPACK")) {
			return "o365.report.license_details.license_type_litepack";
		} else if (serviceCode.endsWith("STANDARDPACK")) {
			return "o365.report.license_details.license_type_standardpack";
		} else if (serviceCode.endsWith("STANDARDWOFFPACK")) {
			return "o365.report.license_details.license_type_standardwoffpack";
		} else if (serviceCode.endsWith("DESKLESSPACK")) {
			return "o365.report.license_details.license_type_desklesspack";
		} else if (serviceCode.endsWith("INTUNE_A")) {
			return "o365.report.license_details.license_type_intune_a";
		} else if (serviceCode.endsWith("BI_AZURE_P1")) {
			return "o365.report.license_details.license_type_bi_azure_p1";
		} else if (serviceCode.endsWith("ONEDRIVESTANDARD")) {
			return "o365.report.license_details.license_type_onedrivestandard";
		} else if (serviceCode.endsWith("FLOW_O365_P2")) {
			return "o365.report.license_details.license_type_flow_o365_p2";
		} else if (serviceCode.endsWith("FORMS_PLAN_E3")) {
			return "o365.report.license_details.license_type_forms_plan_e3";
		} else if (serviceCode.endsWith("POWERAPPS_O365_P2")) {
			return "o365.report.license_details.license_type_powerapps_o365_p2";
		} else if (serviceCode.endsWith("TEAMS1")) {
			return "o365.report.license_details.license_type_teams1";
		} else if (serviceCode.endsWith("STREAM_O365_E3")) {
			return "o365.report.license_details.license_type_stream_o365_e3";
		} else if (serviceCode.endsWith("STREAM")) {
			return "o365.report.license_details.license_type_stream";
		} else {
			// Unknown codes pass through unchanged rather than mapping to a generic label.
			return serviceCode;
		}
	}
	
	/**
	 * Numbers are truncated through longValue, so 2.9 gives 2; null and any other type give 0.
	 */
	public static Long getLongOfObject(Object value){
		
		if(value != null){
			if(value instanceof Number){
				return ((Number) value).longValue();
			}
			else if(value instanceof String){
				if(!CmdletHandler.isNullString((String)value)){
					// The regex only checks that the raw, untrimmed string begins with an optional
					// sign and a digit. " 5" therefore fails and gives 0, "5 " passes and trims to
					// 5, and "12abc" passes the regex but makes parseLong throw
					// NumberFormatException to the caller.
					if(((String)value).matches("[+-]?[0-9].*")){		
						return Long.parseLong(((String)value).trim());
					}
				}
			}
		}
		return 0L;
	}
	
	/**
	 * For a String, the word "unlimited" in any case and the stored value "-1" count; otherwise a
	 * numeric -1 is treated as unlimited.
	 */
	public static boolean isUnlimitedValue(Object value){		
		
		if(value instanceof String){
			return ((String) value).equalsIgnoreCase("unlimited") || ((String) value).trim().equals("-1");
		}
		// Non-strings go through getLongOfObject, so null gives 0 and is not unlimited.
		return getLongOfObject(value) == -1;
	}
	
	/**
	 * Integer division rounds down: 1536 gives "1 KB". Zero and negatives, including the unlimited
	 * -1, give "0 KB", so callers test isUnlimitedValue first.
	 */
	public static String getBytesInKB(Object value){
		
		Long val = getLongOfObject(value);
		
		if(val > 0){
			return (val/1024)+" KB";
		}
		return "0 KB";
	}
	
	public static String getBytesInMB(Object value){
		
		Long val = getLongOfObject(value);
		
		if(val > 0){
			// 1024*1024 is an int, widened to long against val: 3145728 gives "3 MB", and 1048575
			// gives "0 MB".
			return (val/(1024*1024))+" MB";
		}
		return "0 MB";
	}
	
	/**
	 * inputFieldName is not used; the conversion runs with defaultUserId for time zone formatting.
	 */
	public static Object getDisplayValueForDBValue(String dataType, String inputFieldName, String fieldValue) {
		
		return getDisplayValueForDBValue(dataType,fieldValue,defaultUserId);
	}

	/**
	 * Returns a localized String for most types, a JSONArray for O365_LICENSES, or null on a
	 * database error in MULTI_SELECT, hence the Object return type.
	 */
	public static Object getDisplayValueForDBValue(String dataType, String fieldValue, Long userId)
	{
		// Null or empty stored values show as an empty string.
		if(CmdletHandler.isNullString(fieldValue))
		{
			return "";
		}

		// Unknown type names are returned raw, which also keeps ObjectType.valueOf from throwing
		// IllegalArgumentException below.
		if(!ObjectType.isValidEnum(dataType))
		{
			return fieldValue;
		}

		switch(ObjectType.valueOf(dataType))
		{
			case TRUE_OR_FALSE:
			{
				if(CmdletHandler.isPowerShellTrue(fieldValue))
				{
					return rb.getString("o365.input_fields.true");
				}
				else
				{
					return rb.getString("o365.input_fields.false");
				}
			}

			case  YES_OR_NO:
			{
				if(CmdletHandler.isPowerShellTrue(fieldValue))
				{
					return rb.getString("o365.input_fields.yes");
				}
				else
				{
					return rb.getString("o365.input_fields.no");
				}
			}

			case ENABLED_OR_DISABLED:
			{
				if(CmdletHandler.isPowerShellTrue(fieldValue))
				{
					return rb.getString("o365.input_fields.enabled");
				}
				else
				{
					return rb.getString("o365.input_fields.disabled");
				}
			}

			// With no matching row, the value is returned unchanged
			case SINGLE_SELECT:
			{
				// SINGLE_SELECT finds the row whose SERVER_VALUE equals the stored value; its
				// CLIENT_VALUE is a resource key that rb translates.
				Criteria selectCriteria = new Criteria(Column.getColumn("O365DropdownRadioMenuVals", "SERVER_VALUE"), fieldValue, QueryConstants.EQUAL);
				try {
					DataObject obj = DataAccess.get("O365DropdownRadioMenuVals", selectCriteria);
					if (!obj.isEmpty()) {
						// If several rows share the server value, only the first is used.
						Row row = obj.getFirstRow("O365DropdownRadioMenuVals");
						return rb.getString((String) row.get("CLIENT_VALUE"));
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
					return fieldValue;
				}
				return fieldValue;
			}

			case  MULTI_SELECT:
			{
				// Splitting does not trim, so "A, B" looks up " B" with its leading space.
				String[] vals = fieldValue.split(",");
				Criteria multiSelectCriteria = new Criteria(Column.getColumn("O365DropdownRadioMenuVals", "SERVER_VALUE"), vals, QueryConstants.IN);
				try {
					DataObject obj = DataAccess.get("O365DropdownRadioMenuVals", multiSelectCriteria);
					if (!obj.isEmpty()) {
						Iterator<Row> rows = obj.getRows("O365DropdownRadioMenuVals");
						// The set removes duplicate labels but does not keep input order, so the
						// joined text may be reordered; stored values with no row are dropped
						// whenever at least one row matched. For example, "A,B,Z" with rows only
						// for A and B yields two labels joined by a comma.
						Set<String> valsSet = new HashSet<String>();
						while (rows.hasNext()) {
							Row row = rows.next();
							valsSet.add(rb.getString((String) row.get("CLIENT_VALUE")));
						}
						String clientValue = "";
						Iterator<String> valsItr = valsSet.iterator();
						while (valsItr.hasNext()) {
							clientValue += valsItr.next();
							if (valsItr.hasNext()) {
								clientValue += ",";
							}
						}
						return clientValue;
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
					// A database error yields null here, whereas SINGLE_SELECT falls back to the
					// raw value.
					return null;
				}
				// Reached only when no stored value had a row; the comma-separated raw string is
				// shown.
				return fieldValue;
			}

			case NO_OF_DAYS:
			{
				// The unlimited check runs first, so "-1" shows the unlimited label rather than
				// "-1 days"; otherwise "30" becomes "30" plus a space and the localized days word.
				if(isUnlimitedValue(fieldValue)){
					return rb.getString("o365.mgmt.input.common.unlimited");
				}
				return fieldValue + " " + rb.getString("o365.mgmt.input.common.days");
			}
			
			case DATE_RANGE:
			{
				String val="";
				try{
					// When every entry is numeric, each is an epoch value formatted in the user's
					// time zone and the entries are joined with " - ", so "1000,2000" becomes the
					// two formatted dates with " - " between them; otherwise the raw entries are
					// joined the same way.
					if(CmdletHandler.isNumberArray(fieldValue)){
						String[] dates=fieldValue.split(",");
						for(int itr=0;itr<dates.length;itr++){
							if(itr!=dates.length-1){
								val+=TimeZoneHandler.getDateTime(Long.parseLong(dates[itr]), userId)+" - ";
							}
							else
								val+=TimeZoneHandler.getDateTime(Long.parseLong(dates[itr]), userId);

						}
					}
					else{
						String[] dates=fieldValue.split(",");
						for(int itr=0;itr<dates.length;itr++){
							if(itr!=dates.length-1){
								val+=dates[itr]+" - ";
							}
							else
								val+=dates[itr];

						}
					}
					return val;
				}
				catch(Exception e)
				{
					// Any failure, such as a parse or time zone error, shows the stored string
					// unchanged.
					return fieldValue;
				}

			}
			
			case O365_LICENSES:
			{
				try {
					// Valid JSON is returned as a JSONArray object for the caller to render;
					// invalid JSON falls back to the raw string.
					return new JSONArray(fieldValue);
				} catch (Exception e) {
					return fieldValue;
				}
			}
			
			case SIZE_IN_KB:
			{
				// Stored sizes are bytes; unlimited is tested before conversion because
				// getBytesInKB would turn -1 into "0 KB".
				if(isUnlimitedValue(fieldValue)){
					return rb.getString("o365.mgmt.input.common.unlimited");
				}
				return getBytesInKB(fieldValue);
			}

			case SIZE_IN_MB:
			{
				if(isUnlimitedValue(fieldValue)){
					return rb.getString("o365.mgmt.input.common.unlimited");
				}
				return getBytesInMB(fieldValue);
			}
			
			default:
			{
				return fieldValue;
			}
		}
	}

	/**
	 * Produces the literal text for a cmdlet argument from a stored value.
	 */
	public static String getPowerShellValueForDBValue(String dataType, String fieldValue) {

		if (CmdletHandler.isNullString(fieldValue)) {
			// PowerShell's null literal, so an empty field clears the parameter rather than
			// passing an empty string.
			return "$null";

		}

		if (!ObjectType.isValidEnum(dataType)) {
			return fieldValue;
		}

		switch (ObjectType.valueOf(dataType)) {

			// All four boolean-like types become PowerShell's $true or $false, whatever wording
			// the UI uses.
			case ENABLED_OR_DISABLED:
			case TRUE_OR_FALSE:
			case YES_OR_NO:
			case BOOLEAN: {
				if (CmdletHandler.isPowerShellTrue(fieldValue)) {
					return "$true";
				} else {
					return "$false";
				}
			}
			case NO_OF_DAYS: {
				if (isUnlimitedValue(fieldValue)) {
					// PowerShell's unlimited token, matching the stored -1 or the word.
					return "Unlimited";
				}
				return fieldValue;
			}
			case SIZE_IN_KB: {
				// A value that already carries its unit is lowercased, and every space and every
				// "s" is removed: "10 KBs" gives "10kb". Plain numbers are sent as bytes with a
				// "B" suffix, so "2048" gives "2048B" and non-numeric text gives "0B".
				if (fieldValue.toLowerCase().contains("kb")) {
					fieldValue = fieldValue.toLowerCase();
					return fieldValue.replace(" ", "").replace("s", "");
				}
				if (isUnlimitedValue(fieldValue)) {
					return "Unlimited";
				}
				return getLongOfObject(fieldValue)+"B";
			}
			case SIZE_IN_MB: {
				if (fieldValue.toLowerCase().contains("mb")) {
					fieldValue = fieldValue.toLowerCase();
					return fieldValue.replace(" ", "").replace("s", "");
				}
				if (isUnlimitedValue(fieldValue)) {
					return "Unlimited";
				}
				return getLongOfObject(fieldValue)+"B";
			}
			default: {
				return fieldValue;
			}
		}
	}

	/**
	 * Reverses the display conversion, producing a Boolean, a Long, the original String, or null
	 * for the database.
	 */
	public static Object getDBValueForDisplayValue(String dataType, String displayValue) {
		// Unlike the other two converters, empty input maps to null here.
		if (CmdletHandler.isNullString(displayValue)) {
			return null;

		}

		if (!ObjectType.isValidEnum(dataType)) {
			return displayValue;
		}

		switch (ObjectType.valueOf(dataType)) {

			case ENABLED_OR_DISABLED: {
				// Matching is case-insensitive and by substring; "enabled" is tested first, and
				// "disabled" does not contain it, so the order is safe for these two words. Other
				// text falls back to isPowerShellTrue.
				if (displayValue.toLowerCase().contains("enabled")) {
					return true;
				} else if (displayValue.toLowerCase().contains("disabled")) {
					return false;
				}
				return CmdletHandler.isPowerShellTrue(displayValue);
			}

			case TRUE_OR_FALSE: {
				return CmdletHandler.isPowerShellTrue(displayValue) ? true : false;
			}

			case YES_OR_NO: {
				// Any text containing "no", such as "none", counts as false once "yes" has not
				// matched.
				if (displayValue.toLowerCase().contains("yes")) {
					return true;
				} else if (displayValue.toLowerCase().contains("no")) {
					return false;
				}
				return CmdletHandler.isPowerShellTrue(displayValue);
			}

			case NO_OF_DAYS: {
				if (isUnlimitedValue(displayValue)) {
					// Unlimited is stored as -1, which isUnlimitedValue recognizes when it is read
					// back, as text or as a number.
					return -1L;
				}
				// The days label after the number is dropped: "30 days" gives 30.
				return getLongOfObject(displayValue.split(" ")[0]);
			}
			case SIZE_IN_KB: {
				// "10 KB" drops the unit and spaces to give 10 × 1024 = 10240; a plain number is
				// also taken as kilobytes, reversing getBytesInKB.
				if (displayValue.toLowerCase().contains("kb")) {
					return getLongOfObject(displayValue.toLowerCase().replace(" ", "").replace("kb", "")) * 1024L;
				}
				if (isUnlimitedValue(displayValue)) {
					// -1 is the stored unlimited value that isUnlimitedValue recognizes on later
					// reads.
					return -1L;

				}
				return getLongOfObject(displayValue) * 1024L;
			}
			case SIZE_IN_MB: {
				if (displayValue.toLowerCase().contains("mb")) {
					// "2 MB" gives 2 × 1024 × 1024 = 2097152 bytes.
					return getLongOfObject(displayValue.toLowerCase().replace(" ", "").replace("mb", "")) * 1024L * 1024L;
				}
				if (isUnlimitedValue(displayValue)) {
					return -1L;

				}
				return getLongOfObject(displayValue) * 1024L * 1024L;
			}

			case BOOLEAN: {
				return CmdletHandler.isPowerShellTrue(displayValue) ? true : false;
			}

			// INT and LONG both produce a Long, and text that is not numeric gives 0.
			case INT: {
				return getLongOfObject(displayValue);
			}
			case LONG: {
				return getLongOfObject(displayValue);
			}

			default: {
				return displayValue;
			}
		}
	}
}
