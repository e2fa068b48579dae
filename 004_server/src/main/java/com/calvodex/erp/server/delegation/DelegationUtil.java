/*
 * Decides whether a role or login may see a dashboard layout or component, or perform an action,
 * by querying role-to-action and dashboard tables through the persistence layer. The layout check
 * first consults the static layout-to-actions map. Layout names absent from that map, like a null
 * container id in the component check, are treated as unrestricted and return true without a
 * query. Both layout methods catch query failures, log a warning and deny access, while the action
 * check lets DataAccessException reach its caller.
 */
package com.calvodex.erp.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelegationUtil
{
    /**
     * Shared by both layout methods to record query failures; the exception itself is not logged.
     */
    static Logger erpLogger = Logger.getLogger("ERPLogger");
    // Layout name -> comma separated action names; any one of them delegates the layout
    public static final HashMap<String, String> LAYOUT_ACTION_MAPPING = new HashMap<String, String>()
    {{
            put("admp.home.layout.name.organisation_layout","OVERVIEW_ORGANIZATIONS");
            put("admp.home.layout.name.dag_layout","OVERVIEW_DAGS,OVERVIEW_EXCHANGE_OBJECT_BASED_DATABASES");
            put("admp.home.layout.name.email_queue","OVERVIEW_EMAIL_QUEUES");
            put("admp.home.layout.name.server_layout","OVERVIEW_SERVERS");
            put("admp.home.layout.name.clientaccessserversummary","OVERVIEW_CLIENT_ACCESS_ROLE");
            put("admp.home.layout.name.mailboxserversummary","OVERVIEW_MAILBOX_ROLE");
            put("admp.home.layout.name.otherroles","OVERVIEW_OTHER_ROLES");
            put("admp.home.layout.name.DiskUsage","OVERVIEW_DISK_USAGE");
            put("erp.home.layout.name.cpumemoryusage","OVERVIEW_CPU_MEMORY_USAGE");
            put("admp.home.layout.name.store_layout","OVERVIEW_DATABASES");
            put("admp.home.layout.name.databasebackup","OVERVIEW_DATABASES_BACKUP");
            put("admp.home.layout.name.ExchangeObjectBaseServer.mailboxserverrole","OVERVIEW_EXCHANGE_OBJECT_BASED_SERVERS");
            put("admp.home.layout.name.ExchangeObjectBaseDatabase.general","OVERVIEW_EXCHANGE_OBJECT_BASED_DATABASES");
            // Lookup is exact string equality, so only a layout named exactly this key is checked
            // against HOME; longer names starting with it count as unmapped.
            put("Ember_Dashboard_","HOME");
    }};
    /**
     * The role needs at least one of the mapped actions, not all of them. For example, a role
     * granted only OVERVIEW_EXCHANGE_OBJECT_BASED_DATABASES still passes the DAG layout check.
     */
    public boolean isLayoutDelegated(String layoutName, Long roleId)
    {
        if(LAYOUT_ACTION_MAPPING.containsKey(layoutName))
        {
            // Starts false so that an exception thrown by the query leaves the layout denied.
            boolean status = false;
            try
            {
                String[] actionNames = LAYOUT_ACTION_MAPPING.get(layoutName).split(",");
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSActions"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                Criteria c1 = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"),Column.getColumn("ADSRoleVsActions", "ACTION_ID"),QueryConstants.EQUAL);
                sq.addJoin(new Join("ADSActions", "ADSRoleVsActions",c1,Join.INNER_JOIN));
                // IN over the split names makes any one granted action sufficient; several grants
                // only add rows and do not change the outcome.
                c1 = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), actionNames, QueryConstants.IN);
                sq.setCriteria(c1.and(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"),roleId, QueryConstants.EQUAL)));
                DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);
                status = !dataObject.isEmpty();
            }
            catch (Exception e)
            {
                erpLogger.log(Level.WARNING, "DelegationUtil::isLayoutDelegated() - "+"ErrorOccured while getting layout delegation status");
            }
            return status;
        }
        return true;
    }

    /**
     * A null container id skips the query and counts as delegated. Otherwise the container must
     * sit in a layout on a dashboard owned by the given login, found by joining containers to
     * dashboards on LAYOUT_ID.
     */
    public boolean isLayoutComponentDelegated(Long containerId, Long loginId)
    {
        if(containerId != null)
        {
            boolean status = false;
            try
            {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                Criteria c1 = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"),Column.getColumn("ERPDashboard", "LAYOUT_ID"),QueryConstants.EQUAL);
                sq.addJoin(new Join("ADSLayoutContainers", "ERPDashboard",c1,Join.INNER_JOIN));
                c1 = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
                sq.setCriteria(c1.and(new Criteria(Column.getColumn("ERPDashboard", "LOGIN_ID"),loginId, QueryConstants.EQUAL)));
                DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);
                // Any matching row grants access; an empty result or an exception leaves the
                // status false.
                status = !dataObject.isEmpty();
            }
            catch (Exception e)
            {
                erpLogger.log(Level.WARNING, "DelegationUtil::isLayoutComponentDelegated() - "+"ErrorOccured while getting layout delegation status");
            }
            return status;
        }
        return true;
    }
    /**
     * Unlike the layout checks, this matches one exact action name and propagates
     * DataAccessException instead of returning false, so callers choose how a failed lookup is
     * handled.
     */
    public boolean isActionDelegated(String actionName, Long roleId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoleVsActions"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Built from column-name arrays, this join matches rows on ACTION_ID just as the explicit
        // criteria in isLayoutDelegated do.
        selectQuery.addJoin(new Join(new Table("ADSRoleVsActions"),new Table("ADSActions"),new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"),roleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), actionName, QueryConstants.EQUAL)));
        DataObject dataObject =  CommonUtil.getPersistenceLite().get(selectQuery);
        return !dataObject.isEmpty();
    }
}
