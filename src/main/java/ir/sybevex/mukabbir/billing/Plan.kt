/*
 * Subscription plans; sku maps each one to its own product id in LICENSE_SKUS.
 */
package ir.sybevex.mukabbir.billing

enum class Plan { MONTHLY, YEARLY }
