/*
 * Reads the accepted domains of one Office 365 account through a PowerShell command and writes
 * them into the O365Domains table. The account credential is looked up first, and nothing is
 * gathered without one. The command output is a list of rows keyed by the selected column names. A
 * SEVERE PowerShell severity stops the run before any database write. Each row is mapped to table
 * columns and tagged with the account id, then saved through the persistence layer.
 */
package com.calvodex.erp.server.o365.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class O365DomainHandler {
    public static void gatherO365Domains(final Long accountId) {

        EmpUtil.emplog(2,"o365DomainHandler:: Domain gathering starts  ...");
        try{
            // With no stored credential for the account, nothing is gathered, and only the start
            // and end lines are logged.
            Properties credentialsProp = O365AccountUtil.getCredential(accountId);
            if(credentialsProp != null){
                String command="Get-AcceptedDomain | select Name, DomainName, DistinguishedName";
                String[] columnList = new String[]{"Name", "DomainName", "DistinguishedName"};
                // The exception object collects errors from the PowerShell run. It is thrown only
                // when its POWERSHELL severity is SEVERE, which skips the database write and lands
                // in the catch below.
                NativeException ne = new NativeException();

                // Fetching domains
                EmpUtil.emplog(2,"o365DomainHandler:: Domain gathering powershell code started ...");
                List data = PSNativeHandler.executePSCommand(command, columnList, credentialsProp, ne);
                String severity = ne.getSeverityLevel("POWERSHELL");
                EmpUtil.emplog(2,"o365DomainHandler:: Domain gathering powershell code ends ...");

                if(severity != null && severity.equals("SEVERE")) {
                    throw ne;
                }

                EmpUtil.emplog(2,"o365DomainHandler:: Populating domain data into DB");
                // The order here must match domainValues below: DistinguishedName goes to
                // DOMAIN_DN, Name to NAME, DomainName to DOMAIN_NAME, and the account id to
                // APP_CONFIG_ID.
                String[] domainColumns = new  String[] {"DOMAIN_DN","NAME","DOMAIN_NAME","APP_CONFIG_ID"};
                Persistence per = CommonUtil.getPersistence();
                DataObject writableDao = new WritableDataObject();
                // The current table contents are loaded with null criteria. setRow then gets both
                // this object and the new writable one, and afterwards the writable one is added
                // and this one updated, so changes held in either are saved.
                DataObject dao = per.get("O365Domains",(Criteria) null);
                Iterator<Properties> itr = data.iterator();
                while(itr.hasNext()){
                    Hashtable ht = itr.next();
                    Object[] domainValues = new Object[]{ht.get("DistinguishedName"),ht.get("Name"),ht.get("DomainName"),accountId};
                    DefaultGatheringUtil.setRow(writableDao,dao,"O365Domains",domainColumns,domainValues);
                }
                per.add(writableDao);
                per.update(dao);
                EmpUtil.emplog(2,"o365DomainHandler::Finished Populating domain data into DB");
            }
            EmpUtil.emplog(2,"o365DomainHandler:: Domain gathering ends  ...");
        } catch(Exception e) {
            // Failures, including a SEVERE PowerShell result, are only printed, so the caller gets
            // no signal.
            e.printStackTrace();
        }
    }
}
