/*
 * Computes screen lifecycle transitions as pure functions. `step` dispatches on the current phase
 * to a per-phase handler, and the handlers build updated `ScreenVisit` copies through the open,
 * reopen, close and terminate helpers. Each result is a `ReducerStep` holding the next phase and
 * its emissions in order. No state is kept here, so the caller must pass the returned phase into
 * the next call. The caller also supplies a `NewVisit` on every call, but its id is read only when
 * a visit is first opened; its `startedAt` is read when opening a visit or stamping a resume.
 */
package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenLifecycleState
import kotlin.time.TimeMark

/**
 * The pure state transition function: given the current phase, the incoming input and a
 * [NewVisit], produces the next [ScreenPhase] plus the emissions to send, in order. No I/O.
 *
 * A terminated screen is inert and never returns, so every input that arrives after
 * termination reduces to a no-op.
 */
internal fun step(phase: ScreenPhase, input: LifecycleInput, fresh: NewVisit): ReducerStep =
    when (phase) {
        is ScreenPhase.Uninitialized -> stepFromUninitialized(input, fresh)
        is ScreenPhase.Active -> stepFromActive(phase, input, fresh)
        is ScreenPhase.Closed -> stepFromClosed(phase, input, fresh)
        is ScreenPhase.Terminated -> ReducerStep(phase, emptyList())
    }

/**
 * Only `OnCreate`, `OnStart` and `OnResume` open a visit. The chosen stage decides which milestone
 * besides `startedAt` gets stamped.
 */
private fun stepFromUninitialized(input: LifecycleInput, fresh: NewVisit): ReducerStep =
    when (input) {
        LifecycleInput.OnCreate -> openNewVisit(fresh, ActiveStage.CREATED, ScreenLifecycleState.CREATED)
        LifecycleInput.OnStart -> openNewVisit(fresh, ActiveStage.STARTED, ScreenLifecycleState.STARTED)
        LifecycleInput.OnResume -> openNewVisit(fresh, ActiveStage.RESUMED, ScreenLifecycleState.RESUMED)
        // There is no visit to attach these inputs to, so no visit is opened.
        LifecycleInput.OnPause, LifecycleInput.OnStop, LifecycleInput.OnDestroy,
        is LifecycleInput.Visibility, is LifecycleInput.FirstDraw -> noEmission(ScreenPhase.Uninitialized)
    }

private fun stepFromActive(phase: ScreenPhase.Active, input: LifecycleInput, fresh: NewVisit): ReducerStep =
    when (input) {
        // The visit already exists.
        LifecycleInput.OnCreate -> noEmission(phase)
        // `OnStart` moves only a `CREATED` visit forward. Later stages ignore it, so the stage
        // never moves backwards.
        LifecycleInput.OnStart -> when (phase.stage) {
            ActiveStage.CREATED -> transition(
                phase.copy(stage = ActiveStage.STARTED),
                ReducerEmission(ScreenLifecycleState.STARTED, phase.visit),
            )
            ActiveStage.STARTED, ActiveStage.RESUMED -> noEmission(phase)
        }
        LifecycleInput.OnResume -> when (phase.stage) {
            ActiveStage.CREATED, ActiveStage.STARTED -> {
                // The resume instant comes from `fresh.startedAt`, the time supplied with this
                // input. `fresh.id` is ignored because the visit keeps its own id.
                val resumed = phase.visit.copy(resumedAt = fresh.startedAt)
                transition(
                    phase.copy(visit = resumed, stage = ActiveStage.RESUMED),
                    ReducerEmission(ScreenLifecycleState.RESUMED, resumed),
                )
            }
            ActiveStage.RESUMED -> noEmission(phase)
        }
        // Pausing or stopping moves the visit to `Closed`. Destroying moves it to `Terminated`,
        // after which every later input is a no-op.
        LifecycleInput.OnPause -> closeActiveVisit(phase.visit, ClosedStage.PAUSED, ScreenLifecycleState.PAUSED)
        LifecycleInput.OnStop -> closeActiveVisit(phase.visit, ClosedStage.STOPPED, ScreenLifecycleState.STOPPED)
        LifecycleInput.OnDestroy -> terminateVisit(phase.visit, ScreenLifecycleState.DESTROYED)
        // The reducer just records the time it is given and never measures time itself.
        is LifecycleInput.Visibility -> handleVisibility(phase, input)
        is LifecycleInput.FirstDraw -> handleFirstDraw(phase, input)
    }

/**
 * A closed phase keeps `lastVisit`, so `OnStart` and `OnResume` reopen that same visit id rather
 * than opening a new one.
 */
