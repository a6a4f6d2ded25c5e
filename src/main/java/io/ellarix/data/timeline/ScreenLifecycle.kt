package io.ellarix.data.timeline

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of the SDK's timeline, as sent to the backend. */
@Serializable
public sealed interface TimelineEvent

/** Id of one screen visit. */
@Serializable
@JvmInline
public value class VisitId(public val value: String)

/** The kind of screen, as the host names it. */
@Serializable
@JvmInline
public value class ScreenType(public val value: String)

/** What reported a screen's lifecycle. */
public enum class ScreenLifecycleSource { COMPOSE }

public enum class ScreenLifecycleState {
    CREATED, STARTED, RESUMED, FIRST_DRAW, VISIBLE, HIDDEN, PAUSED, STOPPED,
    ATTACHED, VIEW_CREATED, SAVE_INSTANCE, DESTROYED, DETACHED,
}

/** One lifecycle step of a screen visit; [timeMs] is the time that the state carries, if any. */
@Serializable
@SerialName("screen")
public data class ScreenLifecycle(
    val name: String,
    val state: ScreenLifecycleState,
    val screenType: ScreenType,
    val visitId: VisitId,
    val source: ScreenLifecycleSource,
    val timeMs: Double?,
    val simpleName: String?,
    val arguments: Map<String, String>?,
    val deepLinkPattern: String?,
) : TimelineEvent

/** A mark put by the app, [atMs] after the bootstrap trampoline loaded. */
@Serializable
@SerialName("mark")
public data class Mark(val label: String, val track: String, val atMs: Double) : TimelineEvent

/** An uncaught exception, [atMs] after the bootstrap trampoline loaded. */
@Serializable
@SerialName("crash")
public data class Crash(
    val thread: String,
    val exception: String,
    val message: String?,
    val stackTrace: String,
    val atMs: Double,
) : TimelineEvent
