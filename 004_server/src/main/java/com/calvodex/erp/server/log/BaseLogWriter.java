/*
 * Holds what one organisation's traffic load needs: paths of intermediate files, target table
 * names, the recipient and NDR-code maps, and an Elasticsearch indexer. Callers fill these through
 * the setters, initializeExchangeObjectMap and setEsIndexer, then call loadDB. ESLogWriter
 * overrides loadDB to index each file whose table name is set and calls this loadDB last, so the
 * files are removed once loading ends.
 */
package com.calvodex.erp.server.log;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.Recipient;

import java.io.File;
import java.util.Map;

/**
 * Subclasses read the protected fields directly, and nothing here checks that a setter was called,
 * so any unset name stays null.
 */
public abstract class BaseLogWriter {

    /**
     * Paths of the delimited intermediate files; loadDB deletes every one of them, and ESLogWriter
     * reads each one when its matching table name is set.
     */
    protected String unknownUsersFileName = null;

    protected String unknownRcvdTrafFileName = null;

    protected String unknownSentTrafFileName = null;

    protected String rawRcvdTrafFileName = null;

    protected String rawSentTrafFileName = null;

    protected String rawSentExtraTrafFileName = null;

    protected String externalDomainFileName = null;
    protected String externalUserFileName = null;
    protected String ndrTrafFileName = null;

    /**
     * Table names stay null until set; ESLogWriter treats a non-null name as the signal to load
     * the matching file and otherwise uses the name only in log messages.
     */
    protected String rawRcvdTrafTableName = null;

    protected String rawSentTrafTableName = null;
    protected String rawSentExtraTrafTableName = null;
    protected String tempRawSentTrafTableName;
    protected String tempRawSentExtraTrafTableName;

    protected String unknownRcvdTableName =null;

    protected String unknownSentTableName = null;
    protected String tempExternalDomainTableName = null;

	protected String tempExternalUserTableName;
    protected String ndrTrafTableName =null;


    protected String tempRawRcvdTrafTableName;

    /**
     * Filled by initializeExchangeObjectMap; ESLogWriter looks addresses up in upper case, so an
     * entry is found only under an upper-case key.
     */
    protected Map<String, Recipient> recipientsEmailMap;
    /**
     * Filled by initializeExchangeObjectMap; ESLogWriter looks up each NDR line's NDR_CODE_ID here
     * to add its possible cause.
     */
    protected Map<String, String> ndrCodeMap;

    /**
     * Set through setEsIndexer; ESLogWriter sends every document through it and, at the end of
     * loadDB, waits on it and destroys it.
     */
    protected ESIndexer esIndexer;




    public BaseLogWriter() {
        tempExternalDomainTableName = null;
        ndrTrafTableName = null;

    }

    public void setUnknowUserFileName(String unknownUsersFileName) {
        this.unknownUsersFileName = unknownUsersFileName;
    }

    public void setExternalDomainTempTableName(String tableName)
    {
        this.tempExternalDomainTableName = tableName;
    }

    public void setExternalDomainFileName(String fileName)
    {
        this.externalDomainFileName = fileName;
    }
    
    public void setExternalUserTempTableName(String tableName)
    {
    	this.tempExternalUserTableName = tableName;
    }
    
    public void setExternalUserFileName(String fileName)
    {
    	this.externalUserFileName = fileName;
    }

    public void setUnknownRcvdTrafFileName(String unknownRcvdTrafFileName) {
        this.unknownRcvdTrafFileName = unknownRcvdTrafFileName;
    }

    public void setUnknownSentTrafFileName(String unknownSentTrafFileName) {
        this.unknownSentTrafFileName = unknownSentTrafFileName;
    }

    public void setRawRcvdTrafFileName(String rawRcvdTrafFileName) {
        this.rawRcvdTrafFileName = rawRcvdTrafFileName;
    }

    public void setRawSentTrafFileName(String rawSentTrafFileName) {
        this.rawSentTrafFileName = rawSentTrafFileName;
    }

    public void setRawRcvdTableName(String rawRcvdTrafTableName) {
        this.rawRcvdTrafTableName = rawRcvdTrafTableName;
    }

    public void setRawSentTableName(String rawSentTrafTableName) {
        this.rawSentTrafTableName = rawSentTrafTableName;
    }
    
    public void setRawSentExtraTrafFileName(String rawSentExtraTrafFileName) {
        this.rawSentExtraTrafFileName = rawSentExtraTrafFileName;
    }

    public void setRawSentExtraTrafTableName(String rawSentExtraTrafTableName) {
        this.rawSentExtraTrafTableName = rawSentExtraTrafTableName;
    }
    
    public void setTempRawSentTableName(String tempRawSentTableName)
    {
        this.tempRawSentTrafTableName = tempRawSentTableName;
    }
    
    public void setTempRawSentExtraTrafTableName(String tempRawSentExtraTrafTableName)
    {
        this.tempRawSentExtraTrafTableName = tempRawSentExtraTrafTableName;
    }

    public void setUnknownRcvdTableName(String unknownRcvdTableName)
    {
        this.unknownRcvdTableName = unknownRcvdTableName;
    }

    public void setUnknownSentTableName(String unknownSentTableName)
    {
        this.unknownSentTableName = unknownSentTableName;
    }

    public void setNdrTableName(String ndrTrafTableName)
    {
        this.ndrTrafTableName = ndrTrafTableName;
    }

    public void setNdrTrafFileName(String ndrTrafFileName)
    {
        this.ndrTrafFileName = ndrTrafFileName;
    }


    public void setTempRawRcvdTableName(String tempRcvdTableName)
    {
        this.tempRawRcvdTrafTableName=tempRcvdTableName;
    }

    protected long orgId;
    protected long serverId;

    /**
     * Must run before raw traffic or NDR files are loaded: it stores orgId, which ESLogWriter
     * writes as ORG_ID and uses for the NDR index entry, and takes that organisation's recipient
     * and NDR-code maps from the shared EmpUtil instance.
     */
    public void initializeExchangeObjectMap(long orgId,long serverId)
    {
        this.orgId=orgId;
        this.serverId=serverId;
        EmpUtil empUtil = EmpUtil.getInstance();
        ExchangeObjMaps exchangeObjMaps = empUtil.getExchangeObjMaps(orgId);
        this.recipientsEmailMap = exchangeObjMaps.getRecipientMailMap();
        this.ndrCodeMap = exchangeObjMaps.getNdrCodesMap();
    }

    public void setEsIndexer(ESIndexer esIndexer)
    {
        this.esIndexer = esIndexer;
    }



    /**
     * Removes the nine intermediate files; a missing file is passed over because File.delete
     * returns false instead of throwing, and that result is ignored. A null path makes the File
     * constructor throw NullPointerException, which stops the deletes after it, so every file name
     * must be set first.
     */
    public void loadDB() throws Exception {


        new File(this.unknownUsersFileName).delete();
        new File(this.unknownRcvdTrafFileName).delete();
        new File(this.unknownSentTrafFileName).delete();
        new File(this.rawRcvdTrafFileName).delete();
        new File(this.rawSentTrafFileName).delete();
        new File(this.rawSentExtraTrafFileName).delete();
        new File(this.externalDomainFileName).delete();
        new File(this.externalUserFileName).delete();
        new File(this.ndrTrafFileName).delete();

    }



}
