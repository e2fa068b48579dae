/*
 * Guards REST API requests before they reach the servlet chain. doFilter looks up the API
 * definition for the request path and parameters and checks parameter authorization and the demo
 * restriction. When required, it verifies the caller's handshake key by calling the caller
 * product's authenticator over HTTP. It then runs a reflectively loaded authorization class. Each
 * failed check throws an Exception whose message is an error code. The catch passes that code to
 * forwardHtmlResponse, which builds the response through the configured error handler and
 * dispatches to /RestAPIResponse.do.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Filters the incoming request parameters and check the validity of request.
 * On success invokes the customer security based on the handshake key passed with request.
 * The handshake key is validated by invoking the handshake authenticator of the client.  
 * 
 *
 */
public class RestAPIFilter implements Filter,RestAPIConstants {
   private static Logger out = Logger.getLogger("ADSLogger");
   /**
    * Set on every error forward and cleared in destroy; it is shared by all requests using this
    * filter instance.
    */
   private RequestDispatcher root = null;
   /**
    * Set by init; doFilter and forwardHtmlResponse read init parameters from it, so init must run
    * before any request.
    */
   private FilterConfig config = null;
   /**
    * Called when filter is to be destroyed
    */
   public void destroy() {
       root = null;
   }
   /**
    * Called when filter is to be initialized
    * @param filterConfig
    */
   public void init(FilterConfig filterConfig) {
       config = filterConfig;
   }

