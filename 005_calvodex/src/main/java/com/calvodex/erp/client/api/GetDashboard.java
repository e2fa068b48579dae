/*
 * Serves the dashboard's asynchronous requests: the left-hand container layout, a single widget's
 * rendered content, the widgets a user has not yet placed, and the organization selector header.
 * Most entry points first resolve the organization list through OrgSettingsUtil and answer with a
 * "service-unavailable" model when it is empty. loadContainers and loadComponent also confirm that
 * the requesting user resolves in its domain before doing any work. loadComponent drives a
 * two-stage pipeline: a data provider class named by the container configuration builds a data
 * model, then an optional generator class turns it into either a JSP forward or chart JSON shaped
 * by getPlotOptions and hasData. The lookup helpers getComponentId and getContainerId translate
 * between container and component IDs through the ADSContainerVsComponent table.
 */
package com.calvodex.erp.client.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.ads.fw.layout.LayoutAction;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.taglib.LayoutTag;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDashboard extends LayoutAction{
	/**
	 * Shared by all handlers and named "ADSLogger", so its output goes to that logger's configured
	 * handlers rather than to one for this class.
	 */
	private Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Writes the container layout of tab 1 as JSON, with a "HEADER" entry that carries the
	 * organization picker. It writes an error model instead when the user or organizations can't
	 * be resolved.
	 */
	public ActionForward loadContainers(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			String userName = request.getParameter("userName");
			String isProductUser = request.getParameter("isProductUser");
			try
			{
				// The user is looked up in the application's own domain when isProductUser is
				// "true" (in any letter case), and otherwise in the NetBIOS name of the domain
				// given by the domainName parameter.
				String domainFlatName;
				if(("true").equalsIgnoreCase(isProductUser))
				{
					domainFlatName = CommonUtil.getApplicationDomainName();
				}
				else
				{
					domainFlatName = DomainUtil.getDomainDetails(request.getParameter("domainName")).getString("DOMAIN_NETBIOS_NAME");
				}
				// The returned ID is discarded; the call serves only as an existence check, and
				// any exception from it or from the domain lookup is reported as "user not found".
				AuthUtil.getUserId(userName, domainFlatName);
			}
			catch(Exception e)
			{
				JSONObject componentModel = new JSONObject();
				JSONObject data = new JSONObject();
				// The error text is sent as the resource key itself, not resolved through a
				// bundle, so the client must translate it.
				data.put("ERROR_MESSAGE", "ads.restapi.error.no_user_found");
				data.put("PRODUCT_NAME", CommonUtil.getProductName());
				componentModel.put("CONTAINER_NAME", "service-unavailable");
				componentModel.put("IS_CUSTOM", true);
				componentModel.put("DATA", data);
				response.getWriter().write(componentModel.toString());
				return null;
			}
			JSONObject params = new JSONObject(request.getParameter("params"));
			params.put("tabId", 1l);
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			LayoutBean layout = new LayoutBean();
			// Tab 1 is fixed here, regardless of the tabId written into params above.
			JSONObject adsLHSContainers = layout.getTabContainerDetails(1l, rb, false, request);
			// "DATA" is read as an array of arrays: each inner array holds the container objects
			// of one section.
			JSONArray lhsContainersData =  adsLHSContainers.getJSONArray("DATA");
			for(int i=0;i<lhsContainersData.length();i++)
			{
				try{
					JSONArray containers = lhsContainersData.getJSONArray(i);
					for(int j=0;j<containers.length();j++)
					{
						JSONObject containerData = containers.getJSONObject(j);
						// Every container is sent with no menus and marked non-customizable. A
						// malformed section is logged and skipped without stopping the others.
						containerData.put("MENUS", new JSONArray());
						containerData.put("IS_CUSTOMIZABLE", false);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			JSONArray orgDetails = convertToJSONArray(OrgSettingsUtil.getOrgDetails());
			JSONArray organizations = new JSONArray();
			for(int i=0; i<orgDetails.length(); i++)
			{
				JSONObject org = new JSONObject();
				// Each picker entry pairs the domain mapped to the org's OrgId (the value sent
				// back to the server) with the OrgName shown to the user.
				org.put("SERVER_VALUE", DomainUtil.getDominByOrgId(Long.valueOf(orgDetails.getJSONObject(i).getLong("OrgId"))));
				org.put("CLIENT_VALUE", orgDetails.getJSONObject(i).get("OrgName"));

				organizations.put(org);
			}

			JSONObject lhsHeader = new JSONObject();
			JSONObject lhsHeaderData = new JSONObject();
			if(organizations.length()>0)
			{
				lhsHeaderData.put("domainList", organizations);
				lhsHeaderData.put("label", rb.getString("erp.dashboard.select_org_caption"));
				// The picker starts on the domain of the default organization.
				lhsHeaderData.put("currentDomain", DomainUtil.getDominByOrgId(OrgSettingsUtil.getDefaultOrgId()));
				lhsHeader.put("data", lhsHeaderData);
				lhsHeader.put("component","domain-selection");
				adsLHSContainers.put("HEADER", lhsHeader);
			}
			else
			{
				JSONObject componentModel = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("ERROR_MESSAGE", "ads.error.organization.not.configured");
				data.put("PRODUCT_NAME", CommonUtil.getProductName());
				componentModel.put("CONTAINER_NAME", "service-unavailable");
				componentModel.put("IS_CUSTOM", true);
				componentModel.put("DATA", data);
				response.getWriter().write(componentModel.toString());
				return null;
			}
			response.getWriter().write(adsLHSContainers.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after a normal write and after any exception caught below.
		return mapping.findForward(null);
	}
	/**
	 * Renders one widget for the container ID in params. It either forwards to a view named after
	 * the component, or writes chart or HTML JSON directly, or forwards to "unavailable" when
	 * there is nothing to show.
	 */
	public ActionForward loadComponent(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// The fallback forward, used when the container has no component or the provider
			// reports no data.
			String forward = "unavailable";
			JSONObject params = new JSONObject(request.getParameter("params"));
			String userName = request.getParameter("userName");
			String isProductUser = request.getParameter("isProductUser");
			// A "locale" entry in params takes priority over the request's own locale for all
			// messages in this response.
			ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.getString("locale"))) : I18N.getInstance().getBundle(request);
			try
			{
				String domainFlatName;
				if(("true").equalsIgnoreCase(isProductUser))
				{
					domainFlatName = CommonUtil.getApplicationDomainName();
				}
				else
				{
					domainFlatName = DomainUtil.getDomainDetails(request.getParameter("domainName")).getString("DOMAIN_NETBIOS_NAME");
				}
				AuthUtil.getUserId(userName, domainFlatName);
			}
			catch(Exception e)
			{
				JSONObject componentModel = new JSONObject();
				JSONObject data = new JSONObject();
				// Unlike loadContainers, this error model carries the already translated text,
				// under COMPONENT_ERROR_MESSAGE and NAME.
				data.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.restapi.error.no_user_found"));
				data.put("PRODUCT_NAME", CommonUtil.getProductName());
				componentModel.put("NAME", "service-unavailable");
				componentModel.put("IS_CUSTOM", true);
				componentModel.put("DATA", data);
				response.getWriter().write(componentModel.toString());
				return null;
			}
			JSONArray orgDetails = convertToJSONArray(OrgSettingsUtil.getOrgDetails());
			if(orgDetails.length()==0)
			{
				JSONObject componentModel = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.error.organization.not.configured"));
				data.put("PRODUCT_NAME", CommonUtil.getProductName());
				componentModel.put("NAME", "service-unavailable");
				componentModel.put("IS_CUSTOM", true);
				componentModel.put("DATA", data);
				response.getWriter().write(componentModel.toString());
				return null;
			}
			// containerId is read as a string and parsed, so a non-numeric value throws and falls
			// to the outer catch, which writes nothing.
			Long conId = Long.parseLong(params.getString("containerId"));
			Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1l;
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			// The tag (default ID 1) gets the request params and is placed on the request before
			// the LayoutBean is built from that same request.
			layoutTag.setParams(params);
			request.setAttribute("layoutTag", layoutTag);
			JSONObject containerComponent = new LayoutBean(request).getContainerComponent(conId);
			if(containerComponent.length()==0)
			{
				out.log(Level.INFO,"Error in  getting containerComponent");
				return mapping.findForward(forward);
			}

			// The provider class name comes from the container configuration. It is loaded by name
			// and built through its no-argument constructor, so the class must have one and must
			// implement ComponentDataProvider.
			String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS");
			
			if(containerComponent.has("COMPONENT_ID"))
			params.put("componentId",containerComponent.getLong("COMPONENT_ID"));
			Class classToInvoke = Class.forName(dataProvider);

			ComponentDataProvider componentDataProvider = (ComponentDataProvider)(classToInvoke.newInstance());

			JSONObject dataModel = componentDataProvider.getDataModel(request,params);

			// isDataAvailable is asked only after getDataModel has run, so the provider must set
			// it during that call.
			if(!componentDataProvider.isDataAvailable())
			{
				return mapping.findForward(forward);
			}

			// Without a GENERATOR_CLASS nothing is written, and the method ends at the final
			// forward.
			if(containerComponent.has("GENERATOR_CLASS"))
			{
				try 
				{
					String generator = containerComponent.getString("GENERATOR_CLASS");
					classToInvoke = Class.forName(generator);
					ComponentGenerator componentGenerator = (ComponentGenerator)(classToInvoke.newInstance());

					JSONObject componentModel = componentGenerator.generate(dataModel,new ADSResourceBundle[]{rb});	

					// A GRAPH_COMPONENT_TYPE other than "JSON" means server-side rendering: both
					// models go on the request, and the forward is named after the component, or
					// stays "unavailable" when the container has no NAME.
					if(componentModel.has("GRAPH_COMPONENT_TYPE") && !componentModel.getString("GRAPH_COMPONENT_TYPE").equalsIgnoreCase("JSON")) //No I18N
					{
						if(containerComponent.has("NAME"))
						{
							request.setAttribute("COMPONENT_MODEL", componentModel);
							request.setAttribute("DATA_MODEL", dataModel);
							forward = containerComponent.getString("NAME");
						}
						return mapping.findForward(forward);
					}
					else if(componentModel.has("HAS_MULTIPLE_GRAPH_DATA") && componentModel.getBoolean("HAS_MULTIPLE_GRAPH_DATA"))
					{
						
						// Two side-by-side pie charts, one built from "dataNo" and one from
						// "dataVol". Both receive the same chart and plotOptions objects, so
						// changing one changes the other.
						JSONObject noGraph = new JSONObject();
						JSONObject volGraph = new JSONObject();
						noGraph.put("HTMLData",dataModel.getString("reportData_Sent"));
						volGraph.put("HTMLData",dataModel.getString("reportData_Rcvd"));
						JSONObject chart = new JSONObject();
						chart.put("type", "pie");//no i18n
						chart.put("backgroundColor", "#ffffff");//no i18n
						noGraph.put("chart", chart);
						volGraph.put("chart", chart);
						
						JSONObject plotOptions = getPlotOptions(componentModel,"pie");//no i18n
						noGraph.put("plotOptions", plotOptions);
						volGraph.put("plotOptions", plotOptions);
						
						JSONArray seriesNo = componentModel.getJSONObject("dataNo").getJSONArray("columns"); 
						JSONArray seriesVol = componentModel.getJSONObject("dataVol").getJSONArray("columns"); 
					
						Boolean hasGraphData = true;
						// hasData also strips "colors" from the first series. For example, if "No"
						// has data and "Vol" is empty, both graphs are filled; if only "Vol" has
						// data, the first graph keeps just its HTML, chart and options; if both
						// are empty, the no-data HTML is sent.
						if(hasData(seriesNo))
						{
							noGraph.put("series", seriesNo);
							noGraph.put("xAxis", componentModel.getJSONObject("xAxis"));//no i18n
							noGraph.put("yAxis", componentModel.getJSONObject("yAxisNo"));//no i18n
							noGraph.put("credits", componentModel.getJSONObject("credits"));//no i18n
							noGraph.put("legend", componentModel.getJSONObject("legend"));//no i18n
							noGraph.put("title", componentModel.getString("titleNo"));//no i18n
							noGraph.put("COMPONENT_STYLE", new JSONObject().put("width","50%").put("float","left"));//no i18n
						}
						else
						{
							hasGraphData = false;
						}
						// Because hasGraphData is still true when the first series had data, the
						// second graph is filled in that case even if its own series is empty.
						if(hasData(seriesVol) || hasGraphData)
						{
							volGraph.put("series", seriesVol);
							volGraph.put("xAxis", componentModel.getJSONObject("xAxis"));//no i18n
							volGraph.put("yAxis", componentModel.getJSONObject("yAxisVol"));//no i18n
							volGraph.put("credits", componentModel.getJSONObject("credits"));//no i18n
							volGraph.put("legend", componentModel.getJSONObject("legend"));//no i18n
							volGraph.put("title", componentModel.getString("titleVol"));//no i18n
							volGraph.put("COMPONENT_STYLE", new JSONObject().put("width","50%").put("float","left"));//no i18n
							hasGraphData = true;
						}
						JSONObject responseobj =  new JSONObject();
						if(hasGraphData)
						{
							JSONArray graphs = new JSONArray();
							responseobj.put("responseType", "JSON"); //No I18N
							responseobj.put("NAME", "chart-component");	 //No I18N
							graphs.put(noGraph);
							graphs.put(volGraph);
							responseobj.put("DATA", graphs);
						}
						else
						{
							responseobj.put("NAME", "html-component"); //No I18N
							responseobj.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("erp.report.common.graph_no_data_available")+"</span></p></div>"); //No I18N
						}
						response.getWriter().write(responseobj.toString());
					}
					else 
					{
						JSONObject responseobj =  new JSONObject();
						// The single-chart path expects the generator model to hold "data.columns"
						// and "chart.type". A missing key throws and is only logged, leaving the
						// response empty.
						JSONObject data = (JSONObject)componentModel.get("data");  //No I18N
						JSONArray series = (JSONArray)data.get("columns");   //No I18N
						
						JSONObject chart = (JSONObject)componentModel.get("chart"); //NO I18N
						chart.put("backgroundColor", "#ffffff");
						// chartType is captured before a "bar" chart is rewritten as a
						// 330-pixel-high "column" chart, so getPlotOptions below still receives
						// "bar".
						String chartType = (String)chart.get("type");  //NO I18N
						if(chartType.equals("bar")){ //NO I18N
							chart.put("type", "column");  //NO I18N
							chart.put("height", 330);  //NO I18N
						}
						if(!hasData(series))
						{
							responseobj.put("NAME", "html-component"); //No I18N
							responseobj.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("erp.report.common.graph_no_data_available")+"</span></p></div>"); //No I18N
						}
						else
						{
							componentModel.put("series", series);//no i18n
							componentModel.put("plotOptions", getPlotOptions(componentModel,chartType));//no i18n
							componentModel.put("chart", chart);
							// "data" is removed once its columns have moved to "series", so the
							// client gets the series only once.
							componentModel.remove("data");//no i18n
							responseobj.put("DATA", componentModel);
							responseobj.put("responseType", "JSON");  //No I18N
							responseobj.put("NAME", "chart-component"); //No I18N
						}
						response.getWriter().write(responseobj.toString());
					}
				} 
				catch (Exception e) 
				{
					// Failures inside the generator stage are logged without the exception, and
					// the response may already be partly written.
					out.log(Level.INFO,"Error in Generating the Component");  //No I18N
				}
			}
		}
		catch (Exception e) 
		{
			out.log(Level.INFO,"Error While generating the Component");  //No I18N
		}
		return mapping.findForward("null");
	}
	/**
	 * Returns the model's own plotOptions object when one exists, so the pie entry below is added
	 * to the model in place. Otherwise it builds series options: stacking "normal" when
	 * isStackGraph is "true", or else a pointer cursor plus size "100%". In both cases a 30-pixel
	 * pointWidth is added when pointWidth is "true".
	 */
	private JSONObject getPlotOptions(JSONObject componentModel, String chartType) throws JSONException 
	{
		JSONObject plotOptions = new JSONObject();
		JSONObject plotSeries = new JSONObject();  //NO I18N
		if(componentModel.has("plotOptions"))  //No I18N
		{
			plotOptions = (JSONObject)componentModel.get("plotOptions");
		}
		else
		{
			if(componentModel.has("isStackGraph") && componentModel.getString("isStackGraph").equalsIgnoreCase("true")) //No I18N
			{
				plotSeries.put("stacking","normal"); //No I18N
				if(componentModel.has("pointWidth") && componentModel.getString("pointWidth").equalsIgnoreCase("true")) //No I18N
				{
					plotSeries.put("pointWidth", 30);
				}
				plotOptions.put("series", plotSeries); //No I18N
			}
			else
			{
				plotSeries.put("cursor","pointer"); //No I18N
				if(componentModel.has("pointWidth") && componentModel.getString("pointWidth").equalsIgnoreCase("true")) //No I18N
				{
					plotSeries.put("pointWidth", 30);
				}
				plotOptions.put("series", plotSeries); //No I18N
				plotOptions.put("size", "100%"); //No I18N
			}
		}
		// Pie charts always get enabled data labels and a 50% size, which overwrites any "pie"
		// entry already present.
		if(chartType.equals("pie"))  //No I18N
		{
			JSONObject dataLabels = new JSONObject();
			JSONObject pie = new JSONObject();
			dataLabels.put("enabled", true);  //No I18N
			pie.put("dataLabels", dataLabels); //No I18N
			pie.put("size", "50%");
			plotOptions.put("pie", pie); //No I18N
		}
		return plotOptions;
	}
	/**
	 * Returns false for a null or empty array, and also when the first series' "data" array has
	 * null or nothing at index 0. Only the first series is examined; the others are ignored.
	 */
	private Boolean hasData(JSONArray series) throws JSONException
	{
		Boolean hasData = true;
		if(series != null && series.length()>0)
		{
			JSONObject seriesObj = (JSONObject)series.get(0);
			JSONArray seriesData = (JSONArray)seriesObj.get("data"); //No I18N
			// The "colors" entry is removed from the first series as a side effect, even when the
			// result is true.
			seriesObj.remove("colors"); //No I18N
			if(seriesData.isNull(0)) hasData = false;
		}
		else
		{
			hasData = false;
		}
		return hasData;
	}

	/**
	 * Each map becomes one JSONObject with the same keys. Any exception stops the loop and returns
	 * the objects built so far, and a null list yields an empty array.
	 */
	private JSONArray convertToJSONArray(List<Map<String,Object>> list)
	{
		JSONArray result = new JSONArray();
		try
		{
			for (Map<String, Object> map : list) 
			{
	            JSONObject obj = new JSONObject();
	            for (Map.Entry<String, Object> entry : map.entrySet())
	            {
	                String key = entry.getKey();
	                Object value = entry.getValue();
	                obj.put(key,value);
	            }
	            result.put(obj);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"",e);					
		}
		
		return result;
	}
	
	/**
	 * Writes, keyed by component ID, the widgets of the given MODULE_PLACEHOLDER that are not in
	 * USED_WIDGETS and do sit in a container of the user's default layout tab.
	 */
	public ActionForward getUnusedWidgetDetails(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
	{
		try{
			JSONArray orgDetails = convertToJSONArray(OrgSettingsUtil.getOrgDetails());
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			
			if(orgDetails.length() == 0)
			{
				String data=rb.getString("ads.error.organization.not.configured");
				response.getWriter().write(data);
				return null;
			}
			JSONArray containersList = new JSONArray();
			//Get all the used widgets from the request
			JSONObject params = new JSONObject(request.getParameter("params"));
			// USED_WIDGETS holds container IDs, which are mapped to component IDs for the NOT_IN
			// filter. A failed mapping contributes 0.
			JSONArray usedWidgets = new JSONArray(params.getString("USED_WIDGETS"));
			Long[] usedWidgetsList = new Long[usedWidgets.length()];
			for(int i=0;i<usedWidgets.length();i++)
			{
				usedWidgetsList[i] = getComponentId(usedWidgets.getLong(i));
			}
			LayoutBean layout = new LayoutBean();
			JSONObject layoutDataModel = layout.getLayout(params.getLong("userId"), null);	
			Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
			Long tabId = TabsHandler.getDefaultTabId(layoutId);
			Long productId = CommonUtil.getProductId();
			JSONObject unUsedWidgets = new JSONObject();
			
			Criteria criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSTabVsContainer", criteria);
			// Collects the component of each container on the default tab, taking the first
			// ADSContainerVsComponent row per container.
			Iterator it = dataObject.getRows("ADSTabVsContainer", criteria);
			
			while(it.hasNext()){
				Row s = (Row) it.next();
				long conId = (Long)s.get("CONTAINER_ID");
				Criteria cri = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
				DataObject dataObj=CommonUtil.getPersistence().get("ADSContainerVsComponent", cri);
				
				Row row = dataObj.getFirstRow("ADSContainerVsComponent");
				long comId = (Long)row.get("COMPONENT_ID");
				containersList.put(comId);
			}
			
			Criteria c = new Criteria(Column.getColumn("ADSModuleVsComponent", "MODULE_PLACEHOLDER"), params.getLong("MODULE_PLACEHOLDER"), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), usedWidgetsList, QueryConstants.NOT_IN));
			DataObject dO = CommonUtil.getPersistence().get("ADSModuleVsComponent", c);
			
			Iterator i = dO.getRows("ADSModuleVsComponent", c);
			
			while(i.hasNext()){
				try {
					Row r = (Row) i.next();
					
					JSONObject widgetDetails = new JSONObject();
					JSONObject componentDetails = new JSONObject();	
					// The display name starts as the translation of the module's key. When the
					// widget qualifies, it is replaced by the translated container name below.
					componentDetails.put("COMPONENT_DISPLAY_NAME",rb.getString((String.valueOf(r.get("COMPONENT_DISPLAY_NAME")))));
					Long cmpId = (Long) r.get("COMPONENT_ID");
					componentDetails.put("COMPONENT_ID",cmpId);
					componentDetails.put("PRODUCT_ID",productId);
					
					Boolean isAvailable = false;
					for(int j=0;j<containersList.length();j++)
					{
						if(cmpId.equals(containersList.getLong(j)))
						{
							isAvailable = true;
							break;
						}
					}
					// The container ID comes from the widget's first ADSContainerVsComponent row,
					// and its row from ADSLayoutContainers is copied field by field.
					if(isAvailable)							// Only components placed in the default tab's containers
					{
						long containerId = getContainerId(cmpId);
						Criteria cri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
						DataObject dataObj=CommonUtil.getPersistence().get("ADSLayoutContainers", cri);
						Row row = dataObj.getFirstRow("ADSLayoutContainers");
						
						JSONObject containerDetails = new JSONObject(); 
						List<String> columns = row.getColumns();
						for(String col : columns){
							if(!col.equals("CONTAINER_NAME"))
							{
								containerDetails.put(col, row.get(col));
							}
							else
							{
								containerDetails.put(col, rb.getString((String)row.get(col)));
								componentDetails.put("COMPONENT_DISPLAY_NAME",rb.getString((String)row.get(col)));
							}
						}
						containerDetails.put("PRODUCT_ID",productId);
						// Every widget is tagged with product type 2, the same value
						// getHeaderDetails sends.
						containerDetails.put("PRODUCT_TYPE",2L);
						JSONObject conOptions = layout.getContainerOptions(containerId);
					
						widgetDetails.put("COMPONENTDETAILS", componentDetails);
						widgetDetails.put("CONTAINERDETAILS", containerDetails);
						widgetDetails.put("CONTAINEROPTIONS", conOptions);
						unUsedWidgets.put(String.valueOf(cmpId), widgetDetails);
					}
				}catch (Exception exp) {
					// A widget whose details fail is skipped, and the rest are still returned.
					out.log(Level.INFO,"");					
				}
			}
			CommonUtil.setResponseText(response, unUsedWidgets.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Finds the container holding a component through the first ADSContainerVsComponent row that
	 * matches. Returns 0 when the lookup throws.
	 */
	public long getContainerId(long componentId)
	{
		long containerId = 0l;
		try{
		
		Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		
		DataObject dataObj=CommonUtil.getPersistence().get("ADSContainerVsComponent", c);
		Row r = dataObj.getFirstRow("ADSContainerVsComponent");
		containerId = (Long) r.get("CONTAINER_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return containerId;
	}
	
	/**
	 * The reverse of getContainerId: returns the component in the first row for the container, or
	 * 0 when the lookup throws.
	 */
	public long getComponentId(long containerId)
	{
		long componentId = 0l;
		try{
		
		Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
		
		DataObject dataObj=CommonUtil.getPersistence().get("ADSContainerVsComponent", c);
		Row r = dataObj.getFirstRow("ADSContainerVsComponent");
		componentId = (Long) r.get("COMPONENT_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return componentId;
	}
	
	/**
	 * Writes only the organization picker that loadContainers embeds as "HEADER", with a different
	 * label key and product type 2, or the same untranslated error model when no organizations
	 * exist.
	 */
	public ActionForward getHeaderDetails(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
		JSONArray orgDetails = convertToJSONArray(OrgSettingsUtil.getOrgDetails());
		JSONArray organizations = new JSONArray();
		JSONObject lhsHeader = new JSONObject();
		JSONObject lhsHeaderData = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		for(int i=0; i<orgDetails.length(); i++)
		{
			JSONObject org = new JSONObject();
			org.put("SERVER_VALUE", DomainUtil.getDominByOrgId(Long.valueOf(orgDetails.getJSONObject(i).getLong("OrgId"))));
			org.put("CLIENT_VALUE", orgDetails.getJSONObject(i).get("OrgName"));

			organizations.put(org);
		}
		if(organizations.length()>0)
		{
			lhsHeaderData.put("domainList", organizations);
			lhsHeaderData.put("PRODUCT_TYPE",2l);					
			lhsHeaderData.put("label", rb.getString("erp.report.common.text_organization"));
			lhsHeaderData.put("currentDomain",DomainUtil.getDominByOrgId(OrgSettingsUtil.getDefaultOrgId()));
			lhsHeader.put("data", lhsHeaderData);
			lhsHeader.put("component","domain-selection");
			response.getWriter().write(lhsHeader.toString());
		}
		else
		{
			JSONObject componentModel = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("ERROR_MESSAGE", "ads.error.organization.not.configured");
			data.put("PRODUCT_NAME", CommonUtil.getProductName());
			componentModel.put("CONTAINER_NAME", "service-unavailable");
			componentModel.put("IS_CUSTOM", true);
			componentModel.put("DATA", data);
			response.getWriter().write(componentModel.toString());
		}				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
