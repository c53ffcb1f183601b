/*
 * Takes a user's music server from a typed address to a stored account. connect normalizes the
 * address and probes it, producing an OpenSubsonicServer. connectAccount takes that server, builds
 * API-key or salted-token auth and checks it with checkSubsonicAuth, optionally verifies a
 * Funkwhale token, creates the source, and only then saves the account. A Funkwhale sign-in takes
 * two calls in order: obtainFunkwhaleClient returns a start holding the client and PKCE values
 * that completeFunkwhaleSignIn needs to exchange the code. Accounts saved in accountStore are read
 * back later for counting, flags, username lists and token updates.
 */
package com.velnoro.music.platform.opensubsonic

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.p3.logging.Logger
import com.velnoro.music.platform.BandcampFullAccessConnectError
import com.velnoro.music.platform.BandcampFullAccessManager
import com.velnoro.music.platform.opensubsonic.OpenSubsonicConnectError.ApiKeyUnsupported
import com.velnoro.music.platform.opensubsonic.OpenSubsonicConnectError.BandcampUnavailable
import com.velnoro.music.platform.opensubsonic.OpenSubsonicConnectError.FunkwhaleTokenRejected
import com.velnoro.music.platform.opensubsonic.OpenSubsonicConnectError.NotASubsonicServer
import com.velnoro.music.platform.opensubsonic.OpenSubsonicConnectError.Rejected
import com.velnoro.music.platform.opensubsonic.OpenSubsonicConnectError.Unreachable
import com.velnoro.p3.platform.subsonic.ApiKeyAuth
import com.velnoro.p3.platform.subsonic.SubsonicAuth
import com.velnoro.p3.platform.subsonic.SubsonicClient
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import com.velnoro.p3.platform.subsonic.SubsonicException
import com.velnoro.p3.platform.subsonic.SubsonicException.ErrorResponseException
import com.velnoro.p3.platform.subsonic.SubsonicException.HttpStatusException
import java.util.concurrent.CancellationException
import kotlin.random.Random

/**
 * Connects a user's music server: probes it, checks the credentials, creates
 * the source for the account and remembers the account.
 */
