/*
 * Forwards each account ID from the auth account-event flow to the worker, in order.
 */
package com.velnoro.platform.bandcampdownloads

class AccountEventLambda(private val worker: BandcampDownloadWorker) {
    suspend operator fun invoke() {
        worker.auth.accountEvents().collect { accountId ->
            worker.onAccountEvent(accountId)
        }
    }
}
