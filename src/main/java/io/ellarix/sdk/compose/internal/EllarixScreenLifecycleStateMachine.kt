package io.ellarix.sdk.compose.internal

import androidx.lifecycle.Lifecycle
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.core.throwIfFatal
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Per-screen lifecycle funnel. Translates host lifecycle, visibility and first-draw
 * callbacks into [LifecycleInput]s, feeds them through the [step] reducer and emits
 * the resulting [ScreenLifecycle] events via [emitLifecycle].
 *
 * Not thread-safe; the host is expected to serialize calls.
 *
 * Durations are measured with [TimeSource.Monotonic] [TimeMark] values only.
 */
internal class EllarixScreenLifecycleStateMachine(
    private val name: String,
    private val screenType: ScreenType,
    private val lifecycleSource: ScreenLifecycleSource,
    private val newVisitId: () -> VisitId,
    private val emitLifecycle: (ScreenLifecycle) -> Unit,
    private val simpleName: String? = null,
    private val routeArgsProvider: (() -> Map<String, String>)? = null,
    private val deepLinkPattern: String? = null,
    private val debugLog: (String) -> Unit = {}
) {
    /**
     * When this state machine was created. Used as a fallback baseline by
     * [firstDrawLatencyMs] when a draw predates the visit's own creation mark.
     */
    private val machineCreatedAt: TimeMark = TimeSource.Monotonic.markNow()

    /**
     * The screen's route arguments from [routeArgsProvider], evaluated lazily the first time
     * an event is emitted and cached afterwards. Non-fatal failures yield `null`.
     */
    private val cachedArguments: Map<String, String>? by lazy {
        // A non-fatal failure caches null, so the provider is not retried. If the catch block
        // throws, nothing is cached and the next access calls the provider again.
        try { routeArgsProvider?.invoke() } catch (e: Throwable) { e.throwIfFatal(); null }
    }

    private var phase: ScreenPhase = ScreenPhase.Uninitialized

    /** Most recent active or closed [ScreenVisit], or null before any visit opened. */
    private val ScreenPhase.currentVisit: ScreenVisit?
        get() = when (this) {
            is ScreenPhase.Active -> visit
            is ScreenPhase.Closed -> lastVisit
            is ScreenPhase.Terminated -> lastVisit
            ScreenPhase.Uninitialized -> null
        }

    /**
     * The visit for which a first VISIBLE with a time has already been reported, so that
     * only the first VISIBLE of each visit carries a time.
     */
    private var firstVisibleReportedFor: VisitId? = null

    /**
     * The [TimeMark] of a first draw that arrived while [phase] was still
     * [ScreenPhase.Uninitialized]. Only the first such draw is kept; it is emitted by
     * [flushPendingFirstDrawIfVisitOpened] once a visit is active, then cleared.
     */
    private var pendingFirstDrawAt: TimeMark? = null

    /**
     * Feeds one host lifecycle event in and emits any resulting
     * [ScreenLifecycle] events.
     */
    fun onLifecycleEvent(event: Lifecycle.Event) {
        val input = when (event) {
            Lifecycle.Event.ON_CREATE -> LifecycleInput.OnCreate
            Lifecycle.Event.ON_START -> LifecycleInput.OnStart
            Lifecycle.Event.ON_RESUME -> LifecycleInput.OnResume
            Lifecycle.Event.ON_PAUSE -> LifecycleInput.OnPause
            Lifecycle.Event.ON_STOP -> LifecycleInput.OnStop
            Lifecycle.Event.ON_DESTROY -> LifecycleInput.OnDestroy
            // ON_ANY maps to no input, so it neither steps the reducer nor flushes a parked draw.
            Lifecycle.Event.ON_ANY -> return
        }
        apply(input)
        // a first draw parked before any visit existed is flushed after this event's own
        // emissions, so FIRST_DRAW never lands ahead of CREATED.
        flushPendingFirstDrawIfVisitOpened()
    }

    /** Feeds a host visibility change in. */
    fun onVisibilityChanged(visible: Boolean) {
        apply(LifecycleInput.Visibility(visible, TimeSource.Monotonic.markNow()))
    }

    /**
     * Signals that the screen has drawn its first frame. If no visit has been opened yet,
     * the draw time is parked and emitted once a later lifecycle event opens a visit.
     */
    fun onFirstDraw() {
        // Parking happens only before any visit exists. Closed and terminated phases pass the draw
        // straight to the reducer.
        if (phase is ScreenPhase.Uninitialized) {
            // keep only the earliest parked draw
            if (pendingFirstDrawAt == null) {
                pendingFirstDrawAt = TimeSource.Monotonic.markNow()
            }
            return
        }
        apply(LifecycleInput.FirstDraw(TimeSource.Monotonic.markNow()))
    }

    /**
     * Emits a first draw parked by [onFirstDraw] once [phase] is [ScreenPhase.Active];
     * otherwise does nothing.
     */
    private fun flushPendingFirstDrawIfVisitOpened() {
        val pending = pendingFirstDrawAt ?: return
        // If this event did not leave a visit active, the draw stays parked and is retried after
        // the next lifecycle event; visibility changes never flush it.
        if (phase !is ScreenPhase.Active) return
        pendingFirstDrawAt = null
        // The parked mark is passed rather than a fresh one, so latency is measured from the real
        // draw, which may predate the visit's creation.
        apply(LifecycleInput.FirstDraw(pending))
    }

    private fun apply(input: LifecycleInput) {
        // newVisitId is called once for every input, whether or not the reducer opens a visit with
        // it.
        val step = step(
            phase, input,
            NewVisit(newVisitId(), TimeSource.Monotonic.markNow())
        )
        // The phase is stored before any emission, so emitLifecycle callbacks that read
        // activeVisitContext or isActive see the new phase.
        phase = step.phase
        for (emission in step.emissions) {
            // FIRST_DRAW measures render latency (draw − creation); every other state
            // measures the time since the visit was created.
            val sinceCreateMs = roundedToTenthMs(
                if (emission.state == ScreenLifecycleState.FIRST_DRAW) firstDrawLatencyMs(emission.visit)
                else toDurationMs(emission.visit.createdAt)
            )
            // only the first VISIBLE of each visit carries a time
            val isFirstVisible = emission.state == ScreenLifecycleState.VISIBLE &&
                sinceCreateMs != null &&
                firstVisibleReportedFor != emission.visit.visitId
            if (isFirstVisible) firstVisibleReportedFor = emission.visit.visitId
            val timeMs = when (emission.state) {
                ScreenLifecycleState.CREATED,
                ScreenLifecycleState.STARTED,
                ScreenLifecycleState.RESUMED,
                ScreenLifecycleState.FIRST_DRAW -> sinceCreateMs
                else -> if (isFirstVisible) sinceCreateMs else timeInMs(emission)
            }
            emitLifecycle(
                ScreenLifecycle(
                    name,
                    emission.state,
                    screenType,
                    emission.visit.visitId,
                    lifecycleSource,
                    timeMs,
                    simpleName,
                    cachedArguments,
                    deepLinkPattern
                )
            )
            // one debug line per step of the screen-load funnel
            if (sinceCreateMs != null) {
                logLoadFunnel(emission.state, sinceCreateMs, isFirstVisible)
            }
        }
    }

    /**
     * Logs one load-funnel line for the milestone states (CREATED, STARTED, first VISIBLE,
     * FIRST_DRAW, RESUMED); every other state is not logged.
     */
    private fun logLoadFunnel(
        state: ScreenLifecycleState,
        sinceCreateMs: Double,
        isFirstVisible: Boolean
    ) {
        val step = when (state) {
            ScreenLifecycleState.CREATED -> "CREATED"
            ScreenLifecycleState.STARTED -> "STARTED"
            // Repeat VISIBLEs within a visit are not logged.
            ScreenLifecycleState.VISIBLE -> if (isFirstVisible) "VISIBLE (settled on-screen, debounced)" else return
            ScreenLifecycleState.FIRST_DRAW -> "FIRST_DRAW (first pixels — render latency)"
            ScreenLifecycleState.RESUMED -> "RESUMED (time to resume, incl. transition)"
            ScreenLifecycleState.PAUSED,
            ScreenLifecycleState.STOPPED,
            ScreenLifecycleState.ATTACHED,
            ScreenLifecycleState.VIEW_CREATED,
            ScreenLifecycleState.HIDDEN,
            ScreenLifecycleState.SAVE_INSTANCE,
            ScreenLifecycleState.DESTROYED,
            ScreenLifecycleState.DETACHED -> return
        }
        debugLog("[Ellarix] Screen '$name' load funnel — $step at +${sinceCreateMs}ms")
    }

    /**
     * Per-state time for states that are not timed from creation. No state currently
     * carries one.
     */
    private fun timeInMs(emission: ReducerEmission): Double? = when (emission.state) {
        ScreenLifecycleState.CREATED,
        ScreenLifecycleState.STARTED,
        ScreenLifecycleState.VISIBLE,
        ScreenLifecycleState.FIRST_DRAW,
        ScreenLifecycleState.RESUMED,
        ScreenLifecycleState.ATTACHED,
        ScreenLifecycleState.VIEW_CREATED,
        ScreenLifecycleState.HIDDEN,
        ScreenLifecycleState.PAUSED,
        ScreenLifecycleState.STOPPED,
        ScreenLifecycleState.SAVE_INSTANCE,
        ScreenLifecycleState.DESTROYED,
        ScreenLifecycleState.DETACHED,
        -> null
    }

    /**
     * Rounds to the nearest tenth of a millisecond. Returns null for null input.
     */
    private fun roundedToTenthMs(d: Double?): Double? =
        d?.let { kotlin.math.round(it * 10.0) / 10.0 }

    /**
     * Time-to-first-draw: draw − creation. Falls back to draw − [machineCreatedAt]
     * (never below zero) when the draw predates the visit's creation mark, and to the
     * time since creation when no draw has been recorded.
     */
    private fun firstDrawLatencyMs(visit: ScreenVisit): Double? =
        visit.createdAt?.let { createdMark ->
            val createdAt = createdMark.elapsedNow().toDouble(DurationUnit.MILLISECONDS)
            visit.drawnAt?.let { drawnMark ->
                val drawnAt = drawnMark.elapsedNow().toDouble(DurationUnit.MILLISECONDS)
                // Elapsed-since-creation minus elapsed-since-draw gives draw time minus creation
                // time: created 120 ms ago and drawn 40 ms ago yields 80 ms. It goes negative when
                // a parked draw predates the visit's creation mark.
                val fromCreation = createdAt - drawnAt
                if (fromCreation >= 0.0) fromCreation
                else toDurationMs(machineCreatedAt)?.let { machineMs -> maxOf(0.0, machineMs - drawnAt) } ?: 0.0
            } ?: createdAt
        }

    private fun toDurationMs(mark: TimeMark?): Double? =
        mark?.elapsedNow()?.toDouble(DurationUnit.MILLISECONDS)

    // A new VisitContext is built on every read; the visit itself is not exposed.
    private fun ScreenVisit.toContext(): VisitContext = VisitContext(name, screenType, visitId)

    /** Context of the current visit if the screen is active, otherwise null. */
    val activeVisitContext: VisitContext?
        get() = (phase as? ScreenPhase.Active)?.visit?.toContext()

    /**
     * Context of the most recent visit, active or closed; null only before any visit opened.
     */
    val currentVisitContext: VisitContext?
        get() = phase.currentVisit?.toContext()

    /** Whether the current phase is [ScreenPhase.Active]. */
    val isActive: Boolean get() = phase is ScreenPhase.Active

    /** Whether the current phase is [ScreenPhase.Terminated]. */
    val isTerminated: Boolean get() = phase is ScreenPhase.Terminated
}
