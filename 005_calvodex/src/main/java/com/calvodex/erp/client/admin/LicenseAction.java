/*
 * Serves license-management admin requests as Struts dispatch actions: each public method reads
 * request parameters and calls static license, mailbox and Office 365 helpers. It then either
 * forwards to a view with request attributes set, or writes JSON to the response and returns null.
 * Server list handlers page with FROM_INDEX (default 0) and RANGE (default 5) and keep orgId in
 * the session. CSV import runs private helpers in order: storeFile saves the upload,
 * isFieldPresent checks the header, getMbxNames takes one name per row, processMailboxes loads
 * matching rows, manageCacheMbxTable sets MANAGED within the free license count, and
 * deleteImportedFile removes the copy.
 */
package com.calvodex.erp.client.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.LogPathUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

/**
 * As a DispatchAction, Struts chooses which public method to run from the request parameter
 * configured on the action mapping; every handler keeps the standard execute signature so it can
 * be dispatched.
 */
public class LicenseAction extends DispatchAction {

    /**
     * Builds the main license page. When an action parameter is present it first applies that
     * status change to the server given by serverId, so the license details read afterwards
     * already reflect it. A missing or non-numeric serverId makes parseLong throw outside the
     * inner try; the outer catch prints it and the page still forwards to license, but without
     * LicenseDetails or organizationMap.
     */
    public ActionForward fetchData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
            DynaActionForm bean = (DynaActionForm) form;
            HashMap statusMessage = null;
            String paramStatus = request.getParameter("action");
            if (paramStatus != null) {
                Long serverId = Long.parseLong(request.getParameter("serverId"));
                try {
                    statusMessage = MBXLicenseUtil.updateServerStatus(paramStatus, serverId);
                    if (statusMessage != null) {
                        // The status map goes under sStatusAutoClose here, while the Ajax list
                        // handlers store theirs under statusMessage.
                        request.setAttribute("sStatusAutoClose", statusMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            request.setAttribute("LicenseDetails", LicenseUtil.getLicenseDetails(resourceBundle));
            request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("license");
    }

    /**
     * Renders one page of an organization's server list, optionally applying a server status
     * change first. orgId is required: without it parseLong throws, the outer catch prints it, and
     * the showServer view gets none of the attributes. FROM_INDEX and RANGE are read only when
     * present, so a request with neither asks getServerDetails for from 0 and range 5.
     */
    public ActionForward fetchDataAjax(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
            DynaActionForm bean = (DynaActionForm) form;
            int from = 0, range = 5;
            Long orgId = 0l;
            HashMap statusMessage = null;
            orgId = Long.parseLong(request.getParameter("orgId"));
            // The search text comes from the form bean here, while getO365List reads it from the
            // raw request parameters.
            String searchStr = (String) bean.get("searchPattern");
            String paramStatus = request.getParameter("action");
            if (request.getParameter("FROM_INDEX") != null) {
                from = Integer.parseInt(request.getParameter("FROM_INDEX"));
            }
            if (request.getParameter("RANGE") != null) {
                range = Integer.parseInt(request.getParameter("RANGE"));
            }
            HttpSession session = request.getSession();
            // The status change runs before the count and detail queries so the returned page
            // shows the server in its new state; a failed change is printed and the list still
            // loads.
            if (paramStatus != null) {
                Long serverId = Long.parseLong(request.getParameter("serverId"));
                try {
                    statusMessage = MBXLicenseUtil.updateServerStatus(paramStatus, serverId);
                    if (statusMessage != null) {
                        request.setAttribute("statusMessage", statusMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Normalizing to an empty string guarantees that the count and detail queries always
            // receive a non-null pattern.
            searchStr = searchStr != null ? searchStr : "";
            request.setAttribute("searchPattern", searchStr);
            // The session keeps orgId as the raw parameter string, not the parsed Long.
            session.setAttribute("orgId", request.getParameter("orgId"));
            request.setAttribute("licenseDetails", LicenseUtil.getLicenseDetails(resourceBundle));
            request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
            // count and ServerDetails use the same orgId and search text, so the total the view
            // pages over matches the filtered rows it shows.
            request.setAttribute("count", MBXLicenseUtil.getServerCount(orgId, searchStr));
            request.setAttribute("ServerDetails",
                    MBXLicenseUtil.getServerDetails(resourceBundle, orgId, searchStr, from, range));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("showServer");
    }

    /**
     * Same listing as fetchDataAjax, but with no status change and without license details or the
     * organization map; the same orgId requirement and paging defaults apply.
     */
    public ActionForward showServerList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
            DynaActionForm bean = (DynaActionForm) form;
            int from = 0, range = 5;
            Long orgId = 0l;
            orgId = Long.parseLong(request.getParameter("orgId"));
            String searchStr = (String) bean.get("searchPattern");
            if (request.getParameter("FROM_INDEX") != null) {
                from = Integer.parseInt(request.getParameter("FROM_INDEX"));
            }
            if (request.getParameter("RANGE") != null) {
                range = Integer.parseInt(request.getParameter("RANGE"));
            }
            HttpSession session = request.getSession();
            session.setAttribute("orgId", request.getParameter("orgId"));
            searchStr = searchStr != null ? searchStr : "";
            request.setAttribute("searchPattern", searchStr);
            request.setAttribute("count",
                    MBXLicenseUtil.getServerCount(orgId, searchStr));
            request.setAttribute("ServerDetails",
                    MBXLicenseUtil.getServerDetails(resourceBundle, orgId, searchStr, from, range));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("showServer");
    }

    /**
     * Returns three mailbox license figures as a JSON object written straight to the response;
     * returning null tells Struts not to forward. The JSON from getLicenseDetailsjson is keyed by
     * localized label text, so each value is looked up through that label's bundle key. It is then
     * re-emitted under a fixed English key that does not change with the user's locale.
     */
    public ActionForward getCountAndStatusMessage(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        JSONObject serverJSON = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
            json = LicenseUtil.getLicenseDetailsjson(resourceBundle);
            serverJSON.put("Mailbox_License_Availed", json
                    .get(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed")));
            serverJSON.put("Managed_Mailbox",
                    json.get(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox")));
            serverJSON.put("Remaining_Mailbox_License", json
                    .get(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license")));
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(serverJSON.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the managed mailboxes of one server as JSON. serverId is parsed before the try block,
     * so a missing or non-numeric value throws NumberFormatException out of the method instead of
     * being printed.
     */
    public ActionForward getManagedMailboxs(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        JSONObject json = new JSONObject();
        Long serverId = Long.parseLong(request.getParameter("serverId"));
        try {
            json = MBXLicenseUtil.getManagedMailboxs(serverId);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes the raw params string, unparsed, together with serverId to updateManagedMailbox and
     * echoes the helper's JSON result; serverId parsing fails outside the try, just as in
     * getManagedMailboxs.
     */
    public ActionForward manageLicense(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        JSONObject json = new JSONObject();
        String param = request.getParameter("params");
        Long serverId = Long.parseLong(request.getParameter("serverId"));
        try {
            json = MBXLicenseUtil.updateManagedMailbox(param, serverId);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Reports server status for one organization as JSON; orgId is required and is parsed outside
     * the try block.
     */
    public ActionForward checkServerStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        JSONObject json = new JSONObject();
        Long orgId = Long.parseLong(request.getParameter("orgId"));
        try {
            json = MBXLicenseUtil.checkServerStatus(orgId);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Changes a server's admin status, then re-renders the server list. The success text comes
     * from a bundle key built by appending the action value to the success_ prefix, so an action
     * of X needs a key ending in success_X. A missing key throws MissingResourceException before
     * the list is loaded. ${SERVER_NAME} in that text is replaced with the name looked up for
     * serverId, and serverId is parsed outside any try.
     */
    public ActionForward manageAdminStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        String status = "";
        Long serverId = -1l;
        serverId = Long.parseLong(request.getParameter("serverId"));
        status = request.getParameter("action");
        boolean isSuccess = MBXLicenseUtil.changeServerStatus(status, serverId);
        String serverName = ExchangeServerUtil.getServerName(serverId);
        if (isSuccess) {
            request.setAttribute("sStatusAutoClose",
                    resourceBundle.getString("erp.admin.license_management.admin_status.success_" + status)
                            .replace("${SERVER_NAME}", serverName));
        } else {
            request.setAttribute("eStatusAutoClose",
                    resourceBundle.getString("erp.admin.license_management.admin_status.failed"));
        }
        // The list part has its own try, so a paging or orgId error still forwards to showServer
        // with the status message already set.
        try {
            int from = 0, range = 5;
            DynaActionForm bean = (DynaActionForm) form;
            Long orgId = 0l;
            orgId = Long.parseLong(request.getParameter("orgId"));
            String searchStr = (String) bean.get("searchPattern");
            if (request.getParameter("FROM_INDEX") != null) {
                from = Integer.parseInt(request.getParameter("FROM_INDEX"));
            }
            if (request.getParameter("RANGE") != null) {
                range = Integer.parseInt(request.getParameter("RANGE"));
            }
            HttpSession session = request.getSession();
            session.setAttribute("orgId", request.getParameter("orgId"));
            searchStr = searchStr != null ? searchStr : "";
            request.setAttribute("searchPattern", searchStr);
            request.setAttribute("count", MBXLicenseUtil.getServerCount(orgId, searchStr));
            request.setAttribute("ServerDetails",
                    MBXLicenseUtil.getServerDetails(resourceBundle, orgId, searchStr, from, range));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapping.findForward("showServer");
    }

    /**
     * Excludes disabled mailboxes for an organization and returns to the license page with a
     * message map. When the disabled count is zero or less it returns early with the
     * no-disabled-mailbox text and never calls excludeDisabledMailbox. Any failure in the inner
     * block, including a missing orgId, switches to the failure text with SEVERE style. License
     * details are read after the attempt.
     */
    public ActionForward excludeDisabledMailbox(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        boolean isSuccess = true;
        HashMap statusMessage = new HashMap();
        // Style starts as INFO and becomes SEVERE only on failure; both the early return and the
        // normal path store the map under statusMessage.
        statusMessage.put("licenseMessageStyle", "INFO");
        try {
            try {
                EmpUtil.emplog(2, "Excluding disabled mailbox starts");
                Long orgId = Long.parseLong(request.getParameter("orgId"));
                int count = MBXLicenseUtil.disabledMailboxCount(orgId);
                if (count <= 0) {
                    request.setAttribute("LicenseDetails", LicenseUtil.getLicenseDetails(resourceBundle));
                    request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
                    statusMessage.put("statusMessage",
                            resourceBundle.getString("erp.admin.license_management.admin_status.no_disabled_mailbox"));
                    request.setAttribute("statusMessage", statusMessage);
                    EmpUtil.emplog(2, "excludeDisabledMailbox() - No Disabled Mailbox to exclude");
                    return mapping.findForward("license");
                }
                MBXLicenseUtil.excludeDisabledMailbox(orgId);
                EmpUtil.emplog(2, "Excluding disabled mailbox ends");
            } catch (Exception e) {
                isSuccess = false;
                EmpUtil.emplog(2, "FFailed to exclude disabled mailbox");
                e.printStackTrace();
            }

            request.setAttribute("LicenseDetails", LicenseUtil.getLicenseDetails(resourceBundle));
            request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());

            if (isSuccess) {
                statusMessage.put("statusMessage", resourceBundle.getString(
                        "erp.admin.license_management.admin_status.successfully_excluded_disabled_mailbox"));
            } else {
                statusMessage.put("licenseMessageStyle", "SEVERE");

                statusMessage.put("statusMessage", resourceBundle
                        .getString("erp.admin.license_management.admin_status.exclude_mailbox_failed"));
            }
            request.setAttribute("statusMessage", statusMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("license");
    }

    /**
     * Lists Office 365 accounts page by page, optionally applying a manage status change to
     * accountId first. Unlike the server list it reads searchPattern from the request parameters
     * and has no organization filter; defaultId carries the default account id for the view. With
     * an action but no valid accountId, parseLong throws into the outer catch, so the view gets no
     * list attributes.
     */
    public ActionForward getO365List(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            String paramStatus = request.getParameter("action");
            HashMap statusMessage = null;
            if (paramStatus != null) {
                Long accountId = Long.parseLong(request.getParameter("accountId"));
                try {
                    statusMessage = O365LicenseUtil.updateManageStatus(paramStatus, accountId);
                    if (statusMessage != null) {
                        request.setAttribute("statusMessage", statusMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int from = request.getParameter("FROM_INDEX") != null
                    ? Integer.parseInt(request.getParameter("FROM_INDEX"))
                    : 0;
            int range = request.getParameter("RANGE") != null
                    ? Integer.parseInt(request.getParameter("RANGE"))
                    : 5;
            String searchStr = request.getParameter("searchPattern") != null
                    ? request.getParameter("searchPattern")
                    : "";
            request.setAttribute("searchPattern", searchStr);
            request.setAttribute("defaultId", O365AccountUtil.getDefaultAccountId());
            request.setAttribute("count", O365LicenseUtil.getO365AccountCount(searchStr));
            request.setAttribute("accountDetails", O365LicenseUtil.getO365AccountDetails(searchStr, from, range));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("O365Account");
    }

    /**
     * Writes the managed mailboxes of one Office 365 account as JSON; accountId is parsed outside
     * the try, so a bad value throws out of the method.
     */
    public ActionForward getO365ManagedMailbox(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        JSONObject json = new JSONObject();
        Long accountId = Long.parseLong(request.getParameter("accountId"));
        try {
            json = O365LicenseUtil.getManagedMailbox(accountId);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Office 365 counterpart of manageLicense: the raw params string and accountId go to
     * O365LicenseUtil.updateManagedMailbox, and its JSON result is written back.
     */
    public ActionForward manageO365License(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        JSONObject json = new JSONObject();
        String param = request.getParameter("params");
        Long accountId = Long.parseLong(request.getParameter("accountId"));
        try {
            json = O365LicenseUtil.updateManagedMailbox(param, accountId);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Imports a CSV of mailbox names, marks each matching mailbox managed or unmanaged, and
     * forwards to importCSV with a status text and the names not applied. process must be present,
     * since equalsIgnoreCase is called on it before any try block. Any value other than manage, in
     * any letter case, means unmanage. An mbxType of OnPremise selects the Mailbox table; any
     * other value selects O365Mailboxes.
     */
    public ActionForward manageLicenseImportCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
        DynaActionForm dynForm = (DynaActionForm) form;
        ArrayList<String> mbxList;
        ArrayList<String> nProcessedMbx = new ArrayList<String>();

        String process = request.getParameter("process");
        boolean manage = false; // flag - true(manage) and false(unmanage)
        if (process.equalsIgnoreCase("manage")) {
            manage = true;
        }
        String mailboxType = request.getParameter("mbxType");
        String tableName = "Mailbox";
        String licensePath = null;
        String fileName = null;
        String status = null;

        String strOrgID = request.getParameter("orgId");
        Long orgID = 0l;
        // A missing orgId leaves 0, which processMailboxes then uses as the ORG_ID filter for the
        // Mailbox table.
        if (strOrgID != null) {
            orgID = Long.parseLong(strOrgID);
        }
        FormFile formFile = (FormFile) dynForm.get("csvBrowse");
        fileName = formFile.getFileName();

        try {

            // Without a file name nothing is stored or processed, and status stays null in the
            // request.
            if (fileName != null) {
                try {

                    licensePath = storeFile(fileName, formFile);

                    // templateName only feeds the error text that lists the expected header
                    // columns; OnPremise adds SAM_ACCOUNT_NAME to it.
                    String templateName = "MAILBOX_EMAIL, MAILBOX_UPN";
                    if (mailboxType.equalsIgnoreCase("OnPremise")) {
                        tableName = "Mailbox";
                        templateName += ", SAM_ACCOUNT_NAME";
                    } else {
                        tableName = "O365Mailboxes";
                    }

                    // A header with no recognized column skips reading altogether and reports the
                    // error reason, followed by the column list and a closing ")."
                    if (isFieldPresent(licensePath, mailboxType)) {

                        try {
                            mbxList = getMbxNames(licensePath);
                            nProcessedMbx = processMailboxes(mbxList, manage, tableName, orgID);

                            // An empty leftover list means every name was applied. Otherwise the
                            // text embeds the leftover count: with 3 names unmatched or beyond the
                            // license limit, the manage message reads the unsuccess prefix, then
                            // 3, a space, and the count-exceeded suffix.
                            if (nProcessedMbx.size() < 1) {
                                if (process.equalsIgnoreCase("manage")) {
                                    status = resourceBundle
                                            .getString("erp.admin.licenseMgmt.status_msg_csv_manage_success");
                                } else {
                                    status = resourceBundle
                                            .getString("erp.admin.licenseMgmt.status_msg_csv_unmanage_success");
                                }
                            } else {
                                if (process.equalsIgnoreCase("manage")) {
                                    status = resourceBundle
                                            .getString("erp.admin.licenseMgmt.status_msg_csv_manage_unsuccess")
                                            + nProcessedMbx.size() + " "
                                            + resourceBundle.getString(
                                                    "erp.admin.licenseMgmt.status_msg_csv_manage_unsuccess_count_exceeded");
                                } else {
                                    status = resourceBundle
                                            .getString("erp.admin.licenseMgmt.status_msg_csv_unmanage_unsuccess")
                                            + nProcessedMbx.size() + " "
                                            + resourceBundle.getString(
                                                    "erp.admin.licenseMgmt.status_msg_csv_unmanage_unsuccess_mailbox");
                                }
                            }
                        } catch (Exception ex) {
                            status = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_error");
                        }
                    } else {
                        status = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_csv_error_reason")
                                + templateName + ").";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EmpUtil.log(3,
                            "Exception while processing the csv file - " + fileName);
                    deleteImportedFile(licensePath);
                }
            }
            request.setAttribute("status", status);
            request.setAttribute("orgId", orgID);
            request.setAttribute("mbxType", mailboxType);
            request.setAttribute("notProcessedMbx", nProcessedMbx);
            // The uploaded copy is removed on every path that reaches this point, so imported CSVs
            // do not pile up in the license directory.
            deleteImportedFile(licensePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapping.findForward("importCSV");

    }

    /**
     * Checks only the first line of the CSV and returns true as soon as any header cell equals any
     * template column, ignoring case; a single matching column is enough. For types other than
     * OnPremise the third template entry stays blank, so a blank header cell, as in a,,b, also
     * counts. An empty file makes readLine return null, the split throws, and the catch leads to
     * false.
     */
    private boolean isFieldPresent(String csvPath, String mailboxType) {

        boolean present = false;
        try {
            String line = "";
            String cvsSplitBy = ",";
            BufferedReader br = new BufferedReader(new FileReader(csvPath));
            line = br.readLine();

            String[] read = line.split(cvsSplitBy);
            String[] templateFields = {"MAILBOX_EMAIL", "MAILBOX_UPN", "" };
            if (mailboxType.equalsIgnoreCase("OnPremise")) {
                templateFields[2] = "SAM_ACCOUNT_NAME";
            }

            int count = 0;
            for (int i = 0; i < read.length; i++) {
                for (int j = 0; j < templateFields.length; j++) {
                    if (read[i].equalsIgnoreCase(templateFields[j])) {
                        present = true;
                        break;
                    }
                }
                if (present) {
                    return present;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return present;
    }

    /**
     * Writes the uploaded bytes into a license folder under the working directory (user.dir),
     * creating the folder when needed, and returns the absolute path of the written file. An
     * existing file with the same name is overwritten. File errors are logged and rethrown, and
     * the stream is closed in finally whether or not the write succeeded.
     */
    private String storeFile(String fileName, FormFile formFile) throws Exception {

        FileOutputStream fout = null;
        File saveFile = null;
        try {
            byte[] file = formFile.getFileData();
            String currentPath = System.getProperty("user.dir");
            String directory = new String(currentPath + File.separator + "license");
            File saveDir = new File(directory);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // Keep only the bare file name so the upload stays inside the license directory
            saveFile = new File(directory + File.separator + new File(fileName).getName());
            fout = new FileOutputStream(saveFile);
            fout.write(file);
            EmpUtil.log(2, "The License File " + fileName + " stored successfully...");

        } catch (FileNotFoundException ex) {
            EmpUtil.log(3, "Exception while storing the licence file under license directory ");
            throw ex;
        } catch (IOException ex) {
            EmpUtil.log(3, "Exception while storing the licence file under license directory ");
            throw ex;
        } finally {
            if (fout != null) {
                fout.close();
            }
        }

        return saveFile.getAbsolutePath();
    }

    /**
     * Deletes the file at strFilePath when the path is non-null. The boolean result of delete is
     * not checked, and errors are logged and printed rather than passed on.
     */
    private void deleteImportedFile(String strFilePath) throws Exception {
        try {

            if (strFilePath != null) {
                File f = new File(strFilePath);
                f.delete();
                EmpUtil.log(2, "Deleted imported CSV file");
            }
        } catch (Exception ex) {
            EmpUtil.log(2, "Error while deleting the imported CSV file");
            ex.printStackTrace();
        }
    }

    /**
     * Reads the header to find which columns hold MAILBOX_EMAIL, MAILBOX_UPN or SAM_ACCOUNT_NAME,
     * then returns one name per data row: the first non-empty value among those columns, in header
     * order. For a header MAILBOX_UPN,x,MAILBOX_EMAIL the positions are 0 then 2, so a row ,y,a@b
     * yields a@b. Each name is unescaped and its single quotes are doubled, so o'neil becomes
     * o''neil. Errors are printed and rethrown.
     */
    private ArrayList<String> getMbxNames(String strFilePath) throws Exception {

        ArrayList<String> mbxList = new ArrayList();
        try {
            String line = "";
            String cvsSplitBy = ",";
            BufferedReader br = new BufferedReader(new FileReader(strFilePath));
            line = br.readLine();

            String[] read = line.split(cvsSplitBy);
            String[] templateFields = {"MAILBOX_EMAIL", "MAILBOX_UPN", "SAM_ACCOUNT_NAME" };
            int[] index = {-1, -1, -1 };
            int count = 0;
            for (int i = 0; i < read.length; i++) {
                for (int j = 0; j < templateFields.length; j++) {
                    if (read[i].equalsIgnoreCase(templateFields[j])) {
                        // Positions are stored in the order matching headers appear, not per
                        // template field. A fourth matching header overflows the three-slot array,
                        // and the ArrayIndexOutOfBoundsException is rethrown to the caller.
                        index[count++] = i;
                    }
                }
            }

            while ((line = br.readLine()) != null) {
                line = escapeStrings(line); // To ignore commas between the
                // double quotes introduced in excel
                String[] str = line.split(cvsSplitBy);
                count = 0;
                while (count < templateFields.length) {
                    if (index[count] != -1 && str[index[count]] != null && !str[index[count]].isEmpty()) {
                        String name = str[index[count]];
                        name = unEscapeSpclChars(name);
                        name = name.replaceAll("'", "''"); // Escape invalid
                        // single quotes
                        mbxList.add(name);
                        break; // Take the first non-empty field of the row
                    }
                    count++;
                }
            }

            br.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return mbxList;
    }

    /**
     * Escapes the listed special characters, then rewrites each comma between a pair of double
     * quotes as S_P_L, so the later split on commas keeps a quoted field whole; for example
     * a,"x,y" becomes a,"xS_P_Ly". If an opening quote has no closing partner, the line is
     * returned with the rest untouched. The quote characters themselves stay in the line.
     */
    private String escapeStrings(String line) throws Exception {

        int i, j;

        try {
            line = escapeSpclChars(line);

            // Replace commas inside double-quoted fields with a placeholder
            i = line.indexOf("\"");
            while (i != -1) {

                if (i != -1) {
                    j = line.indexOf("\"", i + 1);
                    if (j != -1) {
                        String substr = line.substring(i, j + 1);
                        String replace = substr.replaceAll(",", "S_P_L");
                        line = line.substring(0, i) + replace + line.substring(j + 1);
                        i = line.indexOf("\"", j + 1);
                        continue;
                    } else {
                        return line;
                    }
                }

            }

            return line;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

    }

    /**
     * Puts a backslash before each listed character. Each pattern is the character escaped for the
     * regex engine, and each replacement doubles the backslash so a literal backslash is emitted,
     * turning (HR) into \(HR\).
     */
    private String escapeSpclChars(String line) throws Exception {

        String[] chars = {"(", ")", "{", "}", "[", "]", "+", "*", "?", "<", ">" };
        try {
            for (int i = 0; i < chars.length; i++) {
                line = line.replaceAll("\\" + chars[i], "\\\\" + chars[i]);
            }
            return line;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reverses both escapes on one field: it drops the backslash added before each listed
     * character and turns S_P_L back into commas, so DoeS_P_L J reads Doe, J again. Repeating the
     * placeholder swap on later loop passes has no further effect.
     */
    private String unEscapeSpclChars(String name) throws Exception {

        String[] chars = {"(", ")", "{", "}", "[", "]", "+", "*", "?", "<", ">" };
        try {
            for (int i = 0; i < chars.length; i++) {
                name = name.replace("\\" + chars[i], chars[i]);

                name = name.replaceAll("S_P_L", ",");
            }
            return name;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Loads the non-deleted rows of tableName whose email or UPN appears in the list. For the
     * Mailbox table SAM_ACCOUNT_NAME also matches, rows are limited to orgID, and when managing
     * only rows not yet managed are taken. O365Mailboxes rows get no organization filter. The
     * loaded rows go to manageCacheMbxTable, which returns the names it did not apply.
     */
    private ArrayList<String> processMailboxes(ArrayList<String> listOfMbx, boolean flag, String tableName,
            Long orgID) throws Exception {

        ArrayList<String> nProcessedMbx = new ArrayList<String>();
        DataObject dobj;
        // The same array feeds every IN clause, so a name matches whichever of the columns holds
        // it.
        String[] list = listOfMbx.toArray(new String[listOfMbx.size()]);

        // Skip deleted mailboxes
        Criteria cr0 = new Criteria(Column.getColumn(tableName, "DELETED"), false, Criteria.EQUAL);
        Criteria c = new Criteria(Column.getColumn(tableName, "MAILBOX_EMAIL"), list, Criteria.IN)
                .or(new Criteria(Column.getColumn(tableName, "MAILBOX_UPN"), list, Criteria.IN));

        if (tableName.equalsIgnoreCase("Mailbox")) {
            c = c.or(new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), list, Criteria.IN));

            c = c.and(new Criteria(Column.getColumn(tableName, "ORG_ID"), orgID, Criteria.EQUAL));
            if (flag == true) { // Only OnPremise mailboxes that are not yet managed
                c = c.and(new Criteria(Column.getColumn(tableName, "MANAGED"), false, Criteria.EQUAL));
            }
        }
        // The DELETED condition wraps the whole combined criteria, so it applies to every branch
        // built above.
        c = cr0.and(c);

        dobj = CommonUtil.getPersistence().get(tableName, c);
        nProcessedMbx = manageCacheMbxTable(dobj, flag, listOfMbx, tableName);

        return nProcessedMbx;
    }

    /**
     * Sets MANAGED to flag on each loaded row and on the cached Hashtable for that mailbox id when
     * one exists, then saves all rows in one persistence update. Unless the license type is T, the
     * free count is the license total minus mailboxes already managed, and each updated row uses
     * one. With 100 licenses and 98 managed, the first two rows are updated and the rest are left
     * alone, their names staying in the list. This limit applies whatever the flag.
     */
    private ArrayList<String> manageCacheMbxTable(DataObject dobj, boolean flag, ArrayList<String> listOfMbx,
            String tableName) throws Exception {

        try {

            Row row;
            Long cacheID;
            CacheManager cache = CacheManager.getInstance();
            Iterator itr;
            Hashtable cacheHash;
            Hashtable cacheValue;
            String strMbxName = null;
            String strEmail = null;
            String strSamName = null;
            int mbxCount = 0;

            String colName = null;

            // For license type T, mbxCount stays 0 and the limit check below is skipped, so every
            // loaded row is updated.
            String licence = LicenseUtil.getLicenseType();

            if (tableName.equalsIgnoreCase("mailbox")) {
                colName = "MAILBOX_ID";
                cacheHash = (Hashtable) cache.getCache("MailboxInputCache");
                if (!licence.equals("T")) {
                    mbxCount = Integer.parseInt(LicenseUtil.getMailboxLicenseCount())
                            - (int) MBXLicenseUtil.getManagedMailboxCount(null);
                }
            } else {
                colName = "O365MAILBOX_ID";
                cacheHash = (Hashtable) cache.getCache("o365MailboxManagedCache");
                if (!licence.equals("T")) {
                    mbxCount = Integer.parseInt(LicenseUtil.getMailboxLicenseCount())
                            - (int) O365LicenseUtil.getManagedMailboxCount(null);
                }
            }

            itr = dobj.getRows(tableName);

            while (itr.hasNext()) {
                row = (Row) itr.next();
                // No licenses left: skip the row unless this is a trial license
                if (mbxCount <= 0 && !licence.equals("T")) {
                    continue;
                }
                row.set("MANAGED", flag);
                cacheID = (Long) row.get(colName);
                strMbxName = (String) row.get("MAILBOX_UPN");
                strEmail = (String) row.get("MAILBOX_EMAIL");
                strSamName = "";
                if (tableName.equalsIgnoreCase("Mailbox")) {
                    strSamName = (String) row.get("SAM_ACCOUNT_NAME");
                }

                // Only the first of UPN, email and SAM name found in the list is removed, and
                // remove drops a single occurrence, so a name listed twice in the CSV stays once
                // in the result. listOfMbx is the caller's own list object, so the leftovers
                // returned are that same list.
                if (listOfMbx.contains(strMbxName)) {
                    listOfMbx.remove(strMbxName);
                } else if (listOfMbx.contains(strEmail)) {
                    listOfMbx.remove(strEmail);
                } else if (listOfMbx.contains(strSamName)) {
                    listOfMbx.remove(strSamName);
                }

                // Cache entries are keyed by the mailbox id as a string.
                cacheValue = (Hashtable) cacheHash.get(cacheID.toString());
                if (cacheValue == null) {
                    cacheValue = new Hashtable();
                }
                cacheValue.put("MANAGED", flag);
                dobj.updateRow(row);
                mbxCount--;
            }
            // One update call writes every row changed by updateRow above; if anything fails, the
            // exception is printed and the list is returned in whatever state it has reached.
            CommonUtil.getPersistence().update(dobj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listOfMbx;
    }
}
