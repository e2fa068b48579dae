/*
 * Struts dispatch handlers behind the NTLM single sign-on settings screen; the dispatch parameter
 * picks the method, and unspecified shows the settings page. The save, enable and disable handlers
 * call NTLMSSOSettings and write a plain status text. That text is "success", or a localized
 * message whose resource key either comes back from NTLMSSOSettings or is chosen on an exception.
 * The two getters write JSON instead, and enableSSO toggles the global ntlm setting. Every handler
 * except unspecified writes its own reply and returns findForward(null) instead of forwarding to a
 * page.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class NTLMSSOAction extends DispatchAction{
    
        /**
         * Saves the submitted properties with false as the second argument, where enableSettings
         * passes true. Any result other than "success" is treated as a resource key and localized,
         * and a null result is printed as "null". An exception replaces the result with the
         * computer-creation error message.
         */
        public ActionForward saveSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,HttpServletResponse response)
            throws Exception
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String status        = "success";
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();   
            
            try{
            
                status = NTLMSSOSettings.setSSOProperties(request,false);
                if (status != null && !status.equals("success"))
                {
                    status = rb.getString(status);
                }
                
    		}
            catch(Exception e){
            	status = rb.getString("ads.admin.product_settings.general.sso.ntlm_computer_creation_error");
            	e.printStackTrace();
            }
            
            out.print(status);
            out.flush();

            return actionmapping.findForward(null);
        }

        /**
         * Runs when the request names no dispatch method, and forwards to the NTLMSSOSettings page
         * definition.
         */
        public ActionForward unspecified(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,HttpServletResponse response) throws Exception 
        {
            return actionmapping.findForward("NTLMSSOSettings");
        }

    
        
        
        
        /**
         * enableNTLMSSO is tried first for DOMAIN_NAME. Only when it returns false are the
         * submitted properties saved with true, and that result is localized as in saveSettings.
         * An exception from enableNTLMSSO yields the enable error, while one from setSSOProperties
         * yields the computer-creation error.
         */
        public ActionForward enableSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,HttpServletResponse response)
            throws Exception
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String status        = "success";
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();   
            
            try{
            	String domainName = request.getParameter("DOMAIN_NAME");	
            	if(!NTLMSSOSettings.enableNTLMSSO(domainName)){
	            	try{
	            
	                	status = NTLMSSOSettings.setSSOProperties(request,true);
	                	if (status != null && !status.equals("success"))
	                	{
	                    	status = rb.getString(status);
	                	}
	            	}
	            	catch(Exception e){
	            		status = rb.getString("ads.admin.product_settings.general.sso.ntlm_computer_creation_error");
	            		e.printStackTrace();
	            	}
            	}
            }
            catch(Exception e){
            	status = rb.getString("ads.admin.product_settings.general.sso.ntlm_enable_error");
            	e.printStackTrace();
            }     
            
            out.print(status);
            out.flush();

            return actionmapping.findForward(null);
        }
        
        
        
        /**
         * Prints "success" when disableNTLMSSO returns true, and the localized disable error when
         * it returns false or throws.
         */
        public ActionForward disableSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,HttpServletResponse response)
            throws Exception
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String status        = "success";
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();   
            
            String domainName = null;
            boolean flag = false;
            try{
            	domainName = request.getParameter("DOMAIN_NAME");	
            	flag = NTLMSSOSettings.disableNTLMSSO(domainName);
            	if(!flag){
            		status = rb.getString("ads.admin.product_settings.general.sso.ntlm_disable_error");
            	} 
            }
            catch(Exception e){
            	status = rb.getString("ads.admin.product_settings.general.sso.ntlm_disable_error");
            	e.printStackTrace();
            }     
            
            
            
            out.print(status);
            out.flush();

            return actionmapping.findForward(null);
        }
        
        /**
         * Converts the stored properties of the DOMAIN_NAME domain into JSON; on an exception the
         * trace is printed and no reply is written.
         */
        public ActionForward getSSOInputs(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,HttpServletResponse response)
                        throws Exception
        {
        	try{
        		JSONObject ssoSettings = new JSONObject(NTLMSSOSettings.getSSOProperties(request.getParameter("DOMAIN_NAME")));
        		CommonUtil.setResponseText(response, ssoSettings.toString());
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	return actionmapping.findForward(null);
        }
                        
                        
        /**
         * SSO_SETTINGS is computed from the same domain list that goes out as DOMAIN_LIST, so both
         * parts describe the same domains; on an exception no reply is written.
         */
        public ActionForward getSSOSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,HttpServletResponse response)
                throws Exception
        {
                try{
                        JSONObject ssoSettings = new JSONObject();
                        ssoSettings.put("IS_ENABLED", NTLMSSOSettings.checkNTLMEnabled());
                        JSONArray domainList = ADSDomainHandler.getDomainDetails();
                        ssoSettings.put("DOMAIN_LIST", domainList);
                        ssoSettings.put("SSO_SETTINGS", NTLMSSOSettings.getSSOSettings(domainList));
                        CommonUtil.setResponseText(response, ssoSettings.toString());
                }catch(Exception e){
                        e.printStackTrace();
                }
                return actionmapping.findForward(null);
        }
        
        /**
         * Turns the global ntlm flag on or off. Enabling looks in ADSSSOConfig for rows whose
         * IS_ENABLED is true, and if any exists the flag is set directly. Otherwise NTLM is
         * enabled on the default domain, falling back to saving properties for that domain, and
         * the flag is cleared unless that reports "success". On that failure the reply is the
         * resource key itself, not a localized text. Any other ENABLE_NTLM value changes nothing,
         * and an exception is printed and leaves "success" as the reply.
         */
        public ActionForward enableSSO(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,HttpServletResponse response) throws Exception{
                String status = "success";
                try {
                        if(request.getParameter("ENABLE_NTLM").equals("true")){
                                String tableName = "ADSSSOConfig";
                                Criteria crit = new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true,QueryConstants.EQUAL,false);
                                DataObject dObj = CommonUtil.getPersistence().get(tableName, crit);
                                if(!dObj.isEmpty()) {
                                        NTLMSSOSettings.setSSOSettings("ntlm", "true");
                                }
                                else {
                                        String result = "failed";
                                        try { 
                                                String domainName = ADSDomainHandler.getDefaultDomainName();
                                                if(!NTLMSSOSettings.enableNTLMSSO(domainName)){
                                                        request.setAttribute("DOMAIN_NAME", ADSDomainHandler.getDefaultDomainName());
                                                        result = NTLMSSOSettings.setSSOProperties(request,true);
                                                }
                                                else {
                                                	result = "success";
                                                }
                                        }catch(Exception ex){
                                        	ex.printStackTrace();
                                        }
                                        // result keeps "failed" when the enable attempt threw, so
                                        // an exception there also clears the flag.
                                        if(!"success".equals(result)){
                                                status = "ads.admin.product_settings.ntlm.update_failure";
                                                NTLMSSOSettings.setSSOSettings("ntlm", "false");
                                        }
                                        else {
                                                NTLMSSOSettings.setSSOSettings("ntlm", "true");
                                        }
                                }
                        }
                        else if(request.getParameter("ENABLE_NTLM").equals("false")){
                                NTLMSSOSettings.setSSOSettings("ntlm","false");
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                response.getWriter().write(status);
                return actionmapping.findForward(null);
        }
        
}
