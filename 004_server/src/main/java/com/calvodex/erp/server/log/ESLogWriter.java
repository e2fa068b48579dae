/*
 * Reads the delimited intermediate traffic files named in BaseLogWriter and turns each line into
 * an Elasticsearch document. loadDB picks which files to load from which table names are set, and
 * hands each file with its ordered column list to loadESData. loadESData splits every line,
 * converts dates, derives a hash id and extra fields from the recipient and NDR-code maps, and
 * queues the document through the shared ESDataHandler and the configured indexer, flushing after
 * each file. After all loads, loadDB closes the database resources, waits for and destroys the
 * indexer, and deletes the files through the base class.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.elasticsearch.ESConstants;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.bean.ESDoc;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.Recipient;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESLogWriter extends BaseLogWriter {

    private static Object lock1 = new Object();
    private static Object lock2 = new Object();


    public ESDataHandler esDataHandler;

    public static Logger logger=Logger.getLogger("GatheringLogger");


    /**
     * Takes the shared ESDataHandler instance once; every document and every flush goes through
     * it.
     */
    public ESLogWriter() throws Exception {
        super();
        this.esDataHandler = ESDataHandler.getInstance();
    }

    /**
     * Loads in a fixed order: unknown received, unknown sent, raw received, raw sent, raw sent
     * extra, NDR, external domains, external users. Each load also needs its file path set,
     * because calling replace on a null path throws NullPointerException.
     */
    @Override
    public void loadDB() throws Exception {

        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        logger.log(Level.INFO,Thread.currentThread()+" EsLogWriter begining to load the message tracking traffic data into database");
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

        // The same field delimiter, line separator and double-quote enclose string are passed for
        // every file.
        String fieldDelimiter = queryGenerator.getFieldDelimiter(true);

        try {
            // The connection and statement are needed only for the NDR index entry below, yet they
            // are opened even when no table name is set.
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();


            if (this.unknownRcvdTableName != null) {
                logger.log(Level.INFO,Thread.currentThread() + " ESLogWriter going to load docs " + this.unknownRcvdTableName);

                // Each single backslash in the path becomes two before the path is passed on; the
                // column array must list the file's fields in order, since position alone decides
                // each field's name.
                loadESData(ESConstants.UNKNOWN_RCVD_TRAF_SCHEMA, new String[]{"SOURCE_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "DATE", "DELIVERY_TIME", "INTERNAL"}, this.unknownRcvdTrafFileName.replace("\\", "\\\\"),
                        fieldDelimiter, System.getProperty("line.separator"), "\"");
            }
            if (this.unknownSentTableName != null) {
                logger.log(Level.INFO,Thread.currentThread() + " ESLogWriter going to load docs " + this.unknownSentTableName);

                loadESData(ESConstants.UNKNOWN_SENT_TRAF_SCHEMA, new String[]{"DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE", "INTERNAL"}, this.unknownSentTrafFileName.replace("\\", "\\\\"),
                        fieldDelimiter, System.getProperty("line.separator"), "\"");
            }
            if (this.rawRcvdTrafTableName != null) {
                logger.log(Level.INFO,Thread.currentThread() + " ESLogWriter going to load docs " + this.rawRcvdTrafTableName);

                loadESData(ESConstants.RAW_RCVD_TRAF_SCHEMA, new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "DATE", "DELIVERY_TIME", "INTERNAL", "EXTERNAL_DOMAIN_NAME", "TYPE", "ACTUAL_SENDER_ADDRESS", "ACTUAL_RECIPIENT_ADDRESS"}, this.rawRcvdTrafFileName.replace("\\", "\\\\"),
                        fieldDelimiter, System.getProperty("line.separator"), "\"");
            }
            if (this.rawSentTrafTableName != null) {
                logger.log(Level.INFO,Thread.currentThread() + " ESLogWriter going to load docs " + this.rawSentTrafTableName);

                loadESData(ESConstants.RAW_SENT_TRAF_SCHEMA, new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "RECIPIENT_ADDRESS_TYPE", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE", "INTERNAL", "EXTERNAL_DOMAIN_NAME", "TYPE","EVENT_ID","ACTUAL_SENDER_ADDRESS","ACTUAL_RECIPIENT_ADDRESS"}, this.rawSentTrafFileName.replace("\\", "\\\\"),
                        fieldDelimiter, System.getProperty("line.separator"), "\"");
            }
            // The extra sent file uses the raw sent schema and column list, so its lines go to the
            // same index as the raw sent file.
            if (this.rawSentExtraTrafTableName != null) {
                logger.log(Level.INFO,Thread.currentThread() + " ESLogWriter going to load docs " + this.rawSentExtraTrafTableName);

                loadESData(ESConstants.RAW_SENT_TRAF_SCHEMA, new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "RECIPIENT_ADDRESS_TYPE", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE", "INTERNAL", "EXTERNAL_DOMAIN_NAME", "TYPE","EVENT_ID","ACTUAL_SENDER_ADDRESS","ACTUAL_RECIPIENT_ADDRESS"}, this.rawSentExtraTrafFileName.replace("\\", "\\\\"),
                        fieldDelimiter, System.getProperty("line.separator"), "\"");
            }
            if (this.ndrTrafTableName != null) {
                // Before NDR lines are loaded, an entry for the NDR index is added to the meta
                // table through the open statement when none exists, with fixed start and end
                // times.
                ESLogAggregator.createIndexDetailsInERPMetaTableIfNotExists(orgId, ESConstants.NDR_TRAF_SCHEMA.getIndexName(), "1980-01-01 00:00:00", "1980-01-01 23:59:59", statement);
                logger.log(Level.INFO,Thread.currentThread() + " ESLogWriter going to load docs " + this.ndrTrafTableName);

                loadESData(ESConstants.NDR_TRAF_SCHEMA, new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE", "INTERNAL", "DOMAIN_NAME", "TYPE", "EVENT_SOURCE", "NDR_CODE_ID", "ORG_ID"}, this.ndrTrafFileName.replace("\\", "\\\\"),
                        fieldDelimiter, System.getProperty("line.separator"), "\"");
            }
            // External domain and user loads are switched on by the temporary table names but read
            // the external domain and user files.
            if (this.tempExternalDomainTableName != null) {
                logger.log(Level.INFO,Thread.currentThread() + " ESLogWriter going to load docs " + this.tempExternalDomainTableName);

                loadESData(ESConstants.EXTERNAL_DOMAIN_TABLE_SCHEMA, new String[]{"EXTERNAL_DOMAIN_NAME"}, this.externalDomainFileName.replace("\\", "\\\\"),
                        fieldDelimiter, System.getProperty("line.separator"), "\"");

            }

            if (this.tempExternalUserTableName != null) {
                logger.log(Level.INFO,Thread.currentThread() + " ESLogWriter going to load docs " + this.tempExternalUserTableName);

                loadESData(ESConstants.EXTERNAL_USER_TABLE_SCHEMA, new String[]{"EXTERNAL_USER_EMAIL"}, this.externalUserFileName.replace("\\", "\\\\"),
                        fieldDelimiter, System.getProperty("line.separator"), "\"");

            }

        } catch (Exception ex) {
            // The exception goes up unchanged, but the finally block still runs, so the files are
            // deleted after a failed load too.
            throw ex;
        } finally {
            DBUtil.safeClose(rs, statement, connection);
            if(esIndexer != null) {
                // Waits with a limit of 3600 × 1000 = 3,600,000 for queued requests to finish,
                // then destroys the indexer; with no indexer set, this step is skipped.
                esDataHandler.awaitClose(3600L * 1000, esIndexer);
                esIndexer.destroy();
            }
            // The base method deletes all nine intermediate files, including those this call did
            // not load.
            super.loadDB();
        }

        logger.log(Level.INFO,Thread.currentThread() +" EsLogWriter finished loading the message tracking traffic data into database");
    }

    /**
     * Reads one file as UTF-8 and writes one document per line whose field count matches columns
     * into the index named by esSchema. Any read, parse or indexing error is logged and rethrown,
     * and the reader is closed either way.
     */
    public void loadESData(ESConstants.ESSchema esSchema, String[] columns, String filePath,
                           String fieldTerminator, String lineTerminator, String encloseString) throws Exception {
        InputStreamReader freader = null;
        try {
            String tableName = esSchema.getIndexName();
            // Fields listed here are the ones whose empty values are dropped from the update map
            // below.
            List<String> updateFieldsList = esSchema.getUpdateFields();

            freader = new InputStreamReader(new FileInputStream(new File(filePath)), StandardCharsets.UTF_8);

            BufferedReader br = new BufferedReader(freader);


            String line;

            while ((line = br.readLine()) != null) {
                // The delimiter is read as a regular expression. Delimiters inside enclosed values
                // do not split them, and trailing empty fields are kept.
                String[] fields = line.split("(?:" + fieldTerminator + ")(?=(?:[^" + encloseString + "]*" + encloseString + "[^" + encloseString + "]*" + encloseString + ")*[^" + encloseString + "]*$)", -1);

                if (fields.length == columns.length) {
                    Hashtable<String, Object> values = new Hashtable<String, Object>();
                    Hashtable<String, Object> updatedFields = new Hashtable<>();
                    String pk = null;
                    ESDoc esDoc = null;

                    for (int pos = 0; pos < fields.length; pos++) {

                        // replaceAll removes every enclose character, not only the outer pair, and
                        // reads the enclose string as a regular expression.
                        String field = fields[pos].replaceAll(encloseString, "");
                        if (columns[pos].equalsIgnoreCase("DATE")) {
                            // DATE values are rewritten from yyyy-MM-dd HH:mm:ss.SSS to
                            // yyyy-MM-dd'T'HH:mm:ss, which drops the milliseconds.
                            field = TimeUtil.changeDateTimeFormat(field, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss");
                        }
                        // NDR handling
                        if ((columns[pos].equalsIgnoreCase("INTERNAL")) && tableName.contains(ESConstants.NDR_TRAF_SCHEMA.getIndexName()) ) {
                            values.put("NDR_INTERNAL", field);
                        }


                        values.put(columns[pos], field);

                    }

                    // Index names are matched with contains, so the branch depends on which
                    // schema's index name appears in tableName: raw sent and received take the
                    // second branch, all others the first.
                    if (!(tableName.contains(ESConstants.RAW_SENT_TRAF_SCHEMA.getIndexName()) || tableName.contains(ESConstants.RAW_RCVD_TRAF_SCHEMA.getIndexName()))) {
                        if (tableName.contains(ESConstants.NDR_TRAF_SCHEMA.getIndexName())) {
                            // NDR documents are keyed by a hash of message id, sender and
                            // recipient, so a repeated NDR line with the same three values gets
                            // the same id.
                            pk = esDataHandler.hashValues(new String[]{values.get("MESSAGE_ID").toString(), values.get("SENDER_ADDRESS").toString(), values.get("RECIPIENT_ADDRESS").toString()});
                            // ndrCodeMap comes from initializeExchangeObjectMap, which must have
                            // run before NDR files are loaded.
                            String ndrCause = ndrCodeMap.get(values.get("NDR_CODE_ID").toString());
                            if (ndrCause != null) {
                                values.put("NDR_POSSIBLE_CAUSE", ndrCause);
                            }
                            long currentMillis = System.currentTimeMillis();

                            values.put("RECORD_CREATED_TIME", currentMillis);

                            esDoc = new ESDoc(pk, values, updatedFields);

                        } else if (tableName.contains(ESConstants.EXTERNAL_USER_TABLE_SCHEMA.getIndexName()) || tableName.contains(ESConstants.EXTERNAL_DOMAIN_TABLE_SCHEMA.getIndexName())) {
                            if(tableName.contains(ESConstants.EXTERNAL_USER_TABLE_SCHEMA.getIndexName())) {
                                // External users and domains are keyed by a hash of their single
                                // column, so repeats of one address or domain share one id.
                                pk = esDataHandler.hashValues(new String[]{values.get("EXTERNAL_USER_EMAIL").toString()});
                            } else {
                                pk = esDataHandler.hashValues(new String[]{values.get("EXTERNAL_DOMAIN_NAME").toString()});
                            }
                            esDoc = new ESDoc(pk, values, updatedFields);

                        } else {
                            // Unknown received and sent lines get no id here, so pk stays null and
                            // no HASH_ID is added.
                            esDoc = new ESDoc(pk, values, updatedFields);

                        }
                    } else {
                        if (tableName.contains(ESConstants.RAW_SENT_TRAF_SCHEMA.getIndexName())) {
                            // Sent rows also hash EVENT_ID, so the same message, sender and
                            // recipient seen under different events give different ids.
                            pk = esDataHandler.hashValues(new String[]{values.get("MESSAGE_ID").toString(), values.get("SENDER_ADDRESS").toString(), values.get("RECIPIENT_ADDRESS").toString(), values.get("EVENT_ID").toString()});

                            // mapping recipient type to int

                            values.put("RECIPIENT_TYPE", getEmailType(values.get("RECIPIENT_ADDRESS").toString()));
                        } else {
                            pk = esDataHandler.hashValues(new String[]{values.get("MESSAGE_ID").toString(), values.get("SENDER_ADDRESS").toString(), values.get("RECIPIENT_ADDRESS").toString()});


                            // Received rows classify the sender while sent rows classify the
                            // recipient, both with the codes from getEmailType.
                            values.put("SENDER_TYPE", getEmailType(values.get("SENDER_ADDRESS").toString()));
                        }

                        long currentMillis = System.currentTimeMillis();

                        values.put("RECORD_CREATED_TIME", currentMillis);
                        values.put("RECORD_UPDATED_TIME", currentMillis);
                        values.put("ORG_ID", orgId);

                        // Names are looked up by upper-cased address; an address with no entry, or
                        // an entry without a name, leaves SENDER_NAME or RECIPIENT_NAME unset.
                        Recipient recipient = recipientsEmailMap.get(values.get("SENDER_ADDRESS").toString().toUpperCase());

                        if (recipient != null && recipient.getName() != null) {
                            values.put("SENDER_NAME", recipient.getName());
                        }

                        recipient = recipientsEmailMap.get(values.get("RECIPIENT_ADDRESS").toString().toUpperCase());
                        if (recipient != null && recipient.getName() != null) {
                            values.put("RECIPIENT_NAME", recipient.getName());
                        }
                        if(tableName.contains(ESConstants.RAW_SENT_TRAF_SCHEMA.getIndexName())) {
                            esDoc = new ESDoc(pk, values, updatedFields);
                        } else if(tableName.contains(ESConstants.RAW_RCVD_TRAF_SCHEMA.getIndexName())) {
                            esDoc = new ESDoc(pk, values, updatedFields);
                        }
                    }

                    if (pk != null) {
                        // HASH_ID repeats pk inside the field map.
                        values.put("HASH_ID", pk);
                    }

                    // we will delete values which are empty before updating.


                    if (updateFieldsList != null && updateFieldsList.size() > 0) {

                        // The update map starts as a full copy of the values; only fields named in
                        // the schema's update list are then dropped when they hold an empty
                        // string, so other empty fields stay. With no update list the update map
                        // stays empty.
                        updatedFields.putAll(values);

                        for (String field : updateFieldsList) {

                            if ((updatedFields.get(field) instanceof String) && (updatedFields.get(field)==null || updatedFields.get(field).toString().equalsIgnoreCase(""))) {
                                updatedFields.remove(field);
                            }
                        }
                        // removing unwanted fields from esDoc data
                        if (updatedFields.containsKey("RECORD_CREATED_TIME")) {
                            // RECORD_CREATED_TIME is kept out of the update map, so only the full
                            // values carry it.
                            updatedFields.remove("RECORD_CREATED_TIME");
                        }
                    }

                    // Each document goes to the index named by esSchema through the shared handler
                    // and the configured indexer.
                    esDataHandler.addOrUpdate(tableName, esDoc, esIndexer);


                } else {
                    logger.log(Level.FINE,"ESLogWriter skipped  table " + tableName);

                    logger.log(Level.FINE,"ESLogWriter skipped  line " + line);
                }

            }
            // Called once per file after the last line, waiting for queued requests through the
            // same indexer.
            esDataHandler.flushBulkRequestsAndWait(esIndexer);

        } catch (Exception ex) {
            // Errors are printed and logged at INFO, then rethrown, which also ends the remaining
            // loads in loadDB.
            ex.printStackTrace();
            logger.log(Level.INFO,"ESLogWriter error occurred while writing doc ",ex);
            throw ex;
        } finally {
            try {
                // Closing the InputStreamReader also closes the file stream that the
                // BufferedReader reads from.
                if (freader != null) {
                    freader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps an address's recipient type to a code: Mailbox 1, MailUser 2, Contact 3, Group 4,
     * Public Folder 5, Public Store 6, System Object 7, MonitorMailbox 8. An address missing from
     * recipientsEmailMap, or a type outside this list, gives 0; the type must match exactly, while
     * the address is upper-cased first.
     */
    private int getEmailType(String email) {
        Recipient tempRecipient = recipientsEmailMap.get(email.toUpperCase());

        if (tempRecipient == null) {
            // no details found for email
            return 0;
        }        String type = tempRecipient.getType();

        if (type.equals("Mailbox")) return 1;

        else if (type.equals("MailUser")) return 2;

        else if (type.equals("Contact")) return 3;

        else if (type.equals("Group")) return 4;

        else if (type.equals("Public Folder")) return 5;

        else if (type.equals("Public Store")) return 6;

        else if (type.equals("System Object")) return 7;

        else if (type.equals("MonitorMailbox")) return 8;

        else return 0;
    }

}