   /**
    * Called with every request
    * @param servletRequest
    * @param servletResponse
    * @param filterChain
    * @throws IOException
    * @throws ServletException
    */
   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)  throws IOException, ServletException {
       HttpURLConnection connection = null;
       BufferedReader in = null;
       HttpServletRequest httpServletRequest = ((HttpServletRequest) servletRequest);
       String productName = httpServletRequest.getParameter("PRODUCT_NAME");
       String handshakeKey = httpServletRequest.getParameter("HANDSHAKE_KEY");
       String responseType = httpServletRequest.getParameter("RESPONSE_TYPE");
       String userName = httpServletRequest.getParameter("userName");
       String domainName = httpServletRequest.getParameter("domainName");
       String requestURI = httpServletRequest.getRequestURI();
       String contextPath = httpServletRequest.getContextPath();
       // Removes the context path so the URI matches registered API paths, e.g. "/app/api/x" with
       // context "/app" becomes "/api/x".
       requestURI = requestURI.replaceFirst(contextPath,"");
       out.log(Level.INFO, "productHost " + httpServletRequest.getRemoteHost());
       out.log(Level.INFO, "productName " + productName);
       // Only whether a key was sent is logged, never its value.
       out.log(Level.INFO, "handshakeKey " + (handshakeKey != null ? "******" : null));
       out.log(Level.INFO, "responseType " + responseType);
       out.log(Level.INFO, "userName " + userName);
       out.log(Level.INFO, "domainName " + domainName);
       out.log(Level.INFO, "requestURI " + requestURI);
       out.log(Level.INFO, "contextPath " + contextPath);
       try {
           Properties parameters = getParameters(httpServletRequest);
           // Doubled slashes are collapsed before lookup, e.g. "/api//x" becomes "/api/x".
           JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI.replaceAll("//", "/"), parameters);
           String apiAuthClass, apiErrorClass;
           // Per-API handler classes are used only when both are defined; otherwise both come from
           // the filter's init parameters.
           if(apiDetails != null && apiDetails.has("API_AUTHORIZATION") && apiDetails.has("API_ERROR_HANDLER")){
               apiAuthClass = apiDetails.getString("API_AUTHORIZATION");
               apiErrorClass = apiDetails.getString("API_ERROR_HANDLER");
           }else{
               apiAuthClass = config.getInitParameter("API_AUTHORIZATION");
               apiErrorClass = config.getInitParameter("API_ERROR_HANDLER");
           }
           // Stored before any check can throw, so forwardHtmlResponse uses this same error
           // handler for failures below.
           servletRequest.setAttribute("API_ERROR_HANDLER", apiErrorClass);
           // This check runs after the fallback above, so an unknown API still gets an error
           // handler for code "00000006".
           if(apiDetails == null){
               throw new Exception("00000006");
           }
           // Exposes the API id to the authorization class and to later filters or servlets.
           httpServletRequest.setAttribute("API_ID", apiDetails.getLong("API_ID"));
           if(!RestAPIUtil.isParameterAuthorized(apiDetails.getLong("API_ID"),parameters)){ // No I18N
               throw new Exception("00000007");
           }
           if(!apiDetails.getBoolean("IS_ALLOWED_ON_DEMO") && CommonUtil.isDemo()){
               throw new Exception("00000014");
           }
           if (apiDetails.getBoolean("IS_HS_REQUIRED")) {
               // A handshake-protected API needs both parameters; a missing one is reported with
               // the same code as a failed parameter check.
               if(productName == null || handshakeKey == null){
                   throw new Exception("00000007");
               }
               out.log(Level.INFO, "Inside Handshake ");
               String url = RestAPIUtil.getAPIURL(productName, "HSKEY_AUTHENTICATOR");
               // Sends this server's own product name with the caller's key to the caller's
               // HSKEY_AUTHENTICATOR URL. The single-argument URLEncoder.encode uses the
               // platform's default charset. Any reply other than "Success", ignoring case, fails
               // with "00000003".
               String params = "PRODUCT_NAME=" + URLEncoder.encode(CommonUtil.getProductName()) + "&" + "HANDSHAKE_KEY" +
                       "=" +URLEncoder.encode(handshakeKey);
               String result = RestAPIUtil.getConnectionResult(url,params);
               if(!result.equalsIgnoreCase("Success")){
                   throw new Exception("00000003");
               }
               out.log(Level.INFO, "Handshake Completed");
           }
           // Needs a public no-arg constructor. If loading fails, the exception's own message, not
           // an error code, is passed to the error handler.
           Class classToInvoke =Class.forName(apiAuthClass);
           RestAPIAuthorization apiAuth =  (RestAPIAuthorization) classToInvoke.newInstance();
           // On refusal the chain stops here and this filter writes nothing further.
           if(!apiAuth.isAuthorized(httpServletRequest)){// user authorization
               return;
           }
           filterChain.doFilter(servletRequest,servletResponse);
       } catch (Exception e) {
           out.log(Level.INFO," ",e);
           forwardHtmlResponse(responseType,e.getMessage(),servletRequest,servletResponse);
           return;
       }
   }

   /**
    * forwards with the respective error status  
    * @param resType    Response Type
    * @param errorCode   Error code that has occured.
    * @param servletRequest  
    * @param servletResponse
    */
   private void forwardHtmlResponse(String resType,String errorCode, ServletRequest servletRequest,
           ServletResponse servletResponse) {
       try {
           String resultResponse = null;
           // The attribute is null when the failure came before it was set, e.g. while reading
           // parameters or looking up the API, so the init parameter is used.
           String apiErrorClass = (String) servletRequest.getAttribute("API_ERROR_HANDLER");
           if(apiErrorClass == null){
               apiErrorClass = config.getInitParameter("API_ERROR_HANDLER");
           }
           Class classToInvoke =Class.forName(apiErrorClass);
           RestAPIErrorHandler errorHandler =  (RestAPIErrorHandler) classToInvoke.newInstance();
           Properties statusProps = errorHandler.getErrorProperties(errorCode); // Fetching status
           // A JSON body is built only for a missing or "json" response type; any other type
           // leaves RESPONSE null.
           if(resType == null || resType.equalsIgnoreCase("json")){ // No I18N
               resultResponse = CommonUtil.getJSONString(statusProps);
           }
           out.log(Level.INFO,"Error occured in filter : "+resultResponse);
           servletRequest.setAttribute("RESPONSE",resultResponse);
           root = config.getServletContext().getRequestDispatcher("/RestAPIResponse.do");
           // A committed response can no longer be forwarded, so the result page is included
           // instead.
           if(servletResponse.isCommitted()){
               root.include(servletRequest, servletResponse);
           }else{
               root.forward(servletRequest, servletResponse);
           }
       } catch (Exception e) {
           // A failure while reporting an error is only logged, and the client may get an empty
           // response.
           out.log(Level.INFO," ",e);
       }
   }
   /**
    * Returns Request Parameters as Properties
    * @param request
    * @return Properties
    */
   private Properties getParameters(HttpServletRequest request){
       Properties properties = new Properties();
       for(Enumeration<String> e=request.getParameterNames();e.hasMoreElements();){
          String paramName = e.nextElement();
          // getParameter keeps only the first value of a parameter that has several.
          properties.put(paramName,request.getParameter(paramName));
       } 
       return properties;
   }   
}
