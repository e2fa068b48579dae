/*
 * Runs the product's startup and shutdown hooks for the service framework. On start it takes one
 * of three paths: first run, a one-time MSSQL setup run flagged by a system parameter, or warm
 * start. Then it runs setup common to all three: build and install info, syncing a stored flag
 * with whether the NT service is installed, a status message, a native library, a tracking thread,
 * and audit monitors for each organization. The helpers below load XML into tables, copy component
 * IDs from a layout file, and prune ReportCVMapping rows; each catches and prints its own
 * exceptions.
 */
package com.calvodex.erp.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.powershell.configuration.PSConfigurator;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellMonitorDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.gathering.defaultgathering.DefaultGathering;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.LogUtil;
import com.calvodex.erp.start.util.SDInstallUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;

import org.json.JSONObject;

public class ERPService implements Service {

	@Override
	public void start() {
		EmpUtil.emplog(2, "Starting Exchange Reporter Plus ...");
		System.setProperty("file.encoding","UTF-8");
		try{
			/**
			 * if its cold start populate base info,did info
			 */
			if(PersistenceInitializer.isColdStart()){
				EmpUtil.emplog(2, "Running the product for the first time...");
				CommonUtil.updateSymParameter("PORT_NUMBER",String.valueOf(SDInstallUtil.getWebServerPort()));
				EmpUtil.getInstance().populateBaseBuildInfo();
				EmpUtil.getInstance().populateDidInfo();
				// The gathering job runs on its own thread so start does not wait for it, and only
				// when the license check passes.
				if(LicenseUtil.isLicenseValid()){
					DefaultGathering gathering = new DefaultGathering();
					Thread t = new Thread( gathering.new GetGC());
					t.start();
				}
			}
			else if(CommonUtil.getSymParameter("MSSQL_COLDSTART") != null && CommonUtil.getSymParameter("MSSQL_COLDSTART").equalsIgnoreCase("true")){
				EmpUtil.emplog(2, "Running the product for the first time in MSSQL - populating xml...");
				// Each file resolves under server.home/conf/erp; populateXML prints its own
				// failures, so later files still load.
				populateXML("aggregation-table.xml");
				populateXML("cv-config.xml");
				populateXML("report-cv-mapping.xml");
				populateXML("column-configuration.xml");
				populateXML("column-report-navigation-map.xml");
				populateXML("home-graphs.xml");
				populateXML("in-memory.xml");
				// The backslash here ties this path to Windows separators.
				populateXML("monitor\\GraphDetail.xml");
				populateHomeGraphData();

				// These deletions run after the XML loads so the CVConfig and ReportDefaultViews
				// rows they query are present.
				deleteNewCvId("Public Folder Administrative Permissions");
				deleteNewCvId("Public Folder Client Permissions");
				// The helpers above swallow their exceptions, so the flag is cleared even if some
				// loads failed, and this branch runs only once.
				CommonUtil.updateSymParameter("MSSQL_COLDSTART", "false");
				EmpUtil.getInstance().setExchangeObjMaps();
				LogUtil.updateAllLogFilesStatus();
				EmpUtil.emplog(2, "Populating xml ends");				
			}						
			else{
				// When the check returns true, only the retry is logged; object maps and log file
				// status are not refreshed on this path.
				if(ScheduleStatus.checkForDefaultGatheringScheduleCreation()){
					EmpUtil.emplog(2, "Retrying the Essential Data Gathering...");
				}
				else{
					EmpUtil.emplog(2, "Warm Start Up...");
					EmpUtil.getInstance().setExchangeObjMaps();
					LogUtil.updateAllLogFilesStatus();
				}
			}

			EmpUtil.getInstance().setdid();
			EmpUtil.getInstance().populateproductArchitecture();
			Persistence per = CommonUtil.getPersistence();
			EmpUtil.getInstance().setinstallationtime();
			EmpUtil.getInstance().populateBuildLog();
			EmpUtil.getInstance().populateBuildInfo();

			DataObject idobj = per.get("SystemParams", new Criteria(Column.getColumn("SystemParams", "SYSTEM_PARAM_ID"), new Long(3), QueryConstants.EQUAL));
			Row infoRow = idobj.getRow("SystemParams");
			// Defaults to "false" when the SystemParams row is absent, which sends control to the
			// else branch, where the null check guards the update.
			String isNoServiceInst = "false";
			if(infoRow != null){
				isNoServiceInst = (String)infoRow.get("PARAM_VALUE");
			}
			boolean isservice = CommonUtil.isNTServiceInstalled("exchangereporterplus");
			// Reconciles the stored value with the real service state: stored "true" with no
			// service becomes "false", and stored "false" with a service becomes "true".
			if (isNoServiceInst.equals("true")){
				if(!isservice){
					infoRow.set("PARAM_VALUE","false");
					idobj.updateRow(infoRow);
					per.update(idobj);
				}
			}
			else{
				if(isservice && infoRow != null){
					infoRow.set("PARAM_VALUE", "true");
					idobj.updateRow(infoRow);
					per.update(idobj);
				}
			}
		
			// The install-as-service prompt is raised only for license type "R" when the service
			// is not installed.
			boolean isServiceNeeded = LicenseUtil.getLicenseType().equalsIgnoreCase("R")&& !isservice;	
			JSONObject details = new JSONObject();
			StatusMessageHandler.updateStatusMessage("SERVICE_INSTALLATION", "INSTALL_AS_SERVICE", isServiceNeeded, true, details);			
			EmpUtil.getInstance().setNTServiceInstalledFlag(isservice);
			EmpUtil.emplog(2,Thread.currentThread()+" Loading The Log Copy Native Library...");
			// A failed load raises UnsatisfiedLinkError, an Error rather than an Exception, so the
			// catch below does not handle it.
			System.loadLibrary("CalvoDexExLogGathering");	
			EmpUtil.emplog(2,Thread.currentThread()+" Finished Loading Log Copy Native Library...");
			String metrackFile = System.getProperty("server.home");
			String conf = metrackFile + File.separator +"conf";
			// The tracker runs on its own thread using server.home/conf; stop() calls
			// METrack.shutdown to end it.
			METrack metrackRunnable  = new METrack(conf,metrackFile, "mickeylite", null);
			Thread metrackerThread   = new Thread(metrackRunnable);
			metrackerThread.start();
			
			
			DataObject dobj1 = CommonUtil.getPersistence().get("Organizations", (Criteria) null);
	    	Iterator<Row> iterator = (Iterator<Row>) dobj1.getRows("Organizations");    		    	    	
			// The dependency table is loaded once, before any organization's monitors start.
			PSConfigurator.loadDependencyTable(null);
	    	while (iterator.hasNext()) {
	    		final Row row = iterator.next();
	    		final Object orgID = row.get("ORG_ID");
    			// Event log monitoring (type 1) starts only for organizations already configured.
    			// The three status resets take no organization ID and repeat for each such
    			// organization.
    			if(EventLogServerDBHandler.isAlreadyConfigured((Long)orgID)){
    				EmpUtil.emplog(2, Thread.currentThread()+" startAuditMonitor "+orgID);
            		EventLogServerDBHandler.updateProcessingStatusAsNULL();
            		PowerShellServerDBHandler.updateProcessingStatusAsNULL();
            		PowerShellOrgDBHandler.updateProcessingStatusAsNULL();
            		// 1 = event log monitoring
            		AuditMonitorProcessor.startAuditMonitor((Long)orgID, 1L);    			                        
    			}
    			// PowerShell monitoring (type 3) starts for every organization, configured or not.
    			PowerShellMonitorDBHandler.updateProcessingStatusAsNULL();
    			// 3 = PowerShell monitoring
    			AuditMonitorProcessor.startAuditMonitor((Long)orgID, 3L);		
	    	}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop() throws Exception {
		METrack.shutdown();
		// The pipe server process is killed only when PRODUCT_ARCHITECTURE is exactly "64". exec
		// does not wait for taskkill to finish.
		if(CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE") != null && CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE").equals("64")){
			String command = "taskkill /F /IM MapiNamedPipeSrv.exe";
			Runtime rt = Runtime.getRuntime();
			rt.exec(command);
        }
		EmpUtil.emplog(2, "Stopping Exchange Reporter Plus...");
	}

	@Override
	public void destroy() {
		EmpUtil.emplog(2, "Destroying Exchange Reporter Plus...");
	}

	@Override
	public void create(DataObject dobj) {
		EmpUtil.emplog(2, "Creating Exchange Reporter Plus... ");
	}
	
	public void populateXML(String fileName ){
		try {			
	       String filePath = System.getProperty("server.home")+ File.separator +"conf"+File.separator+"erp"+File.separator+fileName;
	       // The converter builds a DataObject from the XML, and DataAccess.update writes it to
	       // the database.
	       DataObject dobj = Xml2DoConverter.transform(filePath);
	       DataAccess.update(dobj);
      } catch (Exception e) {
            e.printStackTrace();
      }
	}
	
	public void populateHomeGraphData(){
		try {
			// This reads from server.dir, unlike populateXML, which uses server.home.
			String fileName = System.getProperty("server.dir")+ File.separator +"conf\\adsf\\layout\\ADSContainerVsComponent.xml";
			DataObject xmlDO = Xml2DoConverter.transform(fileName);	
			DataObject tableDo = CommonUtil.getPersistence().get("ADSContainerVsComponent", (Criteria)null);
			Iterator<Row> itr = tableDo.getRows("ADSContainerVsComponent");
			while(itr.hasNext()){
				Row row = itr.next();
				Criteria c = new Criteria(new Column("ADSContainerVsComponent","CONTAINER_ID"), row.get("CONTAINER_ID"), QueryConstants.EQUAL);
				// For each table row, the matching XML row is found by CONTAINER_ID and its
				// COMPONENT_ID is copied over. All changes are persisted in the single update
				// after the loop.
				Object componentId = xmlDO.getRow("ADSContainerVsComponent", c).get("COMPONENT_ID");
				row.set("COMPONENT_ID", componentId);
				tableDo.updateRow(row);				
			}			
			CommonUtil.getPersistence().update(tableDo);			
		} catch (Exception e) {
            e.printStackTrace();
      }
	}
	public void deleteNewCvId(String cvName){
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection = RelationalAPI.getInstance().getConnection(); 
			// Matches CV names with LIKE, so wildcards in cvName apply. CVConfig1 holds matching
			// IDs used in ReportDefaultViews, and temp holds matching IDs that differ from one of
			// them. Example: names match IDs 10 and 20, and a default view uses 10, so temp is
			// {20} and only the mappings for 20 are deleted. If no default view uses a match,
			// nothing is deleted.
			String sql = "delete rcvm from ReportCVMapping rcvm, " +
					"(" +
					"select CVConfig.CV_ID from (select CVConfig.CV_ID from ReportDefaultViews " +
					"INNER JOIN " +
					"(Select CV_ID from CVConfig WHERE CV_NAME like ?) AS CVConfig " +
					"ON (ReportDefaultViews.CV_ID=CVConfig.CV_ID)) as CVConfig1, " +
					"(Select CV_ID from CVConfig WHERE CV_NAME like ?) as CVConfig where CVConfig.CV_ID!=CVConfig1.CV_ID) as temp where temp.CV_ID=rcvm.CV_ID";
			statement = connection.prepareStatement(sql);
			statement.setString(1, cvName);
			statement.setString(2, cvName);
			statement.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Statement and connection are released on both success and failure.
			DBUtil.safeClose(statement, connection);
		}
	}

}
