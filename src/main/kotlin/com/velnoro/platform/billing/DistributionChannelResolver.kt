package com.velnoro.platform.billing

import com.velnoro.p3.api.billing.DistributionChannel
import com.velnoro.music.platform.SandboxDetector

object DistributionChannelResolver {
    /**
     * Resolves the [DistributionChannel] at runtime from the
     * `tangle.distributionChannel` system property or, failing that, the
     * `P3_DISTRIBUTION_CHANNEL` environment variable. Falls back to
     * DESKTOP_DIRECT when absent or unrecognized; DESKTOP_DIRECT running
     * inside a sandbox container resolves to DESKTOP_MAC_APP_STORE.
     */
    fun resolve(): DistributionChannel {
        val raw = System.getProperty("tangle.distributionChannel")
            ?: System.getenv("P3_DISTRIBUTION_CHANNEL")
        val parsed = parseDistributionChannel(raw)
        val resolved = parsed ?: DistributionChannel.DESKTOP_DIRECT
        // Only the default channel is overridden here; an explicit channel stands.
        if (resolved == DistributionChannel.DESKTOP_DIRECT && SandboxDetector.isInSandboxContainer()) {
            return DistributionChannel.DESKTOP_MAC_APP_STORE
        }
        return resolved
    }
}
