/*
 * Creates or edits a custom workout routine. The screen collects a name, level, duration, mode,
 * laps, category and muscle-group tags, and an ordered list of single exercises and supersets,
 * then writes them to Realm as one Routine. onCreate builds the spinners, toolbar and click
 * listeners first. It then either loads an existing routine by the "reference" extra or, for a new
 * routine, checks the free-routine limit. Exercises and supersets come back from two picker
 * activities through result launchers and are added to workoutItems, the list the adapter renders.
 * The selected mode reshapes the existing items and decides which picker modes are used, and
 * saving builds a new Routine from the current screen state.
 */
package me.brinelin.calisteniapp.routines

import adapters.RoutineExercisesAdapter

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog


import repository.RoutineManager
import utils.Utils

import io.realm.Realm
import io.realm.RealmList

import java.util.Date
import java.util.Locale

import kotlin.math.max

import kotlinx.android.synthetic.main.activity_custom_routine.*

import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import me.brinelin.calisteniapp.routines.RoutineExerciseSelectorActivity.ExerciseIntents.PickMode

import models.Routine
import models.RoutineExercise
import models.RoutineMode
import models.SupersetOrExercise

import utils.Analytics
import utils.AnalyticsEvent
import utils.ColorHelper

/**
 * The activity is also the item-selected listener for the level and mode spinners; onItemSelected
 * tells them apart by the parent view's id.
 */
class CustomRoutineActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Opened in onCreate and closed in onDestroy. It is used for loading and saving, and it is
     * also handed to the exercises adapter.
     */
    private lateinit var realm: Realm
    /**
     * Created only by setupRecyclerView, so it can still be null. Every caller uses ?. and skips
     * the notification while it is null.
     */
    private var exerciseAdapter : RoutineExercisesAdapter? = null
    /**
     * Reference of the routine being edited, read from the "reference" extra. Null means a new
     * routine, which decides the billing checks, the creation analytics event and whether
     * saveRoutine generates a new reference.
     */
    private var routineReference: String? = null
    /**
     * The loaded routine in edit mode, or an empty Routine for a new one. saveRoutine reads only
     * publicationReference, createdAt, isFavorite and includeInHistory from it, so those values
     * carry over across edits.
     */
    private var routine : Routine? = null
    /**
     * Ordered list of the items being edited. The same instance is passed to the adapter, so every
     * change here must be followed by notifyDataSetChanged. Throughout this class an item counts
     * as a superset when its exerciseReference contains a comma.
     */
    private val workoutItems = ArrayList<SupersetOrExercise>()
    /**
     * Muscle groups in display form, joined with ", ". saveRoutine turns ", " into "," before
     * storing, and loadRoutine does the reverse.
     */
    private var muscleGroups = ""
    /**
     * Category tags in display form, as returned by updateExerciseTagsText: lowercased and ending
     * with the mode value whenever the mode is not Normal.
     */
    private var categories = ""
    private var laps = 1
    /**
     * Last accepted position of the mode spinner. It stays -1 until the first mode selection
     * event, which lets that first event apply without a confirmation dialog.
     */
    private var selectedModePosition = -1
    private var mode = RoutineMode.Normal
    /**
     * Handles the result of adding a new superset: getResult yields a pair whose first element is
     * the superset, which is appended to the end of the list. The launchers are fields because
     * registerForActivityResult must be called before the activity is started.
     */
    private val supersetLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val intent = it.data
        intent?.let {
            val superset = SupersetEditorActivity.parseResult(intent)
            superset.first?.let {
                workoutItems.add(superset.first!!)
                exerciseAdapter?.notifyDataSetChanged()
            }
        }
    }
    /**
     * Handles the result of editing a superset. The pair's second element is the list index passed
     * to getEditIntent, and the item at that index is replaced only when both the index and the
     * item are present.
     */
    private val supersetEditLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val intent = result.data
            intent?.let {
                val editResult = SupersetEditorActivity.parseResult(intent)
                editResult.second?.let { index ->
                    editResult.first?.let { item ->
                        workoutItems[index] = item
                        exerciseAdapter?.notifyDataSetChanged()
                    }

                }

            }

        }

    /**
     * Handles the result of the single-exercise picker. A null parse result leaves the list
     * unchanged.
     */
    private val exerciseSelectorLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val intent = it.data
            intent?.let {
                        val result = RoutineExerciseSelectorActivity.parseResult(intent)
                        result?.let {
                            workoutItems.add(result)
                            exerciseAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Order matters here: the spinners must have their adapters before loadRoutine calls
     * setSelection on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_routine)
        realm = Realm.getDefaultInstance()
        setupSpinners()
        setupToolbar()
        setupClickListeners()
        // Without extras the reference stays null and the screen works as a creation screen.
        routineReference = intent?.extras?.getString("reference")
        if (routineReference != null) {
            // Edit mode
            loadRoutine()
        } else {
            // A new routine is checked against the free-tier limit before the editor is shown.
            // When the limit is reached, the billing screen opens as a modal and this activity
            // finishes at once.
            if (!RoutineManager.isAbleToCreateRoutine(this)) {
                Toast.makeText(
                    this,
                    this.getString(R.string.max_free_routines_reached),
                    Toast.LENGTH_LONG
                ).show()
                startActivity(
                    Intent(
                        this,
                        BillingActivity::class.java
                    ).putExtra("present_as_modal", true)
                )
                finish()
            } else {
                Analytics.logEvent(this, AnalyticsEvent.NewCustomRoutineIntention)
                // Gives routine a non-null value for the fields that saveRoutine carries over, and
                // attaches the adapter to the still empty list.
                routine = Routine()
                setupRecyclerView()
            }
        }


    }

    /**
     * Negative action of the mode-change dialog. The spinner has already moved to the rejected
     * position. Setting it back to the last accepted position fires onItemSelected again with pos
     * equal to selectedModePosition, which re-applies the old mode without another prompt. max
     * turns a -1 into position 0, the Normal entry.
     */
    private fun resetModeSelection(dialog: MaterialDialog, action: DialogAction) {
        selectedModePosition = max(selectedModePosition, 0)
        spinner_custom_routine_mode.setSelection(selectedModePosition)
    }

    /**
     * Reshapes existing items to fit the current mode, and Normal leaves them unchanged. Supersets
     * keep their value and unit in every mode. Tabata and Hiit supersets get 1 action, and Emom
     * supersets are left as they are. For a single exercise with 3 actions of "10": Tabata gives 1
     * action of "20" "sec", Hiit gives 1 action of "10" "sec", and Emom gives 1 action of "10" in
     * its old unit.
     */
    private fun applyModeToWorkoutItems() {
        if (mode == RoutineMode.Normal) return
        for (i in workoutItems.indices) {
            val item = workoutItems[i]
            when (mode) {
                RoutineMode.Tabata -> if (item.exerciseReference.contains(",")) {
                    workoutItems[i] = SupersetOrExercise(item.exerciseReference, 1, item.trackedValue, item.measureUnit)
                } else {
                    workoutItems[i] = SupersetOrExercise(item.exerciseReference, 1, "20", "sec")
                }
                RoutineMode.Emom -> if (!item.exerciseReference.contains(",")) {
                    workoutItems[i] = SupersetOrExercise(item.exerciseReference, 1, item.trackedValue, item.measureUnit)
                }
                RoutineMode.Hiit -> if (item.exerciseReference.contains(",")) {
                    workoutItems[i] = SupersetOrExercise(item.exerciseReference, 1, item.trackedValue, item.measureUnit)
                } else {
                    workoutItems[i] = SupersetOrExercise(item.exerciseReference, 1, item.trackedValue, "sec")
                }
                else -> {}
            }
        }
        // One notification after the loop covers every replaced item.
        exerciseAdapter?.notifyDataSetChanged()
    }

    /**
     * Only Hiit shows the interval duration row; saveRoutine reads that row's field as
     * intervalDuration.
     */
    private fun updateModeDescription() {
            when (mode) {
                RoutineMode.Tabata -> tv_description.text = getString(R.string.tabata_setup_screen_desc)
                RoutineMode.Emom -> tv_description.text = getString(R.string.emom_setup_screen_desc)
                RoutineMode.Hiit -> tv_description.text = getString(R.string.hiit_setup_screen_desc)
                RoutineMode.Normal -> tv_description.text = ""
            }
            if (mode == RoutineMode.Hiit) {
                ll_hiit_duration.visibility = View.VISIBLE
            } else {
                ll_hiit_duration.visibility = View.GONE
            }
    }

    /**
     * The mode comes from the spinner text, not its position. The uppercased label is lowercased
     * and matched against each RoutineMode value, and any other text falls back to Normal.
     */
    private fun updateModeFromSpinner() {
        val value = spinner_custom_routine_mode.selectedItem as String
        val lower = value.lowercase()
        mode = when (lower) {
            RoutineMode.Normal.value -> RoutineMode.Normal
            RoutineMode.Tabata.value -> RoutineMode.Tabata
            RoutineMode.Emom.value -> RoutineMode.Emom
            RoutineMode.Hiit.value -> RoutineMode.Hiit
            else -> RoutineMode.Normal
        }
        // Tags are rebuilt first so the category text carries the new mode's value. The items are
        // reshaped and the description updated afterwards.
        categories = updateExerciseTagsText(categories)
        applyModeToWorkoutItems()
        updateModeDescription()
    }

    /**
     * Normalises a comma-separated tag string, writes it into tv_categories and returns it;
     * callers store the return value. Each tag is trimmed and lowercased, empty tags and any mode
     * value are dropped, and the current mode value is appended unless the mode is Normal. With
     * Normal, "Cardio, , strength" becomes "cardio, strength, " and then "cardio, strength". With
     * another mode, the same input ends in that mode's value, which replaces any older mode tag.
     */
    private fun updateExerciseTagsText(text: String): String {
        val modeString = mode.value
        // Routine categories
        val rawTags = text.split(",").toTypedArray()
        val preparedTags = ArrayList<String>()
        for (rawTag in rawTags) {
            val tag = rawTag.trim().lowercase()
            if (!RoutineMode.values().map { it.value }
                    .contains(tag) && tag != ""
            ) {
                preparedTags.add(tag)
            }
        }
        var result = ""
        for (preparedTag in preparedTags) {
            result += "$preparedTag, "
        }
        // Only the Normal branch cuts the trailing ", ". In the other branch the mode value fills
        // the slot after it, and with no other tags the result is just the mode value.
        result = if (modeString == RoutineMode.Normal.value) {
            result.dropLast(2)
        } else {
            "$result$modeString"
        }
        tv_categories.text = result
        // An empty result shows the tap-to-select hint in the view, but the empty string is still
        // what gets returned.
        if (result.isEmpty()) {
            tv_categories.text = getString(R.string.tap_to_select)
        } else {
            tv_categories.text = result
        }
        return result
    }

    /**
     * Maps the routine mode to the exercise picker's mode. showEditExerciseDialog reuses the same
     * mapping to decide which fields to hide.
     */
    private fun getExerciseSelectorMode(): PickMode {
        return when (mode) {
            RoutineMode.Tabata -> PickMode.Tabata
            RoutineMode.Emom -> PickMode.OnlyValue
            RoutineMode.Hiit -> PickMode.OnlyTime
            else -> PickMode.SetsAndValue
        }
    }

    /**
     * Tabata and Hiit open the superset editor in OnlyValue mode; Emom and Normal use its Normal
     * mode.
     */
    private fun getSupersetEditorMode() : SupersetEditorActivity.Companion.PickMode {
        return when(mode) {
            RoutineMode.Tabata, RoutineMode.Hiit -> SupersetEditorActivity.Companion.PickMode.OnlyValue
            else -> SupersetEditorActivity.Companion.PickMode.Normal
        }

    }

    /**
     * Builds a new Routine from the screen state instead of changing the loaded object. An edit
     * keeps routineReference and a new routine gets a generated one. Validation returns early with
     * an error dialog and leaves the screen open in two cases: no items, or a Tabata list whose
     * size is not exactly 8.
     */
    private fun saveRoutine() {
        val updatedRoutine = Routine()
        val updatedExercises = RealmList<RoutineExercise>()
        // Each item, single exercise or superset, maps to one Exercise; numberOfActions is stored
        // as text.
        for (item in workoutItems) {
            val exercise = RoutineExercise()
            exercise.reference = item.exerciseReference
            exercise.reps = item.trackedValue
            exercise.sets = item.numberOfActions.toString()
            exercise.units = item.measureUnit
            updatedExercises.add(exercise)
        }
        if (updatedExercises.isEmpty()) {
            val error = getString(R.string.you_have_to_add_exercises)
            showErrorDialog(error)
            return
        } else if (mode == RoutineMode.Tabata && updatedExercises.size != 8) {
            val error = getString(R.string.tabata_must_have_eight)
            showErrorDialog(error)
            return
        }
        updatedRoutine.reference = routineReference ?: Utils.generateReference()
        val publicationReference = routine?.publicationReference ?: ""
        updatedRoutine.publicationReference = publicationReference
        // Running the tag normaliser again makes the stored categories end with the current mode's
        // value, which loadRoutine later uses to restore the mode. The form stored is the one
        // without spaces after the commas.
        var updatedCategories = updateExerciseTagsText(categories)
        updatedCategories = updatedCategories.replace(", ", ",")
        updatedRoutine.categories = updatedCategories
        // An edit keeps its original creation date; only a new routine gets the current time.
        val previousDate = routine?.createdAt ?: Date()
        updatedRoutine.createdAt = previousDate
        // setupSpinners uppercases the spinner labels, so level and duration are stored
        // lowercased.
        val duration = (spinner_custom_routine_duration.selectedItem as String).lowercase()
        updatedRoutine.duration = duration
        val level = (spinner_custom_routine_level.selectedItem as String).lowercase()
        updatedRoutine.level = level
        updatedRoutine.laps = laps
        updatedRoutine.isPremium = false
        updatedRoutine.isFavorite = routine?.isFavorite ?: false
        var routineName = et_custom_routine_name.text.toString()
        // A blank name is replaced by the localized no-name text rather than rejected.
        if (routineName.isEmpty()) routineName = getString(R.string.no_name)
        updatedRoutine.name = routineName
        var updatedMuscleGroups = muscleGroups
        updatedMuscleGroups = updatedMuscleGroups.replace(", ", ",")
        updatedRoutine.muscleGroups = updatedMuscleGroups
        updatedRoutine.isCustom = true
        updatedRoutine.isShareable = true
        updatedRoutine.includeInHistory = routine?.includeInHistory ?: true
        updatedRoutine.exercises = updatedExercises
        // The mode is read again from the spinner label. Tabata always stores an interval of 10.
        // Hiit stores the number typed in the duration field and falls back to 10 when it is empty
        // or not an integer, so "45" gives 45 and "abc" gives 10. Other modes leave
        // intervalDuration as Routine() sets it.
        val routineMode = (spinner_custom_routine_mode.selectedItem as String).lowercase()
        if (routineMode == RoutineMode.Tabata.value) {
            updatedRoutine.intervalDuration = 10
        } else if (routineMode == RoutineMode.Hiit.value) {
            val duration = et_hiit_duration.text.toString()
            val parsedValue = duration.toIntOrNull()
            val durationNumber = parsedValue ?: 10
            updatedRoutine.intervalDuration = durationNumber
        }

        // Second limit check, at save time, applied only to new routines. An edit always goes to
        // addOrUpdateRoutine.
        if (routineReference == null && !RoutineManager.isAbleToCreateRoutine(this)) {
            Toast.makeText(
                this,
                getString(R.string.max_free_routines_reached),
                Toast.LENGTH_LONG
            ).show()
            val intent = Intent(this, BillingActivity::class.java)
            intent.putExtra("present_as_modal", true)
            startActivity(intent)
        } else {
            RoutineManager.addOrUpdateRoutine(realm, updatedRoutine)
        }
        if (routineReference == null) {
            Analytics.logEvent(this, AnalyticsEvent.CustomRoutineCreated)
        }
        // Capitalises the first character of the localized text using the root locale.
        val message = getString(R.string.saved).replaceFirstChar { it.titlecase(Locale.ROOT) }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Restores the screen state from the stored routine. Stored commas become ", " for display.
     * The level and duration spinners are positioned by matching the stored text against the same
     * strings setupSpinners used to build them, in the same order. The mode has no field of its
     * own: it is recovered from whichever mode value the categories contain, checked in the order
     * Tabata, Emom, Hiit.
     */
    private fun loadRoutine() {
        routine = realm
            .where(Routine::class.java)
            .equalTo("reference", routineReference)
            .findFirst()
        // findFirst returns null when no routine has this reference. Every read below is
        // null-guarded, so the fields then keep their defaults.
        et_custom_routine_name.setText(routine?.name, TextView.BufferType.EDITABLE)
        categories = routine?.categories
            ?.replace(",", ", ") ?: ""
        // The categories field and the view are set together here. The mode selection event below
        // rebuilds them through updateModeFromSpinner.
        if (categories.isNotEmpty()) tv_categories.text = categories
        else {
            tv_categories.text = getString(R.string.tap_to_select)
        }
        muscleGroups = routine?.muscleGroups
            ?.replace(",", ", ") ?: ""
        if (muscleGroups.isNotEmpty()) tv_muscle_groups.text = muscleGroups
        // A missing routine leaves laps at 1.
        laps = routine?.laps ?: 1
        tv_laps.text = laps.toString()
        val routineLevel = routine?.level?.lowercase()
        if (routineLevel == getString(R.string.beginner)) {
            spinner_custom_routine_level.setSelection(0, true)
        } else if (routineLevel == getString(R.string.intermediate)) {
            spinner_custom_routine_level.setSelection(1, true)
        } else if (routineLevel == getString(R.string.advanced)) {
            spinner_custom_routine_level.setSelection(2, true)
        }
        // This local shadows the categories field. It holds the raw stored text, lowercased, and
        // is used only to detect the mode.
        val categories = routine?.categories?.lowercase() ?: ""
        if (categories.contains(RoutineMode.Tabata.value)) {
            // Positions follow the modes array in setupSpinners: Normal, Tabata, Emom, Hiit.
            // onItemSelected accepts the resulting event without asking while selectedModePosition
            // is -1 or the list is empty.
            spinner_custom_routine_mode.setSelection(1, true)
        } else if (categories.contains(RoutineMode.Emom.value)) {
            spinner_custom_routine_mode.setSelection(2, true)
        } else if (categories.contains(RoutineMode.Hiit.value)) {
            spinner_custom_routine_mode.setSelection(3, true)
        } else {
            spinner_custom_routine_mode.setSelection(0, true)
        }
        // Setup hiit duration
        if (categories.contains(RoutineMode.Hiit.value)) {
            ll_hiit_duration.visibility = View.VISIBLE
            // A stored Hiit routine shows its saved interval, or 10 when the routine is null.
            et_hiit_duration.setText((routine?.intervalDuration ?: 10).toString(), TextView.BufferType.EDITABLE)
        } else {
            ll_hiit_duration.visibility = View.GONE
        }

        val routineDuration = routine?.duration?.lowercase()
        if (routineDuration == getString(R.string.standardDuration1).lowercase()) {
            spinner_custom_routine_duration.setSelection(0, true)
        } else if (routineDuration == getString(R.string.standardDuration2).lowercase()) {
            spinner_custom_routine_duration.setSelection(1, true)
        } else if (routineDuration == getString(R.string.standardDuration3).lowercase()) {
            spinner_custom_routine_duration.setSelection(2, true)
        } else if (routineDuration == getString(R.string.standardDuration4).lowercase()) {
            spinner_custom_routine_duration.setSelection(3, true)
        } else if (routineDuration == getString(R.string.standardDuration5).lowercase()) {
            spinner_custom_routine_duration.setSelection(4, true)
        }
        // Stored exercises are wrapped as SupersetOrExercise. The recycler is set up here only
        // when the routine has an exercise list, so a failed load leaves exerciseAdapter null.
        routine?.exercises?.let {
            for (exercise in it) {
                val supersetOrExercise = SupersetOrExercise(exercise)
                workoutItems.add(supersetOrExercise)
            }
            setupRecyclerView()
        }
    }

    private fun setupClickListeners() {
        // exercise_selector opens the superset editor, while add_exercise opens the
        // single-exercise picker.
        exercise_selector.setOnClickListener { v -> onAddSupersetClicked(v) }
        add_exercise.setOnClickListener { v ->
            onAddExerciseClicked(v)
        }
        categories_container.setOnClickListener { v ->
            showCategoriesDialog(v)
        }
        muscle_groups_container.setOnClickListener {
                v -> showMuscleGroupsDialog(v)
        }
        laps_container.setOnClickListener { v ->
            showLapsDialog(v)
        }
    }

    /**
     * Tabata stops the list from growing past 8 before the editor opens. The same message is used
     * for the exact-eight rule in saveRoutine.
     */
    private fun onAddSupersetClicked(view: View) {

        if (mode == RoutineMode.Tabata && workoutItems.size >= 8) {
            val error = getString(R.string.tabata_must_have_eight)
            showErrorDialog(error)
            return
        }
        val intent = SupersetEditorActivity.createAddIntent(this, getSupersetEditorMode())
        supersetLauncher.launch(intent)
    }

    /**
     * Same Tabata limit as for supersets. The picker mode comes from getExerciseSelectorMode, so a
     * picked exercise already fits the current mode.
     */
    private fun onAddExerciseClicked(view: View) {
        if (mode == RoutineMode.Tabata && workoutItems.size >= 8) {
            val error = getString(R.string.tabata_must_have_eight)
            showErrorDialog(error)
            return
        }
        val intent = RoutineExerciseSelectorActivity.createIntent(this, getExerciseSelectorMode())
        exerciseSelectorLauncher.launch(intent)
    }

    /**
     * autoDismiss(false) keeps the dialog open until onCategoriesSelected dismisses it.
     */
    private fun showCategoriesDialog(view: View) {
        MaterialDialog.Builder(this)
            .customView(R.layout.routine_categories_filter_dialog, true)
            .positiveText(this.getString(R.string.done))
            .backgroundColor(ColorHelper.getColor(R.color.surface, this))
            .autoDismiss(false)
            .onPositive { dialog, action -> onCategoriesSelected(dialog, action) }
            .show()
    }

    /**
     * Reads the checked boxes in the dialog, maps each known checkbox id to its localized label
     * and skips unknown ids. Checking two boxes gives "label1, label2" once the trailing ", " is
     * cut, and updateExerciseTagsText then lowercases it and appends the current mode. With
     * nothing checked, the categories shrink to just the mode value, or to empty in Normal mode.
     */
    private fun onCategoriesSelected(dialog: MaterialDialog, action: DialogAction) {
        val filters = dialog.view.findViewById<LinearLayout>(
            R.id.categories_filter_layout
        )
        val filtersList = ArrayList<String>()
        for (i in 0..filters.childCount) {

            // Children that are not CheckBoxes fail this type check and are skipped.
            if (filters.getChildAt(i) is CheckBox) {
                val checkBox = filters.getChildAt(i) as CheckBox
                if (checkBox.isChecked) {
                    val label: String? = when (checkBox.id) {
                        R.id.checkBoxAtHome -> {
                            getString(R.string.routine_category_at_home)
                        }

                        R.id.checkBoxCardio -> {
                            getString(R.string.routine_category_cardio)
                        }

                        R.id.checkBoxExplosive -> {
                            getString(R.string.routine_category_explosive)
                        }

                        R.id.checkBoxHiit -> {
                            getString(R.string.routine_category_hiit)
                        }

                        R.id.checkBoxHypertrophy -> {
                            getString(R.string.routine_category_hypertrophy)
                        }

                        R.id.checkBoxKettlebell -> {
                            getString(R.string.routine_category_kettlebell)
                        }

                        R.id.checkBoxMobility -> {
                            getString(R.string.routine_category_mobility)
                        }

                        R.id.checkBoxReps -> {
                            getString(R.string.routine_category_reps)
                        }

                        R.id.checkBoxRings -> {
                            getString(R.string.routine_category_rings)
                        }

                        R.id.checkBoxStrength -> {
                            getString(R.string.routine_category_strength)
                        }

                        R.id.checkBoxTension -> {
                            getString(R.string.routine_category_tension)
                        }

                        R.id.checkBoxWeighted -> {
                            getString(R.string.routine_category_weighted)
                        }

                        else -> {
                            null
                        }
                    }
                    if (label != null) filtersList.add(label)
                }
            }
        }
        val hasFilters = filtersList.any()

        if (hasFilters) {
            var rawFilters = ""
            for (preparedTag in filtersList) {
                rawFilters += "$preparedTag, "
            }
            // Cuts the last ", "; this is reached only when at least one label was added, so the
            // string is never shorter than 2.
            rawFilters = rawFilters.substring(0, rawFilters.length - 2)
            categories = updateExerciseTagsText(rawFilters)
            tv_categories.text = categories
        } else {
            categories = updateExerciseTagsText("")
        }
        dialog.dismiss()
    }

    /**
     * Same dialog setup as showCategoriesDialog, with the muscle-group layout; the positive
     * handler dismisses the dialog itself.
     */
    private fun showMuscleGroupsDialog(view: View) {
        MaterialDialog.Builder(this)
            .customView(R.layout.muscle_groups_selection_dialog, true)
            .positiveText(this.getString(R.string.done))
            .backgroundColor(ColorHelper.getColor(R.color.surface, this))
            .autoDismiss(false)
            .onPositive { dialog, action -> onMuscleGroupsSelected(dialog, action) }
            .show()
    }

    /**
     * Muscle groups are kept exactly as the checked labels, in checkbox order and joined with ",
     * ". Unlike categories they are not lowercased and get no mode tag. With nothing checked, the
     * field is cleared and the hint is shown.
     */
    private fun onMuscleGroupsSelected(dialog: MaterialDialog, action: DialogAction) {
        val filters = dialog.view.findViewById<LinearLayout>(
            R.id.muscle_groups_filter_layout
        )
        val filtersList = ArrayList<String>()
        for (i in 0..filters.childCount) {

            if (filters.getChildAt(i) is CheckBox) {
                val checkBox = filters.getChildAt(i) as CheckBox
                if (checkBox.isChecked) {
                    val label: String? = when (checkBox.id) {
                        R.id.checkBoxBiceps -> {
                            getString(R.string.muscle_category_biceps)
                        }

                        R.id.checkBoxButtocks -> {
                            getString(R.string.muscle_category_buttocks)
                        }

                        R.id.checkBoxCore -> {
                            getString(R.string.muscle_category_core)
                        }

                        R.id.checkBoxDorsal -> {
                            getString(R.string.muscle_category_dorsal)
                        }

                        R.id.checkBoxFemoral -> {
                            getString(R.string.muscle_category_femoral)
                        }

                        R.id.checkBoxForearms -> {
                            getString(R.string.muscle_category_forearms)
                        }

                        R.id.checkBoxFullbody -> {
                            getString(R.string.muscle_category_fullbody)
                        }

                        R.id.checkBoxLegs -> {
                            getString(R.string.muscle_category_legs)
                        }

                        R.id.checkBoxLumbar -> {
                            getString(R.string.muscle_category_lumbar)
                        }

                        R.id.checkBoxOblique -> {
                            getString(R.string.muscle_category_oblique)
                        }

                        R.id.checkBoxPectoral -> {
                            getString(R.string.muscle_category_pectoral)
                        }

                        R.id.checkBoxQuadriceps -> {
                            getString(R.string.muscle_category_cuadriceps)
                        }

                        R.id.checkBoxShoulders -> {
                            getString(R.string.muscle_category_shoulders)
                        }

                        R.id.checkBoxTrapezius -> {
                            getString(R.string.muscle_category_trapezius)
                        }

                        R.id.checkBoxTriceps -> {
                            getString(R.string.muscle_category_triceps)
                        }

                        R.id.checkBoxTwins -> {
                            getString(R.string.muscle_category_calves)
                        }

                        else -> {
                            null
                        }
                    }
                    if (label != null) filtersList.add(label)
                }
            }
        }
        val hasFilters = filtersList.any()

        if (hasFilters) {
            var rawFilters = ""
            for (preparedTag in filtersList) {
                rawFilters += "$preparedTag, "
            }
            rawFilters = rawFilters.substring(0, rawFilters.length - 2)
            tv_muscle_groups.text = rawFilters
            muscleGroups = rawFilters

        } else {
            muscleGroups = ""
            tv_muscle_groups.text = getString(R.string.tap_to_select)
        }
        dialog.dismiss()
    }

    private fun showLapsDialog(view: View) {

        // A single number input prefilled with "1". Empty input is not allowed, so the callback
        // receives non-empty digits.
        MaterialDialog.Builder(this)
            .title(getString(R.string.number_of_laps))
            .inputType(InputType.TYPE_CLASS_NUMBER)
            .input("1", "1", false) { dialog, input ->
                onLapsEntered(dialog, input)
            }
            .show()
    }

    /**
     * The number input type limits entry to digits, so "3" sets laps to 3; saveRoutine stores this
     * value. A number too large for an Int is ignored.
     */
    private fun onLapsEntered(dialog: MaterialDialog, input: CharSequence) {
        laps = input.toString().toIntOrNull() ?: return
        tv_laps.text = input.toString()
    }

    /**
     * The adapter shares workoutItems. A tap on a row whose reference contains a comma opens the
     * superset editor for that position; any other row opens the inline edit dialog.
     */
    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        rv_custom_routine_exercises?.layoutManager = layoutManager
        exerciseAdapter = RoutineExercisesAdapter(workoutItems, true, true, realm)
        exerciseAdapter!!.setOnItemClickListener { position: Int ->
            val selection = workoutItems[position]
            if (selection.exerciseReference.contains(",")) {
                launchSupersetEditor(selection, position)
            } else {
                showEditExerciseDialog(position)
            }
        }
        rv_custom_routine_exercises?.adapter = exerciseAdapter
        // Turning off nested scrolling lets the list scroll together with its parent instead of on
        // its own.
        rv_custom_routine_exercises?.isNestedScrollingEnabled = false
    }

    /**
     * Each spinner's position matches its array order, and loadRoutine and onItemSelected depend
     * on that order. Level and mode report changes to this activity. Duration has no listener and
     * is read only at save time.
     */
    private fun setupSpinners() {
        val levels = arrayOf(
            getString(R.string.beginner)
                .uppercase(),
            getString(R.string.intermediate)
                .uppercase(),
            getString(R.string.advanced)
                .uppercase(),
        )
        val levelsArrayAdapter = ArrayAdapter(
            this,
            R.layout.support_simple_spinner_dropdown_item,
            levels
        )
        spinner_custom_routine_level.adapter = levelsArrayAdapter
        spinner_custom_routine_level.onItemSelectedListener = this
        val durations = arrayOf(
            getString(R.string.standardDuration1).uppercase(),
            getString(R.string.standardDuration2).uppercase(),
            getString(R.string.standardDuration3).uppercase(),
            getString(R.string.standardDuration4).uppercase(),
            getString(R.string.standardDuration5).uppercase(),
        )
        val durationsArrayAdapter = ArrayAdapter(
            this,
            R.layout.support_simple_spinner_dropdown_item,
            durations
        )
        spinner_custom_routine_duration.adapter = durationsArrayAdapter
        val modes = arrayOf(
            RoutineMode.Normal.value.uppercase(),
            RoutineMode.Tabata.value.uppercase(),
            RoutineMode.Emom.value.uppercase(),
            RoutineMode.Hiit.value.uppercase()
        )
        val modesAdapter = ArrayAdapter(
            this,
            R.layout.support_simple_spinner_dropdown_item,
            modes
        )
        spinner_custom_routine_mode.adapter = modesAdapter
        spinner_custom_routine_mode.onItemSelectedListener = this
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * The menu holds the save action that onOptionsItemSelected passes to saveRoutine.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.custom_routines_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Closes the Realm instance opened in onCreate; the adapter received this same instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.customRoutineSaveAction) {
            saveRoutine()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Up navigation goes through onBackPressed, so it also asks whether to save or discard.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Save calls saveRoutine, which can keep the screen open on a validation error. Discard
     * finishes without writing anything.
     */
    private fun confirmExitDialog() {
        MaterialDialog.Builder(this).title(this.getString(R.string.end_editing_int))
            .positiveColorRes(R.color.white)
            .positiveText(this.getString(R.string.save))
            .negativeColorRes(R.color.flatRed)
            .negativeText(this.getString(R.string.discard))
            .backgroundColorRes(R.color.surface)
            .onPositive { dialog, action -> onExitSaveClicked(dialog, action) }
            .onNegative { dialog, action -> onExitDiscardClicked(dialog, action) }
            .show()
    }

    private fun onExitSaveClicked(dialog: MaterialDialog, action: DialogAction) {
        saveRoutine()
    }

    private fun onExitDiscardClicked(dialog: MaterialDialog, action: DialogAction) {
        finish()
    }

    /**
     * Back always shows the save-or-discard dialog and never finishes the screen directly.
     */
    override fun onBackPressed() {
        confirmExitDialog()
    }

    /**
     * Level positions 0 to 2 pick the background gradient. A mode event is applied directly when
     * it is the first one, repeats the accepted position, or the list is empty; otherwise the
     * spinner shows the new label but the mode stays unchanged until confirmed.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        when (parent?.id) {
            spinner_custom_routine_level.id -> {
                when (pos) {
                    0 -> {
                        // Beginner
                        linear_layout_main.background =
                            ResourcesCompat.getDrawable(resources, R.drawable.gradient_blue, null)
                    }
                    1 -> {
                        // Intermediate
                        linear_layout_main.background =
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.gradient_orange_fun,
                                null
                            )
                    }
                    2 -> {
                        // Advanced
                        linear_layout_main.background =
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.gradient_red_youtube,
                                null
                            )
                    }
                }
            }
            spinner_custom_routine_mode.id -> {
                // Example: with items in the list and accepted position 1, picking 3 opens the
                // dialog. Yes applies position 3, while Cancel moves the spinner back to 1 through
                // resetModeSelection.
                if (selectedModePosition == -1 || selectedModePosition == pos || this.workoutItems.size <= 0) {
                    updateModeFromSpinner()
                    selectedModePosition = pos
                } else {
                    confirmModeChange(pos)
                    return
                }
            }
        }
    }

    /**
     * Confirmation before a mode change, because updateModeFromSpinner reshapes the items already
     * in the list.
     */
    private fun confirmModeChange(position: Int) {
        MaterialDialog.Builder(this)
            .backgroundColor(ResourcesCompat.getColor(resources, R.color.surface, null))
            .title(getString(R.string.are_you_sure_int))
            .content(R.string.change_mode_disclaimer)
            .positiveText(R.string.yes)
            .negativeText(R.string.cancel)
            .onPositive { dialog: MaterialDialog, action: DialogAction ->
                onModeChangeConfirmed(position, dialog, action)
            }
            .onNegative { dialog: MaterialDialog, action: DialogAction ->
                resetModeSelection(dialog, action)
            }
            .show()
    }

    /**
     * The spinner already shows the chosen position, so updateModeFromSpinner reads the new mode
     * from it before the position is recorded.
     */
    private fun onModeChangeConfirmed(position: Int, dialog: MaterialDialog, action: DialogAction) {
        updateModeFromSpinner()
        selectedModePosition = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Edit dialog for one single exercise. Fields are hidden according to getExerciseSelectorMode,
     * but the sets and value fields are prefilled in every mode, so hidden values still reach
     * onEditExerciseSaved unchanged.
     */
    private fun showEditExerciseDialog(itemPosition: Int) {
        val exercise = workoutItems[itemPosition]
        val dialog = MaterialDialog.Builder(this)
            .title(getString(R.string.setup_exercise))
            .customView(R.layout.exercise_selection_custom_dialog, true)
            .positiveText(this.getString(R.string.save))
            .neutralText(getString(R.string.cancel))
            .negativeText(this.getString(R.string.delete))
            .negativeColor(ColorHelper.getColor(R.color.flatRed, this))
            .backgroundColor(ColorHelper.getColor(R.color.surface, this))
            .autoDismiss(false)
            .onPositive { dialog, action ->
                onEditExerciseSaved(
                    itemPosition,
                    exercise,
                    dialog,
                    action
                )
            }
            .onNegative { dialog, action -> onExerciseDeleted(itemPosition, dialog, action) }
            .onNeutral { dialog, action -> onEditExerciseCancelled(dialog, action) }
            .show()
        // Without a custom view, none of the fields are adjusted or prefilled.
        val customView = dialog.customView ?: return

        when(this.getExerciseSelectorMode()) {
            PickMode.SetsAndValue -> {
            }
            PickMode.OnlyValue -> {
                val setsText = customView.findViewById<EditText>(R.id.exercise_selector_value_sets)
                setsText.visibility = View.GONE
            }
            PickMode.OnlyTime -> {
                val dropdown = customView.findViewById<Spinner>(R.id.exercise_selector_tracked_value_spinner)
                val timeUnitLabel = customView.findViewById<TextView>(R.id.exercise_selector_value_tracked_label)
                val amountOfActionsLabel = customView.findViewById<TextView>(R.id.exercise_selector_value_amount_of_actions_label)
                val setsText = customView.findViewById<EditText>(R.id.exercise_selector_value_sets)

                setsText.visibility = View.GONE

                timeUnitLabel.visibility = View.GONE
                amountOfActionsLabel.visibility = View.VISIBLE
                dropdown.visibility = View.GONE

                // The dropdown is hidden but still set to its second entry, so that entry is what
                // onEditExerciseSaved stores as the unit.
                dropdown.setSelection(1)

            }
            PickMode.Tabata -> {
                val setsText = customView.findViewById<EditText>(R.id.exercise_selector_value_sets)
                val actionValue = customView.findViewById<EditText>(R.id.exercise_selector_value_edit_text)
                val dropdown = customView.findViewById<Spinner>(R.id.exercise_selector_tracked_value_spinner)
                val timeUnitLabel = customView.findViewById<TextView>(R.id.exercise_selector_value_tracked_label)
                val amountOfActionsLabel = customView.findViewById<TextView>(R.id.exercise_selector_value_amount_of_actions_label)
                setsText.visibility = View.GONE
                // In Tabata the value field cannot be edited, so saving keeps the current value.
                actionValue.isEnabled = false

                timeUnitLabel.visibility = View.GONE
                amountOfActionsLabel.visibility = View.VISIBLE
                dropdown.visibility = View.GONE

                // As in OnlyTime, the hidden dropdown is set to seconds, the unit that is stored.
                dropdown.setSelection(1)
            }
        }
        customView.findViewById<EditText>(R.id.exercise_selector_value_sets)
            .setText(exercise.numberOfActions.toString(), TextView.BufferType.EDITABLE)
        customView.findViewById<EditText>(R.id.exercise_selector_value_edit_text)
            .setText(exercise.trackedValue, TextView.BufferType.EDITABLE)
    }

    /**
     * Replaces the item only when both the value and the sets text are non-empty; otherwise the
     * dialog stays open, since autoDismiss is off. The unit comes from the dropdown even when it
     * is hidden, and the exercise reference is kept.
     */
    private fun onEditExerciseSaved(
        itemPosition: Int,
        exercise: SupersetOrExercise,
        dialog: MaterialDialog,
        action: DialogAction
    ) {
        val setsText = dialog.view.findViewById<EditText>(
            R.id.exercise_selector_value_sets
        )
        val actionValue = dialog.view.findViewById<EditText>(
            R.id.exercise_selector_value_edit_text
        )
        val dropdown = dialog.view.findViewById<Spinner>(
            R.id.exercise_selector_tracked_value_spinner
        )
        val trackedValue = actionValue.text.toString()
        val numberOfActions = setsText.text.toString()
        val timeUnitMeasure = dropdown.selectedItem as String
        if (trackedValue.isNotEmpty() && numberOfActions.isNotEmpty()) {
            workoutItems[itemPosition] = SupersetOrExercise(
                exercise.exerciseReference,
                numberOfActions.toInt(),
                trackedValue,
                timeUnitMeasure
            )
            dialog.dismiss()
            exerciseAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Removes the item by position and refreshes the list; supersets are never deleted here
     * because they open their own editor.
     */
    private fun onExerciseDeleted(itemPosition: Int, dialog: MaterialDialog, action: DialogAction) {
        workoutItems.removeAt(itemPosition)
        exerciseAdapter?.notifyDataSetChanged()
        dialog.dismiss()
    }

    private fun onEditExerciseCancelled(dialog: MaterialDialog, action: DialogAction) {
        dialog.dismiss()
    }

    /**
     * The position travels with the intent and comes back in the result, so supersetEditLauncher
     * knows which item to replace.
     */
    private fun launchSupersetEditor(item: SupersetOrExercise, position: Int) {
        val intent =
            SupersetEditorActivity.createEditIntent(this,item, position, getSupersetEditorMode())
        this.supersetEditLauncher.launch(intent)
    }

    /**
     * Shared error dialog, closed by its OK button. Callers return after showing it, so the screen
     * stays as it was.
     */
    private fun showErrorDialog(message: String) {
        MaterialDialog.Builder(this)
            .backgroundColor(
                ResourcesCompat.getColor(resources, R.color.surface, null)
            )
            .title(getString(R.string.ups))
            .content(message)
            .positiveText(R.string.ok)
            .autoDismiss(true)
            .show()
    }
}
