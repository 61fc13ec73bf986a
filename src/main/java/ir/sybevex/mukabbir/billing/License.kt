package ir.sybevex.mukabbir.billing

/**
 * Exhaustive when, so a new Plan will not compile until it gets a product id here.
 */
fun Plan.sku(): String = when (this) {
    Plan.MONTHLY -> "mukabbir.pro.monthly"
    Plan.YEARLY -> "mukabbir.pro.yearly"
}

/**
 * One product id per Plan entry. It grows automatically when a Plan is added.
 */
val LICENSE_SKUS: Set<String> = Plan.entries.map(Plan::sku).toSet()

/**
 * Feature gating policy: a gated feature is allowed only for a subscribed license.
 */
fun LicenseState.featureAllowed(): Boolean = this == LicenseState.SUBSCRIBED
