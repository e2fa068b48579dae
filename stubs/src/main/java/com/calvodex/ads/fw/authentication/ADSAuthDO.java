// Stand-in for the maker's framework (com.calvodex.ads.fw.authentication.ADSAuthDO): one authenticator (an
// authentication module such as a second-factor mode) offered at a login step.
package com.calvodex.ads.fw.authentication;

public class ADSAuthDO {
    private final Long id;
    private final String name;

    public ADSAuthDO(Long id, String name) { this.id = id; this.name = name; }

    public Long getId() { return id; }
    public String getName() { return name; }
}
