/*
 * Returns the value of the request cookie named JSESSIONIDERPSSO as the IAM cookie, for an
 * authentication provider built on ZSecAuthenticationProviderImpl.
 */
package com.calvodex.erp.server.security;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;

import javax.servlet.http.HttpServletRequest;

public class ERPZSecAuthenticationProviderImpl extends ZSecAuthenticationProviderImpl{
    
	 public String GET_IAM_COOKIE(HttpServletRequest request) {
		 String iamCookie = SecurityUtil.getCookie(request,"JSESSIONIDERPSSO");
		 return iamCookie;
	 }

}
