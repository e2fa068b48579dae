/*
 * Exports a delegation report as a file, either streaming it in the HTTP response or mailing it as
 * an attachment. exportReport builds a ReportExporter.ExportConfig from the table's export
 * details, the requested columns and a logo path, then passes it to export. export loads the class
 * named in CLASS_NAME by reflection so that this class supplies the data provider before the file
 * is written.
 */
package com.calvodex.o365.server.delegation;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HDTExportHandler {

    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Passes no request or response, so export writes through exportConfig.export() rather than
     * streaming.
     */
    public void exportAsFile(JSONObject exportParams, ReportExporter.ExportConfig exportConfig) throws Exception {
        export(exportParams, exportConfig, null, null);
    }

    /**
     * The class in CLASS_NAME needs a no-argument constructor and must declare
     * getExportDataProvider(JSONObject, ExportConfig) itself, since getDeclaredMethod skips
     * inherited methods. The request argument is not used. Failures are printed and rethrown to
     * the caller.
     */
    public void export(JSONObject exportParams, ReportExporter.ExportConfig exportConfig, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Class[] classes = new Class[]{JSONObject.class, ReportExporter.ExportConfig.class};
        try {
            // Load the report's class and let it supply the data provider
            ClassLoader loader = HDTExportHandler.class.getClassLoader();
            // With initialize set to false, the class's static setup runs only when newInstance is
            // called.
            Class cls = Class.forName(exportParams.getString("CLASS_NAME"), false, loader);
            Method minfo = cls.getDeclaredMethod("getExportDataProvider", classes);
            Object obj = cls.newInstance();
            Object result = minfo.invoke(obj, exportParams, exportConfig);
            exportConfig.dataProvider = (ExportInterface.DataProvider) result;
            if (response != null) {
                exportConfig.export(response);
            } else {
                exportConfig.export();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Expects USER_ID, TABLE_NAME and EXPORT_COLUMNS in exportParams; FILE_FORMAT, ALL_HEADER and
     * MAIL_SETTINGS are optional. Any failure is printed and, when the response is present and not
     * yet committed, answered with status 500.
     */
    public static void exportReport(JSONObject exportParams, HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject exportDetails = TableSetterHandler.getExportDetails(exportParams.getString("TABLE_NAME"));
            // CUSTOM_DESC takes precedence over DESCRIPTION; either value is a resource key that
            // is translated below.
            String desc = exportDetails.has("CUSTOM_DESC")? exportDetails.getString("CUSTOM_DESC") : exportDetails.getString("DESCRIPTION");
            Long loginId = exportParams.getLong("USER_ID");
            String fileFormat = exportParams.optString("FILE_FORMAT");
            String currentTime = TimeZoneHandler.getCurrentTime(loginId);
            // The millisecond suffix keeps repeated exports of the same title from sharing a file
            // name.
            String fileName = rb.getString(exportDetails.getString("TITLE")) + "_" + System.currentTimeMillis();
            String logoPath = null;


            ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(exportDetails.getString("TITLE")))
                    .addHeaderProperty(rb.getString("o365.common.text.description"), rb.getString(desc))
                    .addHeaderProperty(rb.getString("o365.common.text.generation_time"), currentTime)
                    .setExportType(fileFormat)
                    .setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
            // EXPORT_COLUMNS must hold a List of Properties rather than a JSONArray, or the cast
            // fails; each entry becomes a column at its list index.
            List<Properties> exportColumns = (List<Properties>) exportParams.get("EXPORT_COLUMNS");
            List<ReportExporter.ExportColumn> exportCols = new ArrayList<ReportExporter.ExportColumn>();

            for (int i = 0; i < exportColumns.size(); i++) {
                Properties exportColumn = exportColumns.get(i);
                ReportExporter.ExportColumn column = new ReportExporter.ExportColumn(exportColumn.getProperty("COLUMN_NAME"), exportColumn.getProperty("COLUMN_DISPLAY_NAME"), i);
                exportCols.add(column);
            }

            exportConfig.setExportColumns(exportCols);
            if(exportDetails.has("LOGO_PATH")) {
                logoPath = exportDetails.getString("LOGO_PATH");
            } else {
                logoPath = JRDesignUtil.getLogoPath(loginId);
            }

            // PDF exports get the path prefixed with two parent directories, and ALL_HEADER (false
            // when absent) is applied only when a logo is set.
            if(logoPath != null) {
                if(fileFormat.equalsIgnoreCase("pdf")) {
                    logoPath = "../../" + logoPath;
                }
                exportConfig.setLogoPath(logoPath);
                exportConfig.setExcludeLogoInAllHeaders(exportParams.optBoolean("ALL_HEADER"));
            }

            // MAIL_SETTINGS is a JSON string that must carry SUBJECT, DESCRIPTION and TO_MAIL;
            // when it is present the file is mailed and the response is not passed to the export.
            if (exportParams.has("MAIL_SETTINGS")) {
                JSONObject mailSettings = new JSONObject(exportParams.getString("MAIL_SETTINGS"));
                exportConfig.setMailSettings(mailSettings.getString("SUBJECT"), mailSettings.getString("DESCRIPTION"), mailSettings.getString("TO_MAIL"));
                // Sending Attachment to given Users email id.
                new HDTExportHandler().exportAsFile(exportParams, exportConfig);
            } else {
                new HDTExportHandler().export(exportParams, exportConfig, request, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (response != null && !response.isCommitted()) {
                try {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
}
