/*
 * Covers setup of the default instance. It checks Koin registration, a blank token contained by
 * the setup boundary, and marks timed from the bootstrap. It also checks that consent reads back
 * and that setupAndConnect always fails.
 */
package io.ellarix.sdk

import io.ellarix.data.timeline.Mark
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

@Suppress("DEPRECATION")
class EllarixCoreSDKTest {

    @Test
    fun `setup makes a connectable default instance that Koin answers`() {
        // Koin must be started before setup so attachDefaultKoin finds a global context; stopKoin
        // in finally keeps it from other tests.
        val koin = startKoin {}.koin
        try {
            val core = EllarixCoreSDK.setup("token", "1.0")
            assertIs<EllarixCoreSDK>(core)
            assertSame(core, EllarixCore.defaultInstanceOrNull)
            assertSame(core, koin.get<EllarixCore>())
        } finally {
            stopKoin()
        }
    }

    @Test
    fun `a blank token is logged by the setup boundary and the instance still returned`() {
        lateinit var core: EllarixCore
        // setup's require throws IllegalArgumentException here; the boundary is expected to log it
        // and still return and register the instance.
        val log = debugLogOf { core = EllarixCoreSDK.setup(" ", "1.0") }
        assertContains(log, "[Boundary:EllarixCoreSDK.setup] contained IllegalArgumentException: apiToken is blank")
        assertSame(core, EllarixCore.defaultInstanceOrNull)
    }

    @Test
    fun `mark lands on the default timeline, timed from the bootstrap, and consent is read back`() {
        val core = EllarixCoreSDK.setup("token", "1.0")
        EllarixCoreSDK.mark("ready")
        // Nothing connects in this test, so the mark stays as the only timeline entry.
        val mark = assertIs<Mark>(core.timeline.single())
        // The one-argument static mark is expected to use the "startup" track.
        assertEquals("ready" to "startup", mark.label to mark.track)
        // Positive because the bootstrap mark was taken before setup ran.
        assertTrue(mark.atMs > 0.0)
        EllarixCoreSDK.setConsent(EllarixConsent.DENIED)
        assertEquals(EllarixConsent.DENIED, EllarixCoreSDK.getConsent())
        assertEquals(false, EllarixCoreSDK.isConsentRequired())
    }

    @Test
    fun `setupAndConnect always throws IllegalStateException`() {
        val error = assertFailsWith<IllegalStateException> {
            // Suppressing DEPRECATION_ERROR is what lets this call compile at all.
            @Suppress("DEPRECATION_ERROR")
            EllarixCoreSDK.setupAndConnect("key", "1.0")
        }
        assertContains(error.message.orEmpty(), "monitoring(version)")
    }
}
