/*
 * Records each request with URLTrackHandler and then METrackHandler, then always passes the
 * request on.
 */
package com.calvodex.erp.client.filter;

import com.calvodex.erp.server.metrack.URLTrackHandler;
import com.calvodex.o365.server.metrack.METrackHandler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class METrackFilter implements Filter
{
    public void init(FilterConfig filterConfig){}
    
    public void destroy(){
        
    }
    
    
    public void doFilter(ServletRequest servletRequest ,ServletResponse servletResponse,FilterChain filterChain) throws IOException ,ServletException
    {
        try
        {
            URLTrackHandler.getInstance().trackUsage(servletRequest);
            METrackHandler.getInstance().trackUsage(servletRequest);
            
        }
        catch (Exception e)
        {
            // A failure in either tracker is only printed. If the first one throws, the second is
            // skipped, but the request still reaches the chain.
            e.printStackTrace();
        }
        // This call sits outside the try, so errors from the chain reach the container unchanged.
        filterChain.doFilter(servletRequest ,servletResponse);
    }
    
}
