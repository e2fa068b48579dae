/*
 * Holds the settings of one alert profile and, when advanced configuration is on, decides whether
 * an incoming event message yields an alert text by counting queued messages near it in time.
 * setProps fills the fields from a Hashtable keyed by column names. getFinalMessage keeps a
 * per-instance TreeMap of time-to-message entries, trimmed against maxQueueLength, and calls
 * getMessage for a localized summary once enough neighbours fall inside the window. timeInterval
 * is held in milliseconds, while its setter and getter work in minutes.
 */
package com.calvodex.erp.server.audit.alert;

import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class AlertProfile {
	private Long profileId = 0L;
	private String alertName = null;
	private String alertDesc = null;
	private Long alertType = 0L;
	private String subject = null;
	private boolean isEnabled = true;
	private String moduleName = null;
	private boolean isNotificationEnabled = false;
	private boolean isAdvEnabled = false;
	private ArrayList<Long> monitorIds = null;
	private String[] mailIds = null;
	private String alertMsgMacro = null;
	/**
	 * Number of neighbouring messages inside the window needed before getFinalMessage returns
	 * text.
	 */
	private Long threshold = 1L;
	private Long maxQueueLength=0L;
	/**
	 * Milliseconds; setProps and setTimeInterval multiply minutes by 60000.
	 */
	private Long timeInterval=0L;
	/**
	 * Created on the first getFinalMessage call and kept across calls; sorted keys let lowerKey
	 * and higherKey find the nearest earlier and later messages, and a repeated time replaces the
	 * older message.
	 */
	private TreeMap<Long,String> timeMsgHolder =null;
	private final CalvoDexResourceBundle rb  = ResourceBundleMgr.getInstance().getBundle();
	private ArrayList<Action> actionList = null;
	
	/**
	 * ALERT_PROFILE_NAME and DESCRIPTION must be present because toString is called on them, and
	 * the casts need Long, String and Boolean values; MAIL_SUBJECT and the advanced fields are
	 * read only when their flags are true.
	 */
	public void setProps(Long id,Hashtable values){
		this.profileId = id;
		this.alertName = values.get("ALERT_PROFILE_NAME").toString();
		this.alertDesc = values.get("DESCRIPTION").toString();
		this.alertType = (Long)values.get("ALERT_PROFILE_TYPE");
		this.alertMsgMacro = (String)values.get("MSG_MACRO");
		this.moduleName = (String)values.get("MODULE_NAME");
		if(values.get("IS_MAIL_ENABLED") != null){
			this.isNotificationEnabled = (Boolean)values.get("IS_MAIL_ENABLED");
			if(this.isNotificationEnabled)
				this.subject = values.get("MAIL_SUBJECT").toString();
		}
		if(values.get("IS_ADV_ENABLED") != null){
			this.isAdvEnabled = (Boolean)values.get("IS_ADV_ENABLED");
			if(this.isAdvEnabled){
				this.threshold = (Long)values.get("THRESHOLD_VALUE");
				this.timeInterval = (Long)values.get("TIME_IN_MINUTES") * 60 * 1000;
				this.maxQueueLength = (Long)values.get("MAX_QUEUE_LENGTH");
			}
				
		}
		
	}
	public void setMaxQueueLength(Long length){
		this.maxQueueLength = length;
	}
	
	public void setProfileId(Long id){
		this.profileId = id;
	}
	public Long getProfileId(){
		return this.profileId;
	}
	
	public void setIsEnabled(boolean value){
		this.isEnabled = value;
	}
	public void setMonitorIds(ArrayList<Long> monitorIds){
		this.monitorIds = monitorIds;
	}
	public ArrayList<Long> getMonitorIds(){
		return this.monitorIds;
	}
	public boolean getIsEnabled(){
		return this.isEnabled;
	}
	
	public void setIsAdvConfigEnabled(boolean value){
		this.isAdvEnabled = value;
	}
	public boolean getIsAdvConfigEnabled(){
		return this.isAdvEnabled;
	}
	
	public void setAlertName(String name){
		this.alertName = name;
	}
	public String getAlertName(){
		return this.alertName;
	}
	
	public void setAlertDesc(String desc){
		this.alertDesc = desc;
	}
	public String getAlertDesc(){
		return this.alertDesc;
	}
	
	public void setMailSubject(String subject){
		this.subject = subject;
	}
	public String getMailSubject(){
		return this.subject;
	}
	
	public void setAlertType(Long type){
		this.alertType = type;
	}
	public Long getAlertType(){
		return this.alertType;
	}
	
	public void setIsNotificationEnabled(boolean value){
		this.isNotificationEnabled = value;
	}
	public boolean getIsNotificationEnabled(){
		return this.isNotificationEnabled;
	}
	
	public void setMailIds(String[] ids){
		this.mailIds = ids;
	}
	public String[] getMailIds(){
		return this.mailIds;
	}
	
	public void setAlertMsgMacro(String msgMacro){
		this.alertMsgMacro = msgMacro;
	}
	public String getAlertMsgMacro(){
		return this.alertMsgMacro;
	}
	
	public void setThreshold(Long threshold){
		this.threshold = threshold;
	}
	public Long getThreshold(){
		return this.threshold;
	}
	
	public void setTimeInterval(Long interval){
		// Takes minutes, e.g. 5 becomes 300000; a null argument fails on unboxing.
		this.timeInterval = interval * 60 * 1000;
	}
	public Long getTimeInterval(){
		// Integer division, so 90000 ms set through setProps reads back as 1.
		return this.timeInterval/(60*1000);
	}
	
	public void setModuleName(String moduleName){
		this.moduleName = moduleName;
	}
	public String getModuleName(){
		return this.moduleName;
	}
	
	/**
	 * The text is total, localized phrases, the window in minutes, the triggering message, then
	 * comma-separated neighbour messages, left map before right; HashMap order need not follow
	 * time. On an exception the partial text is returned.
	 */
	private String getMessage(HashMap lMap,HashMap rMap,String msg,int total){
		
		final StringBuilder msgBuilder = new StringBuilder();  
		try{
				EmpUtil.log(1,"Alert Profile -> getMessage -> Recieved LMap is :  "+lMap );
				EmpUtil.log(1,"Alert Profile -> getMessage -> Recieved RMap is :  "+rMap );
				EmpUtil.log(1,"Alert Profile -> getMessage -> Recieved msg is :  "+msg);
				EmpUtil.log(1,"Alert Profile -> getMessage -> Recieved total is :  "+total);
				
				Long timeInMinutes = this.timeInterval/(60*1000);
				msgBuilder.append(total+" "+rb.getString("erp.audit.alerts.msg_events_occured")+" "+timeInMinutes.intValue()+" "+rb.getString("erp.audit.alerts.adv.conf3")+" "+rb.getString("erp.audit.alerts.msg_and_they_are")+msg);
					Iterator i = lMap.values().iterator();
					while(i.hasNext()){
						msgBuilder.append(", "+(String)i.next());
					}
						
					i = rMap.values().iterator();
					while(i.hasNext()){
						msgBuilder.append(", "+(String)i.next());
					}
				EmpUtil.log(1,"Alert Profile -> getMessage -> msg to be returned is :  "+msgBuilder.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return msgBuilder.toString();
	}
	
	public String getFinalMessage(Long time,String msg){
		
			HashMap leftMap = null;
			HashMap rightMap = null;
			int total = 0;
			
			try{
					EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Recieved time is :  "+ time);
					EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Recieved msg is :  "+msg);
					if(this.timeMsgHolder == null)
						this.timeMsgHolder = new TreeMap<Long,String>();
					// At most one oldest entry is dropped per call and before the put, so the
					// queue can hold maxQueueLength plus one entries.
					if(this.timeMsgHolder.size() > maxQueueLength.intValue()){
						EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Queue size is :  "+ maxQueueLength);
						this.timeMsgHolder.pollFirstEntry();
					}
						
					// The current message stays queued whatever the outcome; only matched
					// neighbours are removed.
					this.timeMsgHolder.put(time, msg);
					
					leftMap = new HashMap();
					rightMap = new HashMap();
					
					Long lkey, hkey,ldiff,hdiff;
					boolean lflag = true,hflag = true;
					String newMsg = null;
					
					// Collect neighbouring messages within the time window on both sides until the threshold is met
					while(total < this.threshold.intValue()){
						lkey = (lflag) ? this.timeMsgHolder.lowerKey(time) : null;
						hkey = (hflag) ? this.timeMsgHolder.higherKey(time) : null;
						
						
						if(lkey != null && hkey != null){
							ldiff = time - lkey;
							if(ldiff < this.timeInterval) {
								newMsg = this.timeMsgHolder.remove(lkey);
								leftMap.put(lkey,newMsg);
								total++;
							}else
								lflag = false;
							
							hdiff = hkey - time; 
							if(hdiff < this.timeInterval){
								newMsg = this.timeMsgHolder.remove(hkey);
								rightMap.put(hkey,newMsg);
								total++;
							}else
								hflag = false;
							
						}else if(lkey != null){
								ldiff = time - lkey;
								if(ldiff < this.timeInterval) {
									newMsg = this.timeMsgHolder.remove(lkey);
									leftMap.put(lkey,newMsg);
									total++;
								}else
									lflag = false;
								// The higher side had no key, so it is closed; the loop breaks
								// once both sides return null.
								hflag = false;
						}else if(hkey != null){
							hdiff = hkey - time; 
							if(hdiff < this.timeInterval){
								newMsg = this.timeMsgHolder.remove(hkey);
								rightMap.put(hkey,newMsg);
								total++;
							}else
								hflag = false;
							lflag = false;
						}else
							break;						
					}
				
					// Example with a 300000 window and threshold 2: queued 100000 and 250000, time
					// 400000. 250000 differs by 150000 and counts; 100000 differs by exactly
					// 300000 and closes the left side, so total 1 fails.
					if(total >= this.threshold.intValue()){
						EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Success got message :  ");
						return getMessage(leftMap,rightMap,msg,total);
					}else{
						EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Sorry adv failed ");
						// On failure the taken neighbours go back so later calls can count them;
						// on success they stay removed.
						this.timeMsgHolder.putAll(leftMap);
						this.timeMsgHolder.putAll(rightMap);
						return null;
					}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
	}
	
	/**
	 * Replaces the list with the actions fetched for the given id, which need not match the
	 * profileId field.
	 */
	public void setAlertActionList(Long profileId){
		this.actionList = Action.getAlertAction(profileId);
	}
	public ArrayList<Action> getAlertActionList(){
		return this.actionList;
	}
}
