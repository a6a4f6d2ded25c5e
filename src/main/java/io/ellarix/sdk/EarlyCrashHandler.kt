package io.ellarix.sdk

import io.ellarix.sdk.core.throwIfFatal
import java.util.concurrent.atomic.AtomicBoolean

private val crashHandlerInstalled = AtomicBoolean(false)

/**
 * Installs, once, an uncaught-exception handler that records the crash on the default instance's
 * timeline, then hands it to the handler that was there before.
 */
internal fun jvmInstallEarlyCrashHandler() {
    if (!crashHandlerInstalled.compareAndSet(false, true)) return
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        try {
            EllarixCore.defaultInstanceOrNull?.recordCrash(thread, error)
        } catch (t: Throwable) {
            t.throwIfFatal()
        }
        if (previous != null) {
            previous.uncaughtException(thread, error)
        } else {
            // What the JVM prints when no handler is set.
            System.err.print("Exception in thread \"${thread.name}\" ")
            error.printStackTrace()
        }
    }
}
