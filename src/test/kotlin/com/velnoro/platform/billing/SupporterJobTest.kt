/*
 * Exercises the supporter billing flow against a StandInBackend: signing in, listing the supporter
 * offer, opening a checkout, being refused as an existing subscriber, and running the command-line
 * checkout. The first two tests call the backend directly through a BillingApiClient that uses a
 * session's token provider. The third test starts the program's Koin graph on a temporary folder
 * and drives runCommand. tearDown runs after every test and stops the graph before closing the
 * backend.
 */
package com.velnoro.platform.billing

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.billing.BillingStateException
import com.velnoro.p3.api.billing.CheckoutKind
import com.velnoro.p3.api.billing.ContributionInterval
import com.velnoro.p3.api.billing.ContributionRequest
import com.velnoro.p3.api.billing.DistributionChannel
import com.velnoro.p3.api.billing.SubscriptionStatus
import com.velnoro.app.runCommand
import com.velnoro.platform.auth.AuthApi2
import com.velnoro.stubs.backend.StandInBackend
import com.velnoro.stubs.backend.deviceStores
import com.velnoro.stubs.backend.signInOnDevice
import com.velnoro.stubs.backend.startProgramGraph
import com.velnoro.stubs.backend.stopProgramGraph
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SupporterJobTest {
    /**
     * JUnit fills this folder for each test, and only the command-line test uses it, as the data
     * folder of a device called laptop.
     */
    @TempDir
    lateinit var dir: File

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own backend,
     * which tearDown closes.
     */
    private val backend = StandInBackend()

    @AfterTest
    fun tearDown() {
        // The graph's EnvironmentManager is backend.environment, so the graph is stopped before
        // the server it points at is closed.
        stopProgramGraph()
        backend.close()
    }

    @Test
    fun `offers are listed and a purchase opens a checkout that never pays`() = runBlocking {
        val session = backend.signIn("hal@example.org")
        // The session's token provider authorizes every billing request made by this client.
        val billing = BillingApiClient(backend.http, backend.environment, session.tokens)

        val offers = SupporterOfferRepository(billing, DistributionChannel.DESKTOP_DIRECT, backend.logger)
        // refresh must run before state is read, because assertIs fails unless the state is
        // already Ready.
        offers.refresh()
        val offer = assertIs<OfferState.Ready>(offers.state.value).offer
        assertTrue(offer.currentPerks.isNotEmpty())
        // planFor gives null when the offer has no monthly plan, and assertNotNull turns that into
        // a failure.
        val monthly = assertNotNull(offer.planFor(ContributionInterval.MONTH))

        // Asks for a monthly contribution at the first preset amount the monthly plan offers.
        val checkout = billing.checkout(DistributionChannel.DESKTOP_DIRECT, 1, ContributionRequest(ContributionInterval.MONTH, monthly.presetsPerMonthMinor.first()))
        assertEquals(CheckoutKind.OPEN_URL, checkout.checkout.kind)
        assertNotNull(checkout.checkout.url)

        // Opening a checkout does not subscribe anyone, because nothing pays the URL: the status
        // stays NONE and the tier stays FREE.
        assertEquals(SubscriptionStatus.NONE, billing.subscription(false, 1).status)
        assertEquals(UserTier.FREE, AuthApi2(backend.http, backend.environment, session.tokens).getMe().getOrThrow().tier)
    }

    @Test
    fun `a supporter's second checkout is refused as already subscribed`() = runBlocking {
        val session = backend.signIn("ida@example.org")
        // setPaid marks the account paid in the backend's store, so the subscription is ACTIVE
        // without any checkout.
        backend.store.setPaid(session.userId)
        val billing = BillingApiClient(backend.http, backend.environment, session.tokens)
        assertEquals(SubscriptionStatus.ACTIVE, billing.subscription(false, 1).status)
        // For an active subscriber, checkout throws BillingStateException instead of returning a
        // checkout.
        assertFailsWith<BillingStateException> { billing.checkout(DistributionChannel.DESKTOP_DIRECT, 1, null) }
        // runBlocking returns its block's last value, and the JUnit method must return Unit, not
        // the exception that assertFailsWith returns.
        Unit
    }

    @Test
    fun `checkout takes a monthly amount for a yearly plan and names an amount outside the offer's range`() {
        // deviceStores keeps this device's settings and session in memory.
        val koin = startProgramGraph(File(dir, "laptop"), backend, deviceStores())
        runBlocking { koin.signInOnDevice(backend, "vic@example.org", paid = false) }
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        // Both buffers grow across calls, so each later check searches all output written so far.
        fun run(vararg words: String) = runCommand(koin, words.toList(), PrintStream(out, true), PrintStream(err, true))

        // A yearly plan is given a monthly amount of 5 and must exit with 0; the error buffer is
        // the failure message.
        assertEquals(0, run("checkout", "year", "5"), err.toString())
        assertContains(out.toString(), "Checkout opened: ")
        // A monthly amount of 1 falls outside the offer's range, so the command exits with 1 and
        // explains why on err.
        assertEquals(1, run("checkout", "month", "1"))
        assertContains(err.toString(), "outside the offer's range")
    }
}
