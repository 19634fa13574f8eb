package me.brinelin.calisteniapp.billing

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.ReceiveCustomerInfoCallback

/** The billing service answering with an active "pro" entitlement: set from tests only. */
class PaidPurchases(uid: String = "user-1") : Purchases(uid) {
    override fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        callback.onReceived(CustomerInfo(EntitlementInfos(mapOf("pro" to EntitlementInfo("pro", true, "pro_yearly"))), null))
    }
}
