// Data of the RevenueCat stand-in: the offerings its billing service answers with. "default" is the
// current one (monthly, six-month and yearly plans, a free trial on the yearly one); "standard"
// holds the regular prices the paywall compares against.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.SubscriptionOption
import com.revenuecat.purchases.models.SubscriptionOptions

internal object StoreCatalog {

    private val metadata = mapOf(
        "default" to mapOf(
            "title_en" to "Train without limits",
            "title_es" to "Entrena sin límites",
            "description_en" to "Every program, challenge and smart progression, for less.",
            "description_es" to "Todos los programas, retos y progresiones inteligentes, por menos.",
            "compareWithOffering" to "standard"
        ),
        "standard" to mapOf("title_en" to "Calisteniapp Pro", "title_es" to "Calisteniapp Pro")
    )

    // offering, package type, product id, price in micros, trial option id ("" for none)
    private val rows = listOf(
        listOf("default", "MONTHLY", "pro_monthly", "7990000", ""),
        listOf("default", "SIX_MONTH", "pro_six_months", "35990000", ""),
        listOf("default", "ANNUAL", "pro_yearly", "59990000", "pro_yearly_trial7d"),
        listOf("standard", "MONTHLY", "pro_monthly_standard", "9990000", ""),
        listOf("standard", "SIX_MONTH", "pro_six_months_standard", "47990000", ""),
        listOf("standard", "ANNUAL", "pro_yearly_standard", "79990000", "")
    )

    fun offerings(): Offerings {
        val all = rows.groupBy { it[0] }.mapValues { (id, packages) ->
            Offering(id, id, metadata[id].orEmpty(), packages.map { (_, type, productId, micros, trial) ->
                val amount = micros.toLong()
                val price = Price("€%d.%02d".format(amount / 1_000_000, amount / 10_000 % 100), amount, "EUR")
                val options = SubscriptionOptions(trial.takeIf { it.isNotEmpty() }?.let { SubscriptionOption(it) })
                Package("\$rc_$type".lowercase(), PackageType.valueOf(type), StoreProduct(productId, price, options), id)
            })
        }
        return Offerings(all["default"], all)
    }
}
