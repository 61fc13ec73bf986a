/*
 * Subscription status; featureAllowed passes only SUBSCRIBED, so UNKNOWN gates features just like
 * NOT_SUBSCRIBED.
 */
package ir.sybevex.mukabbir.billing

enum class LicenseState { UNKNOWN, SUBSCRIBED, NOT_SUBSCRIBED }
