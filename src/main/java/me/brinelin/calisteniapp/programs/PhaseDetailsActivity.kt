/*
 * Shows one program phase: it loads the phase from Realm by the reference passed in the launch
 * intent, fills in its name, duration, goal and Markdown description, and lists its routines. A
 * status card shows whether the phase is locked, can be marked as completed, or is completed. That
 * state depends on the user's program for this phase and is worked out again after the user
 * confirms completion. The Realm instance opened in onCreate stays shared by every query and write
 * until onDestroy closes it. Users without pro access are sent to the billing screen and this
 * screen finishes.
 */
package me.brinelin.calisteniapp.programs

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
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
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.Realm
import io.realm.RealmList
import java.util.Locale
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import me.brinelin.calisteniapp.routines.RoutineDetailsActivity
import models.ChallengeDay
import models.Program
import models.Routine
import purchasing.ProAccess
import repository.ChallengeRepository
import utils.ColorHelper
import utils.MarkdownRenderer

class PhaseDetailsActivity : AppCompatActivity() {
    /**
     * Opened in onCreate and closed in onDestroy, so the phase, program and routines read from it
     * are only usable between those two calls.
     */
    private lateinit var realm: Realm

    // The phase shown on this screen
    private var phase: ChallengeDay? = null

    // Active program
    private var program: Program? = null
    private var routinesRecyclerView: RecyclerView? = null
    private var adapter: RoutineAdapter? = null
    /**
     * The phase's routines as returned by the phase; this is null when no phase matched the
     * reference.
     */
    private var routines: RealmList<Routine>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_phase_details)

       setupToolbar()

        // The Realm must be opened before the queries below, and the queries must finish before
        // the binding and state steps that read their results.
        realm = Realm.getDefaultInstance()

        val extras = intent.extras
        // Looks up the phase whose reference equals the "phase" extra that createIntent stores; a
        // missing extra or an unknown reference leaves phase null.
        phase = realm.where(ChallengeDay::class.java)
            ?.equalTo("reference", extras?.getString("phase"))
            ?.findFirst()

        routines = phase?.getRoutines()

        // Passes the phase reference, which may be null, to the repository to find the user's
        // program for this phase; if no program is found, the status card is left unchanged.
        program = ChallengeRepository.findProgram(realm, phase?.getReference())

        updatePhaseState()

        setupRoutinesList()

        bindPhaseInfo()

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The checks and bindings above run before this point, so a non-pro user briefly gets a
        // fully built screen; the billing screen opens as a modal and this activity finishes.
        if (!ProAccess.isPro(this)) {
            val billingActivity = Intent(this, BillingActivity::class.java)
            billingActivity.putExtra("present_as_modal", true)
            startActivity(billingActivity)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_phase_details, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()

        realm.close()
    }

    /**
     * Copies the phase fields into the header views; a null phase leaves the texts empty, and a
     * null description is rendered as an empty string.
     */
    private fun bindPhaseInfo() {
        this.findViewById<TextView>(R.id.phaseName).text = this.phase?.getName()
        this.findViewById<TextView>(R.id.phaseDurationTextView).text = this.phase?.getDuration()?.lowercase()
        val descriptionText = this.phase?.getDescription() ?: ""
        val descriptionTextView = findViewById<TextView>(R.id.phaseDescriptionTextView)
        MarkdownRenderer.render(
            descriptionText,
            descriptionTextView,
            ColorHelper.getColor(R.color.white70, this)
        )

        // Only a goal that is an empty string hides the goal label and its text; a null phase or
        // goal goes to the else branch.
        if (this.phase?.getGoal()?.isEmpty() == true) {
            this.findViewById<TextView>(R.id.goal).visibility = View.GONE
            this.findViewById<TextView>(R.id.goalDescription).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.goalDescription).text = this.phase?.getGoal()
            this.findViewById<TextView>(R.id.goal).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.goalDescription).visibility = View.VISIBLE
        }

        // Tints the duration text with the program's colour name, which is null when no program
        // was found.
        ColorHelper.applyColor(
            findViewById<TextView>(R.id.phaseDurationTextView),
            ColorHelper.colorFor(program?.getColorName(), this)
        )
    }

    /**
     * The adapter is only attached when the phase has a routine list, so with no phase the list
     * stays empty.
     */
    private fun setupRoutinesList() {
        routinesRecyclerView = findViewById<RecyclerView>(R.id.routinesList)

        val layoutManager = LinearLayoutManager(this)

        layoutManager.orientation = LinearLayoutManager.VERTICAL
        routinesRecyclerView?.layoutManager = layoutManager
        // Nested scrolling is turned off so the list scrolls together with the rest of the screen
        // and does not scroll on its own.
        routinesRecyclerView?.isNestedScrollingEnabled = false

        this.routines?.let {
            adapter = RoutineAdapter(it)
            routinesRecyclerView?.adapter = adapter
        }
    }

    /**
     * Picks one status card state from the program and phase. For example, with reference "abc-2"
     * the phase number is 2; if the program's current phase is 2 and this phase is not completed,
     * the card offers to mark it completed; if the reference is "abc-3", the card is locked. The
     * part after the last hyphen must be digits, because toInt throws otherwise; a null phase
     * gives 0.
     */
    private fun updatePhaseState() {
        val activeProgram = this.program

        if (activeProgram == null) {
            return
        }

        // The phase number is the last part of its reference
        val currentPhase = this.phase?.getReference()?.split("-")
            ?.last()?.toInt() ?: 0

        // A program that is not started and is still at phase 0 locks every phase, and this check
        // runs before the completed check.
        if (!activeProgram.isStarted() && activeProgram.getCurrentPhase() == 0) {
            showLockedState()
            return
        }

        if (this.phase?.isCompleted() == true) {
            this.showCompletedState()

            return
        }

        // Only the program's current phase can be marked completed; any other phase that is not
        // completed falls through to locked.
        if (activeProgram.getCurrentPhase() == currentPhase) {
            this.showMarkCompletedState()
            return
        }

        this.showLockedState()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Locked state: grey border, no icon, and a card that does not respond to taps.
     */
    private fun showLockedState() {
        this.findViewById<TextView>(R.id.statusText).let {
            it.text = getString(R.string.locked)
            it.setTextColor(ColorHelper.getColor(R.color.white70, this))
        }

        findViewById<ImageView>(R.id.statusIcon).visibility = View.GONE
        findViewById<FrameLayout>(R.id.topBorder).background = ResourcesCompat
            .getDrawable(resources, R.drawable.gradient_border_grey, null)

        findViewById<CardView>(R.id.statusCardLayout).visibility = View.VISIBLE
        findViewById<CardView>(R.id.statusCardLayout).isClickable = false
    }

    /**
     * Shows an outline border in the program's colour and a tappable card that opens the
     * confirmation dialog.
     */
    private fun showMarkCompletedState() {
        val activeProgram = this.program

        if (activeProgram == null) {
            return
        }

        this.findViewById<TextView>(R.id.statusText).apply {
            text = getString(R.string.mark_phase_as_completed)
            setTextColor(ColorHelper.getColor(R.color.white70, this@PhaseDetailsActivity))
        }

        this.findViewById<ImageView>(R.id.statusIcon).apply {
            this.visibility = View.VISIBLE
            this.setColorFilter(ColorHelper.getColor(R.color.white70, this@PhaseDetailsActivity))
        }

        findViewById<FrameLayout>(R.id.topBorder).background =
            ColorHelper.borderDrawable(activeProgram.getColorName(), this@PhaseDetailsActivity)

        findViewById<CardView>(R.id.statusCardLayout).run {
            this.visibility = View.VISIBLE
            this.isClickable = true
            this.setOnClickListener { showConfirmDialog(this@PhaseDetailsActivity, it) }
        }
    }

    /**
     * Completed state: dark text and icon on a filled border in the program colour, and a card
     * that cannot be tapped.
     */
    private fun showCompletedState() {
        val activeProgram = this.program ?: return

        this.findViewById<TextView>(R.id.statusText).apply {
            text = getString(R.string.phase_completed)
            setTextColor(ColorHelper.getColor(R.color.black85, this@PhaseDetailsActivity))
        }

        findViewById<ImageView>(R.id.statusIcon).apply {
            visibility = View.VISIBLE
            // MULTIPLY blends the dark colour with the icon's pixels, so the icon stays dark
            // against the filled border.
            setColorFilter(
                ColorHelper.getColor(R.color.black85, this@PhaseDetailsActivity),
                PorterDuff.Mode.MULTIPLY
            )
        }

        findViewById<FrameLayout>(R.id.topBorder).background =
            ColorHelper.filledBorderDrawable(activeProgram.getColorName(), this@PhaseDetailsActivity)

        findViewById<CardView>(R.id.statusCardLayout).run {
            visibility = View.VISIBLE
            isClickable = false
        }
    }

    /**
     * Builds the readiness question dialog with the confirm and continue-in-this-phase labels and
     * the screen's colours; the onPositive callback hands the dialog and the reported choice to
     * markPhaseCompleted.
     */
    private fun showConfirmDialog(activity: PhaseDetailsActivity, view: View) {
        MaterialDialog.Builder(activity)
            .title(R.string.are_you_ready_for_the_next_phase)
            .content(R.string.are_you_ready_for_the_next_phase_details)
            .titleColorRes(R.color.material_white)
            .backgroundColorRes(R.color.surface)
            .positiveColorRes(R.color.white)
            .contentColorRes(R.color.white70)
            .positiveText(R.string.confirm)
            .negativeText(R.string.continue_in_this_phase)
            .onPositive { dialog, which -> markPhaseCompleted(activity, dialog, which) }
            .show()
    }

    /**
     * Writes the completion through the repository, using this screen's Realm and phase.
     */
    private fun markPhaseCompleted(activity: PhaseDetailsActivity, dialog: MaterialDialog, which: DialogAction) {
        ChallengeRepository.markPhaseCompleted(
            realm = activity.realm,
            phase = activity.phase
        )

        // Works out the card state again so the screen shows the new phase status without being
        // reopened.
        this.updatePhaseState()
    }

    /**
     * Goes back and returns true so the event counts as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.helpAction -> {
                // Chooses the help page by whether the device language code starts with "es".
                val language = Locale.getDefault().language
                val url = if (language.startsWith("es")) {
                    "https://fitness-app.example/help/challenges"
                } else {
                    "https://fitness-app.example/help/challenges"
                }
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(browserIntent)
            }
        }

        // The help item still passes to the superclass after the browser is started.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Adapter over the routine list it was given; the list is never replaced, so the item count
     * and the positions tapped always refer to the same items.
     */
    inner class RoutineAdapter(items: List<Routine>) : RecyclerView.Adapter<RoutineAdapter.RoutineViewHolder>() {
        private var routines: List<Routine> = items

        fun getRoutines(): List<Routine> {
            return routines
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutineViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.list_item_phase_details_routine, parent, false)

            return RoutineViewHolder(view)
        }

        override fun onBindViewHolder(holder: RoutineViewHolder, position: Int) {
            val routine = this.routines[position]


            // Shows the routine name with its first character in upper case; a null name leaves
            // the title empty.
            holder.getTitleView().text =
                routine.getName()?.replaceFirstChar { it.uppercase() }
        }

        override fun getItemCount(): Int {
            return this.routines.size
        }


        inner class RoutineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val titleView: TextView =
                view.findViewById(R.id.titleTextView)

            private val rootView: ViewGroup = view.findViewById<CardView>(R.id.rootLayout)

            init {
                // The click handler reads the holder's position at tap time and looks up the
                // routine in the adapter's list.
                rootView.setOnClickListener { v: View? ->
                    val position = adapterPosition

                    val routine = routines[position]

                    val intent = Intent(
                        this@PhaseDetailsActivity,
                        RoutineDetailsActivity::class.java
                    )

                    // Opens the routine details screen, keyed by the routine's reference under the
                    // "routine" extra.
                    intent.putExtra("routine", routine.getReference())
                    startActivity(intent)
                }
            }

            fun getTitleView(): TextView {
                return titleView
            }
        }
    }

    companion object {
        /**
         * Instantiates a new Phase details intent.
         * @param phaseRef The phase reference code
         * @param context The context.
         * @return an intent to start the phase details activity
         */
        fun createIntent(phaseRef: String, context: Context): Intent {
            val intent = Intent(context, PhaseDetailsActivity::class.java)

            // The "phase" key must match the key onCreate reads when it looks up the phase.
            intent.putExtra("phase", phaseRef)

            return intent
        }
    }
}
