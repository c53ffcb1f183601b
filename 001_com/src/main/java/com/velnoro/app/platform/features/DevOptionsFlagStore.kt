package com.velnoro.app.platform.features

import com.velnoro.domain.sync.live.LiveSyncSupportRegistry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every flag starts at null, so collectors see null until a setter runs. Only this class can write
 * the values; callers get read-only StateFlow views.
 */
class DevOptionsFlagStore {
    /**
     * Each flag pairs a private MutableStateFlow with a public read-only view of the same state.
     */
    private val flag1Source = MutableStateFlow<Boolean?>(null)
    val flag1: StateFlow<Boolean?> = flag1Source.asStateFlow()

    private val flag2Source = MutableStateFlow<Boolean?>(null)
    val flag2: StateFlow<Boolean?> = flag2Source.asStateFlow()

    private val flag3Source = MutableStateFlow<Boolean?>(null)
    val flag3: StateFlow<Boolean?> = flag3Source.asStateFlow()

    private val flag4Source = MutableStateFlow<Boolean?>(null)
    val flag4: StateFlow<Boolean?> = flag4Source.asStateFlow()

    private val flag5Source = MutableStateFlow<Boolean?>(null)
    val flag5: StateFlow<Boolean?> = flag5Source.asStateFlow()

    private val flag6Source = MutableStateFlow<Boolean?>(null)
    val flag6: StateFlow<Boolean?> = flag6Source.asStateFlow()

    private val flag7Source = MutableStateFlow<Boolean?>(null)
    val flag7: StateFlow<Boolean?> = flag7Source.asStateFlow()

    private val flag8Source = MutableStateFlow<Boolean?>(null)
    val flag8: StateFlow<Boolean?> = flag8Source.asStateFlow()

    private val flag9Source = MutableStateFlow<Boolean?>(null)
    val flag9: StateFlow<Boolean?> = flag9Source.asStateFlow()

    private val flag10Source = MutableStateFlow<Boolean?>(null)
    val flag10: StateFlow<Boolean?> = flag10Source.asStateFlow()

    private val flag11Source = MutableStateFlow<Boolean?>(null)
    val flag11: StateFlow<Boolean?> = flag11Source.asStateFlow()

    private val flag12Source = MutableStateFlow<Boolean?>(null)
    val flag12: StateFlow<Boolean?> = flag12Source.asStateFlow()

    private val flag13Source = MutableStateFlow<Boolean?>(null)
    val flag13: StateFlow<Boolean?> = flag13Source.asStateFlow()

    private val flag14Source = MutableStateFlow<Boolean?>(null)
    val flag14: StateFlow<Boolean?> = flag14Source.asStateFlow()

    private val flag15Source = MutableStateFlow<Boolean?>(null)
    val flag15: StateFlow<Boolean?> = flag15Source.asStateFlow()

    private val flag16Source = MutableStateFlow<Boolean?>(null)
    val flag16: StateFlow<Boolean?> = flag16Source.asStateFlow()

    private val flag17Source = MutableStateFlow<Boolean?>(null)
    val flag17: StateFlow<Boolean?> = flag17Source.asStateFlow()

    private val flag18Source = MutableStateFlow<Boolean?>(null)
    val flag18: StateFlow<Boolean?> = flag18Source.asStateFlow()

    private val flag19Source = MutableStateFlow<Boolean?>(null)
    val flag19: StateFlow<Boolean?> = flag19Source.asStateFlow()

    private val flag20Source = MutableStateFlow<Boolean?>(null)
    val flag20: StateFlow<Boolean?> = flag20Source.asStateFlow()

    private val flag21Source = MutableStateFlow<Boolean?>(null)
    val flag21: StateFlow<Boolean?> = flag21Source.asStateFlow()

    private val flag22Source = MutableStateFlow<Boolean?>(null)
    val flag22: StateFlow<Boolean?> = flag22Source.asStateFlow()

    /**
     * The keys are read once, when the store is built. Keys added to the registry later never get
     * a flow. A duplicate key collapses into a single entry.
     */
    private val _flagMap = LiveSyncSupportRegistry.instance.flagKeys
        .associateWith { MutableStateFlow<Boolean?>(null) }

    /**
     * An unknown name gets a new, detached flow that stays null. setFlagByName cannot reach that
     * flow, and each call returns a different instance. A known name wraps the shared state, so
     * every caller observes the same value.
     */
    fun getFlagByName(name: String): StateFlow<Boolean?> =
        _flagMap[name]?.asStateFlow() ?: MutableStateFlow(null)

    /**
     * Passing null resets the flag to its initial state. Because StateFlow drops a value equal to
     * the current one, setting the same value twice emits nothing.
     */
    fun setFlag1Source(value: Boolean?) {
        flag1Source.value = value
    }

    fun setFlag2Source(value: Boolean?) {
        flag2Source.value = value
    }

    fun setFlag3Source(value: Boolean?) {
        flag3Source.value = value
    }

    fun setFlag4Source(value: Boolean?) {
        flag4Source.value = value
    }

    fun setFlag5Source(value: Boolean?) {
        flag5Source.value = value
    }

    fun setFlag6Source(value: Boolean?) {
        flag6Source.value = value
    }

    fun setFlag7Source(value: Boolean?) {
        flag7Source.value = value
    }

    fun setFlag8Source(value: Boolean?) {
        flag8Source.value = value
    }

    fun setFlag9Source(value: Boolean?) {
        flag9Source.value = value
    }

    fun setFlag10Source(value: Boolean?) {
        flag10Source.value = value
    }

    fun setFlag11Source(value: Boolean?) {
        flag11Source.value = value
    }

    fun setFlag12Source(value: Boolean?) {
        flag12Source.value = value
    }

    fun setFlag13Source(value: Boolean?) {
        flag13Source.value = value
    }

    fun setFlag14Source(value: Boolean?) {
        flag14Source.value = value
    }

    fun setFlag15Source(value: Boolean?) {
        flag15Source.value = value
    }

    fun setFlag16Source(value: Boolean?) {
        flag16Source.value = value
    }

    fun setFlag17Source(value: Boolean?) {
        flag17Source.value = value
    }

    fun setFlag18Source(value: Boolean?) {
        flag18Source.value = value
    }

    fun setFlag19Source(value: Boolean?) {
        flag19Source.value = value
    }

    fun setFlag20Source(value: Boolean?) {
        flag20Source.value = value
    }

    fun setFlag21Source(value: Boolean?) {
        flag21Source.value = value
    }

    fun setFlag22Source(value: Boolean?) {
        flag22Source.value = value
    }

    /**
     * An unknown name is ignored silently, and no entry is created for it.
     */
    fun setFlagByName(name: String, value: Boolean?) {
        _flagMap[name]?.value = value
    }
}
