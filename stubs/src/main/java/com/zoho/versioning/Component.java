// Stand-in for the maker's versioning library (com.zoho.versioning.Component): a versioned product component.
package com.zoho.versioning;

public interface Component {
    int compare(String versionA, String versionB);
    PatchType getPatchType(String version);
    String name();
    String version();
    String description();
    String[] componentType();
    String[][] dependencies();
}
