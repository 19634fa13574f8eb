/*
 * Shows one smart progression loaded from Realm by the "reference" intent extra: a header image, a
 * description, level, category, a start button and the exercises of its first routine, each with a
 * progress marker. onCreate opens the Realm instance, loads the progression and binds the details.
 * onResume rebuilds the exercise list, and onDestroy closes the Realm instance. The start button
 * leads to billing, a workout, or applying the progression, either directly or through a
 * RoutineFragment that calls back into applySmartProgression. Views are looked up once and kept in
 * viewCache, and menu actions share the progression, open help or reset it.
 */
package me.brinelin.calisteniapp.smartprogressions

import repository.ProgressionRepository
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.OrderedRealmCollection
import io.realm.Realm
import java.util.Locale
import utils.AnalyticsEvent
import utils.Analytics
import utils.AnalyticsParam
import utils.ColorHelper
import utils.ImageLoader
import utils.Logger
import utils.MarkdownRenderer
import utils.ShareLinkBuilder
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import me.brinelin.calisteniapp.flutter.FullscreenFlutterActivity
import me.brinelin.calisteniapp.workout.WorkoutActivity
import models.Exercise
import models.RoutineExercise
import models.SmartProgression
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.withAlpha
import si.ViewIds
import purchasing.ProAccess

/**
 * Implements RoutineFragment.Listener so that applySmartProgression can be called by the fragment
 * as well as directly from showRoutineFragment.
 */
class SmartProgressionDetailsActivity : AppCompatActivity(), RoutineFragment.Listener {

    /**
     * Opened in onCreate before loadProgression and closed in onDestroy; the adapter's per-row
     * Exercise lookups also use it, so no binding may happen outside that window.
     */
    private lateinit var realm: Realm
    /**
     * Stays null when no record matches the reference; members read it through safe calls.
     */
    private var progression: SmartProgression? = null
    /**
     * Maps a view id to the view found the first time that id was requested; filled lazily by
     * findViewCached.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * True only when a progression is loaded and its routines list has at least one entry; this
     * drives description truncation, "read more" visibility, the start label and the start action.
     */
    private fun hasRoutines(): Boolean {
        return progression?.routines?.isNotEmpty() == true
    }

    /**
     * Reads the reference that createIntent stores under the same key; the lookup result replaces
     * whatever progression was held before.
     */
    private fun loadProgression() {
        val bundle = intent.extras
        progression =
            realm.where(SmartProgression::class.java)
                ?.equalTo("reference", bundle?.getString("reference"))
                ?.findFirst()
    }

    /**
     * Called from onResume and applySmartProgression so the list always shows the currently stored
     * first routine. When there is no first routine or it has no exercises, the function returns
     * before setting an adapter, but the layout manager has already been assigned.
     */
    private fun setupExerciseList() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        findViewCached<RecyclerView>(ViewIds.exercisesRecyclerView)?.layoutManager = linearLayoutManager
        findViewCached<RecyclerView>(ViewIds.exercisesRecyclerView)?.isNestedScrollingEnabled = false

