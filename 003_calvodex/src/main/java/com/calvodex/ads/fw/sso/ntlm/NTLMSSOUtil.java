/*
 * Runs the server side of the NTLM HTTP handshake, which is driven by the Authorization and
 * WWW-Authenticate headers. getDomain answers a bare request with a request to start NTLM. It
 * answers a Type 1 message that names no domain with a locally generated Type 2 challenge, and it
 * records the domain from Type 1 or Type 3 messages in the HTTP session. authenticateIE handles
 * the same exchange only for Internet Explorer below version 8 on POST requests; it takes the
 * challenge from a domain controller and has that controller check the Type 3 credentials. Both
 * methods read the message type from byte 8 of the decoded message, the type field that follows
 * the eight-byte NTLMSSP signature.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.security.Principal;
import java.security.SecureRandom;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.UniAddress;
import jcifs.http.NtlmSsp;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbSession;
import jcifs.util.Base64;


public class NTLMSSOUtil {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Extracts the client's domain name without checking credentials. It returns after writing a
     * 401, after redirecting, or with nothing written.
     */
    public static void getDomain(HttpServletRequest hreq, HttpServletResponse hres) throws Exception {
        String auth = hreq.getHeader("Authorization");
        // With no header yet, a 401 with a bare "NTLM" challenge asks the browser to start the
        // handshake with a Type 1 message, and flushBuffer commits that response at once.
        if (auth == null) {
            hres.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            hres.setHeader("WWW-Authenticate", "NTLM");
            hres.flushBuffer();
            return;
        }
        if (auth.startsWith("NTLM ")) {
            // The text after the five-character "NTLM " prefix is Base64, and the MIME decoder
            // accepts line breaks inside it.
            byte[] msg = java.util.Base64.getMimeDecoder().decode(
                    auth.substring(5));
            // The length check guards the read of the type byte, and a value of 1 marks a Type 1
            // (negotiate) message.
            if (msg.length > 8 && msg[8] == 1) {
                out.log(Level.INFO, "Inside Type1");
                Type1Message type1 = new Type1Message(msg);
                String domain = type1.getSuppliedDomain();
                out.log(Level.INFO,
                        "Type1Message : " + type1.toString() + " | Domain name from Type1Message : " + domain);
                // A client that supplies no domain gets a random 8-byte challenge so that it goes
                // on to send a Type 3 message, whose domain field is read below. The challenge is
                // not kept, so no response to it is verified here.
                if (domain == null) {
                    byte[] clientChallenge = new byte[8];
                    SecureRandom secureRandom = new SecureRandom();
                    secureRandom.nextBytes(clientChallenge);
                    Type2Message type2 = new Type2Message(type1, clientChallenge,
                            null);
                    auth = Base64.encode(type2.toByteArray());
                    hres.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    hres.setHeader("WWW-Authenticate", "NTLM " + auth);
                    hres.flushBuffer();
                    return;
                } else {
                    // When the domain is known, no challenge is sent. The Type 3 test below fails
                    // for this message, so the method returns without writing a response.
                    hreq.getSession().setAttribute("domain", domain);
                }
            }


            if (msg.length > 8 && msg[8] == 3) {
                out.log(Level.INFO, "Inside Type3");
                Type3Message type3 = new Type3Message(msg);
                String domain = type3.getDomain();
                out.log(Level.INFO,
                        "Domain name from Type3Message : " + domain);
                // The domain and the parsed Type 3 message are stored in the session, and the
                // redirect to the root path ends the exchange. "Connection: close" makes the next
                // request use a new connection.
                if (domain != null) {
                    hreq.getSession().setAttribute("domain", domain);
                    hres.setHeader("Connection", "close");
                    hreq.getSession().setAttribute("type3", type3);
                    out.log(Level.INFO, "Type3Message: after sendRedirect");
                    hres.sendRedirect("/");
                    return;
                } else {
                    // A "failed" value under supplydomain records that even the Type 3 message
                    // carried no domain.
                    hreq.getSession().setAttribute("supplydomain", "failed");
                }
            }
        }
    }


    /**
     * Returns true only when a controller accepted the Type 3 credentials, or when the request
     * already has a user principal. Every other path returns false, including each handshake step
     * and any other browser, version, HTTP method or header.
     */
    public static boolean authenticateIE(HttpServletRequest request, HttpServletResponse response) throws Exception {


        final String browser = request.getHeader("User-Agent");
        String auth = request.getHeader("Authorization");

        if (browser != null && browser.contains("MSIE")) {
            // Assumes the version is the fourth space-separated token with one trailing character.
            // For "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0)" that token is "7.0;", which
            // is trimmed to "7.0" and parsed as 7.0, so it passes the test below.
            String subbrowser = browser.split(" ")[3];
            Float ieVersion = Float.parseFloat(subbrowser.substring(0, subbrowser.length() - 1));

            if (ieVersion < 8) {
                if (request.getMethod().equalsIgnoreCase("POST")) {
                    if (auth != null && auth.startsWith("NTLM ")) {
                        byte[] msg = java.util.Base64.getMimeDecoder().decode(
                                auth.substring(5));
                        int off = 0;

                        //handle Type1Message
                        if (msg.length > 8 && msg[8] == 1) {

                            Type1Message type1 = new Type1Message(msg);
                            String domain = type1.getSuppliedDomain();
                            List<String> domainController = null;
                            byte[] challenge = new byte[8];


                            // With a supplied domain, the challenge comes from the first
                            // controller that ADSDomainHandler lists for it, so that controller
                            // can judge the later response. Without a domain, random bytes are
                            // used instead.
                            if (domain != null) {
                                domainController = ADSDomainHandler.getDCList(domain);
                                UniAddress dc = UniAddress.getByName(domainController.get(0), true);
                                challenge = SmbSession.getChallenge(dc);
                            } else {
                                SecureRandom secureRandom = new SecureRandom();
                                secureRandom.nextBytes(challenge);
                            }
                            Type2Message type2 = new Type2Message(type1, challenge, null);
                            auth = Base64.encode(type2.toByteArray());
                            response.setHeader("WWW-Authenticate", "NTLM " + auth);
                            // The NTLMCOMM value "true" marks the handshake as still in progress
                            // when false is returned.
                            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                            request.setAttribute("NTLMCOMM", "true");
                            return false;
                        }

                        //handle Type3Message
                        else if (msg.length > 8 && msg[8] == 3) {
                            // The NTLMCOMM value "false" marks the handshake as finished for this
                            // request, whatever its outcome.
                            request.setAttribute("NTLMCOMM", "false");
                            off = 30;
                            Type3Message type3 = new Type3Message(msg);

                            byte[] lmResponse = type3.getLMResponse();
                            if (lmResponse == null) lmResponse = new byte[0];
                            byte[] ntResponse = type3.getNTResponse();
                            if (ntResponse == null) ntResponse = new byte[0];
                            String domain = type3.getDomain();
                            String username = type3.getUser();
                            out.log(Level.INFO, "The domain & username from type3Message :" + domain + " & " + username);
                            List<String> domainController = null;
                            boolean auth_result = true;
                            Principal principal = request.getUserPrincipal();
                            try {
                                // An existing principal skips the logon, and auth_result stays
                                // true.
                                if (principal == null) {
                                    domainController = ADSDomainHandler.getDCList(domain);
                                    UniAddress dc = UniAddress.getByName(domainController.get(0), true);
                                    byte[] challenge = SmbSession.getChallenge(dc);
                                    // NtlmSsp.authenticate reads the Type 3 message against the
                                    // controller's challenge. SmbSession.logon then has that
                                    // controller check the credentials and throws SmbAuthException
                                    // when it rejects them.
                                    NtlmPasswordAuthentication nt = NtlmSsp.authenticate(request, response, challenge);
                                    SmbSession.logon(dc, nt);

                                    // These attributes are set only after a successful logon, so
                                    // an NTLM value of "success" means the controller accepted the
                                    // user.
                                    request.getSession().setAttribute("NTLM_DOMAIN", domain);
                                    request.getSession().setAttribute("NTLM_USER", username);
                                    request.getSession().setAttribute("NTLM", "success");
                                }
                            } catch (SmbAuthException e) {
                                // A rejected logon and any other error, such as an empty
                                // controller list, both give false, and only the log entry tells
                                // them apart.
                                auth_result = false;
                                out.log(Level.INFO, "Failed to Login User " + username + " through NTLM");
                            } catch (Exception e) {
                                auth_result = false;
                                out.log(Level.INFO, "Exception occured while trying NTLM authentication reason is" + e.getMessage());
                            }
                            return auth_result;
                        }

                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }else {
            return false;
         }
        // Reached when an NTLM message is neither Type 1 nor Type 3.
        return false;
    }


}
