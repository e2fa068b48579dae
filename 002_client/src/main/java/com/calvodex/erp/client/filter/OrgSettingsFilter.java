/*
 * Blocks most pages until at least one organization, Skype forest or Office 365 account is
 * configured, forwarding such requests to the page named by the filter's forward init parameter. A
 * fixed list of servlet paths for licensing, support, login, home and similar pages always passes.
 * The audit, monitor and alert pages are also forwarded while the Organizations table is empty,
 * even if other sources exist. The dispatcher is created on the first blocked request and kept in
 * a field for later ones.
 */
package com.calvodex.erp.client.filter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class OrgSettingsFilter implements Filter
{
    private RequestDispatcher root = null;
    private FilterConfig config = null;
    private String forward = null;
    
    public void init(FilterConfig filterConfig){
        config = filterConfig;
        forward = filterConfig.getInitParameter("forward");
    }
    
    public void destroy(){
        root = null;
    }
    
    
		
    public void doFilter(ServletRequest servletRequest ,ServletResponse servletResponse,FilterChain filterChain) throws IOException ,ServletException
    {
    	String path = "";
        try
        {
            // The count comes from Organizations first. Skype forests are counted only when that
            // is empty, and Office 365 accounts only when both are empty. Example: 0 organizations
            // and 2 forests give size 2, so general pages pass but the audit pages still forward
            // because exchSize is 0.
            final DataObject dataObject = CommonUtil.getPersistence().get("Organizations", (Criteria)null);
            int size = dataObject.size("Organizations");
            // exchSize keeps the Organizations count alone, for the audit page rule below.
            int exchSize = size;
            if(size < 1){
            	size = CommonUtil.getCount("SkypeForest", null);
            }
            if(size < 1){
	            size = CommonUtil.getCount("O365AccountConfiguration", null);
            }
            
            path = ((HttpServletRequest)servletRequest).getServletPath();
            boolean allow = false;
            String forwardPage = null;
            if(path.equals("/License.do") || path.equals("/Support.do") || path.equals("/CreateThreadDump.do") || path.equals("/SendSupport.do") || path.equals("/createSupportInfo.do") || path.equals("/Login.do") || path.equals("/Logout.do") || path.equals("/UpgradeLicense.do") || path.equals("/RestAPIResponse.do") || path.equals("/JumpToAction.do") || path.equals("/instantFeedback.do") || path.equals("/SSOutAction.do") || path.equals("/exchange/AppsHome.do") || path.equals("/AppsHome.do") || path.equals("/AppsPane.do") || path.equals("/index.do")|| path.equals("/Home.do") || path.equals("/MyFavReports.do") || path.equals("/o365View.do") || path.equals("/ADSLayout.do")|| path.equals("/RestAPI/WC/GlobalSearch") || path.equals("/PrintReport.do") || path.equals("/AADAuthCode.do") || path.equals("/AADConfigSuccess.do") ){
                allow = true;
            }
            else if (exchSize < 1 && (path.equals("/AuditIndex.do") || path.equals("/Monitor.do") || path.equals("/Audit.do") || path.equals("/Alerts.do")))
            {
                forwardPage = forward;
            }
            else if (size <= 0 && !forward.contains(path))
            {
                    forwardPage = forward;
            }
            else
            {
                allow = true;
            }
            if(allow){
                filterChain.doFilter(servletRequest ,servletResponse);
                return;
            }
            else
            {
            	if(root == null)
                root = config.getServletContext().getRequestDispatcher(forwardPage);
                
                // include is used once output is committed, because forward on a committed
                // response throws IllegalStateException.
                if(servletResponse.isCommitted()){
                    root.include(servletRequest,servletResponse);
                }
                else{
                    root.forward(servletRequest,servletResponse);
                }
                
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Checked I/O and servlet exceptions and runtime exceptions are rethrown as they are.
            // Only other checked types are wrapped.
            if (e instanceof IOException) throw (IOException) e;
            if (e instanceof ServletException) throw (ServletException) e;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new ServletException(e);
        }
    }
    
}
