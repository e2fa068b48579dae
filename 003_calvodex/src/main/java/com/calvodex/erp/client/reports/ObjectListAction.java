/*
 * Struts action that lists objects of the type named by the "type" request parameter for one
 * organisation. It puts a total "count" and an "objectList" on the request, then forwards to a
 * view chosen by that type. Paging and search state come from the DynaActionForm first. The
 * "action" and "flag" parameters can then reset that state, both in local variables and in the
 * form bean, so the next render shows the reset values. Mailbox and user types pass their own
 * filter parameters to ObjectUtil, and every other type is paged by FROM_INDEX and RANGE with
 * searchPattern.
 */
package com.calvodex.erp.client.reports;

import com.calvodex.erp.server.util.ObjectUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ObjectListAction extends Action {

	/**
	 * Any exception is printed and rethrown, so the forward lookup at the end is reached only when
	 * a branch has completed and set forwardName.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String orgIdStr = "";
		String objectType = "";
		String searchPattern = "";
		String forwardName = "";
		String action = "";
		String flag = "";
		Integer fromIndex;
		Integer range;
		DynaActionForm bean;
		Long orgId;

		try {
			bean = (DynaActionForm) form;
			orgIdStr = request.getParameter("orgId");
			objectType = request.getParameter("type");
			searchPattern = (String) bean.get("searchPattern");
			fromIndex = (Integer) bean.get("FROM_INDEX");
			range = (Integer) bean.get("RANGE");
			action = request.getParameter("action");
			flag = request.getParameter("flag");

			// "clear" drops the search text and returns to the first page, while "resetIndex"
			// keeps the search text and only returns to the first page; any other action value
			// changes nothing.
			if (action != null) {
				if (action.equalsIgnoreCase("clear")) {
					searchPattern = "";
					fromIndex = new Integer(1);

					bean.set("searchPattern", "");
					bean.set("FROM_INDEX", new Integer(1));
					// PAGE_NUMBER is kept as a String, unlike FROM_INDEX, which is held as an
					// Integer.
					bean.set("PAGE_NUMBER", "1");
				} else if (action.equalsIgnoreCase("resetIndex")) {
					fromIndex = new Integer(1);

					bean.set("FROM_INDEX", new Integer(1));
					bean.set("PAGE_NUMBER", "1");
				}
			}
			// flag=true has the same effect as action=clear and is checked after it, so sending
			// both gives the same result as either alone.
			if (flag != null && flag.equalsIgnoreCase("true")) {
				searchPattern = "";
				fromIndex = new Integer(1);

				bean.set("searchPattern", "");
				bean.set("FROM_INDEX", new Integer(1));
				bean.set("PAGE_NUMBER", "1");
			}

			// A missing or non-numeric orgId, or a missing type, throws before any branch sets
			// forwardName. The catch below then rethrows the exception.
			orgId = new Long(orgIdStr);
			// Mailbox and user lists ignore searchPattern, fromIndex and range; their filters come
			// straight from request parameters, and any parameter that is absent reaches
			// ObjectUtil as null.
			if (objectType.equalsIgnoreCase("Mailboxes") ||  objectType.equalsIgnoreCase("Users")) {
				String userName = request.getParameter("userName");
				String domainName = request.getParameter("domainName");
				String rights = request.getParameter("rights");
				String inherit = request.getParameter("inherit");
				String deny = request.getParameter("deny");
				String mailboxId = request.getParameter("mailboxId");

				request.setAttribute("count", ObjectUtil.getMailboxObjectCount(orgId,mailboxId,userName,domainName,rights,objectType,inherit,deny));
				request.setAttribute("objectList", ObjectUtil.getMailboxObjectList(orgId,mailboxId,userName,domainName,rights,objectType,inherit,deny));
				forwardName = "MailboxObjectList";
			} else {
				if (objectType.equalsIgnoreCase("ExternalDomainList")) {
					request.setAttribute("count", ObjectUtil.getExternalDomainListCount(searchPattern));
					request.setAttribute("objectList", ObjectUtil.getExternalDomainList(searchPattern, fromIndex, range));
					forwardName = "objectList";
				} else if (objectType.equalsIgnoreCase("ExternalUserList")) {
					request.setAttribute("count", ObjectUtil.getExternalUserListCount(searchPattern));
					request.setAttribute("objectList", ObjectUtil.getExternalUserList(searchPattern, fromIndex, range));
					forwardName = "objectList";
				}else if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver") ) {
					request.setAttribute("count", ObjectUtil.getObjectCount(orgId, objectType, searchPattern));
					request.setAttribute("objectList", ObjectUtil.getTrafficObjectList(orgId, objectType, searchPattern, fromIndex, range));
					request.setAttribute("unManagedMailboxSearchCount", ObjectUtil.getUnamagedMailboxesCount(orgId, objectType, searchPattern));
					forwardName = "objectList";
				} 
				else {
					request.setAttribute("count", ObjectUtil.getObjectCount(orgId, objectType, searchPattern));
					request.setAttribute("unManagedMailboxSearchCount", ObjectUtil.getUnamagedMailboxesCount(orgId, objectType, searchPattern));
					request.setAttribute("objectList", ObjectUtil.getObjectList(orgId, objectType, searchPattern, fromIndex.intValue(), range.intValue()));
					forwardName = "objectList";
				} 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		return mapping.findForward(forwardName);
	}
}
