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
    val addExerciseCard = R.id.addExerciseCard
    val bottomLinearLayout = R.id.bottomLinearLayout
    val cardView = R.id.cardView
    val emptyStateImage = R.id.emptyStateImage
    val emptyStateLayout = R.id.emptyStateLayout
    val emptyStateText = R.id.emptyStateText
    val exercisesRecyclerView = R.id.exercisesRecyclerView
    val filterCheckboxesLayout = R.id.filterCheckboxesLayout
    val grid_item_exercise_fragment_background_imageview = R.id.grid_item_exercise_fragment_background_imageview
    val grid_item_exercise_fragment_name_textview = R.id.grid_item_exercise_fragment_name_textview
    val levelIndicator = R.id.levelIndicator
    val setsContainer = R.id.setsContainer
    val setsEditText = R.id.setsEditText
    val workoutItemsRecyclerView = R.id.workoutItemsRecyclerView
    val exercise_selector_value_edit_text = R.id.exercise_selector_value_edit_text
    val exercise_selector_value_sets = R.id.exercise_selector_value_sets
    val exercise_selector_tracked_value_spinner = R.id.exercise_selector_tracked_value_spinner
    val exercise_selector_value_tracked_label = R.id.exercise_selector_value_tracked_label
    val exercise_selector_value_amount_of_actions_label = R.id.exercise_selector_value_amount_of_actions_label
    val routineExerciseName = R.id.routineExerciseName
    val routineExerciseDetail = R.id.routineExerciseDetail
    val sign_in_card = R.id.sign_in_card
    val error_layout = R.id.error_layout
}
