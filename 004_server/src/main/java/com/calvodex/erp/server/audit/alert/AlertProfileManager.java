/*
 * Loads alert profiles into memory, matches incoming event records against them, and records each
 * fired alert in three places: a line in a delimited dump file, a per-organisation, per-module,
 * per-severity counter row in AUDAlertsNotification, and mail or SMS requests handed to the mail
 * and SMS utilities. Events enter through update(), which puts them on a bounded queue that five
 * AlertDispatcher threads drain. Each dispatcher finds candidate profiles through monitorAlertMap,
 * builds the text with fillMacros, appends a line to the shared fileDumpWriter under the obj lock
 * and bumps the counter through updateSeverityRow. The manager's own thread wakes every 500 ms
 * and, once isProcessed is set, flushes the dump, persists orgDO and starts a fresh writer. The
 * singleton instance comes from getInstance.
 */
package com.calvodex.erp.server.audit.alert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.delegation.DelegationUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.SMSServerUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.erp.server.util.UserAttributeUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

public class AlertProfileManager extends Thread {

	/**
	 * Volatile so the unlocked null test in getInstance() cannot see a reference to a half-built
	 * manager.
	 */
	private static volatile AlertProfileManager apManager = null;
	/**
	 * Event Hashtables from update() wait here until a dispatcher polls them; the capacity is
	 * 5000, so put() blocks callers while it is full.
	 */
	protected ArrayBlockingQueue alertQueue;
	private boolean shutDown = false;

	/**
	 * Profile cache keyed by alert profile id. createModifyAlert swaps in a new map, while the
	 * enable, delete and notification methods change it or its profiles in place.
	 */
	private HashMap<Long, AlertProfile> alertProfiles = null;

	/**
	 * Report id to the ids of the profiles watching that report, built by fillMonitorAlertMap from
	 * each profile's monitor id list; dispatchers look up an event's "ReportId" here.
	 */
	private Hashtable<Long, ArrayList<Long>> monitorAlertMap = null;
	/**
	 * Only getRecentAlerts reads this field, and it is synchronized; loadOrgNotification and
	 * getCount each declare a local formatter with the same name.
	 */
	private SimpleDateFormat datetimeFormat = null;

	/**
	 * Tree of nested Hashtables: org id, then module name, then severity id (a Long), then the
	 * keys "FROM", "TO" and "COUNT". loadOrgNotification rebuilds it from scratch.
	 */
	private Hashtable orgNotification = null;
	/**
	 * The AUDAlertsNotification rows read by loadOrgNotification. updateSeverityRow and resetAlert
	 * edit rows here, and updateOrgDO writes the whole object back.
	 */
	private DataObject orgDO = null;
	
	// for storing values for client side
	private String[] clientFrom;
	/**
	 * clientFrom, clientTo and clientCount each have three slots, where slot index = severity id
	 * minus one; getRecentAlerts replaces them on every call.
	 */
	private String[] clientTo;
	private Long[] clientCount;
	/**
	 * Set when a dump line or a counter change waits to be persisted. run() checks it under obj
	 * every 500 ms, and a successful processDump clears it.
	 */
	private boolean isProcessed = false;
	
    /**
     * Collects one delimited line per fired alert. It is replaced after each flush, so both
     * writing to it and swapping it happen while holding obj.
     */
    protected FileDumpWriter fileDumpWriter = null;
    /**
     * Lock shared by the dispatchers and run() for fileDumpWriter and the flag. The attachment
     * writers also take it around their writes.
     */
    protected Object obj = new Object();

    /**
     * Field order of every dump line. Both dispatcher branches append their values in exactly this
     * order, so adding a column means changing all three places.
     */
    private String [] columnSequence = new String [] {"ALERT_ID", "ALERT_PROFILE_NAME", "ALERT_PROFILE_ID", "ALERT_PROFILE_TYPE", "ALERT_MESSAGE", 
                                "ALERT_OBJECT_TYPE", "ALERT_OBJECT_ID", "ALERT_OBJECT_NAME", "TIMESTAMP", "ORG_ID"};
    /**
     * Passed to every log call. getInstance(String) overwrites it on the one shared instance, so
     * the most recent caller's value applies to every thread.
     */
    private String gatheringType;
	/**
	 * Order matters: counters and profiles are loaded and the dump writer exists before
	 * this.start() launches the flush loop. The queue is created before the dispatchers start
	 * because their loop polls it at once.
	 */
	private AlertProfileManager() {
		clientFrom = new String[3];
		clientTo = new String[3];
		clientCount = new Long[3];
		datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		loadOrgNotification();
		// Leftover temp files are removed before any new writer is created.
		deleteOldFiles();
		populateProfiles();
        fileDumpWriter = new FileDumpWriter("AUDAlerts");
		this.start();

		alertQueue = new ArrayBlockingQueue(5000);
		// Five dispatchers named AlTempProcessing0 to AlTempProcessing4 share the one queue, so
		// events are not processed in a fixed order across threads.
		for (int i = 0; i < 5; i++) {
			new AlertDispatcher("AlTempProcessing" + i).start();
		}
	}

    /**
     * Removes files in <server.dir>/temp whose names start with "AUDAlerts" and do not end in
     * "csv". For example, "AUDAlerts7" is deleted but "AUDAlerts7.csv" is kept.
     */
    private void deleteOldFiles() {
    	try {
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> deleteOldFiles starts", gatheringType);
    	// If the server.dir property is unset, string concatenation makes the path begin with
    	// "null".
    	String dirName = System.getProperty("server.dir") + File.separator + "temp";
    	File dir = new File(dirName);
		// A missing directory skips the sweep, and the boolean result of delete() is ignored.
		if(dir.exists()) {
	    	String files[] = dir.list();
	    	for (int i = 0; i < files.length; i++) {
	    		if (files[i].startsWith("AUDAlerts") && !files[i].endsWith("csv")) {
	    			EmpUtil.logging(Level.FINE, "Alert Profile Manager -> deleteOldFile: "+files[i], gatheringType);
	                File tmpFile = new File(dirName + File.separator + files[i]);
	                tmpFile.delete();
	            }
            }
		}
		EmpUtil.logging(Level.INFO, "Alert Profile Manager -> deleteOldFiles ends", gatheringType);
	} catch (Exception e) {
		e.printStackTrace();
	}
    }

