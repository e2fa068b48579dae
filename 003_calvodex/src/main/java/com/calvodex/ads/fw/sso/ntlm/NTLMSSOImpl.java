/*
 * Servlet filter that performs NTLM authentication separately for each directory domain. The
 * four-argument doFilter reads the "domain" session attribute and lazily builds one instance of
 * this class per domain. Each instance is configured from the given table with that domain's DNS
 * name, DNS servers, site and service account. Each instance runs the request through the
 * inherited HttpSecurityService filter, which hands it to InnerFilterChain once accepted. When the
 * NTLM provider authenticated the request, the user and domain go into the session and the browser
 * is sent to j_security_check for the custom SSO authenticator. onPropertiesUpdate keeps the
 * applied properties and the log stream that doAction and the chain use, and decrypts an encrypted
 * service password when one is supplied.
 */
package com.calvodex.ads.fw.sso.ntlm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.util.Base64;

import jespa.http.HttpSecurityService;
import jespa.http.HttpSecurityServletRequest;
import jespa.ntlm.NtlmSecurityProvider;
import jespa.security.Account;
import jespa.security.SecurityProvider;
import jespa.security.SecurityProviderException;
import jespa.util.LogStream;

public class NTLMSSOImpl extends HttpSecurityService implements Filter {

	static final String SECRET = "PLACEHOLDER_SECRET";

	/**
	 * Passed to the inherited doFilter as the continuation, so its doFilter runs once the security
	 * service accepts the request.
	 */
	class InnerFilterChain implements FilterChain {
		FilterChain inner;

		InnerFilterChain(FilterChain inner) {
			this.inner = inner;
		}

