/*
 * Runs as a singleton background thread that queues SMS requests and sends them in batches. The
 * constructor creates the queue and starts the thread only when SMSHandler reports SMS as
 * configured. Producers call update or addToQueue, and the run loop waits about 300 ms per pass,
 * then swaps the queue out under the instance lock and sends each batch. Each queued item must be
 * an ArrayList of HashMaps holding a "message" String and a "phonenumbers" String array.
 */
package com.calvodex.erp.server.util;

import com.calvodex.ads.fw.sms.SMSHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SMSServerUtil extends Thread 
{
	private static SMSServerUtil smsu = null;
	private static JSONObject smsServerProperties = null;
	
	/**
	 * Volatile so that the run loop sees a shutDown call made from another thread; the loop ends
	 * after finishing its current pass.
	 */
	private volatile boolean shutDown = false;
	private ArrayList datalist = null;
	
	
	private SMSServerUtil()
	{
		boolean isSMSConfigured = SMSHandler.isSMSConfigured();
		if(isSMSConfigured)
		{
			datalist = new ArrayList();
			start();
		}
	}
	
	public static boolean isSMSConfigured()
	{
		boolean isSMSConfigured = SMSHandler.isSMSConfigured();
		return isSMSConfigured;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance and start only one
	 * thread.
	 */
	public static synchronized SMSServerUtil getInstance()
	{
		if(smsu == null)
		{
			smsu = new SMSServerUtil();
		}
		return smsu;
	}
	
	public void update(Object eventData)
	{
		try 
		{
			if(eventData == null)
			{
				return;
			}
			addToQueue(eventData);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	public void addToQueue(Object obj)
    {
		// Uses the same monitor that process() holds while swapping the list, so no item is added
		// to a list that is being handed off.
		synchronized (this)
		{
			datalist.add(obj);
		}
    }
	
	public void shutDown()
	{
        shutDown = true;
    }
	public void run()
    {
        try
        {
            while (!shutDown)
            {
                checkAndProcess();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
		}
    }
    public void checkAndProcess()
    {
        // No notify is issued in this class, so each pass effectively polls the queue every 300
        // ms.
        waitForUpdate(300L);
        process();
    }

    /**
     * wait must be called while holding this object's monitor, which the synchronized modifier
     * provides. The monitor is released while waiting.
     */
    private synchronized void waitForUpdate(long t)
    {
        try
        {
        	super.wait(t);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
	private void process() 
	{
		try 
		{
			ArrayList toBeProcessingList = null;
			synchronized (this)
			{
				if(datalist.size() == 0)
				{
					return;
				}
				// The swap hands the filled list to this thread and gives producers a fresh one,
				// so sending happens outside the lock and never blocks addToQueue.
				toBeProcessingList = datalist;
				datalist = new ArrayList();
				
			}
			process(toBeProcessingList);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each element is one batch: a list of message maps, each sent by sendSMS.
	 */
	private void process(ArrayList smsDetailsList)
	{
		Iterator smsIterator = smsDetailsList.iterator();
		while(smsIterator.hasNext())
		{
			ArrayList smsList = (ArrayList)smsIterator.next();
			Iterator messageIterator = smsList.iterator();
			while(messageIterator.hasNext())
			{
				HashMap smsDetails = (HashMap)messageIterator.next();
				sendSMS(smsDetails);
			}
		}
	}
	
	public void sendSMS(HashMap smsDetails)
	{
		try 
		{
			String message = (String)smsDetails.get("message");
			String[] phonenumbers = (String[])smsDetails.get("phonenumbers");
			// Makes one SMSHandler call per number, each with a one-element array, so three
			// numbers mean three calls. An exception skips the remaining numbers of this map only,
			// because the catch is inside sendSMS.
			for(int i=0;i<phonenumbers.length;i++)
			{
				String[] phone = new String[1];
				phone[0] = phonenumbers[i];
				SMSHandler.sendSMS(phone, message);
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
	}
	
	
}