    /**
     * Reloads every profile and rebuilds the monitor map. Creating a new Hashtable first matters
     * because fillMonitorAlertMap only adds ids, so mappings of removed profiles are dropped only
     * here.
     */
    public void populateProfiles () {
    	try {
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> populateProfiles starts:  ", gatheringType);
    		alertProfiles = AlertProfileProcessor.loadProfiles();
        	monitorAlertMap = new Hashtable();
        	fillMonitorAlertMap();
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> populateProfiles : New Monitor Alert Map is :  " + monitorAlertMap, gatheringType);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second null
     * test stops two threads that passed the first test from each building a manager.
     */
    public static AlertProfileManager getInstance()
    {
        if(apManager == null)
        {
            synchronized(AlertProfileManager.class) 
            {  
                if(apManager == null)
                {
                    apManager = new AlertProfileManager();
                }
            }
        }
        return apManager;
    }

	/**
	 * Always locks, creates the manager if needed, then sets the shared gatheringType outside the
	 * lock.
	 */
	public static AlertProfileManager getInstance(String gatheringType) {
		synchronized (AlertProfileManager.class) {
			if (apManager == null) {
				apManager = new AlertProfileManager();
			}
		}
		apManager.gatheringType = gatheringType;
		return apManager;
	}

	// picks up the recent values for each severity for an org
	public ArrayList getRecentAlerts (Long orgId) {
		// Defaults to the audit module.
		return getRecentAlerts(orgId, "AUDIT");
	}

	/**
	 * Writes pending counter changes in orgDO to the database, then rebuilds the tree from it, so
	 * the counts returned include increments made since the last flush. Unlisted modules or
	 * severities leave their slots null.
	 */
	public synchronized ArrayList getRecentAlerts (Long orgId, String moduleName) {
		updateOrgDO();
		loadOrgNotification();
		// Fresh arrays, so lists handed to earlier callers are not changed by this call.
		clientFrom = new String[3];
		clientTo = new String[3];
		clientCount = new Long[3];
		ArrayList al = new ArrayList();
		Hashtable alertData = (Hashtable) orgNotification.get(orgId);
		try {
			// Only the audit name is upper-cased here; any other module name must match the stored
			// MODULE_NAME key exactly.
			if(moduleName.equalsIgnoreCase("audit"))
				moduleName="AUDIT";
			if(alertData != null) {

				Hashtable moduleData = (Hashtable) alertData.get(moduleName);
				for (int i = 0; i < 3; i++) {
					// for getting data for 3 severity levels
					Hashtable notificData = moduleData != null ? (Hashtable) moduleData.get(Long.parseLong(String.valueOf(i + 1))) : null;
					if (notificData != null) {
						if (notificData.get("FROM") != null) {
							// time zone changer
							int rawOffset = TimeZone.getTimeZone((String) CommonUtil.getERPUsersPersonal("TIMEZONE")).getRawOffset();
							clientFrom[i] = datetimeFormat.format(((Date) notificData.get("FROM")).getTime() + rawOffset);
						} else {
							clientFrom[i] = null;
						}
						if (notificData.get("TO") != null)
						 clientTo[i] = datetimeFormat.format(notificData.get("TO"));
						// If "TO" is absent, that slot stays null while COUNT is still read.
						clientCount[i] = (Long) notificData.get("COUNT");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The list is always counts, froms, tos, each indexed by severity minus one. The three
		// arrays are created afresh on every call, so each caller gets its own arrays.
		al.add(clientCount);
		al.add(clientFrom);
		al.add(clientTo);
		return al;
	}

	/**
	 * Rebuilds the tree from every AUDAlertsNotification row and keeps the rows in orgDO. The
	 * COUNT column is not read: COUNT is recomputed with getCount over [FROM_TIME, TO_TIME], or
	 * over [FROM_TIME, now] when TO_TIME is empty, and is 0 when FROM_TIME is empty.
	 */
	public void loadOrgNotification(){
		try {
			// Replaced before the query runs, so a failure part way leaves only the rows processed
			// so far.
			orgNotification = new Hashtable();
			orgDO = CommonUtil.getPersistence().get("AUDAlertsNotification", (Criteria) null);
			// time zone changer
			TimeZone offtime_zone = TimeZone.getTimeZone((String) CommonUtil.getERPUsersPersonal("TIMEZONE"));
			int rawOffset = offtime_zone.getRawOffset();
			Iterator iterator = orgDO.getRows("AUDAlertsNotification");
		
			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				Long orgId = (Long) r.get("ORG_ID");
				String moduleName = (String) r.get("MODULE_NAME");
				Long serverity = (Long) r.get("SEVERITY_ID");
				// Each level is fetched or created, then put back after the row is handled, so
				// several rows for one org and module merge into one branch.
				Hashtable alertData = (Hashtable) orgNotification.get(orgId);
				if(alertData == null) {
					alertData = new Hashtable();
				}
				Hashtable moduleData = (Hashtable) alertData.get(moduleName);
				if(moduleData == null) {
					moduleData = new Hashtable();
				}
				Hashtable notificData = (Hashtable) moduleData.get(serverity);
				if (notificData == null) {
					notificData = new Hashtable();
				}
				Date from = null;
				Date to = null;
				if (r.get("FROM_TIME") != null) {
					from = new Timestamp(((Date) r.get("FROM_TIME")).getTime());
					notificData.put("FROM", new Timestamp(((Date) r.get("FROM_TIME")).getTime()));
				}
				if (r.get("TO_TIME") != null) {
					to = new Timestamp(((Date) r.get("TO_TIME")).getTime());
					notificData.put("TO", new Timestamp(((Date) r.get("TO_TIME")).getTime()));
				} else {
					// Now is formatted and parsed back to drop the milliseconds; 10:15:30.789
					// becomes 10:15:30.000, which matches the whole-second bounds used by
					// getCount.
					Date date = Calendar.getInstance().getTime();
					SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					to = datetimeFormat.parse(datetimeFormat.format(date));
					notificData.put("TO", new Timestamp((datetimeFormat.parse(datetimeFormat.format(date)).getTime())));
				}
				long count = 0;
				// A row without FROM_TIME is in the reset state left by resetAlert, so its count
				// is 0 with no query.
				if (notificData.get("FROM") != null) {
					count = getCount(from, to, orgId, moduleName, serverity);
				}
				notificData.put("COUNT", count);
				moduleData.put(serverity, notificData);
				alertData.put(moduleName, moduleData);
				orgNotification.put(orgId, alertData);
				EmpUtil.logging(Level.INFO, "Alert Profile Manager -> initialiseValues :  " + orgNotification, gatheringType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts AUDAlerts rows for the org whose TIMESTAMP lies within [from, to] at both ends,
	 * joined to AUDAlertProfile where ALERT_PROFILE_TYPE equals the severity and MODULE_NAME
	 * matches. Only profiles mapped through AUDAlertMonitorsMap to an enabled, undeleted report of
	 * the same org are counted. Returns 0 on any failure.
	 */
	public Long getCount(Date from, Date to, long orgId, String moduleName, long serverity) {
		Connection connection = null;
		DataSet dataSet = null;
		long count = 0;
		try {
			// The notification table uses "MONITOR" while profiles store "Monitoring", so the name
			// is translated before it is compared with AUDAlertProfile.MODULE_NAME.
			if(moduleName.equalsIgnoreCase("Monitor"))
				moduleName = "Monitoring";
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDAlerts"));		
			
			Column countColumn = Column.getColumn(null, "*");
			
			Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, QueryConstants.EQUAL);
			SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Bounds are compared as "yyyy-MM-dd HH:mm:ss" strings, which drops any milliseconds
			// in from and to.
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), datetimeFormat.format(from), QueryConstants.GREATER_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), datetimeFormat.format(to), QueryConstants.LESS_EQUAL));
			
			Criteria joinCriteria = new Criteria(Column.getColumn("AUDAlerts","ALERT_PROFILE_ID"), Column.getColumn("AUDAlertProfile","ALERT_PROFILE_ID"), QueryConstants.EQUAL);

			Join join1 = new Join ("AUDAlerts", "AUDAlertProfile", joinCriteria, Join.INNER_JOIN);
			Criteria c1 = new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_TYPE"), serverity, QueryConstants.EQUAL);
			c1 = c1.and(new Criteria(Column.getColumn("AUDAlertProfile", "MODULE_NAME"), moduleName, QueryConstants.EQUAL,false));
			sq.addJoin(join1);
			
			Table table = new Table("AUDAlertMonitorsMap");
			SelectQuery subQuery = new SelectQueryImpl(table);
			subQuery.addSelectColumn(Column.getColumn("AUDAlertMonitorsMap", "ALERT_PROFILE_ID"));

			Criteria reportIdJoinCriteria = new Criteria(Column.getColumn("AUDAlertMonitorsMap","REPORT_ID"), Column.getColumn("AUDReportConfig","REPORT_ID"), QueryConstants.EQUAL);
			Join join2 = new Join ("AUDAlertMonitorsMap", "AUDReportConfig", reportIdJoinCriteria, Join.INNER_JOIN);
			subQuery.addJoin(join2);
			
			Criteria c2=new Criteria(Column.getColumn("AUDReportConfig","ORG_ID"), orgId, QueryConstants.EQUAL);
			c2=c2.and(new Criteria(Column.getColumn("AUDReportConfig","IS_ENABLED"), true, QueryConstants.EQUAL));
			c2=c2.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"), false, QueryConstants.EQUAL));
			subQuery.setCriteria(c2);
			// Wraps the subquery so it can serve as the value list of the IN criterion below.
			DerivedColumn alertProfileIds = new DerivedColumn("ALERT_PROFILE_ID", subQuery);
			
			crit = crit.and(new Criteria(Column.getColumn("AUDAlertProfile","ALERT_PROFILE_ID"), alertProfileIds, QueryConstants.IN));
			crit = crit.and(c1);
			sq.setCriteria(crit);
			
			// The query returns a single column, the count of rows.
			sq.addSelectColumn(countColumn.count());
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet =  relationalAPI.executeQuery(sq, connection);
			
			// The count is read as an Integer; the loop keeps the last row's value.
			while(dataSet.next()) {
				count =  ((Integer)dataSet.getValue(1)).intValue() ;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Runs whether or not the query succeeded, closing whatever was opened.
			DBUtil.safeClose(dataSet, connection);
		}
		return count;
	
	}

	/**
	 * Saves the values through AlertProfileProcessor.updateTable, passing the cached profile,
	 * which is null for an unknown id. The returned id is the last key of the map that updateTable
	 * gives back, or the input id if that map is empty. The cache is then copied, merged and
	 * swapped as one reference, and new monitor mappings are added.
	 */
	public Long createModifyAlert (Hashtable values) {
		Long id = (Long) values.get("ALERT_PROFILE_ID");
		try {
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> createModifyAlert -> id :  " + id, gatheringType);
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> createModifyAlert -> values :  " + values, gatheringType);
			HashMap retVal = AlertProfileProcessor.updateTable(id, alertProfiles.get(id), values);
			Iterator<Long> iter = retVal.keySet().iterator();
			while (iter.hasNext()) {
				id = iter.next();
			}
			HashMap<Long, AlertProfile> newProfiles = new HashMap<Long, AlertProfile>(alertProfiles);
			newProfiles.putAll(retVal);
			alertProfiles = newProfiles;
			// Only adds mappings. A monitor dropped from a profile keeps the profile's id in its
			// list, but dispatchers discard such entries through checkReportId.
			fillMonitorAlertMap();
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> createModifyAlert : Modified Monitor Alert Map is :  " + monitorAlertMap, gatheringType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Reads every profile from the database, not from the cache, and keeps those whose module name
	 * equals moduleName ignoring case. A profile with a null module name throws and ends the scan,
	 * returning what was collected so far.
	 */
	public HashMap getAlertProfiles (String moduleName) {
		HashMap retVal = new HashMap();
		try {
			HashMap<Long, AlertProfile> alertProfiles = AlertProfileProcessor.loadProfiles();
			Iterator<Long> iter = alertProfiles.keySet().iterator();
			while (iter.hasNext()) {
				Long key = iter.next();
				AlertProfile ap = alertProfiles.get(key);
				if(ap.getModuleName().equalsIgnoreCase(moduleName))
					retVal.put(key, ap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns the profile ids mapped to the given reports, restricted to the modules whose
	 * recent-alert actions are delegated to the role. There is one entry per matching map row, so
	 * a profile mapped to two delegated reports appears twice. The list is empty when neither
	 * module is delegated or when the lookup fails.
	 */
	public ArrayList getDelegatedAlertProfileFromReportId(ArrayList delegatedReports , Long adsRoleId){
		ArrayList delegatedAlertProfiles=new ArrayList();
		DelegationUtil delegationUtil=new DelegationUtil();
		try{
			boolean isRecentAuditAlertsIsDelegated=delegationUtil.isActionDelegated("AUDIT_ALERTS",adsRoleId);
			boolean isRecentMonitoringAlertsIsDelegated=delegationUtil.isActionDelegated("MONITORING_ALERTS",adsRoleId);
			Criteria alertsDelegationCriteria =null;
			if(isRecentAuditAlertsIsDelegated || isRecentMonitoringAlertsIsDelegated ) {
				if(isRecentAuditAlertsIsDelegated) {
					alertsDelegationCriteria = new Criteria(Column.getColumn("AUDAlertProfile", "MODULE_NAME"), "AUDIT", QueryConstants.EQUAL, false);
				}
				if(isRecentMonitoringAlertsIsDelegated) {
					alertsDelegationCriteria = DBUtil.orCriteria(alertsDelegationCriteria, new Criteria(Column.getColumn("AUDAlertProfile", "MODULE_NAME"), "MONITORING", QueryConstants.EQUAL, false));
				}
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDAlertMonitorsMap"));
					selectQuery.addSelectColumn(Column.getColumn(null, "*"));
					selectQuery.addJoin(new Join(new Table("AUDAlertMonitorsMap"),new Table("AUDAlertProfile"),new String[]{"ALERT_PROFILE_ID"},new String[]{"ALERT_PROFILE_ID"},Join.INNER_JOIN));	
					Criteria reportCriteria = new Criteria(Column.getColumn("AUDAlertMonitorsMap", "REPORT_ID"), delegatedReports.toArray(), QueryConstants.IN);
					selectQuery.setCriteria(alertsDelegationCriteria != null ? alertsDelegationCriteria.and(reportCriteria) : reportCriteria);
					DataObject dataObject  = CommonUtil.getPersistence().get(selectQuery);
					Iterator iterator1 = dataObject.getRows("AUDAlertMonitorsMap");
					while(iterator1.hasNext()){
						Row row = (Row)iterator1.next();
						delegatedAlertProfiles.add(row.get("ALERT_PROFILE_ID"));
					}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return delegatedAlertProfiles;
	}

	/**
	 * Loads all profiles from the database on each call and returns the one with this id. It
	 * returns null when the id is absent or the load fails, and the cache is left untouched.
	 */
	public AlertProfile getAlertProfile (Long id) {
		try {
			HashMap<Long, AlertProfile> alertProfiles = AlertProfileProcessor.loadProfiles();
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> getAlertProfile -> id :  " + id, gatheringType);
			return alertProfiles.get(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For each profile with a non-empty monitor list, adds its id to every listed monitor's list,
	 * skipping duplicates. For example, profiles 7 {101, 102} and 9 {101} give 101 -> [7, 9] and
	 * 102 -> [7].
	 */
	private void fillMonitorAlertMap () {
		Iterator<Long> alertIterator = alertProfiles.keySet().iterator();
		while (alertIterator.hasNext()) {
			Long alertId = alertIterator.next();
			AlertProfile profile = (AlertProfile) alertProfiles.get(alertId);
			ArrayList<Long> monitorList = profile.getMonitorIds();
			if (monitorList != null && !monitorList.isEmpty()) {
				Iterator<Long> monitorIterator = monitorList.iterator();
				while (monitorIterator.hasNext()) {
					Long monitorId = monitorIterator.next();
					ArrayList alertIds = monitorAlertMap.get(monitorId);
					if (alertIds == null) {
						alertIds = new ArrayList();
					} else {
						// The list is copied before it is changed and put back, so a dispatcher
						// iterating a list it got earlier never sees it change underneath it.
						alertIds = new ArrayList(alertIds);
					}
					if (!alertIds.contains(alertId))
						alertIds.add(alertId);
					monitorAlertMap.put(monitorId, alertIds);
				}
			}
		}
	}

	/**
	 * The database is written first and the cached flag second. If the id is not cached, the
	 * database change still happens and the resulting exception is only printed.
	 */
	public void enableDisableAlert (Long id, boolean value) {
		try {
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> enableDisableAlert -> id :  " + id,gatheringType);
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> enableDisableAlert -> value :  " + value,gatheringType);
			AlertProfileProcessor.enableDisableAlert(id, value);
			alertProfiles.get(id).setIsEnabled(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Removes the profile from the database and the cache. monitorAlertMap keeps the id until the
	 * next populateProfiles, and dispatchers skip it because its cache lookup returns null.
	 */
	public void deleteAlertProfile (Long id) {
		try {
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> deleteAlert -> id :  " + id, gatheringType);
			AlertProfileProcessor.deleteAlertProfile(id);
			alertProfiles.remove(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteAlert (Long id) {
		deleteAlertProfile(id);
	}

	/**
	 * Returns "alertId" and "isMailEnabled". When mail is on, it also returns "mailIds" joined
	 * with commas (a, b, c gives "a,b,c") and "subject" ("" when unset). An uncached id or an
	 * empty address array throws, leaving fewer keys.
	 */
	public Hashtable getMailDetails (Long id) {
		Hashtable mailDetails = new Hashtable();
		try {
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> getMailDetails -> id :  " + id, gatheringType);
			mailDetails.put("alertId", id);
			boolean isMail = alertProfiles.get(id).getIsMailEnabled();
			mailDetails.put("isMailEnabled", isMail);
			if (isMail) {
				String mailId = "";
				String subject = "";
				String[] mails = alertProfiles.get(id).getMailIds();
				if (mails != null) {
					mailId = mails[0];
					for (int i = 1; i < mails.length; i++) {
						mailId = mailId + "," + mails[i];
					}
				}

				subject = alertProfiles.get(id).getMailSubject();
				if (subject == null)
					subject = "";
				mailDetails.put("mailIds", mailId);
				mailDetails.put("subject", subject);
			}
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> getMailDetails -> returned Details :  " + mailDetails, gatheringType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailDetails;
	}
	
	/**
	 * The id key here is "alertid", unlike "alertId" in getMailDetails. "phoneNumbers" is present
	 * only when SMS is on and the number array is not null.
	 */
	public Hashtable getSMSDetails (Long id) {
		Hashtable smsDetails = new Hashtable();
		try {
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> getsmsDetails -> id :  " + id, gatheringType);
			smsDetails.put("alertid", id);
			boolean isSMS = alertProfiles.get(id).getISSMSEnabled();
			smsDetails.put("isSMSEnabled", isSMS);
			if (isSMS) {
				String mobNos = "";
				String[] phoneNumbers = alertProfiles.get(id).getMobNos();
				if (phoneNumbers != null) {
					mobNos = phoneNumbers[0];
					for (int i = 1; i < phoneNumbers.length; i++) {
						mobNos = mobNos + "," + phoneNumbers[i];
					}
					smsDetails.put("phoneNumbers", mobNos);

				}
			}
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> getsmsDetails -> returned Details :  " + smsDetails, gatheringType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return smsDetails;
	}

	/**
	 * IS_MAIL_ENABLED and IS_SMS_ENABLED must both be present, because unboxing null throws before
	 * anything changes. The notification flag follows the mail flag.
	 */
	public void updateNotification (Long alertId, Hashtable notificDetails) {
		try {
			Hashtable smsDetails = new Hashtable();
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> updateNotification -> id :  " + alertId, gatheringType);
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> updateNotification -> details received :  " + notificDetails, gatheringType);
			AlertProfile apl = alertProfiles.get(alertId);
			boolean isMail = (Boolean) notificDetails.get("IS_MAIL_ENABLED");
			boolean isSMS = (Boolean)notificDetails.get("IS_SMS_ENABLED");
			apl.setIsMailEnabled(isMail);
			apl.setIsSMSEnabled(isSMS);
			apl.setIsNotificationEnabled(isMail);
			if (isMail) {
				apl.setMailIds((String[]) notificDetails.get("MAIL_IDS"));
				apl.setMailSubject((String) notificDetails.get("MAIL_SUBJECT"));
			}
			if (isSMS) {
				apl.setMobNos((String[]) notificDetails.get("PHONE_NUMBERS"));
				// When SMS is on, the SMS keys are moved out of the caller's table, so
				// updateMailDetails receives only the remaining keys. When SMS is off they stay in
				// the table and reach the mail update.
				smsDetails.put("IS_SMS_ENABLED",(Boolean)notificDetails.remove("IS_SMS_ENABLED"));
				smsDetails.put("PHONE_NUMBERS",(String[])notificDetails.remove("PHONE_NUMBERS"));
				AlertProfileProcessor.updateSMSDetails(alertId, smsDetails);
			}
			alertProfiles.put(alertId, apl);
			AlertProfileProcessor.updateMailDetails(alertId, notificDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The profile must be cached; otherwise this throws to the caller.
	 */
	public void updateProfileAlertActionList (Long profileId) {
		AlertProfile ap = alertProfiles.get(profileId);
		ap.setAlertActionList(profileId);
	}

	/**
	 * Anything that is not a Hashtable fails the cast and is dropped with a printed stack trace. A
	 * full queue blocks the caller.
	 */
	public void update (Object eventData) {
		try {
			alertQueue.put((Hashtable) eventData);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs for the life of the process. Holding obj during processDump means no dispatcher writes
	 * to a writer while it is being flushed or swapped.
	 */
	public void run () {
		while (true) {
			try {
					Thread.sleep(500);
					synchronized(obj) {
						if(isProcessed) {
							processDump();
						} 
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
    /**
     * Flushes the current dump with the IGNORE option in columnSequence order, persists orgDO and
     * then installs a new writer. If any step throws, isProcessed stays true and the flush is
     * tried again on the next tick.
     */
    private void processDump() { 
        try { 
            fileDumpWriter.flush(FileDumpWriter.FileDumpOption.IGNORE, columnSequence); 
            updateOrgDO();
            fileDumpWriter = new FileDumpWriter("AUDAlerts"); 
            isProcessed = false;
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
     } 
    
    /**
     * Synchronized on the manager, like getRecentAlerts, updateSeverityRow and resetAlert, so
     * orgDO is not written while one of them is changing it.
     */
    private synchronized void updateOrgDO() {
    	try {
			CommonUtil.getPersistence().update(orgDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Each dispatcher has its own formatter, so parsing GENERATED_TIME does not share a
	 * SimpleDateFormat between threads.
	 */
	class AlertDispatcher extends Thread {
		private SimpleDateFormat alertTimeFormat = null;

		public AlertDispatcher (String name) {
			super(name);
			alertTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		}

		/**
		 * Each event is checked against its report's profiles, and the mail and SMS requests it
		 * produces are handed over in one batch per event. The thread sleeps 300 ms whenever the
		 * queue is empty.
		 */
		public void run () {
            String delimiter = DBUtil.getFieldDelimiter();
            String nullChar = DBUtil.getDBNullChar();
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

			while (true) {
				try {
					Hashtable eventData = null;
					while ((eventData = (Hashtable) alertQueue.poll()) != null) {
						CommonUtil.getPersistence().constructDataObject();
						Row alertRow;
						ArrayList mailInQ = new ArrayList();
						ArrayList smsInQ = new ArrayList();

						// An empty map triggers a full reload, so if no profile has monitors,
						// every event reloads the profiles.
						if (monitorAlertMap.size() == 0) {
							populateProfiles();
						}
						// An event without "ReportId" makes the Hashtable lookup below throw a
						// NullPointerException, which drops only that event.
						Long monitorId = (Long) eventData.get("ReportId");
						if (monitorAlertMap != null) {

							ArrayList<Long> montiorAlertIds = monitorAlertMap.get(monitorId);
							if (montiorAlertIds != null) {
								Iterator<Long> iter = montiorAlertIds.iterator();
								while (iter.hasNext()) {
									Long id = iter.next();
									AlertProfile ap = alertProfiles.get(id);
									// The profile must still exist, be enabled and still list this
									// report, because monitorAlertMap only grows between reloads.
									if (ap != null && ap.getIsEnabled() && checkReportId(ap.getMonitorIds(), monitorId)) {
										ArrayList<Action> actionList = ap.getAlertActionList();
										String moduleName = ap.getModuleName();
										// Counter rows use "MONITOR", so the module name passed on
										// is "monitor" and updateSeverityRow upper-cases it.
										if(ap.getModuleName().equalsIgnoreCase("Monitoring"))
											moduleName = "monitor";
										// A profile without actions fires on every event for its
										// report. Otherwise each action is evaluated separately in
										// the else branch.
										if (actionList == null || actionList.isEmpty()) {
											String msg = ap.getAlertMsgMacro();
											// Reset before fillMacros, which may set it to true
											// when it builds an attachment.
											eventData.put("isAttachementPresent", false);
											Hashtable msgTable = fillMacros(msg, eventData, ap.getIsNotificationEnabled());
											msg = (String) msgTable.get("MSG");
											Long timeLong = (Long) eventData.get("TIME_GENERATED");
											// getFinalMessage can return null to suppress the
											// alert, and continue moves on to the next profile.
											if (ap.getIsAdvConfigEnabled()) {
												msg = ap.getFinalMessage(timeLong, msg);
												if (msg == null)
													continue;
											}
											// Stored messages are capped: a 2500-character message
											// becomes its first 1900 characters plus "...", 1903
											// in all.
											if (msg != null && msg.length() > 1900) {
												msg = msg.substring(0, 1900) + "...";
											}
											alertRow = new Row("AUDAlerts");
											// Provides the generated ALERT_ID that becomes the
											// first field of the dump line.
											DBUtil.fillGeneratedValues(alertRow);

											// GENERATED_TIME must match "yyyy-MM-dd HH:mm:ss";
											// otherwise the parse throws and the rest of this
											// event is skipped.
											Date dd = alertTimeFormat.parse((String) eventData.get("GENERATED_TIME"));
											String dumpLine = "";
											dumpLine = queryGenerator.getEscapedString(alertRow.get("ALERT_ID").toString());
											dumpLine += delimiter + queryGenerator.getEscapedString(ap.getAlertName());
											dumpLine += delimiter + queryGenerator.getEscapedString(ap.getProfileId().toString());
											dumpLine += delimiter + queryGenerator.getEscapedString(ap.getAlertType().toString());
											dumpLine += delimiter + queryGenerator.getEscapedString(msg);
											// Missing object values are written as the database
											// null marker, so every line keeps ten fields.
											String objType = (String) eventData.get("OBJECT_ALERT_TYPE");
											if (objType == null)
												objType = nullChar;
                                            dumpLine += delimiter + queryGenerator.getEscapedString(objType);
											Long objId = (Long) eventData.get("OBJECT_ALERT_ID");
											String alertObjId = nullChar;
											if (objId != null)
												alertObjId = objId.toString();
                                            dumpLine += delimiter + queryGenerator.getEscapedString(alertObjId);
											String objName = (String) eventData.get("OBJECT_ALERT_NAME");
											
											// TableName must be present. For tables whose name
											// contains the marker checked here, the object name
											// comes from ClientAccessServerShortName instead.
											if (((String) eventData.get("TableName")).contains("TestActiveSync"))
                                                objName = (String) eventData.get("ClientAccessServerShortName");

                                            if (objName == null)
                                                objName = nullChar;
                                            dumpLine += delimiter + queryGenerator.getEscapedString(objName);
                                            dumpLine += delimiter + queryGenerator.getEscapedString(new Timestamp(dd.getTime()).toString());
                                            dumpLine += delimiter + queryGenerator.getEscapedString(eventData.get("ORG_ID").toString());
											
											// This branch does not set isProcessed itself;
											// updateSeverityRow, called next, sets it.
											synchronized (obj) {
												fileDumpWriter.writeData(dumpLine);
											}
											updateSeverityRow(ap.getAlertType(),(Long) eventData.get("ORG_ID"),dd.getTime(),moduleName);
											if(ap.getIsMailEnabled()) {
												String dirName = System.getProperty("server.dir") + File.separator + "temp";
												// The display name is the profile name, two spaces,
												// Date.toString() and ".csv". Colons from the time
												// part become underscores, giving a name such as
												// "Name  Mon Jan 01 10_15_30 ... .csv".
												String displayFileName = ap.getAlertName() + "  " + dd + ".csv";
												displayFileName = displayFileName.replaceAll(":", "_");
												// Mail and SMS use EMAIL_MSG, which is not truncated
												// and carries the time-zone-formatted time, not the
												// stored MSG.
												msg = (String) msgTable.get("EMAIL_MSG");
												HashMap mailProperties = new HashMap();
												mailProperties.put("subject", ap.getMailSubject());
												mailProperties.put("message", msg);
												mailProperties.put("toAddress", ap.getMailIds());
												mailProperties.put("isAttachmentPresent", (Boolean)eventData.get("isAttachementPresent"));
												mailProperties.put("fileName", (String)eventData.get("AttachementFileName"));
												mailProperties.put("deleteAttachmentFile", true);
												mailProperties.put("displayFileName", displayFileName);
												mailProperties.put("attachmentType", "FILE");
												mailProperties.put("directoryPath", dirName);
												mailInQ.add(mailProperties);				
											}
											if(ap.getISSMSEnabled()) {	
												msg = (String) msgTable.get("EMAIL_MSG");
												HashMap smsproperties = new HashMap();
												smsproperties.put("message", msg);
												smsproperties.put("phonenumbers", ap.getMobNos());	
												smsInQ.add(smsproperties);
												
											}
										} else {

											Iterator<Action> actionIter = actionList.iterator();
											// Each action gets a fresh copy of the original event,
											// so keys that an evaluation or fillMacros adds, such
											// as the attachment name, do not leak into the next
											// action.
											Hashtable backupData = new Hashtable();
											backupData.putAll(eventData);
											while (actionIter.hasNext()) {
												Action action = actionIter.next();
												Hashtable tempData = new Hashtable();
												tempData.putAll(backupData);

												// Each action that evaluates true writes its own row
												// and counter bump, so one event can raise several
												// alerts for one profile.
												if (action.evaluate(tempData)) {
													String msg = ap.getAlertMsgMacro();
													Hashtable msgTable = fillMacros(msg, tempData, ap.getIsNotificationEnabled());
													msg = (String) msgTable.get("MSG");
													Long timeLong = (Long) tempData.get("TIME_GENERATED");
													if (ap.getIsAdvConfigEnabled()) {
														msg = ap.getFinalMessage(timeLong, msg);
														if (msg == null) {
															// Here continue skips to the next action, not the
															// next profile.
															continue;
														}
													}
													if (msg != null && msg.length() > 1900) {
														msg = msg.substring(0, 1900) + "...";
													}

													alertRow = new Row("AUDAlerts");
													DBUtil.fillGeneratedValues(alertRow);
													Date dd = alertTimeFormat.parse((String) tempData.get("GENERATED_TIME"));
													String dumpLine = "";
													dumpLine = queryGenerator.getEscapedString(alertRow.get("ALERT_ID").toString());
                                                    dumpLine += delimiter + queryGenerator.getEscapedString(ap.getAlertName());
                                                    dumpLine += delimiter + queryGenerator.getEscapedString(ap.getProfileId().toString());
                                                    dumpLine += delimiter + queryGenerator.getEscapedString(ap.getAlertType().toString());
                                                    dumpLine += delimiter + queryGenerator.getEscapedString(msg);
													String objType = (String) tempData.get("OBJECT_ALERT_TYPE");
													if (objType == null)
														objType = nullChar;
                                                    dumpLine += delimiter + queryGenerator.getEscapedString(objType);
													Long objId = (Long) tempData.get("OBJECT_ALERT_ID");
													String alertObjId = nullChar;
													if (objId != null)
														alertObjId = objId.toString();
                                                    dumpLine += delimiter + queryGenerator.getEscapedString(alertObjId);
													String objName = (String) tempData.get("OBJECT_ALERT_NAME");
													if (((String) tempData.get("TableName")).contains("TestActiveSync"))
														objName = (String) tempData.get("ClientAccessServerShortName");
													if (objName == null)
														objName = nullChar;
                                                    dumpLine += delimiter + queryGenerator.getEscapedString(objName);
                                                    dumpLine += delimiter + queryGenerator.getEscapedString(new Timestamp(dd.getTime()).toString());
                                                    dumpLine += delimiter + queryGenerator.getEscapedString(tempData.get("ORG_ID").toString());
													
													synchronized (obj) {
														fileDumpWriter.writeData(dumpLine);
														isProcessed = true;
													}
													// ORG_ID is read from the event itself; tempData
													// holds the same value.
													updateSeverityRow(ap.getAlertType(),(Long) eventData.get("ORG_ID"),dd.getTime(),moduleName);

													if (ap.getIsMailEnabled()) {
														String displayFileName = ap.getAlertName() + "  " + dd + ".csv";
														displayFileName = displayFileName.replaceAll(":", "_");
														msg = (String) msgTable.get("EMAIL_MSG");
														String dirName = System.getProperty("server.dir") + File.separator + "temp";
														HashMap mailProperties = new HashMap();
														mailProperties.put("subject", ap.getMailSubject());
														mailProperties.put("message", msg);
														mailProperties.put("toAddress", ap.getMailIds());
														// For object alert ids 0 and 11, a list attachment
														// is built from OBJECT_NAMES before the attachment
														// keys are read below.
														if(objId != null && (objId == 0 || objId == 11)) {
															createFileForSizeAlerts(tempData);
														}
														mailProperties.put("isAttachmentPresent", (Boolean)tempData.get("isAttachementPresent"));
														mailProperties.put("fileName", (String)tempData.get("AttachementFileName"));
														mailProperties.put("attachmentType", "FILE");
														mailProperties.put("directoryPath", dirName);
														mailProperties.put("deleteAttachmentFile", true);
														mailProperties.put("displayFileName", displayFileName);
														mailInQ.add(mailProperties);

													}
													if(ap.getISSMSEnabled()) {
														msg = (String) msgTable.get("EMAIL_MSG");
														HashMap smsproperties = new HashMap();
														smsproperties.put("message", msg);
														smsproperties.put("phonenumbers", ap.getMobNos());	
														smsInQ.add(smsproperties);
													}

												}
											}
										}
									}
								}
							}
						}

						// Empty batches are not sent.
						if(mailInQ.size()!=0){
							MailServerUtil.getInstance().update(mailInQ);
						}
						if(smsInQ.size()!=0){
							SMSServerUtil.getInstance().update(smsInQ);
						}
					}
					// poll() does not block, so this sleep keeps an idle dispatcher from spinning.
					Thread.sleep(300);
				} catch (Exception e) {
					// An exception abandons the rest of the current event, including its unsent
					// mail and SMS batches, and the loop carries on.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * List membership uses Long.equals, so the comparison is by value.
	 */
	boolean checkReportId (ArrayList reportIdList, Long reportId) {
		boolean val = false;
		if (reportIdList.contains(reportId)) {
			val = true;
		}
		return val;
	}

	/**
	 * Reloads the tree, which recounts alerts from AUDAlerts, then sets the matching notification
	 * row's COUNT to that count plus one; for example 4 becomes 5. The change stays in orgDO until
	 * processDump, getRecentAlerts or resetAlert persists it. An org missing from the tree throws,
	 * and a module missing from the tree changes nothing.
	 */
	private synchronized void updateSeverityRow (Long severityId, Long orgId, Long eventTime, String moduleName) {
		try {
			loadOrgNotification();
			// Set without holding obj; it makes run() persist orgDO on its next tick.
			isProcessed = true;
			Criteria crit = new Criteria(Column.getColumn("AUDAlertsNotification", "SEVERITY_ID"), severityId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDAlertsNotification", "ORG_ID"), orgId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlertsNotification", "MODULE_NAME"), moduleName.toUpperCase(), QueryConstants.EQUAL));
			Row r = orgDO.getRow("AUDAlertsNotification", crit);
			Hashtable alertData = (Hashtable) orgNotification.get(orgId);
			// Module keys and notification rows are looked up upper-cased (MODULE_NAME is stored so).
			Hashtable moduleData = (Hashtable) alertData.get(moduleName.toUpperCase());
			if(moduleData!=null){
			Hashtable notificData = (Hashtable) moduleData.get(severityId);
			Long count = (Long) notificData.get("COUNT");
			count++;
			r.set("COUNT", count);
			// A missing FROM means the period was reset, so this alert's time starts the new
			// counting window.
			if (notificData.get("FROM") == null) {
				Timestamp d = new Timestamp(eventTime);
				r.set("FROM_TIME", d);
			}
			moduleData.put(severityId, notificData);
			alertData.put(moduleName, moduleData);
			orgNotification.put(orgId, alertData);
			orgDO.updateRow(r);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Audit alerts, as getRecentAlerts(Long) assumes.
	 */
	public void resetAlert(Long orgId, Long severityId){
		resetAlert(orgId, severityId, "AUDIT");
	}

	/**
	 * Sets the count to zero and clears the window in both the tree and the row, then persists at
	 * once and reloads. Because FROM_TIME is now empty, later reloads report 0 until
	 * updateSeverityRow starts a new window. Any missing org, module, severity or row throws, and
	 * nothing is saved.
	 */
	public synchronized void resetAlert(Long orgId, Long severityId, String moduleName){
		
		try {
			loadOrgNotification();
			// "monitoring" becomes "monitor" and then "MONITOR" through the upper-casing below;
			// "audit" becomes "AUDIT".
			if(moduleName.equalsIgnoreCase("monitoring"))
				moduleName = "monitor";
			EmpUtil.logging(Level.INFO, "Alert Profile Manager -> resetAlert :  severityId "+ severityId, gatheringType);
			Hashtable alertData = (Hashtable) orgNotification.get(orgId);
			Hashtable moduleData = (Hashtable) alertData.get(moduleName.toUpperCase());
			Hashtable notificData = (Hashtable) moduleData.get(severityId);
			notificData.put("COUNT", 0L);
			notificData.remove("FROM");
			notificData.remove("TO");
			moduleData.put(severityId, notificData);
			alertData.put(moduleName, moduleData);
			orgNotification.put(orgId, alertData);
			Criteria crit = new Criteria(Column.getColumn("AUDAlertsNotification", "SEVERITY_ID"), severityId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDAlertsNotification", "ORG_ID"), orgId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlertsNotification", "MODULE_NAME"), moduleName.toUpperCase(), QueryConstants.EQUAL));
			Row r = orgDO.getRow("AUDAlertsNotification", crit);
			r.set("COUNT", 0);
			r.set("FROM_TIME", null);
			r.set("TO_TIME", null);
			orgDO.updateRow(r);
			// Persisted immediately instead of waiting for processDump, so the reload below reads
			// the reset row.
			CommonUtil.getPersistence().update(orgDO);
			loadOrgNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans the template for %name% tokens. Each name maps through the category's macro map to an
	 * event key whose value is appended to MSG and EMAIL_MSG, along with the text before the token
	 * with double quotes removed. For example, "User %U% logged on", with U mapped to key K and K
	 * = "u1", gives "User u1 logged on". A token with no value keeps only its preceding text.
	 */
	private Hashtable fillMacros (String macro, Hashtable eventData, Boolean isNotificationEnabled) {
		Hashtable retVal = new Hashtable();
		StringBuffer value = new StringBuffer();
		StringBuffer emailValue = new StringBuffer();
		try {

			int prevIndex = 0;
			int index = macro.indexOf("%");
			int lastIndex = macro.length();
			String ldapAttribName = "Attribute LDAP Display Name";
			int remarksCount = 0;

			Long categoryId = (Long) eventData.get("CategoryId");
			Map macroMap = AuditCategoryHandler.getInstance().getAlertMacroMapFromCategory(categoryId);

			// Without a macro map for the category, the text before each token pair is dropped
			// too, so only the text after the last pair survives.
			while (index != -1) {
				int nextIndex = macro.indexOf("%", index + 1);

				String prevStr = macro.substring(prevIndex, index);
				prevStr = prevStr.replaceAll("\"", "");
				if (nextIndex != -1) {
					String eventVariable = macro.substring(index + 1, nextIndex);
					try {
						if (macroMap != null) {
							String eventVariableValue = (String) macroMap.get(eventVariable);
							if (eventData != null && eventVariableValue != null && eventData.get(eventVariableValue) != null
									&& !eventData.get(eventVariableValue).equals(DBUtil.getDBNullChar())) {

								// Only the first token for a security-descriptor attribute
								// contributes "\n REMARKS = " plus REMARKS, without its preceding
								// text; later ones add nothing. The attribute name key must be
								// present, or this token throws and is skipped.
								if ((eventVariable.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE")
										|| eventVariable.equalsIgnoreCase("Attribute Value") || eventVariable
										.equalsIgnoreCase("REMARKS"))
										&& (eventData.get(ldapAttribName).equals("nTSecurityDescriptor") || eventData
												.get(ldapAttribName).equals("msExchMailboxSecurityDescriptor"))) {
									if (remarksCount == 0) {
										value.append("\n REMARKS = ");
										value.append(eventData.get("REMARKS").toString());
										emailValue.append("\n REMARKS = ");
										emailValue.append(eventData.get("REMARKS").toString());
										
										if (isNotificationEnabled && ((Integer) eventData.get("EVENT_ID"))!=566) {
											// send csv file
											createAttachment(eventData, eventVariable, eventVariableValue);
										}
										remarksCount++;
									}

								} else if (eventVariable.equalsIgnoreCase("Object DN")) {
									String searchStr = "CN=";
									String dnStr = (String) eventData.get(eventVariableValue);
									int startIndex = dnStr.indexOf(searchStr);
									if (startIndex != -1) {
										int nextDnIndex = dnStr.indexOf(",", startIndex);
										value.append(prevStr);
										value.append(dnStr.substring(startIndex + searchStr.length(), nextDnIndex));
										emailValue.append(prevStr);
										emailValue.append(dnStr.substring(startIndex + searchStr.length(), nextDnIndex));
									}
								}
								else if(eventVariable.equalsIgnoreCase("ATTRIBUTES_MODIFIED")){
									String paramName = (String)eventData.get(eventVariableValue);
									String [] paramNameList = paramName.split(" ,");
									String content = paramNameList.length+" attributes modified";
									value.append("\n REMARKS = "+content);
									emailValue.append("\n REMARKS = "+content);
									if (isNotificationEnabled) {
										//creating attachment
										createAttachment(eventData,eventVariable,eventVariableValue);
									}
								}
						        
									
								else if(eventVariable.equalsIgnoreCase("GENERATED_TIME") || eventVariable.equalsIgnoreCase("Generated Time")) {
									if(eventData.get("TIME_GENERATED") != null) {
										String timeValue = eventData.get("TIME_GENERATED").toString();
										String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
										if(timeValue!=null &&  timeZone!=null){
											String formatedStartDate =  TimeUtil.getDateFromTimeStamp(Long.parseLong(timeValue),timeZone);
											emailValue.append(prevStr);
											emailValue.append(formatedStartDate);
										}
									}
									value.append(prevStr);
									value.append(eventData.get(eventVariableValue).toString());	
								}
								else if (eventVariable.equalsIgnoreCase("CPU Utilization")
										|| eventVariable.equalsIgnoreCase("Memory Utilization")) {
									value.append(prevStr);
									value.append(eventData.get(eventVariableValue).toString());
									emailValue.append(eventData.get("OBJECT_ALERT_NAME").toString() + " server " + prevStr);
									emailValue.append(eventData.get(eventVariableValue).toString());
								} else {
									value.append(prevStr);
									value.append(eventData.get(eventVariableValue).toString());
									emailValue.append(prevStr);
									emailValue.append(eventData.get(eventVariableValue).toString());
								}
							} else {
								value.append(prevStr);
								emailValue.append(prevStr);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					prevIndex = nextIndex + 1;
					index = macro.indexOf("%", nextIndex + 1);
				} else {
					value.append(prevStr);
					emailValue.append(prevStr);
					prevIndex = index;
					index = nextIndex;
				}
			}
			String lastStr = macro.substring(prevIndex).replaceAll("\"", "");
			value.append(lastStr);
			emailValue.append(lastStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both texts are trimmed, so the leading "\n" of a REMARKS block at the start is removed.
		retVal.put("MSG", value.toString().trim());
		retVal.put("EMAIL_MSG", emailValue.toString().trim());
		return retVal;
	}

	/**
	 * Builds a CSV attachment for one of two cases: a security-descriptor change, compared as old
	 * versus new ACLs, or an attributes-modified event. Both add three label rows above the table
	 * and end in createAttachmentFile, which records the file name in eventData.
	 */
	private void createAttachment(Hashtable eventData, String eventVariable, String eventVariableValue) throws Exception {

		String[] displayNameArray = null; 
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		String ldapAttribName = "Attribute LDAP Display Name";
		if ((eventVariable.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE") || eventVariable
				.equalsIgnoreCase("Attribute Value") || eventVariable
				.equalsIgnoreCase("REMARKS"))
				&& (eventData.get(ldapAttribName).equals("nTSecurityDescriptor") || eventData
						.get(ldapAttribName).equals("msExchMailboxSecurityDescriptor"))) {
			Hashtable aclHash = new Hashtable();
			aclHash.put("ATTRIBUTES_OLD_VALUE", eventData.get(
					"ATTRIBUTES_OLD_VALUE").toString());
			aclHash.put("ATTRIBUTES_NEW_VALUE", eventData.get(
					"Attribute Value").toString());
			aclHash.put("DOMAIN_ID", Long.parseLong(eventData.get("DOMAIN_ID").toString()));
			// "MB" is used for the mailbox descriptor attribute and "DS" for the other descriptor.
			String aceType = "DS";
			if (eventData.get(ldapAttribName).toString().equals("msExchMailboxSecurityDescriptor")) {
				aceType = "MB";
			}
			ArrayList changedPerms = UserAttributeUtil.compareACLs(aclHash, aceType, false);
			String[] columnNameArray = { "MODIFICATION_TYPE", "ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "INHERITED_ACE" };
			String[] displayName = { RB.getString("erp.audit.Change_Type"), RB.getString("erp.report.common.column_heading_text_type"), 
					RB.getString("erp.PermissionChanges.Security_Principal"), RB.getString("erp.PermissionChanges.Permission"), 
					RB.getString("erp.PermissionChanges.Applies_to"), RB.getString("erp.PermissionChanges.Is_Inherited") };
			
			ArrayList tableData = new ArrayList();
            ArrayList tableRow = new ArrayList();
            // Three blank cells put each label in the fourth of the six columns.
            tableRow.add("");
            tableRow.add("");
            tableRow.add("");
            tableRow.add("ORGANISATION :"+" "+OrgSettingsUtil.getOrgName((Long)eventData.get("ORG_ID")));
            tableData.add(tableRow);
            tableRow = new ArrayList();
            tableRow.add("");
            tableRow.add("");
            tableRow.add("");
            tableRow.add("DOMAIN :"+" "+DomainUtil.getDomainName((Long)eventData.get("DOMAIN_ID")));
            tableData.add(tableRow);
            tableRow = new ArrayList();
            tableRow.add("");
            tableRow.add("");
            tableRow.add("");
            tableRow.add("MAILBOX ALIAS NAME :"+" "+(String)eventData.get("MAILBOX_ALIAS_NAME"));
            tableData.add(tableRow); 
			
			displayNameArray = displayName;
            createAttachmentFile(eventData, changedPerms, columnNameArray,
            		displayNameArray,tableData);
        }
		if(eventVariable.equalsIgnoreCase("ATTRIBUTES_MODIFIED")){
			String[] displayName = {RB.getString("erp.audit.admin_audit_log.attribute_name"),RB.getString("erp.audit.admin_audit_log.attribute_new_value")};
			String[] columnNameArray = { "Name", "Value" };
			String paramName = (String)eventData.get(eventVariableValue);
			String paramValue = (String)eventData.get("Value"); 
			String cmdletName = (String)eventData.get("CmdletName");
			// For this cmdlet, store identifiers in the value list are replaced by names. A
			// private-store key is used as given; a public-store key is upper-cased in braces, so
			// "ab12" is looked up as "{AB12}".
			if(paramValue!=null && !paramValue.equals("") && cmdletName!=null && cmdletName.equals("Update-MovedMailbox")){
				ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps((Long)eventData.get("ORG_ID"));
				Map privateStoreMap = exch.getprivatestoreGuidNameMap();
				Map publicStoreMap = exch.getPublicstoreGuidNameMap();
				String [] tempParamValList = paramValue.split(",");
				for(String val:tempParamValList){
					val = val.trim();
					String tempVal = "{"+val.toUpperCase()+"}";
					if(privateStoreMap.get(val) != null){
						paramValue = paramValue.replace(val, (String)privateStoreMap.get(val));
					}
					else if(publicStoreMap.get(tempVal) != null){
						paramValue = paramValue.replace(val, (String)publicStoreMap.get(tempVal));
					}
				}
			}
			// split drops trailing empty strings, so a space is added to keep a trailing empty
			// entry, e.g. "a ,b ," gives "a", "b", " ". A name without a matching value part gets
			// an empty value.
			if(paramName.charAt(paramName.length() - 1) == ','){
				paramName = paramName + " ";
			}
			if(paramValue == null){
				paramValue = "";
			}
			if(paramValue.length() > 0 && paramValue.charAt(paramValue.length() - 1) == ','){
				paramValue = paramValue + " ";
			}
			String [] nameList = paramName.split(" ,");
			String [] valueList = paramValue.split(" ,");
			ArrayList dataSource = new ArrayList();
			for(int i = 0;i< nameList.length;i++){
				Hashtable data = new Hashtable();
				data.put("Name",nameList[i]);
				// Names without a matching value get an empty value, so the table always has one
				// row per name.
				data.put("Value",i < valueList.length ? valueList[i] : "");
				dataSource.add(data);
			}
			
            ArrayList tableData = new ArrayList();
            ArrayList tableRow = new ArrayList();
            tableRow.add("");
            tableRow.add("");
            tableRow.add("ORGANISATION :"+" "+OrgSettingsUtil.getOrgName((Long)eventData.get("ORG_ID")));
            tableData.add(tableRow);
            tableRow = new ArrayList();
            tableRow.add("");
            tableRow.add("");
            tableRow.add("SERVER :"+" "+(String)eventData.get("OriginatingServer"));
            tableData.add(tableRow);
            tableRow = new ArrayList();
            tableRow.add("");
            tableRow.add("");
            tableRow.add("MAILBOX NAME :"+" "+(String)eventData.get("ObjectModified"));
            tableData.add(tableRow); 
			
			createAttachmentFile(eventData,dataSource,columnNameArray,displayName,tableData);
		}
		
	}

	/**
	 * Writes the label rows, then a header row of upper-cased display names, then one row per data
	 * Hashtable in columnNameArray order. The file is a new ".csv" dump, and eventData is then
	 * marked with its name so the dispatcher attaches it. On failure eventData is left unchanged.
	 */
	private void createAttachmentFile(Hashtable eventData, ArrayList dataSource,
			String[] columnNameArray,String[] displayNameArray,ArrayList upperBandData) {
		try {
			ArrayList tableData = new ArrayList();
		    ArrayList tableRow = new ArrayList();
		    String seperator = "";
		    if(upperBandData != null && !upperBandData.isEmpty()){
            	tableData.addAll(upperBandData);
            }
		    for (String hName : displayNameArray) {
	            tableRow.add(hName.toUpperCase());
            }
		    tableData.add(tableRow);
		    
			Iterator iter = dataSource.iterator();
	        while (iter.hasNext()) {
	             Hashtable row = (Hashtable)iter.next();
	             tableRow = new ArrayList();
	             for(int j=0;j<columnNameArray.length;j++){
	                 
	                 String rowValue = (String) row.get(columnNameArray[j]);
	                 
	                 // Permission lists are compacted: each comma-separated token longer than 25
	                 // characters is cut to 24 plus "...", and tokens are joined with "; ". A
	                 // 30-character token becomes 27 characters.
	                 if(columnNameArray[j].equals("PERMISSION")) {
	                     StringTokenizer st = new StringTokenizer(rowValue,",");
	                     String pValue ="";
	                     String tempStr = "";
	                     seperator="";
	                     while(st.hasMoreTokens()) {
	                         pValue = st.nextToken();	                         
	                           if(pValue.length() > 25) {
	                               pValue = pValue.substring(0,24) + "...";
	                          }
	                         tempStr = tempStr + seperator + pValue;
	                         seperator = "; ";
	                     }
	                     tableRow.add(tempStr);
	                 }
	                 else {
	                     tableRow.add(rowValue);
	                 }
	             }
	             tableData.add(tableRow);
	        }
	        FileDumpWriter writer = new FileDumpWriter("AUDAlerts", ".csv");
	        String fileName = writer.getFileName();
	        // The write takes obj, the same lock dispatchers hold for the shared dump, though this
	        // writer is private to the call.
	        synchronized (obj){ 
	        	writer.writeData(tableData,",",false);
	        }
	        writer.flush();
	        eventData.put("AttachementFileName", fileName);
	        eventData.put("isAttachementPresent", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
		/**
		 * Builds a one-column list for size alerts from OBJECT_NAMES: a heading, then one entry
		 * per name, or server names looked up by numeric id. Drive volumes come as a ready list
		 * from DashboardUtil. An unmatched category yields an empty list, yet the file is still
		 * written and attached.
		 */
		private void createFileForSizeAlerts(Hashtable eventData) throws Exception{
			Connection conn = null;	
			Statement stmt = null;
			ResultSet rs = null;
			StringBuilder sb = null;
			try {
				String paramName = (String)eventData.get("OBJECT_NAMES");
				Long catId = (Long)eventData.get("CategoryId");
				Long orgId = (Long)eventData.get("ORG_ID");
		  		
		  		// Names are escaped before splitting, and a single trailing comma is removed so
		  		// split yields no empty last name.
		  		paramName = CommonUtil.scriptEscape(paramName);
		  		ArrayList tableData = new ArrayList();
				if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume"))) {
					tableData = DashboardUtil.getDriveNames(paramName, orgId, true);
				}			 
				else {
					if(paramName.charAt(paramName.length() - 1) == ',') {
						paramName = paramName.substring(0, paramName.length() - 1);
					}
					String [] nameList = paramName.split(",");
					sb = new StringBuilder();
					String templateQuery = "";
					String heading = "";
					ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps((Long)eventData.get("ORG_ID"));
					Map<Long, String> idNameMap = new HashMap<Long, String>();
					if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size"))) {
						heading = "Email Address";
						tableData.add(heading);
						for (String s : nameList) {
							if(s != null){
								tableData.add(s);
							}
						}
					}
					else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size"))) {
							heading = "Mailbox Database Name";
							tableData.add(heading);
							for (String s : nameList) {
								tableData.add(s);					
							}
					}
					else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size"))) {
							heading = "Public Folder Database Name";
							tableData.add(heading);
							for (String s : nameList) {
								tableData.add(s);					
							}
					}
					else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume"))) {
							heading = "Server Name";
							tableData.add(heading);
							idNameMap = exchObjMap.getServersIDNameMap();
							for (String s : nameList) {
								// Each name must parse as a Long server id; an unknown id adds a
								// null entry.
								tableData.add(idNameMap.get(Long.parseLong(s)));
							}
					}			
				}
				FileDumpWriter writer = new FileDumpWriter("AUDAlerts", ".csv");
		        String fileName = writer.getFileName();
		        synchronized (obj){ 
		        	writer.writeMonitoringData(tableData,",");
		        }
		        writer.flush();
		        eventData.put("AttachementFileName", fileName);
		        eventData.put("isAttachementPresent", true);
			}catch(Exception ex) {
				ex.printStackTrace();
			}finally {
				DBUtil.safeClose(rs, stmt, conn);
			}
		    
		}
		
		/**
		 * Static lookup of the AUDAlertProfile rows for one id, given as a string. It returns null
		 * if the query fails.
		 */
		public static DataObject getAudAlertProfileDo(String alertProfileId) {
			DataObject dataObject = null;
			try {
				Criteria criteria = new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"), alertProfileId, QueryConstants.EQUAL);
				dataObject = CommonUtil.getPersistence().get("AUDAlertProfile", criteria);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return dataObject;
		}
}
