package com.velnoro.platform.bandcampdownloads

import com.velnoro.p3.domain.PreferencesRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [PathSetting] backed by [PreferencesRepository.getDownloadPath], defaulting to
 * `~/Music/Tangle` when no path has been stored.
 */
class DownloadPreferencesImpl(
    private val preferences: PreferencesRepository
) : PathSetting {

    /**
     * Calling the value getter here works because preferences is a constructor property, assigned
     * before this initializer runs.
     */
    private val mutableValue = MutableStateFlow(value)

    fun defaultPath(): String =
        File(File(System.getProperty("user.home"), "Music"), "Tangle").path

    override val value: String
        get() = preferences.getDownloadPath() ?: defaultPath()

    override fun currentValue(): String? = value

    override val valueFlow: StateFlow<String> = mutableValue.asStateFlow()

    override fun resolvePath(path: String): String = path

    // The default path is stored as null so that it keeps following the default.
    override fun setValue(path: String) {
        preferences.setDownloadPath(if (path == defaultPath()) null else path)
        // Reads back through value so the flow emits the default path, not null, after it is
        // cleared.
        mutableValue.value = value
    }
}
