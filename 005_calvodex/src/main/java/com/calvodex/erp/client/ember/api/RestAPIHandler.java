/*
 * Routes REST calls to handler methods looked up by URL path. The first getInstance call reads
 * every ERPRestApiMapping row. For each row it gets an object through the named class's public
 * no-argument getInstance and a public method taking (HttpServletRequest, HttpServletResponse),
 * then stores both with TAB_NAME in apiMapping under URL_PATH. The map is filled only in the
 * constructor and only read afterwards. execute shortens the request URI to a key, checks for an
 * SSO session attribute and, for "admin" tabs, the Admin role. It then invokes the mapped method
 * and returns a status code instead of writing one.
 */
package com.calvodex.erp.client.ember.api;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is the integrator class to forward requests to either Controller/Model to release the JSON response.
 **/

public class RestAPIHandler {

    /**
     * Volatile so double-checked locking in getInstance never hands another thread a partly
     * constructed handler.
     */
    private static volatile RestAPIHandler instance = null;
    private static final Logger ERP_LOGGER = Logger.getLogger("ERPLogger"); // No I18N
    /**
     * Each value holds three entries: CLASS_INSTANCE (the target object), METHOD_INSTANCE (the
     * Method to call) and TAB_NAME.
     */
    private Hashtable<String, Hashtable<String, Object>> apiMapping = new Hashtable<String, Hashtable<String, Object>>();

    private static final String CLASS_INSTANCE = "CLASS_INSTANCE"; // No I18N
    private static final String METHOD_INSTANCE = "METHOD_INSTANCE"; // No I18N
    private static final String GET_INSTANCE_METHOD = "getInstance"; // No I18N

    public static RestAPIHandler getInstance(){
        if(instance == null){
            synchronized (RestAPIHandler.class){
                if(instance == null){
                    instance = new RestAPIHandler();
                }
            }
        }
        return instance;
    }

    /**
     * An exception here is logged and the handler is still created with whatever rows were mapped;
     * an empty map makes every path answer 404.
     */
    private RestAPIHandler(){
        try {
            initializeAPIMap();
        }catch (Exception ex){
            ERP_LOGGER.log(Level.SEVERE, "RestAPIHandler::Exception while initializing RestAPI map", ex);
        }
    }

    /**
     * A row that fails (unknown class, no public getInstance, or no matching method) is logged
     * and skipped; the other rows are still mapped. A duplicate URL_PATH
     * keeps the last row read.
     */
    private void initializeAPIMap() {
        try {
            // Passing a null Row criteria fetches all rows of the table.
            DataObject dataObject = CommonUtil.getPersistence().get("ERPRestApiMapping", (Row) null);
            Iterator iterator = dataObject.getRows("ERPRestApiMapping");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                try {

                String urlPath = (String) row.get("URL_PATH");
                String className = (String) row.get("CLASS_NAME");
                String methodName = (String) row.get("METHOD_NAME");

                Class<?> caller = Class.forName(className);

                Class<?>[] argTypes = new Class[]{};
                Method getInstanceMethod = caller.getMethod(GET_INSTANCE_METHOD, argTypes);

                // The class object is passed as the target, which reflection ignores when
                // getInstance is static, so obj is whatever that factory returns.
                Object obj = getInstanceMethod.invoke(caller);

                // getMethod matches only public methods, inherited ones included, whose parameters
                // are exactly (HttpServletRequest, HttpServletResponse).
                argTypes = new Class[]{ HttpServletRequest.class, HttpServletResponse.class};
                Method executionMethod = caller.getMethod(methodName, argTypes);

                Hashtable<String, Object> mappingInfo = new Hashtable<String, Object>();
                mappingInfo.put(CLASS_INSTANCE, obj);
                mappingInfo.put(METHOD_INSTANCE, executionMethod);
                // Hashtable rejects null values, so a row with a null TAB_NAME throws here, is
                // logged and is left out of the map; execute can therefore rely on tabName being
                // non-null.
                mappingInfo.put("TAB_NAME", row.get("TAB_NAME"));

                apiMapping.put(urlPath, mappingInfo);
                } catch (Exception rowEx) {
                    ERP_LOGGER.log(Level.SEVERE, "RestAPIHandler::initializeAPIMap() Exception while mapping " + row.get("URL_PATH"), rowEx);
                }

            }
            ERP_LOGGER.log(Level.INFO, " Rest API map initialized in RestAPIHandler");
        } catch (Exception ex) {
            ERP_LOGGER.log(Level.SEVERE, "RestAPIHandler::initializeAPIMap() Exception while initializing RestAPI map - ", ex);
        }
    }


    public int execute(HttpServletRequest request, HttpServletResponse response){

        int errCode = HttpServletResponse.SC_OK;
        // For example, "/exchange/api/json/admin/hours" becomes "/admin/hours"; a URI without this
        // prefix is used unchanged as the lookup key.
        String urlPath = request.getRequestURI().replaceFirst("/exchange/api/(json|xml)/", "/");
        try{
            // getSession() creates a session when none exists, and such a new session has no SSO
            // attribute, so the request ends with 401.
            HttpSession session = request.getSession();
            String ssoId = (String) session.getAttribute("JSESSIONIDSSO");

            if(ssoId == null){
                // The code is set before throwing so the catch block, which only logs, leaves 401
                // as the return value.
                errCode = HttpServletResponse.SC_UNAUTHORIZED;
                throw new Exception("Session expired for " + urlPath);

            }

            Hashtable<String, Object> mappingInfo = apiMapping.get(urlPath);

            if(mappingInfo != null){

                String tabName = (String) mappingInfo.get("TAB_NAME");

                // The comparison ignores case, so "Admin" and "ADMIN" also require the role.
                if(tabName.equalsIgnoreCase("admin")){

                    boolean isAdminUser = request.isUserInRole("Admin");

                    if(!isAdminUser){
                        // The caller receives 420 here, not a standard 403.
                        errCode = 420;
                        throw new Exception("ACCESS DENIED for " + urlPath);

                    }
                }

                Object obj = mappingInfo.get(CLASS_INSTANCE);
                Method executionMethod = (Method) mappingInfo.get(METHOD_INSTANCE);

                ERP_LOGGER.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[]{urlPath, obj.getClass().getName(), executionMethod.getName()});

                // Failures inside the target arrive wrapped in InvocationTargetException. They are
                // logged, and errCode is 500.
                errCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                executionMethod.invoke(obj, request, response);
                // Reached only when invoke returns normally; an exception skips this line and
                // leaves the 500 set just above.
                errCode = HttpServletResponse.SC_OK;

            }else{
                ERP_LOGGER.log(Level.FINE, "RestAPI unavailable for - " + urlPath);
                // An unmapped path is not an exception: it is logged at FINE level and reported as
                // 404.
                errCode = HttpServletResponse.SC_NOT_FOUND;
            }

        }catch (Exception ex){
            ERP_LOGGER.log(Level.SEVERE, "Exception while executing RestAPI - ", ex);
        }
        // Nothing is written to the response here; the caller must turn the code into a reply.
        return errCode;
    }

}
