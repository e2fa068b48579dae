/*
 * Keeps a process-wide list of live HTTP sessions so that static helpers can find every session
 * for a given login id. The container adds sessions through sessionCreated and drops them through
 * sessionDestroyed, which also logs out the SSO id held in the session. updateAuthObject
 * invalidates matching sessions, while reinitAuthObject and getAuthObject replace or read the
 * HDT_AUTH_OBJECT attribute, matched on O365_SESSION_LOGIN_ID.
 */
package com.calvodex.o365.server.common;

import com.adventnet.authentication.PAM;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * SessionListener class handles all session creation and 
 * destruction related business logic
 */
public class SessionListener implements HttpSessionListener 
{
    private static Logger logger = Logger.getLogger("SessionHandler");
	/**
	 * The list is copy-on-write, so each loop below walks a snapshot. A session that is
	 * invalidated mid-loop and removed by sessionDestroyed does not disturb the iteration.
	 */
	private static CopyOnWriteArrayList<HttpSession> sessions = new CopyOnWriteArrayList<HttpSession>();
	@Override
	public void sessionCreated(HttpSessionEvent httpSessionEvent) {
        HttpSession session = httpSessionEvent.getSession();

        // The contains check keeps a session from being listed twice if the event fires again for
        // the same object.
        if (!sessions.contains(session)) {
			sessions.add(session);
            logger.log(Level.FINE, "Adding session with ID {0} Total Sessions  {1}", new Object[]{session.getId(), sessions.size()});
        } else {
            logger.log(Level.FINE, "Sessions Address is mapped already");
        }
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
        logger.log(Level.FINEST, "sessionDestroyed invoked");

        try {
            HttpSession session = httpSessionEvent.getSession();
            String ssoId = (String) session.getAttribute("JSESSIONIDSSO");
            // Every session is removed from the list; only sessions carrying an SSO id are logged out.
            if (ssoId == null) {
                sessions.remove(session);
                logger.log(Level.INFO, "sessionDestroyed ignored as ssoId obtained is null;");
                return;
            }
            // The SSO attribute is removed from the session before PAM.logout receives the id.
            session.removeAttribute("JSESSIONIDSSO");
			sessions.remove(session);
            logger.log(Level.FINE, "After Removing session with ID {0} Now Total Sessions  {1}", new Object[]{session.getId(), sessions.size()});
            logger.log(Level.FINEST, "JESSIONIDSSO obtained from httpSession : {0}", ssoId);
            PAM.logout(ssoId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while logout : ",e);
        }

	}
	/**
	 * Invalidates every tracked session whose O365_SESSION_LOGIN_ID appears in loginIds. The list
	 * must hold Long values, because contains compares with equals, so an Integer 5 never matches
	 * a Long 5.
	 */
	public static void updateAuthObject(ArrayList loginIds) {
		try {
            logger.log(Level.FINE, "Going to update the auth object for all available sessions {0}", new Object[]{sessions.size()});
			for(Object session : sessions) {
				HttpSession sess = null;
				try {
					sess = (HttpSession) session;
					Long loginId = (Long) sess.getAttribute("O365_SESSION_LOGIN_ID");
					if(loginIds.contains(loginId)){
						// Invalidation notifies sessionDestroyed, which removes the session from
						// the list and logs out its SSO id.
						sess.invalidate();
					}
				} catch (Exception ex) {
					if (sess != null) {
                        logger.log(Level.INFO, "Exception occurred while updating auth object for the session {0} , Exception: ", new Object[]{ sess.getId(), ex.getMessage() });
					} else {
						ex.printStackTrace();
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Puts a freshly built HDT_AUTH_OBJECT into every tracked session of the user. */
	public static void reinitAuthObject(Long userId) {
		for (HttpSession sess : sessions) {
			try {
				if (Objects.equals(userId, sess.getAttribute("O365_SESSION_LOGIN_ID"))) {
					sess.setAttribute("HDT_AUTH_OBJECT", new HDTAuthObject(userId));
				}
			} catch (IllegalStateException ex) {
				logger.log(Level.FINE, "Session {0} is no longer valid", sess.getId());
			}
		}
	}

	/**
	 * Returns the HDT_AUTH_OBJECT of the last tracked session whose login id equals userId. A
	 * fresh HDTAuthObject is returned when no session matches or the last match holds no
	 * attribute. A null userId matches sessions that have no login id attribute.
	 */
	public static HDTAuthObject getAuthObject(Long userId) {
		HDTAuthObject authObject = null;
		try {
            logger.log(Level.FINE, "Going to update the auth object for all available sessions {0}", new Object[]{sessions.size()});
			for(Object session : sessions) {
				HttpSession sess = null;
				try {
					sess = (HttpSession) session;
					Long loginId = (Long) sess.getAttribute("O365_SESSION_LOGIN_ID");
					if(Objects.equals(userId, loginId)){
						authObject = (HDTAuthObject) sess.getAttribute("HDT_AUTH_OBJECT");
					}
					
				} catch (Exception ex) {
					if (sess != null) {
                        logger.log(Level.FINE, "Exception occurred while updating auth object for the session {0} , Exception: ", new Object[]{ sess.getId(), ex.getMessage() });
					} else {
						ex.printStackTrace();
					}
				}
			}
			if(authObject == null) {
				authObject = new HDTAuthObject(userId);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return authObject;
	}

}
