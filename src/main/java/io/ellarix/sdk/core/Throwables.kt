package io.ellarix.sdk.core

/** Rethrows throwables that no boundary may contain: VM errors, thread death and linkage errors. */
@Suppress("DEPRECATION")
internal fun Throwable.throwIfFatal() {
    when (this) {
        is VirtualMachineError, is ThreadDeath, is LinkageError -> throw this
    }
}

/** Debug logger: writes each line to standard error when `-Dellarix.debug=true`, else nothing. */
internal object DebugLogger {
    fun d(message: String) {
        if (System.getProperty("ellarix.debug") == "true") System.err.println(message)
    }
}
