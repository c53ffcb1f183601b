/*
 * Verification ends in one of three cases: an update ready to apply with its download URL and
 * plan, a rejection with its reason, or no signature.
 */
package com.velnoro.p3.domain.update

/** Outcome of verifying a signed update manifest. */
sealed class VerificationResult {
    data class Ready(
        val manifest: SignedUpdateManifest,
        private val bytes: ByteArray,
        val url: String,
        val plan: UpdatePlan,
    ) : VerificationResult()

    data class Rejected(val reason: String) : VerificationResult()

    data object Unsigned : VerificationResult()
}
