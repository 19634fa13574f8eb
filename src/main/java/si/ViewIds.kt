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
    val repeatCard = R.id.repeatCard
    val repeatText = R.id.repeatText
    val titleText = R.id.titleText
    val subtitleText = R.id.subtitleText
    val categoryText = R.id.categoryText
    val startButton = R.id.startButton
    val musclesLayout = R.id.musclesLayout
    val musclesText = R.id.musclesText
    val detailsLayout = R.id.detailsLayout
    val workoutTypeText = R.id.workoutTypeText
    val workoutTypeCard = R.id.workoutTypeCard
    val cardFullBody = R.id.cardFullBody
    val cardBack = R.id.cardBack
    val cardLegs = R.id.cardLegs
    val cardCore = R.id.cardCore
    val cardShoulders = R.id.cardShoulders
    val cardChest = R.id.cardChest
    val exerciseImage = R.id.exerciseImage
    val exerciseName = R.id.exerciseName
    val exerciseAmount = R.id.exerciseAmount
    val sign_in_card = R.id.sign_in_card
    val error_layout = R.id.error_layout
}
