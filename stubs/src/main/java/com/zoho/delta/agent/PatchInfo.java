// Stand-in for the maker's delta (auto-patch) agent (com.zoho.delta.agent.PatchInfo): a patch offered by the agent.
package com.zoho.delta.agent;

public class PatchInfo {
}
