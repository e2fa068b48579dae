/*
 * Struts action that passes the request and response to ExportUtil.exportReport, then returns no
 * forward.
 */
package com.calvodex.erp.client.reports;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExportAction extends Action {

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    
    try {
      ExportUtil.exportReport(request, response);
    } catch (Exception ex) {
      ex.printStackTrace();
      // Rethrowing unchecked lets any exception leave execute, whose signature declares none.
      throw new RuntimeException(ex);
    }
    
    // Null means Struts forwards nowhere after the export.
    return null;
  }
}
