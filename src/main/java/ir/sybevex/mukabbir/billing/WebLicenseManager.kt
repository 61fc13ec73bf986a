package ir.sybevex.mukabbir.billing

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Non-billing stub. [state] is held at [LicenseState.NOT_SUBSCRIBED], purchases are not
 * supported and [subscribe] does nothing.
 */
class WebLicenseManager : LicenseManager {
    /**
     * Never written after construction, so state stays NOT_SUBSCRIBED for the object's whole life.
     */
    private val _state = MutableStateFlow(LicenseState.NOT_SUBSCRIBED)
    override val state: StateFlow<LicenseState> = _state.asStateFlow()
    /**
     * Lets callers hide purchase UI, because subscribe below ignores its arguments.
     */
    override val purchaseSupported = false
    override fun start() {}
    override fun stop() {}
    override fun refresh() {}
    override fun subscribe(activity: Activity, plan: Plan) {}
}
