package com.calvodex.erp.client.support;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

	/**
	 * Overriding execute bypasses DispatchAction's method dispatch, so every request forwards to
	 * "createSupport".
	 */
	public class CreateSupportInfoAction extends DispatchAction
	{

		/**
		 * Forwards to the page for creating the support information file.
		 * @param mapping The ActionMapping used to select this instance.
		 * @param form The ActionForm bean.
		 * @param request The HTTP Request object.
		 * @param response The HTTP Response Object.
		 **/
		public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
		{

			return mapping.findForward("createSupport");
		}



	}
