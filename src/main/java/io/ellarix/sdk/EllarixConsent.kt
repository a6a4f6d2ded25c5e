package io.ellarix.sdk

/** The user's answer to the data-collection consent question. */
public enum class EllarixConsent { GRANTED, DENIED }

/** Settings an app gives before setup; [EllarixCoreSDK.setup] copies them onto the new instance. */
public object EllarixConfigRegistry {
    @Volatile
    private var consentRequired: Boolean = false

    /** When true, nothing leaves the machine until consent is granted. */
    public fun setConsentRequired(required: Boolean) {
        consentRequired = required
    }

    public fun getConsentRequired(): Boolean = consentRequired
}

/** A call made before any instance existed, replayed in order by setup. */
public sealed interface PendingPreBootAction {
    public data class SetConsent(val consent: EllarixConsent) : PendingPreBootAction
    public data object ForgetMe : PendingPreBootAction
}
