// Stand-in for the Skype for Business module (com.calvodex.skype.server.scheduler.SkypeLicenseManagementTask), which
// is not part of this build: its licence-management schedules cannot run.
package com.calvodex.skype.server.scheduler;

public class SkypeLicenseManagementTask {
    public static void runNow(Long scheduleId) {
        throw new UnsupportedOperationException("Skype for Business licence management is not part of this build");
    }
}
