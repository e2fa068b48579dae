// Stand-in for the maker's delta (auto-patch) agent (com.zoho.delta.agent.AgentInputProvider): the product's answers to
// the agent's prompts. No agent runs in this build.
package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public interface AgentInputProvider {
    boolean getConsentForImportCertificate(X509Certificate cert);
    LocalDateTime getScheduleTime(LocalDateTime max, SimpleDateFormat format);
    boolean getSelfSignedPatchConsent(PatchInfo patch);
    boolean getHotswapConsent(List<PatchInfo> patches);
    boolean haltAgent();
    boolean getEULAConsentForPatch(PatchInfo patch);
}
