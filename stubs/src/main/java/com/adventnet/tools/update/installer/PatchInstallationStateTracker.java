// Stand-in for the maker's update manager (com.adventnet.tools.update.installer.PatchInstallationStateTracker).
package com.adventnet.tools.update.installer;

public interface PatchInstallationStateTracker {
    void onNotify(String patch, PatchInstallationState state);
}
