/*
 * Checks that OpenSubsonicAccountStore keeps both accounts when two saves overlap. The preferences
 * are wrapped so that latches force the interleaving: Bob reads the stored list while Alice's
 * write is held, and Bob's write waits until Alice's save has finished. The final list can only
 * hold both accounts if Bob's save does more than write back the list it read before Alice's
 * write.
 */
package com.velnoro.music.platform.opensubsonic

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.app.data.preferences.SettingsPreferencesRepository
import com.velnoro.music.platform.platformLogger
import com.velnoro.p3.di.AppModules4
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import org.koin.dsl.koinApplication
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals

class OpenSubsonicAccountStoreTest {

    @Test
    fun `two sign-ins saved at the same time are both kept`() {
        // In-memory settings, so the test touches no files.
        val stored = SettingsPreferencesRepository(
            settings = PropertiesSettings(Properties()),
            onRoamingValueChanged = AppModules4.RootSyncForwarder(koinApplication().koin),
            ready = true,
        )
        val bobRead = CountDownLatch(1)
        val aliceSaved = CountDownLatch(1)
        // The threads are created before the store exists, so they reach it through lateinit.
        lateinit var store: OpenSubsonicAccountStore
        fun account(user: String) = OpenSubsonicAccount("https://music.example.org", user, OpenSubsonicProfile.PersonalServer())
        val alice = thread(start = false) { store.saveAccount(account("alice")); aliceSaved.countDown() }
        val bob = thread(start = false) { store.saveAccount(account("bob")) }
        // Alice's write waits until Bob has read the stored list, Bob's until Alice's save is done.
        val preferences = object : PreferencesRepository by stored {
            override fun openSubsonicAccountsJson(): String? =
                stored.openSubsonicAccountsJson().also { if (Thread.currentThread() == bob) bobRead.countDown() }

            override fun setOpenSubsonicAccountsJson(json: String?) {
                // The one-second limits keep the test from hanging if the store makes one save
                // wait for the other.
                if (Thread.currentThread() == alice) bobRead.await(1, TimeUnit.SECONDS)
                if (Thread.currentThread() == bob) aliceSaved.await(1, TimeUnit.SECONDS)
                stored.setOpenSubsonicAccountsJson(json)
            }
        }
        store = OpenSubsonicAccountStore(preferences, Json, platformLogger())
        alice.start(); bob.start(); alice.join(); bob.join()

        assertEquals(setOf("alice", "bob"), store.refreshAccounts().map { it.username }.toSet())
    }
}
