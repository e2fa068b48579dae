// Stand-in for the maker's update manager (com.adventnet.tools.update.installer.PatchInstallationState): stages of a
// patch installation reported to trackers.
package com.adventnet.tools.update.installer;

public enum PatchInstallationState { PATCH_VALIDATION_FAILED }
