/*
 * Writes export rows to a CSV file in Excel format. onStart turns the column display names into
 * the header row and opens the result file, each onNext converts one row through handleData and
 * prints it as a record, and onComplete or onException closes the writers.
 */
package com.calvodex.o365.server.export;

import java.io.FileWriter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CSVExporter extends ReportExporter {

    private CSVPrinter csvPrinter;
    private FileWriter fileWriter;

    /**
     * Counts the records printed by onNext; the header row is not included.
     */
    int rows = 0;

    @Override
    public void onStart(ExportConfig exporter) throws Exception {

        super.onStart(exporter);

        String[] headers = new String[exportColumns.size()];

        for (int i = 0; i < exportColumns.size(); i++) {
            headers[i] = exportColumns.get(i).columnDisplayName;
        }

        fileWriter = new FileWriter(resultfile);
        csvPrinter = new CSVPrinter(fileWriter,CSVFormat.EXCEL.withHeader(headers));
    }

    @Override
    public void onNext(Object[] values) throws Exception {
        String[] customValues = handleData(values);
        csvPrinter.printRecord(customValues);
        rows++;
    }

    @Override
    public void onComplete() throws Exception {
        safeClose(fileWriter);
        safeClose(csvPrinter);
        super.onComplete();
    }

    @Override
    public void onException(Exception e) {
        safeClose(csvPrinter);
        super.onException(e);
    }
}
