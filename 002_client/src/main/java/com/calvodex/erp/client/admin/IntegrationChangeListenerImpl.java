/*
 * Listens for integration changes and adjusts product rows in the ADSProducts table. Both
 * pre-hooks return true and never veto anything. After a removal, the visible status is set to
 * true. After an update, the first integrated group found becomes primary and the other group is
 * demoted to custom apps, and then the visible status is set to false. Any exception during the
 * update handling is logged at INFO and swallowed.
 */
package com.calvodex.erp.client.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.integration.IntegrationChangeListener;
import com.calvodex.ads.fw.license.LicenseConstants;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationChangeListenerImpl implements IntegrationChangeListener,LicenseConstants {
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	@Override
	public boolean preRemove( )
	{
		// This always returns true, so removal goes ahead without any check here.
		return true;
	}
	
	@Override
	public void postRemove( )
	{
		CommonUtil.updateIsVisibleStatus(true);
	}
	
	@Override
	public boolean preUpdate( )
	{
		// This always returns true, so updates are never blocked here.
		return true;
	}
	
	@Override
	public void postUpdate( )
	{
	    try{
	        // These names are matched exactly against PRODUCT_NAME through an IN criteria, so they
	        // must equal the stored values.
	        String [] ad360Products = {"CalvoDex AD360","CalvoDex ADSelfService Plus"};
	        String [] log360Products = {"CalvoDex Log360","CalvoDex EventLog Analyzer"};
	                
	        String [] primaryProducts = null;
	        String [] secondaryProducts = null;
	        // ad360Products is checked first and wins when both groups are integrated;
	        // log360Products is chosen only when the installation is not bundled.
	        if ( com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated("CalvoDex AD360"))
	        {
	        	primaryProducts = ad360Products;
	        	secondaryProducts = log360Products;
	        	
	        }
	        else if (com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated("CalvoDex Log360") && !CommonUtil.isBundledInstallation()){
	        	primaryProducts = log360Products;
	        	secondaryProducts = ad360Products;
	        }
	        
	        // When neither branch matched, both arrays stay null and no rows change, but the
	        // visible status is still set to false below.
	        if(primaryProducts != null) {
	        	// The secondary names are demoted before the primary names are promoted; the two
	        	// name sets do not overlap, so the order does not change the final rows.
	        	UpdateQueryImpl disableQuery = new UpdateQueryImpl("ADSProducts");
	        	Criteria disablecriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), secondaryProducts, QueryConstants.IN);
	        	disableQuery.setUpdateColumn("IS_PRIMARY_PRODUCT", false);
	        	disableQuery.setUpdateColumn("IS_CUSTOM_APP", true);
	        	disableQuery.setCriteria(disablecriteria);
	        	com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(disableQuery);
			       
	        	UpdateQueryImpl enableQuery = new UpdateQueryImpl("ADSProducts");
		        Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), primaryProducts, QueryConstants.IN);
		        enableQuery.setUpdateColumn("IS_PRIMARY_PRODUCT", true);
		        enableQuery.setUpdateColumn("IS_CUSTOM_APP", false);
		        enableQuery.setCriteria(criteria);
		        com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(enableQuery);
	        }
	        // This is skipped when either update throws, because control jumps to the catch.
	        CommonUtil.updateIsVisibleStatus(false);
	    }
	    catch (Exception e){
	        logger.log(Level.INFO, "Exception in ERP IntegrationChangeListenerImpl ", e);
	    }
	}
}
