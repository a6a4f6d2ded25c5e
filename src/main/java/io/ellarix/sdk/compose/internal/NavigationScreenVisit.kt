package io.ellarix.sdk.compose.internal

import io.ellarix.annotation.EllarixInternalApi
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Handle for one visit of a navigation screen. Holds the [VisitContext] of the visit and
 * the moment the visit started.
 */
@EllarixInternalApi
@OptIn(EllarixInternalApi::class)
internal class NavigationScreenVisit(
    override val currentVisit: VisitContext,
    private val startedAt: TimeMark = TimeSource.Monotonic.markNow(),
) : CurrentScreenHandle {

    /**
     * Elapsed milliseconds since this visit was started.
     */
    fun elapsedMs(): Double = startedAt.elapsedNow().inWholeNanoseconds / 1_000_000.0

    /**
     * Does nothing: this handle keeps only its context and start mark, so the invalidated value is
     * dropped.
     */
    override fun onStateInvalidated(value: Any?) {}

    /**
     * Visibility changes are ignored too, so elapsedMs keeps counting from startedAt while hidden.
     */
    override fun onVisibilityChanged(visible: Boolean) {}
}
