/*
 * Checks calls made before any instance exists. Consent and forgetMe calls are queued and replayed
 * in order by setup, marks are dropped, and the registry's consent-required flag is copied on.
 */
package io.ellarix.sdk

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@Suppress("DEPRECATION")
class PreBootTest {

    @Test
    fun `calls before any instance are queued and replayed in order at setup`() {
        // Holds only if no earlier test in this JVM ran setup.
        assertNull(EllarixCore.defaultInstanceOrNull)
        EllarixCoreSDK.setConsent(EllarixConsent.DENIED)
        EllarixCoreSDK.forgetMe()
        EllarixCoreSDK.setConsent(EllarixConsent.GRANTED)
        EllarixCoreSDK.mark("dropped")
        assertNull(EllarixCoreSDK.getConsent())

        EllarixConfigRegistry.setConsentRequired(true)
        val core = EllarixCoreSDK.setup("token", "1.0")

        assertTrue(EllarixCoreSDK.isConsentRequired())
        // Replay runs DENIED, forgetMe, then GRANTED, so the last one wins.
        assertEquals(EllarixConsent.GRANTED, core.getConsent())
        // The pre-boot mark was never queued, so the timeline stays empty.
        assertTrue(core.timeline.isEmpty())
    }
}
