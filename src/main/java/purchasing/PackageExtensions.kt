// What the paywall shows of a store package: its price as a number, its length in months and texts.
package purchasing

import android.content.Context
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import me.brinelin.calisteniapp.R
import java.text.NumberFormat
import java.util.Currency

fun Package.priceValue(): Double = product.price.amountMicros / 1_000_000.0

fun Package.periodMonths(): Int = when (packageType) {
    PackageType.MONTHLY -> 1
    PackageType.TWO_MONTH -> 2
    PackageType.THREE_MONTH -> 3
    PackageType.SIX_MONTH -> 6
    PackageType.ANNUAL -> 12
    else -> 0
}

/** "1 month", "6 months", "12 months". */
fun Package.periodText(context: Context): String =
    context.resources.getQuantityString(R.plurals.billing_period_months, periodMonths(), periodMonths())

/** The price per month, e.g. "€6.00 / month" for a six-month plan at €35.99. */
fun Package.priceSubtitle(context: Context): String {
    val format = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(product.price.currencyCode) }
    return "${format.format(priceValue() / periodMonths().coerceAtLeast(1))} / ${context.getString(R.string.month)}"
}
