/*
 * Extends PatchInstallerTask with no members of its own, inheriting all behavior.
 */
package com.calvodex.erp.server.deltaagent;

import com.zoho.delta.agent.PatchInstallerTask;

public class ERPPatchInstallerTaskImpl extends PatchInstallerTask {



}
