// Stand-in for the maker's dashboard customization helper com.calvodex.ads.fw.common.layout.CustomizationHandler
// (the same rules as com.calvodex.ads.fw.layout.CustomizationHandler, whose members it inherits).
package com.calvodex.ads.fw.common.layout;

public class CustomizationHandler extends com.calvodex.ads.fw.layout.CustomizationHandler {
}
