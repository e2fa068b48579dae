/*
 * Resolves identifiers in report cells to display names using per-organization lookup maps. Both
 * renderCell overloads delegate to getValue. getValue reads orgId from the input values, fetches
 * that organization's ExchangeObjMaps from EmpUtil, and picks a map or helper by column name and,
 * for several columns, by column alias. The result-set overload also HTML-escapes the name for
 * non-export HTML columns, except DEPARTMENT_ID. A null value or an unmatched column yields null
 * rather than a placeholder.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.Recipient;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class IDNameTransformer implements Transformer {
    /**
     * DEPARTMENT_ID names are returned unescaped. Every other column is escaped with
     * CommonUtil.htmlEscape only when not exporting and the column map's ISHTML flag is true, so
     * exported output gets the raw text.
     */
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
        String columnName = (String) columnMap.get("COLUMNNAME");
        String columnAlias = (String) columnMap.get("COLUMNALIAS");
        String name = null;

        if (value != null) {
            name = getValue(value, inputValues, columnName, columnAlias);
        }

        if (columnName.equals("DEPARTMENT_ID")) {
            return name;
        } else {
            return !isForExporting && ((Boolean) columnMap.get("ISHTML")) ? CommonUtil.htmlEscape(name) : name;
        }

    }

    /**
     * Returns the looked-up name with no escaping, whatever the column's format.
     */
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
        return getValue(value, inputValues, columnConfiguration.getColumnName(), columnConfiguration.getColumnAlias());
    }

    /**
     * inputValues must carry a numeric orgId, because it is parsed before any column check; a
     * missing or non-numeric entry throws from here.
     */
    public String getValue(Object value, Map<String, String> inputValues, String columnName, String columnAlias) {
        String name = null;

        if (value != null) {
            Map<Long, String> idNameMap = null;
            Long orgId = Long.parseLong(inputValues.get("orgId"));
            ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);

            // A null alias becomes "" so the alias equals checks below can run without null tests.
            if (columnAlias == null) {
                columnAlias = "";
            }

            // The first five branches only choose a Long-keyed map; the lookup itself happens once
            // at the end. Example: column SERVER_ID with value "42" selects the servers map and
            // returns its entry for 42L, or null when there is none.
            if (columnName.equals("ADMIN_ID") || columnAlias.equals("ADMIN_ID")) {
                idNameMap = exchObjMap.getAdminGroupIDNameMap();
            } else if (columnName.equals("SERVER_ID") || columnName.equals("SOURCE_SERVER_ID") || columnName.equals("DESTINATION_SERVER_ID") || columnAlias.equals("SERVER_ID") || columnAlias.equals("DESTINATION_SERVER_ID") || columnAlias.equals("SOURCE_SERVER_ID")) {
                idNameMap = exchObjMap.getServersIDNameMap();
            } else if (columnName.equals("ROUTE_ID") || columnAlias.equals("ROUTE_ID")) {
                idNameMap = exchObjMap.getRouteGroupIDNameMap();
            } else if (columnName.equals("STORAGE_ID") || columnAlias.equals("STORAGE_ID")) {
                idNameMap = exchObjMap.getStorageGroupIDNameMap();
            } else if (columnName.equals("PRIVATE_STORE_ID") || columnAlias.equals("PRIVATE_STORE_ID")) {
                idNameMap = exchObjMap.getprivatestoreNameIDMap();
            } else if (columnName.equals("MAIL_ADDRESS") && columnAlias.equals("DEPARTMENT_ID")) {
                Map<String, Long> mailboxEmailIdMap = exchObjMap.getMailboxEmailMailboxIdMap();
                Long mailboxId = mailboxEmailIdMap.get(value.toString().toUpperCase());
                Map<Long, Long> departmentMap = exchObjMap.getMailboxIdDepartmentIdMap();
                Long departmentId = departmentMap.get(mailboxId);

                if (departmentId != null) {
                    name = DepartmentHandler.getInstance().getDepartmentName(departmentId, orgId);
                } else {
                    name = "-";
                }
            } else if (columnName.equals("DEPARTMENT_ID") || (columnName.equals("Max(Mailbox.DEPARTMENT_ID)"))) {
                name = DepartmentHandler.getInstance().getDepartmentName(Long.parseLong(value.toString()), orgId);
            } else if (columnName.equals("DEPARTMENT_NAME")) {
                name = value.toString();
            } else if (columnName.equals("OU_ID")) {
                name = OUUtil.getInstance().getOUDistinguishedName(Long.parseLong(value.toString()), orgId);
            } else if (columnName.equals("GUID")) {
                if (columnAlias.equals("DISPLAY_NAME")) {
                    Map<String, String> distGroupMap = exchObjMap.getDistGroupMap();
                    String mail = distGroupMap.get(value.toString().toUpperCase());
                    Map<String, Recipient> mailMap = exchObjMap.getRecipientMailMap();
                    Recipient recipient = mail != null ? mailMap.get(mail.toUpperCase()) : null;
                    name = recipient != null ? recipient.getName() : null;
                } else if (columnAlias.equals("DIST_EMAIL")) {
                    Map<String, String> distGroupMap = exchObjMap.getDistGroupMap();
                    name = distGroupMap.get(value.toString().toUpperCase());
                }
            } else if (columnName.equals("DISTINGUISHED_NAME")) {
                if (columnAlias.equals("NAME")) {
                    Map<String, String> organizationalUnitMap = exchObjMap.getOrganizationalUnitMap();
                    name = organizationalUnitMap.get(value.toString().toUpperCase());
                } else if (columnAlias.equals("DISTINGUISHED_NAME")) {
                    // The raw distinguished name is returned upper-cased, with no map lookup.
                    name = value.toString().toUpperCase();
                }
            }

            // Runs only when one of the map-selecting branches matched; the value must then be
            // numeric or parseLong throws.
            if (idNameMap != null) {
                name = idNameMap.get(Long.parseLong(value.toString()));
            }
        }
        return name;
    }

}
