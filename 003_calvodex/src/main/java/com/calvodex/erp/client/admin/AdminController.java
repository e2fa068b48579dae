/*
 * Builds the tile menu of the admin page. Four headings each own parallel arrays of ids, localized
 * names, URLs, images, headings and descriptions. These are zipped into one Properties object per
 * tile and grouped by heading in a Hashtable set on the request, along with the selected tile id.
 * The Tiles controller entry point reuses the Struts execute. The returned forward always targets
 * the first tile's URL.
 */
package com.calvodex.erp.client.admin;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AdminController extends Action implements Controller
{
	/**
	 * Tiles calls this while rendering. It passes null mapping and form, which execute never
	 * reads, and ignores the returned forward because only the request attributes matter here.
	 */
	@Override
	public void execute(ComponentContext context, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) {
		
		try
		{
			this.execute(null,null,request,response);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	@Override
	public void perform(ComponentContext context, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) {
	
	}
	
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ActionForward forward = null;
		String path = null;
		// The bundle is fetched outside the try, so a failure here propagates from execute. A
		// missing key in the getString calls below is caught instead.
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		try {
			// Position in this array is the outer index into the tiles, tileNames, tileUrls,
			// tileImgs, tileHeadings and tileDescs tables below. Those tables list the O365 arrays
			// second, matching this order rather than the order in which the arrays are declared.
			String[] headings = new String[] { "Configuration","O365", "Common Settings",  "Utilities"};
			// Each tile group must have the same length across its id, name, URL, image, heading
			// and description arrays. The inner loop runs to tiles[i].length, so a shorter
			// companion array throws ArrayIndexOutOfBoundsException. That exception is caught, and
			// no tilesTable is set on the request.
			String[] configurationTiles = new String[] { "TaskScheduling","LogPath","OrganizationSettings", "ReportScheduling" };
			
			String[] comSettingsTiles = new String[] { "ReportSettings",  "ServerSettings",
					"MailServerSettings"};
			String[] utilitiesTiles = new String[] {"UserSettings",
					"License" };
			String[] o365Tiles = new String[]{"AccountSettings", "O365ReportScheduling","JumpToSettings"};
			
			
			String[] configurationTileNames = new String[] { resourceBundle.getString("erp.admin.common.tileName_task_scheduling"), resourceBundle.getString("erp.admin.common.tileName_log_path"), resourceBundle.getString("erp.admin.common.tileName_organization_settings"), resourceBundle.getString("erp.admin.common.tileName_report_scheduling") };
			String[] comSettingsTileNames = new String[] { resourceBundle.getString("erp.admin.common.tileName_report_settings"), resourceBundle.getString("erp.admin.common.tileName_product"),resourceBundle.getString("erp.admin.common.tileName_mail_server")};
			String[] utilitiesTilesNames = new String[] { resourceBundle.getString("erp.admin.common.tileName_user_management"), resourceBundle.getString("erp.admin.common.tileName_license_management") };
			String[] o365TilesNames = new String[]{resourceBundle.getString("erp.admin.common.tilename_account_settings"), resourceBundle.getString("erp.admin.common.tileName_report_scheduling"), resourceBundle.getString("erp.admin.common.tileName_o365_manager_integration")};
			
			// The selectedTile value inside each URL equals the matching tile id, so following a
			// link marks that tile as selected.
			String[] configurationTileUrls = new String[] { "Scheduler.do?selectedTab=admin&selectedTile=TaskScheduling&methodToCall=getSchedulesList", "LogPath.do?selectedTab=admin&selectedTile=LogPath&methodToCall=updateLogPath", "OrgSettings.do?selectedTab=admin&selectedTile=OrganizationSettings&methodToCall=viewOrgs","ReportScheduler.do?selectedTab=admin&selectedTile=ReportScheduling&methodToCall=getSchedulesList&reportCatType=Reports" };
			String[] comSettingsTileUrls = new String[] {"personalisePage.do?methodToCall=showPersonalisePage&selectedTab=admin&selectedTile=ReportSettings", "personalisePage.do?methodToCall=showPersonalisePage&selectedTab=admin&selectedTile=ServerSettings","MailServer.do?selectedTab=admin&selectedTile=MailServerSettings"};
			String[] utilitiesTilesUrls = new String[] {"UserSettings.do?selectedTab=admin&selectedTile=UserSettings&methodToCall=viewUsers", "License.do?selectedTab=admin&selectedTile=License&methodToCall=fetchData" };
			String[] o365TilesUrls = new String[]{"O365Setting.do?selectedTab=admin&selectedTile=AccountSettings&methodToCall=getConfiguredList", "ReportScheduler.do?selectedTab=admin&selectedTile=O365ReportScheduling&methodToCall=getSchedulesList&reportCatType=O365", "JumpToSettings.do?selectedTab=admin&selectedTile=JumpToSettings"};
			
			String[] configurationTileImg = new String[] { "schedule_rep.gif", "log_path.gif", "org_sett.gif", "schedule_rep.gif" };
			String[] comSettingsTileImg = new String[] {"report_settings.gif", "server_settings.gif","mail_server_settings.gif"};
			String[] utilitiesTilesImg = new String[] {"user_settings.gif","license_manage.gif"};
			String[] o365TilesImg = new String[]{"o365-icon.gif", "o365-scheduling.png", "o365-icon.gif"};
			
			String[] configurationTileHeading = new String[] { resourceBundle.getString("erp.admin.taskScheduling.heading_schedule_task"), resourceBundle.getString("erp.admin.logPath.heading_log_path"), resourceBundle.getString("erp.admin.orgSettings.heading_organization_settings"), resourceBundle.getString("erp.admin.reportScheduling.heading_schedule_report") };
			String[] comSettingsTileHeading = new String[] {  resourceBundle.getString("erp.admin.connection.heading_Report_settings"),resourceBundle.getString("erp.admin.product.heading_product_settings"),resourceBundle.getString("erp.admin.mailServer.heading_mail_server_settings")};
			String[] utilitiesTilesHeading = new String[] {resourceBundle.getString("erp.admin.userMgmt.heading_user_management"),resourceBundle.getString("erp.admin.licenseMgmt.heading_license_management") };
			String[] o365TilesHeading = new String[]{resourceBundle.getString("erp.admin.officesetting.heading_office_settings"), resourceBundle.getString("erp.admin.reportscheduling.heading_o365_schedule_report"), resourceBundle.getString("erp.admin.o365_manager_integration.heading_integrate_omp")};
			
			
			String[] configurationTileDesc = new String[] { resourceBundle.getString("erp.admin.taskScheduling.heading_desc_schedule_data_gatherings"), resourceBundle.getString("erp.admin.logPath.heading_desc_default_message_tracking_log_path_OWA_log_path_can_be_changed_here"), resourceBundle.getString("erp.admin.orgSettings.heading_desc_exchange_organization_settings"), resourceBundle.getString("erp.admin.reportScheduling.heading_desc_schedule_reports")  };
			String[] comSettingsTileDesc = new String[] {resourceBundle.getString("erp.admin.connection.heading_desc_configure_exchange_reporter_plus_report_settings"),resourceBundle.getString("erp.admin.server.heading_desc_configure_exchange_reporter_plus_server_settings"),resourceBundle.getString("erp.admin.mailServer.heading_desc_configure_exchange_reporter_plus_mail_server_settings")};
			String[] utilitiesTilesDesc = new String[] { resourceBundle.getString("erp.admin.userMgmt.heading_desc_decide_who_can_access_exchange_reporter_plus"), resourceBundle.getString("erp.admin.licenseMgmt.heading_desc_select_mailbox_need_to_monitored") };
			String[] o365TilesDesc = new String[]{resourceBundle.getString("erp.admin.officesetting.heading_desc_office_settings"), resourceBundle.getString("erp.admin.reportscheduling.heading_desc_o365_schedule_reports"), resourceBundle.getString("erp.admin.o365_manager_integration.desc_integrate_omp")};
			
			// Row i of each table belongs to headings[i]; column j is the same tile across all six
			// tables.
			String[][] tiles = new String[][] { configurationTiles, o365Tiles, comSettingsTiles, utilitiesTiles };
			String[][] tileNames = new String[][] { configurationTileNames,o365TilesNames, comSettingsTileNames, utilitiesTilesNames };
			String[][] tileUrls = new String[][] { configurationTileUrls, o365TilesUrls, comSettingsTileUrls, utilitiesTilesUrls };
			String[][] tileImgs = new String[][] { configurationTileImg, o365TilesImg,  comSettingsTileImg, utilitiesTilesImg };
			String[][] tileHeadings = new String[][] { configurationTileHeading,o365TilesHeading,  comSettingsTileHeading, utilitiesTilesHeading };
			String[][] tileDescs = new String[][] { configurationTileDesc, o365TilesDesc, comSettingsTileDesc, utilitiesTilesDesc };

			String selectedTile = request.getParameter("selectedTile");

			// With no selectedTile parameter, the first Configuration tile is treated as selected.
			if (selectedTile == null)
				selectedTile = new String("TaskScheduling");

			// Hashtable does not keep insertion order, so a view that iterates it cannot rely on
			// the heading order given above.
			Hashtable<String,List<Properties>> tilesTable = new Hashtable<String, List<Properties>>();
			for (int i = 0; i < headings.length; i++) {
				List<Properties> tileList = new ArrayList<Properties>();				
				for (int j = 0; j < tiles[i].length; j++) {
					
					// Only the very first tile sets the path, giving
					// "/Scheduler.do?selectedTab=admin&selectedTile=TaskScheduling&methodToCall=getSchedulesList".
					// The path is the same whatever selectedTile is.
					if(path == null )
						path = new String("/"+tileUrls[i][j]);
					
					// Each tile becomes a Properties object with the keys displayName, id, url,
					// img, heading and desc.
					Properties p = new Properties();
					p.setProperty("displayName", tileNames[i][j]);
					p.setProperty("id", tiles[i][j]);
					p.setProperty("url", tileUrls[i][j]);
					p.setProperty("img", tileImgs[i][j]);
					p.setProperty("heading", tileHeadings[i][j]);
					p.setProperty("desc", tileDescs[i][j]);
					
					tileList.add(p);
				}
				
				tilesTable.put(headings[i], tileList);
			}
			
			request.setAttribute("selectedTile", selectedTile);
			request.setAttribute("tilesTable", tilesTable);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// redirect=false makes this a server-side forward, so the request attributes set above
		// stay visible to the target.
		forward = new ActionForward("url",path,false);
		
		return forward;
	}
}
