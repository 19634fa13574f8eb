/*
 * Exercises the paywall, the subscription screen and ProAccess under Robolectric. signIn either
 * configures the billing library for a free user or installs PaidPurchases, which reports an
 * active pro entitlement. It runs before any screen is built. The paywall tests read the plan
 * cards inside packagesContainer, select a card, subscribe and follow links. The last test seeds a
 * free and a premium Routine in Realm and checks that premium access depends on the entitlement.
 */
package me.brinelin.calisteniapp.billing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.revenuecat.purchases.Purchases
import io.realm.Realm
import me.brinelin.calisteniapp.R
import models.Routine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import purchasing.ProAccess

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Assigning sharedInstance skips configure entirely in the paid case. ProAccess is initialized
     * only after the instance is in place, with the same user id either way.
     */
    private fun signIn(paid: Boolean = false) {
        if (paid) Purchases.sharedInstance = PaidPurchases() else Purchases.configure(context, "user-1")
        ProAccess.initialize("user-1", context)
    }

    /**
     * present_as_modal is the flag the subscription test asserts MySubscriptionActivity passes
     * when it opens this screen.
     */
    private fun paywall() = Robolectric.buildActivity(BillingActivity::class.java,
        Intent(context, BillingActivity::class.java).putExtra("present_as_modal", true)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The cards are read fresh from the container on every call, in child order; the trial test
     * reads them again after its click instead of reusing the earlier list.
     */
    private fun cards(activity: Activity) = activity.findViewById<LinearLayout>(R.id.packagesContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun paywallShowsOfferingPlansBadgeAndReferencePrices() {
        signIn()
        val activity = paywall()
        assertEquals("Train without limits", activity.text(R.id.titleTextView))
        val cards = cards(activity)
        // Three plans in container order: the first carries the popular badge, and the second
        // shows a 6-month period.
        assertEquals(listOf("€7.99", "€35.99", "€59.99"), cards.map { it.text(R.id.priceTextView) })
        assertEquals(listOf("€9.99", "€47.99", "€79.99"), cards.map { it.text(R.id.referencePriceTextView) })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), cards.map { it.findViewById<View>(R.id.popularBadge).visibility })
        assertEquals("6 months", cards[1].text(R.id.periodTextView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.subscribeButton).visibility)
        assertEquals(activity.getString(R.string.subscribe), activity.text(R.id.subscribeButtonLabel))
    }

    @Test
    fun tappingTheTrialPlanSelectsItAndSubscribingShowsThePurchaseError() {
        signIn()
        val activity = paywall()
        // Tapping the third card's price layout selects it. Its price turns black while the second
        // stays white. The button then shows the seven-day trial label and a subtitle naming that
        // plan's price and period, "€59.99 every 12 months".
        cards(activity)[2].findViewById<View>(R.id.priceCardLayout).performClick()
        val cards = cards(activity)
        assertEquals(activity.getColor(R.color.black), cards[2].findViewById<TextView>(R.id.priceTextView).currentTextColor)
        assertEquals(activity.getColor(R.color.white), cards[1].findViewById<TextView>(R.id.priceTextView).currentTextColor)
        assertEquals(activity.getString(R.string.start_seven_days_trial), activity.text(R.id.subscribeButtonLabel))
        assertEquals("then €59.99 every 12 months", activity.text(R.id.subscribeButtonSubtitle))

        // With the free-user setup, subscribing ends in an error dialog that carries the purchase
        // error's message; the user stays free and the paywall stays open.
        activity.findViewById<View>(R.id.subscribeButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("The device or user is not allowed to make the purchase.",
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(ProAccess.isPro(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun linksOpenTheirPagesBackStaysAndCloseFinishes() {
        signIn()
        val activity = paywall()
        // Each link starts an ACTION_VIEW intent for its page; nextStartedActivity is consumed
        // after each click, so each pair is checked against its own click.
        for ((id, url) in listOf(R.id.termsTextView to "https://app.example/terms",
                R.id.privacyTextView to "https://app.example/privacy", R.id.helpTextView to "https://app.example/help")) {
            activity.findViewById<View>(id).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        // Back does not finish this modal paywall; only the close button does.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mySubscriptionShowsTheFreePlanAndStartProOpensThePaywall() {
        signIn()
        val activity = Robolectric.buildActivity(MySubscriptionActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.free_plan), activity.text(R.id.planTextView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.freePlanCardView).visibility)
        activity.findViewById<View>(R.id.startProCardView).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BillingActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("present_as_modal", false))
    }

    @Test
    fun premiumContentNeedsAnActivePro() {
        // Seeds two routines that differ only in isPremium; hasAccess is then asked about each by
        // its reference.
        Realm.getDefaultInstance().executeTransaction { realm ->
            realm.copyToRealm(Routine().apply { reference = "free-routine" })
            realm.copyToRealm(Routine().apply { reference = "premium-routine"; isPremium = true })
        }
        signIn()
        assertTrue(ProAccess.hasAccess("free-routine", context))
        assertFalse(ProAccess.hasAccess("premium-routine", context))

        // After switching to PaidPurchases and initializing again, the premium routine becomes
        // accessible. With an active pro, the paywall finishes during its own setup, and the
        // subscription screen shows the plan name and the manage-subscription card.
        signIn(paid = true)
        assertTrue(ProAccess.hasAccess("premium-routine", context))
        assertTrue(paywall().isFinishing)
        val subscription = Robolectric.buildActivity(MySubscriptionActivity::class.java).setup().get()
        assertEquals("Pro yearly", subscription.text(R.id.planTextView))
        assertEquals(View.VISIBLE, subscription.findViewById<View>(R.id.manageSubscriptionCardView).visibility)
    }
}
