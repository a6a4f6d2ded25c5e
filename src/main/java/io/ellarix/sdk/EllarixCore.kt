package io.ellarix.sdk

import io.ellarix.data.timeline.Crash
import io.ellarix.data.timeline.Mark
import io.ellarix.data.timeline.TimelineEvent
import io.ellarix.sdk.client.native_.NativeHttpEngine
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.core.DebugLogger
import io.ellarix.sdk.core.throwIfFatal
import io.ellarix.sdk.startup.internal.EllarixJvmBootstrapTrampoline
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.context.GlobalContext
import kotlin.time.DurationUnit

/**
 * One SDK instance: holds the timeline of events and, once connected, sends it to the backend.
 * Nothing leaves the machine while consent is required and not granted.
 */
public open class EllarixCore {

    public companion object {
        /** The instance that the static calls and the screen hosts use, once setup made one. */
        @Volatile
        public var defaultInstanceOrNull: EllarixCore? = null
            private set

        private val preBootActions = mutableListOf<PendingPreBootAction>()

        internal fun createCurrentInstance(): EllarixCore = EllarixCoreSDK().also { defaultInstanceOrNull = it }

        internal fun enqueuePreBootAction(action: PendingPreBootAction) {
            synchronized(preBootActions) { preBootActions += action }
        }

        private const val CRASH_SEND_TIMEOUT_MS = 3_000L
    }

    internal class InternalConfig {
        @Volatile
        var consentRequired: Boolean = false
    }

    @Serializable
    private class EventBatch(val installId: String, val version: String, val events: List<TimelineEvent>)

    @Serializable
    private class ForgetRequest(val installId: String)

    internal val internalConfig = InternalConfig()
    internal val logger = DebugLogger
    internal var httpEngine: NativeHttpEngine? = null

    @Volatile private var apiToken = ""
    @Volatile private var version = ""
    @Volatile private var consent: EllarixConsent? = null
    @Volatile private var connected = false

    /** Events not yet sent, oldest first; guarded by itself, with [installId]. */
    internal val timeline = mutableListOf<TimelineEvent>()
    private var installId = UUID.randomUUID().toString()

    private val sender: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { Thread(it, "ellarix-sender").apply { isDaemon = true } }
    }

    /** Checks and keeps the token and version, then replays the pre-boot actions in order. */
    internal fun setup(apiToken: String, version: String): EllarixCore {
        require(apiToken.isNotBlank()) { "apiToken is blank" }
        require(version.isNotBlank()) { "version is blank" }
        this.apiToken = apiToken
        this.version = version
        val actions = synchronized(preBootActions) { preBootActions.toList().also { preBootActions.clear() } }
        for (action in actions) when (action) {
            is PendingPreBootAction.SetConsent -> setConsent(action.consent)
            PendingPreBootAction.ForgetMe -> forgetMe()
        }
        return this
    }

    /** Makes this instance answer `get<EllarixCore>()` when Koin is started. */
    internal fun attachDefaultKoin() {
        GlobalContext.getOrNull()?.declare<EllarixCore>(this, allowOverride = true)
    }

    public fun setConsent(consent: EllarixConsent) {
        this.consent = consent
        sendInBackground()
    }

    public fun getConsent(): EllarixConsent? = consent

    public fun isConsentRequired(): Boolean = internalConfig.consentRequired

    public fun mark(label: String, track: String) {
        record(Mark(label, track, msSinceBootstrap()))
    }

    /** Drops the held timeline, takes a new install id and asks the backend to delete the old one's data. */
    public fun forgetMe() {
        val oldId = synchronized(timeline) {
            timeline.clear()
            installId.also { installId = UUID.randomUUID().toString() }
        }
        if (connected) sender.execute {
            contained("forgetMe") { post("/v1/forget", Json.encodeToString(ForgetRequest(oldId))) }
        }
    }

    /** Sends the held timeline now; later events follow in the background. */
    internal fun doConnect(): EllarixCore {
        check(apiToken.isNotEmpty()) { "not set up: call EllarixCoreSDK.setup first" }
        connected = true
        flush()
        return this
    }

    /** Adds [event] to the timeline; screen trackers hand their events here. */
    internal fun record(event: TimelineEvent) {
        synchronized(timeline) { timeline += event }
        sendInBackground()
    }

    /** Records an uncaught exception and, when connected, waits a bounded time for it to be sent. */
    internal fun recordCrash(thread: Thread, error: Throwable) {
        synchronized(timeline) {
            timeline += Crash(thread.name, error.javaClass.name, error.message, error.stackTraceToString(), msSinceBootstrap())
        }
        if (connected) contained("crash send") {
            sender.submit { flush() }.get(CRASH_SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun sendInBackground() {
        if (connected && mayLeave()) sender.execute { contained("send") { flush() } }
    }

    private fun mayLeave(): Boolean = !internalConfig.consentRequired || consent == EllarixConsent.GRANTED

    /** Sends the held events, if consent allows, and drops them once the backend took them. */
    @Synchronized
    private fun flush() {
        if (!mayLeave()) return
        val (id, batch) = synchronized(timeline) { installId to timeline.toList() }
        if (batch.isEmpty()) return
        post("/v1/events", Json.encodeToString(EventBatch(id, version, batch)))
        synchronized(timeline) {
            // Only appends happen under one id, so the batch is still the timeline's head.
            if (installId == id) repeat(batch.size) { timeline.removeAt(0) }
        }
    }

    private fun post(path: String, json: String) {
        val engine = checkNotNull(httpEngine) { "no HTTP engine installed" }
        engine.postJson(Environment.Prod.baseUrl + path, apiToken, json)
    }

    private inline fun contained(where: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            t.throwIfFatal()
            logger.d("[Ellarix] $where failed: ${t::class.simpleName}: ${t.message ?: ""}")
        }
    }

    private fun msSinceBootstrap(): Double =
        EllarixJvmBootstrapTrampoline.loadedAt.elapsedNow().toDouble(DurationUnit.MILLISECONDS)
}
