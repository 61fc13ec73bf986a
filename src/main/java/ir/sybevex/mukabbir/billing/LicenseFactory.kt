/*
 * Builds the license manager; each call returns a new WebLicenseManager, whose state stays
 * NOT_SUBSCRIBED.
 */
package ir.sybevex.mukabbir.billing

import android.content.Context

fun createLicenseManager(context: Context): LicenseManager = WebLicenseManager()
