/*
 * Feeds a Compose screen's lifecycle into the SDK timeline. rememberEllarixScreenTracker builds
 * one tracker per name, screen type and SDK, wrapping a state machine whose emissions go to the
 * SDK's record. TrackEllarixScreenRuntime adds that tracker as an observer of the host's lifecycle
 * while the screen is composed. The tracker passes visibility, first draw and lifecycle events
 * straight to the machine; on disposal the runtime removes the observer and then feeds ON_DESTROY
 * itself.
 */
package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.compose.internal.CurrentScreenHandle
import io.ellarix.sdk.compose.internal.EllarixScreenLifecycleStateMachine
import io.ellarix.sdk.compose.internal.VisitContext
import java.util.UUID

/** One screen's handle: feeds host lifecycle, visibility and first draw into its state machine. */
internal class EllarixScreenTracker(
    private val machine: EllarixScreenLifecycleStateMachine,
) : CurrentScreenHandle, LifecycleEventObserver {
    /**
     * Read through on each access, never cached, so it follows whatever visit the machine holds at
     * that moment.
     */
    override val currentVisit: VisitContext? get() = machine.currentVisitContext

    override fun onVisibilityChanged(visible: Boolean) = machine.onVisibilityChanged(visible)

    override fun onStateInvalidated(value: Any?) {}

    override fun onFirstDraw() = machine.onFirstDraw()

    /**
     * Only the event reaches the machine; the owner is dropped, so one tracker works with
     * whichever owner it is added to.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) = machine.onLifecycleEvent(event)
}

/** A tracker for one screen that hands its events to [sdk]'s timeline, kept across recompositions. */
@Composable
internal fun rememberEllarixScreenTracker(
    name: String,
    screenType: String,
    rememberCount: Int,
    effectCount: Int,
    sdk: EllarixCore,
    simpleName: String?,
    routeArgsProvider: (() -> Map<String, String>)?,
    deepLinkPattern: String?,
): EllarixScreenTracker = remember(name, screenType, sdk) {
    // Keyed only on name, screenType and sdk: a recomposition that changes simpleName,
    // routeArgsProvider or deepLinkPattern keeps the first tracker with the values it captured.
    // Each new visit id is a fresh random UUID.
    EllarixScreenTracker(
        EllarixScreenLifecycleStateMachine(
            name = name,
            screenType = ScreenType(screenType),
            lifecycleSource = ScreenLifecycleSource.COMPOSE,
            newVisitId = { VisitId(UUID.randomUUID().toString()) },
            emitLifecycle = sdk::record,
            simpleName = simpleName,
            routeArgsProvider = routeArgsProvider,
            deepLinkPattern = deepLinkPattern,
            debugLog = sdk.logger::d,
        )
    )
}

/**
 * Observes [lifecycleOwner] while the screen is in composition; leaving composition ends the
 * visit (HIDDEN if it was visible, then DESTROYED).
 */
@Composable
internal fun TrackEllarixScreenRuntime(tracker: EllarixScreenTracker, lifecycleOwner: LifecycleOwner) {
    // Keyed on both tracker and owner, so a change of either disposes the old effect, which ends
    // the visit, and then observes again.
    DisposableEffect(tracker, lifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(tracker)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(tracker)
            // Sent after removeObserver, so the visit ends when the screen leaves composition even
            // if the owner lives on. The owner's own later ON_DESTROY can no longer reach this
            // tracker.
            tracker.onStateChanged(lifecycleOwner, Lifecycle.Event.ON_DESTROY)
        }
    }
}
