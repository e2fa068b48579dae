// Stand-in for the maker's framework (com.calvodex.ads.fw.authentication.ADSAuthenticator): base of the product's login
// module. It is a login-module Authenticator of the persistence framework, whose fields (loginName, domainName, password,
// serviceName, request, accountDO, logger) the product's authenticate() reads and fills.
package com.calvodex.ads.fw.authentication;

public abstract class ADSAuthenticator extends com.adventnet.authentication.lm.Authenticator {
}
