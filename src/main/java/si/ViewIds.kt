// The view ids the screens look up, each entry its R.id.
package si

import me.brinelin.calisteniapp.R

object ViewIds {
    val chipTextView = R.id.chipTextView
    val title = R.id.title
    val subtitle = R.id.subtitle
    val checkBackground = R.id.checkBackground
    val checkIcon = R.id.checkIcon
    val closeButton = R.id.closeButton
    val descriptionTextView = R.id.descriptionTextView
    val freeFeaturesTextView = R.id.freeFeaturesTextView
    val freePlanCardView = R.id.freePlanCardView
    val headerImageView = R.id.headerImageView
    val helpCardView = R.id.helpCardView
    val helpTextView = R.id.helpTextView
    val manageSubscriptionCardView = R.id.manageSubscriptionCardView
    val packagesContainer = R.id.packagesContainer
    val periodTextView = R.id.periodTextView
    val planTextView = R.id.planTextView
    val popularBadge = R.id.popularBadge
    val priceCardLayout = R.id.priceCardLayout
    val priceSubtitleTextView = R.id.priceSubtitleTextView
    val priceTextView = R.id.priceTextView
    val privacyTextView = R.id.privacyTextView
    val proFeaturesTextView = R.id.proFeaturesTextView
    val proHeaderLabel = R.id.proHeaderLabel
    val referencePriceLayout = R.id.referencePriceLayout
    val referencePriceTextView = R.id.referencePriceTextView
    val scrollDownButton = R.id.scrollDownButton
    val scrollTargetLayout = R.id.scrollTargetLayout
    val scrollView = R.id.scrollView
    val startProCardView = R.id.startProCardView
    val subscribeButton = R.id.subscribeButton
    val subscribeButtonLabel = R.id.subscribeButtonLabel
    val subscribeButtonSubtitle = R.id.subscribeButtonSubtitle
    val subscriptionTermsTextView = R.id.subscriptionTermsTextView
    val supportCardView = R.id.supportCardView
    val termsTextView = R.id.termsTextView
    val titleTextView = R.id.titleTextView
    val toolbar = R.id.toolbar
    val cardBackground = R.id.cardBackground
    val challengeActionButton = R.id.challengeActionButton
    val challengeDescriptionTextView = R.id.challengeDescriptionTextView
    val challengeImageView = R.id.challengeImageView
    val challengeTitleTextView = R.id.challengeTitleTextView
    val completedFlagImageView = R.id.completedFlagImageView
    val countdownTextView = R.id.countdownTextView
    val dayIndexLabel = R.id.dayIndexLabel
    val dayLabel = R.id.dayLabel
    val daysRecyclerView = R.id.daysRecyclerView
    val headerLabel = R.id.headerLabel
    val phaseDescriptionTextView = R.id.phaseDescriptionTextView
    val phaseTitle = R.id.phaseTitle
    val readMoreTextView = R.id.readMoreTextView
    val rootCardView = R.id.rootCardView
    val rootLayout = R.id.rootLayout
    val routinesRecycler = R.id.routinesRecycler
    val statusCard = R.id.statusCard
    val statusContainer = R.id.statusContainer
    val statusIcon = R.id.statusIcon
    val statusText = R.id.statusText
}
