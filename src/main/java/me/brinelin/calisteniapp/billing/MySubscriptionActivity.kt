/*
 * Shows the user's subscription state each time the screen comes to the front. onResume shows a
 * progress dialog and asks RevenueCat's shared Purchases instance for customer info. The result
 * then picks one of three layouts. An active "pro" entitlement shows the plan name and the
 * management cards. Otherwise the local ProAccess check chooses between the unknown-plan layout
 * and the free plan. All three show methods set the visibility of the same shared cards, so
 * whichever one runs last decides what is on screen.
 */
package me.brinelin.calisteniapp.billing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.afollestad.materialdialogs.MaterialDialog
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import me.brinelin.calisteniapp.R
import purchasing.ProAccess
import si.ViewIds
import utils.ColorHelper
import utils.Logger
import utils.MarkdownRenderer

class MySubscriptionActivity : AppCompatActivity() {

	/**
	 * Holds the progress dialog made by createDialog so that both customer-info callbacks can
	 * dismiss it. It is replaced on every load.
	 */
	private var dialog: MaterialDialog? = null

	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return true
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_my_subscription)
		setSupportActionBar(this.findViewById(ViewIds.toolbar))

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)

		// The support card opens the help page in whatever app handles ACTION_VIEW.
		findViewById<CardView>(ViewIds.supportCardView).setOnClickListener {
			val uri = "http://fitness-app.example/help"
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
		}
	}

	/**
	 * Loading here rather than in onCreate means the plan shown is refreshed whenever the user
	 * comes back, for example from the billing or management screens.
	 */
	override fun onResume() {
		super.onResume()
		loadCustomerInfo()
	}

	private fun showActiveSubscription(entitlementInfo: EntitlementInfo, customerInfo: CustomerInfo) {
		// managementURL is nullable, so a fixed help page stands in when it is absent. Both the
		// manage card and the help card open this same URI.
		val managementUri = customerInfo.managementURL ?: Uri.parse("https://fitness-app.example/help#cancelSub")
		findViewById<CardView>(ViewIds.manageSubscriptionCardView).visibility = View.VISIBLE
		findViewById<CardView>(ViewIds.helpCardView).visibility = View.VISIBLE
		findViewById<TextView>(ViewIds.freeFeaturesTextView).visibility = View.GONE
		findViewById<CardView>(ViewIds.freePlanCardView).visibility = View.GONE
		findViewById<TextView>(ViewIds.planTextView).text = ProAccess.getPlanName(
			entitlementInfo.productIdentifier,
			this
		)
		findViewById<CardView>(ViewIds.manageSubscriptionCardView).setOnClickListener {
			val intent = Intent(Intent.ACTION_VIEW, managementUri)
			startActivity(intent)
		}
		findViewById<CardView>(ViewIds.helpCardView).setOnClickListener {
			val intent = Intent(Intent.ACTION_VIEW, managementUri)
			startActivity(intent)
		}
	}

	/**
	 * Besides showing the free layout, this wires the start-pro card to open BillingActivity
	 * flagged to present as a modal. It also renders two raw markdown resources in white text.
	 */
	private fun showFreePlan() {
		findViewById<CardView>(ViewIds.freePlanCardView).visibility = View.VISIBLE
		findViewById<CardView>(ViewIds.manageSubscriptionCardView).visibility = View.GONE
		findViewById<CardView>(ViewIds.helpCardView).visibility = View.GONE
		findViewById<TextView>(ViewIds.planTextView).text = getString(R.string.free_plan)
		findViewById<TextView>(ViewIds.freeFeaturesTextView).visibility = View.VISIBLE
		findViewById<CardView>(ViewIds.startProCardView).setOnClickListener {
			val intent = Intent(this, BillingActivity::class.java)
			intent.putExtra("present_as_modal", true)
			startActivity(intent)
		}
		MarkdownRenderer.render(
			R.raw.my_subscription_free_plan,
			findViewById(ViewIds.freeFeaturesTextView),
			ColorHelper.getColor(R.color.white, this)
		)
		MarkdownRenderer.render(
			R.raw.payment_pro_features,
			findViewById(ViewIds.proFeaturesTextView),
			ColorHelper.getColor(R.color.white, this)
		)
	}

	/**
	 * Reached when ProAccess reports pro but no active "pro" entitlement was confirmed. It hides
	 * every action card and reuses the free-features text view for a notice.
	 */
	private fun showUnknownPlan() {
		findViewById<TextView>(ViewIds.planTextView).text = getString(R.string.pro).uppercase()
		findViewById<CardView>(ViewIds.manageSubscriptionCardView).visibility = View.GONE
		findViewById<CardView>(ViewIds.helpCardView).visibility = View.GONE
		findViewById<CardView>(ViewIds.freePlanCardView).visibility = View.GONE
		findViewById<TextView>(ViewIds.freeFeaturesTextView).visibility = View.VISIBLE
		findViewById<TextView>(ViewIds.freeFeaturesTextView).text = getString(R.string.unknown_pro_plan_detected)
	}

	// Shows a non-cancelable indeterminate progress dialog while the customer info loads
	private fun createDialog() {
		dialog = MaterialDialog.Builder(this).apply {
			progress(true, 100)
			progressIndeterminateStyle(true)
			autoDismiss(false)
			cancelable(false)
		}.show()
	}

	private fun loadCustomerInfo() {
		createDialog()

		// Both callbacks dismiss the dialog first. On error there is no entitlement data, so only
		// the local ProAccess.isPro decides between the unknown-plan and free layouts.
		Purchases.sharedInstance.getCustomerInfoWith(
			onError = { error ->
				dialog?.dismiss()
				Logger.log("MySubscriptionActivity", "getCustomerInfoWith: onError: ${error.message}")
				if (ProAccess.isPro(this)) {
					showUnknownPlan()
				} else {
					showFreePlan()
				}
			},
			onSuccess = { customerInfo ->
				dialog?.dismiss()
				val entitlement = customerInfo.entitlements["pro"]
				if (entitlement != null && entitlement.isActive) {
					showActiveSubscription(entitlement, customerInfo)
				} else {
					if (ProAccess.isPro(this)) {
						showUnknownPlan()
					} else {
						showFreePlan()
					}
				}
			}
		)
	}
}
