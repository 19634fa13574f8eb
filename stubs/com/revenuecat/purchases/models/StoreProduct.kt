// Stand-in for RevenueCat's store product models (not served): price, trial option and transaction.
package com.revenuecat.purchases.models

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)

class SubscriptionOption(val id: String)

class SubscriptionOptions(val freeTrial: SubscriptionOption?)

class StoreProduct(val id: String, val price: Price, val subscriptionOptions: SubscriptionOptions?)

class StoreTransaction(val productIds: List<String>)
