/*
 * Provides the Discogs OAuth pieces as Koin singletons: one HMAC-SHA1 Signer, and an
 * OAuthHeaderBuilder that holds a fixed consumer key and secret and signs with that same Signer
 * instance.
 */
package com.velnoro.p3.di

import com.velnoro.p3.platform.discogs.oauth.HmacSha1Signer
import com.velnoro.p3.platform.discogs.oauth.OAuthHeaderBuilder
import com.velnoro.p3.platform.discogs.oauth.Signer
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

object DiscogsModule {
    val module: Module = module { declareDefinitions(this) }

    private fun createDiscogsClient(scope: Scope, params: ParametersHolder): Signer =
        HmacSha1Signer()

    /**
     * The signer argument resolves through the Signer single declared below, so the builder and
     * any other consumer share one instance.
     */
    private fun createDiscogsRepository(scope: Scope, params: ParametersHolder): OAuthHeaderBuilder =
        OAuthHeaderBuilder(
            "YOUR_DISCOGS_CONSUMER_KEY",
            "YOUR_DISCOGS_CONSUMER_SECRET",
            signer = scope.get()
        )

    private fun declareDefinitions(module: Module) {
        with(module) {
            single<Signer> { DiscogsModule.createDiscogsClient(this, it) }
            single<OAuthHeaderBuilder> {
                DiscogsModule.createDiscogsRepository(this, it)
            }
        }
    }
    
}
