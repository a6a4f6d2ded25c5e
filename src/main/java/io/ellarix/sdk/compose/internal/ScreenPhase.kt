package io.ellarix.sdk.compose.internal

import androidx.compose.runtime.staticCompositionLocalOf
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import kotlin.time.TimeMark

/** The handle of the screen that encloses the current composition, or null outside any screen host. */
internal val LocalEllarixCurrentScreenHandle = staticCompositionLocalOf<CurrentScreenHandle?> { null }

/** Which screen a visit belongs to, and its id. */
public data class VisitContext(val name: String, val screenType: ScreenType, val visitId: VisitId)

/** Where a screen stands, as the reducer sees it. */
internal sealed interface ScreenPhase {
    data object Uninitialized : ScreenPhase
    data class Active(val visit: ScreenVisit, val stage: ActiveStage) : ScreenPhase
    data class Closed(val lastVisit: ScreenVisit, val stage: ClosedStage) : ScreenPhase
    data class Terminated(val lastVisit: ScreenVisit) : ScreenPhase
}

internal enum class ActiveStage { CREATED, STARTED, RESUMED }

internal enum class ClosedStage { PAUSED, STOPPED }

/** The id and start instant that the reducer uses if the input opens a new visit. */
internal data class NewVisit(val id: VisitId, val startedAt: TimeMark)

/** The next phase and the emissions to send, in order. */
internal data class ReducerStep(val phase: ScreenPhase, val emissions: List<ReducerEmission>)

internal data class ReducerEmission(val state: ScreenLifecycleState, val visit: ScreenVisit)
