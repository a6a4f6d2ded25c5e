package io.ellarix.sdk.internal

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.jvmInstallEarlyCrashHandler
import io.ellarix.sdk.core.throwIfFatal
import io.ellarix.sdk.startup.internal.EllarixJvmBootstrapTrampoline

/**
 * Compose `<clinit>` hook — **JVM** target.
 *
 * Two-stage install:
 *  1. Synchronous `jvmInstallEarlyCrashHandler()` — installs the early crash handler.
 *  2. `EllarixJvmBootstrapTrampoline.ensureLoaded()` — class-load trigger for the JVM
 *     bootstrap trampoline.
 *
 * Failure observability: both calls are wrapped in try/catch + written to stderr via
 * `System.err.println`; fatal throwables are rethrown.
 */
@EllarixInternalApi
internal fun runComposeClassInitPlatformHook() {
    try {
        jvmInstallEarlyCrashHandler()
    } catch (t: Throwable) {
        // Fatal throwables propagate out of the hook; only non-fatal ones are printed and
        // swallowed.
        t.throwIfFatal()
        System.err.println("[Ellarix] jvmInstallEarlyCrashHandler() failed: $t")
    }
    // Kept in its own try block so a failed crash-handler install still lets the trampoline load,
    // and the reverse.
    try {
        EllarixJvmBootstrapTrampoline.ensureLoaded()
    } catch (t: Throwable) {
        t.throwIfFatal()
        System.err.println("[Ellarix] EllarixJvmBootstrapTrampoline.ensureLoaded() failed: $t")
    }
}
