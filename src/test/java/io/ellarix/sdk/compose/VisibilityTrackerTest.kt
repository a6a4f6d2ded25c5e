/*
 * Renders three tracked blocks: one in place, one shifted sideways and one of zero size. It checks
 * what each visibility tracker reports for them, keeping the last value per key.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.layout
import kotlin.test.Test
import kotlin.test.assertEquals

class VisibilityTrackerTest {

    @Test
    fun `tier 1 reports window overlap, tier 0 attachment and size, first draw reports once`() {
        val tier1 = mutableMapOf<String, Boolean>()
        val tier0 = mutableMapOf<String, Boolean>()
        var draws = 0
        val redraw = mutableIntStateOf(0)
        // Measures the child as given but places it 200 px to the right, the case tier 1's overlap
        // check must report as false.
        val offWindow = Modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            layout(placeable.width, placeable.height) { placeable.place(200, 0) }
        }
        @Composable fun tracked(key: String) = Modifier
            .ellarixTrackLayoutVisibility { tier1[key] = it }
            .ellarixTrackGlobalPositionVisibility { tier0[key] = it }
        renderFrames(beforeFrame = { redraw.intValue = it }) {
            // drawBehind reads redraw, which beforeFrame rewrites before each frame, so this block
            // keeps redrawing; draws staying at 1 shows the first-draw callback does not repeat.
            Block(20, 20, tracked("inside").ellarixTrackFirstDraw { draws++ }.drawBehind { redraw.intValue })
            Block(20, 20, offWindow.then(tracked("outside")))
            Block(0, 0, tracked("empty"))
        }
        assertEquals(mapOf("inside" to true, "outside" to false, "empty" to false), tier1)
        assertEquals(mapOf("inside" to true, "empty" to false), tier0 - "outside")
        assertEquals(1, draws)
    }
}
