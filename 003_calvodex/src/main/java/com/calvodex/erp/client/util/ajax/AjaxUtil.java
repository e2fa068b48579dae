/*
 * Static helpers that build single-message AjaxResponse strings for data, error and success
 * replies, and that write text to a servlet response. Each builder wraps its payload in an
 * AjaxMessageObject and serializes it through AjaxResponse; on an exception it logs a warning and
 * returns null. The writers report failure by returning false instead of throwing.
 */
package com.calvodex.erp.client.util.ajax;

import java.util.Hashtable;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class AjaxUtil {

        private static final Logger LOGGER = Logger.getLogger(AjaxUtil.class
                        .getName());

        /**
         * objType follows the payload class, for example "string" for a String and "array" for a
         * List.
         */
        public static String getResponse(String module, Object obj) {
                try {
                        AjaxResponse ajr = new AjaxResponse();
                        ajr.add(new AjaxMessageObject(module, obj));
                        return ajr.toString();
                }
                catch (Exception e) {
                        LOGGER.warning("Exception in getResponse = " + e.getMessage());
                }
                return null;
        }

        /**
         * A non-null type replaces the objType derived from obj.
         */
        public static String getResponse(String module, Object obj, String type) {
                try {
                        AjaxResponse ajr = new AjaxResponse();
                        ajr.add(new AjaxMessageObject(module, type, obj));
                        return ajr.toString();
                }
                catch (Exception e) {
                        LOGGER.warning("Exception in getResponse for type = "
                                        + e.getMessage());
                }
                return null;
        }

        /**
         * Hashtable rejects null values, so a null errorMsg, a null exp, or an exception whose
         * getMessage() is null ends in the warning and a null return.
         */
        public static String getErrorResponse(String module, String errorMsg,
                        Exception exp) {
                try {
                        Hashtable error = new Hashtable();
                        error.put("errorMessage", errorMsg);
                        error.put("exception", exp.getMessage());
                        AjaxResponse ajr = new AjaxResponse();
                        ajr.add(new AjaxMessageObject(module, "error", error));
                        return ajr.toString();
                }
                catch (Exception e) {
                        LOGGER.warning("Exception in getErrorResponse of string = "
                                        + e.getMessage());
                }
                return null;
        }

        /**
         * A String-typed errorMsg binds to the String overload. This overload takes any object,
         * which must be non-null for the same Hashtable reason.
         */
        public static String getErrorResponse(String module, Object errorMsg,
                        Exception exp) {
                try {
                        Hashtable error = new Hashtable();
                        error.put("errorMessage", errorMsg);
                        error.put("exception", exp.getMessage());
                        AjaxResponse ajr = new AjaxResponse();
                        ajr.add(new AjaxMessageObject(module, "error", error));
                        return ajr.toString();
                }
                catch (Exception e) {
                        LOGGER.warning("Exception in getErrorResponse of Object = "
                                        + e.getMessage());
                }
                return null;
        }

        /**
         * The message is stored under "message" with objType "success"; a null message returns
         * null.
         */
        public static String getSuccessResponse(String module, String message) {
                try {
                        Hashtable msg = new Hashtable();
                        msg.put("message", message);
                        AjaxResponse ajr = new AjaxResponse();
                        ajr.add(new AjaxMessageObject(module, "success", msg));
                        return ajr.toString();
                }
                catch (Exception e) {
                        LOGGER.warning("Exception in getSuccessResponse = "
                                        + e.getMessage());
                }
                return null;
        }
        /**
         * Prints through the servlet output stream without flushing or closing it. Any exception,
         * including getOutputStream failing after getWriter has been used, yields false.
         */
        public static boolean writeResponse (HttpServletResponse response, String str){
                try {
                        response.getOutputStream().print(str);
                        return true;
                }
                catch (Exception exp) {
                }
                return false;
        }
        
        public static boolean writeJsonResponse(HttpServletResponse response, String str) {
              try {
                // Set before writing, because a content type set after the response is committed
                // has no effect.
                response.setContentType("application/json");
                return AjaxUtil.writeResponse(response, str);
            } catch (Exception exp) { }
            return false;
          }
}
