/*
 * Tests the connect path end to end against a RecordingBackend on localhost. They check that the
 * held timeline is sent on connect, that consent gates sending, that forgetMe works, and that
 * failures are contained by the connect boundary. Each test instance builds its own backend, which
 * points ellarix.endpoint at itself. stop closes it and resets the process-wide consent-required
 * flag so later tests start from false.
 */
package io.ellarix.sdk

import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

@Suppress("DEPRECATION")
class ConnectTest {
    private val backend = RecordingBackend()

    @AfterTest
    fun stop() {
        backend.close()
        EllarixConfigRegistry.setConsentRequired(false)
    }

    /**
     * The !! fails the test when the body has no installId.
     */
    private fun installIdOf(body: String) = Regex("\"installId\":\"([^\"]+)\"").find(body)!!.groupValues[1]

    @Test
    fun `connect sends the held timeline and later events follow`() {
        val core = EllarixCoreSDK.setup("token-1", "2.0") as EllarixCoreSDK
        EllarixCoreSDK.mark("before-connect")
        assertSame(core, core.connect())
        // connect is expected to post before it returns, so exactly one request is already there;
        // events after it go through the background sender.
        val first = backend.requests.single()
        assertEquals("/v1/events" to "Bearer token-1", first.path to first.authorization)
        assertContains(first.body, "\"version\":\"2.0\"")
        assertContains(first.body, "\"label\":\"before-connect\"")
        EllarixCoreSDK.mark("after-connect")
        // Later marks are sent on the sender thread, so the test polls instead of reading requests
        // at once.
        backend.await("/v1/events", "after-connect")
        assertTrue(core.timeline.isEmpty())
    }

    @Test
    fun `while consent is required and not granted the timeline is held back`() {
        EllarixConfigRegistry.setConsentRequired(true)
        val core = EllarixCoreSDK.setup("token", "1.0") as EllarixCoreSDK
        EllarixCoreSDK.mark("held")
        core.connect()
        EllarixCoreSDK.setConsent(EllarixConsent.DENIED)
        // Nothing can be awaited for a request that should not happen; the pause gives a wrong
        // background send time to show up.
        Thread.sleep(200)
        assertTrue(backend.requests.isEmpty())
        EllarixCoreSDK.setConsent(EllarixConsent.GRANTED)
        // Granting consent starts a background send, which carries the mark held since before
        // connect.
        backend.await("/v1/events", "held")
    }

    @Test
    fun `forgetMe drops the timeline, deletes the old id and takes a new one`() {
        val core = EllarixCoreSDK.setup("token", "1.0") as EllarixCoreSDK
        core.connect()
        EllarixCoreSDK.mark("old")
        val oldId = installIdOf(backend.await("/v1/events", "old").body)
        EllarixCoreSDK.forgetMe()
        assertTrue(core.timeline.isEmpty())
        assertEquals("{\"installId\":\"$oldId\"}", backend.await("/v1/forget", oldId).body)
        EllarixCoreSDK.mark("new")
        assertNotEquals(oldId, installIdOf(backend.await("/v1/events", "new").body))
    }

    @Test
    fun `connect before setup or with the backend down is logged by its boundary`() {
        val bare = EllarixCoreSDK()
        val notSetUp = debugLogOf { assertSame(bare, bare.connect()) }
        assertContains(notSetUp, "[Boundary:EllarixCoreSDK.connect] contained IllegalStateException")

        // Binds a free port and closes it at once, giving a port where the connect is expected to
        // be refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("ellarix.endpoint", "http://localhost:$closedPort")
        val core = EllarixCoreSDK.setup("token", "1.0") as EllarixCoreSDK
        EllarixCoreSDK.mark("kept")
        val down = debugLogOf { assertSame(core, core.connect()) }
        assertContains(down, "[Boundary:EllarixCoreSDK.connect] contained ConnectException")
        // flush drops events only after post returns, so the failed send leaves the one mark in
        // place.
        assertEquals(1, core.timeline.size)
    }
}
