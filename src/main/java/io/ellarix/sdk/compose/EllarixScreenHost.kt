/*
 * Wraps a screen's composable content so the SDK can track it. When an SDK instance is available,
 * it builds a remembered screen tracker and runs it against the current lifecycle owner. It
 * attaches layout-visibility and first-draw modifiers that report into that tracker, and exposes
 * the tracker to descendants through a composition local. The content is placed by a simple
 * stacking layout. With no SDK instance, the content is composed unwrapped and nothing is tracked.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MultiMeasureLayout
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.compose.internal.LocalEllarixCurrentScreenHandle

@Composable
@EllarixInternalApi
fun EllarixScreenHost(
    name: String,
    screenType: String,
    rememberCount: Int,
    effectCount: Int,
    simpleName: String? = null,
    modifier: Modifier = Modifier,
    sdk: EllarixCore? = EllarixCore.defaultInstanceOrNull,
    routeArgsProvider: (() -> Map<String, String>)? = null,
    deepLinkPattern: String? = null,
    content: @Composable () -> Unit,
) {
    // This early return skips the tracker, the modifiers and the layout wrapper, so the caller's
    // modifier is not applied either.
    if (sdk == null) {
        content()
        return
    }

    val tracker = rememberEllarixScreenTracker(
        name = name,
        screenType = screenType,
        rememberCount = rememberCount,
        effectCount = effectCount,
        sdk = sdk,
        simpleName = simpleName,
        routeArgsProvider = routeArgsProvider,
        deepLinkPattern = deepLinkPattern,
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    TrackEllarixScreenRuntime(tracker = tracker, lifecycleOwner = lifecycleOwner)

    // Keying on tracker keeps the same function-reference object across recompositions, so the
    // modifier chain gets an equal reporter until the tracker changes.
    val onLayoutVisibilityChanged = remember(tracker) {
        tracker::onVisibilityChanged
    }
    val onFirstDraw = remember(tracker) {
        tracker::onFirstDraw
    }
    val trackedModifier = modifier
        .ellarixTrackLayoutVisibility(reporter = onLayoutVisibilityChanged)
        .ellarixTrackFirstDraw(reporter = onFirstDraw)
    // Descendants reach this screen's tracker through LocalEllarixCurrentScreenHandle.
    CompositionLocalProvider(LocalEllarixCurrentScreenHandle provides tracker) {
        // Stacks all children at the top-left corner, sized to the largest child.
        val measurePolicy = remember {
            MeasurePolicy { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints) }
                // Each child is measured with the parent's constraints. For example, children of
                // 100x50 and 80x120 under a 200x200 maximum give a 100x120 layout. With no
                // children, the size is 0, clamped up to minWidth and minHeight.
                val width = (placeables.maxOfOrNull { it.width } ?: 0)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = (placeables.maxOfOrNull { it.height } ?: 0)
                    .coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(width, height) {
                    placeables.forEach { it.place(0, 0) }
                }
            }
        }
        @Suppress("DEPRECATION")
        MultiMeasureLayout(
            modifier = trackedModifier,
            content = content,
            measurePolicy = measurePolicy,
        )
    }
}
