/*
 * Holds the shared base for report exporters and the configuration that drives an export.
 * ExportConfig is filled through chained setters; export() then picks the exporter subclass from
 * the type, calls its onStart to prepare the storage folder and result file, and hands control to
 * the data provider, which pushes each row into onNext and finally calls onComplete.
 * DefaultDataProvider reads rows from a SelectQuery by column name. After a successful run the
 * result may be mailed or copied to an HTTP response, and a failure goes to both the provider's
 * and the exporter's onException.
 */
package com.calvodex.o365.server.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.management.handler.CmdletHandler;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class ReportExporter {
    /**
     * Configuration passed to onStart; subclasses read title, columns, flags and paths from it
     * throughout the export.
     */
    public ExportConfig exporter;
    public ExportInterface.DataHandler dataHandler;
    public List<ExportColumn> exportColumns;
    public File resultfile;
    /**
     * Rows passed through handleData; export() sends the attachment mail only when this is above
     * zero.
     */
    public int exportedRows = 0;

    public ReportExporter() {
    }

    /**
     * True for null and for strings that are empty or only whitespace; handleData prints such
     * values as "-".
     */
    public static boolean isNull(Object val) {
        return (val == null || (val instanceof String && (((String) val).isEmpty() || ((String) val).trim().isEmpty())));
    }

    /**
     * Replaces every listed character with '_', e.g. "Q1/Q2: Users?" becomes "Q1_Q2_ Users_"; a
     * null name throws NullPointerException.
     */
    public static String escapeFileName(String fileName) {
        char[] illegalCharacters = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
        for (char illegalCharacter : illegalCharacters) {
            fileName = fileName.replace(illegalCharacter, '_');
        }
        return fileName;
    }

    public void onStart(ExportConfig exporter) throws Exception {
        this.exporter = exporter;
        this.exportColumns = exporter.exportColumns;
        this.dataHandler = exporter.dataHandler;

        // If the folder cannot be created, storagePath is switched to the default location, which
        // the mail step later reports as the directory; if that also fails the IOException
        // propagates.
        if (!new File(exporter.storagePath).exists()) {
            try {
                FileUtils.forceMkdir(new File(exporter.storagePath));
            } catch (IOException e) {
                e.printStackTrace();
                exporter.storagePath = ExportConfig.DEFAULT_FILE_STORAGE_LOCATION;
                FileUtils.forceMkdir(new File(exporter.storagePath));
            }
        }

        // E.g. fileName "Users" with type CSV gives Users.csv in the storage folder; an existing
        // file of that name is not truncated here.
        this.resultfile = new File(exporter.storagePath + File.separator + exporter.fileName + "." + exporter.exportType.getFileExtension());
        if (!this.resultfile.exists()) {
            this.resultfile.createNewFile();
        }
    }

    /**
     * Called once per row by the data provider, after onStart and before onComplete, with values
     * in exportColumns order.
     */
    public abstract void onNext(Object[] values) throws Exception;

    /**
     * Empty here; subclasses finish and write their output in it, and it runs inside the data
     * provider's call.
     */
    public void onComplete() throws Exception {

    }

    /**
     * Renders the configured chart SVG through JRDesignUtil; PDFExporter passes the returned value
     * to the template as CHART_PATH and deletes it as a file afterwards.
     */
    public String exportChart() {
        return JRDesignUtil.exportSVGAsImage(exporter.chartSVG);
    }

    /**
     * Counts the row and turns it into one string per column. A data handler, when set, converts
     * every value, nulls included; otherwise blank values become "-" and others use toString.
     * values must not be longer than exportColumns, and trailing columns without a value stay
     * null.
     */
    public String[] handleData(Object[] values) {
        this.exportedRows++;
        String[] customValues = new String[this.exportColumns.size()];
        if (this.dataHandler != null) {
            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                customValues[i] = this.dataHandler.handleValue(this.exportColumns.get(i).columnName, this.exportColumns.get(i).columnDisplayName, val, this.exporter);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                if (isNull(val)) {
                    customValues[i] = "-";
                } else {
                    customValues[i] = (val instanceof String) ? (String) val : val.toString();
                }
            }
        }
        return customValues;
    }

    /**
     * Closes the resource and ignores any exception, so cleanup code can call it without a failure
     * replacing an earlier error.
     */
    public void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Chosen over the Closeable overload when the static type is FileWriter; flushes buffered
     * characters before closing, ignoring errors.
     */
    public void safeClose(FileWriter fileWriter) {
        if (fileWriter != null) {
            try {
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same as the FileWriter overload for FileOutputStream: flush, close, ignore errors.
     */
    public void safeClose(FileOutputStream fileOutputStream) {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    public String getResultFilePath() {
        return this.resultfile.getPath();
    }

    /**
     * Deletes a partially written result file, so a failed export leaves no half-finished output
     * under the storage path.
     */
    public void onException(Exception e) {
        if (this.resultfile.exists()) {
            FileUtils.deleteQuietly(this.resultfile);
        }
    }

    /**
     * columnName is the key used to read the value from the data set, columnDisplayName is also
     * passed to the data handler, and columnIndex only decides the position after sorting.
     */
    public static class ExportColumn implements Comparable<ExportColumn> {
        public String columnName;
        public String columnDisplayName;
        public Integer columnIndex; // for sorting

        public ExportColumn(String columnName, String columnDisplayName, int columnIndex) {
            this.columnName = columnName;
            this.columnDisplayName = columnDisplayName;
            this.columnIndex = columnIndex;
        }

        @Override
        public int compareTo(ExportColumn o) {
            // Ascending by columnIndex, e.g. indexes 3, 1, 2 sort to 1, 2, 3; Collections.sort is
            // stable, so equal indexes keep their relative order.
            return Integer.compare(columnIndex, o.columnIndex);
        }

        @Override
        public String toString() {
            return "ExportColumn{" +
                    "columnDisplayName='" + columnDisplayName + '\'' +
                    ", columnName='" + columnName + '\'' +
                    ", columnIndex=" + columnIndex +
                    '}';
        }
    }

    public static class ExportConstants {
        public enum ExportType {
            PDF, HTML, CSV, XLS;

            /**
             * Matches the end of the lowercased text, so "report.CSV" gives CSV; null or anything
             * unmatched, including "xlsx", falls back to PDF.
             */
            public static ExportType getExportTypeFromExtension(String extension) {
                if (extension == null) {
                    return PDF;
                } else {
                    extension = extension.toLowerCase();
                    if (extension.endsWith("csv")) {
                        return ExportType.CSV;
                    } else if (extension.endsWith("xls")) {
                        return ExportType.XLS;
                    } else if (extension.endsWith("html")) {
                        return ExportType.HTML;
                    } else {
                        return ExportType.PDF;
                    }
                }
            }

            /**
             * Enum name in lower case, e.g. XLS gives "xls"; onStart uses it as the result file
             * extension.
             */
            public String getFileExtension() {
                return toString().toLowerCase();
            }

            public String getFileExtension(String fileName) {
                // A path ending in ".zip" overrides the type, so a zipped result is served with
                // the zip content type.
                if (fileName.endsWith(".zip")) {
                    return "zip";
                } else {
                    return getFileExtension();
                }
            }

            public void setResponseHeader(HttpServletResponse response, String filePath) {
                // reset() clears status, headers and any buffered body before the file is copied;
                // each case sends the last path component as the attachment name.
                response.reset();
                switch (getFileExtension(filePath)) {
                    case "pdf":
                        response.setContentType("application/pdf");
                        response.setHeader("content-disposition", "attachment;filename=\"" + new File(filePath).getName() + "\"");
                        break;
                    case "csv":
                        response.setContentType("application/msexcel-comma");
                        response.setHeader("content-disposition", "attachment;filename=\"" + new File(filePath).getName() + "\"");
                        break;
                    case "xls":
                        response.setContentType("application/xls");
                        response.setHeader("content-disposition", "attachment;filename=\"" + new File(filePath).getName() + "\"");
                        break;
                    case "html":
                        response.setContentType("text/html");
                        response.setHeader("content-disposition", "attachment;filename=\"" + new File(filePath).getName() + "\"");
                        break;
                    case "zip":
                        response.setContentType("application/zip");
                        response.setHeader("content-disposition", "attachment;filename=\"" + new File(filePath).getName() + "\"");
                        break;
                }
            }
        }
    }

    public static class ExportConfig {
        /**
         * Paths under the product install location: JRXML_MODEL is the template PDFExporter loads
         * for every batch, and DEFAULT_FILE_STORAGE_LOCATION is the folder onStart falls back to.
         */
        public static final String WEBAPPS_O365_LOCATION = ProductHandler.INSTALL_LOCATION + File.separator + "webapps" + File.separator + "o365" + File.separator;
        public static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION + File.separator + "webapps" + File.separator + "o365" + File.separator + "schedule-reports";
        public static final String JRXML_MODEL = WEBAPPS_O365_LOCATION + "jrxml" + File.separator + "Office365Reports.xml";
        public List<ExportColumn> exportColumns = new ArrayList<>();
        public String title;
        public String storagePath;
        public String fileName;
        public ExportConstants.ExportType exportType;
        /**
         * Insertion-ordered, so header lines appear under the title in the order they were added;
         * re-adding a key replaces its value in its original position.
         */
        public LinkedHashMap<String, String> headerProperties = new LinkedHashMap<>();
        public JSONObject mailProps;
        public ExportInterface.DataProvider dataProvider;
        public ExportInterface.DataHandler dataHandler;
        /**
         * True unless changed, which removes the logo image from page headers in PDF output.
         */
        public boolean excludeLogoInAllHeaders = true;
        private ReportExporter reportExporter;
        private String chartSVG = null;
        private String logoPath = null;
        private Long userId;
        private SimpleDateFormat sdf;
        private String emptyReportMailContent;

        public ExportConfig(String title) {
            this.title = title;
        }

        public SimpleDateFormat getSdf() {
            return sdf;
        }

        /**
         * To set header columns.
         *
         * @param exportColumns <List<ExportColumn>> field values
         */
        public ExportConfig setExportColumns(List<ExportColumn> exportColumns) {
            this.exportColumns = exportColumns;
            // Sorts the caller's list in place; values built and read in list order therefore
            // follow columnIndex, not the order the columns were supplied.
            Collections.sort(this.exportColumns);
            return this;
        }

        /**
         * Set path of folder and name of file without extension.
         */
        public ExportConfig setFilePath(String storagePath, String fileName) throws UnsupportedEncodingException {
            this.storagePath = storagePath;
            // Only the file name is escaped; storagePath is used as given.
            this.fileName = ReportExporter.escapeFileName(fileName);
            return this;
        }

        /**
         * Adds a key/value line shown under the report title.
         */
        public ExportConfig addHeaderProperty(String headerProperty, String displayName) {
            this.headerProperties.put(headerProperty, displayName);
            return this;
        }


        public ExportConfig setExportType(String extension) {
            this.exportType = ExportConstants.ExportType.getExportTypeFromExtension(extension);
            return this;
        }

        public ExportConfig setMailSettings(String subject, String message, String toAddresses) throws Exception {
            // export() later adds DIRECTORY_PATH, FILE_NAME and ATTACHMENT_TYPE, or replaces
            // MESSAGE with the empty-report text.
            this.mailProps = new JSONObject().put("SUBJECT", subject).put("MESSAGE", message).put("TO_ADDRESSES", toAddresses);
            return this;
        }

        public ExportConfig setExcludeLogoInAllHeaders(boolean excludeLogoInAllHeaders) {
            this.excludeLogoInAllHeaders = excludeLogoInAllHeaders;
            return this;
        }

        public ReportExporter getReportExporter() {
            return reportExporter;
        }

        public ExportConfig setChartSVG(String chartSVG) {
            // A value that CmdletHandler.isNullString rejects leaves chartSVG unchanged; otherwise
            // each broken-bar character becomes three dots.
            if (!CmdletHandler.isNullString(chartSVG)) {
                this.chartSVG = chartSVG.replace("\u00a6", "...");
            }
            return this;
        }

        public void export() throws Exception {
            try {
                // The exporter is created once and reused if export() runs again; the default
                // branch picks CSV.
                if (this.reportExporter == null) {
                    switch (this.exportType) {
                        case CSV:
                            this.reportExporter = new CSVExporter();
                            break;
                        case XLS:
                            this.reportExporter = new XLSExporter();
                            break;
                        case HTML:
                            this.reportExporter = new HTMLExporter();
                            break;
                        case PDF:
                            this.reportExporter = new PDFExporter();
                            break;
                        default:
                            this.reportExporter = new CSVExporter();
                            break;
                    }
                }

                // The exporter must start first: DefaultDataProvider fetches it through
                // getReportExporter, feeds it every row and calls onComplete itself, so all output
                // is written when the provider's onStart returns.
                this.reportExporter.onStart(this);
                this.dataProvider.onStart(this);
            } catch (Exception e) {
                // Provider and exporter are both told of the failure. It is printed and rethrown,
                // so the mail step below does not run.
                this.dataProvider.onException(e);
                this.reportExporter.onException(e);
                e.printStackTrace();
                throw e;
            }
            // Send  mail.
            if (this.mailProps != null) {
                // Zero rows means the file holds no data, so it is deleted and a mail goes out
                // only if empty-report content was set.
                if (this.reportExporter.exportedRows > 0) {
                    this.mailProps.put("DIRECTORY_PATH", storagePath);
                    // Name taken from the exporter's current result path, which PDFExporter
                    // rebuilds in onComplete.
                    this.mailProps.put("FILE_NAME", new File(this.reportExporter.getResultFilePath()).getName());
                    this.mailProps.put("ATTACHMENT_TYPE", "FILE");
                    /*
                     * If the file type is HTML get base64 image string from file and replace it with <img/> node.
                     */
                    if (this.exportType == ExportConstants.ExportType.HTML) {
                        JRDesignUtil.replaceBase64Image(this.reportExporter.getResultFilePath());
                    }
                    MailAction.sendMail(this.mailProps);
                } else {
                    FileUtils.deleteQuietly(new File(this.reportExporter.getResultFilePath()));

                    // If export result is empty then send empty mail content if mail content is exists.
                    if (StringUtils.isNotBlank(this.emptyReportMailContent)) {
                        this.mailProps.put("MESSAGE", this.emptyReportMailContent);
                        MailAction.sendMail(this.mailProps);
                    }
                }
            }
        }

        public void export(HttpServletResponse response) throws Exception {
            // Runs the full export, including any mail step, before the response headers are set
            // and the result file is copied to the response stream.
            export();
            this.exportType.setResponseHeader(response, this.reportExporter.getResultFilePath());
            FileUtils.copyFile(this.reportExporter.resultfile, response.getOutputStream());
        }

        public void setEmptyReportMailContent(String emptyReportMailContent) {
            this.emptyReportMailContent = emptyReportMailContent;
        }

        @Override
        public String toString() {
            return "ExportConfig{" +
                    "exportColumns=" + exportColumns +
                    ", title='" + title + '\'' +
                    ", storagePath='" + storagePath + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", exportType=" + exportType +
                    ", headerProperties=" + headerProperties +
                    ", mailProps=" + mailProps +
                    ", dataProvider=" + dataProvider +
                    ", reportExporter=" + reportExporter +
                    ", dataHandler=" + dataHandler +
                    ", excludeLogoInAllHeaders=" + excludeLogoInAllHeaders +
                    ", chartSVG='" + chartSVG + '\'' +
                    ", logoPath='" + logoPath + '\'' +
                    ", userId=" + userId +
                    ", sdf=" + sdf +
                    '}';
        }

        public String getLogoPath() {
            // Falls back to a bundled image path, so this never returns null and PDFExporter
            // always sets EXS_LOGO_PATH.
            if (this.logoPath == null) {
                return "/webclient/images/me-o365-logo-b.png";
            }
            return logoPath;
        }

        public ExportConfig setLogoPath(String logoPath) {
            this.logoPath = logoPath;
            return this;
        }

        public ExportConfig setUserId(Long id) {
            this.userId = id;
            // The only place sdf is set, so this must be called before exporting a query that
            // returns Timestamp values; DefaultDataProvider formats them with it.
            this.sdf = TimeZoneHandler.getSimpleDateFormat(id);
            return this;
        }

        public String getChartSVG() {
            return chartSVG;
        }
    }

    public static class DefaultDataProvider implements ExportInterface.DataProvider {
        private SelectQuery selectQuery;
        private RelationalAPI relationalAPI;
        private Connection connection;
        private ADSResourceBundle rb;
        private DataSet dataSet;

        public DefaultDataProvider(SelectQuery selectQuery) {
            this.selectQuery = selectQuery;
        }

        @Override
        public void onStart(ExportConfig exportConfig) throws Exception {
            // Set by export() before this method runs; every row below is pushed straight into it.
            ReportExporter reportExporter = exportConfig.getReportExporter();
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            rb = I18N.getInstance().getBundle();

            // Each row becomes an array in exportColumns order, looked up by column name;
            // Timestamp values are formatted to text with getSdf(), everything else is passed as
            // returned.
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            List<ExportColumn> exportColumns = exportConfig.exportColumns;

            int rows = 0;
            while (dataSet.next()) {
                Object[] values = new Object[exportColumns.size()];
                for (int i = 0; i < exportColumns.size(); i++) {
                    ExportColumn exportColumn = exportColumns.get(i);
                    if (dataSet.getValue(exportColumn.columnName) != null && dataSet.getValue(exportColumn.columnName) instanceof Timestamp) {
                        values[i] = exportConfig.getSdf().format((Timestamp) dataSet.getValue(exportColumn.columnName));
                    } else {
                        values[i] = dataSet.getValue(exportColumn.columnName);
                    }
                }
                rows++;
                reportExporter.onNext(values);
            }
            // The connection and data set are closed before onComplete, so the database is
            // released while the exporter writes its final output. If onNext throws, the loop
            // stops and export() calls onException, which closes them.
            DBUtil.safeClose(connection, dataSet);
            reportExporter.onComplete();
        }

        @Override
        public void onException(Exception e) {
            e.printStackTrace();
            // Also runs when onStart failed part-way, when the connection or data set may still be
            // null.
            DBUtil.safeClose(connection, dataSet);
        }
    }

}
