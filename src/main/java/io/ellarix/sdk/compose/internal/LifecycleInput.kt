package io.ellarix.sdk.compose.internal

import kotlin.time.TimeMark

/**
 * Lifecycle signals for a tracked screen. Timed inputs carry the [TimeMark] at which
 * they happened.
 */
internal sealed interface LifecycleInput {

    /**
     * Untimed inputs like this one carry no TimeMark; only Visibility and FirstDraw record when
     * they happened.
     */
    data object OnCreate : LifecycleInput

    data object OnStart : LifecycleInput

    /** Visibility of the screen changed at [at]. */
    data class Visibility(
        val isVisible: Boolean,
        val at: TimeMark,
    ) : LifecycleInput

    /** The screen was drawn for the first time at [at]. */
    data class FirstDraw(
        val at: TimeMark,
    ) : LifecycleInput

    data object OnResume : LifecycleInput

    data object OnPause : LifecycleInput

    data object OnStop : LifecycleInput

    data object OnDestroy : LifecycleInput
}
