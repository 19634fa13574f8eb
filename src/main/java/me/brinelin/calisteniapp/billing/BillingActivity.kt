/*
 * Shows a subscription paywall and runs the purchase of a chosen plan. At creation, static texts
 * are rendered and the subscribe button is hidden. The ProAccess setup is then checked, and once
 * it is ready the offerings are fetched. One offering is resolved, its header is bound, and one
 * card is inflated per package. The selected package is shared state: the card styling, the
 * subscribe label and startPurchase all read it. A card tap changes it and rebuilds every card.
 * The activity finishes on a successful purchase or when ProAccess.observe reports true.
 */
package me.brinelin.calisteniapp.billing

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle

import com.afollestad.materialdialogs.MaterialDialog

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.models.Price
import com.squareup.picasso.Picasso

import me.brinelin.calisteniapp.R

import purchasing.ProAccess
import purchasing.periodMonths
import purchasing.periodText
import purchasing.priceSubtitle
import purchasing.priceValue

import utils.Analytics
import utils.AnalyticsEvent
import utils.AnalyticsParam
import utils.ColorHelper
import utils.LocaleHelper
import utils.MarkdownRenderer

import si.ViewIds

class BillingActivity :AppCompatActivity(){

    /**
     * Holds the object returned by show() in createProgressDialog. It is dismissed on a purchase
     * error and in onDestroy.
     */
    private var dialog: MaterialDialog? = null
    /**
     * Null until offerings arrive, which makes the subscribe label read as loading and makes
     * startPurchase do nothing. It is set to the middle package first, then to whichever card was
     * tapped.
     */
    private var selectedPackage: Package? = null
    /**
     * The offering identifier passed through createIntent. When it is null, or names no offering,
     * the current offering is used.
     */
    private var offeringId: String? = null
    /**
     * Its packages supply the reference prices on the cards. It must be assigned in
     * bindOfferingHeader before populatePackages runs.
     */
    private var compareOffering :Offering? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        // The key must match the one written in createIntent.
        offeringId = intent.extras?.getString("offeringId")
        setupClickListeners()
        // Runs before ensureInitialized, so the subscribe button is already hidden while
        // initialization is pending or fails.
        setupFeatureTexts()
        ensureInitialized { loadContent() }
    }

    private fun setupClickListeners(){
        findViewById<CardView>(ViewIds.scrollDownButton)
            .setOnClickListener { scrollToPlans() }

        findViewById<CardView>(ViewIds.closeButton)
            .setOnClickListener { finish() }

        findViewById<TextView>(ViewIds.termsTextView).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/terms")
            ))
        }

        findViewById<TextView>(ViewIds.privacyTextView).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/privacy")
            ))
        }

        findViewById<TextView>(ViewIds.helpTextView).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/help")
            ))
        }

        // Does nothing until a package is selected.
        findViewById<CardView>(ViewIds.subscribeButton).setOnClickListener { startPurchase() }
    }

    override fun onDestroy() {
        // Dismissed here so the dialog does not outlive the activity's window.
        dialog?.dismiss()
        super.onDestroy()
    }

    private fun loadContent(){
        finishOnDismiss()
        // selectedPackage is still null at this point, so the label shows the loading text until
        // offerings arrive.
        updateSubscribeLabel()
        fetchOfferings()
    }


    private fun setupFeatureTexts() {
        MarkdownRenderer.render(R.raw.payment_pro_features, findViewById(ViewIds.proFeaturesTextView), ColorHelper.getColor(R.color.white, this))
        MarkdownRenderer.render(R.raw.payment_free_features, findViewById(ViewIds.freeFeaturesTextView), ColorHelper.getColor(R.color.white, this))
        MarkdownRenderer.render(R.raw.payment_terms, findViewById(ViewIds.subscriptionTermsTextView), ColorHelper.getColor(R.color.white, this))

        ColorHelper.setGradient(
            textView = findViewById(ViewIds.proHeaderLabel),
            colors = intArrayOf(Color.parseColor("#DA7E2A"), Color.parseColor("#FCD714"))
        )

        findViewById<CardView>(ViewIds.subscribeButton).visibility = View.GONE
    }

    /**
     * Calls onReady right away when ProAccess is already initialized. Otherwise it logs a
     * non-fatal exception and initializes ProAccess with the signed-in uid, calling onReady from
     * its success callback. When there is no uid, only an error is shown and the content never
     * loads.
     */
    private fun ensureInitialized(onReady: () -> Unit) {
        if (ProAccess.isInitialized()) {
            onReady()
            return
        }

        val uid = FirebaseAuth.getInstance().uid
        FirebaseCrashlytics.getInstance().recordException(
            RuntimeException("BillingActivity launched but BillingHelper wasn't correctly initialized. Current uid: $uid")
        )

        if (uid != null) {
            ProAccess.initialize(
                uid = uid,
                context = applicationContext,
                onInit = { onReady() },
                onError = {
                    showError(getString(R.string.unknown_error))
                    FirebaseCrashlytics.getInstance().recordException(
                        RuntimeException("BillingActivity launched but couldn't initialize Purchases SDK...")
                    )
                }
            )
        } else {
            showError(getString(R.string.unknown_error))
        }
    }

    private fun fetchOfferings() {
        // The button stays hidden unless populatePackages completes. If no offering resolves or it
        // has no packages, the button remains hidden.
        findViewById<CardView>(ViewIds.subscribeButton).visibility = View.GONE
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error -> showError(error.message) },
            onSuccess = { offerings -> applyOfferings(offerings) }
        )
    }

    private fun applyOfferings(offerings: Offerings) {
        // The offering requested through the intent wins over the current one
        val resolvedOffering = offeringId?.let { offerings.getOffering(it) } ?: offerings.current
        resolvedOffering?.let { offering ->
            if (offering.availablePackages.isNotEmpty()) {
                // Preselects the middle package by integer division. For example, 3 packages give
                // index 1, 4 give index 2, and 1 gives index 0.
                selectedPackage = offering.availablePackages[offering.availablePackages.size/2]
                // The header must be bound first because it sets compareOffering, which
                // populatePackages reads for reference prices.
                bindOfferingHeader(offering, offerings)
                populatePackages(offering.availablePackages)
            }
        }
    }

    private fun bindOfferingHeader(offering: Offering, offerings: Offerings) {
        // Metadata keys are built from the language code, so "es" looks up "title_es" and
        // "description_es". A missing title falls back to the string resource.
        val lang = LocaleHelper.languageCode()
        val titleLocalized = "title_$lang"
        val descLocalized = "description_$lang"

        val titleText = offering.getMetadataString(
            titleLocalized,
            getString(R.string.unlock_all_the_premium_content)
        )
        val descText = offering.getMetadataString(descLocalized, "")

        findViewById<TextView>(ViewIds.titleTextView).text = titleText
        findViewById<TextView>(ViewIds.descriptionTextView).text = descText
        // An empty or missing description hides the view instead of leaving a blank gap.
        findViewById<TextView>(ViewIds.descriptionTextView).visibility = if (descText.isEmpty()) View.GONE else View.VISIBLE

        val imageUrl = offering.getMetadataString("headerImageUrl", "")
        if (imageUrl.isNotEmpty()) {
            Picasso.get().load(imageUrl).into(findViewById<ImageView>(ViewIds.headerImageView))
        }

        // The metadata value names another offering whose prices are shown next to this offering's
        // prices. When no offering matches, compareOffering is null and no reference prices
        // appear.
        compareOffering = offerings.getOffering(offering.getMetadataString("compareWithOffering", ""))
    }

    /**
     * Rebuilds every card from scratch on each call. The list must be non-empty, because reduce
     * throws on an empty list; applyOfferings guards this.
     */
    private fun populatePackages(packageList: List<Package>) {
        val container = findViewById<LinearLayout>(ViewIds.packagesContainer)
        container.removeAllViews()
        // The package with the lowest price value gets the badge
        val popularPackage = packageList.reduce { acc, eachPackage ->
            if (acc.priceValue() > eachPackage.priceValue()) eachPackage else acc
        }

        for (eachPackage in packageList) {
            val cardView = layoutInflater.inflate(R.layout.billing_price_card, container, false)
            val isPopular = popularPackage == eachPackage
            // Matches packages across offerings by package type, so a monthly card is compared
            // with the other offering's monthly package.
            val referencePackage = compareOffering?.availablePackages?.firstOrNull { it.packageType == eachPackage.packageType }
            bindPackageCard(cardView, eachPackage, isPopular, referencePackage?.product?.price)
            
            // A tap re-renders the whole list so that only the tapped card gets the selected
            // styling. The rebuild also refreshes the subscribe label.
            cardView.findViewById<LinearLayout>(ViewIds.priceCardLayout).setOnClickListener {
                selectedPackage = eachPackage
                populatePackages(packageList)
            }

            container.addView(cardView)
        }
        // Revealed only after the cards exist and a package is selected.
        findViewById<CardView>(ViewIds.subscribeButton).visibility = View.VISIBLE
        updateSubscribeLabel()
    }

    /**
     * Styles one card as selected or unselected by comparing it with selectedPackage. It fills in
     * the price, period and subtitle, shows the reference price only when one exists, and toggles
     * the badge.
     */
    private fun bindPackageCard(cardView: View, eachPackage: Package, isPopular: Boolean, referencePrice: Price?) {
        val isSelected = eachPackage == selectedPackage
        
        if (isSelected) {
            val gradientDrawable = ResourcesCompat.getDrawable(
                resources,
                R.drawable.gradient_pro,
                null
            )
            cardView.findViewById<LinearLayout>(ViewIds.priceCardLayout).background = gradientDrawable
            cardView.findViewById<TextView>(ViewIds.priceTextView).setTextColor(ColorHelper.getColor(R.color.black, this))
            cardView.findViewById<TextView>(ViewIds.referencePriceTextView).setTextColor(ColorHelper.getColor(R.color.shadow_50, this))
            cardView.findViewById<TextView>(ViewIds.periodTextView).setTextColor(ColorHelper.getColor(R.color.shadow_50, this))
            cardView.findViewById<TextView>(ViewIds.priceSubtitleTextView).setTextColor(ColorHelper.getColor(R.color.shadow_50, this))
        } else {
            val gradientDrawable = ResourcesCompat.getDrawable(
                resources,
                R.drawable.gradient_border_grey,
                null
            )
            cardView.findViewById<LinearLayout>(ViewIds.priceCardLayout).background = gradientDrawable
            cardView.findViewById<TextView>(ViewIds.priceTextView).setTextColor(ColorHelper.getColor(R.color.white, this))
            cardView.findViewById<TextView>(ViewIds.referencePriceTextView).setTextColor(ColorHelper.getColor(R.color.white70, this))
            cardView.findViewById<TextView>(ViewIds.periodTextView).setTextColor(ColorHelper.getColor(R.color.white70, this))
            cardView.findViewById<TextView>(ViewIds.priceSubtitleTextView).setTextColor(ColorHelper.getColor(R.color.white70, this))
        }

        if (referencePrice != null) {
            cardView.findViewById<FrameLayout>(ViewIds.referencePriceLayout).visibility = View.VISIBLE
            cardView.findViewById<TextView>(ViewIds.referencePriceTextView).text = referencePrice.formatted
        } else {
            cardView.findViewById<FrameLayout>(ViewIds.referencePriceLayout).visibility = View.GONE
        }
        
        cardView.findViewById<TextView>(ViewIds.priceTextView).text = eachPackage.product.price.formatted
        cardView.findViewById<TextView>(ViewIds.periodTextView).text = eachPackage.periodText(this)
        
        cardView.findViewById<TextView>(ViewIds.priceSubtitleTextView).text = eachPackage.priceSubtitle(this)
        // Cards are inflated fresh on every rebuild, so the subtitle only needs hiding here, for
        // one-month plans.
        if (eachPackage.periodMonths() == 1) cardView.findViewById<TextView>(ViewIds.priceSubtitleTextView).visibility = View.GONE


        cardView.findViewById<CardView>(ViewIds.popularBadge).visibility = if (isPopular) View.VISIBLE else View.GONE
    }

    /**
     * Shows the loading text while no package is selected. When the selected product has a free
     * trial, it shows the trial label plus a subtitle. For example, a price of "€9.99" on a
     * 3-month plan gives the resources for "then", "€9.99", "every", then "3" and the "months"
     * resource, joined with spaces. Without a free trial it shows the plain subscribe label and
     * hides the subtitle.
     */
    private fun updateSubscribeLabel() {
        val pkg = selectedPackage ?: run {
            findViewById<TextView>(ViewIds.subscribeButtonLabel).text = getString(R.string.loading)
            findViewById<TextView>(ViewIds.subscribeButtonSubtitle).visibility = View.GONE
            return
        }

        if (pkg.product.subscriptionOptions?.freeTrial != null) {
            findViewById<TextView>(ViewIds.subscribeButtonLabel).text = getString(R.string.start_seven_days_trial)
            findViewById<TextView>(ViewIds.subscribeButtonSubtitle).text = String.format(
                "%s %s %s %d %s",
                getString(R.string.then),
                pkg.product.price.formatted,
                getString(R.string.every),
                pkg.periodMonths(),
                getString(R.string.months)
            )
            findViewById<TextView>(ViewIds.subscribeButtonSubtitle).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.subscribeButtonLabel).text = getString(R.string.subscribe)
            findViewById<TextView>(ViewIds.subscribeButtonSubtitle).visibility = View.GONE
        }
    }

    private fun startPurchase() {
        // Returns silently before offerings load.
        val pkg = selectedPackage ?: return
        createProgressDialog()

        // Logs the period and the offering of the package before the purchase begins.
        Analytics.logEvent(
            this,
            AnalyticsEvent.SubscribeIntention,
            mapOf(
                AnalyticsParam.SubscriptionPeriodInMonths to pkg.periodMonths(),
                AnalyticsParam.SubscriptionOfferingId to pkg.offering
            )
        )

        ProAccess.purchase(
            activity = this,
            pkg = pkg,
            onSuccess = { finish() },
            onError = { maybeMessage ->
                dialog?.dismiss()
                maybeMessage?.let { showError(it) }
            }
        )
    }

    private fun scrollToPlans() {
        val scroll = findViewById<ScrollView>(ViewIds.scrollView)
        // Posting defers the scroll until pending layout has run, so the target's top position is
        // measured.
        scroll.post { scroll.smoothScrollTo(0, findViewById<LinearLayout>(ViewIds.scrollTargetLayout).top) }
    }

    override fun onBackPressed() {
        // Back scrolls to the plans instead of leaving. The close button is the way out.
        scrollToPlans()
    }

    private fun createProgressDialog() {
        // The result of show() is stored so that it can be dismissed later.
        dialog = MaterialDialog.Builder(this).apply {
            progress(true, 100)
            progressIndeterminateStyle(true)
            autoDismiss(false)
            cancelable(false)
        }.show()
    }

    private fun showError(message: String) {
        val builder = MaterialDialog.Builder(this).apply {
            title("Ups...")
            content(message)
            positiveText(R.string.ok)
        }
        // Only show the dialog while the activity is in the foreground
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) builder.show()
    }

    private fun finishOnDismiss(){
        // Closes the paywall whenever ProAccess reports true to this observer.
        ProAccess.observe(this){ if(it) finish() }
    }

    companion object {
        /**
         * Builds the intent that carries the offering identifier read in onCreate.
         */
        fun createIntent(context: Context, offeringId :String) : Intent{
            return Intent(context, BillingActivity::class.java).apply {
                putExtra("offeringId", offeringId)
            }
        }
    }
}
