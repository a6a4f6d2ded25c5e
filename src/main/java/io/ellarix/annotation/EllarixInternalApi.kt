package io.ellarix.annotation

/** Marks SDK internals that app code must not call; using one needs `@OptIn(EllarixInternalApi::class)`. */
@RequiresOptIn(message = "Ellarix SDK internal API: do not call from app code.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
public annotation class EllarixInternalApi
