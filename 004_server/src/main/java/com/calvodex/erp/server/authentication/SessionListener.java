/*
 * Tracks live HTTP sessions so sessions of given login ids can be forced out, and ends the SSO
 * login when a web session is destroyed. sessionCreated and sessionDestroyed keep a static
 * copy-on-write list in step with the container, and invalidateSessions walks that list and
 * invalidates matching sessions.
 */
package com.calvodex.erp.server.authentication;

import com.adventnet.authentication.PAM;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener{
	
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * Copy-on-write lets invalidateSessions iterate over a snapshot while sessionDestroyed removes
	 * entries, without a ConcurrentModificationException.
	 */
	private static CopyOnWriteArrayList<HttpSession> sessions = new CopyOnWriteArrayList<HttpSession>();
	
	public void sessionCreated(HttpSessionEvent httpSessionEvent)
	{
		HttpSession session = httpSessionEvent.getSession(); 
		// A session already in the list is not added twice.
		if(!sessions.contains(session)){
			sessions.add(session);
			logger.log(Level.FINE, "session added");
		}		
		else{
			logger.log(Level.FINE, "Already session available");
		}		
    }

	
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent)
    {
    	logger.log(Level.FINEST, "sessionDestroyed invoked");
    	try{
    		HttpSession session = httpSessionEvent.getSession();
    		String ssoId=(String)session.getAttribute("JSESSIONIDSSO");
    		// Removed before the null check so sessions without an SSO id still leave the list.
    		sessions.remove(session);
    		if(ssoId==null){
    			logger.log(Level.FINE,"sessionDestroyed ignored as ssoId obtained is null;");
    			return;
    		}
    		// Clears the id from the session, then ends that SSO login through PAM; any failure is
    		// logged at SEVERE and not rethrown.
    		session.removeAttribute("JSESSIONIDSSO");
    		PAM.logout(ssoId);
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE,"Exception occured while logout : ",e);
    	}
    }
    
    public static void invalidateSessions(List<Long> loginIds){
    	// No sessions are skipped in this form.
    	invalidateSessions(loginIds, null);
    }
    
	public static void invalidateSessions(List<Long> loginIds, List<String> sessionIdsToSkip){
		try {
			logger.log(Level.FINE, "Going to invalidate available sessions");
			for (Object session : sessions) {
				HttpSession sess = null;
				try {
					sess = (HttpSession) session;
					Long loginId = (Long) sess.getAttribute("AAA_LOGIN_ID");
					// The skip list keeps chosen sessions alive, e.g. loginIds [5] with the
					// caller's own session id skipped ends every other session of login 5.
					if(loginIds.contains(loginId) && (sessionIdsToSkip == null || !sessionIdsToSkip.contains(sess.getId())))
					{
						sess.invalidate();
					}
				} catch (Exception ex) {
					logger.log(Level.INFO, ex.getMessage(), ex);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
}
