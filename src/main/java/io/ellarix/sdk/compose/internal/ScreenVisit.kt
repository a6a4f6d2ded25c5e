package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.VisitId
import kotlin.time.TimeMark

/**
 * One continuous lifetime from arrival to exit.
 * Holds the instants of each lifecycle milestone and nothing more — it
 * carries no display strings and no durations, so the reducer that updates it
 * stays a set of pure time-stamp transitions.
 */
internal data class ScreenVisit(
    val visitId: VisitId,
    val startedAt: TimeMark,
    val visibleAt: TimeMark? = null,
    val resumedAt: TimeMark? = null,
    val createdAt: TimeMark? = null,
    val drawnAt: TimeMark? = null,
)
