// Stand-in for RevenueCat's Purchases SDK (not served): a billing service that answers unpaid.
// Offerings come from StoreCatalog, customer info holds no entitlement and a purchase always fails.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.models.StoreTransaction

open class Purchases(val appUserID: String) {

    /**
     * Answers at once from the local StoreCatalog, before returning, where the SDK fetches
     * offerings from RevenueCat's servers.
     */
    open fun getOfferings(callback: ReceiveOfferingsCallback) {
        callback.onReceived(StoreCatalog.offerings())
    }

    /**
     * Always reports no entitlements and a null management URL, unlike the SDK, which returns the
     * user's real record.
     */
    open fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        callback.onReceived(CustomerInfo(EntitlementInfos(emptyMap()), null))
    }

    /**
     * Never opens Google Play billing: every call fails with PurchaseNotAllowedError and
     * userCancelled false.
     */
    open fun purchasePackage(activity: Activity, packageToPurchase: Package, callback: PurchaseCallback) {
        callback.onError(PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "Billing is not available on this device"), false)
    }

    companion object {
        private var instance: Purchases? = null

        @JvmStatic
        var sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases.configure has not been called")
            set(value) { instance = value }

        @JvmStatic
        val isConfigured: Boolean get() = instance != null

        @JvmStatic
        fun configure(context: Context, appUserID: String): Purchases = Purchases(appUserID).also { instance = it }
    }
}

interface ReceiveOfferingsCallback {
    fun onReceived(offerings: Offerings)
    fun onError(error: PurchasesError)
}

interface ReceiveCustomerInfoCallback {
    fun onReceived(customerInfo: CustomerInfo)
    fun onError(error: PurchasesError)
}

interface PurchaseCallback {
    fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo)
    fun onError(error: PurchasesError, userCancelled: Boolean)
}

enum class PurchasesErrorCode(val description: String) {
    NetworkError("Error performing request."),
    PurchaseCancelledError("Purchase was cancelled."),
    PurchaseNotAllowedError("The device or user is not allowed to make the purchase.")
}

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String get() = code.description
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) =
    getOfferings(object : ReceiveOfferingsCallback {
        override fun onReceived(offerings: Offerings) = onSuccess(offerings)
        override fun onError(error: PurchasesError) = onError(error)
    })

fun Purchases.getCustomerInfoWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) =
    getCustomerInfo(object : ReceiveCustomerInfoCallback {
        override fun onReceived(customerInfo: CustomerInfo) = onSuccess(customerInfo)
        override fun onError(error: PurchasesError) = onError(error)
    })

fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (StoreTransaction, CustomerInfo) -> Unit
) = purchasePackage(activity, packageToPurchase, object : PurchaseCallback {
    override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) = onSuccess(storeTransaction, customerInfo)
    override fun onError(error: PurchasesError, userCancelled: Boolean) = onError(error, userCancelled)
})
