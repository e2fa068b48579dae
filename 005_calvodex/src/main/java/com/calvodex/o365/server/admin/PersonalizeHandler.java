/*
 * Reads and writes per-user display settings kept in O365PersonalizeSettings. When a user has no
 * row of their own, it falls back to the one O365SystemDefaults row. getUserPersonalizedSettings
 * builds a JSON map from a row's non-null columns and fills in USER_LOCALE and TIME_ZONE when they
 * are missing; getPersonalizeSettings adds the choosable zones and formats. updateSettings writes
 * to the user's row and, for the default admin, also to the defaults row, so that admin's choices
 * become every other user's fallback. restoreDefaults removes the user's rows, and for the default
 * admin it also clears the logo path and deletes the uploaded logo file.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

public class PersonalizeHandler {

	/** ADS locale id each user last chose (put by the locale change of the Exchange module). */
	public static java.util.Map<Long, Long> userVsLocale = new java.util.concurrent.ConcurrentHashMap<Long, Long>();

	public static JSONObject getPersonalizeSettings(Long userId) {
		JSONObject personalizeSettings = null;
		try {
			// On any exception the trace is printed and the partial result is returned: null if
			// the lookup failed, or the settings without the AVAILABLE_* lists.
			personalizeSettings = getUserPersonalizedSettings(userId);
			Locale locale = (Locale) personalizeSettings.get("USER_LOCALE");
			personalizeSettings.put("AVAILABLE_TIME_ZONES", TimeZoneHandler.getAvailableTimeZones(locale));
			personalizeSettings.put("AVAILABLE_DATE_FORMATS", TimeZoneHandler.getDateFormats());
			personalizeSettings.put("AVAILABLE_TIME_FORMATS", TimeZoneHandler.getTimeFormats());

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return personalizeSettings;
	}

	public static JSONObject getUserPersonalizedSettings(Long userId) throws Exception{

		JSONObject personalizeSettings = null;

		Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings","USER_ID"),userId,QueryConstants.EQUAL);
		DataObject dO=CommonUtil.getPersistence().get("O365PersonalizeSettings",c);
		// Only the first matching row is read. Null columns are left out, so the has() checks
		// below treat them as unset.
		if(!dO.isEmpty()){
			personalizeSettings = new JSONObject();
			Row row = dO.getFirstRow("O365PersonalizeSettings");
			List<String> columns = row.getColumns();
			for(String col: columns){
				if(row.get(col) != null){
					personalizeSettings.put(col, row.get(col));
				}
			}
		}
		else{
			// With no user row, the system defaults are copied in. An empty object stands in when
			// that table has no row or the read failed, so the code below can still add keys.
			personalizeSettings = getDefaultSettings();
			if(personalizeSettings == null){
				personalizeSettings = new JSONObject();
			}
		}
		Locale locale = null;
		if(! personalizeSettings.has("USER_LOCALE")){
			Long localeId = I18NUtil.getLocaleId(userId);
			// With no locale id saved for the user, the default admin's locale id is tried, then
			// the application's default locale. For example, a new user gets the language the
			// default admin picked.
			if(localeId == null){
				userId = RoleHandler.getDefaultAdminUserId();
				localeId = I18NUtil.getLocaleId(userId);
			}
			locale = localeId != null ? I18NUtil.getLocale(localeId) : I18NUtil.getDefaultLocale();
			personalizeSettings.put("USER_LOCALE", locale);
		}
		else {
			locale = (Locale) personalizeSettings.get("USER_LOCALE");
		}
		if(! personalizeSettings.has("TIME_ZONE")){
			// Stored as the zone ID string taken from the JVM default, not as a TimeZone object.
			personalizeSettings.put("TIME_ZONE", TimeZone.getDefault().getID());
		}
		return personalizeSettings;
	}

	public static JSONObject getDefaultSettings(){
		JSONObject personalizeSettings = null;
		try{
			// A null criteria reads the whole table; only its first row is used as the system-wide
			// defaults.
			DataObject dO=CommonUtil.getPersistence().get("O365SystemDefaults",(Criteria)null);
			if(!dO.isEmpty()){
				personalizeSettings = new JSONObject();
				Row row = dO.getFirstRow("O365SystemDefaults");
				List<String> columns = row.getColumns();
				for(String col: columns){
					if(row.get(col) != null){
						personalizeSettings.put(col, row.get(col));
					}
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return personalizeSettings;
	}

	public static void updateSettings(Long userId, JSONObject personalizeSettings){
		JSONObject ret = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings","USER_ID"),userId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("O365PersonalizeSettings",c);
			Row row = null;
			if(!dO.isEmpty()){
				// Only columns whose names appear as keys in the JSON are changed; all other
				// columns keep their stored values.
				row = dO.getRow("O365PersonalizeSettings");
				updateRows(personalizeSettings, row);
				dO.updateRow(row);
			}
			else{
				row = new Row("O365PersonalizeSettings");
				row.set("USER_ID", userId);
				updateRows(personalizeSettings,row);
				dO.addRow(row);
			}
			CommonUtil.getPersistence().update(dO);

			// Settings saved by the default admin also overwrite the system defaults row, which is
			// what users without their own row receive. The user's own row is already committed
			// before this step.
			if(RoleHandler.isDefaultAdmin(userId)) {
				dO=CommonUtil.getPersistence().get("O365SystemDefaults" , (Criteria)null);
				row = dO.getFirstRow("O365SystemDefaults");
				updateRows(personalizeSettings, row);
				dO.updateRow(row);
				CommonUtil.getPersistence().update(dO);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private static void updateRows(JSONObject personalizeSettings, Row row){
		try{
			List<String> columns = row.getColumns();
			for(String col : columns){
				// Each value is read as a string and converted to the column's type. A conversion
				// error ends the whole loop, leaving earlier columns set and later ones untouched,
				// and it is only printed.
				if(personalizeSettings.has(col)){
					row.set(col, MetaDataUtil.convert(personalizeSettings.getString(col), row.getColumnType(col)));
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/** Sets one column of the O365SystemDefaults row (adding the row when there is none). */
	public static void updateO365SystemDefaults(String column, Object value) throws Exception {
		DataObject dO = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria) null);
		// A null first row means the defaults table is empty; the new row then holds only the
		// given column.
		Row row = dO.getFirstRow("O365SystemDefaults");
		if (row == null) {
			row = new Row("O365SystemDefaults");
			row.set(column, value);
			dO.addRow(row);
		} else {
			row.set(column, value);
			dO.updateRow(row);
		}
		CommonUtil.getPersistence().update(dO);
	}

	/** The user's locale as getUserPersonalizedSettings gives it; the browser's when that fails. */
	public static Locale getLocaleForUser(Long userId, javax.servlet.http.HttpServletRequest request) {
		try {
			// The browser locale is used only when the lookup throws, not when no locale is
			// stored, because getUserPersonalizedSettings fills USER_LOCALE itself.
			return (Locale) getUserPersonalizedSettings(userId).get("USER_LOCALE");
		} catch (Exception e) {
			e.printStackTrace();
			return request.getLocale();
		}
	}

	public static void restoreDefaults(Long userId){
		try {
			Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings","USER_ID"),userId,QueryConstants.EQUAL);
			// Removes every O365PersonalizeSettings row for the user, so the next read falls back
			// to the system defaults.
			CommonUtil.getPersistence().delete(c);
			if(RoleHandler.isDefaultAdmin(userId)){
				DataObject dO=CommonUtil.getPersistence().get("O365SystemDefaults",(Criteria)null);
				Row row = dO.getFirstRow("O365SystemDefaults");
				// For the default admin only the logo is reset; the other default columns keep the
				// values that admin last saved.
				row.set("LOGO_PATH", null);
				dO.updateRow(row);
				CommonUtil.getPersistence().update(dO);
				deleteCustomLogo();
			}
			// Dropping the saved locale id sends this user's locale back to the fallback chain in
			// getUserPersonalizedSettings.
			c = new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static void changePassword(String oldPass, String newPass) throws Exception {
		ChangePasswordHandler.changePassword(oldPass, newPass);
	}

	public static void deleteCustomLogo() throws Exception{

		String serverHome = System.getProperty("user.dir");
		// The path is built from the process working directory, going one level up into
		// webapps/o365/webclient/images/uploaded. The file name is fixed, so only the one product
		// logo is affected.
		String directory = new String( serverHome+File.separator +".."+File.separator +"webapps"+ File.separator+"o365"+File.separator+"webclient"+File.separator+"images"+File.separator+"uploaded");

		File logo = new File(directory + File.separator + "PRODUCT_LOGO.png");
		if(logo.exists()){
			logo.delete();
		}
	}

	public static String storeFile(FormFile formFile, String directory, String fileName) throws Exception{
		FileOutputStream fOut = null;
		try
		{
			// The whole upload is held in memory as one byte array, and a file of the same name is
			// overwritten.
			byte[] file = formFile.getFileData();
			File saveDir = new File(directory);
			if(!saveDir.exists()){
				saveDir.mkdirs();
			}
			File saveFile = new File(directory + File.separator + fileName);
			fOut = new FileOutputStream(saveFile);
			fOut.write(file);
			return saveFile.getAbsolutePath();
		}
		catch(FileNotFoundException ex)
		{
			// An open failure, such as an unwritable path, is reported under this key; other write
			// errors use the io_excep key.
			throw new Exception("o365.personalize.logo.file_not_found");
		}
		catch(IOException ex)
		{
			throw new Exception("o365.personalize.logo.io_excep");
		}
		finally
		{
			try
			{
				// Closing in finally releases the stream on success and on failure. A close error
				// is only printed and does not replace the result or exception.
				if(fOut !=null)
				fOut.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
