/*
 * Gathers Windows server data through DefaultGatheringUtil and records the results. getVolume
 * reads credentials, the server and drive names from a Hashtable, then fetches total volume and
 * free space and stores them as a ServersDaily row for the given date. getCpuUsage drives a
 * PowerShellCommand: it marks the command Running, dispatches to CPU or memory gathering by the
 * commandlet prefix, then writes back a final status. Both methods report success as a boolean and
 * turn any exception into false instead of throwing. getProviderID looks up the Providers row
 * named WMI.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class WMIDataProvider extends Provider{


    @Override
    public boolean getVolume(Hashtable inputParams){
        boolean retVal=true;
        Persistence per=CommonUtil.getPersistence();
        try{
            String domainName=(String)inputParams.get("DOMAIN_NAME");//NO I18N
            String userName=(String)inputParams.get("USER_NAME");//NO I18N
            String password=(String)inputParams.get("PASSWORD");//NO I18N
            // DRIVE_NAME must hold a String array, which is passed as-is to the volume lookup.
            String[] driveName=(String[])(String[])inputParams.get("DRIVE_NAME");//NO I18N
            String serverName=(String)inputParams.get("SERVER_NAME");//NO I18N
            String serverIP=(String)inputParams.get("SERVER_IP");//NO I18N
            Long serverID=(Long)inputParams.get("SERVER_ID");//NO I18N
            Timestamp date=(Timestamp)inputParams.get("DATE");
            DataObject writableDao=new WritableDataObject();
            Criteria c= new Criteria(Column.getColumn("ServersDaily","DATE"),date,0);//NO I18N
            // The rows already stored for this date are loaded so that setRow can work with them
            // next to the new writable object, and both are persisted at the end.
            DataObject dao =per.get("ServersDaily",c);//NO I18N
            String[] serverDailyColumns={"SERVER_ID","DATE","TOTAL_VOLUME_SIZE","FREE_SPACE"};//NO I18N
            Properties credentials=new Properties();
            // Credentials are filled only when a user name is given; otherwise an empty Properties
            // goes to the lookup, and any domain or password in the input is ignored.
            if(userName!=null){
                credentials.put("USER_NAME",userName);//NO I18N
                credentials.put("DOMAIN_NAME",domainName);//NO I18N
                credentials.put("PASSWORD",password);//NO I18N
            }
            EmpUtil.logging(Level.INFO,"WMIDataProvider::getVolume starts for -"+serverName,"monitor");
            Properties prop=DefaultGatheringUtil.getVolumeSize(credentials,serverName,serverIP,driveName);
            if(!prop.isEmpty()){
                EmpUtil.logging(Level.INFO,"WMIDataProvider::getVolume Volume: "+prop.getProperty("TOTAL_VOLUME"),"monitor");//NO I18N
                EmpUtil.logging(Level.INFO,"WMIDataProvider::getVolume Free Space: "+prop.getProperty("FREE_SPACE"),"monitor");//NO I18N
                // Both sizes are parsed with Long.parseLong, so a missing or non-numeric value
                // throws NumberFormatException, which is caught below and gives false; "500"
                // becomes 500L.
                Object[] serverDailyValues={serverID,date,Long.parseLong(prop.getProperty("TOTAL_VOLUME")),Long.parseLong(prop.getProperty("FREE_SPACE"))}; //NO I18N
                DefaultGatheringUtil.setRow(writableDao,dao,"ServersDaily",serverDailyColumns,serverDailyValues); //NO I18N
            }else{
                EmpUtil.logging(Level.INFO,"Problem in retrieving Volume info","monitor");//NO I18N
                retVal=false;
            }
            // add and update run on both branches, so the objects are persisted even when no
            // volume data was found.
            per.add(writableDao);
            per.update(dao);
        }catch(Exception ex){
            retVal=false;
            ex.printStackTrace();
        }
        return retVal;
    }
    @Override
    public Long getProviderID(){
        // Stays 0L when no Providers row is named WMI or when the lookup throws.
        Long retVal=0L;
        try{
            Criteria c1= new Criteria(Column.getColumn("Providers","PROVIDER_NAME"),"WMI",0);//NO I18N
            DataObject dao = CommonUtil.getPersistence().get("Providers",c1);//NO I18N
            Row row=dao.getRow("Providers");
            if(row!=null)
                retVal=(Long)row.get("PROVIDER_ID");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return retVal;
    }

    @Override
	public String getProviderName() {
		return "WMI";//NO I18N
	}

    @Override
    public void formatData(Hashtable data){
    };

    @Override
	public String getDependencyType() {
		return "WMI";//NO I18N
	}

	@Override
    public boolean getCpuUsage(PowerShellCommand psCmd){
        HashMap<String, Object> status=new HashMap<>();
        boolean retVal=true;
        try{
            HashMap<String, Object> runStatus = new HashMap<>();
            runStatus.put("STATUS", "Running");//NO I18N
            runStatus.put("ERROR_CODE", "0");//NO I18N
            // The Running status with error code 0 is pushed before any gathering, so the command
            // shows as in progress while the detail calls run.
            psCmd.updateStatus(runStatus);
            String commandLet=psCmd.getcommandLet();
            EmpUtil.logging(Level.FINE,"WMIDataProvider.run can Run...","monitor");//NO I18N
            NativeException ne=new NativeException();
            status=new HashMap<>();
            ne=new NativeException();
            Hashtable successHash = null;
            // Only the cpuUtilizationDtls and memoryUtilizationDtls prefixes start gathering; any
            // other commandlet gathers nothing and ends with an empty status.
            if(commandLet.startsWith("cpuUtilizationDtls"))//NO I18N
            	    DefaultGatheringUtil.getCPUDetails(psCmd.getCredential(), (String)psCmd.getSendBackDetails().get("OBJECT_NAME"), (String)psCmd.getSendBackDetails().get("SERVER_IP"), psCmd.getSendBackDetails(), ne, psCmd.getCallBackListener()); //NO I18N
            else if(commandLet.startsWith("memoryUtilizationDtls"))//NO I18N
            		DefaultGatheringUtil.getMemoryDetails(psCmd.getCredential(), (String)psCmd.getSendBackDetails().get("OBJECT_NAME"), (String)psCmd.getSendBackDetails().get("SERVER_IP"), psCmd.getSendBackDetails(), ne, psCmd.getCallBackListener()); //NO I18N

            // Only severity SEVERE under the WMIGathering key counts as failure; the status text
            // is then MODULE_NAME joined directly with API_NAME.
            String severity=ne.getSeverityLevel("WMIGathering"); //NO I18N
            if(severity!=null && severity.equals("SEVERE")){ //NO I18N
                Hashtable hash=ne.getCriticalError();
                status.put("ERROR_CODE",hash.get("ERROR_CODE")); //NO I18N
                status.put("STATUS",(String)hash.get("MODULE_NAME")+(String)hash.get("API_NAME")); //NO I18N
                EmpUtil.logging(Level.INFO,"WMIDataProvider.getCpuUsage - severe error "+status,"monitor"); //NO I18N
                retVal=false;
            }
            // On success this map is still empty, so the command receives an update with no keys.
            psCmd.updateStatus(status);
        }catch(Exception ex){
            // Error code 515 with the text Some Exception marks a failure that threw, as distinct
            // from an error code reported by the gathering call.
            status.put("ERROR_CODE","515");//NO I18N
            status.put("STATUS","Some Exception");//NO I18N
            psCmd.updateStatus(status);
            retVal=false;
            ex.printStackTrace();
        }
        return retVal;
    }
	
}
