package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ESQueryAPI;
import com.calvodex.erp.server.reports.ReportParams;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectUtil {
	
	// Counts the objects of the requested type for the org, filtered by the JSON search pattern.
	public static long getObjectCount(Long orgId, String objectType, String searchPattern, JSONObject params) throws Exception {
		long count = 0L;
		SelectQuery sq=null;
		UnionQuery q1 = null;
		SelectQuery sq2 = null;
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection connection = relAPI.getConnection();
		PreparedStatement preparedStatement = null;
		ArrayList<Column> columnlist = new ArrayList<Column>();
		JSONObject searchpatterJsonObject =new JSONObject();
		if (searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
			try {
				searchpatterJsonObject = new JSONObject(searchPattern);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if(objectType.equalsIgnoreCase("Group")){
			sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			Criteria c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), 0);
			c = c.and((new Criteria(Column.getColumn("DistributionGroups", "LEGACY_EXCHANGE_DN"), (Object)null, 1)));
			c = c.and((new Criteria(Column.getColumn("DistributionGroups", "GROUP_TYPE"), "erp.report.distributionLists.distList.type_dynamicdistribution", 1)));
			Join join1 = new Join("DistributionGroups", "Domains", c, 2);
			sq.addJoin(join1);
			Criteria crit = new Criteria(Column.getColumn("DistributionGroups", "DELETED"), false, 0);
			crit = crit.and((new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0)));
			crit = crit.and((new Criteria(Column.getColumn("Domains", "DELETED"), false, 0)));
			if(searchpatterJsonObject.has("DISPLAY_NAME") && !(searchpatterJsonObject.optString("DISPLAY_NAME",null)).equalsIgnoreCase("")) {					
				crit=crit.and(new Criteria(Column.getColumn("DistributionGroups", "DISPLAY_NAME"),searchpatterJsonObject.optString("DISPLAY_NAME",null),12,false));	
			}
			sq.setCriteria(crit);
		}
		else if (objectType.equalsIgnoreCase("migMapList")) {
			sq = new SelectQueryImpl(Table.getTable("MigrationObjects"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());	
			Join join = new Join(Table.getTable("MigrationObjects"), Table.getTable("Mailbox"), new String[] { "SOURCE_OBJECT_ID" }, new String[] { "MAILBOX_ID" }, 2);		
			sq.addJoin(join); 	
			JSONArray selectedId =  new JSONArray((String)params.get("bulkSelectedIds"));
			int[] selectedIds= new int[selectedId.length()];
			for(int i=0;i<selectedId.length();i++) {	
				selectedIds[i]=selectedId.optInt(i);			
				} 	
				Criteria c = new Criteria(Column.getColumn("Mailbox", "MANAGED"),true,0);				   
				c = c.and(new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), params.get("generationID"), 0));
			c = c.and(new Criteria(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"), selectedIds, 8));		
			if(searchPattern!=null && searchPattern!="" && searchpatterJsonObject.has("MAILBOX_EMAIL")){					
				c=c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"),"*"+searchpatterJsonObject.getString("MAILBOX_EMAIL")+"*",2));
			}
				sq.setCriteria(c);   
		}
		else if (objectType.equalsIgnoreCase("AttributesList")) {
			sq = new SelectQueryImpl(Table.getTable("MigrationTypeVsAttributes"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());		
			Criteria crit = new Criteria(Column.getColumn("MigrationTypeVsAttributes", "MIGRATION_TYPE_ID"), params.get("migTypeID"), 0);
			if(searchPattern!=null && searchPattern!="" && searchpatterJsonObject.has("COMMON_NAME") && !(searchpatterJsonObject.optString("COMMON_NAME",null)).equalsIgnoreCase("")){
				crit = crit.and((new Criteria(Column.getColumn("MigrationTypeVsAttributes", "SOURCE_ATTRIBUTE"), searchpatterJsonObject.optString("COMMON_NAME",null), 12, false)));
			}		
				sq.setCriteria(crit);  	
		}
		else if(objectType.equalsIgnoreCase("Mailbox")){	
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID").distinct().count());
			
			Criteria c =  new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("MailboxFolders", "MAILBOX_ID"), 0);
			Join join1 = new Join("Mailbox", "MailboxFolders", c, 2);
			sq.addJoin(join1);
			
			Criteria c1 =  new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), 0);
			Join join2 = new Join("Mailbox", "Domains", c1 , 2);
			sq.addJoin(join2);
			
			Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
			crit = crit.and((new Criteria(Column.getColumn("Domains", "DELETED"), false, 0)));
			if(searchPattern!=null && searchPattern!="") {
			Criteria c2 = null;
			if((searchpatterJsonObject.has("MAILBOX_DISPLAY_NAME") && !(searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null)).equalsIgnoreCase(""))){
				c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null), 12, false);
			}
			if(searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase("")){
				c2 = (c2 != null) ? c2.and((new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), 12, false))): new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), 12, false);
			} 
			crit = crit.and(c2);
			}			
			sq.setCriteria(crit); 			
		}
		else if (objectType.equalsIgnoreCase("DefaultRegex")) {
			sq = new SelectQueryImpl(Table.getTable("ERPDefaultRegex"));
			sq.addSelectColumn(Column.getColumn("ERPDefaultRegex", "REGEX_NAME").distinct().count());
			if (searchpatterJsonObject.has("REGEX_NAME") && (!searchpatterJsonObject.getString("REGEX_NAME").equalsIgnoreCase(""))) {
				Criteria crit = new Criteria(Column.getColumn("ERPDefaultRegex", "REGEX_NAME"),searchpatterJsonObject.getString("REGEX_NAME"),12,false);
				sq.setCriteria(crit);
			}
		}
		else if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")) {
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));	 	
			sq.addSelectColumn(Column.getColumn(null, "*").count());	
			Criteria crit = getDefaultCriteria(orgId, true);
			if(searchPattern!=null && searchPattern!="") {
			Criteria c2 = null;
			if((searchpatterJsonObject.has("MAILBOX_DISPLAY_NAME") && !(searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null)).equalsIgnoreCase(""))){
				c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null), 12, false);
			}
			if(searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase("")){
				c2 = (c2 != null) ? c2.and((new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), 12, false))): new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), 12, false);
			} 
			crit = crit.and(c2);
			}			
			sq.setCriteria(crit); 
		}		
		else if (objectType.equalsIgnoreCase("MailboxList") || objectType.equalsIgnoreCase("MonitoringMailbox")) {  
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));		
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL").count());
			Criteria crit = getDefaultCriteria(orgId, true);		
			if(CommonUtil.allowDeletedMailbox() && !objectType.equalsIgnoreCase("MonitoringMailbox")){
					crit = getDefaultCriteriaIncludeDeleted(orgId);
			}
			if(searchPattern!=null && searchPattern!="") {
			Criteria c2 = null;
			if((searchpatterJsonObject.has("MAILBOX_ALIAS_NAME") && !(searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME",null)).equalsIgnoreCase(""))){
				c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME",null), 12, false);
			}
			if(searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase("")){
				c2 = (c2 != null) ? c2.and((new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), 12, false))): new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchpatterJsonObject.optString("MAILBOX_EMAIL",null), 12, false);
			} 
			crit = crit.and(c2);
			}			
			sq.setCriteria(crit);			
		}
		else if (objectType.equalsIgnoreCase("PermissionMailboxList") ) {  
				Column c=new Column("Mailbox", "MAILBOX_ID");
				c.setType(4);
				columnlist.add(c);
				c=new Column("Mailbox", "MAILBOX_ALIAS_NAME");
				c.setType(12);
				columnlist.add(c);
				c=new Column("Mailbox", "MAILBOX_EMAIL");
				c.setType(12);
				columnlist.add(c);
				String query="SELECT COUNT(*) FROM (SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION"+
				" UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID"+
				" WHERE  Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ) AS TEMP";		

			int index=1;		
				HashMap<Integer,Object> values = new HashMap<>();
				values.put(index++, orgId.longValue());
				if(searchPattern!=null && !searchPattern.equalsIgnoreCase("")) {
					if((searchpatterJsonObject.has("MAILBOX_ALIAS_NAME") && !(searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME",null)).equalsIgnoreCase(""))){
						query=query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_ALIAS_NAME  like ? ${CRITERIA}");
						values.put(index++, "%"+searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME")+"%");
					}				
					if((searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase(""))){
						query=query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_EMAIL  like ? ${CRITERIA}");
						values.put(index++, "%"+searchpatterJsonObject.optString("MAILBOX_EMAIL")+"%");
					}
					// drop the placeholder left after the search conditions
					query=query.replace("${CRITERIA}","");
				}
				else {
					query=query.replace("${CRITERIA}","");
				}
				String dbServerName= PersistenceInitializer.getConfigurationValue("DBName");			
				if(dbServerName.equalsIgnoreCase("mssql")) {
					query=query.replace("${true}","1");
					query=query.replace("${false}","0");			
				}
				else {
					query=query.replace("${true}","true");
					query=query.replace("${false}","false");			
				}

				preparedStatement = connection.prepareStatement(query);
				for(int i=1;i<index;i++) {					
					if(values.get(i) instanceof Long) {
						relAPI.setValue(preparedStatement,i,4,values.get(i));
					}
					else if(values.get(i) instanceof String) {
						relAPI.setValue(preparedStatement,i,12,values.get(i));
					}
				}		
		}
		else if (objectType.equalsIgnoreCase("UserList") ) { 
		
			sq = new SelectQueryImpl(Table.getTable("MailboxAdPermission"));
			sq.addSelectColumn(Column.getColumn("MailboxAdPermission", "USER_MAILBOXPERMISSION").distinct().count());	
			Criteria crit = new Criteria(Column.getColumn("MailboxAdPermission", "ORG_ID"), orgId,0);		
			if(searchpatterJsonObject.has("USER_MAILBOXPERMISSION") && !(searchpatterJsonObject.optString("USER_MAILBOXPERMISSION",null)).equalsIgnoreCase("")){
				crit=crit.and(new
			  Criteria(Column.getColumn("MailboxAdPermission","USER_MAILBOXPERMISSION"),searchpatterJsonObject.optString("USER_MAILBOXPERMISSION",null),
			  12,false)); 
			}
			sq.setCriteria(crit);  
			
			sq2 = new SelectQueryImpl(Table.getTable("MailboxPermission"));  
			sq2.addSelectColumn(Column.getColumn("MailboxPermission", "USER_MAILBOXPERMISSION").distinct().count());	
			Criteria crit2 = new Criteria(Column.getColumn("MailboxPermission", "ORG_ID"), orgId,0);	
			
			if(searchpatterJsonObject.has("USER_MAILBOXPERMISSION") && !(searchpatterJsonObject.optString("USER_MAILBOXPERMISSION",null)).equalsIgnoreCase("")){
				crit2=crit2.and(new Criteria(Column.getColumn("MailboxPermission","USER_MAILBOXPERMISSION"),searchpatterJsonObject.optString("USER_MAILBOXPERMISSION",null),12,false)); 
			}
			sq2.setCriteria(crit2);   
			
			q1 = new UnionQueryImpl(sq,sq2,false);				
		}	
		else if (objectType.equalsIgnoreCase("DepartmentList") ) {
			sq = new SelectQueryImpl(Table.getTable("Departments"));	
			sq.addSelectColumn(Column.getColumn("Departments", "DEPARTMENT_ID").distinct().count());
			Criteria crit = new Criteria(Column.getColumn("Departments", "ORG_ID"), orgId, 0);
			if(searchpatterJsonObject.has("DEPARTMENT_NAME") && !(searchpatterJsonObject.optString("DEPARTMENT_NAME",null)).equalsIgnoreCase("")){
				crit = crit.and(new Criteria(Column.getColumn("Departments", "DEPARTMENT_NAME"),searchpatterJsonObject.optString("DEPARTMENT_NAME",null), 12, false));
				}
				sq.setCriteria(crit);
		}
		else if(objectType.equalsIgnoreCase("RetentionPoliciesList")) { 
			sq= new SelectQueryImpl(Table.getTable("RetentionPolicies")); 
			sq.addSelectColumn(Column.getColumn("RetentionPolicies", "POLICY_ID").distinct().count());	
			Criteria crit = new Criteria(Column.getColumn("RetentionPolicies", "ORG_ID"), orgId, 0);
			if(searchpatterJsonObject.has("DISPLAY_NAME") && !(searchpatterJsonObject.optString("DISPLAY_NAME",null)).equalsIgnoreCase("")){
				crit = crit.and(new Criteria(Column.getColumn("RetentionPolicies", "DISPLAY_NAME"),searchpatterJsonObject.optString("DISPLAY_NAME",null), 12, false)); }
				sq.setCriteria(crit);
		}
		else if(objectType.equalsIgnoreCase("SharedMailboxPermissionList")) {	
			Column c=new Column("Mailbox", "MAILBOX_ID");
			c.setType(4);
			columnlist.add(c);
			c=new Column("Mailbox", "MAILBOX_ALIAS_NAME");
			c.setType(12);
			columnlist.add(c);
			c=new Column("Mailbox", "MAILBOX_EMAIL");
			c.setType(12);
			columnlist.add(c);
			String query="SELECT COUNT(*) FROM (SELECT DISTINCT MailboxPermission.MAILBOX_ID,Mailbox.MAILBOX_ALIAS_NAME,Mailbox.MAILBOX_EMAIL FROM (SELECT MAILBOXPERMISSION.MAILBOX_ID,MAILBOXPERMISSION.ORG_ID FROM MAILBOXPERMISSION"+
			" UNION SELECT MAILBOXADPERMISSION.MAILBOX_ID,MAILBOXADPERMISSION.ORG_ID FROM MAILBOXADPERMISSION ) MailboxPermission INNER JOIN Mailbox ON MailboxPermission.MAILBOX_ID=Mailbox.MAILBOX_ID"+
			" WHERE Mailbox.RECIPIENT_TYPE_DETAILS = 4 AND Mailbox.DELETED=${false} AND Mailbox.MANAGED=${true} AND Mailbox.ORG_ID= ? ${CRITERIA} ) AS TEMP";		

			int index=1;
			HashMap<Integer,Object> values = new HashMap<>();
			values.put(index++, orgId.longValue());
			if(searchPattern!=null && !searchPattern.equalsIgnoreCase("")) {
				Criteria c2 = null;
				if((searchpatterJsonObject.has("MAILBOX_ALIAS_NAME") && !(searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME",null)).equalsIgnoreCase(""))){
					query=query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_ALIAS_NAME  like ? ${CRITERIA}");
					values.put(index++, "%"+searchpatterJsonObject.optString("MAILBOX_ALIAS_NAME")+"%");
				}				
				if((searchpatterJsonObject.has("MAILBOX_EMAIL") && !(searchpatterJsonObject.optString("MAILBOX_EMAIL",null)).equalsIgnoreCase(""))){
					query=query.replace("${CRITERIA}", "AND Mailbox.MAILBOX_EMAIL  like ? ${CRITERIA}");
					values.put(index++, "%"+searchpatterJsonObject.optString("MAILBOX_EMAIL")+"%");
				} 
				// drop the placeholder left after the search conditions
				query=query.replace("${CRITERIA}","");
			}
			else {
				query=query.replace("${CRITERIA}","");
			}
			String dbServerName= PersistenceInitializer.getConfigurationValue("DBName");			
			if(dbServerName.equalsIgnoreCase("mssql")) {
				query=query.replace("${true}","1");
				query=query.replace("${false}","0");			
			}
			else {
				query=query.replace("${true}","true");
				query=query.replace("${false}","false");			
			}

			preparedStatement = connection.prepareStatement(query);
			for(int i=1;i<index;i++) {					
				if(values.get(i) instanceof Long) {
					relAPI.setValue(preparedStatement,i,4,values.get(i));
				}
				else if(values.get(i) instanceof String) {
					relAPI.setValue(preparedStatement,i,12,values.get(i));
				}
			}
			}
		else if (objectType.equalsIgnoreCase("ExternalDomainList")) {
			sq = new SelectQueryImpl(Table.getTable("ExternalDomainTable"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			if (searchpatterJsonObject.has("EXTERNAL_DOMAIN_NAME")
					&& (!searchpatterJsonObject.optString("EXTERNAL_DOMAIN_NAME", null).equalsIgnoreCase(""))) {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalDomainTable", "EXTERNAL_DOMAIN_NAME"),
						searchpatterJsonObject.optString("EXTERNAL_DOMAIN_NAME", null), 12, false));
			}

		} else if (objectType.equalsIgnoreCase("ExternalUserList")) {
			sq = new SelectQueryImpl(Table.getTable("ExternalUserTable"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			if (searchpatterJsonObject.has("EXTERNAL_USER_EMAIL")
					&& (!searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null).equalsIgnoreCase(""))) {
				sq.setCriteria(new Criteria(Column.getColumn("ExternalUserTable", "EXTERNAL_USER_EMAIL"),
						searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null), 12, false));
			}
		}		
		else if(objectType.equalsIgnoreCase("TargetDAG")) {
			sq = new SelectQueryImpl(Table.getTable("DatabaseAvailGroups"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), false, 0));
			if(searchpatterJsonObject.has("DAG_NAME") && !(searchpatterJsonObject.optString("DAG_NAME",null)).equalsIgnoreCase("")){
				c = c.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DAG_NAME"),searchpatterJsonObject.optString("DAG_NAME",null), 12,false));
			}
				sq.setCriteria(c);
		}
		else if(objectType.equalsIgnoreCase("TargetClientAccessServer") || objectType.equalsIgnoreCase("TargerMailboxServer") || objectType.equalsIgnoreCase("TargetServer")){ 
			try{
				List<Long> serverIdList=new ArrayList<Long>();
				Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"),false, 0);
				serverCri= serverCri.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true, 0));
				serverCri= serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"),orgId, 0));
				DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
				Iterator<Row> serversIterator = server.getRows("Servers");		
				while (serversIterator.hasNext()){
					Row serverRow = serversIterator.next();
					Long serverId = (Long) serverRow.get("SERVER_ID");
					serverIdList.add(serverId);										
				}
				List<Long> filterServerList=new ArrayList<Long>();
				for(Long serverId:serverIdList){
					
					if(objectType.equalsIgnoreCase("TargetClientAccessServer") && (((ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.CAS,ExchangeServerUtil.getServerVersion(serverId),null))  && !(ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))||(ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox,ExchangeServerUtil.getServerVersion(serverId),null)) && (ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))){
						
						filterServerList.add(serverId);
					}
					if(objectType.equalsIgnoreCase("TargerMailboxServer") && (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox,ExchangeServerUtil.getServerVersion(serverId),null))){
					filterServerList.add(serverId);
					}
					if(objectType.equalsIgnoreCase("TargetServer") && (((ExchangeServerUtil.getServerRole(serverId) != 16385)||!(ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0")))){
					filterServerList.add(serverId);
					}	
				}
				Long[] longArray = new Long[filterServerList.size()];
				Long categoryId = params.has("catId") ? (params.getLong("catId")) : 0L;
				Criteria criteria = null;
				List<Long> casServers = new ArrayList<Long>();
				List<Long> mailboxServers = new ArrayList<Long>();
				List<Long> hubServers = new ArrayList<Long>();
				List<Long> targetServers = new ArrayList<Long>();
				Criteria audServerCriteria = null;
				if(categoryId != 0){					
					List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
					Long emailQueuecatid=AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.email_queue_health");
					for(Long serverId:serverIds){
					if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L) && (((ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.CAS,ExchangeServerUtil.getServerVersion(serverId),null))  && !(ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))||(ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox,ExchangeServerUtil.getServerVersion(serverId),null)) && (ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))){
				 		casServers.add(serverId); 	
				 	}
					if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L) && (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox,ExchangeServerUtil.getServerVersion(serverId),null))){
					mailboxServers.add(serverId);
					}
				
					if(categoryId.equals(emailQueuecatid)) {
						Integer serverrole = ExchangeServerUtil.getServerRole(serverId);
						String serverVersion = ExchangeServerUtil.getServerVersion(serverId);	
						if((serverVersion.startsWith("14") && (((serverrole & 0x20) == 32) || ((serverrole & 0x40) == 64))) || (serverVersion.startsWith("15") && (serverrole & 0x36) == 54) || (serverVersion.startsWith("8") && (((serverrole & 0x20) == 32) || ((serverrole & 0x40) == 64))) || (serverVersion.equals("15.2") && (serverrole & 6) == 6)) {
							hubServers.add(serverId);									
						}
					}
					
					if(!(ExchangeServerUtil.getServerRole(serverId) == 16385 && (ExchangeServerUtil.getServerVersion(serverId)).equalsIgnoreCase("15.0"))){
					targetServers.add(serverId);
					}
					}	
			if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L)) {
			longArray = new Long[casServers.size()];
			 audServerCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),casServers.toArray(longArray),8);	
			}
			else if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L)) {
				longArray = new Long[mailboxServers.size()];
				audServerCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),mailboxServers.toArray(longArray),8);	
			}
				else if(categoryId.equals(emailQueuecatid)) {
					longArray = new Long[hubServers.size()];
					audServerCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),hubServers.toArray(longArray),8);		
				}
				else{	
					longArray = new Long[targetServers.size()];		
					audServerCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),targetServers.toArray(longArray),8);				
				}	
				if(criteria==null){
					criteria=audServerCriteria;
				}else{
					criteria=criteria.and(audServerCriteria);
				}	
				serverCri = serverCri.and(criteria);
			}else{
				serverCri = serverCri.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Servers", "SERVER_ID"),filterServerList.toArray(longArray),8));
			}	
			sq = new SelectQueryImpl(Table.getTable("Servers"));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			if(searchpatterJsonObject.has("SERVER_NAME") && !(searchpatterJsonObject.optString("SERVER_NAME",null)).equalsIgnoreCase("")){ 
			serverCri=serverCri.and(new Criteria(Column.getColumn("Servers", "SERVER_NAME"),searchpatterJsonObject.optString("SERVER_NAME",null),12,false));  
			}
				sq.setCriteria(serverCri);
			}catch(Exception ex){
				ex.printStackTrace();		
			}
		}	
		else if(objectType.equalsIgnoreCase("TargetDatabase")) { 
			sq = new SelectQueryImpl(Table.getTable("PrivateStores")); 
			Criteria joinCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),Column.getColumn("Servers", "SERVER_ID"), 0);
			Join join1 = new Join("PrivateStores","Servers",joinCriteria,2);
			sq.addJoin(join1);
			Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true, 0);	
			adminCriteria = adminCriteria.and(new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), orgId, 0));
			adminCriteria = adminCriteria.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));
			if((searchpatterJsonObject.has("PRIVATE_STORE_NAME") && !(searchpatterJsonObject.optString("PRIVATE_STORE_NAME",null)).equalsIgnoreCase(""))){
				adminCriteria = adminCriteria.and((new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"),searchpatterJsonObject.optString("PRIVATE_STORE_NAME",null), 12,false)));
			}
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			sq.setCriteria(adminCriteria); 
		}
		else if(objectType.equalsIgnoreCase("TargetPFDatabase")) { 
			sq = new SelectQueryImpl(Table.getTable("PublicStores"));	
			Criteria c = new Criteria(Column.getColumn("PublicStores", "DELETED"), false, 0);
			c = c.and(new Criteria(Column.getColumn("PublicStores", "ORG_ID"), orgId, 0));
			Criteria joinCriteria = new Criteria(Column.getColumn("PublicStores", "SERVER_ID"),Column.getColumn("Servers", "SERVER_ID"), 0);
			Join join1 = new Join("PublicStores","Servers",joinCriteria,2);		
			sq.addJoin(join1);
			Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true, 0);		
			if((searchpatterJsonObject.has("PUBLIC_STORE_NAME") && !(searchpatterJsonObject.optString("PUBLIC_STORE_NAME",null)).equalsIgnoreCase(""))){
		
			adminCriteria = adminCriteria.and(new Criteria(Column.getColumn("PublicStores", "PUBLIC_STORE_NAME"),searchpatterJsonObject.optString("PUBLIC_STORE_NAME",null), 12, false));
			}	
			c = c.and(adminCriteria);
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			sq.setCriteria(c);

		}
		
		DataSet dataSet=null;
		 try{
			 if(ESManager.getInstance().isESEnabled() && (objectType.equalsIgnoreCase("ExternalDomainList") || objectType.equalsIgnoreCase("ExternalUserList"))) {
				ResourceBundleMgr.getInstance().getBundle();
				 ESQuery esQuery = new ESQuery();
				 boolean isReverse=false;
				if(params.get("isReverse")!=null)isReverse=(Boolean)params.get("isReverse");
				ReportParams reportParams = new ReportParams(); 
				reportParams.setOrgId(orgId);	
				 if(objectType.equalsIgnoreCase("ExternalDomainList")) {
					 esQuery.setIndexName("externaldomaintable*");  /* No I18N */ 
					 reportParams.setSortColumn("EXTERNAL_DOMAIN_NAME");  /* No I18N */		
					
						if (searchpatterJsonObject.has("EXTERNAL_DOMAIN_NAME")
								&& (!searchpatterJsonObject.optString("EXTERNAL_DOMAIN_NAME", null).equalsIgnoreCase(""))) {
							String search =(String) searchpatterJsonObject.get("EXTERNAL_DOMAIN_NAME");
							esQuery.setIndexCriteria("EXTERNAL_DOMAIN_NAME LIKE " + search); /* No I18N */		
						}					 
				 }else if(objectType.equalsIgnoreCase("ExternalUserList")) {					
					 esQuery.setIndexName("externalusertable*");  /* No I18N */ 
					 reportParams.setSortColumn("EXTERNAL_USER_EMAIL");  /* No I18N */ 			
					
						if (searchpatterJsonObject.has("EXTERNAL_USER_EMAIL")
								&& (!searchpatterJsonObject.optString("EXTERNAL_USER_EMAIL", null).equalsIgnoreCase(""))) {
							String search =(String) searchpatterJsonObject.get("EXTERNAL_USER_EMAIL");
							esQuery.setIndexCriteria("EXTERNAL_USER_EMAIL LIKE " + search); /* No I18N */		
						}					 
				 }			 
				count=(ESQueryAPI.getRowsCount(esQuery,reportParams)).intValue();
			 }
			 else {
				 if (preparedStatement != null) {
						dataSet = relAPI.executeQuery(preparedStatement, columnlist);						
				}
				else if(objectType.equalsIgnoreCase("UserList")){
					dataSet = relAPI.executeQuery(q1, connection);	
				}	
				else{
					dataSet = relAPI.executeQuery(sq, connection);	
				}		 			
				 
				 while(dataSet.next()){
				
					 count = Long.parseLong(dataSet.getValue(1).toString());
				 }
			 }
			
		}
		 catch(Exception e){
				e.printStackTrace();
			}
		finally{	
			 DBUtil.safeClose(dataSet,connection);
		 }
		EmpUtil.emplog(2, "ObjectUtil : getObjectCount: Count : "+count);/*NO I18N*/
		
		 return count;
	}
	
}
