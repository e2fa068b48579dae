/*
 * Struts dispatch actions for sending a support file. One action passes the chosen file name on to
 * the send page. Another uploads that file from the logs/support folder through UploadAction and
 * stores the outcome in the uploaded attribute. A third removes the support folder under the
 * server.home directory. The upload and cancel actions forward to a fixed page whether or not they
 * fail, and only log any exception.
 */
package com.calvodex.erp.client.support;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

	public class SendSupportAction extends DispatchAction
	{
		private Logger out = Logger.getLogger("ERPLogger"); // NO I18N

		public ActionForward sendSupportInfo(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
		{

			String fileName = request.getParameter("file");// NO I18N

			request.setAttribute("FileName", fileName);
			return mapping.findForward("sendSupport");// NO I18N
		}



		public ActionForward uploadSupportFile(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
		{
			out.log(Level.WARNING,"Starting Upload .... ");
			boolean uploaded=false;

			String fromAddress = request.getParameter("fromAddress");// NO I18N
			out.log(Level.WARNING,"fromAddress " +fromAddress);
			String userMessage = request.getParameter("userMessage");// NO I18N
			out.log(Level.WARNING,"userMessage " +userMessage);
			String supportFile = request.getParameter("supportfile");// NO I18N
			out.log(Level.WARNING,"supportFile "+supportFile);


			request.setAttribute("FileName",supportFile);
			request.setAttribute("supportfile",supportFile );

			try{
				// The access check's result and any exception from it are only logged; the upload
				// below is attempted either way.
				boolean accessAvailable = UploadAction.checkUploadAccess();
				out.log(Level.WARNING,"Connection Obtained For Uploading:"+accessAvailable);
				
			}catch (Exception e) {
				out.log(Level.WARNING,"Error while obtaining Connection",e);
			}
			
			try{
				
				// only the file name is used, so the upload stays inside the support folder
				supportFile = ".." + File.separator + "logs" + File.separator + "support" + File.separator + (supportFile == null ? supportFile : new File(supportFile).getName());
				uploaded = UploadAction.uploadSupportFile( request, supportFile, fromAddress,userMessage);	

				out.log(Level.WARNING,"Uploaded:"+uploaded);

				request.setAttribute("uploaded", uploaded);


				return mapping.findForward("sendSupport");// NO I18N
			}catch (Exception e) {
				out.log(Level.WARNING,"Error while obtaining Connection"+e.toString(),e);
			}
			// Reached only when the upload threw, so the page sees uploaded as false.
			request.setAttribute("uploaded", false);
			return mapping.findForward("sendSupport");// NO I18N
		}

		public ActionForward cancelAction(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
		{

			try{
				String serverDir = System.getProperty("server.home");
				String desPath = serverDir + File.separator + "logs" + File.separator +"support"; 

				// The support folder itself is removed along with everything in it, not just its
				// contents.
				File dir = new File(desPath);

				deleteDir(dir);

				return mapping.findForward("insert");

			}catch (Exception e) {

				out.log(Level.WARNING,"Error while deleting support file"+e.toString(),e);
				return mapping.findForward("insert");
			}
		}

		/**
		 * Deletes depth first, since File.delete fails on a non-empty directory. The first failed
		 * child stops the walk and returns false, leaving the remaining entries in place. For a
		 * plain file the result is just its delete result.
		 */
		public static boolean deleteDir(File dir) {
			if (dir.isDirectory()) {
				String[] dirobject = dir.list();
				for (int i=0; i<dirobject.length; i++) {
					boolean success = deleteDir(new File(dir, dirobject[i]));
					if (!success) {
						return false;
					}
				}
			}
			return dir.delete();
		}	

}
