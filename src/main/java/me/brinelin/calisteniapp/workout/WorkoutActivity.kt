/*
 * Runs a workout session screen: it starts or re-attaches to a bound WorkoutSessionService, shows
 * the current exercise, and swaps rest, countdown and timer fragments in and out as sets finish.
 * All progress lives in sessionState, which is pushed to the service as its snapshot after each
 * step and copied back from it when the activity reconnects. A fresh start goes onCreate, then the
 * warm-up fragment, then onWarmUpSettings, then the 5-second countdown, then onRestDone, then
 * updateExerciseView. After that, each rest or timer ending calls completeSet, which moves the
 * set, exercise and round indices. The workout ends in finishWorkout, which saves stats, hands off
 * to the Flutter summary screen and stops the service.
 */
package me.brinelin.calisteniapp.workout

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_workout.*
import kotlinx.android.synthetic.main.header_workout_item_recycler_view_layout.view.*
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.flutter.FullscreenFlutterActivity
import models.Exercise
import models.Routine
import models.RoutineExercise
import repository.ChallengeRepository
import repository.ProgressionRepository
import session.ExerciseRow
import session.FullscreenTimerFragment
import session.RestFragment
import session.SessionSnapshot
import session.TimerFragment
import session.WarmUpExercisesFragment
import session.WarmUpFragment
import session.WorkoutType
import smartroutine.SmartRoutineFragment
import utils.ColorHelper
import utils.ImageLoader
import utils.Logger
import utils.RoutineHelper
import utils.RoutineType
import viewholder.ExerciseViewHolder

/**
 * Class in charge of managing and showing the details of a workout and recording the stats
 */
