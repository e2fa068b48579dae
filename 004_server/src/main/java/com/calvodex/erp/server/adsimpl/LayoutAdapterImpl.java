/*
 * Reports every menu as unavailable by returning false for any name.
 */
package com.calvodex.erp.server.adsimpl;

import com.calvodex.ads.fw.common.layout.DefaultLayoutAdapterImpl;

public class LayoutAdapterImpl extends DefaultLayoutAdapterImpl
{
    @Override
    public boolean isMenuAvailable(String menuName) throws Exception 
    {
        return false;
    }
}