		public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
			if (LogStream.level >= 3) log.println("NTLMSSOImpl: The request has successfully passed through the HttpSecurityService");
			if (request instanceof HttpSecurityServletRequest) {
				if (LogStream.level >= 3) log.println("NTLMSSOImpl: The request has been authenticated (or the connection was previously authenticated) by the HttpSecurityService");
				HttpSecurityServletRequest hssr = (HttpSecurityServletRequest) request;
				HttpServletResponse hssres = (HttpServletResponse) response;
				SecurityProvider sp = hssr.getSecurityProvider();
				if (sp instanceof NtlmSecurityProvider) {
					if (LogStream.level >= 3) log.println("NTLMSSOImpl: The request has been authenticated (or the connection was previously authenticated) using the NtlmSecurityProvider");
					NtlmSecurityProvider nsp = (NtlmSecurityProvider) sp;
					try {
						Account acct = nsp.getAccount(null, null);
						{
							if (LogStream.level >= 3) log.println("NTLMSSOImpl: getRemoteUser: " + hssr.getRemoteUser() + ", " + "domain.dns.name=" + acct.getProperty("domain.dns.name") + ", " + "sAMAccountName=" + acct.getProperty("sAMAccountName"));
							hssr.getSession().setAttribute("NTLM_DOMAIN", acct.getProperty("domain.dns.name"));
							hssr.getSession().setAttribute("NTLM_USER", acct.getProperty("sAMAccountName"));
							hssr.getSession().setAttribute("NTLM", "success");
							hssr.getSession().setAttribute("sso_type", "ntlm");
							hssres.sendRedirect("/j_security_check?j_username="+acct.getProperty("sAMAccountName")+"&j_password=******&domainName="+hssr.getRemoteUser().substring(0, hssr.getRemoteUser().indexOf("\\"))+"&AUTHRULE_NAME=CustomSSOAuthenticator");
							return;
						}
					} catch (SecurityProviderException spe) {
						throw new ServletException(spe);
					}
				}
			}
			// The per-domain filters of doFilter(..., pro) get no chain: their caller passes the request on itself.
			if (inner != null) inner.doFilter(request, response);
		}
	}

	///// variables /////

	LogStream log = null;
	Map props = null;
	FilterConfig config = null;
	/**
	 * One configured instance per domain name, filled lazily by the four-argument doFilter.
	 */
	Hashtable<String,  NTLMSSOImpl> hash = new Hashtable<String , NTLMSSOImpl>();
	Hashtable<String , String> ipToDomain = new Hashtable<String , String>();
	
	/**
	 * A my.disabled value of "true" or "yes" in any case, or "1", skips authentication and goes
	 * straight to the chain. props must already hold the applied properties, otherwise props.get
	 * throws.
	 */
	public void doAction(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String disabled = (String)props.get("my.disabled");
		boolean isDisabled = (disabled != null && (disabled.equalsIgnoreCase("true") || disabled.equals("1") || disabled.equalsIgnoreCase("yes")));
		if (isDisabled) {
			if (LogStream.level >= 3) log.println("NTLMSSOImpl: my.disabled = true, calling chain.doFilter directly");
			if (chain != null) chain.doFilter(request, response);
		} else super.doFilter(request, response, new InnerFilterChain(chain));
	}
	/**
	 * A domain is cached only after its first doAction returns, so a failure there leaves no entry
	 * and the next request initializes again. Any exception, including the one Hashtable throws
	 * for a null domain key, passes the request on through chain instead.
	 */
	public void doFilter(ServletRequest request , ServletResponse response , FilterChain chain , Hashtable<String , String> pro) throws IOException , ServletException {
			try {
				String domain = (String)((HttpServletRequest) request).getSession().getAttribute("domain");
				if(hash.get(domain) == null) {
					NTLMSSOImpl fil = new NTLMSSOImpl();
					fil.initialize(config , domain , pro);
					fil.doAction(request , response , null);
					hash.put(domain, fil);
				}
				else {
					NTLMSSOImpl fil = hash.get(domain);
					fil.doAction(request , response , null);
				}
			}
			catch (Exception e) {
				chain.doFilter(request , response);
			}
	}
	public void init(FilterConfig config) throws ServletException {
		this.config = config;
	}

	/**
	 * Fixed settings choose the NTLM provider, the request parameter names, the fallback location
	 * and the log output. The domain-specific settings come from pro, where a missing key stores
	 * null. Provider errors are rewrapped as ServletException, and the config argument is not
	 * stored.
	 */
	public void initialize(FilterConfig config , String domain , Hashtable<String , String> pro) throws Exception {
		Map properties = new HashMap();
		properties.put("provider.classname", "jespa.ntlm.NtlmSecurityProvider");
		properties.put("http.parameter.username.name", "username");
		properties.put("http.parameter.password.name", "password");
		properties.put("http.parameter.logout.name", "logout");
		properties.put("http.parameter.anonymous.name", "anon");
		properties.put("fallback.location", "/Home.do?LogoutFromSSO=true");
		properties.put("jespa.log.path", "..//logs//jespa.log");
		properties.put("jespa.log.level", "4");
		properties.put("jespa.account.canonicalForm", "3");
		properties.put("jespa.bindstr", pro.get("DOMAIN_DNS_NAME"));
		properties.put("jespa.dns.servers", pro.get("DNS_SERVER"));
		properties.put("jespa.dns.site", pro.get("DNS_SITE"));
		properties.put("jespa.service.acctname", pro.get("ACCOUNT_NAME"));
		properties.put("jespa.service.password",pro.get("ACCOUNT_PASSWORD"));
		try {
			super.init(properties);
		} catch (SecurityProviderException spe) {
			throw new ServletException(spe);
		}
	}

	/**
	 * Records the provider error message in the session under my.message without rethrowing,
	 * creating a session when none exists.
	 */
	protected void onException(SecurityProviderException spe, HttpServletRequest req, HttpServletResponse rsp, SecurityProvider sp) throws SecurityProviderException {
		if (LogStream.level >= 4) log.println("MyHttpSecurityService: onException: " + spe);
		HttpSession ssn = req.getSession(true);
		ssn.setAttribute("my.message", spe.getMessage());
	}

	@Override
	protected void onPropertiesUpdate(Map props) throws SecurityProviderException {
		// The log stream is obtained only when jespa.log.path is set, which initialize always
		// does.
		this.props = props;
		super.onPropertiesUpdate(props);
		String logPath = (String) props.get("jespa.log.path");
		if (logPath != null) {
			try {
				log = LogStream.getInstance();
			} catch (Exception ioe) {
				throw new SecurityProviderException(0, null, ioe);
			}
		}
		// The encrypted password entry is removed from the map. If a plaintext password is also
		// present, it is only encrypted, and the ciphertext is logged at level 3 or above.
		// Otherwise the decrypted value is stored as jespa.service.password in the same map.
		String encpass = (String) props.remove("my.service.password.encrypted");
		if (encpass != null) {
			try {
				String plaintext = (String) props.get("jespa.service.password");
				if (plaintext != null) {
					String ciphertext = passwordEncrypt(plaintext);
					if (ciphertext != null && LogStream.level >= 3) log.println("NTLMSSOImpl: my.service.password.encrypted = " + ciphertext);
				} else {
					props.put("jespa.service.password", passwordDecrypt(encpass));
				}
			} catch (GeneralSecurityException gse) {
				throw new SecurityProviderException(0, null, gse);
			}
		}
	}

	/**
	 * The DES key is the bytes of the first 8 characters of the decimal form of SECRET's hash
	 * code, and a shorter decimal form makes substring throw. The input is Base64 text, and the
	 * decrypted bytes become a String in the platform default charset. The key must be derived
	 * exactly as in passwordEncrypt so the two round-trip.
	 */
	String passwordDecrypt(String ciphertext) throws GeneralSecurityException {
		byte[] secret = ("" + SECRET.hashCode()).substring(0, 8).getBytes();
		Cipher des = Cipher.getInstance("DES");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "DES"));
		byte[] plaintext = des.doFinal(Base64.decode(ciphertext));
		return new String(plaintext);
	}

	/**
	 * Mirrors passwordDecrypt: takes the text's bytes in the platform default charset, encrypts
	 * them with the same derived key and returns Base64.
	 */
	String passwordEncrypt(String plaintext) throws GeneralSecurityException {
		byte[] secret = ("" + SECRET.hashCode()).substring(0, 8).getBytes();
		Cipher des = Cipher.getInstance("DES");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "DES"));
		byte[] ciphertext = des.doFinal(plaintext.getBytes());
		return Base64.encode(ciphertext);
	}
}
