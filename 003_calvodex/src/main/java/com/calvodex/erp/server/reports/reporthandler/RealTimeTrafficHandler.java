/*
 * Gathers message log data for every managed, non-deleted server of an organization by starting
 * one MsgLogGatheringTask per server, then waits until all of them finish. The list of running
 * tasks works as a throttle: a new task starts only when fewer than five are running, and finished
 * ones are pruned by polling isCompleted every 100 ms.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.scheduler.MsgLogGatheringTask;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.json.JSONObject;

public class RealTimeTrafficHandler implements ReportHandler {

	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {
		try{
			EmpUtil.log(2,"RealTimeTrafficHandler::gatherReportData Starts...");
			ArrayList<Long> serverIDs = getDataSourceServerIDs(orgId);
			ArrayList<MsgLogGatheringTask> gathreingObjects = new ArrayList<MsgLogGatheringTask>();
			int i=0;
			// Example with 7 servers: the first five tasks start one after another; the sixth
			// waits until a sweep finds a finished task, and the seventh waits the same way.
			while(i < serverIDs.size()){
				EmpUtil.log(2,"RealTimeTrafficHandler::Going to gather data for serverID->"+serverIDs.get(i));
				// At most five gathering tasks run at once; wait for a free slot
				while(true){
					if(gathreingObjects.size() < 5){
						MsgLogGatheringTask mlgt = new MsgLogGatheringTask(serverIDs.get(i));
						gathreingObjects.add(mlgt);
						EmpUtil.log(2,"RealTimeTrafficHandler::Gathering initiated for serverID->"+serverIDs.get(i));
						Thread.sleep(100);
						i++;
						break;
					}
					Thread.sleep(100);
					for(int j=0;j<gathreingObjects.size();j++){
						if(gathreingObjects.get(j).isCompleted()){
							gathreingObjects.remove(j);
							// Stepping j back after a removal keeps the element that shifted into
							// slot j from being skipped.
							j--;
						}
					}
				}
			}
			
			EmpUtil.log(2,"RealTimeTrafficHandler-> waiting for gathering completion");
			// Waits for the tasks still running once the last one has been started.
			while(gathreingObjects.size() != 0){
				Thread.sleep(100);
				for(int j=0;j<gathreingObjects.size();j++){
					if(gathreingObjects.get(j).isCompleted()){
						gathreingObjects.remove(j);
						j--;
					}
				}
			}
			
			EmpUtil.log(2,"RealTimeTrafficHandler-> gathering completed for all the servers");
			EmpUtil.log(2,"RealTimeTrafficHandler::gatherReportData Ends...");
		}catch(Exception e){
			// An interrupt restores the thread's interrupted flag before the method returns false.
			if(e instanceof InterruptedException){
				Thread.currentThread().interrupt();
			}
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId,
			Long loginId) {
		return null;
	}
	
	public ArrayList<Long> getDataSourceServerIDs(Long orgId){
		ArrayList<Long> serverIDs = new ArrayList<Long>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try{
			con=RelationalAPI.getInstance().getConnection();
			stmt=con.createStatement();
			// Selects servers whose role is 0 or has bit 32 set, so roles 0, 32 and 33 pass while
			// role 1 does not; orgId is a Long and goes in as a number.
			rs=stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" AND Organizations.ORG_ID="+orgId);
			while(rs.next()){
				serverIDs.add(rs.getLong(1));
			}
		}catch(Exception e){
			// A failed query is only printed and the list built so far is returned; an empty list
			// makes the gather start no tasks and return true.
			e.printStackTrace();
		}
		finally{
			DBUtil.safeClose(rs, stmt, con);
		}
		return serverIDs;
	}
}