        val adapter = ExerciseAdapter(progression?.routines?.firstOrNull()?.exercises
                ?: return)
        findViewCached<RecyclerView>(ViewIds.exercisesRecyclerView)?.adapter = adapter
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewCached(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Re-run after a reset and after applying a progression, so every text, visibility and click
     * listener here is reassigned on each call.
     */
    private fun bindDetails() {
        findViewCached<TextView>(ViewIds.titleTextView)!!.text = progression?.name
        findViewCached<TextView>(ViewIds.levelTextView)!!.text =
                progression?.level?.replaceFirstChar { it.uppercase() }
        findViewCached<TextView>(ViewIds.categoryTextView)!!.text =
            progression?.category?.uppercase(Locale.getDefault())
        findViewCached<TextView>(ViewIds.levelTextView)
                ?.setTextColor(ColorHelper.levelColor(progression?.level, this))

        val description = progression?.description ?: ""
        // Only a preview of the description is shown until "read more" is tapped
        val descriptionString = if (hasRoutines()) {
            // The ellipsis is always appended: a 300-character description becomes its first 120
            // characters plus "...", and a 50-character one stays whole but still gets "...".
            description.subSequence(0, minOf(120, description.length)).toString() + "..."
        } else {
            description
        }
        val descriptionView = findViewCached<TextView>(ViewIds.smartDescriptionTextView)!!

        descriptionView.apply {
            MarkdownRenderer.render(
                descriptionString, this,
                ColorHelper.getColor(R.color.white, this@SmartProgressionDetailsActivity)
            )
        }

        // "Read more" appears only in the case where the description was cut, that is, when
        // routines exist.
        findViewCached<TextView>(ViewIds.readMoreTextView)!!.visibility =
            if (hasRoutines()) View.VISIBLE else View.GONE

        ImageLoader.loadImage(this,
            findViewCached<ImageView>(ViewIds.headerImageView),
                ImageLoader.smartProgressionImagesUrl() + progression?.image)

        // Tapping renders the untruncated description into the same view and hides the link, so
        // the full text stays until bindDetails runs again.
        findViewCached<TextView>(ViewIds.readMoreTextView)!!.setOnClickListener { view ->
            MarkdownRenderer.render(description, findViewCached<TextView>(ViewIds.smartDescriptionTextView)!!,
                    ColorHelper.getColor(R.color.white, this))
            findViewCached<TextView>(ViewIds.readMoreTextView)!!.visibility = View.GONE
        }

        // Branch order matters: the pro check comes first, so a locked user sees the unlock text
        // even when routines exist; only then do routines, and then a missing test routine, choose
        // the label.
        findViewCached<TextView>(ViewIds.startTextView)!!.text = when {
            !ProAccess.isPro(this) -> {
                getString(R.string.unlock_pro)
            }
            hasRoutines() -> {
                getString(R.string.start_workout)
            }
            progression?.testRoutine == null -> {
                getString(R.string.start_routine)
            }
            else -> {
                getString(R.string.start_test)
            }
        }

        // The click handler follows the same precedence as the label above, so the text always
        // matches the action taken.
        findViewCached<CardView>(ViewIds.startCardView)!!.setOnClickListener {
            if (!ProAccess.isPro(this)) {
                showProUnlock()
                return@setOnClickListener
            }
            if (hasRoutines()) {
                // Only the first routine is started; its reference travels to WorkoutActivity
                // under the "routine" extra.
                val routine = progression?.routines?.firstOrNull()
                routine?.let {
                    val intent = Intent(applicationContext, WorkoutActivity::class.java)
                    intent.putExtra("routine", it.reference)
                    startActivity(intent)
                }
            } else {
                showRoutineFragment()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_progressions)
        setupToolbar()

        // Must precede loadProgression, which queries through this instance.
        realm = Realm.getDefaultInstance()

        loadProgression()

        bindDetails()
        // The content-view event is logged only when a progression with a reference was found.
        progression?.reference?.let {
            Analytics.logEvent(this, AnalyticsEvent.ContentView,
                    hashMapOf(AnalyticsParam.SubjectId to it, AnalyticsParam.ContentType to "smart"))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_smart_progression_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, the adapter can no longer query Realm, so no rebinding may follow.
        realm.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.shareAction -> {
                shareProgression()
            }
            R.id.helpButton -> {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/help/smart"))
                startActivity(browserIntent)
            }
            R.id.resetButton -> {
                showResetDialog()
            }
        }
        // Every item, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on each resume means that returning to this screen shows the exercises as
        // currently stored.
        setupExerciseList()
    }

    private fun shareProgression() {
        // Sharing is a no-op when no progression was loaded.
        val smartProgression = progression ?: return

        val map = hashMapOf<AnalyticsParam, Any>(
                AnalyticsParam.SubjectId to smartProgression.reference,
                AnalyticsParam.ContentType to "smart")

        Analytics.logEvent(this,
                AnalyticsEvent.SharedContent, map)

        // The loading dialog is held in loadingDialog so that the link callback can dismiss
        // it, whether the link succeeded or failed.
        val loadingDialog = MaterialDialog.Builder(this)
                .title(R.string.loading)
                .progress(true, 100)
                .progressIndeterminateStyle(true)
                .autoDismiss(false)
                .cancelable(false)
                .show()

        // When withSmartProgression yields null, the safe call skips buildShortLink entirely.
        ShareLinkBuilder(this).withSmartProgression(smartProgression)
            ?.buildShortLink { result, exception ->
                loadingDialog.dismiss()
                // On success, the link text is offered through the system share chooser; a failure
                // is only logged and shows nothing to the user.
                if (exception == null) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        result?.shortLink?.toString()
                    )
                    startActivity(Intent.createChooser(intent,
                            getString(R.string.share)))
                } else {
                    Logger.log("SmartProgressionDetailsActivity", "setupShareableLink: ${exception.localizedMessage}")
                }
            }
    }