private fun stepFromClosed(phase: ScreenPhase.Closed, input: LifecycleInput, fresh: NewVisit): ReducerStep =
    when (input) {
        LifecycleInput.OnCreate -> noEmission(phase)
        // Both closed stages reopen as `STARTED` with `resumedAt` cleared.
        LifecycleInput.OnStart -> when (phase.stage) {
            ClosedStage.STOPPED, ClosedStage.PAUSED ->
                reopenVisit(phase.lastVisit, ActiveStage.STARTED, ScreenLifecycleState.STARTED)
        }
        LifecycleInput.OnResume ->
            reopenVisit(phase.lastVisit, ActiveStage.RESUMED, ScreenLifecycleState.RESUMED, resumedAt = fresh.startedAt)
        LifecycleInput.OnPause -> noEmission(phase)
        // A paused screen can still move to `STOPPED` and emit it. A repeated stop emits nothing.
        LifecycleInput.OnStop -> if (phase.stage == ClosedStage.STOPPED) noEmission(phase) else transition(
            phase.copy(stage = ClosedStage.STOPPED),
            ReducerEmission(ScreenLifecycleState.STOPPED, phase.lastVisit),
        )
        // No `HIDDEN` is emitted here, because closing already cleared `visibleAt` and emitted
        // `HIDDEN` if it was needed.
        LifecycleInput.OnDestroy -> transition(
            ScreenPhase.Terminated(phase.lastVisit),
            ReducerEmission(ScreenLifecycleState.DESTROYED, phase.lastVisit),
        )
        // The visit is already off screen: a trailing visibility change after stop/pause
        // is dropped rather than back-filled onto the closed one.
        is LifecycleInput.Visibility -> noEmission(phase)
        is LifecycleInput.FirstDraw -> noEmission(phase)
    }

/**
 * For example, `OnStart` with `fresh.startedAt` t0 gives `startedAt` t0 with `resumedAt` and
 * `createdAt` null. `OnResume` would instead set `resumedAt` to t0 as well.
 */
private fun openNewVisit(fresh: NewVisit, stage: ActiveStage, state: ScreenLifecycleState): ReducerStep {
    val stamp = fresh.startedAt
    val visit = ScreenVisit(
        visitId = fresh.id,
        startedAt = stamp,
        resumedAt = if (stage == ActiveStage.RESUMED) stamp else null,
        createdAt = if (stage == ActiveStage.CREATED) stamp else null,
    )
    return transition(ScreenPhase.Active(visit, stage), ReducerEmission(state, visit))
}

// Reuses the closed visit's id, start time and draw time; the other milestones are reset.
private fun reopenVisit(
    visit: ScreenVisit,
    stage: ActiveStage,
    state: ScreenLifecycleState,
    resumedAt: TimeMark? = null,
): ReducerStep {
    // `drawnAt` survives a reopen, so `handleFirstDraw` will not emit `FIRST_DRAW` a second time
    // for the reopened visit.
    val reopened = visit.copy(visibleAt = null, resumedAt = resumedAt, createdAt = null)
    return transition(ScreenPhase.Active(reopened, stage), ReducerEmission(state, reopened))
}

private fun closeActiveVisit(
    visit: ScreenVisit,
    stage: ClosedStage,
    finalState: ScreenLifecycleState,
): ReducerStep {
    // The stored visit has visibility cleared, so a later reopen or destroy never sees a stale
    // `visibleAt`.
    val closed = visit.copy(visibleAt = null)
    return ReducerStep(
        phase = ScreenPhase.Closed(closed, stage),
        emissions = buildList {
            // `HIDDEN` comes before the final state and carries the pre-close visit, which still
            // holds its `visibleAt` instant.
            if (visit.visibleAt != null) add(ReducerEmission(ScreenLifecycleState.HIDDEN, visit))
            add(ReducerEmission(finalState, closed))
        },
    )
}

/**
 * Mirrors `closeActiveVisit`, but the phase becomes `Terminated` instead of `Closed`.
 */
private fun terminateVisit(visit: ScreenVisit, finalState: ScreenLifecycleState): ReducerStep {
    val closed = visit.copy(visibleAt = null)
    return ReducerStep(
        phase = ScreenPhase.Terminated(closed),
        emissions = buildList {
            if (visit.visibleAt != null) add(ReducerEmission(ScreenLifecycleState.HIDDEN, visit))
            add(ReducerEmission(finalState, closed))
        },
    )
}

private fun handleVisibility(phase: ScreenPhase.Active, input: LifecycleInput.Visibility): ReducerStep {
    return if (input.isVisible) {
        // Repeated visible inputs are ignored, so the first `visibleAt` instant is kept and
        // `VISIBLE` is emitted once per visible span.
        if (phase.visit.visibleAt != null) {
            noEmission(phase)
        } else {
            val visible = phase.visit.copy(visibleAt = input.at)
            transition(
                phase.copy(visit = visible),
                ReducerEmission(ScreenLifecycleState.VISIBLE, visible),
            )
        }
    } else {
        // A hide while already hidden emits nothing.
        if (phase.visit.visibleAt == null) {
            noEmission(phase)
        } else {
            // The stored visit drops `visibleAt`, while the `HIDDEN` emission carries the previous
            // visit so its visible instant is still reported.
            val hidden = phase.visit.copy(visibleAt = null)
            transition(
                phase.copy(visit = hidden),
                ReducerEmission(ScreenLifecycleState.HIDDEN, phase.visit),
            )
        }
    }
}

private fun handleFirstDraw(phase: ScreenPhase.Active, input: LifecycleInput.FirstDraw): ReducerStep {
    // `FIRST_DRAW` is emitted at most once per visit id, since a later draw returns before
    // stamping.
    if (phase.visit.drawnAt != null) return noEmission(phase)

    val drawn = phase.visit.copy(drawnAt = input.at)
    return transition(
        phase.copy(visit = drawn),
        ReducerEmission(ScreenLifecycleState.FIRST_DRAW, drawn),
    )
}

private fun noEmission(phase: ScreenPhase): ReducerStep = ReducerStep(phase, emptyList())

/**
 * Emissions keep the argument order, which is the order the caller sends them.
 */
private fun transition(phase: ScreenPhase, vararg emissions: ReducerEmission): ReducerStep =
    ReducerStep(phase, emissions.toList())
