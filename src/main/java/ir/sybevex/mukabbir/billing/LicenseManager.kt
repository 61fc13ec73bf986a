package ir.sybevex.mukabbir.billing

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

/**
 * Feature gating is driven by [state]. [purchaseSupported] reports whether [subscribe] can
 * actually start a purchase.
 */
interface LicenseManager {
    /**
     * Read this for gating instead of caching a value, since implementations may change it after
     * start or refresh.
     */
    val state: StateFlow<LicenseState>
    /**
     * False on targets where [subscribe] is a no-op.
     */
    val purchaseSupported: Boolean get() = true
    /**
     * Lifecycle hooks. Implementations may leave start, stop and refresh empty.
     */
    fun start()
    fun stop()
    fun refresh()
    fun subscribe(activity: Activity, plan: Plan)
}
