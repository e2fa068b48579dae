/*
 * Implements AgentInputProvider with fixed answers that ask no one: every consent method returns
 * false, haltAgent returns false and getScheduleTime returns null, so the agent's requests through
 * this provider are all declined.
 */
package com.calvodex.erp.server.deltaagent;

import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.PatchInfo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public class ERPAgentInputProviderImpl implements AgentInputProvider {

	@Override
	public boolean getConsentForImportCertificate(X509Certificate cert) {
		return false;

	}

	@Override
	public LocalDateTime getScheduleTime(LocalDateTime max, SimpleDateFormat simpleDateFormat) {
		// Callers get null rather than a time, whatever max and the format are.
		return null;
	}

	@Override
	public boolean getSelfSignedPatchConsent(PatchInfo patch) {
		return false;

	}

	@Override
	public boolean getHotswapConsent(List<PatchInfo> patchlist) {
		return false;

	}

	@Override
	public boolean haltAgent() {
		return false;
	}

	@Override
	public boolean getEULAConsentForPatch(PatchInfo info) {
		return false;

	}

}
