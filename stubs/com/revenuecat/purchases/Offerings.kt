// Stand-in for RevenueCat's offering and customer models (not served): plain holders of what the app reads.
package com.revenuecat.purchases

import android.net.Uri
import com.revenuecat.purchases.models.StoreProduct

class Offerings(val current: Offering?, val all: Map<String, Offering>) {
    fun getOffering(identifier: String): Offering? = all[identifier]
}

class Offering(
    val identifier: String,
    val serverDescription: String,
    val metadata: Map<String, Any>,
    val availablePackages: List<Package>
) {
    fun getMetadataString(key: String, default: String): String = metadata[key] as? String ?: default
}

enum class PackageType { UNKNOWN, CUSTOM, LIFETIME, ANNUAL, SIX_MONTH, THREE_MONTH, TWO_MONTH, MONTHLY, WEEKLY }

data class Package(val identifier: String, val packageType: PackageType, val product: StoreProduct, val offering: String)

class EntitlementInfo(val identifier: String, val isActive: Boolean, val productIdentifier: String)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo> get() = all.filterValues { it.isActive }
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class CustomerInfo(val entitlements: EntitlementInfos, val managementURL: Uri?)
