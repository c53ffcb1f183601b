/*
 * Builds one Koin module that wires the sound-analysis, sound-profile and fingerprint components
 * together, with each definition handing off to a private factory that pulls its dependencies from
 * the resolving scope by type or by named qualifier. Every definition is a single and none is
 * marked for eager creation, so each is built on its first lookup and reused afterwards. Database
 * builders feed their DAOs, and DAOs, caches and resolvers feed the repositories and services. The
 * worker count is read from the runtime once and shared by the analyzer and the analysis service.
 */
package com.velnoro.p3.di

import androidx.room3.RoomDatabase
import com.velnoro.app.data.fingerprint.FingerprintDao
import com.velnoro.app.data.fingerprint.FingerprintDatabase
import com.velnoro.app.data.fingerprint.FingerprintDatabaseFactory
import com.velnoro.domain.merge.AudioVerdictSource
import com.velnoro.domain.sound.ArrangementHolder
import com.velnoro.domain.sound.LayoutStrategy
import com.velnoro.domain.sound.SoundAnalysisService
import com.velnoro.domain.sound.SoundAnalyzer
import com.velnoro.domain.sound.SoundAudioResolver
import com.velnoro.domain.sound.SoundMapLayouter
import com.velnoro.domain.sound.SoundModelDownloader
import com.velnoro.domain.sound.SoundProfileCache
import com.velnoro.domain.sound.SoundSimilarityDevControl
import com.velnoro.domain.sound.SoundSimilarityReporter
import com.velnoro.domain.sound.SoundSimilarityRepository
import com.velnoro.domain.sound.SuggestionRepository
import com.velnoro.p3.data.sound.JsonSoundMapStore
import com.velnoro.p3.data.sound.PreferencesGraphArrangementStore
import com.velnoro.p3.data.sound.SoundProfileDao
import com.velnoro.p3.data.sound.SoundProfileDatabase
import com.velnoro.p3.data.sound.createBuilder
import com.velnoro.p3.domain.analysis.TempoKeyAnalyzer
import com.velnoro.p3.domain.fingerprint.FingerprintMatcher
import com.velnoro.p3.domain.fingerprint.FingerprintMatcher2
import com.velnoro.p3.domain.fingerprint.FingerprintRepository
import com.velnoro.p3.domain.fingerprint.FingerprintVerdictSource
import com.velnoro.streaming.domain.playback.PlaybackResolver
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

object AppModules2 {
    val module: Module = module {
            single<SoundModelDownloader> { createSoundModelDownloader(this, it) }
            // Window parallelism sized to this device.
            val workers = getWorkerThreadCount()
            // The workers value is captured by this lambda and by the analysis service definition,
            // so both see the same count, computed when the module block ran rather than when
            // either definition is resolved.
            single<LayoutStrategy> { createSoundAnalyzer(workers, this, it) }
            // The builder is registered under a string qualifier, and createSoundProfileDao looks
            // it up by the same name, so changing only one side makes resolution fail.
            single<RoomDatabase.Builder<SoundProfileDatabase>>(qualifier = named("SoundProfileDatabaseBuilder")) { createSoundProfileDatabaseBuilder(this, it) }
            single<SoundProfileDao> { createSoundProfileDao(this, it) }
            single<SoundSimilarityRepository> { createSoundSimilarityRepository(this, it) }
            single<RoomDatabase.Builder<FingerprintDatabase>>(qualifier = named("FingerprintDatabaseBuilder")) { createFingerprintDatabaseBuilder(this, it) }
            single<FingerprintDao> { createFingerprintDao(this, it) }
            single<FingerprintRepository> { createFingerprintRepository(this, it) }
            single<AudioVerdictSource> { createAudioVerdictSource(this, it) }
            single<SoundProfileCache> { createSoundProfileCache(this, it) }
            single<SoundAudioResolver> { createSoundAudioResolver(this, it) }
            // The definition type is the factory's declared return type, SoundAnalysisService, and
            // its concurrency cap is the same workers count given to the analyzer.
            single(createdAtStart = false) { createSoundAnalysisService(workers, this, it) }
            single(createdAtStart = false) { createFingerprintMatcher(this, it) }
            single { createSuggestionRepository(this, it) }
            single(createdAtStart = false) { createSoundMapLayouter(this, it) }
            // The definition is registered as ArrangementHolder, the factory's return type, so a
            // lookup for the concrete PreferencesGraphArrangementStore class finds nothing.
            single { createArrangementHolder(this, it) }
            // The factory is declared to return SoundSimilarityDevControl, so the reporter is
            // found only under that interface and not as SoundSimilarityReporter.
            single { createSoundSimilarityReporter(this, it) }
        }

