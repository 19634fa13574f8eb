/*
 * Shows one stored routine, found by the reference passed in the launching intent, and lets the
 * user start it, share it, mark it as a favorite, edit it or delete it. onCreate loads the routine
 * from the default Realm, finishing when none matches. It also clears a reset flag, logs a view
 * event and sends users without access to the billing screen. onResume then binds the header views
 * and rebuilds the exercise list. The start button goes through canStartWorkout, sharing runs
 * through a chain of callback objects that ends in a system share chooser, and the Realm opened in
 * onCreate is closed in onDestroy.
 */
package me.brinelin.calisteniapp.routines

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.dynamiclinks.ShortDynamicLink
import repository.ChallengeTimer
import repository.RoutineRepository
import com.google.firebase.auth.FirebaseAuth
import adapters.SessionAdapter
import io.realm.Realm
import io.realm.RealmList
import utils.Analytics
import utils.AnalyticsEvent
import utils.AnalyticsParam
import utils.ColorHelper
import utils.Logger
import utils.RoutineType
import utils.RoutineHelper
import utils.ShareLinkBuilder
import adapters.ExerciseItem
import session.WorkoutType
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import me.brinelin.calisteniapp.workout.WorkoutActivity
import models.Routine
import models.RoutineExercise
import models.ShareRole
import repository.ChallengeRepository
import si.ViewIds
import purchasing.ProAccess
import java.util.Locale

class RoutineDetailsActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and closed in onDestroy; every routine, challenge and program lookup and
     * every write in this class goes through this one instance.
     */
    private lateinit var realm: Realm

    private var routine: Routine? = null
    /**
     * Taken from routine.exercises in onCreate; setupRoutineList wraps each entry in an
     * ExerciseItem.
     */
    private var routineSessions: RealmList<RoutineExercise>? = null

    private var routineAdapter: SessionAdapter? = null
    private var routineRecyclerView: RecyclerView? = null
    /**
     * Kept from onCreateOptionsMenu so updateFavoriteIcon can change the icon after a toggle; it
     * stays null until the menu exists.
     */
    private var optionsMenu: Menu? = null

    /**
     * Only Program routines can be blocked; every other type returns true. When it blocks, it
     * shows the locked dialog itself, so the caller only has to return.
     */
    private fun canStartWorkout(): Boolean {
        if (RoutineHelper.routineType(routine) == RoutineType.Program) {

            val day = ChallengeRepository.findDay(realm, routine?.reference)
            // When no program matches the day, the start is refused without any dialog.
            val program = ChallengeRepository.findProgram(realm, day?.reference) ?: return false
            // The session number is the last dash-separated part of the day reference
            val sessionNumber = day?.reference?.split("-")?.last()?.toInt() ?: 0

            if (!program.isStarted) {
                showLockedDialog(R.string.program_session_locked_not_started_desc)
                return false
            }

            // A day reference ending in "-3" gives session 3: with unlockedSessions 2 it is
            // locked, and with 3 it may start. A missing day gives 0.
            if (sessionNumber > program.unlockedSessions) {
                showLockedDialog(R.string.program_session_locked_desc)
                return false
            }
        }

        return true
    }


    /**
     * Dismisses the dialog and returns when the chained lookup on the FirebaseAuth instance gives
     * null. Otherwise the uid, this activity and the dialog go into a ShareLinkRoleHandler, which
     * ChallengeTimer.resolveRole calls with a ShareRole.
     */
    private fun shareRoutineLink(dialog: MaterialDialog) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return dialog.dismiss()

        ChallengeTimer.resolveRole(ShareLinkRoleHandler(uid, this@RoutineDetailsActivity, dialog))
    }

    private fun bindRoutineDetails() {
        // A laps value of 3 shows the card with the repeat string followed by " x3"; a count of
        // 1, 0 or null hides the card.
        if ((routine?.laps ?: 0) > 1) {
            findViewById<CardView>(ViewIds.repeatCard).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.repeatText).text =
                "${getString(R.string.repeat)} x${routine?.laps ?: 1}"
        } else {
            findViewById<CardView>(ViewIds.repeatCard).visibility = View.GONE
        }

        // Fills the header differently for each routine type; any other type leaves the header
        // views as the layout defines them.
        when (RoutineHelper.routineType(routine)) {
            RoutineType.CustomSession, RoutineType.Session -> {
                findViewById<TextView>(ViewIds.titleText).text = routine?.name
                findViewById<TextView>(ViewIds.subtitleText).text = routine?.subtitle
                val categoryTag = findViewById<TextView>(ViewIds.categoryText)
                categoryTag.text = routine?.categories?.uppercase(Locale.getDefault())
                categoryTag.background = ColorHelper.getBackground(routine?.categories, this)
                findViewById<Button>(ViewIds.startButton).background =
                    ColorHelper.getBackground(routine?.categories, this)

                val muscles = routine?.muscleGroups

                // A value of "chest,back" is shown as "CHEST, BACK"; null or empty hides the whole
                // muscles row.
                if (muscles.isNullOrEmpty()) {
                    findViewById<LinearLayout>(ViewIds.musclesLayout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(ViewIds.musclesLayout).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.musclesText).text = muscles.replace(",", ", ").uppercase(
                        Locale.getDefault()
                    )
                }
            }

            // Challenge days take their title from the parent challenge, and the category tag
            // shows the routine name with its first letter upper-cased, on the main gradient.
            RoutineType.Challenge -> {
                findViewById<LinearLayout>(ViewIds.musclesLayout).visibility = View.GONE
                val challengeDay = ChallengeRepository.findDay(realm, routine?.reference)
                val challenge = ChallengeRepository.findChallenge(realm, challengeDay?.reference)
                findViewById<TextView>(ViewIds.titleText).text = challenge?.name
                val categoryTag = findViewById<TextView>(ViewIds.categoryText)
                categoryTag.background = ResourcesCompat.getDrawable(resources, R.drawable.gradient_main, null)
                findViewById<LinearLayout>(ViewIds.detailsLayout).visibility = View.GONE
                categoryTag.text = routine?.name?.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                }
                categoryTag.textSize = 14f
            }

            // Program days use the title "<program name> - <day title>" and the program's category
            // colors for both the tag and the start button.
            RoutineType.Program -> {
                findViewById<LinearLayout>(ViewIds.musclesLayout).visibility = View.GONE
                val programDay = ChallengeRepository.findDay(realm, routine?.reference)
                val program = ChallengeRepository.findProgram(realm, programDay?.reference)
                findViewById<TextView>(ViewIds.titleText).text = "${program?.name} - ${programDay?.name}"
                val categoryTag = findViewById<TextView>(ViewIds.categoryText)
                categoryTag.setTextColor(ColorHelper.getColor(R.color.black85, this))
                categoryTag.background = ColorHelper.getBackground(program?.category, this)
                findViewById<Button>(ViewIds.startButton).background =
                    ColorHelper.getBackground(program?.category, this)
                findViewById<LinearLayout>(ViewIds.detailsLayout).visibility = View.GONE
                categoryTag.text = routine?.name?.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                }
                categoryTag.textSize = 14f
                findViewById<TextView>(ViewIds.titleText).textSize = 24f
            }


            else -> {

            }

        }

        // The format is lower-cased before the checks, and the first matching label wins in the
        // order Tabata, EMOM, HIIT; when none matches, the whole card is hidden.
        val format = routine?.categories?.lowercase(Locale.getDefault()) ?: ""
        when {
            format.contains(WorkoutType.Tabata.keyword()) -> findViewById<TextView>(ViewIds.workoutTypeText).text =
                getString(R.string.tabata)

            format.contains(WorkoutType.Emom.keyword()) -> findViewById<TextView>(ViewIds.workoutTypeText).text =
                getString(R.string.emom)

            // With intervalDuration 20 the text is the HIIT string followed by " / 20\""; a null interval
            // value shows 10.
            format.contains(WorkoutType.Hiit.keyword()) -> findViewById<TextView>(ViewIds.workoutTypeText).text =
                getString(R.string.hiit) + " / " + "${routine?.intervalDuration ?: "10"}\""


            else -> findViewById<CardView>(ViewIds.workoutTypeCard).visibility = View.GONE
        }

        // onResume calls this method, so the listener is set again on every resume and replaces
        // the earlier one.
        findViewById<Button>(ViewIds.startButton).setOnClickListener { onStartWorkoutClicked(it) }
    }

    /**
     * The gate runs first, so a locked program day never opens WorkoutActivity. The routine
     * reference travels under the "routine" extra.
     */
    private fun onStartWorkoutClicked(view: View) {
        if (!canStartWorkout()) return

        val intent = Intent(this, WorkoutActivity::class.java)
        intent.putExtra("routine", routine?.reference)
        startActivity(intent)

        when (RoutineHelper.routineType(routine)) {
            // Program and challenge screens are closed after the workout starts, so going back
            // from the workout skips this screen; other types stay open.
            RoutineType.Program, RoutineType.Challenge -> finish()
            else -> {}
        }
    }

    /**
     * The layout manager is attached before the null check, so a routine without exercises still
     * gets a manager but no adapter. Each resume builds a fresh item list and adapter, and nested
     * scrolling is turned off.
     */
    private fun setupRoutineList() {
        routineRecyclerView = findViewById(R.id.routine_details_activity_rv)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        routineRecyclerView?.layoutManager = layoutManager

        val sessions = routineSessions ?: return
        val items = java.util.ArrayList<ExerciseItem>()
        for (exercise in sessions) {
            items.add(ExerciseItem(exercise))
        }

        routineAdapter = SessionAdapter(items, realm = realm)
        routineRecyclerView?.adapter = routineAdapter
        routineRecyclerView?.isNestedScrollingEnabled = false
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.routine_details_activity_tb))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun confirmDeleteRoutine() {
        // The lambda given to onPositive forwards both of its arguments to deleteRoutine.
        MaterialDialog.Builder(this)
            .title(getString(R.string.are_you_sure_int))
            .positiveColor(ColorHelper.getColor(R.color.flatRed, this))
            .positiveText(getString(R.string.delete))
            .negativeText(getString(R.string.cancel))
            .contentColorRes(R.color.material_white)
            .backgroundColorRes(R.color.surface)
            .onPositive { dialog, action -> deleteRoutine(dialog, action) }
            .show()
    }

    /**
     * Both arguments are ignored. The routine is removed through RoutineRepository, and the screen
     * closes because there is nothing left to show.
     */
    private fun deleteRoutine(dialog: MaterialDialog, action: DialogAction) {
        RoutineRepository.deleteRoutine(realm, routine)
        finish()
    }

    /**
     * messageRes is a string resource id, shown under the locked title with a single OK label.
     */
    private fun showLockedDialog(messageRes: Int) {
        MaterialDialog.Builder(this)
            .title(R.string.locked)
            .content(messageRes)
            .titleColorRes(R.color.white)
            .backgroundColorRes(R.color.surface)
            .positiveColorRes(R.color.white)
            .positiveText(R.string.ok)
            .show()
    }

    /**
     * Assumes the favorite action is item 0 of the menu. It does nothing before the menu has been
     * created.
     */
    private fun updateFavoriteIcon() {
        val isFav = routine?.isFavorite == true
        optionsMenu?.getItem(0)?.setIcon(
            if (isFav) R.drawable.ic_favorite_full_24dp else R.drawable.ic_favorite_border_24dp
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routine_details)

        setupToolbar()

        realm = Realm.getDefaultInstance()
        val extras = intent.extras

        // Matches the "reference" field against the extra stored under ROUTINE_KEY, as written by
        // createIntent.
        routine = realm.where(Routine::class.java)
            ?.equalTo("reference", extras?.getString(ROUTINE_KEY))
            ?.findFirst()

        // Finishing and returning here keeps the steps below from running for a missing routine.
        if (routine == null) {
            finish()
            return
        }

        routineSessions = routine?.exercises

        // The flag is cleared once when the screen opens; the write is placed between
        // beginTransaction and commitTransaction.
        if (routine?.needsReset == true) {
            realm.beginTransaction()
            routine?.needsReset = false
            realm.commitTransaction()
        }

        routine?.reference?.let { reference ->
            Analytics.logEvent(
                this,
                AnalyticsEvent.ContentView,
                mapOf(
                    AnalyticsParam.SubjectId to reference,
                    AnalyticsParam.ContentType to "session"
                )
            )
        }

        // Users without access for this reference get the billing screen with "present_as_modal"
        // set, and this activity finishes behind it.
        if (!ProAccess.hasAccess(routine?.reference, this)) {
            val intent = Intent(this, BillingActivity::class.java)
            intent.putExtra("present_as_modal", true)
            startActivity(intent)
            finish()
        }
    }

    /**
     * The views and the list are rebuilt on every resume, so changes made to the routine while
     * this screen was paused appear when it returns.
     */
    override fun onResume() {
        super.onResume()
        bindRoutineDetails()
        setupRoutineList()
    }

    /**
     * After close, the Realm-backed routine must not be read again.
     */
    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    /**
     * Edit and delete are hidden unless the routine is the user's own; share and favorite are
     * hidden unless it is shareable.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (routine == null) return super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.routine_details_actions, menu)
        optionsMenu = menu

        if (routine?.isCustom != true) {
            menu?.findItem(R.id.selfRoutineEditAction)?.isVisible = false
            menu?.findItem(R.id.selfRoutineDeleteAction)?.isVisible = false
        }

        if (routine?.isShareable != true) {
            menu?.findItem(R.id.shareWithLink)?.isVisible = false
            menu?.findItem(R.id.setFavRoutine)?.isVisible = false
        } else {
            updateFavoriteIcon()
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.shareWithLink -> {
                // The builder is set up once; the value returned by builder.show() is passed along as
                // the dialog, which ShareLinkCallback dismisses when the link request ends.
                val builder = MaterialDialog.Builder(this)
                builder.title(R.string.loading)
                builder.progress(true, 100)
                builder.progressIndeterminateStyle(true)
                builder.autoDismiss(false)
                builder.cancelable(false)

                routine?.let { plan ->
                    Analytics.logEvent(
                        this,
                        AnalyticsEvent.SharedContent,
                        mapOf(
                            AnalyticsParam.SubjectId to plan.reference,
                            AnalyticsParam.ContentType to "session"
                        )
                    )

                    // The user's own routines first go through ChallengeTimer.publishRoutine, and
                    // ShareDialogCallback continues only on confirmation; other routines go
                    // straight to shareRoutineLink.
                    if (plan.isCustom) {
                        val dialog = builder.show()
                        ChallengeTimer.publishRoutine(plan, 0, ShareDialogCallback(dialog))
                    } else {
                        val dialog = builder.show()
                        shareRoutineLink(dialog)
                    }
                }
            }

            R.id.setFavRoutine -> {
                routine?.let { plan ->
                    if (!plan.isFavorite) {
                        Analytics.logEvent(
                            this,
                            AnalyticsEvent.FavoriteSessionSaved,
                            mapOf(AnalyticsParam.SubjectId to plan.reference)
                        )
                    }
                }
                // Passes the inverse of the current flag, so each tap flips it; the icon is then
                // redrawn from the updated routine.
                RoutineRepository.setFavorite(realm, routine, routine?.isFavorite != true)
                updateFavoriteIcon()
            }

            R.id.selfRoutineEditAction -> {
                startActivity(
                    Intent(this, CustomRoutineActivity::class.java)
                        .putExtra("reference", routine?.reference)
                )
            }

            R.id.selfRoutineDeleteAction -> confirmDeleteRoutine()
        }

        // Every item, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Called by ChallengeTimer.publishRoutine; a false result stops the share and dismisses the
     * dialog.
     */
    private inner class ShareDialogCallback(private val dialog: MaterialDialog) : (Boolean) -> Unit {
        override fun invoke(confirmed: Boolean) {
            if (confirmed) {
                shareRoutineLink(dialog)
            } else {
                dialog.dismiss()
            }
        }
    }

    /**
     * Declared as a nested class rather than an inner one, so it reaches the activity only through
     * the reference passed in.
     */
    private class ShareLinkRoleHandler(
        private val partnerId: String,
        private val activity: RoutineDetailsActivity,
        private val dialog: MaterialDialog
    ) : (ShareRole) -> Unit {
        override fun invoke(role: ShareRole) {
            // The user id goes into the link only for the PARTNER role; any other role builds the
            // link without it.
            val resolvedPartnerId =
                if (role == ShareRole.PARTNER) {
                    partnerId
                } else {
                    null
                }
            // When withRoutine returns null, buildShortLink is never called.
            ShareLinkBuilder(activity)
                .withRoutine(activity.routine, resolvedPartnerId)
                ?.buildShortLink(ShareLinkCallback(dialog, activity))
        }

        private class ShareLinkCallback(private val dialog: MaterialDialog, private val activity: RoutineDetailsActivity) : (ShortDynamicLink?, Exception?) -> Unit {
            /**
             * The dialog is dismissed in both outcomes. On success, the link text is sent as
             * text/plain through a system chooser; on failure, only the error message is logged
             * under TAG.
             */
            override fun invoke(link: ShortDynamicLink?, error: Exception?) {
                dialog.dismiss()
                if (error == null) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    val shareLink = link?.shortLink?.toString()
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink)
                    activity.startActivity(
                        Intent.createChooser(shareIntent, activity.getString(R.string.share))
                    )
                } else {
                    Logger.log(RoutineDetailsActivity.TAG, "setupShareableLink: ${error.localizedMessage}")
                }
            }
        }
    }

    companion object {
        const val TAG = "RoutineDetailsActivity"
        private const val ROUTINE_KEY = "routine"

        /**
         * Stores the reference under ROUTINE_KEY, the same key onCreate reads to find the routine.
         */
        fun createIntent(context: Context, routineRef: String): Intent {
            return Intent(context, RoutineDetailsActivity::class.java).apply {
                putExtra(ROUTINE_KEY, routineRef)
            }
        }
    }
}
