package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onLayoutRectChanged
import androidx.compose.ui.platform.LocalWindowInfo
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.compose.internal.LocalEllarixCurrentScreenHandle

/** Tier 1 (Visibility Axis): ms to coalesce bursty layout/scroll bounds updates before deciding. */
private const val LAYOUT_VISIBILITY_DEBOUNCE_MS = 64L

/**
 * Returns an `onVisibilityChanged` callback bound to the current screen handle.
 *
 * The callback does nothing when no screen handle is present.
 *
 * @internal Do not call from app code.
 */
@EllarixInternalApi
@Composable
public fun rememberEllarixVisibilityReporter(): (Boolean) -> Unit {
    val handle = LocalEllarixCurrentScreenHandle.current
    // Keyed on handle so a new handle gets a fresh callback. A null handle makes it a no-op.
    return remember(handle) {
        { visible: Boolean -> handle?.onVisibilityChanged(visible) }
    }
}

/**
 * Applies **Tier 1** layout-phase (window-overlap) visibility tracking with per-element debounce.
 *
 * @internal Not part of public API.
 */
@EllarixInternalApi
@Composable
public fun Modifier.ellarixVisibilityTier1(reporter: (Boolean) -> Unit): Modifier {
    val windowSize = LocalWindowInfo.current.containerSize
    return this.onLayoutRectChanged(debounceMillis = LAYOUT_VISIBILITY_DEBOUNCE_MS) { bounds ->
        val rect = bounds.boundsInWindow
        val hasIntersection = run {
            // Clipped overlap, e.g. left -20, right 100, window width 80 gives 80. Left 120 gives
            // a negative span, clamped to 0.
            val visibleWidth = maxOf(0, minOf(rect.right, windowSize.width) - maxOf(rect.left, 0))
            val visibleHeight = maxOf(0, minOf(rect.bottom, windowSize.height) - maxOf(rect.top, 0))
            // An edge exactly touching the window has zero span and counts as hidden.
            visibleWidth > 0 && visibleHeight > 0
        }
        reporter(hasIntersection)
    }
}

/**
 * Applies **Tier 0** post-draw attached-position visibility tracking.
 *
 * @internal Not part of public API.
 */
@EllarixInternalApi
@Suppress("ModifierFactoryUnreferencedReceiver")
public fun Modifier.ellarixVisibilityTier0(reporter: (Boolean) -> Unit): Modifier = this.onGloballyPositioned { coords ->
    val bounds = coords.boundsInWindow()
    // Checks only attachment and nonzero size, not window overlap, so an attached element scrolled
    // offscreen still reports true.
    reporter(coords.isAttached && bounds.width > 0f && bounds.height > 0f)
}

/**
 * Tracks layout-phase visibility against a host window.
 */
@EllarixInternalApi
@Composable
public fun Modifier.ellarixTrackLayoutVisibility(reporter: (Boolean) -> Unit): Modifier = ellarixVisibilityTier1(reporter)

/**
 * Tracks attached global-position visibility as a durable UI-attached fallback.
 */
@EllarixInternalApi
public fun Modifier.ellarixTrackGlobalPositionVisibility(reporter: (Boolean) -> Unit): Modifier =
    ellarixVisibilityTier0(reporter)

/**
 * Reports once when content is first drawn after [Modifier.drawWithContent].
 */
@EllarixInternalApi
@Composable
public fun Modifier.ellarixTrackFirstDraw(reporter: () -> Unit): Modifier {
    // A plain array, not Compose state, so flipping the flag inside draw never triggers
    // recomposition or redraw. It resets only if this call leaves composition.
    val reported = remember { booleanArrayOf(false) }
    return this.drawWithContent {
        // Content is drawn before reporting, so the callback fires after the first frame's
        // content, once per remembered flag.
        drawContent()
        if (!reported[0]) {
            reported[0] = true
            reporter()
        }
    }
}
