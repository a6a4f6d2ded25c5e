/*
 * Drives the Compose screen state machine with lifecycle, draw and visibility calls and reads back
 * the states it hands to emitLifecycle. The tests check that an early first draw waits for the
 * visit, and that only the first VISIBLE of a visit is timed.
 */
package io.ellarix.sdk.compose.internal

import androidx.lifecycle.Lifecycle
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState.CREATED
import io.ellarix.data.timeline.ScreenLifecycleState.FIRST_DRAW
import io.ellarix.data.timeline.ScreenLifecycleState.HIDDEN
import io.ellarix.data.timeline.ScreenLifecycleState.VISIBLE
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EllarixScreenLifecycleStateMachineTest {
    private val emitted = mutableListOf<ScreenLifecycle>()
    /**
     * Every visit gets the same id, so these tests check states and times only.
     */
    private val machine = EllarixScreenLifecycleStateMachine(
        name = "Home",
        screenType = ScreenType("screen"),
        lifecycleSource = ScreenLifecycleSource.COMPOSE,
        newVisitId = { VisitId("visit") },
        emitLifecycle = { emitted += it },
    )

    @Test
    fun `a first draw before the visit is parked and flushed after CREATED, with its latency`() {
        machine.onFirstDraw()
        // A second draw before the visit opens must not add a second FIRST_DRAW.
        machine.onFirstDraw()
        assertTrue(emitted.isEmpty())
        // The 20 ms wait sits between the parked draw and ON_CREATE; the latency bound below shows
        // that wait is not counted.
        Thread.sleep(20)
        machine.onLifecycleEvent(Lifecycle.Event.ON_CREATE)
        assertEquals(listOf(CREATED, FIRST_DRAW), emitted.map { it.state })
        val latency = assertNotNull(emitted[1].timeMs)
        assertTrue(latency >= 0.0 && latency < 20.0, "latency $latency")
    }

    @Test
    fun `only the first VISIBLE of a visit carries a time`() {
        machine.onLifecycleEvent(Lifecycle.Event.ON_CREATE)
        machine.onVisibilityChanged(true)
        machine.onVisibilityChanged(false)
        machine.onVisibilityChanged(true)
        assertEquals(listOf(CREATED, VISIBLE, HIDDEN, VISIBLE), emitted.map { it.state })
        assertNotNull(emitted[1].timeMs)
        assertNull(emitted[3].timeMs)
    }
}
