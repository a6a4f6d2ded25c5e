package io.ellarix.sdk.compose.internal

import io.ellarix.annotation.EllarixInternalApi

/**
 * Internal projection of a registered screen's current visit, exposed by screen
 * controllers so that callers can resolve "the current screen" without holding
 * a reference to one specific controller class.
 *
 * Marked [EllarixInternalApi] to keep it out of SDK consumers' API surface.
 */
@EllarixInternalApi
public interface CurrentScreenHandle {

    /**
     * Whatever the controller considers "currently on screen", or `null`
     * when unknown.
     */
    public val currentVisit: VisitContext?

    /** Notifies the controller that the screen's visibility changed. */
    public fun onVisibilityChanged(visible: Boolean)

    /** Notifies the controller that a tracked state was invalidated. */
    public fun onStateInvalidated(value: Any?)

    /**
     * Notification that this controller's screen has committed its first
     * frame to display.
     */
    public fun onFirstDraw() {
        // no-op by default
    }

    /**
     * Optional: called when a tracked lifecycle entity is remembered.
     */
    public fun onTrackedLifecycleRemembered(entityType: String, entityIndex: Int) {}

    /**
     * Optional: called when a tracked lifecycle entity is forgotten.
     */
    public fun onTrackedLifecycleForgotten(entityType: String, entityIndex: Int) {}

    /**
     * Optional: called when a tracked lifecycle entity is abandoned.
     */
    public fun onTrackedLifecycleAbandoned(entityType: String, entityIndex: Int) {}
}
