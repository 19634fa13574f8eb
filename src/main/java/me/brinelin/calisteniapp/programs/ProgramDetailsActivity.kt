/*
 * Shows one training program, looked up by the reference string passed in the launching intent.
 * The program and its phases come from a Realm instance that is opened in onCreate and closed in
 * onDestroy. Every time the screen resumes, refreshUi rebuilds the phase list, header, action
 * button and current-phase card from that data. The action button either opens billing for locked
 * users or starts and pauses the program through ProgramRepository, then re-renders. The menu
 * offers help, a confirmed reset and sharing through a generated short link.
 */
package me.brinelin.calisteniapp.programs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog

import io.realm.Realm
import io.realm.RealmList

import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity

import models.ChallengeDay
import models.Program

import purchasing.ProAccess

import repository.ProgramRepository

import utils.Analytics
import utils.AnalyticsEvent
import utils.AnalyticsParam
import utils.ColorHelper
import utils.ImageLoader
import utils.LoadingDialogs
import utils.Logger
import utils.MarkdownRenderer
import utils.ShareLinkBuilder

class ProgramDetailsActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds the launch intent; the "reference" extra key must match the one loadPlan reads,
         * or no program is found.
         */
        fun newIntent(context: Context, reference: String): Intent {
            val intent = Intent(context, ProgramDetailsActivity::class.java)
            intent.putExtra("reference", reference)
            return intent
        }
    }

    private lateinit var realm: Realm
    /**
     * Null when no stored Program has the requested reference; every render and action method
     * returns early in that case.
     */
    private var plan: Program? = null
    private var phasesRecyclerView: RecyclerView? = null
    private var adapter: PhasesAdapter? = null
    /**
     * The program's phase list, kept separately so setupPhaseList can build its adapter without
     * going through plan again.
     */
    private var phases: RealmList<ChallengeDay>? = null

    /**
     * Opens the Realm instance that onDestroy closes. It must run in onCreate, because realm is
     * lateinit and onDestroy reads it without a check.
     */
    private fun loadPlan() {
        realm = Realm.getDefaultInstance()
        val extras = intent.extras
        // A missing extra passes null to equalTo, and findFirst then yields null, leaving plan and
        // phases null.
        plan = realm.where(Program::class.java)?.equalTo("reference", extras?.getString("reference"))?.findFirst()
        phases = plan?.phases
    }

    private fun renderCurrentPhase() {
        if (plan == null) {
            return
        }
        // The current phase is the first one not yet completed
        val currentPhase: ChallengeDay? = plan!!.phases.firstOrNull { !it.isCompleted }

        // The card is shown only while the program is running and some phase is still incomplete.
        // A running program with every phase done falls to the else branch and shows the
        // description instead.
        if (plan!!.isRunning && currentPhase != null) {
            findViewById<TextView>(R.id.programDescriptionTextView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.currentPhaseLayout).visibility = View.VISIBLE
            // The label assumes completed phases come first, so two completed phases give the
            // label "Phase 3" for the first incomplete one.
            findViewById<TextView>(R.id.phaseIndexTextView).text = "${getString(R.string.phase)} ${plan!!.completedPhases + 1}"
            findViewById<TextView>(R.id.phaseDurationTextView).text = currentPhase.duration
            findViewById<TextView>(R.id.phaseNameTextView).text = currentPhase.name
            findViewById<CardView>(R.id.completedFlagImageView).visibility = View.GONE
            findViewById<View>(R.id.currentPhaseCardView).setOnClickListener {
                startActivity(PhaseDetailsActivity.createIntent(currentPhase.reference, this))
            }
            findViewById<FrameLayout>(R.id.currentPhaseFrameLayout).setBackground(ColorHelper.buttonBackground(plan!!.level, this))
        } else {
            findViewById<LinearLayout>(R.id.currentPhaseLayout).visibility = View.GONE
            findViewById<TextView>(R.id.programDescriptionTextView).visibility = View.VISIBLE
        }
    }

    private fun renderPlanDetails() {
        if (plan == null) {
            return
        }
        findViewById<TextView>(R.id.programNameTextView).text = plan!!.name
        // Capitalises only the first character, so "beginner" becomes "Beginner". A null level
        // leaves the text null.
        findViewById<TextView>(R.id.programLevelTextView).text = plan!!.level?.replaceFirstChar { it.uppercase() }
        findViewById<TextView>(R.id.programSubtitleTextView).text = plan!!.subtitle
        MarkdownRenderer.render(plan!!.description, findViewById<TextView>(R.id.programDescriptionTextView), ColorHelper.getColor(R.color.white, this))
        ColorHelper.applyColor(findViewById<TextView>(R.id.programLevelTextView), ColorHelper.levelColor(plan!!.level, this))
        // The image URL is plain concatenation of the loader's base URL and the stored path, with
        // no separator added.
        ImageLoader.loadImage(this, findViewById<ImageView>(R.id.programImageView), ImageLoader.baseUrl() + plan!!.image)

        // Calling this here keeps the button text in step with the header whenever the details are
        // redrawn.
        updateActionButton()
    }

    private fun setupPhaseList() {
        phasesRecyclerView = findViewById(R.id.phasesRecyclerView)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // The layout manager is attached even when there are no phases; only adapter creation is
        // skipped.
        phasesRecyclerView?.layoutManager = layoutManager

        // Shadows the field with a non-null local, so the adapter never receives null.
        val phases = phases ?: return
        adapter = PhasesAdapter(phases)
        phasesRecyclerView?.adapter = adapter
        // Turns off the list's own nested scrolling.
        phasesRecyclerView?.setNestedScrollingEnabled(false)
    }

    private fun updateActionButton() {
        if (plan == null) {
            return
        }
        // For locked users the button always offers the unlock action with a lock icon, and the
        // progress states below are never reached.
        if (!ProAccess.isPro(this)) {
            findViewById<Button>(R.id.startButton).background = ColorHelper.buttonBackground(plan!!.level, (this))
            findViewById<TextView>(R.id.startButtonTextView).setTextColor(ColorHelper.getColor(R.color.black85, this))
            findViewById<TextView>(R.id.startButtonTextView).text = getString(R.string.unlock_pro)
            findViewById<ImageView>(R.id.startButtonLockImageView).visibility = View.VISIBLE
            return
        } else {
            findViewById<ImageView>(R.id.startButtonLockImageView).visibility = View.GONE
        }

        if (plan!!.isRunning) {
            // The equality checks run before any division, so an empty phase list (0 == 0) never
            // reaches the ratio code and cannot divide by zero.
            if (plan!!.completedPhases == plan!!.phases.size) {
                findViewById<TextView>(R.id.startButtonTextView)?.text = getString(R.string.mark_as_completed)
            } else {
                val completedRatio = plan!!.completedPhases.toFloat() / plan!!.phases.size.toFloat()
                // The ratio is truncated by toInt. With 3 of 8 phases done, 3/8 = 0.375 gives the
                // pause text followed by "(37%)".
                findViewById<TextView>(R.id.startButtonTextView)?.text = "%s (%d%%)".format(getString(R.string.pause_program), (completedRatio * 100).toInt())
            }
            findViewById<Button>(R.id.startButton).setBackgroundColor(ColorHelper.getColor(R.color.surface, this))
            findViewById<TextView>(R.id.startButtonTextView).setTextColor(ColorHelper.getColor(R.color.white70, this))
        } else {
            findViewById<Button>(R.id.startButton).background = ColorHelper.buttonBackground(plan!!.level, (this))
            findViewById<TextView>(R.id.startButtonTextView).setTextColor(ColorHelper.getColor(R.color.black85, this))

            // Zero completed phases is tested first, so a program with no phases shows the start
            // text rather than "completed".
            if (plan!!.completedPhases == 0) {
                findViewById<TextView>(R.id.startButtonTextView)?.text = getString(R.string.start_program)
            } else if (plan!!.completedPhases == plan!!.phases.size) {
                findViewById<TextView>(R.id.startButtonTextView)?.text = getString(R.string.completed)
            } else {
                val completedRatio = plan!!.completedPhases.toFloat() / plan!!.phases.size.toFloat()
                // Same truncated percentage as the running case, but with the resume text. For
                // example, 5 of 6 done gives "(83%)".
                findViewById<TextView>(R.id.startButtonTextView)?.text = "%s (%d%%)".format(getString(R.string.resume_program), (completedRatio * 100).toInt())
            }
        }
    }

    private fun setupActionButton() {
        // Re-registering on each refresh replaces the previous listener, so clicks never stack.
        findViewById<Button>(R.id.startButton).setOnClickListener { v -> toggleProgram(v) }
    }

    private fun toggleProgram(view: View) {
        if (plan == null) {
            return
        }
        // Locked users are sent to billing, with the intention logged before the billing screen
        // opens. The program's state is left untouched.
        if (!ProAccess.isPro(this)) {
            Analytics.logEvent(
                this,
                AnalyticsEvent.ProUnlockIntention,
                mapOf(
                    AnalyticsParam.SubjectId to plan!!.reference,
                    AnalyticsParam.ProUnlockIntentionSource to "program"
                )
            )
            val intent = Intent(this@ProgramDetailsActivity, BillingActivity::class.java)
            // The billing screen receives the "present_as_modal" flag set to true.
            intent.putExtra("present_as_modal", true)
            startActivity(intent)
            return
        }
        // The isRunning flag decides the direction of the toggle: stopped programs are started and
        // running ones are paused.
        if (!plan!!.isRunning) {
            Analytics.logEvent(
                this,
                AnalyticsEvent.ProContentStarted,
                mapOf(
                    AnalyticsParam.SubjectId to plan!!.reference,
                    AnalyticsParam.ContentType to "program"
                )
            )
            ProgramRepository.start(realm, plan)
            // The button and current-phase card are redrawn in the callback given to the loading
            // dialog, so they pick up the repository's change.
            LoadingDialogs.show(this, getString(R.string.preparing_program)) {
                updateActionButton()
                renderCurrentPhase()
            }
        } else {
            Analytics.logEvent(
                this, AnalyticsEvent.ProgramPaused,
                mapOf(AnalyticsParam.SubjectId to plan!!.reference)
            )
            ProgramRepository.pause(realm, plan)
            LoadingDialogs.show(this, getString(R.string.pausing_program)) {
                updateActionButton()
                renderCurrentPhase()
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun openHelp() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://workouts.example/help/programs")))
    }

    private fun logContentView() {
        if (plan == null) {
            return
        }
        Analytics.logEvent(
            this, AnalyticsEvent.ContentView,
            mapOf(
                AnalyticsParam.SubjectId to plan!!.reference,
                AnalyticsParam.ContentType to "program"
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, since setupToolbar looks up the toolbar view in it.
        setContentView(R.layout.activity_program_details)
        setupToolbar()
        loadPlan()
        // This runs after loadPlan because it needs the loaded plan's reference; it logs nothing
        // when the plan is missing.
        logContentView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.plan_details_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the Realm instance opened in loadPlan. Managed Program and ChallengeDay objects
        // must not be used after this point.
        realm.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.helpAction -> openHelp()
            // Reset only happens after the user confirms. The whole UI is then rebuilt so the
            // list, button and card all reflect the reset data.
            R.id.resetAction -> MaterialDialog.Builder(this)
                .title(getString(R.string.rest_smart_progression_prompt_title))
                .content(getString(R.string.reset_program_prompt_details))
                .backgroundColorRes(R.color.surface)
                .positiveColorRes(R.color.material_red500)
                .contentColorRes(R.color.material_white)
                .positiveText(R.string.yes)
                .negativeText(R.string.cancel)
                .onPositive { dialog, which ->
                    ProgramRepository.reset(realm, plan)
                    refreshUi()
                }.show()
            R.id.shareAction -> {
                // This is the only branch that returns early; every other branch falls through to
                // the superclass result.
                if (plan == null) return false
                Analytics.logEvent(
                    this, AnalyticsEvent.SharedContent,
                    mapOf(
                        AnalyticsParam.SubjectId to plan!!.reference,
                        AnalyticsParam.ContentType to "program"
                    )
                )
                // The progress dialog is indeterminate and does not dismiss on its own, so the
                // link callback must dismiss it.
                val dialog = MaterialDialog.Builder(this)
                    .content(R.string.loading)
                    .progress(true, 100)
                    .cancelable(true)
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .show()
                // The dialog is dismissed on both success and failure. Only a successful link
                // opens the share chooser, and errors are just logged.
                ShareLinkBuilder(this).withProgram(plan!!)?.buildShortLink { shortLink, err ->
                    dialog.dismiss()
                    if (err == null) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_SEND
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, shortLink?.shortLink?.toString())
                        startActivity(Intent.createChooser(intent, getString(R.string.share)))
                    } else {
                        Logger.log(
                            ProgramDetailsActivity::class.java.simpleName,
                            "setupShareableLink: " + err.localizedMessage
                        )
                    }
                }
            }
        }
        // Help and reset also fall through to here, so the superclass decides the returned value.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs from onResume and after a reset. It rebuilds the adapter and redraws everything from
     * the current Realm data, so changes made on phase screens show up on return.
     */
    private fun refreshUi() {
        setupPhaseList()
        renderPlanDetails()
        setupActionButton()
        renderCurrentPhase()
        updateActionButton()
    }

    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed()
        return true
    }

    /**
     * Renders every phase as a card, numbered by list position and marked when completed. Tapping
     * a card opens that phase's details.
     */
    inner class PhasesAdapter(val days: List<ChallengeDay>) :
        RecyclerView.Adapter<PhasesAdapter.PhaseViewHolder>() {

        inner class PhaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val indexView: TextView = itemView.findViewById(R.id.phaseIndexTextView)
            val nameView: TextView = itemView.findViewById(R.id.phaseNameTextView)
            val durationView: TextView = itemView.findViewById(R.id.phaseDurationTextView)
            val statusView: TextView = itemView.findViewById(R.id.phaseStatusTextView)
            val completedFlag: CardView = itemView.findViewById(R.id.completedFlagImageView)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // The position is read at click time, so the tap maps to whichever phase is bound
                // to this holder at that moment.
                val itemPosition = adapterPosition
                startActivity(PhaseDetailsActivity.createIntent(days[itemPosition].reference, this@ProgramDetailsActivity))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhaseViewHolder {
            val phaseView =
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_horizontal_cardview_phase, parent, false)
            return PhaseViewHolder(phaseView)
        }

        override fun onBindViewHolder(holder: PhaseViewHolder, position: Int) {
            val phase = days[position]
            // Numbering comes from the position alone, so the first row is "Phase 1" whether or
            // not it is completed.
            holder.indexView.text = "${getString(R.string.phase)} ${(position + 1)}"
            holder.nameView.text = phase.name
            holder.durationView.text = phase.duration
            // The status background follows the program's level, read from the activity's plan
            // field at bind time.
            holder.statusView.background = ColorHelper.buttonBackground(plan?.level, this@ProgramDetailsActivity)
            holder.completedFlag.visibility = if (phase.isCompleted) View.VISIBLE else View.GONE
        }

        override fun getItemCount(): Int {
            return days.size
        }
    }
}