    // Two window workers on devices with at least 6 cores and 1500 MiB of heap, otherwise one.
    private fun getWorkerThreadCount(): Int {
        val rt = Runtime.getRuntime()
        // 1_500L shl 20 is 1,572,864,000 bytes, compared as a Long against maxMemory. For example,
        // 8 cores with a 2048 MiB max heap gives 2, while 8 cores with 1024 MiB, or 4 cores with
        // any heap, gives 1.
        return if (rt.availableProcessors() >= 6 && rt.maxMemory() >= (1_500L shl 20)) 2 else 1
    }

    // -Dtangle.sound.model.url and -Dtangle.sound.model.sha256 point the download at another copy of the model.
    private fun createSoundModelDownloader(scope: Scope, params: ParametersHolder): SoundModelDownloader {
        // The default applies only when a property is unset (null). A property that is set is used
        // as given, whatever its value.
        return SoundModelDownloader(
            downloadUrl = System.getProperty("tangle.sound.model.url") ?: SoundModelDownloader.DEFAULT_DOWNLOAD_URL,
            expectedSha256 = System.getProperty("tangle.sound.model.sha256") ?: SoundModelDownloader.DEFAULT_SHA256,
        )
    }

    private fun createSoundAnalyzer(
        workers: Int,
        scope: Scope,
        params: ParametersHolder
    ): LayoutStrategy {
        // modelProvider is resolved by type. decodeThreads takes the device-sized worker count,
        // while threadCount stays fixed at 2 on every device.
        return SoundAnalyzer(modelProvider = scope.get(), threadCount = 2, decodeThreads = workers)
    }

    private fun createSoundProfileDatabaseBuilder(scope: Scope, params: ParametersHolder): RoomDatabase.Builder<SoundProfileDatabase> {
        return createBuilder()
    }

    private fun createSoundProfileDao(scope: Scope, params: ParametersHolder): SoundProfileDao {
        // Resolves the qualified builder, passes it to SoundProfileDatabase.getInstance and
        // registers only the resulting DAO; the database itself gets no definition here.
        return SoundProfileDatabase.getInstance(scope.get(named("SoundProfileDatabaseBuilder"))).dao()
    }

    private fun createSoundSimilarityRepository(scope: Scope, params: ParametersHolder): SoundSimilarityRepository {
        // Both store and clock are resolved by type, and Koin throws at resolution time if either
        // type has no registered definition.
        return SoundSimilarityRepository(
            store = scope.get(),
            clock = scope.get(),
        )
    }

    private fun createFingerprintDatabaseBuilder(scope: Scope, params: ParametersHolder): RoomDatabase.Builder<FingerprintDatabase> {
        return FingerprintDatabaseFactory.createBuilder()
    }

    private fun createFingerprintDao(scope: Scope, params: ParametersHolder): FingerprintDao {
        // This mirrors the sound-profile DAO: the FingerprintDatabaseBuilder qualifier must match
        // the name used when that builder was registered.
        return FingerprintDatabase.getInstance(scope.get(named("FingerprintDatabaseBuilder"))).dao()
    }

    private fun createFingerprintRepository(scope: Scope, params: ParametersHolder): FingerprintRepository {
        return FingerprintRepository(
            store = scope.get(),
            clock = scope.get(),
        )
    }

