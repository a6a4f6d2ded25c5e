/*
 * Exposes the SDK's static entry points through a companion object and adds a connect step that
 * installs a native HTTP engine before connecting. Companion calls that act on the running SDK go
 * through defaultInstanceOrNull. Consent changes and forget-me requests made before any instance
 * exists are queued as pre-boot actions rather than dropped. Reads and marks fall back to null,
 * false or a no-op instead. Both setup and connect catch every Throwable, let throwIfFatal rethrow
 * what it treats as fatal, log the rest at debug level and still return an instance.
 */
package io.ellarix.sdk

import io.ellarix.sdk.client.native_.NativeHttpEngine
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.core.throwIfFatal
import io.ellarix.sdk.internal.runComposeClassInitPlatformHook

/**
 * For `startKoin {}` apps, apply the Gradle plugin and use `monitoring {}` inside
 * `startKoin {}`. For non-Koin apps, call the generated `monitoring(version)`
 * extension explicitly.
 *
 * [connect] installs the native HTTP engine and connects to the backend.
 */
public open class EllarixCoreSDK : EllarixCore() {

    public companion object {

        /**
         * Runs once, when the companion object is first initialized, so the platform hook fires
         * before any companion method body executes.
         */
        init {
            runComposeClassInitPlatformHook()
        }

        @Deprecated(
            message = "Use the Ellarix Gradle plugin's generated monitoring() instead: " +
                "monitoring {} inside startKoin {} for Koin apps, or " +
                "monitoring(version) for non-Koin apps. KMP Android application " +
                "modules also get monitoring(application) from androidMain.",
            level = DeprecationLevel.WARNING
        )
        public fun setup(
            apiToken: String,
            version: String
        ): EllarixCore {
            // Created outside the try block so the same instance can be returned even when
            // configuration, setup or Koin attachment fails part way.
            val core = EllarixCore.createCurrentInstance()
            val where = "EllarixCoreSDK.setup"
            // Failures are logged and contained; the instance is returned either way.
            try {
                // All three steps share one try block, so a failure in any step skips the steps
                // after it.
                core.internalConfig.consentRequired = EllarixConfigRegistry.getConsentRequired()
                core.setup(apiToken, version)
                core.attachDefaultKoin()
            } catch (t: Throwable) {
                t.throwIfFatal()
                core.logger.d("[Boundary:$where] contained ${t::class.simpleName ?: "Throwable"}: ${t.message ?: ""}")
            }
            return core
        }

        @Deprecated(
            message = "Use the Ellarix Gradle plugin's generated monitoring() instead: " +
                "monitoring {} inside startKoin {} for Koin apps, or " +
                "monitoring(version) for non-Koin apps. KMP Android application " +
                "modules also get monitoring(application) from androidMain.",
            level = DeprecationLevel.ERROR
        )
        public fun setupAndConnect(
            appKey: String,
            versionName: String,
            environment: Environment = Environment.Prod,
            attachKoinLogger: Boolean = true
        ): EllarixCoreSDK {
            // Always throws IllegalStateException through error(), so this method never returns;
            // DeprecationLevel.ERROR already rejects Kotlin call sites at compile time.
            error(
                "Use the Ellarix Gradle plugin's generated monitoring() instead: " +
                    "monitoring {} inside startKoin {} for Koin apps, or " +
                    "monitoring(version) for non-Koin apps. KMP Android application " +
                    "modules also get monitoring(application) from androidMain."
            )
        }

        public fun setConsent(consent: EllarixConsent) {
            // Read once into a local so the null check and the call act on the same snapshot of
            // the default instance.
            val instance = defaultInstanceOrNull
            if (instance == null) {
                enqueuePreBootAction(PendingPreBootAction.SetConsent(consent))
            } else {
                instance.setConsent(consent)
            }
        }

        public fun getConsent(): EllarixConsent? =
            defaultInstanceOrNull?.getConsent()

        public fun mark(label: String, track: String = "startup") {
            defaultInstanceOrNull?.mark(label, track)
        }

        /**
         * With no default instance this reports false rather than consulting any queued state.
         */
        public fun isConsentRequired(): Boolean =
            defaultInstanceOrNull?.isConsentRequired() ?: false

        public fun forgetMe() {
            val instance = defaultInstanceOrNull
            if (instance == null) {
                enqueuePreBootAction(PendingPreBootAction.ForgetMe)
            } else {
                instance.forgetMe()
            }
        }
    }

    /**
     * httpEngine is replaced before doConnect runs; if either step throws a non-fatal error, the
     * catch returns this instance in place of the doConnect result.
     */
    public open fun connect(): EllarixCore {
        val where = "EllarixCoreSDK.connect"
        // Failures are logged and contained; this instance is the fallback result.
        return try {
            httpEngine = NativeHttpEngine()
            doConnect()
        } catch (t: Throwable) {
            t.throwIfFatal()
            logger.d("[Boundary:$where] contained ${t::class.simpleName ?: "Throwable"}: ${t.message ?: ""}")
            this
        }
    }
}
