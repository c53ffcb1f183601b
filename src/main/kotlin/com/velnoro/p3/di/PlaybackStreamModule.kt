/*
 * Registers Koin singletons that turn tracks into playable URLs: a PlaybackResolver, a
 * StreamingUrlResolver built on the TrackUrlResolver from the core module, and a
 * NativeStreamResolver. The NativeStreamResolver gets its manifest and preview lookups through
 * anonymous adapters over TidalApi and AppleMusicPlatform.
 */
package com.velnoro.p3.di

import com.velnoro.streaming.domain.playback.PlaybackResolver
import com.velnoro.streaming.domain.playback.StreamingUrlResolver
import com.velnoro.streaming.domain.playback.TrackUrlResolver
import com.velnoro.streaming.domain.playback.UrlResolver
import com.velnoro.p3.domain.playback.stream.CurrentFormat
import com.velnoro.p3.domain.playback.stream.ManifestLoader
import com.velnoro.p3.domain.playback.stream.NativeStreamResolver
import com.velnoro.p3.domain.playback.stream.StreamResolver
import com.velnoro.p3.domain.playback.stream.TrackUrlSource
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.AppleMusicPlatform
import com.velnoro.p3.platform.tidal.api.TidalApi
import com.velnoro.p3.platform.tidal.models.TidalManifestType
import com.velnoro.p3.platform.tidal.models.TidalTrackManifest
import org.koin.dsl.bind
import org.koin.dsl.module

object PlaybackStreamModule {
    val module =
        module {
            single { PlaybackResolver() }
            // bind exposes this instance as UrlResolver too, and TrackUrlResolver and Logger2 must
            // already be registered when it is built.
            single { StreamingUrlResolver(get<TrackUrlResolver>(), get<Logger2>()) } bind UrlResolver::class
            single<StreamResolver> {
                NativeStreamResolver(
                    manifestRepository =
                        object : ManifestLoader {
                            // get runs inside each call rather than at registration, so TidalApi
                            // is fetched from Koin on every manifest load and needn't exist until
                            // the first one.
                            override suspend fun loadManifest(
                                trackId: String,
                                type: TidalManifestType,
                            ): TidalTrackManifest = get<TidalApi>().getManifest(trackId, type)
                        },
                    previewSource =
                        object : TrackUrlSource {
                            // Apple Music's preview URL, or null, is passed through unchanged, and
                            // AppleMusicPlatform is likewise looked up on each call.
                            override suspend fun fetchPreviewUrl(
                                catalogId: String,
                            ): String? = get<AppleMusicPlatform>().getPreviewUrl(catalogId)
                        },
                    format = CurrentFormat.format,
                )
            }
        }
}
