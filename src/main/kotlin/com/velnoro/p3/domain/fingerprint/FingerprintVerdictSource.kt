/*
 * Supplies stored fingerprint match verdicts as an AudioVerdictSource, only while the developer
 * flag is on.
 */
package com.velnoro.p3.domain.fingerprint

import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.domain.merge.AudioVerdictSource

class FingerprintVerdictSource(
    private val features: DevOptionsFlagStateSource,
    private val fingerprints: FingerprintRepository
) : AudioVerdictSource {
    // Read fingerprint verdicts when enabled.
    override suspend fun loadVerdicts(): Map<Pair<Long, Long>, AudioVerdict> = if (features.fingerprintMatchingEnabled.value)
        /**
         * The flag is read on every call, and when it is off the result is an empty map.
         */
        fingerprints.loadAllMatches().mapValues { it.value.toVerdict() } else emptyMap()
}
