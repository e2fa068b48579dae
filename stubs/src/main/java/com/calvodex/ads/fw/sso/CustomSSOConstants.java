// Stand-in for the maker's framework (com.calvodex.ads.fw.sso.CustomSSOConstants): marker of the custom SSO classes
// (cookie tickets, NTLM); their session attribute and cookie names are written out where used.
package com.calvodex.ads.fw.sso;

public interface CustomSSOConstants {
}
