package io.ellarix.sdk.config

/** Backend environments; the JVM system property `ellarix.endpoint` overrides the base URL. */
public enum class Environment(private val defaultBaseUrl: String) {
    Prod("https://api.ellarix.io");

    public val baseUrl: String
        get() = (System.getProperty("ellarix.endpoint") ?: defaultBaseUrl).trimEnd('/')
}
