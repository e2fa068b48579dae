/*
 * Reads Exchange configuration objects (virtual servers, connectors, recipient policies, system
 * objects) through DefaultGatheringUtil and syncs them into per-organization database tables; it
 * also stores each Exchange server's culture. Most gathering methods fetch the items first, then
 * load the org's existing rows and call DefaultGatheringUtil.setRow once per item, passing both a
 * fresh WritableDataObject and the loaded DataObject. setDeleted then receives the run's
 * timestamp, and the new object is added before the loaded one is updated. Exceptions in the
 * database phase are printed and not rethrown, so callers see no failure.
 */
package com.calvodex.erp.server.gathering.defaultgathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.gathering.Connector;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.VirtualServer;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ExchangeConfiguration {

    /**
     * Matches each virtual server to its parent row in Servers by DN and writes it to
     * VirtualServers with that server's SERVER_ID and ADMIN_ID.
     */
    public static void virtualServerGathering(String gc, Long orgId, Properties domainCredentials) {
        EmpUtil.emplog(2, "Starting Virtual Servers Gathering...");
        // The time-zone plus DST offset is subtracted from the current instant. At UTC+5:30
        // (19800000 ms) a local 12:00 becomes a stamp that reads 06:30. setNanos(0) drops the
        // fractional second, milliseconds included.
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        Timestamp dateTime = new java.sql.Timestamp(today.getTime() - offset);
        dateTime.setNanos(0);
        EmpUtil.emplog(2, "Starting Virtual Servers Gathering Native Code...");
        // This fetch runs outside the try block, so an exception from it reaches the caller
        // instead of being printed.
        List<VirtualServer> virServerList = DefaultGatheringUtil.getVirtualServers(gc,domainCredentials);
        EmpUtil.emplog(2, "Virtual Servers Gathering Native Code Completed...");

        EmpUtil.emplog(2, "Populating Virtual Servers Gathering Datas into database...");
        try {
            final Persistence per = CommonUtil.getPersistence();
            String tables[]={"Servers","VirtualServers"};
            String columns[]={"VIR_SERVER_GUID", "VIR_SERVER_NAME", "DELETED", "TIMESTAMP", "SERVER_ID", "ADMIN_ID", "ORG_ID"};
            final DataObject writableDao = new WritableDataObject();

            Table table1 = Table.getTable(tables[0]);
            SelectQuery sq = new SelectQueryImpl(table1);
            // "*" with no table name selects the columns of both joined tables.
            Column col = Column.getColumn(null, "*");
            sq.addSelectColumn(col);

            // The org filter is the query's own criteria rather than part of the join condition.
            Criteria c = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[1], "SERVER_ID"), QueryConstants.EQUAL);
            Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
            // A left join keeps servers that have no virtual servers yet, so every org server row
            // is available for the DN lookup below.
            Join join1 = new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
            sq.addJoin(join1);
            sq.setCriteria(c1);

            DataObject dao = per.get(sq);

            Iterator<VirtualServer> it = virServerList.iterator();
            while (it.hasNext()) {
                VirtualServer virServer = it.next();
                EmpUtil.log(1, "Virtual Server Display Name: " + virServer.getDisplayName());
                // The lookup is against rows already loaded in dao, so no query is issued per
                // virtual server.
                c = new Criteria(Column.getColumn(tables[0], "SERVER_DN"), virServer.getServerDN(), QueryConstants.EQUAL, false);
                Row rw = dao.getRow(tables[0], c);
                if (rw != null) {
                    // Values line up one-to-one with the columns array; DELETED is false for every
                    // server seen in this run.
                    Object values[]={virServer.getGuid(), virServer.getDisplayName(), false, dateTime, rw.get("SERVER_ID"), rw.get("ADMIN_ID"), orgId};
                    DefaultGatheringUtil.setRow(writableDao, dao, tables[1], columns, values);
                } else {
                    // A virtual server whose DN has no Servers row is only logged and never
                    // written.
                    EmpUtil.log(3, "Error retrieving Server DN Column for the virtual server - " + virServer.getDisplayName());
                }
            }
            virServerList = null;
            // setDeleted gets the same stamp that was written into each row, and runs before both
            // writes.
            DefaultGatheringUtil.setDeleted(dao, tables[1], dateTime);
            per.add(writableDao);
            per.update(dao);
            EmpUtil.emplog(2, "Finished Populating Virtual Servers Gathering Datas into database ");
            EmpUtil.emplog(2, "Virtual Servers Gathering Completed...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the virtual server gathering, but on one table filtered only by ORG_ID, with no
     * join.
     */
    public static void connectorGathering(String gc, Long orgId, Properties domainCredentials) {
        EmpUtil.emplog(2, "Starting Connectors Gathering...");
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        Timestamp dateTime = new java.sql.Timestamp(today.getTime() - offset);
        dateTime.setNanos(0);

        EmpUtil.emplog(2, "Starting Connectors Gathering Native Code...");
        List<Connector> connectorList = DefaultGatheringUtil.getConnectors(gc,domainCredentials);
        EmpUtil.emplog(2, "Connectors Gathering Native Code Completed...");

        EmpUtil.emplog(2, "Populating Connectors Gathering Datas into database...");
        try {
            final Persistence per = CommonUtil.getPersistence();
            String tableName = new String("Connectors");//No I18N
            String columns[] = {"CONNECTOR_GUID", "CONNECTOR_NAME", "CONNECTOR_TYPE", "DELETED", "TIMESTAMP", "ORG_ID"};//No I18N
            DataObject writableDao = new WritableDataObject();
            Criteria c = new Criteria(Column.getColumn(tableName, "ORG_ID"), orgId, QueryConstants.EQUAL);

            DataObject dao = per.get(tableName, c);
            Iterator<Connector> it = connectorList.iterator();
            while (it.hasNext()) {
                Connector connector = it.next();
                EmpUtil.log(1, "Connector Name: " + connector.getName());
                EmpUtil.log(1, "Connector Type: " + connector.getType());
                // Six values match the six columns in order, with the connector type stored as
                // returned by getType.
                Object values[]={connector.getGuid(), connector.getName(), connector.getType(), false, dateTime, orgId};
                DefaultGatheringUtil.setRow(writableDao, dao, tableName, columns, values);
            }
            connectorList = null;
            DefaultGatheringUtil.setDeleted(dao, tableName, dateTime);
            per.add(writableDao);
            per.update(dao);
            EmpUtil.emplog(2, "Finished Populating Connectors Gathering Datas into database...");
            EmpUtil.emplog(2, "Connectors Gathering Completed...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores recipient policies, then rebuilds InternalDomainList from the org's domain names plus
     * every SMTP domain found in the policies' proxy addresses.
     */
    public static void recipientPolicyGathering(String gc, Long orgId, Properties domainCredentials) {
        EmpUtil.emplog(2, "Starting Recipient Policy Gathering...");
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        Timestamp dateTime = new java.sql.Timestamp(today.getTime() - offset);
        dateTime.setNanos(0);

        EmpUtil.emplog(2, "Starting Recipient Policy Gathering Native Code...");
        List<Properties> recipPolicies = DefaultGatheringUtil.getRecipientPolicies(gc, domainCredentials);
        EmpUtil.emplog(2, "Recipient Policy Gathering Native Code Completed...");

        EmpUtil.emplog(2, "Populating Recipient Policy Gathering Datas into database...");
        // The domain list is seeded from the org's non-deleted Domains rows, upper-cased so later
        // contains checks ignore case.
        ArrayList<String> tempRecipientPolicyDomainList = new ArrayList<String>();
        try {
            final Persistence per = CommonUtil.getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);//No I18N
            criteria = criteria.and(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL);//No I18N
            DataObject intDomainDO = per.get("Domains", criteria);//No I18N
            Iterator<Row> domainsIt = intDomainDO.getRows("Domains");//No I18N
            while(domainsIt.hasNext()) {
                Row domainRow = domainsIt.next();
                String domainName = (String) domainRow.get("DOMAIN_NAME");//No I18N
                tempRecipientPolicyDomainList.add(domainName.toUpperCase());
            }
            String tableName = new String("RecipientPolicy");//No I18N
            String recipPolicyColumns[] = {"OBJECT_GUID", "COMMON_NAME", "GATEWAY_PROXY", "DISABLED_GATEWAY_PROXY", "PURPORTED_SEARCH", "ORG_ID", "DELETED", "TIMESTAMP"};//No I18N
            DataObject writableDao = new WritableDataObject();
            Criteria c = new Criteria(Column.getColumn(tableName, "ORG_ID"), orgId, QueryConstants.EQUAL);//No I18N

            DataObject dao = per.get(tableName, c);
            Iterator<Properties> it = recipPolicies.iterator();
            while (it.hasNext()) {
                Properties prop = it.next();
                EmpUtil.log(1, "Recipient Policy Name: " + prop.getProperty("cn"));
                String gatewayProxy = null;
                String disabledGatewayProxy = null;
                // Both proxy lists must be present on every policy; a null list ends the method in
                // the catch block before anything is saved.
                List<String> gatewayProxyList = (List<String>) prop.get("gatewayProxy");//No I18N
                for (String proxy : gatewayProxyList) {
                    // Only the exact prefixes "SMTP:" and "smtp:" feed the domain list, yet every
                    // proxy, of any type, is joined into gatewayProxy. For example
                    // "SMTP:@corp.com" and "X400:c=US" add CORP.COM and give
                    // "SMTP:@corp.com|X400:c=US".
                    if (proxy.startsWith("SMTP:") || proxy.startsWith("smtp:")) {//NO I18N
                        int index = proxy.indexOf("@");//NO I18N
                        if (index >= 0) {
                            String domainName = proxy.substring(index + 1);
                            // Comparing upper-cased names keeps one entry per domain however its
                            // case varies.
                            if (!tempRecipientPolicyDomainList.contains(domainName.toUpperCase())) {
                                tempRecipientPolicyDomainList.add(domainName.toUpperCase());
                            }
                        }
                    }
                    if (gatewayProxy == null) {
                        gatewayProxy = proxy;
                    } else {
                        gatewayProxy += "|" + proxy;//NO I18N
                    }
                }
                List<String> disabledGatewayProxyList = (List<String>) prop.get("disabledGatewayProxy");//NO I18N
                for (String proxy : disabledGatewayProxyList) {
                    // Disabled proxies feed the same domain list, so a domain found only in a
                    // disabled address is still recorded.
                    if (proxy.startsWith("SMTP:") || proxy.startsWith("smtp:")) {//NO I18N
                        int index = proxy.indexOf("@");//NO I18N
                        if (index >= 0) {
                            String domainName = proxy.substring(index + 1);
                            if (!tempRecipientPolicyDomainList.contains(domainName.toUpperCase())) {
                                tempRecipientPolicyDomainList.add(domainName.toUpperCase());
                            }
                        }
                    }
                    if (disabledGatewayProxy == null) {
                        disabledGatewayProxy = proxy;
                    } else {
                        disabledGatewayProxy += "|" + proxy;//NO I18N
                    }
                }
                // Joined strings longer than 250 characters are cut to their first 250, which can
                // split an address.
                if (gatewayProxy != null && gatewayProxy.length() > 250) {
                    gatewayProxy = gatewayProxy.substring(0, 250);
                }
                if (disabledGatewayProxy != null && disabledGatewayProxy.length() > 250) {
                    disabledGatewayProxy = disabledGatewayProxy.substring(0, 250);
                }
                Object recipPolicyValues[]={prop.getProperty("objectGUID"), prop.getProperty("cn"), gatewayProxy, disabledGatewayProxy, prop.getProperty("purportedSearch"), orgId, false, dateTime};//NO I18N
                DefaultGatheringUtil.setRow(writableDao, dao, tableName, recipPolicyColumns, recipPolicyValues);
            }
            recipPolicies = null;
            // Policies not seen in this run are handled by setDeleted before the add and update.
            DefaultGatheringUtil.setDeleted(dao, tableName, dateTime);
            per.add(writableDao);
            per.update(dao);
            EmpUtil.emplog(2, "Finished Populating Recipient Policy Gathering Datas into database...");//NO I18N
            EmpUtil.emplog(2, "Recipient Policy Gathering Completed...");//NO I18N

            EmpUtil.emplog(2, "Starting populating Internal domain list into database...");//NO I18N
            // Second phase: writes one row per collected domain name into InternalDomainList.
            tableName = new String("InternalDomainList");//No I18N
            String InternalDomainListColumns[] = {"INTERNAL_DOMAIN_NAME"};//No I18N
            DataObject writableDaoIntDomain = new WritableDataObject();
            // A null criteria loads the whole table, not just this org. No setDeleted call
            // follows, so nothing marks domains that are no longer found.
            intDomainDO = per.get(tableName,(Criteria)null);
            for(int i=0;i<tempRecipientPolicyDomainList.size();i++) {
                Object recipPolicyValues[]={tempRecipientPolicyDomainList.get(i)};
                DefaultGatheringUtil.setRow(writableDaoIntDomain, intDomainDO, tableName, InternalDomainListColumns, recipPolicyValues);
            }
            per.add(writableDaoIntDomain);
            per.update(intDomainDO);
            EmpUtil.emplog(2, "Finished Populating Internal domain list into database...");//NO I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes system objects with setRow like the other methods, but calls no setDeleted and writes
     * no DELETED or TIMESTAMP column.
     */
    public static void sysObjectsGathering(String gc, Long orgId, Properties domainCredentials) {
        EmpUtil.emplog(2, "Starting System Objects Gathering...");//NO I18N

        EmpUtil.emplog(2, "Starting System Objects Gathering Native Code...");//NO I18N
        List<Properties> sysObjList = DefaultGatheringUtil.getSystemObjects(gc, domainCredentials);
        EmpUtil.emplog(2, "System Objects Gathering Native Code Completed...");//NO I18N

        EmpUtil.emplog(2, "Populating System Objects Gathering Datas into database...");//NO I18N
        try {
            final Persistence per = CommonUtil.getPersistence();
            String tableName = new String("SystemObjects");//No I18N
            String columns[] = {"SYS_OBJECT_GUID", "SYS_OBJECT_DISPLAY_NAME", "SYS_OBJECT_EMAIL", "LEGACY_EXCHANGE_DN", "SERVER_NAME", "ORG_ID"};//No I18N
            DataObject writableDao = new WritableDataObject();
            Criteria c = new Criteria(Column.getColumn(tableName, "ORG_ID"), orgId, QueryConstants.EQUAL);//No I18N

            DataObject dao = per.get(tableName, c);
            Iterator<Properties> it = sysObjList.iterator();
            while (it.hasNext()) {
                Properties sysObj = it.next();
                EmpUtil.log(1, "System Object Name: " + sysObj.getProperty("cn"));//NO I18N
                EmpUtil.log(1, "System Object Mail: " + sysObj.getProperty("mail"));//NO I18N
                String legacyExchDN = sysObj.getProperty("legacyExchangeDN");//NO I18N
                // The legacy Exchange DN is upper-cased in place before storing; an absent value
                // stays null.
                if (legacyExchDN != null) {
                    sysObj.setProperty("legacyExchangeDN", legacyExchDN.toUpperCase());//NO I18N
                }
                Object values[]={sysObj.getProperty("objectGUID"), sysObj.getProperty("cn"), sysObj.getProperty("mail"), sysObj.getProperty("legacyExchangeDN"), sysObj.getProperty("serverName"), orgId};//NO I18N
                DefaultGatheringUtil.setRow(writableDao, dao, tableName, columns, values);
            }
            sysObjList = null;
            per.add(writableDao);
            per.update(dao);
            EmpUtil.emplog(2, "Finished Populating System Objects Gathering Datas into database...");//NO I18N
            EmpUtil.emplog(2, "System Objects Gathering Completed...");//NO I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
        /**
         * Sets SERVER_CULTURE on the org's non-deleted Servers rows whose version starts with "14"
         * or "15", asking PowerShell for each server's culture. The throws clause is declared, but
         * every exception is caught and printed inside.
         */
        public static void sysCultureGathering(Long orgId, Properties domainCredentials)

        throws Exception
        {
            try
            {
                EmpUtil.emplog(2, "Starting System Culture Gathering...");
                Table table = Table.getTable("Servers");
                SelectQuery sq = new SelectQueryImpl(table);
                String columnList[] = { "SERVER_ID", "SERVER_NAME", "ORG_ID" };
                sq.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
                Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
                // version filter is grouped so the org and deleted conditions apply to both versions
                c = c.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14", QueryConstants.STARTS_WITH)
                        .or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15", QueryConstants.STARTS_WITH)));
                sq.setCriteria(c);
                DataObject serverDO = CommonUtil.getPersistence().get(sq);
                Iterator iterator = serverDO.getRows("Servers");
                while (iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    // One getCulture call is made per server name, and an empty or null result
                    // skips that server.
                    Hashtable prop = PSNativeHandler
                            .getCulture(domainCredentials, (String) row.get("SERVER_NAME"));
                    if ((prop != null) && (!prop.isEmpty())) {
                        UpdateQuery updateQuery = new UpdateQueryImpl("Servers");
                        // The culture's "Name" entry becomes the new column value.
                        updateQuery.setUpdateColumn("SERVER_CULTURE", (String) prop.get("Name"));
                        Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
                        // The update matches rows by the "PSComputerName" returned, not by the
                        // queried row's id. LIKE with the false flag compares it against
                        // SERVER_NAME within the same org.
                        crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_NAME"),
                                (String) prop.get("PSComputerName"), QueryConstants.LIKE, false));
                        updateQuery.setCriteria(crit);
                        // Each server gets its own UPDATE statement.
                        CommonUtil.getPersistence().update(updateQuery);
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    
}
