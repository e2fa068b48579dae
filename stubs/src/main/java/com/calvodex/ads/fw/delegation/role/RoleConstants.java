// Stand-in for the maker's framework (com.calvodex.ads.fw.delegation.role.RoleConstants): names of the authorization
// roles (AaaRole.NAME) that make a product user a super administrator.
package com.calvodex.ads.fw.delegation.role;

public interface RoleConstants {
    String[] SUPER_ADMIN_ROLES = {"Admin", "log360"};
}
