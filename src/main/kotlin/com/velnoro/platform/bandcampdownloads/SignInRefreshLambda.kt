/*
 * Resumes the worker's downloads only when signed in; false does nothing.
 */
package com.velnoro.platform.bandcampdownloads

class SignInRefreshLambda(private val worker: BandcampDownloadWorker) {
    suspend operator fun invoke(signedIn: Boolean) {
        if (signedIn) {
            worker.resumeDownloads()
        }
    }
}
