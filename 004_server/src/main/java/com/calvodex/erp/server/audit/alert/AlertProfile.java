/*
 * Holds one alert profile's settings and, when advanced mode is on, decides whether an incoming
 * event should raise an alert. Settings arrive either through setProps from a Hashtable keyed by
 * column names or through the individual setters. getFinalMessage keeps a time-ordered queue of
 * recent event messages that persists across calls on the same instance. It groups queued events
 * lying within the interval around the new one, and once the threshold is met it builds a combined
 * text through getMessage; otherwise it returns null.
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

public class AlertProfile  
{
	
	private Long profileId = 0L; 
	private String alertName = null;
	private String alertDesc = null;
	private Long alertType = 0L;
	private String subject = null;
	private boolean isEnabled = true;
	private String moduleName = null;
	private boolean isNotificationEnabled =  false ;
	private boolean isMailEnabled = false;
	private boolean isSMSEnabled = false;
	private boolean isAdvEnabled = false;
	private ArrayList<Long> monitorIds = null;
	private String[] mailIds = null;
	private String[] mobNos = null;
	private String alertMsgMacro =  null;
	/**
	 * Number of nearby queued events needed before getFinalMessage returns a message; the incoming
	 * event itself is not counted toward it.
	 */
	private Long threshold = 1L;
	private Long maxQueueLength = 0L;
	/**
	 * Stored in milliseconds, while setTimeInterval takes minutes and getTimeInterval returns
	 * minutes.
	 */
	private Long timeInterval = 0L;
	/**
	 * Maps event time to message and is created on first use; a repeated time overwrites the
	 * earlier message for that key.
	 */
	private TreeMap<Long,String> timeMsgHolder = null;
	private final CalvoDexResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	private ArrayList<Action> actionList = null;
	
	/**
	 * ALERT_PROFILE_NAME and DESCRIPTION must be present because toString is called on them, and
	 * MAIL_SUBJECT is read only when IS_MAIL_ENABLED is true. Threshold, interval and queue length
	 * are read only when IS_ADV_ENABLED is true; otherwise their earlier values (defaults 1, 0 and
	 * 0) stay. Flag values must already be Boolean and numbers Long, or the cast throws.
	 */
	public void setProps(Long profileId, Hashtable props)
	{
		this.profileId = profileId;
		this.alertName = props.get("ALERT_PROFILE_NAME").toString();
		this.alertDesc = props.get("DESCRIPTION").toString();
		this.alertType = (Long)props.get("ALERT_PROFILE_TYPE");
		this.alertMsgMacro = (String)props.get("MSG_MACRO");
		this.moduleName = (String)props.get("MODULE_NAME");
		
		if(props.get("IS_MAIL_ENABLED")!=null)
		{
			this.isMailEnabled = (Boolean)props.get("IS_MAIL_ENABLED") ;
			if(isMailEnabled)
			{
				this.subject = props.get("MAIL_SUBJECT").toString();
			}
		}
		
		if(props.get("IS_SMS_ENABLED")!=null)
		{
			this.isSMSEnabled = (Boolean)props.get("IS_SMS_ENABLED") ;
		}
		
		if(props.get("IS_ADV_ENABLED")!=null)
		{
			this.isAdvEnabled = (Boolean)props.get("IS_ADV_ENABLED") ;
			if(this.isAdvEnabled)
			{
				this.threshold = (Long)props.get("THRESHOLD_VALUE");
				// Converts minutes to milliseconds, so 5 becomes 300000.
				this.timeInterval = (Long)props.get("TIME_IN_MINUTES")*60*1000;
				this.maxQueueLength = (Long)props.get("MAX_QUEUE_LENGTH");
			}
		}
	}
	
	public void setMaxQueueLength(Long maxQueueLength)
	{
		this.maxQueueLength = maxQueueLength;
	}
	
	public void setProfileId(Long profileId)
	{
		this.profileId = profileId;
	}
	
	public Long getProfileId()
	{
		return this.profileId;
	}
	
	public void setIsEnabled(boolean isEnabled)
	{
		this.isEnabled = isEnabled;
	}
	
	public void setMonitorIds(ArrayList<Long> monitorIds)
	{
		this.monitorIds = monitorIds;
	}
	
	public ArrayList<Long> getMonitorIds()
	{
		return this.monitorIds;
	}
	
	public boolean getIsEnabled()
	{
		return this.isEnabled;
	}
	
	public void setIsAdvConfigEnabled(boolean isAdvEnabled)
	{
		this.isAdvEnabled = isAdvEnabled;
	}
	
	public boolean getIsAdvConfigEnabled()
	{
		return this.isAdvEnabled;
	}
	
	public void setAlertName(String name)
	{
		this.alertName = name;
	}
	
	public String getAlertName()
	{
		return this.alertName;
	}
	
	public void setAlertDesc(String desc)
	{
		this.alertDesc = desc;
	}
	
	public String getAlertDesc()
	{
		return this.alertDesc;
	}
	
	
	public void setMailSubject(String subject)
	{
		this.subject = subject;
	}
	
	public String getMailSubject()
	{
		return this.subject;
	}
	
	
	public void setAlertType(Long type)
	{
		this.alertType = type;
	}
	
	public Long getAlertType()
	{
		return this.alertType;
	}
	
	

	public void setIsNotificationEnabled(boolean isNotificationEnabled)
	{
		this.isNotificationEnabled = isNotificationEnabled;
	}
	
	public boolean getIsNotificationEnabled()
	{
		return this.isNotificationEnabled;
	}
	

	public boolean getIsMailEnabled()
	{
		return this.isMailEnabled;
	}
	
	public void setIsMailEnabled(boolean isMailEnabled)
	{
		this.isMailEnabled = isMailEnabled;
	}
	
	public void setIsSMSEnabled(boolean isSMSEnabled)
	{
		this.isSMSEnabled = isSMSEnabled;
	}
	
	public boolean getISSMSEnabled()
	{
		return this.isSMSEnabled;
	}
	
	public void setMailIds(String[] mailIds)
	{
		this.mailIds = mailIds;
	}
	
	public void setMobNos(String[] mobNos)
	{
		this.mobNos = mobNos;
	}

	public String[] getMailIds()
	{
		return this.mailIds;
	}
	
	public String[] getMobNos()
	{
		return this.mobNos;
	}
	
	
	public void setAlertMsgMacro(String alertMsgMacro)
	{
		this.alertMsgMacro = alertMsgMacro;
	}
	
	public String getAlertMsgMacro()
	{
		return this.alertMsgMacro;
	}
	
	
	public void setThreshold(Long threshold)
	{
		this.threshold = threshold;
	}
	
	public Long getThreshold()
	{
		return this.threshold;
	}
	
	public void setTimeInterval(Long timeInterval)
	{
		this.timeInterval = timeInterval*60*1000;
	}
	
	public Long getTimeInterval()
	{
		// Integer division drops partial minutes, so 90000 ms is returned as 1.
		return this.timeInterval/60000;
	}
	
	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}
	
	public String getModuleName()
	{
		return moduleName;
	}
	
	/**
	 * Writes the count, localized text, interval in minutes and the current message, then appends
	 * each consumed message after a comma. The appended order follows HashMap iteration, not time.
	 * If an exception occurs, the text built so far is returned.
	 */
	private String getMessage(HashMap lMap, HashMap rMap, String msg, int total)
	{
		StringBuilder msgBuilder = new StringBuilder();
		try
		{
			EmpUtil.log(1,"Alert Profile -> getMessage -> Recieved LMap is :  "+lMap);
			EmpUtil.log(1,"Alert Profile -> getMessage -> Recieved RMap is :  "+rMap);
			EmpUtil.log(1,"Alert Profile -> getMessage -> Recieved msg is :  "+msg);
			EmpUtil.log(1,"Alert Profile -> getMessage -> Recieved total is :  "+total);
			Long timeInMin = this.timeInterval/(60*1000);
			msgBuilder.append(total+" "+rb.getString("erp.audit.alerts.msg_events_occured")+" "+ timeInMin.intValue()+" "+rb.getString("erp.audit.alerts.adv.conf3")+" "+rb.getString("erp.audit.alerts.msg_and_they_are")+msg);
			Iterator iterator = lMap.values().iterator();  
			while (iterator.hasNext())
			{   
				msgBuilder.append(", "+(String)iterator.next());   
			}  
			
			Iterator iterator1 = rMap.values().iterator();  
			while (iterator1.hasNext())
			{   
				msgBuilder.append(", "+(String)iterator1.next());   
			}
			EmpUtil.log(1,"Alert Profile -> getMessage -> msg to be returned is :  "+msgBuilder.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return msgBuilder.toString();
	}
	
	/**
	 * Returns combined alert text when at least threshold queued events lie strictly within
	 * timeInterval of time on either side, and returns null otherwise or on any exception. Matched
	 * events are removed from the queue so they are not counted again, while the incoming event
	 * stays queued. With a threshold of 0 or less the loop is skipped and a message with total 0
	 * is returned at once.
	 */
	public String getFinalMessage(Long time, String msg)
	{
		try
		{
			EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Recieved time is :  "+time);
			EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Recieved msg is :  "+msg);
			if(timeMsgHolder==null)
				timeMsgHolder = new TreeMap<Long,String>();
			// Only the oldest entry is dropped per call, so after the put the queue holds at most
			// maxQueueLength plus one entries when times are distinct.
			if(timeMsgHolder.size()>this.maxQueueLength.intValue())
			{
				EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Queue size is :  "+this.maxQueueLength);
				timeMsgHolder.pollFirstEntry();
			}
			timeMsgHolder.put(time, msg);
			HashMap<Long,String> leftMap = new HashMap<Long,String>();
			HashMap<Long,String> rightMap = new HashMap<Long,String>();
			int total = 0;
			boolean isLeftEnabled = true;
			boolean isRightEnabled = true;
			// Pull queued events on either side of this one that fall within the interval, until the threshold is reached
			while(total<this.threshold.intValue())
			{
				Long lkey = null;
				if(isLeftEnabled)
					lkey = timeMsgHolder.lowerKey(time);
				Long hkey = null;
				if(isRightEnabled)
					hkey = timeMsgHolder.higherKey(time);
				// Each pass takes the nearest remaining key on each side; because taken keys are
				// removed, the next lowerKey or higherKey moves outward. A pass can add two, so
				// total may end one above the threshold.
				if(lkey!=null && hkey!=null)
				{
					Long ldiff = time - lkey;
					if(ldiff<this.timeInterval)
					{
						String newMsg = timeMsgHolder.remove(lkey);
						leftMap.put(lkey, newMsg);
						total++;
					}
					else
						isLeftEnabled = false;
					
					Long hdiff = hkey - time;
					if(hdiff<this.timeInterval)
					{
						String newMsg = timeMsgHolder.remove(hkey);
						rightMap.put(hkey, newMsg);
						total++;
					}
					else
						isRightEnabled = false;
				}
				else
				{
					// With one side exhausted the other is switched off as well, and when both
					// keys are null the loop breaks.
					if(lkey!=null)
					{
						Long ldiff = time - lkey;
						if(ldiff<this.timeInterval)
						{
							String newMsg = timeMsgHolder.remove(lkey);
							leftMap.put(lkey, newMsg);
							total++;
						}
						else
							isLeftEnabled = false;
						isRightEnabled = false;
					}
					else if(hkey!=null)
					{
						Long hdiff = hkey - time;
						if(hdiff<this.timeInterval)
						{
							String newMsg = timeMsgHolder.remove(hkey);
							rightMap.put(hkey, newMsg);
							total++;
						}
						else
							isRightEnabled = false;
						isLeftEnabled = false;
					}
					else
						break;
				}
			}
			// Example: threshold 2, interval 300000 ms, queue keys 100000 and 350000, time 400000.
			// Key 350000 is 50000 away and is taken (total 1), while 100000 is exactly 300000
			// away, which is not less, so both sides stop and null is returned.
			if(total>=this.threshold.intValue())
			{
				EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Success got message :  ");
				return getMessage(leftMap,rightMap,msg,total);
			}
			else
			{
				EmpUtil.log(1,"Alert Profile -> getFinalMessage -> Sorry adv failed ");
				// Puts the removed events back so that a later call can still count them.
				timeMsgHolder.putAll(leftMap);
				timeMsgHolder.putAll(rightMap);
				return null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Loads actions for the given id, which is not required to equal this.profileId.
	 */
	public void setAlertActionList(Long profileId)
	{
		this.actionList = Action.getAlertAction(profileId);
	}
	
	public ArrayList<Action> getAlertActionList()
	{
		return this.actionList;
	}
	
}