@Suppress("NAME_SHADOWING")
class WorkoutActivity : AppCompatActivity(), WarmUpFragment.Listener,
    RestFragment.Listener, WarmUpExercisesFragment.Listener,
    SmartRoutineFragment.Listener, TimerFragment.Listener {
    /**
     * constants related to this Activity
     */
    object Constants {
        internal const val ONE_SEC = 1000 // one sec = 1000 milliseconds
        /**
         * Intent extra key holding the routine reference; onCreate and onServiceConnected both
         * read it to tell a new session from a return to a running one.
         */
        const val ROUTINE_REFERENCE = "routine"
    }

    /**
     * Database instance used to look up routines and exercises
     */
    private lateinit var realm: Realm

    /**
     * Defines the workout to be shown and run. It's obtained from the reference
     * passed by the calling screen
     */
    private var routine: Routine? = null

    /**
     * View in charge of showing the exercises list of a given round of the routine
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Adapter of the exercises list
     *
     *
     * Only used to set the values, not used as a controller
     */
    private var adapter: WorkoutItemAdapter? = null

    /**
     * Represents the elapsed time between sets and exercises
     */
    private var currentFragment: RestFragment? = null

    /**
     * Holds the logic for timed sets (Tabata, EMOM, HIIT)
     */
    private var timerFragment: TimerFragment? = null

    /**
     * Flag: true when RestFragment is in its initial countdown phase (not per-exercise work)
     */
    private var countdownPending = false


    /**
     * Represents the number of total exercises to be executed
     */
    private var exerciseCount = 0

    /**
     * Background service managing the chronometer and rest timer
     */
    private var sessionService: WorkoutSessionService? = null

    /** Whether onCreate bound the service, so onDestroy releases the binding. */
    private var serviceBound = false

    /**
     * Exercises to be done, repeated once per round of the routine
     */
    private var routineExercises = arrayListOf<RoutineExercise>()

    /**
     * Progress shared with the service: exerciseIndex counts from 0 across all rounds, and
     * setIndex counts from 1 and is reset to 1 when an exercise ends.
     */
    private var sessionState = SessionSnapshot()

    /**
     * Represents the type of exercises. Defined by the type of the [Routine] passed
     */
    private var workoutType = WorkoutType.Normal

    /**
     * Flag to save and verify the current bottom sheet state
     */
    private var bottomSheetState = -1

    /**
     * Restores a running session when the activity binds. It copies the service snapshot into
     * sessionState, rebuilds the list and bottom sheet, and then either keeps a surviving rest
     * fragment or restarts the chronometers.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            sessionService = (service as WorkoutSessionService.LocalBinder).getService()
            Logger.log("WorkoutActivity", "Service bounded")

            // A null snapshot means there is nothing to restore, so the view setup below is
            // skipped entirely.
            val snapshot = service.getService().getSnapshot()
            if (snapshot == null) return

            // The routine is looked up again from the database by its reference, because only the
            // reference is stored in the snapshot.
            routine = realm.where(Routine::class.java)?.equalTo("reference", snapshot.routineReference)?.findFirst()
            sessionState.routineReference = snapshot.routineReference
            sessionState.routineName = snapshot.routineName
            sessionState.chronometerBase = snapshot.chronometerBase
            sessionState.restTimeBetweenExercises = snapshot.restTimeBetweenExercises
            sessionState.restTimeBetweenSets = snapshot.restTimeBetweenSets
            sessionState.soundAlarm = snapshot.soundAlarm
            sessionState.roundIndex = snapshot.roundIndex
            sessionState.setIndex = snapshot.setIndex
            sessionState.exerciseIndex = snapshot.exerciseIndex
            sessionState.results = snapshot.results

            // Both chronometers share the saved base, so elapsed time continues from the original
            // start and not from reconnection.
            chronometer.base = snapshot.chronometerBase
            restChronometer.base = snapshot.chronometerBase

            refreshWorkoutType()
            setupBottomSheet()
            bindClickListeners()

            // A RestFragment that the fragment manager kept through recreation is found again
            // here; the close-rest button and hidden details match a rest in progress.
            currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? RestFragment

            if (null != currentFragment) {
                // A kept countdown still starts the workout when it ends, and keeps the close-rest
                // button hidden.
                countdownPending = currentFragment?.isCountdown == true
                if (!countdownPending) closeRestButtonContainer.visibility = View.VISIBLE
                exerciseDetailsContainer.visibility = View.GONE
                val remainingMillis = currentFragment?.remainingMillis()
                if (remainingMillis != null) {
                    // Hands the fragment's remaining time back to the service, so the service
                    // timer lines up with what is on screen.
                    sessionService?.startRest(remainingMillis)
                }
            } else {
                val extras = intent?.extras
                val newReference = extras?.getString(Constants.ROUTINE_REFERENCE)
                // No routine extra means the activity was reopened for an existing session, and a
                // set base means a recreated one past its countdown, unless a timed set's timer was
                // kept and runs on. The clocks are restarted from the restored base and the current
                // exercise is drawn.
                val timerKept = supportFragmentManager.findFragmentById(R.id.timerFragmentContainer) != null
                if (newReference == null || snapshot.chronometerBase >= 0 && !timerKept) {
                    chronometer.start()
                    chronometer.visibility = View.VISIBLE
                    restChronometer.start()
                    updateExerciseView()
                    // Drops one more exercise row, so the current exercise does not also appear in
                    // the upcoming list.
                    adapter?.removeCompletedItem()
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            sessionService = null
            Toast.makeText(this@WorkoutActivity, "Unexpectedly disconnected", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates and shows the [RestFragment] for the given duration,
     * optionally with the open transition.
     */
    private fun showRestFragment(
        durationMillis: Long,
        isCountdown: Boolean = false,
        animated: Boolean = false
    ) {
        // Hides the workout views and the timer area while the rest fragment covers the container.
        workoutContainer.visibility = View.GONE
        restChronometer.visibility = View.GONE
        timerContainer.visibility = View.GONE

        supportFragmentManager.beginTransaction().apply {
            val fragment = RestFragment.newInstance(
                durationMillis,
                sessionState.soundAlarm,
                isCountdown
            )
            currentFragment = fragment
            add(R.id.fragmentContainer, fragment)
            if (animated) {
                setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            }
            commit()
        }

        // The sheet is locked to collapsed and made non-hideable, so the upcoming list stays
        // peeking during rest.
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
        bottomSheetBehavior.isHideable = false
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        exerciseDetailsContainer.visibility = View.GONE

        // During the initial countdown the close-rest button stays hidden, so the user cannot end
        // the countdown early.
        if (!countdownPending) closeRestButtonContainer.visibility = View.VISIBLE
    }

    /**
     * Shows the [SmartRoutineFragment] once all sets of the current exercise are done
     */
    private fun showSmartRoutineFragment() {
        if (workoutType != WorkoutType.SmartRoutine) return

        val nextExercise = getCurrentExercise()
        val sets = nextExercise?.sets?.toIntOrNull() ?: 0

        // Opens the smart-routine prompt only after the current exercise's last set, while
        // exercises remain; a non-numeric sets value counts as 0.
        if (sessionState.setIndex >= sets && sessionState.exerciseIndex < exerciseCount) {
            supportFragmentManager.beginTransaction().apply {
                add(R.id.fragmentContainerFullscreen, SmartRoutineFragment())
                setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                commit()
            }
        }
    }

    /**
     * Creates and shows the [TimerFragment] for timed sets (Tabata, EMOM, HIIT)
     *
     * @param durationSeconds Duration of the countdown in seconds
     */
    private fun showTimerFragment(durationSeconds: Int) {
        timerContainer.visibility = View.VISIBLE
        exerciseDetailsContainer.visibility = View.GONE
        closeRestButtonContainer.visibility = View.GONE

        supportFragmentManager.beginTransaction().apply {
            // Converts seconds to milliseconds, e.g. an EMOM's 60 becomes 60000.
            val fragment = TimerFragment.newInstance(
                durationSeconds * Constants.ONE_SEC.toLong(),
                sessionState.soundAlarm
            )
            timerFragment = fragment
            add(R.id.timerFragmentContainer, fragment)
            setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            commit()
        }

        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
        bottomSheetBehavior.isHideable = false
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Advances to the next set or exercise and shows its corresponding rest.
     * Called by the Skip button.
     */
    private fun advanceToNext() {
        // Skipping only picks which rest to show; the indices move later, when onRestDone calls
        // completeSet.
        currentFragment = null
        val nextExercise = getCurrentExercise()
        val sets = nextExercise?.sets?.toIntOrNull() ?: 0
        // Order matters. Sets still left use the between-sets rest; otherwise, when a next
        // exercise exists, the between-exercises rest is used. At the last exercise, infinite
        // routines rest and loop, smart routines wait for the fragment, and all others finish.
        when {
            sessionState.setIndex < sets -> {
                showRestFragment(sessionState.restTimeBetweenSets)
            }

            sessionState.exerciseIndex < exerciseCount - 1 -> {
                showRestFragment(sessionState.restTimeBetweenExercises)
            }

            else -> when (workoutType) {
                WorkoutType.InfiniteLaps -> showRestFragment(sessionState.restTimeBetweenExercises)

                WorkoutType.SmartRoutine -> {}
                else -> finishWorkout()
            }
        }

        // Runs after every branch; it returns at once unless the workout type is SmartRoutine.
        showSmartRoutineFragment()
    }

    private fun stopAndFinish() {
        // Used both to discard from the exit dialog and after saving in finishWorkout, so the
        // service session ends along with the screen.
        sessionService?.stopSession()
        finish()
    }

    /**
     * Finishes the workout and saves the current stats
     */
    private fun finishWorkout() {
        val user = FirebaseAuth.getInstance().currentUser
        if (null != user) {
            val userId = user.uid
            if (null != userId) {
                val routineReference = routine?.reference ?: return
                val routineId = RoutineHelper.toRoutineId(routineReference)
                val routine = routine ?: return
                val routineDetails = RoutineHelper.routineDetails(routine, realm)
                // Chronometer base and elapsedRealtime use the same clock, so this is whole
                // seconds since the workout began.
                val timeSpent: Long = ((SystemClock.elapsedRealtime() - chronometer.base) / 1000)

                var exerciseIds = arrayListOf<String>()

                // Builds one id per repetition done. For example, reference "a,b" with sets "3"
                // and reps "10,5" adds "a" 30 times and "b" 15 times. A non-numeric reps entry
                // counts as 1, a non-numeric sets value as 0, and reps must have an entry for every
                // id.
                routineExercises.forEach {
                    val ids = it.reference.split(",")
                    val sets = it.sets.toIntOrNull() ?: 0
                    val reps = it.reps.split(",")
                    val exerciseIdsTemp = arrayListOf<String>()
                    ids.forEachIndexed { index, id ->
                        val countReps = reps[index].toIntOrNull() ?: 1
                        val total = sets * countReps
                        for (i in 0 until total) {
                            exerciseIdsTemp.add(id)
                        }
                    }
                    exerciseIds.addAll(exerciseIdsTemp)
                }

                // Challenge days are marked complete before the summary opens; if no matching day
                // is found, the method returns without saving or leaving.
                if (RoutineHelper.routineType(this.routine) == RoutineType.Challenge) {
                    val challengeDay = ChallengeRepository.findDay(realm, this.routine?.reference) ?: return
                    realm.executeTransaction {
                        challengeDay.isCompleted = true
                    }
                }

                val intent = FullscreenFlutterActivity.workoutFinishedIntent(
                    userId,
                    routineId,
                    routineDetails,
                    timeSpent,
                    exerciseIds,
                    this
                )
                startActivity(intent)

                // The summary activity is started first, so the workout screen closes behind it.
                stopAndFinish()
            }
        }
    }

    private fun getCurrentExercise(): RoutineExercise? {

        // The index wraps by the routine's size, so later rounds reuse the same exercises. With 4
        // exercises, index 5 gives exercise 1; a null routine returns null.
        val routineSize: Int = routine?.exercises?.size ?: 1
        val exercise = routine?.exercises?.get(sessionState.exerciseIndex % routineSize) ?: return null

        return exercise
    }

    /**
     * Refreshes the round view of an infinite routine and determines the workout type
     */
    private fun refreshWorkoutType() {
        // Infinite routines take precedence over every other type. A routine that matches no
        // keyword keeps the type it already had, which is Normal at first.
        if (routine?.isInfinite == true) {

            // show the current round counter
            if (routine?.isInfinite == true) {
                roundCardView.visibility = View.VISIBLE
                roundTextView.text = String.format("%d", sessionState.roundIndex)
            } else {
                roundCardView.visibility = View.GONE
            }

            workoutType = WorkoutType.InfiniteLaps
        } else {
            // Smart routines are detected from the reference, while Tabata, EMOM and HIIT are
            // detected from the type string.
            if (routine?.reference?.contains(WorkoutType.SmartRoutine.keyword()) == true) {
                workoutType = WorkoutType.SmartRoutine
            } else if (routine?.categories?.contains(WorkoutType.Tabata.keyword()) == true) {
                workoutType = WorkoutType.Tabata
            } else if (routine?.categories?.contains(WorkoutType.Emom.keyword()) == true) {
                workoutType = WorkoutType.Emom
            } else if (routine?.categories?.contains(WorkoutType.Hiit.keyword()) == true) {
                workoutType = WorkoutType.Hiit
            }
        }
        // The list is rebuilt each time, since exerciseCount and routineExercises come from
        // setupRecyclerView.
        setupRecyclerView()
    }

    private fun logWorkoutStarted() {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
            // Without a routine reference the method returns before logging anything.
            bundle.putString(
                "reference",
                routine?.reference ?: return
            )
        firebaseAnalytics.logEvent("workout_session_started", bundle)
    }

    /**
     * Moves to the next exercise if needed
     *
     * @return true if the exercise was updated, false otherwise
     */
    private fun moveToNextExercise(): Boolean {
        // Advances only when another exercise exists and drops its row from the list; at the last
        // exercise nothing changes.
        return if (exerciseCount - 1 > sessionState.exerciseIndex) {
            adapter?.removeCompletedItem()
            sessionState.exerciseIndex++
            true
        } else {
            false
        }
    }

    /**
     * Completes the current set and either starts a new set, or the next round,
     * or clears the current round and increases the exercises to be done
     */
    private fun completeSet() {
        val currentExercise = getCurrentExercise()
        val sets = currentExercise?.sets?.toIntOrNull() ?: 0


        // At the last exercise with all sets done, an infinite routine starts a new round instead
        // of advancing. A finite routine falls through and its index stays where it is.
        if (sessionState.exerciseIndex >= exerciseCount - 1 && sessionState.setIndex >= sets) {
            if (routine?.isInfinite == true) {
                startNextRound()
                return
            }
        }

        // With sets "3", setIndex goes 1, 2, 3; at 3 it is reset to 1 and the next exercise
        // starts.
        if (sessionState.setIndex < sets) {
            incrementSet()
        } else {
            sessionState.setIndex = 1
            moveToNextExercise()
        }

        updateExerciseView()

        // The updated progress is pushed to the service so a recreated activity can resume from
        // it.
        sessionService?.setSnapshot(sessionState)
    }

    private fun startNextRound() {
        // resetRound runs first and redraws the list and exercise, then the round counter is
        // raised and shown.
        resetRound()
        sessionState.roundIndex += 1
        roundTextView.text = String.format("%d", sessionState.roundIndex)
        roundCardView.visibility = View.VISIBLE
    }

    private fun incrementSet() {
        sessionState.setIndex += 1
    }

    private fun resetRound() {
        sessionState.exerciseIndex = 0
        // Back to the first exercise and first set; the list is rebuilt with index 0, so no rows
        // are skipped.
        sessionState.setIndex = 1
        setupRecyclerView()
        updateExerciseView()
        adapter?.removeCompletedItem()
    }

    private fun keepScreenOn() {
        // Reapplied on resume and after cancelling the dialog, so the display stays awake during
        // the session.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun setupBottomSheet() {
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
        val metrics = DisplayMetrics()
        // On API 30 and above the display's real metrics are used; older versions use the window
        // manager's default display.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            /* dealing with API 30 (Android 11) and above here*/
            this.display?.getRealMetrics(metrics)
        } else {
            /* use the deprecated way of getting the display height */
            windowManager.defaultDisplay.getMetrics(metrics)
        }
        val screenHeight = metrics.heightPixels
        val expandedPeek: Int = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 450f,
            resources.displayMetrics
        )).toInt()
        val collapsedPeek: Int = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 200f,
            resources.displayMetrics
        )).toInt()
        // The sheet peeks at 450dp. Pushing the command bar up by 450dp minus 200dp makes it sit
        // where a 200dp sheet would end.
        bottomSheetBehavior.setPeekHeight(expandedPeek, false)

        // For example, at density 2 with a 2000px screen: expanded peek 900, other peek 400,
        // padding 500 and offset 1600.
        val collapsedPadding: Int = expandedPeek - collapsedPeek
        val paddingOffset: Int = screenHeight - collapsedPeek
        commandBarContainer.setPaddingRelative(
            0,
            0,
            0,
            collapsedPadding
        )

        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float
            ) {
                // Interpolates the bottom padding from collapsedPadding at offset 0 to
                // paddingOffset at 1. With the numbers above, offset 0.5 gives 500 + 1100 × 0.5 =
                // 1050.
                commandBarContainer.setPaddingRelative(
                    0,
                    0,
                    0,
                    (collapsedPadding + (paddingOffset - collapsedPadding) * slideOffset).toInt()
                )
                // As the sheet rises, the workout views fade out and the rest chronometer fades
                // in.
                workoutContainer.alpha = 1 - slideOffset
                topBarLayout.alpha = 1 - slideOffset
                chronometer.alpha = 1 - slideOffset
                restChronometer.alpha = slideOffset
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        // bottomSheetState starts at -1, so the first expanded or collapsed event
                        // is always recorded, and repeats of the same state are ignored.
                        if (bottomSheetState == newState) {
                            return
                        }
                        bottomSheetState = newState
                    }

                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        if (bottomSheetState == newState) {
                            return
                        }
                        bottomSheetState = newState
                        // Collapsing scrolls the upcoming list back to the top.
                        recyclerView?.scrollTo(0, 0)
                    }

                    else -> {}
                }
            }
        })
    }

    private fun showCircuitExercises(exercise: RoutineExercise) {
        // Draws a circuit as a fullscreen overlay. The reference, reps and units are parallel
        // comma lists read by the same index, and a missing list stops the drawing.
        unilateralCardView.visibility = View.GONE
        val ids = exercise.reference?.split(",") ?: return
        val sets = exercise.reps?.split(",") ?: return
        val type = exercise.units?.split(",") ?: return

        // One image per exercise, each with height 0 and weight 1, so they split the screen height
        // equally.
        val imagesContainer = LinearLayout(this)
        imagesContainer.orientation = LinearLayout.VERTICAL
        imagesContainer.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        fullscreenContainerLayout.addView(imagesContainer)

        // A semi-opaque layer added above the images keeps the text readable.
        val backgroundProtect = FrameLayout(this)
        backgroundProtect.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        backgroundProtect.setBackgroundColor(ColorHelper.getColor(R.color.shadow_80, this))

        fullscreenContainerLayout.addView(backgroundProtect)

        val scrollViewExercise = ScrollView(this)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        params.gravity = Gravity.CENTER
        scrollViewExercise.layoutParams = params
        fullscreenContainerLayout.addView(scrollViewExercise)

        val textContainerLayout = LinearLayout(this)
        textContainerLayout.orientation = LinearLayout.VERTICAL
        textContainerLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        scrollViewExercise.addView(textContainerLayout)

        val exerciseName = TextView(this)

        exerciseName.typeface = ResourcesCompat.getFont(this, R.font.main_bold)

        // 150dp of padding above and below the text and 50dp on each side.
        val dimensionPadding: Int = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 150f,
            resources.displayMetrics
        )).toInt()
        val textParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textParams.gravity = Gravity.CENTER
        exerciseName.layoutParams = textParams

        exerciseName.gravity = Gravity.CENTER
        exerciseName.setPadding(
            dimensionPadding / 3,
            dimensionPadding,
            dimensionPadding / 3,
            dimensionPadding
        )
        exerciseName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        textContainerLayout.addView(exerciseName)

        var exerciseTextNameAux = ""
        ids.forEachIndexed { index, id ->
            val e = ChallengeRepository.findExercise(realm, id)
            val imageView = ImageView(this)
            imageView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imagesContainer.addView(imageView)
            ImageLoader.loadImage(this, imageView, ImageLoader.baseUrl() + e?.image)

            // Builds a line such as "x10 Name" for reps units or "30\" Name" for timed units;
            // unilateral exercises add the each-side text.
            val key = if (type[index].contains("reps")) {
                "x${sets[index]}"
            } else {
                "${sets[index]}\""
            }
            val unilateral = if (e?.flags?.contains("unilateral") == true) {
                " ${getString(R.string.each_side)}\n+\n"
            } else {
                "\n+\n"
            }
            exerciseTextNameAux += "$key ${e?.name}$unilateral"
        }

        // drop the trailing "\n+\n" separator
        val finalText = exerciseTextNameAux.dropLast(3)
        exerciseName.text = finalText

        repsTextView.visibility = View.GONE
        setsTextView.visibility = View.GONE

        timeCardView.visibility = View.GONE

        // The set card shows "Set 2/3" unless sets is exactly 1; a non-numeric sets value also
        // shows it.
        if (exercise.sets.toIntOrNull() != 1) {
            setCardView.visibility = View.VISIBLE
            setTextView.text = String.format(
                "%s %d/%s",
                getString(R.string.set),
                sessionState.setIndex,
                exercise.sets
            )
        } else {
            setCardView.visibility = View.GONE
        }
    }

    private fun updateExerciseView() {
        // Resets the screen from rest mode to exercise mode before the current exercise is drawn.
        workoutContainer.visibility = View.VISIBLE
        exerciseDetailsContainer.visibility = View.VISIBLE
        closeRestButtonContainer.visibility = View.GONE
        restChronometer.visibility = View.VISIBLE

        val bottomSheet = BottomSheetBehavior.from(bottomSheetLayout)
        bottomSheet.isHideable = false
        bottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED

        // Clears any circuit overlay left by the previous exercise, since showCircuitExercises
        // adds new views each time.
        fullscreenContainerLayout.removeAllViews()
        val exercise = getCurrentExercise() ?: return

        // A comma in the reference marks a circuit of several exercises.
        if (exercise.reference?.contains(",") == true) {
            showCircuitExercises(exercise)
        } else {
            showSingleExercise(exercise)
        }

        // Timed types start a timer right away: EMOM gets 60 seconds and Tabata gets 20. HIIT uses
        // the exercise's reps as seconds, or 20 when reps is missing.
        when (workoutType) {
            WorkoutType.Emom -> showTimerFragment(60)

            WorkoutType.Tabata -> showTimerFragment(20)

            WorkoutType.Hiit -> {
                val durationSeconds: Int
                if (exercise.reference.contains(",")) {
                    val reps = exercise.reps ?: return
                    // A circuit's duration is the sum of its entries, e.g. reps "30,20" gives 50
                    // seconds.
                    durationSeconds = reps.split(",").sumOf { it.toInt() }
                    showTimerFragment(durationSeconds)
                } else {
                    durationSeconds = exercise.reps?.toInt() ?: 20
                    showTimerFragment(durationSeconds)
                }
            }

            else -> {}
        }
    }

    private fun bindClickListeners() {
        closeImageView.setOnClickListener { onExitClicked() }
        skipCardView.setOnClickListener { onSkipClicked() }
        closeRestButtonContainer.setOnClickListener { onCloseRestClicked() }
        timeCardView.setOnClickListener { onTimerClicked() }
        exerciseArrowImageView.setOnClickListener { onExerciseInfoClicked() }
        exerciseImageView.setOnClickListener { onDemoClicked() }
    }

    /** Starts the initial countdown before the first exercise. */
    override fun onCountdownRequested() {
        // The countdown reuses RestFragment for 5000 ms. The flag makes onRestDone start the
        // clocks instead of completing a set.
        countdownPending = true
        showRestFragment(5000L, isCountdown = true)
    }

    /** Adapter for [WorkoutActivity] list
     * @param items The items of the adapter
     */
    inner class WorkoutItemAdapter(items: ArrayList<WorkoutItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Header rows use view type 0 and exercise rows use 1; getItemViewType picks the type from
         * the item's class.
         */
        private var headerViewType = 0
        private val itemViewType = 1

        private var items: ArrayList<WorkoutItem> = items

        override fun getItemViewType(position: Int): Int {
            return if (items[position] is HeaderItem) {
                headerViewType
            } else {
                itemViewType
            }
        }

        /**
         * Removes the first exercise row, which is the one just completed; if there are no
         * exercise rows, nothing changes.
         */
        fun removeCompletedItem() {
            var completed = false
            var positionRemoved = 0
            for (i in items) {
                if (i is ExerciseItem) {
                    completed = true
                    break
                }
                positionRemoved++
            }
            if (completed) {
                items.removeAt(positionRemoved)

                // Two leading headers mean the first round has no exercises left, so its header is
                // dropped as well.
                if (items.size > 1 && items[0] is HeaderItem && items[1] is HeaderItem) {
                    items.removeAt(0)
                }

                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView: View
            if (viewType == headerViewType) {
                itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.header_workout_item_recycler_view_layout, parent, false)
                return HeaderViewHolder(itemView)
            } else {
                itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_routine_exercise, parent, false)
                // Exercise rows are bound by ExerciseViewHolder, which is given the activity's
                // database instance.
                return ExerciseViewHolder(itemView, realm)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewType = holder.itemViewType
            if (viewType == itemViewType) {
                if (holder is ExerciseViewHolder) {
                    val exercise = (items[position] as? ExerciseItem)?.row
                    exercise?.let { holder.bind(it) }
                }
            } else if (viewType == headerViewType) {
                if (holder is HeaderViewHolder) {
                    // A header with a missing title shows empty text.
                    holder.label().text = (items[position] as? HeaderItem)?.title ?: ""
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val headerLabel: TextView = view.headerLabel

            fun label(): TextView {
                return headerLabel
            }
        }
    }


    /** Forwards the remaining rest time to the session service
     * @param time Remaining rest time
     */
    override fun onRestTimeChanged(time: Long) {
        sessionService?.startRest(time)
    }

    /**
     * Asks the user how to end the workout
     */
    private fun onExitClicked() {
        showExitDialog()
    }

    /**
     * Jumps to the next step of the workout
     */
    private fun onSkipClicked() {
        skipCardView.isClickable = false
        advanceToNext()
        skipCardView.isClickable = true
    }

    /**
     * Ends the rest timer and defines the next step of the workout
     */
    private fun onCloseRestClicked() {
        // Resumes the service session and runs the same path as a rest ending by itself.
        sessionService?.resumeSession()
        onRestDone()
        val transaction = supportFragmentManager.beginTransaction()
        val restFragment = currentFragment ?: return
        transaction.remove(restFragment).commitNow()
        currentFragment = null
    }

    /**
     * Opens a fullscreen timer with the duration of the current exercise
     */
    private fun onTimerClicked() {
        // Reads the current exercise's reps as seconds for the fullscreen timer.
        val e = routine?.exercises?.get(sessionState.exerciseIndex % (routine?.exercises?.size ?: 1))
        val duration = e?.reps?.toInt()?.toLong() ?: 0L
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction
            .add(R.id.fragmentContainerFullscreen, FullscreenTimerFragment.newInstance(duration * Constants.ONE_SEC, sessionState.soundAlarm))
            .commit()
    }

    /**
     * Opens a modal with the [Exercise] details when you tap the arrow
     */
    private fun onExerciseInfoClicked() {
        val e = routine?.exercises?.get(sessionState.exerciseIndex % (routine?.exercises?.size ?: 1)) ?: return
        val reference = e.reference ?: return

        // A circuit opens the demo screen, and a single exercise opens its info screen.
        if (reference.contains(",")) {
            val intent = FullscreenFlutterActivity.exerciseDemoIntent(reference, this)
            startActivity(intent)
        } else {
            val intent = FullscreenFlutterActivity.exerciseInfoIntent(reference, this)
            startActivity(intent)
        }
    }

    /**
     * Opens a full screen activity to see a demo of an [Exercise] when you tap the image
     */
    private fun onDemoClicked() {
        val e = routine?.exercises?.get(sessionState.exerciseIndex % (routine?.exercises?.size ?: 1)) ?: return
        val reference = e.reference ?: return
        startActivity(FullscreenFlutterActivity.exerciseDemoIntent(reference, this))
    }

    private fun setupRecyclerView() {
        // Builds the upcoming list and the per-round exercise sequence; exerciseCount becomes the
        // number of exercises times the number of rounds.
        recyclerView = upcomingExercisesRecyclerView
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView?.layoutManager = linearLayoutManager

        val routineItems = arrayListOf<WorkoutItem>()
        // routineExercises is cleared before being filled from the routine and copied, then
        // cleared again, so it can be rebuilt once per round below.
        routineExercises.removeAll { true }
        routine?.exercises?.toCollection(routineExercises)
        val exercises = ArrayList(routineExercises)
        routineExercises.removeAll { true }
        // A missing or non-positive round count is treated as one round.
        val rounds = (routine?.laps ?: 1).coerceAtLeast(1)

        // Each round adds a header and the full exercise list. One round is titled as upcoming
        // exercises; several rounds are numbered from 1.
        for (i in 0 until rounds) {
            if (rounds == 1) {
                routineItems.add(HeaderItem(getString(R.string.upcoming_exercises)))
            } else {
                routineItems.add(HeaderItem("${getString(R.string.round)} ${i + 1}"))
            }
            exercises.forEach {
                routineItems.add(ExerciseItem(ExerciseRow(it)))
            }
            routineExercises.addAll(exercises)
        }
        // With 4 exercises and 3 rounds, exerciseCount is 12 and exerciseIndex runs from 0 to 11.
        exerciseCount = routineExercises.size
        adapter = WorkoutItemAdapter(routineItems)
        recyclerView?.adapter = adapter

        (1..sessionState.exerciseIndex).forEach {
            // Drops one row per exercise already done. With rounds [H1,A,B,H2,A,B] and index 2,
            // the list becomes [H2,A,B].
            adapter?.removeCompletedItem()
        }

        adapter?.notifyDataSetChanged()
    }

    private fun showSingleExercise(exercise: RoutineExercise) {
        repsTextView.visibility = View.VISIBLE
        setsTextView.visibility = View.VISIBLE
        workoutContainer.visibility = View.VISIBLE

        // Nothing is drawn when the exercise reference has no match in the database.
        val e = realm.where(Exercise::class.java)?.equalTo("reference", exercise.reference)?.findFirst() ?: return

        // The timer card is offered only for timed exercises whose units end in "sec".
        if (exercise.units.endsWith("sec", ignoreCase = true)) {
            timeCardView.visibility = View.VISIBLE
        } else {
            timeCardView.visibility = View.GONE
        }

        setsTextView.text = e.name
        // Reps units show "x12"; other units show the value with a seconds mark.
        repsTextView.text = if (exercise.units?.contains("reps") == true) {
            "x${exercise.reps}"
        } else {
            "${exercise.reps}\""
        }
        setTextView.text =
            String.format("%s %d/%s", getString(R.string.sets), sessionState.setIndex, exercise.sets)

        if (e.flags?.contains("unilateral") == true) {
            unilateralCardView.visibility = View.VISIBLE
        } else {
            unilateralCardView.visibility = View.GONE
        }

        ImageLoader.loadImage(this, exerciseImageView, ImageLoader.baseUrl() + e.image)

        // The set card is hidden only when sets is exactly 1.
        if (exercise.sets.toIntOrNull() != 1) {
            setCardView.visibility = View.VISIBLE
        } else {
            setCardView.visibility = View.GONE
        }
    }

    private fun showExitDialog() {
        // The dialog cannot be cancelled and does not dismiss itself. Save calls finishWorkout,
        // discard stops the session, and cancel must dismiss it by hand.
        MaterialDialog.Builder(this)
            .title(getString(R.string.are_you_sure_int))
            .titleGravity(GravityEnum.CENTER)
            .contentColor(ColorHelper.getColor(R.color.white, this))
            .positiveText(
                getString(R.string.finish_and_save)
            )
            .positiveColor(ColorHelper.getColor(R.color.flatRed, this))
            .negativeText(
                getString(R.string.finish_and_discard)
            )
            .negativeColor(ColorHelper.getColor(R.color.white, this))
            .neutralText(getString(R.string.cancel))
            .backgroundColor(ColorHelper.getColor(R.color.surface, this))
            .widgetColor(ColorHelper.getColor(R.color.material_white, this))
            .cancelable(false)
            .onPositive { _, _ ->
                finishWorkout()
            }
            .onNegative { _, _ ->
                stopAndFinish()
            }
            .onNeutral { dialog, _ ->
                keepScreenOn()
                // Needed because autoDismiss is off.
                dialog.dismiss()
            }
            .buttonsGravity(GravityEnum.CENTER)
            .autoDismiss(false)
            .show()
    }

    override fun onWarmUpSettings(params: Bundle) {
        // Copies the warm-up settings into the session and pushes them to the service before the
        // workout starts.
        sessionState.restTimeBetweenExercises = params.getLong("restTimeBetweenExercises")
        sessionState.restTimeBetweenSets = params.getLong("restTimeBetweenSets")
        sessionState.soundAlarm = params.getBoolean("soundAlarmBetweenRest")

        sessionService?.setSnapshot(sessionState)

        // With warm-up chosen, the warm-up exercises fragment opens first; otherwise the countdown
        // starts right away.
        if (params.getBoolean("warmUpBefore", false)) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainerFullscreen, WarmUpExercisesFragment())
                .commit()
        } else {
            onCountdownRequested()
        }
    }

    override fun onTimerFinished() {
        // Removes the finished timer with state loss allowed, since a timer can end while the
        // activity is stopped.
        timerFragment?.let {
            supportFragmentManager.beginTransaction().apply {
                remove(it)
                commitAllowingStateLoss()
            }
            timerFragment = null
        }

        // At the last exercise a timed workout ends right away, with no rest.
        if (sessionState.exerciseIndex >= exerciseCount - 1) {
            finishWorkout()
            return
        }

        when (workoutType) {
            WorkoutType.Emom -> {
                completeSet()
            }
            WorkoutType.Tabata -> {
                showRestFragment(10 * Constants.ONE_SEC.toLong()) // 10 seconds rest
            }
            WorkoutType.Hiit -> {
                // HIIT rests for the routine's rest time in seconds, defaulting to 10; for
                // example, 15 becomes 15000 ms. The set is then completed in onRestDone.
                val restSeconds = (routine?.intervalDuration ?: 10).toLong() * Constants.ONE_SEC
                showRestFragment(restSeconds)
            }
            else -> completeSet()
        }
    }

    override fun onRestDone() {
        // Removes the ended rest fragment, allowing state loss, and clears the reference.
        val restFragment = currentFragment
        if (null != restFragment) {
            supportFragmentManager.beginTransaction().apply {
                remove(restFragment)
                commitAllowingStateLoss()
            }
            currentFragment = null
        }

        // The end of the countdown is the true start: both clocks are based on now, the base is
        // saved to the service, and the first exercise is shown.
        if (countdownPending) {
            sessionState.chronometerBase = SystemClock.elapsedRealtime()
            chronometer.base = sessionState.chronometerBase
            restChronometer.base = sessionState.chronometerBase
            chronometer.start()
            chronometer.visibility = View.VISIBLE
            restChronometer.start()
            sessionService?.setSnapshot(sessionState)
            updateExerciseView()
            adapter?.removeCompletedItem()
            countdownPending = false
        } else {
            completeSet()
        }
    }

    override fun onBackPressed() {
        // Back never leaves the session directly; it always asks through the exit dialog.
        showExitDialog()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.WorkoutDarkTheme)
        setContentView(R.layout.activity_workout)
        realm = Realm.getDefaultInstance()

        val extras = intent?.extras
        // A missing extra becomes an empty string and is handled like no reference.
        val newReference = extras?.getString(Constants.ROUTINE_REFERENCE) ?: ""
        // A new session starts only on the first creation. After recreation, the service is
        // rebound so the state is not started a second time.
        if (newReference.isNotEmpty() && savedInstanceState == null) {
            WorkoutSessionService.startAndBind(this, serviceConnection, newReference)
            serviceBound = true
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainerFullscreen, WarmUpFragment())
                .commit()
            logWorkoutStarted()
        } else {
            // Without a running service there is no session to show, so the screen closes.
            if (!WorkoutSessionService.isRunning(this)) {
                finish()
                return
            } else {
                WorkoutSessionService.bind(this, serviceConnection)
                serviceBound = true
            }
        }
        closeRestButtonContainer.visibility = View.GONE
        roundCardView.visibility = View.GONE
        chronometer.visibility = View.GONE
    }

    override fun onDestroy() {
        // Unbinds whenever a bind was made, connected yet or not.
        if (serviceBound) {
            WorkoutSessionService.unbind(this, serviceConnection)
        }

        super.onDestroy()
        realm.close()
    }

    override fun onResume() {
        super.onResume()
        keepScreenOn()
        // -1 marks the session as on screen; onStop stores the pause moment.
        sessionState.pausedAt = -1
        sessionService?.setSnapshot(sessionState)
    }

    override fun onStop() {
        // The pause time uses the same clock as the chronometer base, so the service can tell how
        // long the screen was away.
        sessionState.pausedAt = SystemClock.elapsedRealtime()
        sessionService?.setSnapshot(sessionState)
        super.onStop()
    }

    override fun onSetCompleted(success: Boolean) {
        // Records each smart-routine set result; once the count equals the routine's exercise
        // count, the progression is saved if a matching challenge exists, and the workout ends.
        sessionState.results.add(success)

        if (routine?.exercises?.size == sessionState.results.size) {
            val challenge = ChallengeRepository.findSmartProgression(realm, routine)

            if (null != challenge) {
                ProgressionRepository.saveProgression(realm, challenge, sessionState.results.toTypedArray())
            }

            finishWorkout()
        }
    }
}
