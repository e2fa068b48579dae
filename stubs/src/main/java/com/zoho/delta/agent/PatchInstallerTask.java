// Stand-in for the maker's delta (auto-patch) agent (com.zoho.delta.agent.PatchInstallerTask): the agent's install
// step. No agent runs in this build, so there is nothing to install.
package com.zoho.delta.agent;

public class PatchInstallerTask {
}