    /**
     * Logs the unlock intention with source "smart", opens billing as a modal, and finishes this
     * activity so it leaves the back stack.
     */
    private fun showProUnlock() {
        val props = hashMapOf<AnalyticsParam, Any>(AnalyticsParam.ProUnlockIntentionSource to "smart",
                AnalyticsParam.SubjectId to progression!!.reference)

        Analytics.logEvent(this, AnalyticsEvent.ProUnlockIntention, props)
        startActivity(Intent(this, BillingActivity::class.java).apply {
            putExtra("present_as_modal", true)
        })
        finish()
    }

    /**
     * Hides the content; it becomes visible again only in applySmartProgression's delayed block.
     * Without a test routine, intensity 0 is applied at once; otherwise RoutineFragment is placed
     * in fragmentLayout and later calls applySmartProgression itself.
     */
    private fun showRoutineFragment() {
        findViewCached<NestedScrollView>(ViewIds.contentScrollView)!!.visibility = View.GONE

        if (progression?.testRoutine == null) {
            applySmartProgression(0)
        } else {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragmentLayout, RoutineFragment.newInstance(progression?.reference
                            ?: return))
                    .commit()
        }
    }


    /**
     * On confirmation, the handler logs the reset, resets the progression through
     * ProgressionRepository and rebinds the details. It then removes the list's layout manager,
     * which leaves the list empty until setupExerciseList assigns a new one, for example on the
     * next onResume.
     */
    private fun showResetDialog() {
        MaterialDialog.Builder(this)
                .title(getString(R.string.rest_smart_progression_prompt_title))
                .content(getString(R.string.rest_smart_progression_prompt_details))
                .backgroundColorRes(R.color.surface)
                .positiveColorRes(R.color.material_red500)
                .contentColorRes(R.color.material_white)
                .positiveText(R.string.yes)
                .negativeText(R.string.cancel)
                .onPositive { _, _ ->
                    progression?.let {
                        Analytics.logEvent(
                            this, AnalyticsEvent.SmartProgressReset,
                            mapOf(AnalyticsParam.SubjectId to it.reference))
                    }

                    ProgressionRepository.reset(progression)
                    bindDetails()
                    findViewCached<RecyclerView>(ViewIds.exercisesRecyclerView)!!.layoutManager = null
                }
                .show()
    }

    /**
     * The cache is keyed by id alone, so each id must always be requested as a compatible type;
     * the as? cast yields null rather than throwing on a type mismatch. Cached views stay valid
     * because setContentView runs only once, in onCreate.
     */
    private fun <T : View> AppCompatActivity.findViewCached(id: Int): T? {
        return viewCache.getOrPut(id) { findViewById<T>(id) } as? T
    }

    /**
     * The order is: log the start, show the loading overlay, begin a two-second background wait,
     * then apply the progression, rebuild the list and rebind on the main thread. After the wait,
     * the overlay is hidden and the content is shown.
     */
    override fun applySmartProgression(intensityLevel: Int) {
        progression?.let {
            Analytics.logEvent(this, AnalyticsEvent.ProContentStarted,
                    hashMapOf(AnalyticsParam.SubjectId to it.reference, AnalyticsParam.ContentType to "smart"))
        }
        findViewCached<FrameLayout>(ViewIds.loadingLayout)!!.visibility = View.VISIBLE
        // Keep the loading overlay up for a moment before revealing the updated content
        doAsync {
            Thread.sleep(2000)
            uiThread {
                findViewCached<FrameLayout>(ViewIds.loadingLayout)!!.visibility = View.GONE
                findViewCached<NestedScrollView>(ViewIds.contentScrollView)!!.visibility = View.VISIBLE
            }
        }
        // Runs immediately rather than after the wait; the delay only controls when the overlay
        // gives way to the content.
        ProgressionRepository.applyProgression(realm, progression, intensityLevel)
        setupExerciseList()

        bindDetails()
    }

    companion object {
        /**
         * Stores the reference under the key that loadProgression reads; both must change
         * together.
         */
        fun createIntent(context: Context, reference: String): Intent {
            val intent = Intent(context, SmartProgressionDetailsActivity::class.java)
            intent.putExtra("reference", reference)
            return intent
        }
    }

    /**
     * Makes the toolbar's up arrow behave exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Shows the first routine's exercises; each row resolves its Exercise record by reference
     * through the activity's realm at bind time.
     */
    inner class ExerciseAdapter(val items: OrderedRealmCollection<RoutineExercise>) : RecyclerView.Adapter<ExerciseAdapter.ExerciseViewHolder>() {
        override fun onBindViewHolder(holder: ExerciseViewHolder, position: Int) {
            val item = items[position]

            // This lookup runs on the main thread for every bind; when nothing matches, the name
            // and image suffix come out null.
            val exercise =
                realm.where(Exercise::class.java)
                ?.equalTo("reference", item?.reference)?.findFirst()

            holder.exerciseNameView.text = exercise?.name
            holder.setsView.text = item?.sets
            holder.repsView.text = item?.reps
            holder.unitsView.text = item?.units

            // isSingleSet holds only when sets parses to exactly 1; then the sets count and its
            // separator are hidden, leaving reps and units. Values such as "3" or "abc" show both
            // views.
            val isSingleSet = item?.sets?.toIntOrNull() == 1
            if (isSingleSet) {
                holder.setsView.visibility = View.GONE
                holder.setsSeparatorView?.visibility = View.GONE
            } else {
                holder.setsView.visibility = View.VISIBLE
                holder.setsSeparatorView?.visibility = View.VISIBLE
            }

            ImageLoader.loadImage(this@SmartProgressionDetailsActivity,
                    holder.imageView,
                    ImageLoader.exerciseImagesUrl() + exercise?.image)

            // For a state not listed below, color stays 0 and statusView's text is not set in this
            // bind.
            var color = 0
            when(ProgressionRepository.getState(item, progression)) {
                ProgressionRepository.ProgressionState.NEW -> {
                    holder.statusView.text = getString(R.string.nuevo)
                    color = ColorHelper.getColor(R.color.flatYellow, this@SmartProgressionDetailsActivity)
                }
                ProgressionRepository.ProgressionState.UPDATED -> {
                    holder.statusView.text = "+"
                    color = ColorHelper.getColor(R.color.flatLime, this@SmartProgressionDetailsActivity)
                }
                ProgressionRepository.ProgressionState.EQUAL -> {
                    holder.statusView.text = "="
                    color = ColorHelper.getColor(R.color.flatOrange, this@SmartProgressionDetailsActivity)
                }
                ProgressionRepository.ProgressionState.ROLLBACK -> {
                    holder.statusView.text = "-"
                    color = ColorHelper.getColor(R.color.flatRed, this@SmartProgressionDetailsActivity)
                }
                else -> {}
            }
            // The background uses Anko's withAlpha with 70 of 255, while the text uses
            // ColorHelper.withAlpha with a 0.8 fraction, so the text is more opaque than its
            // background.
            holder.statusView.setBackgroundColor(color.withAlpha(70))
            holder.statusView.setTextColor(ColorHelper.withAlpha(color, 0.8f))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExerciseViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_smart_progression_exercise, parent, false)
            return ExerciseViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Each holder finds its views once; setsSeparatorView is nullable, so layouts without a
         * separator label still bind.
         */
        inner class ExerciseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val exerciseNameView: TextView = itemView.findViewById(ViewIds.exerciseNameLabel)
            val setsView: TextView = itemView.findViewById(ViewIds.setsLabel)
            val repsView: TextView = itemView.findViewById(ViewIds.repsLabel)
            val unitsView: TextView = itemView.findViewById(ViewIds.unitsLabel)
            val imageView: ImageView = itemView.findViewById(ViewIds.exerciseImageView)
            val statusView: TextView = itemView.findViewById(ViewIds.progressStatusTextView)
            val setsSeparatorView: TextView? = itemView.findViewById(ViewIds.setsSeparatorLabel)

            init {
                itemView.isClickable = true
                itemView.setOnClickListener {
                    // Tapping a row opens the tapped exercise in FullscreenFlutterActivity by its
                    // reference.
                    val exercise = items[adapterPosition]

                    this@SmartProgressionDetailsActivity.startActivity(FullscreenFlutterActivity.createExerciseIntent(exercise.reference, this@SmartProgressionDetailsActivity))
                }
            }
        }
    }


}
