/*
 * Runs up to two independent connection probes: full access by album and track title, and the
 * profile by artist name. A probe is skipped when its inputs are blank. The result reports both
 * errors and whether either probe succeeded.
 */
package com.velnoro.music.platform

internal class FullAccessChecker(
  private val client: BandcampSyncer,
  private val profileApi: BandcampFullAccessManager,
) {
  suspend fun checkFullAccess(
    artistName: String?,
    albumTitle: String?,
    trackTitle: String?,
  ): BandcampConnectOutcome {
    val hasFullAccessProbe = !albumTitle.isNullOrBlank() && !trackTitle.isNullOrBlank()
    val fullAccessError = if (hasFullAccessProbe) {
      profileApi.connectFullAccess(albumTitle.orEmpty(), trackTitle.orEmpty()).leftOrNull()
    } else null

    val hasProfileId = !artistName.isNullOrBlank()
    val profileError = if (hasProfileId) {
      client.connect(artistName.orEmpty().trim()).leftOrNull()?.let {
        // An account mismatch becomes OtherAccount, and any other failure becomes NotFound.
        if (it is AccountMismatchException) BandcampProfileConnectError.OtherAccount
        else BandcampProfileConnectError.NotFound
      }
    } else null

    // Because && binds tighter than ||, a skipped probe never counts as a success.
    val fullAccessConnected = hasFullAccessProbe && fullAccessError == null ||
      hasProfileId && profileError == null

    return BandcampConnectOutcome(
      profileError = profileError,
      fullAccessError = fullAccessError,
      anyConnected = fullAccessConnected,
    )
  }
}
