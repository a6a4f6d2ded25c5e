/*
 * Renders EllarixScreenHost in a headless ImageComposeScene and reads the ScreenLifecycle events
 * that reach the SDK timeline. renderFrames draws a fixed number of frames with real pauses
 * between them, then closes the scene. Closing disposes the composition and so ends each visit.
 * Block gives fixed-size leaves. The tests check one visit's lifecycle order, visibility reported
 * by a descendant, the host's stacking layout and the path with no SDK.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleState.CREATED
import io.ellarix.data.timeline.ScreenLifecycleState.DESTROYED
import io.ellarix.data.timeline.ScreenLifecycleState.FIRST_DRAW
import io.ellarix.data.timeline.ScreenLifecycleState.HIDDEN
import io.ellarix.data.timeline.ScreenLifecycleState.RESUMED
import io.ellarix.data.timeline.ScreenLifecycleState.STARTED
import io.ellarix.data.timeline.ScreenLifecycleState.VISIBLE
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.EllarixCoreSDK
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** A plain box of a fixed size, from the ui module alone. */
@Composable
fun Block(width: Int, height: Int, modifier: Modifier = Modifier) =
    Layout(content = {}, modifier = modifier) { _, _ -> layout(width, height) {} }

/**
 * Renders [content] in a headless scene, running [beforeFrame] before each frame and letting real time
 * pass between frames, then runs [afterFrames] and closes it.
 */
fun renderFrames(frames: Int = 3, beforeFrame: (Int) -> Unit = {}, afterFrames: () -> Unit = {}, content: @Composable () -> Unit) {
    // A 100 by 100 pixel scene, larger than any Block used here.
    val scene = ImageComposeScene(100, 100, content = content)
    try {
        repeat(frames) { frame ->
            beforeFrame(frame)
            // Frame time is in nanoseconds: with the default three frames it runs 0, 100 ms and
            // 200 ms.
            scene.render(frame * 100_000_000L)
            // Real time passes too, not just the scene's frame time, for anything in the host that
            // reads a real clock.
            Thread.sleep(150)
        }
        afterFrames()
    } finally {
        // Closing disposes the composition, which runs the host's onDispose and adds the closing
        // events after the last frame.
        scene.close()
    }
}

@Suppress("DEPRECATION")
class EllarixScreenHostTest {
    /**
     * Each test instance sets up a new default instance and never connects, so every event stays
     * on its timeline to be read.
     */
    private val sdk: EllarixCore = EllarixCoreSDK.setup("token", "1.0")
    /**
     * Drops marks and crashes, keeping only screen lifecycle entries.
     */
    private fun screenEvents() = sdk.timeline.filterIsInstance<ScreenLifecycle>()

    @Test
    fun `a visit emits its lifecycle onto the SDK timeline and ends when it leaves composition`() {
        renderFrames {
            EllarixScreenHost(
                name = "Home", screenType = "screen", rememberCount = 0, effectCount = 0, sdk = sdk,
                routeArgsProvider = { mapOf("id" to "7") }, deepLinkPattern = "app://home/{id}",
            ) { Block(40, 40) }
        }
        val events = screenEvents()
        // CREATED through VISIBLE come from the frames; HIDDEN and DESTROYED come from the scene's
        // close.
        assertEquals(listOf(CREATED, STARTED, RESUMED, FIRST_DRAW, VISIBLE, HIDDEN, DESTROYED), events.map { it.state })
        // One visit id across every event shows the whole run was a single visit.
        assertEquals(1, events.map { it.visitId }.distinct().size)
        assertEquals(mapOf("id" to "7"), events.first().arguments)
        assertEquals("app://home/{id}", events.last().deepLinkPattern)
        // VISIBLE is expected to carry a time, unlike states whose timeMs is null.
        assertNotNull(events.first { it.state == VISIBLE }.timeMs)
    }

    @Test
    fun `a descendant reports visibility to its screen, and children stack at the top-left`() {
        // Assigned during composition to the reporter, then called from afterFrames while the
        // scene is still open.
        var report: (Boolean) -> Unit = {}
        val placed = mutableMapOf<String, Pair<IntOffset, IntSize>>()
        fun track(key: String) = Modifier.onGloballyPositioned { placed[key] = it.positionInParent().round() to it.size }
        renderFrames(afterFrames = { report(false) }) {
            EllarixScreenHost("Feed", "screen", 0, 0, sdk = sdk, modifier = track("host")) {
                report = rememberEllarixVisibilityReporter()
                Block(30, 10, track("wide"))
                Block(10, 30, track("tall"))
            }
        }
        // The explicit report(false) already emitted HIDDEN, so closing adds only DESTROYED and
        // not a second HIDDEN.
        assertEquals(listOf(VISIBLE, HIDDEN, DESTROYED), screenEvents().map { it.state }.takeLast(3))
        // The host takes the largest width and height of its children: 30 from the wide block and
        // 30 from the tall one.
        assertEquals(IntSize(30, 30), placed.getValue("host").second)
        // Both children sit at offset zero, one over the other, rather than in a row or column.
        assertEquals(listOf(IntOffset.Zero to IntSize(30, 10), IntOffset.Zero to IntSize(10, 30)), listOf(placed["wide"], placed["tall"]))
    }

    @Test
    fun `without an SDK the content renders alone, with no screen handle`() {
        var composed = false
        renderFrames(frames = 1) {
            EllarixScreenHost("Bare", "screen", 0, 0, sdk = null) {
                composed = true
                // With no SDK, no screen handle is provided to the content.
                assertNull(io.ellarix.sdk.compose.internal.LocalEllarixCurrentScreenHandle.current)
            }
        }
        assertEquals(true, composed)
        // Nothing reached this test instance's timeline, since the host had no SDK to record to.
        assertEquals(emptyList(), screenEvents())
    }
}
