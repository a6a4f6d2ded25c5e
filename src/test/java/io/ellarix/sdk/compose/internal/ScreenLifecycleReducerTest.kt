/*
 * Feeds the step function sequences of inputs and checks the phase it ends in and the states it
 * emits, each tagged with its visit id. An uninitialized screen opens a visit only on a lifecycle
 * start, and an active one keeps its visit. A closed one can reopen that visit, and a terminated
 * one ignores further inputs.
 */
package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenLifecycleState.DESTROYED
import io.ellarix.data.timeline.ScreenLifecycleState.FIRST_DRAW
import io.ellarix.data.timeline.ScreenLifecycleState.HIDDEN
import io.ellarix.data.timeline.ScreenLifecycleState.PAUSED
import io.ellarix.data.timeline.ScreenLifecycleState.RESUMED
import io.ellarix.data.timeline.ScreenLifecycleState.STOPPED
import io.ellarix.data.timeline.ScreenLifecycleState.VISIBLE
import io.ellarix.data.timeline.VisitId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.TimeSource

class ScreenLifecycleReducerTest {
    private var ids = 0
    /**
     * Each call bumps ids, so every step is offered a new visit v1, v2 and so on; created() takes
     * v1, and any later emission still tagged v1 shows step kept the open visit rather than the
     * one offered.
     */
    private fun fresh() = NewVisit(VisitId("v${++ids}"), TimeSource.Monotonic.markNow())
    /**
     * A getter, so each read marks a new time.
     */
    private val now get() = TimeSource.Monotonic.markNow()

    /** Feeds [inputs] from [start]; returns the last phase and every emission as (state, visit id). */
    private fun run(start: ScreenPhase, vararg inputs: LifecycleInput): Pair<ScreenPhase, List<Pair<ScreenLifecycleState, String>>> {
        var phase = start
        val emitted = mutableListOf<Pair<ScreenLifecycleState, String>>()
        for (input in inputs) {
            val next = step(phase, input, fresh())
            phase = next.phase
            next.emissions.mapTo(emitted) { it.state to it.visit.visitId.value }
        }
        return phase to emitted
    }

    private fun created(): ScreenPhase = step(ScreenPhase.Uninitialized, LifecycleInput.OnCreate, fresh()).phase

    @Test
    fun `uninitialized opens a visit only on a lifecycle start`() {
        // OnPause, Visibility and FirstDraw each leave Uninitialized as it is and emit nothing.
        val (idle, nothing) = run(ScreenPhase.Uninitialized, LifecycleInput.OnPause, LifecycleInput.Visibility(true, now), LifecycleInput.FirstDraw(now))
        assertEquals(ScreenPhase.Uninitialized to emptyList(), idle to nothing)
        val (phase, emitted) = run(ScreenPhase.Uninitialized, LifecycleInput.OnResume)
        val active = assertIs<ScreenPhase.Active>(phase)
        assertEquals(listOf(RESUMED to active.visit.visitId.value), emitted)
        // A visit opened by OnResume has its start equal to its resume time and no createdAt.
        assertEquals(active.visit.startedAt, active.visit.resumedAt)
        assertNull(active.visit.createdAt)
    }

    @Test
    fun `active keeps its visit id, draws once and hides before it closes`() {
        val (phase, emitted) = run(
            created(), LifecycleInput.OnResume, LifecycleInput.FirstDraw(now), LifecycleInput.FirstDraw(now),
            LifecycleInput.Visibility(true, now), LifecycleInput.Visibility(true, now), LifecycleInput.OnPause,
        )
        // The repeated FirstDraw and Visibility(true) each emit once, and pausing a visible screen
        // emits HIDDEN before PAUSED.
        assertEquals(listOf(RESUMED to "v1", FIRST_DRAW to "v1", VISIBLE to "v1", HIDDEN to "v1", PAUSED to "v1"), emitted)
        val closed = assertIs<ScreenPhase.Closed>(phase)
        assertNull(closed.lastVisit.visibleAt)
        assertNotNull(closed.lastVisit.resumedAt)
    }

    @Test
    fun `closed reopens the same visit, stops once and is destroyed without a second hide`() {
        val paused = run(created(), LifecycleInput.FirstDraw(now), LifecycleInput.Visibility(true, now), LifecycleInput.OnPause).first
        val (reopened, resumed) = run(paused, LifecycleInput.OnResume, LifecycleInput.FirstDraw(now))
        // The reopened visit keeps its drawnAt, so the FirstDraw after reopening emits nothing.
        assertEquals(listOf(RESUMED to "v1"), resumed)
        assertNotNull(assertIs<ScreenPhase.Active>(reopened).visit.drawnAt)
        assertNull(reopened.visit.createdAt)

        val (ended, emitted) = run(paused, LifecycleInput.Visibility(true, now), LifecycleInput.OnStop, LifecycleInput.OnStop, LifecycleInput.OnDestroy)
        // In the closed phase Visibility(true) emits no VISIBLE, the second OnStop adds nothing,
        // and OnDestroy emits no HIDDEN.
        assertEquals(listOf(STOPPED to "v1", DESTROYED to "v1"), emitted)
        val (inert, none) = run(assertIs<ScreenPhase.Terminated>(ended), LifecycleInput.OnCreate, LifecycleInput.OnResume)
        assertEquals(ended to emptyList(), inert to none)
    }
}
