/*
 * Intercepts two web-client entry points to run user verification and app consent, and lets every
 * other request continue down the filter chain. On /webclient/VerifyUser it runs a staged login:
 * ask for a user name, validate the account, redirect users with REST API details to an OpenID
 * Connect sign-in URL, and on the callback check the encrypted state, the upn claim and the nonce
 * before forwarding to VerifyUser.jsp. On /webclient/GrantAccess it matches the consent callback's
 * state with the session and records success or error before redirecting to the settings page. The
 * stages share session attributes. Any throwable sends the user back to the login page with the
 * verification markers cleared.
 */
package com.calvodex.o365.client.filter;

import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.Authenticator;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.io.IOException;
import java.net.URI;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AuthenticationFilter implements Filter {

    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {

        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            try
            {
                String userName = request.getParameter("userName");
                String requestedURL = httpRequest.getRequestURI();
                String contextPath = httpRequest.getContextPath() != null ? httpRequest.getContextPath() : "";
                // Stripping the context path lets the comparisons below match wherever the app is
                // deployed; for example, /app/webclient/VerifyUser becomes /webclient/VerifyUser.
                requestedURL = requestedURL.replace(contextPath, "");
                if (requestedURL.equalsIgnoreCase("/webclient/VerifyUser")) {
                    // This callback branch needs authentication data on the request and
                    // OAUTH_INIT_STATE in the session. That marker is set when the redirect is
                    // issued and removed on success or on any failure.
                    if (MSRestAPIAuthentication.containsAuthenticationData(httpRequest) && httpRequest.getSession().getAttribute("OAUTH_INIT_STATE") != null)
                    {
                        // The user name comes from the session, where it was stored when the
                        // redirect was sent, not from the request parameter.
                        userName = getUserName(httpRequest);
                        if (request.getParameter("state") != null) {
                            String state = getSessionState(httpRequest);
                            String responseState = MSRestAPIAuthentication.decryptState(request.getParameter("state"), getStateKey(httpRequest));

                            // the decrypted state must be the session state followed by the user name
                            if (responseState.equalsIgnoreCase(state+ userName) && userName.equalsIgnoreCase(responseState.substring(state.length())))
                            {
                                Map<String, java.util.List<String>> params = new HashMap<>();

                                // The Nimbus parser takes multi-valued parameters, so each
                                // parameter is wrapped as a one-element list holding only its
                                // first value.
                                for (String key : request.getParameterMap().keySet()) {
                                    params.put(key, java.util.Collections.singletonList(request.getParameterMap().get(key)[0]));
                                }

                                String currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + httpRequest.getRequestURI();

                                String fullUrl = currentUri + (httpRequest.getQueryString() != null ? "?" + httpRequest.getQueryString() : "");

                                AuthenticationResponse authResponse = AuthenticationResponseParser.parse(new URI(fullUrl), params);

                                // On the error subtype, the OIDC error code and description become
                                // the exception message shown on the login page.
                                if (MSRestAPIAuthentication.isAuthenticationSuccessful(authResponse)) {
                                    AuthenticationSuccessResponse oidcResponse = (AuthenticationSuccessResponse)authResponse;
                                    // The ID token must name the same user in its upn claim and
                                    // echo the NONCE saved in the session. A missing claim makes
                                    // toString throw, which ends on the login page just as a
                                    // mismatch does.
                                    if (oidcResponse.getIDToken().getJWTClaimsSet().getClaims().get("upn").toString().equalsIgnoreCase(userName) &&
                                            oidcResponse.getIDToken().getJWTClaimsSet().getClaims().get("nonce").toString().equalsIgnoreCase((String)httpRequest.getSession().getAttribute("NONCE")))
                                    {
                                        request.setAttribute("userName",getUserName(httpRequest));
                                        request.setAttribute("state",request.getParameter("state"));
                                        request.setAttribute("oauthAuthSuccess", getSessionState(httpRequest));
                                        request.setAttribute("id_token", request.getParameter("id_token"));
                                        request.setAttribute("code", request.getParameter("code"));
                                        request.setAttribute("session_state", request.getParameter("session_state"));
                                        // Removing OAUTH_INIT_STATE before forwarding stops this
                                        // branch from taking another callback in the same session.
                                        httpRequest.getSession().removeAttribute("OAUTH_INIT_STATE");
                                        request.getRequestDispatcher("/jsp/common/VerifyUser.jsp").forward(request, response);
                                        return;
                                    }
                                    else
                                    {
                                        throw new LoginException("o365.login.authentication_user_validation_error"); // No i18n
                                    }
                                } else {
                                    AuthenticationErrorResponse oidcResponse = (AuthenticationErrorResponse)authResponse;
                                    throw new Exception(String.format("Request for auth code failed: %s - %s", oidcResponse.getErrorObject().getCode(), oidcResponse.getErrorObject().getDescription()));
                                }
                            }

                        }
                    }
                    else if (userName == null || userName.isEmpty() || httpRequest.getSession().getAttribute("VERIFY_USER_UUID") == null)
                    {
                        // Without a user name or a VERIFY_USER_UUID in the session, the login page
                        // opens in verify mode with no user preset.
                        request.setAttribute("j_username", null);
                        request.setAttribute("loginName", null);
                        request.setAttribute("isUserVerified", false);
                        request.setAttribute("isVerifyUser", true);
                        request.getRequestDispatcher("/jsp/common/Login.jsp").forward(request, response);
                        return;

                    }
                    else if (userName.contains("@"))
                    {
                        JSONObject loginDetails = StrUtil.parseUserCredential("Microsoft Office 365 Authentication", userName);
                        // Names with @ are split into loginName and domainName and checked as a
                        // System account in that domain. A name that fails this check is not
                        // forwarded and passes down the filter chain.
                        if (Authenticator.isValidAccount(loginDetails.getString("loginName").toLowerCase(), "System", loginDetails.getString("domainName").toLowerCase()) && !MSRestAPIAuthentication.containsAuthenticationData(httpRequest))
                        {
                            JSONObject restDetails = MSRestAPIHandler.getRestApiDetailsByUser(userName);
                            // Users with REST API details go to the OpenID Connect sign-in; the
                            // others get the login form with their name filled in.
                            if (restDetails != null) {
                                String currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + httpRequest.getRequestURI();
                                String url = MSRestAPIAuthentication.getRedirectUrl(httpRequest, userName, restDetails, currentUri);
                                httpResponse.sendRedirect(url);
                                // These session values let the callback enter the branch above and
                                // compare the token's upn with this name.
                                httpRequest.getSession().setAttribute("OAUTH_INIT_STATE", UUID.randomUUID().toString());
                                setUserName(httpRequest, userName);
                                return;
                            }
                            else
                            {
                                request.setAttribute("j_username", userName);
                                request.setAttribute("loginName", loginDetails.getString("loginName").toLowerCase());
                                request.setAttribute("isUserVerified", true);
                                request.getRequestDispatcher("/jsp/common/Login.jsp").forward(request, response);
                                return;
                            }
                        }
                    }
                    else
                    {
                        // Names without @ are checked against the O365 authentication type; an
                        // invalid name falls through to the filter chain.
                        if (Authenticator.isValidAccount(userName, "System", AuthConstants.O365_AUTHENTICATION))
                        {
                            request.setAttribute("j_username", userName);
                            request.setAttribute("loginName", userName);
                            request.setAttribute("isUserVerified", true);
                            request.getRequestDispatcher("/jsp/common/Login.jsp").forward(request, response);
                            return;
                        }
                    }
                }
                else if (requestedURL.equalsIgnoreCase("/webclient/GrantAccess"))
                {
                    // The state must equal GRANT_ACCESS_STATE, which is removed at once, so each
                    // consent state is accepted only once.
                    if (httpRequest.getParameter("state") != null && httpRequest.getParameter("state").equalsIgnoreCase((String) httpRequest.getSession().getAttribute("GRANT_ACCESS_STATE")))
                    {
                        httpRequest.getSession().removeAttribute("GRANT_ACCESS_STATE");
                        // An error parameter, or a missing tenant or admin_consent, counts as
                        // failure. The result is left in the session as GRANT_ACCESS_STATUS.
                        if (httpRequest.getParameter("error") != null || httpRequest.getParameter("tenant") == null || httpRequest.getParameter("admin_consent") == null)
                        {
                            logger.log(Level.INFO, httpRequest.getParameter("error"));
                            httpRequest.getSession().setAttribute("GRANT_ACCESS_STATUS", "ERROR");
                            httpResponse.sendRedirect(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/webclient/index.html#/admin/o365Settings");
                            return;
                        }
                        else
                        {
                            // The REST API details were stored in the session under the state
                            // value itself. If none are found, no redirect is sent and the request
                            // continues down the chain.
                            JSONObject restDetails = (JSONObject) httpRequest.getSession().getAttribute(httpRequest.getParameter("state"));
                            if (restDetails != null)
                            {
                                MSRestAPIHandler.azureAppAccessGranted(restDetails, "SUCCESS");
                                httpRequest.getSession().setAttribute("GRANT_ACCESS_STATUS", "SUCCESS");
                                httpResponse.sendRedirect(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/webclient/index.html#/admin/o365Settings");
                                return;
                            }
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                // Catching Throwable routes errors as well as exceptions to the login page with
                // the message. VERIFY_USER_UUID and OAUTH_INIT_STATE are cleared, so verification
                // has to start over.
                e.printStackTrace();
                request.setAttribute("error", e.getMessage());
                request.setAttribute("login_status", e.getMessage());
                request.setAttribute("isUserVerified", false);
                request.setAttribute("isVerifyUser", true);
                if (httpRequest.getSession().getAttribute("VERIFY_USER_UUID") != null)
                {
                    httpRequest.getSession().removeAttribute("VERIFY_USER_UUID");
                }
                if (httpRequest.getSession().getAttribute("OAUTH_INIT_STATE") != null)
                {
                    httpRequest.getSession().removeAttribute("OAUTH_INIT_STATE");
                }
                request.getRequestDispatcher("/jsp/common/Login.jsp").forward(request, response);
                return;
            }
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Stores the name under USERNAME for the callback, where getUserName reads it back.
     */
    private void setUserName(HttpServletRequest httpRequest, String userName) throws Exception
    {
        httpRequest.getSession().setAttribute("USERNAME", userName);
    }


    /**
     * The session STATE that the decrypted state parameter must begin with.
     */
    public static String getSessionState(HttpServletRequest request){
        return (String)request.getSession().getAttribute("STATE");
    }

    public static String getUserName(HttpServletRequest request){
        return (String)request.getSession().getAttribute("USERNAME");
    }

    /**
     * The session Key under STATEKEY, used to decrypt the state parameter on the callback.
     */
    public static Key getStateKey(HttpServletRequest request){
        return (Key) request.getSession().getAttribute("STATEKEY");
    }

    @Override
    public void destroy() {
    }




}