internal class OpenSubsonicConnector(
    private val subsonicApi: SubsonicClient,
    private val bandcampApi: FunkwhaleApi,
    private val accountStore: OpenSubsonicAccountStore,
    private val sourceRepository: SourceRepository,
    private val bandcampAuth: BandcampFullAccessManager,
    private val funkwhaleOAuth: FunkwhaleOAuth,
    private val random: Random,
    private val logger: Logger,
) {
    /**
     * Probe [serverUrl]. Bandcamp needs no probe. When the user typed no
     * scheme and the first probe fails, retries over plain `http://`, keeping
     * the first failure if that fails too.
     */
    suspend fun connect(serverUrl: String): Either<OpenSubsonicConnectError, OpenSubsonicServer> {
        // The Bandcamp check and both probes use the normalized address, while the scheme test
        // below looks at the raw input.
        val base = OpenSubsonicAccount.normalizeServerUrl(serverUrl)
        // Bandcamp makes no network call here: it gets a fixed endpoint, a null serverVersion and
        // openSubsonic false.
        if (OpenSubsonicProfile.isBandcampUrl(base)) {
            return Either.Right(
                OpenSubsonicServer(
                    serverUrl = "https://bandcamp.com/api/subsonic",
                    profile = OpenSubsonicProfile.Bandcamp,
                    serverVersion = null,
                    openSubsonic = false,
                ),
            )
        }
        val asTyped = probeServer(base)
        // The result is returned as is when the probe succeeded or the raw input contained a
        // scheme. Only scheme-less input that failed gets the plain-http retry.
        if (!asTyped.isLeft() || "://" in serverUrl.trim()) return asTyped
        val promoted = "http://${base.removePrefix("https://")}"
        // The fallback is kept only if it succeeds. Otherwise the first probe's error is returned,
        // so the user sees why the address as typed failed.
        return probeServer(promoted).takeIf(Either<*, *>::isRight) ?: asTyped
    }

    /**
     * Maps fetchServerInfo onto a result: any thrown exception becomes Unreachable, a null answer
     * becomes NotASubsonicServer, and anything else becomes a server whose profile is resolved
     * from both the URL and the info.
     */
    private suspend fun probeServer(
        serverUrl: String,
    ): Either<OpenSubsonicConnectError, OpenSubsonicServer> {
        val info =
            try {
                subsonicApi.fetchServerInfo(serverUrl)
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the generic Exception catch below cannot swallow
                // coroutine cancellation. Every catch block in this class follows the same
                // pattern.
                throw cause
            } catch (cause: Exception) {
                // Only the exception's class name is logged, not its message.
                logger.warn(TAG) { describeUnreachable(cause) }
                return Either.Left(OpenSubsonicConnectError.Unreachable)
            }
        return info?.let {
                Either.Right(
                    OpenSubsonicServer(
                        serverUrl = serverUrl,
                        profile = OpenSubsonicProfile.resolve(serverUrl, it),
                        serverVersion = it.serverVersion,
                        openSubsonic = it.openSubsonic,
                    ),
                )
            }
            ?: Either.Left(OpenSubsonicConnectError.NotASubsonicServer)
    }

    /**
     * Check the credentials and add the account. A missing [apiKey] means
     * salted token auth from the password; otherwise the API key is used. A
     * present [funkwhale] sign-in is kept only on a Funkwhale server, after
     * confirming its token acts as the same user.
     */
    suspend fun connectAccount(
        server: OpenSubsonicServer,
        username: String,
        password: String?,
        apiKey: String?,
        funkwhale: FunkwhaleSignIn?,
        funkwhaleInstanceProfile: Boolean?,
        allowBandcampFullAccess: Boolean,
    ): Either<OpenSubsonicConnectError, ServerSelection> {
        // Bandcamp skips Subsonic auth entirely. It hands the untrimmed username to bandcampAuth,
        // and a null password is passed as an empty string.
        if (server.profile is OpenSubsonicProfile.Bandcamp) {
            // When full access is not allowed, the call fails before anything is contacted.
            if (!allowBandcampFullAccess) return Either.Left(BandcampUnavailable)
            return when (val result = bandcampAuth.connectFullAccess(username, password.orEmpty())) {
                is Either.Right -> Either.Right(ServerSelection.Bandcamp)
                is Either.Left ->
                    Either.Left(
                        when (result.value) {
                            // Unavailable maps to Unreachable, while Rejected and DifferentAccount
                            // both map to Rejected, so the caller cannot tell those two apart.
                            BandcampFullAccessConnectError.Unavailable -> Unreachable
                            BandcampFullAccessConnectError.Rejected,
                            BandcampFullAccessConnectError.DifferentAccount,
                            -> Rejected
                        },
                    )
            }
        }
        // A blank or whitespace-only key counts as absent, so the account falls back to password
        // auth.
        val cleanApiKey = apiKey?.trim()?.takeIf(String::isNotEmpty)
        val auth: SubsonicAuth =
            if (cleanApiKey != null) {
                ApiKeyAuth(username.trim(), cleanApiKey)
            } else {
                // Each call draws a fresh salt from the injected random. The password is trimmed,
                // so leading and trailing spaces are dropped before the token is made.
                SubsonicCredentials.create(username.trim(), password.orEmpty().trim(), SubsonicCredentials.randomSalt(random))
            }
        // The Funkwhale sign-in is silently ignored, not reported as an error, when its access
        // token is blank or the server's profile is not Funkwhale.
        val token =
            funkwhale?.takeIf { it.accessToken.isNotBlank() && server.profile is OpenSubsonicProfile.Funkwhale }
        // Subsonic auth is checked first, and its error is returned before the Funkwhale token is
        // ever tried.
        checkSubsonicAuth(server, auth, hasApiKey = cleanApiKey != null)?.let { return Either.Left(it) }
        // The token must act as the trimmed username, matched case-insensitively inside
        // checkFunkwhaleToken.
        token?.let {
            checkFunkwhaleToken(server.serverUrl, expectedUsername = username.trim(), accessToken = it.accessToken)
                ?.let { reason -> return Either.Left(reason) }
        }
        // Salt and token are stored only for password auth. With an API key both stay null and
        // apiKey holds the key instead.
        val credentials = auth as? SubsonicCredentials
        val account =
            OpenSubsonicAccount(
                serverUrl = server.serverUrl,
                username = username.trim(),
                profile = server.profile,
                salt = credentials?.salt,
                token = credentials?.token,
                apiKey = cleanApiKey,
                restToken = token?.accessToken,
                oauthClient = token?.client,
                refreshToken = token?.refreshToken,
                ownsLibrary = funkwhaleInstanceProfile.takeIf { server.profile is OpenSubsonicProfile.PersonalServer },
            )
        // A failure to create the source is reported as Unreachable and returns before
        // saveAccount, so nothing is stored for that attempt.
        val source =
            sourceRepository.createOpenSubsonic(account.username, account.serverUrl).getOrNull()
                ?: return Either.Left(Unreachable)
        // The account is saved only after the source exists, which keeps stored accounts paired
        // with sources.
        accountStore.saveAccount(account)
        logger.info(TAG) { describeConnected(server, source) }
        return Either.Right(ServerSelection.Server(source, account))
    }

    /**
     * Checks a username and password against [server] without adding an
     * account; `null` when they work.
     */
    suspend fun connectWithCredentials(
        server: OpenSubsonicServer,
        username: String,
        password: String,
    ): OpenSubsonicConnectError? =
        checkSubsonicAuth(
            server,
            SubsonicCredentials.create(username.trim(), password.trim(), SubsonicCredentials.randomSalt(random)),
            hasApiKey = false,
        )

    /**
     * Starts a Funkwhale sign-in: reuses the app already registered for this
     * server, or registers one, and builds the authorize URL. The code comes
     * back on the loopback callback.
     */
    suspend fun obtainFunkwhaleClient(
        serverUrl: String,
    ): Either<FunkwhaleSignInError, FunkwhaleSignInStart> {
        val server = OpenSubsonicAccount.normalizeServerUrl(serverUrl)
        // Reuses the first saved client whose account has the same server (compared
        // case-insensitively) and the same redirect URI. Registration happens only when no saved
        // client matches.
        val client =
            accountStore.refreshAccounts().firstNotNullOfOrNull { saved ->
                val usable = saved.serverUrl.equals(server, ignoreCase = true) && saved.oauthClient?.redirectUri == FUNKWHALE_REDIRECT_URI
                saved.oauthClient.takeIf { usable }
            } ?: try {
                funkwhaleOAuth.registerApp(server, FUNKWHALE_REDIRECT_URI)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: FunkwhaleRegistrationError) {
                // A registration refusal becomes RegistrationRefused. Any other failure, caught
                // below, becomes Unreachable.
                logger.warn(TAG) { describeFunkwhaleRefusal(cause) }
                return Either.Left(FunkwhaleSignInError.RegistrationRefused)
            } catch (cause: Exception) {
                logger.warn(TAG) { describeRegistrationFailure(cause) }
                return Either.Left(FunkwhaleSignInError.Unreachable)
            }
        // Each start gets fresh PKCE values, even when the client is reused. The challenge and
        // state go into the authorize URL, and the verifier stays in the start for the exchange.
        val config = FunkwhaleClientConfig.create()
        return Either.Right(
            FunkwhaleSignInStart(
                serverUrl = server,
                client = client,
                pkce = config,
                authorizeUrl = funkwhaleOAuth.buildAuthorizationUrl(server, client, config.challenge, config.state),
            ),
        )
    }

    /** Exchange the callback code and keep the tokens only when they act as [expectedUsername]. */
    suspend fun completeFunkwhaleSignIn(
        start: FunkwhaleSignInStart,
        code: String,
        expectedUsername: String,
    ): Either<FunkwhaleSignInError, FunkwhaleSignIn> {
        val token =
            try {
                // The exchange needs the same client and the verifier from the start that built
                // the authorize URL.
                funkwhaleOAuth.exchangeAuthorizationCode(start.serverUrl, start.client, code, start.pkce.verifier)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: FunkwhaleHttpError) {
                logger.warn(TAG) { describeSignInCodeFailure(cause) }
                return Either.Left(
                    if (cause.isAuthFailure || cause.status == 400) {
                        FunkwhaleSignInError.Rejected
                    } else {
                        FunkwhaleSignInError.Unreachable
                    },
                )
            } catch (cause: Exception) {
                logger.warn(TAG) { describeSignInFailure(cause) }
                return Either.Left(FunkwhaleSignInError.Unreachable)
            }
        // Every error from the token check, including Unreachable, is reported here as Rejected.
        checkFunkwhaleToken(start.serverUrl, expectedUsername, token.accessToken)
            ?.let { return Either.Left(FunkwhaleSignInError.Rejected) }
        // The client from the start is carried along, so a later save can keep it with the tokens.
        return Either.Right(
            FunkwhaleSignIn(
                accessToken = token.accessToken,
                refreshToken = token.refreshToken,
                client = start.client,
            ),
        )
    }

    /**
     * Store new Funkwhale tokens on [subsonic]'s saved account and clear its
     * roamed flag. Keeps the saved OAuth client when [funkwhale] has none.
     * Does nothing when there is no saved account.
     */
    fun updateFunkwhaleToken(
        subsonic: Source.OpenSubsonic,
        funkwhale: FunkwhaleSignIn,
    ) {
        // Without a saved account for this source the call is a no-op.
        val account = accountStore.findAccount(subsonic) ?: return
        // A sign-in without a client keeps the account's existing one, so the refresh token stays
        // usable with its client.
        val client = funkwhale.client ?: account.oauthClient
        // Replaces both tokens and sets uploadsSignInExpired to false in a single save.
        accountStore.saveAccount(
            account.copy(
                restToken = funkwhale.accessToken,
                refreshToken = funkwhale.refreshToken,
                oauthClient = client,
                uploadsSignInExpired = false,
            ),
        )
    }

    /**
     * Add up the song count the server reports on every album. `null` when
     * there is no saved account for [subsonic] or the server won't answer.
     */
    suspend fun countAlbumSongs(subsonic: Source.OpenSubsonic): Int? {
        val account = accountStore.findAccount(subsonic) ?: return null
        return try {
            // Albums with no reported songCount count as zero, and a server with no albums gives
            // 0, not null.
            subsonicApi
                .getAlbumSummaries(account.serverUrl, account.auth)
                .sumOf { it.songCount ?: 0 }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            logger.warn(TAG) { describeCountFailure(cause) }
            null
        }
    }

    /** Sets the roamed flag on [role]'s saved account. */
    fun setAccountFlag(
        role: Source.OpenSubsonic,
        roamed: Boolean,
    ) = accountStore.setRoamed(role, roamed)

    /** Forgets the account. */
    fun removeAccount(role: Source.OpenSubsonic) = accountStore.removeAccount(role)

    /**
     * Lists the usernames of saved accounts on a server, in the store's order, so callers can
     * offer existing sign-ins.
     */
    fun getUsernamesForServer(serverUrl: String): List<String> {
        // Only the input is normalized. Saved serverUrl values are just lowercased, so both sides
        // are compared case-insensitively.
        val target = OpenSubsonicAccount.normalizeServerUrl(serverUrl).lowercase()
        return accountStore
            .refreshAccounts()
            .filter { it.serverUrl.lowercase() == target }
            .map { it.username }
    }

    /** `null` when these credentials work against [server]. */
    private suspend fun checkSubsonicAuth(
        server: OpenSubsonicServer,
        auth: SubsonicAuth,
        hasApiKey: Boolean,
    ): OpenSubsonicConnectError? {
        // One try block covers both the extension query and checkAuth, so a failure in either is
        // mapped the same way.
        return try {
            // An API key needs the server to advertise the apiKeyAuthentication extension.
            if (hasApiKey && server.openSubsonic) {
                // The extension query runs only on OpenSubsonic servers. A plain Subsonic server
                // with an API key goes straight to checkAuth.
                val supported = subsonicApi.getExtensions(server.serverUrl, auth)
                supported.none { "apiKeyAuthentication" == it.name }
                    .let { rejected -> if (rejected) return ApiKeyUnsupported }
            }
            // checkAuth returning without throwing is taken as success; its result is not read.
            subsonicApi.checkAuth(server.serverUrl, auth)
            null
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: SubsonicException) {
            // Checks run in order: the API-key codes first, then auth errors, then every remaining
            // Subsonic error becomes NotASubsonicServer.
            logger.warn(TAG) { describeSubsonicException(cause) }
            // Error 41 or 42 on an API-key sign-in means the server won't take the key.
            if (cause is ErrorResponseException &&
                cause.code in listOf(41, 42) &&
                hasApiKey
            ) {
                return ApiKeyUnsupported
            }
            // Since && binds tighter than ||, this reads as an error response that is an auth
            // error, or an HTTP 401 or 403. For example, HTTP 500 falls through to
            // NotASubsonicServer.
            if (cause is ErrorResponseException && cause.isAuthError ||
                cause is HttpStatusException && (cause.code == 401 || cause.code == 403)
            ) {
                Rejected
            } else {
                NotASubsonicServer
            }
        } catch (cause: Exception) {
            // Any failure that is not a SubsonicException, such as an I/O error, counts as
            // Unreachable.
            logger.warn(TAG) { describeSubsonicSignInFailure(cause) }
            Unreachable
        }
    }

    /**
     * Check that the tracks on one sample page seen with [accessToken] are
     * attributed only to [expectedUsername]; `null` when they are.
     */
    private suspend fun checkFunkwhaleToken(
        serverUrl: String,
        expectedUsername: String,
        accessToken: String,
    ): OpenSubsonicConnectError? =
        try {
            // Makes a single fetchAllTracks call with the candidate token. It is the only use of
            // bandcampApi in this class.
            val tracks = bandcampApi.fetchAllTracks(serverUrl, accessToken, 1)
            // Tracks without attribution are dropped, and the set removes repeated names.
            val viewers =
                tracks
                    .mapNotNull { it.attributedTo?.preferredUsername }
                    .toSet()
            // all on an empty set is true, so a library with no attributed tracks passes. Names
            // are compared ignoring case, so "Foo" matches "foo".
            if (viewers.all { it.equals(expectedUsername, ignoreCase = true) }) {
                null
            } else {
                FunkwhaleTokenRejected
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: FunkwhaleHttpError) {
            logger.warn(TAG) { describeTokenCheckHttp(cause) }
            // A 401 or 403 means the server refused the token. Any other status counts as
            // Unreachable.
            if (cause.isAuthFailure) FunkwhaleTokenRejected else Unreachable
        } catch (cause: Exception) {
            // Failures other than HTTP errors, such as parse or network errors, are reported as
            // Unreachable.
            logger.warn(TAG) { describeTokenCheckFailure(cause) }
            Unreachable
        }

    private companion object {
        /**
         * Every log line in this class uses this tag.
         */
        const val TAG = "OpenSubsonicConnector"

        /**
         * Registration and the reuse check both compare against this exact URI. Changing it stops
         * previously registered clients from being reused.
         */
        const val FUNKWHALE_REDIRECT_URI = "http://localhost:8892/callback"

        /**
         * The failure descriptions log only the exception class or HTTP status, never the message.
         * describeSubsonicException is the only one that includes a message.
         */
        fun describeUnreachable(cause: Exception) = "Music server did not answer: ${cause::class.simpleName}"

        /**
         * A profile without a serverType is logged as "subsonic".
         */
        fun describeConnected(
            server: OpenSubsonicServer,
            source: Source.OpenSubsonic,
        ) = "Connected music server ${server.profile.serverType ?: "subsonic"} as source ${source.id}"

        fun describeFunkwhaleRefusal(cause: FunkwhaleRegistrationError) = "Funkwhale refused app registration: HTTP ${cause.status}"

        fun describeRegistrationFailure(cause: Exception) = "Funkwhale app registration failed: ${cause::class.simpleName}"

        fun describeSignInCodeFailure(cause: FunkwhaleHttpError) = "Funkwhale didn't take the sign-in code: HTTP ${cause.status}"

        fun describeSignInFailure(cause: Exception) = "Funkwhale sign-in failed: ${cause::class.simpleName}"

        fun describeCountFailure(cause: Exception) = "Couldn't count the library: ${cause::class.simpleName}"

        fun describeSubsonicException(cause: SubsonicException) = "Music server sign-in failed: ${cause.message}"

        fun describeSubsonicSignInFailure(cause: Exception) = "Music server sign-in failed: ${cause::class.simpleName}"

        fun describeTokenCheckHttp(cause: FunkwhaleHttpError) = "Funkwhale token check failed: HTTP ${cause.status}"

        fun describeTokenCheckFailure(cause: Exception) = "Funkwhale token check failed: ${cause::class.simpleName}"
    }
}
