/*
 * Checks that the SDK's crash handler wraps a default handler set before setup: a crash on a
 * worker thread is posted to the backend and then handed to the earlier handler.
 */
package io.ellarix.sdk

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertNotSame
import kotlin.test.assertSame

@Suppress("DEPRECATION")
class CrashHandlerTest {

    @Test
    fun `first touch of the SDK installs a crash handler that sends the crash, then hands it on`() {
        var handedOn: Throwable? = null
        val previous = Thread.UncaughtExceptionHandler { _, error -> handedOn = error }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        RecordingBackend().use { backend ->
            val core = EllarixCoreSDK.setup("token", "1.0") as EllarixCoreSDK
            assertNotSame(previous, Thread.getDefaultUncaughtExceptionHandler())
            core.connect()
            val boom = IllegalStateException("boom")
            // join returns after the thread has died, by then the handler has run, including its
            // bounded wait for the send.
            Thread({ throw boom }, "worker").apply { start(); join() }

            assertSame(boom, handedOn)
            // last skips earlier event posts; "type" is the class discriminator, here holding the
            // crash's serial name.
            val sent = backend.requests.last { "\"type\":\"crash\"" in it.body }.body
            assertContains(sent, "\"thread\":\"worker\"")
            assertContains(sent, "\"message\":\"boom\"")
        }
    }
}
