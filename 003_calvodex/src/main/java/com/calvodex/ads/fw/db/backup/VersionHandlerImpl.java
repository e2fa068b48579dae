package com.calvodex.ads.fw.db.backup;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.VersionHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class VersionHandlerImpl implements VersionHandler
{
	/**
	 * Get the current version details as a JSON string, used to check backup file compatibility
	 *
	 * @return String
	 */
    @Override
    public String getCurrentVersion()
    {
    	String versionProperties = null;
    	JSONObject productDetails = new JSONObject();
    	try{
        	productDetails.put("versionNo", CommonUtil.getBuildNumber());
        	productDetails.put("backupTime", System.currentTimeMillis());
        	productDetails.put("productName", CommonUtil.getProductName());
        	versionProperties = productDetails.toString();
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
        return versionProperties;
    }
    @Override
    public long getCurrentBuildNumber() {
        return 0;
    }
    /**
     * Checks compatibility between the backed up build and the current build
     *
     * JSONObject format is as given below
     * {versionNo:string,backupTime:time in millis ,productName:String}
     *
     * @return boolean
     */
    @Override
    public boolean isCompatible(String buildNumberZip)
    {
    	String buildNumberConf=getCurrentVersion();
        try{
        	JSONObject buildNoConfFile = new JSONObject(buildNumberConf);
        	buildNumberConf = buildNoConfFile.getString("versionNo");
        	JSONObject BuildNoZip = new JSONObject(buildNumberZip);
        	buildNumberZip = BuildNoZip.getString("versionNo");
        } catch(Exception e) {
        	e.printStackTrace();
        }
    	if (buildNumberConf!=null && !buildNumberConf.equalsIgnoreCase(buildNumberZip))
        {
            ConsoleOut.println("BuildNumber in conf file "+ buildNumberConf + " Build Number in version conf file " + buildNumberZip
                    + "\n" + ("Versions from zip file  ::: " + buildNumberZip)
                    + "\n" + ("Versions from product.conf file ::: " + buildNumberConf));
            return false;
        }
        return true;
    }
}
