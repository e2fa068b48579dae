// Stand-in for the maker's framework host (com.adventnet.mfw): the version check a backup/restore asks the product for.
package com.adventnet.mfw;

public interface VersionHandler {
    String getCurrentVersion();

    long getCurrentBuildNumber();

    boolean isCompatible(String buildNumber);
}
