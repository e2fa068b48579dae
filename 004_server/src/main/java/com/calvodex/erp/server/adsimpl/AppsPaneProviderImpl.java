/*
 * Adjusts the apps pane product data in place. Any product URL listed in the session attribute
 * APPS_PANE_MODIFIED_URLS replaces the URL of the matching RELATED_PRODUCTS entry. Then, when
 * Log360 is integrated, three named products are removed from RELATED_PRODUCTS and from every
 * ALL_PRODUCTS group.
 */
package com.calvodex.erp.server.adsimpl;

import com.calvodex.ads.fw.appspane.AppsPaneProvider;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsPaneProviderImpl extends AppsPaneProvider 
{
    
    /**
     * Overrides are matched by PRODUCT_NAME. An entry without one is looked up under an empty
     * name, so it changes only if the map has an empty key. The removal step runs even when there
     * are no overrides.
     */
    @Override
    public void updateProductUrlsIfModified(HttpServletRequest request, JSONObject integratedProducts) 
    {
        
        JSONObject modifiedUrls = (JSONObject) request.getSession().getAttribute("APPS_PANE_MODIFIED_URLS"); 
        JSONArray relatedProducts = integratedProducts.optJSONArray("RELATED_PRODUCTS");

        if (!JSONUtil.isNullOrEmpty(relatedProducts) && !JSONUtil.isNullOrEmpty(modifiedUrls)) 
        {
            for (int index =0; index < relatedProducts.length(); index++)
            {
                JSONObject product = relatedProducts.getJSONObject(index);
                String productName = product.optString("PRODUCT_NAME");
                if (modifiedUrls.has(productName)) 
                {
                    product.put("URL", modifiedUrls.get(productName));
                }
            }
        }
        checkAndRemoveUnWantedProducts(integratedProducts);
   }

   /**
    * Does nothing unless Log360 is integrated. Filtering builds new arrays instead of removing in
    * place, so the remaining products keep their order. A product's name is PRODUCT_NAME, else
    * PROMOTIONAL_PRODUCT_NAME, else null, and a null name never matches the list, so such entries
    * are kept.
    */
   public void checkAndRemoveUnWantedProducts(JSONObject integratedProducts){
           Boolean isLog360Integrated = CommonUtil.isProductIntegrated("TAG_NAME","LOG360");
           if(isLog360Integrated){
                ArrayList unWantedProductsName = new ArrayList();
                unWantedProductsName.add("CalvoDex EventLog Analyzer");
                unWantedProductsName.add("CalvoDex Office365 Manager Plus");
                unWantedProductsName.add("CalvoDex Log360 UEBA");
                JSONArray relatedProducts = integratedProducts.optJSONArray("RELATED_PRODUCTS");
                if (!JSONUtil.isNullOrEmpty(relatedProducts))  {
                    JSONArray relatedProductsTemp = new JSONArray();
                    for(int index=0;index<relatedProducts.length();index++){
                        JSONObject jsonObj = relatedProducts.getJSONObject(index);
                        String productName = jsonObj.has("PRODUCT_NAME")?jsonObj.getString("PRODUCT_NAME"):jsonObj.has("PROMOTIONAL_PRODUCT_NAME")?jsonObj.getString("PROMOTIONAL_PRODUCT_NAME"):null;
                        if(!unWantedProductsName.contains(productName)){
                            relatedProductsTemp.put(jsonObj);
                        }
                    }
                    integratedProducts.put("RELATED_PRODUCTS", relatedProductsTemp);
                    }
                    // Handled even when RELATED_PRODUCTS is absent, and every group value must be
                    // an array. Group keys lose the text "& M365 ", so "Log & M365 Tools" becomes
                    // "Log Tools". If two keys become equal after this, only one group survives.
                    JSONObject allProducts = integratedProducts.optJSONObject("ALL_PRODUCTS");
                    if (!JSONUtil.isNullOrEmpty(allProducts)) {
                        JSONObject allProductsTemp = new JSONObject();
                        for(String key : allProducts.keySet()){
                            JSONArray jsonArray = allProducts.getJSONArray(key);
                            JSONArray jsonArrayTemp = new JSONArray();
                            for(int index=0;index<jsonArray.length();index++){
                                JSONObject jsonObj = jsonArray.getJSONObject(index);
                                String productName = jsonObj.has("PRODUCT_NAME")?jsonObj.getString("PRODUCT_NAME"):jsonObj.has("PROMOTIONAL_PRODUCT_NAME")?jsonObj.getString("PROMOTIONAL_PRODUCT_NAME"):null;
                                if(!unWantedProductsName.contains(productName)) {
                                  jsonArrayTemp.put(jsonObj);
                                }
                            }
                            allProductsTemp.put(key.replace("& M365 ",""),jsonArrayTemp);
                        }
                        integratedProducts.put("ALL_PRODUCTS", allProductsTemp);
                        }
           }
    }

}
