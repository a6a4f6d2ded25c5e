package io.ellarix.sdk.startup.internal

import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** Loading this object records the bootstrap time mark that marks are timed from. */
internal object EllarixJvmBootstrapTrampoline {
    val loadedAt: TimeMark = TimeSource.Monotonic.markNow()

    /** Touching the object loads it; the call itself does nothing more. */
    fun ensureLoaded() {}
}
