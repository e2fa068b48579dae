// Stand-in for the maker's Struts dashboard action com.calvodex.ads.fw.layout.LayoutAction, extended by
// the program (which supplies the dispatch methods it serves).
package com.calvodex.ads.fw.layout;

import org.apache.struts.actions.DispatchAction;

public class LayoutAction extends DispatchAction {
}
