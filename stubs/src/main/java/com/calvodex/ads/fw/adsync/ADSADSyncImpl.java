// Stand-in for the maker's framework (com.calvodex.ads.fw.adsync.ADSADSyncImpl): base class of the program's
// directory-sync receivers; the program's subclass implements every callback.
package com.calvodex.ads.fw.adsync;

public abstract class ADSADSyncImpl implements ADSyncInterface {
}
