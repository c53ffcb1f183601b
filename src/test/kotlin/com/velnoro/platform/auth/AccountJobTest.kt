/*
 * Runs the auth clients AuthApi and AuthApi2 against StandInBackend's HTTP client and environment,
 * closing the backend after each test. The first test registers, logs in and stores the session in
 * AuthStateService. It then calls getMe through a UserSessionAuthTokenProvider built on that
 * state, so the token AuthApi2 sends comes from the signed-in session. The other tests check the
 * HTTP statuses for a wrong password and a taken email. They also check that a username can be set
 * only once per account and is refused when another account holds it in any case.
 */
package com.velnoro.platform.auth

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider
import com.velnoro.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull

class AccountJobTest {
    private val backend = StandInBackend()

    @AfterTest
    fun tearDown() = backend.close()

    @Test
    fun `register, sign in and ask who I am through the program's auth clients`() = runBlocking {
        val api = AuthApi(backend.http, backend.environment)
        // register returns a result instead of throwing; assertIs fails the test on any other
        // result and casts to Success.
        val registered = assertIs<AuthApi.ApiResult.Success<*>>(api.register("ada@example.org", "correct horse", null, false))
        assertNotNull(registered.data)

        val login = assertIs<AuthApi.ApiResult.Success<com.velnoro.p3.api.auth.LoginResponse>>(api.login("ada@example.org", "correct horse", false))
        assertEquals(UserTier.FREE, login.data.tier)
        val state = AuthStateService(SessionStore(PropertiesSettings(Properties())), backend.logger)
        // The not-null assertions require login to return a user id and a refresh token, both of
        // which onSignedIn takes.
        state.onSignedIn(login.data.userId!!, "ada@example.org", login.data.accessToken, login.data.refreshToken!!, login.data.tier)

        val me = AuthApi2(backend.http, backend.environment, UserSessionAuthTokenProvider(state, backend.http, backend.environment, backend.logger))
            .getMe().getOrThrow()
        assertEquals("ada@example.org", me.email)
        assertEquals(login.data.userId, me.userId)
        assertEquals(UserTier.FREE, me.tier)
    }

    @Test
    fun `a wrong password or a taken email is refused with the server's status`() = runBlocking {
        val api = AuthApi(backend.http, backend.environment)
        api.register("bo@example.org", "right", null, false)
        assertEquals(401, assertIs<AuthApi.ApiResult.Error>(api.login("bo@example.org", "wrong", false)).statusCode)
        // The email differs only in case yet gets 409, so emails are compared ignoring case.
        assertEquals(409, assertIs<AuthApi.ApiResult.Error>(api.register("BO@example.org", "other", null, false)).statusCode)
    }

    @Test
    fun `a username can be set once and is kept from others`() = runBlocking {
        val first = backend.signIn("cy@example.org")
        val second = backend.signIn("di@example.org")
        val firstApi = AuthApi2(backend.http, backend.environment, first.tokens)
        assertEquals(CredentialState.Set("cy_sound"), firstApi.setUsername("cy_sound"))
        // A second change on the same account gives AlreadyChanged, not Set.
        assertEquals(CredentialState.AlreadyChanged, firstApi.setUsername("cy_other"))
        // CY_SOUND clashes with cy_sound, so usernames are also compared ignoring case.
        assertEquals(CredentialState.Taken, AuthApi2(backend.http, backend.environment, second.tokens).setUsername("CY_SOUND"))
        assertEquals("cy_sound", firstApi.getMe().getOrThrow().username)
    }
}
