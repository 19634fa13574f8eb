// The premium check: a user is pro only while the billing service reports an active "pro"
// entitlement. The last answer is kept in preferences for the screens' local checks.
package purchasing

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.purchasePackageWith
import io.realm.Realm
import me.brinelin.calisteniapp.R
import models.Routine

object ProAccess {

    private const val ENTITLEMENT = "pro"
    private const val PREFS = "pro_access"
    private const val KEY_PRO = "isPro"

    private var initialized = false
    private val proState = MutableLiveData<Boolean>()

    fun isInitialized(): Boolean = initialized && Purchases.isConfigured

    /** Sets up the billing service for the user (unless it already is) and reads the entitlement. */
    fun initialize(uid: String, context: Context, onInit: () -> Unit = {}, onError: (String) -> Unit = {}) {
        if (!Purchases.isConfigured || Purchases.sharedInstance.appUserID != uid) Purchases.configure(context, uid)
        Purchases.sharedInstance.getCustomerInfoWith(
            onError = { error -> onError(error.message) },
            onSuccess = { customerInfo ->
                update(customerInfo, context)
                initialized = true
                onInit()
            }
        )
    }

    fun isPro(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PRO, false)

    /** A free routine is open to all; a premium one, or one not stored, needs pro. */
    fun hasAccess(reference: String?, context: Context): Boolean =
        isPro(context) || Realm.getDefaultInstance().use {
            it.where(Routine::class.java).equalTo("reference", reference).findFirst()?.isPremium == false
        }

    /** Calls back with each pro state reported while the owner is active. */
    fun observe(owner: LifecycleOwner, callback: (Boolean) -> Unit) {
        proState.observe(owner) { callback(it) }
    }

    /** onError gets no message when the user cancelled. */
    fun purchase(activity: Activity, pkg: Package, onSuccess: () -> Unit, onError: (String?) -> Unit) {
        Purchases.sharedInstance.purchasePackageWith(
            activity,
            pkg,
            onError = { error, userCancelled -> onError(if (userCancelled) null else error.message) },
            onSuccess = { _, customerInfo ->
                if (update(customerInfo, activity)) onSuccess() else onError(activity.getString(R.string.unknown_error))
            }
        )
    }

    /** The plan's name for a product id of the store, e.g. "pro_yearly" gives "Pro yearly". */
    fun getPlanName(productId: String, context: Context): String {
        val plan = when {
            productId.contains("month") && productId.contains("six") -> R.string.plan_pro_six_months
            productId.contains("month") -> R.string.plan_pro_monthly
            productId.contains("year") || productId.contains("annual") -> R.string.plan_pro_yearly
            else -> R.string.pro
        }
        return context.getString(plan)
    }

    private fun update(customerInfo: CustomerInfo, context: Context): Boolean {
        val isPro = customerInfo.entitlements[ENTITLEMENT]?.isActive == true
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRO, isPro).apply()
        proState.value = isPro
        return isPro
    }
}