    private fun createAudioVerdictSource(scope: Scope, params: ParametersHolder): AudioVerdictSource {
        // Callers asking for AudioVerdictSource get this FingerprintVerdictSource, built from
        // fingerprints and features resolved by type.
        return FingerprintVerdictSource(
            fingerprints = scope.get(),
            features = scope.get(),
        )
    }

    private fun createSoundProfileCache(scope: Scope, params: ParametersHolder): SoundProfileCache {
        return SoundProfileCache()
    }

    private fun createSoundAudioResolver(scope: Scope, params: ParametersHolder): SoundAudioResolver {
        // PlaybackResolver is constructed directly instead of resolved, so this single resolver
        // holds its own instance.
        return SoundAudioResolver(PlaybackResolver())
    }

    private fun createSoundAnalysisService(
        maxConcurrent: Int,
        scope: Scope,
        params: ParametersHolder
    ): SoundAnalysisService {
        // Besides the by-type lookups, the coroutine scope comes from the AppScope qualifier, and
        // the preview URL resolver is the resolved platform wrapped in PreviewUrlLookup.
        // maxConcurrent is the workers value passed in from the module block.
        return SoundAnalysisService(
            features = scope.get(),
            analyzer = scope.get(),
            previewUrlResolver = PreviewUrlLookup(scope.get()),
            soundProfiles = scope.get(),
            fingerprinter = scope.get(),
            profileCache = scope.get(),
            audioResolver = scope.get(),
            trackRepository = scope.get(),
            audioCache = scope.get(),
            scope = scope.get(qualifier = named("AppScope")),
            logger = scope.get(),
            maxConcurrent = maxConcurrent,
        )
    }

    /**
     * Resolving the matcher also creates SoundAnalysisService, because the matcher's auto-merge trigger
     * is that service's savedFingerprintCount.
     */
    private fun createFingerprintMatcher(scope: Scope, params: ParametersHolder): FingerprintMatcher {
        // The dispatcher and the inner FingerprintMatcher2 are created fresh on each call rather
        // than taken from the graph. The coroutine scope is the same AppScope-qualified one the
        // other background components receive.
        return FingerprintMatcher(
            dispatcher = TempoKeyAnalyzer.createDispatcher(),
            scope = scope.get(qualifier = named("AppScope")),
            clock = scope.get(),
            logger = scope.get(),
            devOptions = scope.get(),
            autoMergeTrigger = scope.get<SoundAnalysisService>().savedFingerprintCount,
            repository = scope.get(),
            mergeSuggestionDao = scope.get(),
            matcher = FingerprintMatcher2.create(),
        )
    }

    private fun createSuggestionRepository(scope: Scope, params: ParametersHolder): SuggestionRepository {
        return SuggestionRepository(
            featureFlags = scope.get(),
            analysisService = scope.get(),
            profileCache = scope.get(),
            soundProfiles = scope.get(),
            trackRepository = scope.get(),
        )
    }

    private fun createSoundMapLayouter(scope: Scope, params: ParametersHolder): SoundMapLayouter {
        // storage is a new JsonSoundMapStore made here. The layouter receives Dispatchers.Default
        // and the AppScope-qualified scope, and everything else is resolved by type.
        return SoundMapLayouter(
            profileCache = scope.get(),
            storage = JsonSoundMapStore(),
            scope = scope.get(qualifier = named("AppScope")),
            dispatcher = Dispatchers.Default,
            logger = scope.get(),
            features = scope.get(),
            analysisService = scope.get(),
        )
    }

    private fun createArrangementHolder(scope: Scope, params: ParametersHolder): ArrangementHolder {
        return PreferencesGraphArrangementStore()
    }

    private fun createSoundSimilarityReporter(scope: Scope, params: ParametersHolder): SoundSimilarityDevControl {
        // previewStream wraps the resolved platform in StreamUrlLookup, so the reporter asks for
        // one nullable preview URL per track id.
        return SoundSimilarityReporter(
            analyzer = scope.get(),
            scope = scope.get(qualifier = named("AppScope")),
            trackRepository = scope.get(),
            previewStream = StreamUrlLookup(scope.get()),
        )
    }
}
