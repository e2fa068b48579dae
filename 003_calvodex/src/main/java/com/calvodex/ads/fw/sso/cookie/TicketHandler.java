/*
 * Issues, caches and resolves custom SSO tickets carried in the CUSTOM_SSO_TICKET and
 * CUSTOM_SSO_APP_NAME cookies. All state is static, so every caller of init shares one handler,
 * one ticket cache and one generator. init(FilterConfig) must succeed before setTicket, getTicket
 * or the cache methods run, because they dereference the cache or generator. setTicket builds a
 * Ticket for the current user, writes both cookies and caches it. getTicket resolves a ticket
 * value from the cache first; otherwise it fetches the details over the REST API, converts the
 * JSON into a Ticket and caches it.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.sso.CustomSSOConstants;
import com.calvodex.ads.fw.util.CommonUtil;

import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketHandler implements CustomSSOConstants {

	private static Logger out = Logger.getLogger("ADSLogger");
	private static TicketHandler ticketHandler = null;
	private static TicketCache ticketCache = null;
	private static TicketGenerator ticketGenerator = null;
	/**
	 * Cookie lifetime in seconds, set by setTicketExpiryTime; while it is 0, renewCookieMaxAge
	 * gives the cookie no max age.
	 */
	private static int ticketExpiryTime = 0;
	private static final SecureRandom TICKET_RANDOM = new SecureRandom();

	public static TicketHandler init(){
		return init(null);
	}

	/**
	 * Creates the singleton on the first call. The cache and generator are built only when a
	 * config is given and no generator exists yet, so later configs are ignored. If reflection
	 * fails, the error is logged, the generator stays null and the next call with a config retries
	 * both classes. Class.forName(...).newInstance() needs a public no-argument constructor in
	 * each named class.
	 */
	public static TicketHandler init(FilterConfig fc) {
		try {
			ticketHandler = (ticketHandler == null) ? new TicketHandler() : ticketHandler;
			if(fc != null && ticketGenerator == null) {
				String cacheProvider = fc.getInitParameter("TICKET_CACHE_PROVIDER");
				String ticketGeneratorClass = fc.getInitParameter("TICKET_GENERATOR");
				ticketCache = (TicketCache) Class.forName((cacheProvider != null) ? cacheProvider : "com.calvodex.ads.fw.sso.cookie.TicketCacheImpl").newInstance();
				ticketGenerator = (TicketGenerator) Class.forName((ticketGeneratorClass != null) ? ticketGeneratorClass : "com.calvodex.ads.fw.sso.cookie.TicketGenerator").newInstance();
			}
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return ticketHandler;
	}


	/**
	 * Clearing the sign bit keeps the value non-negative, so the result is a decimal string of 1
	 * to 19 digits; a random -5 becomes 9223372036854775803.
	 */
	public String generateTicket() {
		Long cT = TICKET_RANDOM.nextLong() & Long.MAX_VALUE;
		return cT.toString();
	}

	/**
	 * Returns the value of the first cookie with exactly that name, or null when the request has
	 * no cookies or none matches.
	 */
	public String getCookie(HttpServletRequest request,String name) {
		String ticket = null;
		Cookie[] cookies = request.getCookies();
		if(cookies != null){
			for(int i=0 ; i<cookies.length ; i++) {
				if(cookies[i].getName().equals(name)) {
					ticket = cookies[i].getValue();
					break;
				}
			}
		}
		return ticket;
	}

	/**
	 * Reads the same keys that getTicketToJSON writes, and "roles" is parsed from a string into a
	 * JSONArray. A missing or mistyped key aborts the outer try, so the Ticket comes back with
	 * only the fields set before that key. validUpTo alone falls back to -1 when absent, and only
	 * when every earlier key was read.
	 */
	private Ticket getJSONToTicket(JSONObject obj) {
		Ticket ticketObj = new Ticket();
		try {
			ticketObj.userId = obj.getLong("userId");
			ticketObj.loginId = obj.getLong("loginId");
			ticketObj.loginName = obj.getString("loginName");
			ticketObj.domainName = obj.getString("domainName");
			ticketObj.roles = new JSONArray(obj.getString("roles"));
			ticketObj.localeId = obj.getLong("localeId");
			ticketObj.localeLanguage = obj.getString("localeLanguage");
			ticketObj.localeCountry = obj.getString("localeCountry");
			ticketObj.ticket = obj.getString("ticket");
			ticketObj.applicationName = obj.getString("applicationName");
			ticketObj.serviceName = obj.getString("serviceName");
			ticketObj.hostName = obj.getString("hostName");
			ticketObj.ipAddress = obj.getString("ipAddress");
			ticketObj.isValidTicket = Boolean.parseBoolean(obj.getString("isValidTicket"));
			ticketObj.isDomainAuthentication = Boolean.parseBoolean(obj.getString("isDomainAuthentication"));
			try {
				ticketObj.validUpTo = obj.getLong("validUpTo");
			}catch(Exception e) {
				ticketObj.validUpTo =new Long(-1);
			}
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return ticketObj;
	}

	/**
	 * An exception anywhere is logged and whatever Ticket was built so far is returned, so a
	 * Ticket that already reached the cache is still returned when session registration fails. A
	 * null result means neither the cache nor the REST call produced the ticket. fc is read only
	 * when single sign-out is enabled.
	 */
	public Ticket getTicket(String ticket, String appName, HttpServletRequest request, FilterConfig fc) {
		Ticket ticketObj = null;
		try {
			ticketObj = getTicketFrmCache(ticket);
			if(ticketObj == null) {
				Properties params = new Properties();
				params.put("ticket", ticket);
				RestAPI api = new RestAPI();
				// The REST call sends only the ticket value; appName only chooses the product id
				// the call targets.
				api.execute(CommonUtil.getProductId(appName), "GET_SSO_TICKET_DETAILS", params);
				if(api.isResponseAvailable()) {
					ticketObj = getJSONToTicket(api.getResponseJSON());
					ticketCache.add(ticketObj);
					if(SSOutHandler.isSSOutEnabled()) {
						SSOutHandler.addUserSession(request, request.getSession(), ticketObj, fc.getInitParameter("DOMAIN_CONFIG_TABLE"));
					}
				}
			}
			if(ticketObj != null) {
				out.log(Level.INFO,"Authenticated Ticket Object : {0}",ticketObj.toString());
			}
		}catch(Exception e) {
			out.log(Level.WARNING,"",e);
		}
		return ticketObj;
	}

	public Ticket getTicketFrmCache(String ticket) {
		return ticketCache.get(ticket);
	}
	
	public JSONObject getTicketToJSON(Ticket ticketObj) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userId",ticketObj.userId);
			jsonObj.put("loginId",ticketObj.loginId);
			jsonObj.put("loginName",ticketObj.loginName);
			jsonObj.put("domainName",ticketObj.domainName);
			jsonObj.put("roles",ticketObj.roles);
			jsonObj.put("localeId",ticketObj.localeId);
			jsonObj.put("localeLanguage" , ticketObj.localeLanguage);
			jsonObj.put("localeCountry" , ticketObj.localeCountry);
			jsonObj.put("ticket",ticketObj.ticket);
			jsonObj.put("applicationName",ticketObj.applicationName);
			jsonObj.put("hostName" , ticketObj.hostName);
			jsonObj.put("ipAddress",ticketObj.ipAddress);
			jsonObj.put("serviceName",ticketObj.serviceName);
			jsonObj.put("isValidTicket",ticketObj.isValidTicket);
			jsonObj.put("isDomainAuthentication" , ticketObj.isDomainAuthentication);
			jsonObj.put("validUpTo", ticketObj.validUpTo);
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return jsonObj;
	}

	/**
	 * Sending the same name with Max-Age 0 and path "/" makes the browser drop the cookie. The
	 * path must match the "/" used by setCookie, or the original cookie survives. The "removed"
	 * value is never read.
	 */
	public void removeCookie(HttpServletRequest request , HttpServletResponse response , String name) {
		Cookie cookie = new Cookie(name,"removed");
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	/**
	 * Both cookies are cleared only when both are present; otherwise nothing is sent and the pair
	 * is logged. The cached Ticket is left in place, and removeTicketFromCache deletes it
	 * separately.
	 */
	public void removeTicket(HttpServletRequest request , HttpServletResponse response) {
		String ticket = ticketHandler.getCookie(request , "CUSTOM_SSO_TICKET");
		String appName = ticketHandler.getCookie(request , "CUSTOM_SSO_APP_NAME");
		if(ticket != null && appName != null) {
			removeCookie(request , response , "CUSTOM_SSO_TICKET");
			removeCookie(request , response , "CUSTOM_SSO_APP_NAME");
		}
		else {
			out.log(Level.INFO,"Unable to delete the cookie; Ticket {0} for {1}",new Object[] {ticket , appName});
		}
	}

	/**
	 * Reissues the cookie with its current value to reset its lifetime, and skips a cookie that is
	 * absent. With no expiry configured, the new cookie has no max age and ends with the browser
	 * session.
	 */
	public void renewCookieMaxAge(HttpServletRequest request , HttpServletResponse response , String name) throws JSONException{
		String ticketValue = getCookie(request, name);
		if(ticketValue != null) {
			Cookie cookie = new Cookie(name,ticketValue);
			if(ticketExpiryTime > 0) {
				cookie.setMaxAge(ticketExpiryTime);
			}
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	}

	/**
	 * No max age is set, so the cookie lasts for the browser session unless renewCookieMaxAge
	 * reissues it.
	 */
	public void setCookie(HttpServletRequest request , HttpServletResponse response , String name , String value) {
		Cookie cookie = new Cookie(name,value);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	/**
	 * The Ticket is built from AuthUtil.getUserCredential() for this request. Cookies are added
	 * before the cache entry. A failure is logged without rethrowing, so cookies can name a ticket
	 * that never reached the cache.
	 */
	public void setTicket(HttpServletRequest request , HttpServletResponse response , FilterConfig fc) {
		try {
			Ticket ticketObj = ticketGenerator.generateTicket(request , AuthUtil.getUserCredential());
			String appName = CommonUtil.getProductName();
			out.log(Level.INFO,"Custom SSO Ticket issued! Set cookies for {0}!",new Object[]{appName});
			setCookie(request,response,"CUSTOM_SSO_TICKET",ticketObj.ticket);
			setCookie(request,response,"CUSTOM_SSO_APP_NAME",appName);
			ticketCache.add(ticketObj);
			if(SSOutHandler.isSSOutEnabled()) {
				SSOutHandler.addUserSession(request, request.getSession(), ticketObj, fc.getInitParameter("DOMAIN_CONFIG_TABLE"));
			}
		}
		catch(Exception e) {
			out.log(Level.WARNING,"",e);
		}
	}

	public void setTicketExpiryTime(int time) {
		// Takes minutes and stores seconds: 30 becomes 1800.
		ticketExpiryTime = time * 60;
	}

	public void updateTicket(Ticket ticketObj) {
		ticketCache.update(ticketObj);
	}
	
	/**
	 * Unlike the other cache methods, this one does nothing when init never created the cache.
	 */
	public void removeTicketFromCache(String ticket) {
		if(ticketCache != null) {
			ticketCache.delete(ticket);
		}
	}

}
